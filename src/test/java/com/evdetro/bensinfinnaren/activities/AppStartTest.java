package com.evdetro.bensinfinnaren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evdetro.bensinfinnaren.R;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as its users start it. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTheStationClustersOnTheMap() throws Exception {
        MapScreen screen = MapScreen.start();

        // Stockholm, Göteborg with Malmö, Luleå and Östersund: one top level cluster each at zoom 4
        assertEquals(4, screen.markers().size());
        assertFalse(screen.shown(R.id.main_progressbar));

        System.out.println("Map screen, zoom " + screen.map().getCameraPosition().zoom + ":");
        for (Marker m : screen.markers()) {
            System.out.println("  cluster marker at " + m.getPosition().latitude + ", " + m.getPosition().longitude);
        }
    }
}
