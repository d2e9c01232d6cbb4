/*
 * Starts from the map screen, opens the station list and the about screen from its menu, builds
 * each from the intent the map screen started, and checks what they show and how they close. The
 * list test feeds the list's result back to the map screen to check that the map recentres.
 */
package com.evdetro.bensinfinnaren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.model.StationFilter;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The station list and the about screen, opened from the map screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class StationListAndAboutTest {
    @Test
    public void listShowsFilteredStationsOfTheMapRegionNearestFirstAndATapCentresTheMap() throws Exception {
        MapScreen screen = MapScreen.start();
        // Unchecking Jet means the list must also apply the stored company filter.
        CompanyDataSource.saveStationFilter(screen.activity, new StationFilter(Company.Jet, false));
        // Zoom 9 around Stockholm limits the listed stations to those in the visible region.
        screen.redraw(() -> screen.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.33, 18.02), 9)));
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(59.3170);
        me.setLongitude(18.0400);
        me.setTime(System.currentTimeMillis());
        // The simulated location sits on the Hornsgatan station, so that station is listed first
        // at 0.00 km.
        shadowOf((LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops any welcome intent, so the next read returns the menu's intent.
        shadowOf(screen.activity).getNextStartedActivity();

        shadowOf(screen.activity).clickMenuItem(R.id.menu_list);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        // The list receives the user's position as extras, here the simulated latitude.
        assertEquals(59.317, intent.getDoubleExtra("myLat", 0), 1e-9);
        ActivityController<GasStationListActivity> list = Robolectric.buildActivity(GasStationListActivity.class, intent).setup();
        // The list loads in the background; its progress bar turns GONE once the rows are ready.
        screen.waitFor(() -> list.get().findViewById(R.id.gas_station_list_progress).getVisibility() == View.GONE);
        ListView rows = list.get().findViewById(R.id.gas_station_list_list);
        shadowOf(Looper.getMainLooper()).idle();

        int n = rows.getAdapter().getCount();
        assertTrue(n > 3 && n < 10);
        // Distances must not decrease down the list, starting from 0.
        float last = 0;
        for (int i = 0; i < n; i++) {
            GasStation s = (GasStation) rows.getAdapter().getItem(i);
            assertTrue(s.position.latitude > 59 && s.position.latitude < 60 && s.company != Company.Jet);
            assertTrue(s.getDistanceTo() >= last);
            last = s.getDistanceTo();
        }
        View first = rows.getChildAt(0);
        assertEquals("Preem", ((TextView) first.findViewById(R.id.station_info_name)).getText().toString());
        assertEquals("Hornsgatan 120, Stockholm", ((TextView) first.findViewById(R.id.station_info_adress)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.station_info_opening_hours)).getText().toString().contains("06-22"));
        // String.format uses the default locale, so the expected text has the same decimal
        // separator as the row.
        assertEquals(String.format("%.2f km", 0f), ((TextView) first.findViewById(R.id.station_info_distance)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.station_info_right_layout).getVisibility());

        GasStation second = (GasStation) rows.getAdapter().getItem(1);
        // Clicking row 1 sets RESULT_ZOOM_TO with a result intent, which is then delivered to the
        // map screen as if the list had returned.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(Bensinfinnaren.RESULT_ZOOM_TO, shadowOf(list.get()).getResultCode());
        shadowOf(screen.activity).receiveResult(intent, Bensinfinnaren.RESULT_ZOOM_TO, shadowOf(list.get()).getResultIntent());
        // The map then centres on that station at zoom 14.
        assertEquals(14, screen.map().getCameraPosition().zoom, 0);
        assertEquals(second.position.latitude, screen.map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void aboutShowsBothTextsAndUpClosesIt() throws Exception {
        MapScreen screen = MapScreen.start();
        shadowOf(screen.activity).getNextStartedActivity();
        shadowOf(screen.activity).clickMenuItem(R.id.menu_aboutaf);
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        AboutAfActivity about = Robolectric.buildActivity(AboutAfActivity.class, intent).setup().get();

        // The expected texts swap \n for the line separator, the form the TextViews are expected
        // to hold.
        String sep = System.getProperty("line.separator");
        assertEquals(about.getString(R.string.about_af_first).replace("\n", sep),
                ((TextView) about.findViewById(R.id.about_firstText)).getText().toString());
        assertEquals(about.getString(R.string.about_af_second).replace("\n", sep),
                ((TextView) about.findViewById(R.id.about_secondText)).getText().toString());
        // Up finishes only the about screen; the map screen keeps running.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
        assertFalse(screen.activity.isFinishing());
    }
}
