package com.minonia.mct.sdk.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class GeoInformation
{
    final Context context;
    
    Location location;

    public GeoInformation(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the last known fix from the best enabled provider, or null if there is none or any
     * lookup step throws.
     */
    public final Location getLocation()
    {
        // Cleared first so a failed lookup never returns a stale location from an earlier call.
        this.location = null;
        try
        {
            LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

            Criteria locationCriteria = new Criteria();
            String bestProvider = locationManager.getBestProvider(locationCriteria, true);
            this.location = locationManager.getLastKnownLocation(bestProvider);
        }
        catch (Exception e)
        {
            ;
        }
        return this.location;
    }
}
