/*
 * Reports whether the device has a connected active network, by asking the system
 * ConnectivityManager; the constructor only keeps the given activity.
 */
package prilatec.postal.germany;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyAutoUpdate {
	public Activity activity=null;
	public MyAutoUpdate(Activity activity)
	{
		this.activity=activity;

	}	
	public static boolean isNetworkAvailable(Context con) {
	    boolean Availability;
	    try { 
	        ConnectivityManager cm = (ConnectivityManager) con
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        // getActiveNetworkInfo returns null when no default network exists, so null counts as
	        // offline.
	        if (ni != null && ni.isConnected()) {
	            Availability = true;
	        } else {
	            Availability = false;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        Availability = false;       
	    }
	    return Availability;
	}
}
