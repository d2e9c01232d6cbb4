/*
 * Process-wide location source: get() lazily creates the single instance, setApplicationContext
 * must come before enable() registers it for GPS and network updates, and getLastKnownLocation
 * hands out copies of the latest accepted fix. Until a fix arrives, callers get an empty
 * GPS-provider location.
 */
package com.evdetro.bensinfinnaren.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationManagerEx implements LocationListener
{
	private static LocationManagerEx instance = null;
	
	private LocationManager locationManager;
	private Context context = null;
	private Location lastLocation;
	
	private LocationManagerEx()
	{
		try
		{
			lastLocation = new Location(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e) {}
	}
	
	public static LocationManagerEx get()
	{
		if (instance == null)
			instance = new LocationManagerEx();
		return instance;
	}

	//Use this function if you want to enable GPS.
	public void setApplicationContext(Context ctx) {
		context = ctx;
	}
	
	public void enable()
	{
		if (context != null) {
			locationManager = (LocationManager)	context.getSystemService(Context.LOCATION_SERVICE);
			// No minimum time between updates but at least 100 meters of movement, with both
			// providers feeding this one listener.
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 100, this);
			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 100, this);
		}
	}
	
	/**
	 * Call only after enable() has run with a context set, because locationManager is null until then.
	 */
	public void disable()
	{
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Network fixes replace the stored one only when more than 5000 ms have passed since its
		// time stamp, so a quick network fix does not overwrite a fresh GPS fix; fixes from other
		// providers are always taken. The initial location has time 0, so the first network fix
		// always passes.
		if( location.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) )
		{
		    if( System.currentTimeMillis() - lastLocation.getTime() > 5000 )
		    {
		    		lastLocation = location;
		    }
		}
	    else
	    {
	    		lastLocation = location;
	    }
	}
	
	public synchronized Location getLastKnownLocation()
	{
		// A copy, so callers can change it without touching the stored fix.
		return new Location(lastLocation);
	}

	@Override
	public synchronized void onProviderDisabled(String provider) {}

	@Override
	public synchronized void onProviderEnabled(String provider) {}

	@Override
	public synchronized void onStatusChanged(String provider, int status, Bundle extras) {}

}
