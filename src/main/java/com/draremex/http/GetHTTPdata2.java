/*
 * Runs as a polling thread that, while enabled, sends one GET per pass to the server named in the
 * shared Global_vars and posts the reply body to the handler as message 1, or null when the
 * request fails. Each pass runs only when updating is on and the address, login and password are
 * all non-empty. It stores the auth, order and coordinate query fragments back into Global_vars.
 * It then sends either a login request, while a login fragment is set, or one combined request
 * carrying every pending fragment. The request runs synchronously through OkSimple, so a pass ends
 * only after the reply or a failure, followed by a sleep.
 */
package com.draremex.http;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.draremex.client.BuildConfig;
import com.draremex.data.Global_vars;
import com.draremex.http.net.OkSimple;

import java.io.IOException;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.client.methods.HttpGet;

public class GetHTTPdata2  extends Thread{
	private Global_vars gv;
	private Handler handler;
	/**
	 * Read at the top of each pass, so clearing it through set_do_action stops the loop only after
	 * the current pass and its sleep finish.
	 */
	private volatile Boolean do_action=true;
	/**
	 * Last body received, or null after a failure; outside the callback it is only logged.
	 */
	private String mResponse;



public GetHTTPdata2(Handler handler, Global_vars gv){
this.handler=handler;
this.gv=gv;
}

