/*
 * A background service that tracks movement from both GPS and network location updates and
 * broadcasts speed, average speed, top speed, distance and altitude. onCreate registers two
 * MapListener instances, and onDestroy unregisters them. Both listeners update the same service
 * fields, so a fix from either provider is measured against the last fix from either one. Total
 * distance is kept in the "PREF_SpeedoMeter_HD" preferences in kilometres, so it carries over
 * between runs. The static avgArray is reset on each start command.
 */
package com.fennevik.speed;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

public class LocationService extends Service
 {
	private LocationManager locManager;
	private SharedPreferences sharedPreference;
	/**
	 * Speed samples in km/h, stored as strings. It is static, so it outlives any one service
	 * instance, and it is null until onStartCommand or the first measured fix creates it.
	 */
	public static ArrayList<String> avgArray;
	/**
	 * Highest speed seen by this service instance, in m/s rather than km/h.
	 */
	private float maxSpeed = 0;
	private boolean gps_enabled = false;
	private Location lastLoc = null;
	private double totalDistance = 0;
	private long lastTime = 0;
	private MapListener gpsListener = new MapListener();
	private MapListener networkListener = new MapListener();
	@Override
	public void onCreate()
	{
		super.onCreate();
		// This is the same preferences file that Preference_Theme writes, and it holds
		// "TotalDistance" as a kilometre string.
		sharedPreference =  getSharedPreferences("PREF_SpeedoMeter_HD", Context.MODE_PRIVATE);
		locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		try {
            gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex){
        	Log.e("GPS Provider Exception", ex.toString());
        }            
		// The GPS and network requests are in separate try blocks, so a failure on one provider
		// still lets the other register. Both use a 3 ms minimum interval and a 0 m minimum
		// distance, so updates arrive as fast as each provider sends them.
		try 
        {
            
			/** Request Location from GPS */
		    locManager.requestLocationUpdates(
		    		LocationManager.GPS_PROVIDER, 3, 0, gpsListener);	
	    } 
        catch (IllegalArgumentException e) 
        {
        	Log.e("GPS Provider Exception", e.toString());
	    }
        catch (Exception e) 
        {
        	Log.e("GPS Provider Exception", e.toString());
	    }
		
		try 
        {
			/** Request Location from Network */
		    locManager.requestLocationUpdates(
		    		LocationManager.NETWORK_PROVIDER, 3, 0, networkListener);	
	    } 
        catch (Exception e) 
        {
        	Log.e("Network Provider Exception", e.toString());
	    }
		
		
	}

	@Override
	public void onDestroy() {
		// Both listeners must be removed, or callbacks would keep arriving after the service is
		// gone.
		locManager.removeUpdates(gpsListener);
		locManager.removeUpdates(networkListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command clears the samples, so the average restarts, while total distance and
		// maxSpeed are kept.
		avgArray = new ArrayList<String>();
		return super.onStartCommand(intent, flags, startId); 
	}
	
	/**
	 * জিপিএস/নেটওয়ার্ক থেকে লোকেশন আপডেট পাওয়ার পরে ট্রিগার হবে এই ক্লাস
	 *
	 */
	public class MapListener implements LocationListener 
	{
	   
		
		@Override
		public void onLocationChanged(Location loc) 
		{
			
			// The first fix only sets the reference point and broadcasts nothing.
			if(lastLoc!=null)
			{
			//Now Calc Avg Speed 
			float avg = 0;
			float avgMiles = 0;
			// The average uses only earlier samples, not this fix. For example, samples "36.0" and
			// "54.0" give an avg of 45.0 and an avgMiles of 27.9.
			if(avgArray!=null)
			 {
				for(int i=0;i<avgArray.size();i++)
				{
					avg=avg+Float.parseFloat(avgArray.get(i));
					avgMiles = (float)(avgMiles+(Float.parseFloat(avgArray.get(i))*0.62));
				}
				if(avgArray.size()>0)
				{
					avg = avg/avgArray.size();
					avgMiles = avgMiles/avgArray.size();
				}
			 }else {
				 avgArray=new ArrayList<String>();
			 }
			
			
			float current_speed = loc.getSpeed(); /* in m/s*/
			double dist = 0;
			// The stored kilometre string is converted to metres, this step's distance is added,
			// and the result is saved as kilometres again. For example, "1.5" becomes 1500, plus
			// 20 m gives 1520, which is stored as "1.52".
			totalDistance = Double.parseDouble(sharedPreference.getString("TotalDistance", "0"));
			totalDistance = totalDistance*1000;
			dist = lastLoc.distanceTo(loc);
			totalDistance = totalDistance+dist;
			// A fix with no movement adds no speed sample. The value is m/s times 3.6, so 10 m/s
			// is stored as "36.0".
			if(dist >0)
			  avgArray.add(current_speed*3.6+"");
			try {
				SharedPreferences.Editor edit = sharedPreference.edit();
				edit.putString("TotalDistance", (totalDistance/1000)+"");
				edit.commit();
			}catch (Exception e) {
				Log.e("Error in Store Distance", e.toString());
			}
			
			Log.e("Total Distance", (totalDistance/1000)+"");
			
			if(current_speed>maxSpeed)
				maxSpeed = current_speed;
			
			// SPEED and MAXSPEED are sent in m/s, while the averages are in km/h and mph.
			Intent i = new Intent("RefreshData");
			i.putExtra("SPEED", current_speed );
			i.putExtra("AVERAGE_KM", avg);
			i.putExtra("AVERAGE_MPH", avgMiles);
			i.putExtra("MAXSPEED", maxSpeed);
			i.putExtra("DISTANCE_KM", totalDistance/1000);
			i.putExtra("ALTITUDE", Math.abs(loc.getAltitude()));
			sendBroadcast(i);
			
			lastTime = System.currentTimeMillis();
			lastLoc = loc;
		  }
		else {
			if(loc!=null)
			{
				lastTime = System.currentTimeMillis();
				lastLoc = loc;
			}
		}
	}
		
		
		
		
		/**
		* Called when a location provider is disabled.
		*/
		@Override
		public void onProviderDisabled(String provider) {
		}
	
	/**
	* Called when a location provider is enabled.
	*/
		@Override
		public void onProviderEnabled(String provider) {
		}
	
	/**
	* Called when a provider's status changes.
	*/
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras){
		}
		
	}
}
