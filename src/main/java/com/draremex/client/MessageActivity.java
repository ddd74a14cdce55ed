/*
 * Shows the locally stored message history in a list and lets the user queue a new outgoing
 * message. onCreate applies the light theme and text scale from the shared Global_vars application
 * object and attaches a LocalAdapter to the ListView. open_message_file then reads the message
 * file, trims it when needed, and hands the split lines to updateMessageList, which builds Model
 * rows and picks the row layout. btn_send_message_Click sends nothing itself: it stores a
 * URL-encoded query fragment in Global_vars through setURL_message.
 */
package com.draremex.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.draremex.data.Global_vars;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity {
	
	Global_vars gv;
	/**
	 * One list row, holding two strings. The constructor reads values[0] and values[1], so fewer
	 * than two arguments throws; updateMessageList always passes two.
	 */
	private class Model {
        private String firstLine;
        private String secondLine;

        Model(String ... values) {
            this.firstLine = values[0];
            this.secondLine = values[1];
        }
        String getFirst() {
            return firstLine;
        }
        String getSecond() {
            return secondLine;
        }
    }

    /**
     * Адаптер списка, в каждую строку {@link ListView} выводит {@link Model#firstLine}
     * и {@link Model#secondLine}.
     * Данные адаптера можно установить или сбросить, если "элементов нет"
     */
    private class LocalAdapter extends BaseAdapter {
        /**
         * Null until the first setDataChanged call; getCount and isNull treat null the same as an
         * empty list.
         */
        private List<Model> mList;
        private LayoutInflater mInflater;
        /**
         * Layout inflated for each new row. Only the two-argument setDataChanged sets it; the
         * no-argument form keeps the previous value.
         */
        private int mRes;

        LocalAdapter (Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void setDataChanged(final List<Model> list, @LayoutRes final int res) {
            // Copies the list so that later changes to the caller's list do not alter what the
            // adapter shows.
            this.mList = new ArrayList<>(list);
            this.mRes = res;
            notifyDataSetChanged();
        }

        /**
         * Clears the rows but keeps mRes, so an empty list inflates nothing.
         */
        void setDataChanged() {
            this.mList = new ArrayList<>();
            notifyDataSetChanged();
        }

        public List<Model> getData() {
            return mList;
        }

        public boolean isNull() {
            return (mList == null || mList.isEmpty());
        }

        @Override
        public int getCount() {
            return (mList != null && !mList.isEmpty()) ? mList.size() : 0 ;
        }

        @Override
        public Model getItem(int position) {
            // Any position at or past the count returns null instead of throwing.
            int max = getCount();
            if (max > 0 && position < max) {
                return mList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: the ViewHolder kept in the view's tag saves a findViewById lookup
            // each time a row is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(mRes, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Model model = mList.get(position);
            if (holder != null && model != null) {
                setViewText(holder.mFirstLine, model);
                setViewText(holder.mSecondLine, model);
            }
            return convertView;
        }

        private void setViewText(TextView v, Model m) {
            // Chooses the text by view id: text1 gets the first line and text2 the second. Sizes
            // are scaled by the text-size percentage using integer division; at 150, text1 gets
            // 23*150/100 = 34 sp and text2 gets 20*150/100 = 30 sp.
            switch (v.getId()) {
                case R.id.text1:
                	v.setText(m.getFirst());
                	v.setTextSize(TypedValue.COMPLEX_UNIT_SP, (23*gv.getTextSize())/100);
                	break;

                case R.id.text2:
                	v.setText(m.getSecond());
                	v.setTextSize(TypedValue.COMPLEX_UNIT_SP, (20*gv.getTextSize())/100);
                    // Makes phone numbers in the second line tappable.
                    Linkify.addLinks(v, Linkify.PHONE_NUMBERS);
                	break;

                default:
                	break;
            }
        }

        class ViewHolder {
            TextView mFirstLine;
            TextView mSecondLine;

            ViewHolder(View v) {
                mFirstLine = (TextView) v.findViewById(R.id.text1);
                mSecondLine = (TextView) v.findViewById(R.id.text2);
            }
        }
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);
        
        //определяем объекты и состояние приложения
    	gv = (Global_vars)getApplicationContext();
        Button btn_send = (Button)findViewById(R.id.btn_send_message);
        // Style 1 selects the light background and button.
        if(gv.getStyle_light()==1){
        	LinearLayout LL_Message = (LinearLayout)findViewById(R.id.LL_Message);
        	LL_Message.setBackgroundResource(R.drawable.background_white);
        	btn_send.setBackgroundResource(R.drawable.button_style_w_yes);
        	btn_send.setTextColor(Color.BLACK);
        }
        // At a text size of 100 the button gets 14 sp.
        btn_send.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize())/100);
                
        ListView listView = (ListView) findViewById(R.id.listMessage);
        LocalAdapter localAdapter = new LocalAdapter(this);
        listView.setAdapter(localAdapter);
        
    	// The adapter must already be attached, because updateMessageList reads it back through
    	// getAdapter.
    	open_message_file(listView);        
    }
        
    //чтение файла с сообщениями
    private void open_message_file(ListView listView){
    	// Reads up to 101 lines of the message file and splits each line on '|'. When 100 or more
    	// lines are read, the file is rewritten with only the first 100. The list still shows every
    	// line that was read. An IOException, for example a missing file, leaves the list empty.
    	String mes_arr[] = new String[200];
    	// Rows that are never read stay {null, null} and updateMessageList skips them. The 101st
    	// row is what lets the code see that the file holds more than 100 lines.
    	String mes_arr_params[][] = new String[101][2];
    	try (BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(gv.getF_message())))) {
    		String pars_st = null;
    		int k=0;
    		
    		// The bound is checked before readLine, so no line past the 101st is consumed.
    		while (k < mes_arr_params.length && (pars_st = br.readLine()) != null){
    			mes_arr[k]=pars_st;
    			// The pipe is escaped because split takes a regex. Trailing empty fields are
    			// dropped, so both "abc|" and "abc" give one element.
    			mes_arr_params[k] = pars_st.split("\\|");
    			k++;
    		}
    		
    		if(k>99){
    			StringBuilder kept = new StringBuilder();
    			for(int i=0;i<=99;i++){
    				kept.append(mes_arr[i]).append("\r\n");
    			}
    			
    			// MODE_PRIVATE replaces the whole file, and getBytes uses the platform default
    			// charset.
    			FileOutputStream fileout = openFileOutput(gv.getF_message(), MODE_PRIVATE);
                fileout.write(kept.toString().getBytes());
                fileout.close();
    		}
    		
    		// Runs inside the try, so a read failure skips it and the adapter keeps its null list,
    		// which shows zero rows.
    		updateMessageList(listView, mes_arr_params);
    	}catch(IOException exp){
		}    
    }

    //отображение текущих сообщений в списке
    private void updateMessageList(ListView listView, String data[][]) {
    	LocalAdapter localAdapter = (LocalAdapter) listView.getAdapter();
        // A null array clears the list. open_message_file never passes null.
        if (data == null) {
            localAdapter.setDataChanged();
            return;
        }

        List<Model> list = new ArrayList<>();
        for (String[] s : data) {
            if (s[0] != null) {
                // A line without a second field gets the placeholder "text" as its second line.
                list.add(new Model(s[0], s.length > 1 ? s[1] : "text"));
            }
        }

        int res_list_style;
        if(gv.getStyle_light()==1)res_list_style = R.layout.list_order_white;
    	else res_list_style = R.layout.list_order;
        
        localAdapter.setDataChanged(list, res_list_style);
        // Rows keep file order, so the first line of the file is at the top.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

  //Нажатие кнопки отправки сообщения
  	public void btn_send_message_Click(View v){
  	  	EditText editText_message = (EditText)findViewById(R.id.EditMessage);
  	  	String new_string = editText_message.getText().toString();
  	  	    
  	  	try {
  			// Encodes the text for a query string; for example "hi there" becomes "hi+there".
  			new_string = URLEncoder.encode(new_string, "UTF-8");
  		} catch (UnsupportedEncodingException e1) {
  			// UTF-8 is always available, so this catch exists only because the exception is
  			// checked.
  			e1.printStackTrace();
  		}
  	    // Reset before the fragment is built, so id_msg is always 0 for messages sent from this
  	    // screen.
  	    gv.setId_msg("0");
  	  	           
  	  	// Empty input encodes to an empty string, and nothing is stored.
  	  	if(new_string.length()>0){
  	  				
  	  		gv.setURL_message("&set_message=1&id_msg="+gv.getId_msg()+"&text="+new_string);		
  	  	}
  	    	    
  	 	// The field is cleared and the keyboard hidden whether or not anything was queued.
  	 	editText_message.setText("");
  	  	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
  	  	imm.hideSoftInputFromWindow(editText_message.getWindowToken(), 0);		 
  	}
  	
  	//Сохраняем название окна, в котором сейчас находится пользователь
  	@Override
  	public void onResume() {
  		MenuActivity.writeLastActivity(getBaseContext(), MessageActivity.class);
  		super.onResume();
  	}
}
