/*
 * Runs a once-per-second loop that advances wait counters kept in the shared Global_vars, and
 * offers geometry helpers for distance and point-in-polygon tests. The loop counts only while the
 * tracker flag is on and keeps running until set_do_action(false) is called.
 */
package com.draremex.other;

import android.graphics.Point;

import com.draremex.data.Global_vars;

public class TrackerAction extends Thread {
	Global_vars gv;
	private volatile boolean do_action = true;
    
	public TrackerAction(Global_vars gv) {
    	super();
    	
        this.gv = gv;
    }
    
	public void run() {
		while (do_action) {
			
			if (gv.isTracker_on()) {
				
				// Before waiting starts, seconds build up in time_wait_to_wait; with T_time_wait 3
				// the third tick moves those 3 seconds into time_wait and switches to waiting,
				// after which time_wait grows by 1 each second.
				if (!gv.isTime_waiting()) {
					gv.setTime_wait_to_wait(gv.getTime_wait_to_wait() + 1);
					if (gv.getTime_wait_to_wait() >= gv.getT_time_wait() && gv.getT_time_wait() > 0) {
						gv.setTime_wait(gv.getTime_wait() + gv.getTime_wait_to_wait());
						gv.setTime_wait_to_wait(0);
						gv.setTime_waiting(true);
					}
				} else {
					gv.setTime_wait(gv.getTime_wait() + 1);
				}
				
				gv.setTime_order_wait(gv.getTime_order_wait() + 1);
				// While T_time_wait is negative, the setup request parameter is set again on every
				// tick.
				if (gv.getT_time_wait() < 0) {
					gv.setURL_get_setup("&log_in=2");
				}
			}
			
			try {
				Thread.sleep(1000); //1 sec
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected double distance(double lat1, double lng1, double lat2, double lng2) {  
        double earthRadius = 6372.797;
        double dLat = Math.toRadians(lat2-lat1);  
        double dLng = Math.toRadians(lng2-lng1);  
        // Haversine formula on a sphere of radius 6372.797 km, scaled to metres: 1 degree of
        // latitude along a meridian gives about 111226 m.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);  
        double c = 2 * Math.atan(Math.sqrt(a)/Math.sqrt(1-a));  
        double dist = earthRadius * c;  
  
        int meterConversion = 1000;  
  
        return dist * meterConversion;  
    };  
    
    public static boolean isInsidePolygon(int[] Vx, int[] Vy, int x, int y) {
        int crossings = 0;
        // Only consecutive vertex pairs are tested, so the edge back to the start counts only if
        // the last vertex repeats the first; horizontal edges are skipped and xint is truncated by
        // integer division.
        for (int i = 1; i < Vx.length; i++) {
            if (y > Math.min(Vy[i-1], Vy[i])) {
                if (y <= Math.max(Vy[i-1], Vy[i])) {
                    if (x <= Math.max(Vx[i-1], Vx[i])) {
                        if (Vy[i-1] != Vy[i]) {
                            int xint = (y-Vy[i-1])*(Vx[i]-Vx[i-1])/(Vy[i]-Vy[i-1])+Vx[i-1];
                            if ((Vx[i-1] == Vx[i]) || (x <= xint)) { 
                                crossings++;
                            }
                        }
                    }
                }
            }
        }
        // An odd number of crossings at or to the right of the point means it lies inside.
        if (crossings % 2 != 0)
            return true;
        else
            return false;

    }
    
    public static boolean crossing(Point[] poligon, int x, int y) {
		int npoints=poligon.length;
		int xnew,ynew;
		int xold,yold;
		int i;
		boolean inside=false;

		int[] xpoints = new int[npoints];
		int[] ypoints = new int[npoints];

		for (i=0; i<poligon.length; i++) {
			xpoints[i] = poligon[i].x;
			ypoints[i] = poligon[i].y;
		}

		// index of the previous vertex, starting from the last one
		int prev = npoints - 1;
		// Starting prev at the last vertex makes the first pass test the closing edge; an empty
		// array skips the loop and returns false.
		for (i=0 ; i < npoints ; i++) {
			xnew=xpoints[i];
			ynew=ypoints[i];
			xold=xpoints[prev];
			yold=ypoints[prev];

			// Each edge includes its lower end and excludes its upper one, so a vertex shared by
			// two edges is not counted twice.
			if (ynew != yold && (ynew <= y && y < yold || yold <= y && y < ynew)) {
				float slope = (yold - (float) ynew) / ((float) xold - xnew);

				// Crossing x of the edge with the line at height y. Edge (0,0)-(4,8) has slope 2
				// and intercept 0, so y=4 crosses at x=2; a vertical edge crosses at its own x.
				if (x > (xnew == xold ? xnew : (y - (ynew - xnew * slope)) / slope))
				{
					inside = !inside;
				}
			}

			prev = i;
		}

		return(inside);
    }

	
	public void set_do_action(boolean do_action) {
		this.do_action = do_action;
	}
}
