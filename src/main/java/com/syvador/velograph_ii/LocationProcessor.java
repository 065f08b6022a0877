/*
 * Runs a timed GPS fix search for the parent activity. StartLocationSearch registers for GPS
 * updates and starts a countdown timer of type 0, which reports the remaining time and satellite
 * count. If that countdown ends, NoLocationSet is called when no fix has arrived. The first fix in
 * onLocationChanged replaces it with a shorter countdown of type 1, during which a fix with a
 * smaller accuracy value replaces the stored one; at its end ApplyLocationAction is called. Timer
 * ticks are moved onto the UI thread with runOnUiThread before they touch the counters and the
 * parent.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationProcessor implements LocationListener {
	
	public static final int update_timeout=10000;
	public static final int update_timeout2=1000;
	public static final int max_steps_count=18;
	public static final int max_steps_count2=10;

	public static final int full_wait_time=180;
	public static final int full_wait_time2=10;

	boolean location_search=false;
	class SearchTask extends TimerTask {
		private int type;
		SearchTask(int set_type){
	        	type=set_type;
		}
		public void run() {
		    a_parent.runOnUiThread(new Runnable(){
		     public void run() {
	          	if (type==0){
        		  // Each tick raises the step by 1 up to 17, and the next tick stops the search;
        		  // with a first tick at 1 s and then every 10 s, that comes at 1+17*10 = 171 s.
        		  if (curr_wait_step>(max_steps_count-2)){
        		        if (!curr_location.location_set){
       				   a_parent.NoLocationSet();
         				}
        	        StopLocationSearch(true);
        	        } else {
	  				curr_wait_step++;
	  				// For example, step 1 gives 180*17/18 = 170 s, shown as 2 min 50 s.
	  				int time_sec=full_wait_time*(max_steps_count-curr_wait_step)/max_steps_count;
	  				a_parent.SetTimeToEnd(time_sec/60, time_sec%60 ,curr_location.satellite);
        		  };
	  			} else if (type==1){
        		  // Ticks start at 500 ms and repeat every 1000 ms; the tenth tick finds step 9
        		  // above 8 and ends the search at about 9.5 s.
        		  if (curr_wait_step2>(max_steps_count2-2)){
        			    StopLocationSearch(false);
        	        	a_parent.ApplyLocationAction();
        	        	} else {
  	        			curr_wait_step2++;
  	        			// For example, step 1 shows (10-1)*10/10 = 9 s.
  	        			a_parent.SetTimeToEnd(((max_steps_count2-curr_wait_step2))*full_wait_time2/max_steps_count2,curr_location.satellite);
	        		  };

	  			};
    	     }
    	    });
    	}
}	
    public class CurrLocation {
		public boolean location_set=false;
		double latitude=0, longitude=0;
		float accuracy=0;
		int satellite=0;
    	Location location;
    	
    	/**
    	 * Copies latitude, longitude and accuracy from the fix; the satellite count is kept up to
    	 * date separately, from the fix extras and status callbacks.
    	 */
    	public void SetLocation(Location loc){
    		location=loc;
    		latitude=location.getLatitude();
    		longitude=location.getLongitude();
    		accuracy=location.getAccuracy();
    		location_set=true;
    	}
    }
    
    public CurrLocation curr_location = new CurrLocation();
    
    LocationManager locationManager;
    boolean LocationEnabled;	

    private Timer timer=null;
    int curr_wait_step=0;
    int curr_wait_step2=0;
    private VelographII_act a_parent; 
    
    
    LocationProcessor(VelographII_act parent) {
    	a_parent=parent;
		locationManager = (LocationManager) parent.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// If isProviderEnabled throws, GPS counts as disabled and the constructor returns early;
		// curr_location still holds the object from its field initializer.
		try{
			LocationEnabled=locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (IllegalArgumentException e){
			LocationEnabled=false;
			return;
		}; 
		curr_location=new CurrLocation();
    }
    
    /**
     * Stops the timer and updates and clears location_set, so the next fix counts as a first one
     * again.
     */
    public void cancel(){
    	if (timer!=null){
    		timer.cancel();
    	};
		timer=null;
		curr_location.location_set=false;
        locationManager.removeUpdates(this);
    }

	public boolean LocationIsEnabled(){
   		return LocationEnabled;
    }
    
    
    /**
     * Returns false when GPS is disabled or when requestLocationUpdates throws, in which case no
     * timer is started; any earlier timer is cancelled before the new countdown starts at step 0.
     */
    public boolean StartLocationSearch(){
    	if (!LocationEnabled){
    		return false;
    	};
    	boolean res;
    	try {
    		curr_location.satellite=0;
    		 locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0,0,this);
       	     location_search=true;
        	 curr_location.location_set=false;
		     res=true;
        } catch (Exception e){
		     res=false; 
        };   
        if (!res){
        	return res;
        };
        if (timer!=null){
        	timer.cancel();
        };
        
     	timer = new Timer();
    	 curr_wait_step=0;
    	 SearchTask stask;
    	stask=new SearchTask(0);
        // First tick after update_timeout2 (1 s), then every update_timeout (10 s).
        timer.schedule(stask, update_timeout2, update_timeout);
        return res;
  } 
    
    /**
     * Only a call with true clears location_search; the end of the second countdown passes false,
     * so location_search stays true.
     */
    public void StopLocationSearch(boolean first_search){
           try {
           locationManager.removeUpdates(this); 
           if (first_search){
         	  location_search=false;
           };  
           } catch (IllegalArgumentException e){
           }
        if (timer!=null){
     	    timer.cancel();
        };
        
 		timer=null;
   } 
    
    
 	
	@Override
	public void onLocationChanged(Location locat) {
		if (locat==null) {
			return;
		};
		// Fixes from other providers are ignored, and so is a null fix.
		if (!locat.getProvider().equals(LocationManager.GPS_PROVIDER)) {
			return;
		};
		  curr_location.satellite=(locat.getExtras() == null) ? 0 : locat.getExtras().getInt("satellites",0);
  
		// The first fix cancels the type 0 timer, so NoLocationSet can no longer fire; later fixes
		// are kept only when their accuracy value is smaller.
		if (!curr_location.location_set){
				curr_location.SetLocation(locat);
		        if (timer!=null){
		        	timer.cancel();
		        };
				timer = new Timer();
				curr_wait_step2=0;
				 SearchTask stask;
			    stask=new SearchTask(1);
		        timer.schedule(stask, 500, update_timeout2);
			 } else if (locat.getAccuracy()<curr_location.accuracy){
				 curr_location.SetLocation(locat);
			 };
	}

	
	  @Override
	  public void onProviderDisabled(String provider) {
	  }

	  @Override
	  public void onProviderEnabled(String provider) {
	  }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
  		  curr_location.satellite=extras.getInt("satellites",0);
		};
	}

	
}