	@Override
	public void run() {
		super.run();

	while(do_action){
		if(gv.getUpdate_http() && !"".equals(gv.getS_ip_address_active()) && !"".equals(gv.getS_login()) && !"".equals(gv.getS_pass())){

			final OkSimple simple = new OkSimple();

			// With login 12 and password ab this stores "id_car=12&pass=ab", which both request
			// kinds start their parameters with.
			gv.setURL_p_l(new StringBuilder().append("id_car=").append(gv.getS_login()).append("&pass=").append(gv.getS_pass()).toString());
			gv.setURL_orders("&get_order=1");
			gv.setURL_set_x_y(new StringBuilder().append("&x=").append(gv.getLatitude()).append("&y=").append(gv.getLongitude()).toString());
			gv.setURL_my_orders("&get_my_order=1");



			// pending requests are sent again until they are cleared
			String URL_set_order_list_=gv.getURL_set_order_list()[0]!=null?gv.getURL_set_order_list()[0]:"";



			// Only the head of each pending list is sent, paired with the head of its id list; a
			// null head adds nothing.
			String URL_take_order_list_ = gv.getURL_take_order_list()[0]!=null?new StringBuilder().append(gv.getURL_take_order_list()[0]).append("&take_order_id=").append(gv.getURL_take_order_id_list()[0]).toString():"";
			String URL_left_order_ = gv.getURL_left_order()[0]!=null?new StringBuilder().append(gv.getURL_left_order()[0]).append("&left_order_id=").append(gv.getURL_left_order_id()[0]).toString():"";
			String URL_Set_Auction_ = gv.getURL_set_auction()[0]!=null?gv.getURL_set_auction()[0]:"";

			HttpGet request = null;

			try {
						// While a login fragment is set, only the login request goes out, so no
						// orders, coordinates or pending actions are sent until it is cleared.
						if(!gv.getURL_login().equals("")){
							// The id is drawn once, in the range 0 to 998, and reused on later
							// login passes until it is cleared.
							if (gv.getURL_login_id() == null || gv.getURL_login_id().equals(""))
							    gv.setURL_login_id("&login_id=" + String.valueOf(new Random().nextInt(999)));

							String URL_login_ = new StringBuilder().append("http://").append(gv.getS_ip_address_active()).append("/taxi/index.php?")
									// header login
									.append(gv.getURL_p_l())
									.append(gv.getURL_login())
                                    .append(gv.getURL_login_id())
                                    .append(getSysAppInfo())
									.toString();

							request = new HttpGet(URL_login_);
							Log.i("LOGIN 1", URL_login_.replace("&pass=" + gv.getS_pass(), "&pass=*"));
						}else{
							// The append order fixes the parameter order in the query string.
							String URL_HTTP_address = new StringBuilder().append("http://").append(gv.getS_ip_address_active()).append("/taxi/index.php?")
									//header cycle
									.append("&get_time=1&")
									// header auth
									.append(gv.getURL_p_l())
									//get order set
									.append(gv.getURL_orders())
									//get my orders
									.append(gv.getURL_my_orders())
									// set order
									.append(URL_set_order_list_)
									// get list of sectors
									.append(gv.getURL_sector_info())
									// set car sector
									.append(gv.getURL_set_car_line())
									// take order
									.append(URL_take_order_list_)
									// get car line areas
									.append(gv.getURL_get_car_line_areas())
									//set sos
									.append(gv.getURL_sos())
									//set coord X,Y
									.append(gv.getURL_set_x_y())
									//set work or not
									.append(gv.getURL_set_work_status())
									//ORDER NOT CLOSED
									.append(URL_left_order_)
									// запрос счета
									.append(gv.getURL_get_account_info())
									// message
									.append(gv.getURL_message())
									// get setup
									.append(gv.getURL_get_setup())
									// get cars
									.append(gv.getURL_get_cars_position())
									// set phone to client
									.append(gv.getURL_set_phone_to_client())
									// payment
									.append(gv.getPaymentQueryParameter())
									// payment request-for by id
									.append(gv.getCurrentPaymentStatusByQuery())
									// tracker
									.append(gv.getTrackerCurrentData())
									// BID NEW BID AUCTION
									.append(URL_Set_Auction_)
									.toString();
							request = new HttpGet(URL_HTTP_address);
							if (request.getURI() != null) {
								Log.i("LOGIN 2", request.getURI().toString().replace("&pass=" + gv.getS_pass(), "&pass=*"));
							}
						}
				}catch(NullPointerException e){
					// A null value hit before the request is built leaves request null, so nothing
					// is sent this pass.
					if(request!=null) {
						Log.i("HttpRequestProccessing", "ATTENTION=" + request.getURI().toString().replace("&pass=" + gv.getS_pass(), "&pass=*"));
					}
					Log.i("HttpRequestProccessing", "ATTENTION=" + mResponse);
					e.printStackTrace();
				}


					if (request != null) {
						// Query blocks this thread and runs the callback here, so the next pass
						// waits for the reply or for the client's 10 second timeouts.
						simple.Query(request.getURI().toString(), new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								Log.i("HttpRequestProcessing", "Exception: "+e.getMessage());
								Log.i("HttpRequestProcessing", "ATTENTION response="+ mResponse);
								// Cleared so the handler gets null as the failure signal; both
								// paths use message 1.
								mResponse = null;
								handler.sendMessage(handler.obtainMessage(1, mResponse));
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								if (response != null) {
									ResponseBody body = response.body();
									// If reading the body throws, OkSimple.Query catches it and
									// calls onFailure instead.
									mResponse = (body != null) ? body.string() : null;
									handler.sendMessage(handler.obtainMessage(1, mResponse));
								}
							}
						});

				}

			}



		try {
			sleep(1000);
			// When any set, take or leave-order action is still pending, the loop repeats after
			// one second so it is resent quickly.
			if(gv.getURL_set_order_list()[0]==null && gv.getURL_take_order_list()[0]==null && gv.getURL_left_order()[0]==null)
			{   // nothing pending: wait out the rest of the polling interval
				// A timer of 5000 gives 1000 plus 4000 ms between passes; below 2000 the pass
				// waits only the base 1000 ms.
				if(gv.getHttp_timer()>=2000)	sleep(gv.getHttp_timer()-1000);
			}

		} catch (InterruptedException e) {

			// An interrupt only cuts the sleep short; the loop keeps running until do_action is
			// false.
			Log.i("HttpRequestProccessing","ATTENTION="+mResponse);
			e.printStackTrace();
		}


	}

	}

	public void set_do_action(boolean do_action) {
		this.do_action=do_action;
	}

	private String getSysAppInfo() {
        // Appends "&app_version=<name>&version_os=<release>&device_type=-1" to the login request.
        return String.format("&app_version=%1$s&version_os=%2$s&device_type=-1", BuildConfig.VERSION_NAME, Build.VERSION.RELEASE);
    }

}
