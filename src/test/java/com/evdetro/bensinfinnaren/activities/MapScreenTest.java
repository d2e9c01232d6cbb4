/*
 * Uses the map screen end to end through MapScreen: each test starts the launcher activity afresh,
 * moves the camera or taps positions, and checks markers, visible views, started intents and
 * stored preferences. Camera moves and clicks that redraw go through redraw, so the assertions see
 * the finished drawing. The marker counts assume the stations the app reads at start.
 */
package com.evdetro.bensinfinnaren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.widget.DrawerLayout;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.evdetro.bensinfinnaren.utility.LocationManagerEx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The map screen, used as a person uses it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Taps at STOCKHOLM and GOTEBORG hit a cluster marker at the start zoom; PREEM_HORNSGATAN is
     * where the tests below find a Preem station's own marker.
     */
    private static final LatLng STOCKHOLM = new LatLng(59.330037, 18.023071);
    private static final LatLng GOTEBORG = new LatLng(57.71694, 11.977158);
    private static final LatLng PREEM_HORNSGATAN = new LatLng(59.3170, 18.0400);

    /**
     * Going through redraw makes this return only after the map has been drawn for the new camera.
     */
    private static void moveTo(MapScreen screen, LatLng pos, float zoom) {
        screen.redraw(() -> screen.map().moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom)));
    }

    /**
     * A marker whose title is null counts as not matching.
     */
    private static int markersTitled(MapScreen screen, String prefix) {
        int n = 0;
        for (Marker m : screen.markers()) {
            String title = MapScreen.title(m);
            if (title != null && title.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void firstStartStoresSetupOpensWelcomeAndHelpAndEveryStartSetsCompaniesUnpaid() throws Exception {
        // The first start's background tasks run only once its window is up, as they may on a device
        CountDownLatch windowUp = new CountDownLatch(1);
        // The executor's only thread first blocks on the latch, so every AsyncTask handed to it
        // afterwards waits until windowUp opens.
        ExecutorService afterWindow = Executors.newSingleThreadExecutor();
        afterWindow.execute(() -> {
            try {
                windowUp.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(afterWindow);
        // Passing countDown as afterSetup opens the latch only once setup is done, so the tasks
        // run after the activity's window exists.
        MapScreen screen = MapScreen.start(windowUp::countDown);
        // Restores the default executor, so the second start below runs its tasks normally.
        ShadowPausedAsyncTask.reset();
        assertTrue(screen.activity.getSharedPreferences("_pref", Context.MODE_PRIVATE).getBoolean("_first_setup", false));
        // The first start launched the welcome screen; it is built here from that intent, and its
        // up item is checked to finish it.
        Intent welcome = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        WelcomeActivity shown = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // The welcome layout's root is expected to be the content frame's first child and a
        // TextView holding welcome_text.
        TextView text = (TextView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(shown.getString(R.string.welcome_text), text.getText().toString());
        shadowOf(shown).clickMenuItem(android.R.id.home);
        assertTrue(shown.isFinishing());
        assertTrue(screen.shown(R.id.help_layout));

        // Jet is marked as paid before the restart, so the checks below show that the next start
        // resets it.
        CompanyDataSource.setPaid(screen.activity, Company.Jet, true);
        screen.controller.pause().stop().destroy();
        // On this second start the setup flag is already stored, so no welcome intent follows and
        // the help overlay stays hidden.
        MapScreen again = MapScreen.start();
        assertNull(shadowOf(again.activity).getNextStartedActivity());
        assertFalse(again.shown(R.id.help_layout));
        assertFalse(CompanyDataSource.hasPaid(again.activity, Company.Jet));
        // One such log line per start: both starts logged Jet as not paying.
        assertEquals(2, MapScreen.count("Jet is paying: false"));
    }

    @Test
    public void zoomDrawsTheClustersOfTheNewLevelAndUnselectsAClusterLeftOffScreen() throws Exception {
        MapScreen screen = MapScreen.start();
        // Selecting the Göteborg cluster lets the zoom below show that moving away from it clears
        // the selection.
        screen.tap(GOTEBORG);
        assertTrue(screen.shown(R.id.main_uncluster_btn));

        moveTo(screen, STOCKHOLM, 9);
        // More than the four top level clusters means a deeper cluster level was drawn.
        assertTrue(screen.markers().size() > 4);
        assertFalse(screen.shown(R.id.main_uncluster_btn));
    }

    @Test
    public void tapOnAClusterOffersUnclusterAndOnAStationOpensItsInfoWindow() throws Exception {
        MapScreen screen = MapScreen.start();
        screen.tap(STOCKHOLM);
        assertTrue(screen.shown(R.id.main_uncluster_btn));
        assertFalse(screen.shown(R.id.main_station_info_toplayout));

        // At zoom 14 the Hornsgatan station has its own marker, so the tap selects a station
        // rather than a cluster.
        moveTo(screen, PREEM_HORNSGATAN, 14);
        screen.tap(PREEM_HORNSGATAN);
        assertFalse(screen.shown(R.id.main_uncluster_btn));
        assertTrue(screen.shown(R.id.main_station_info_toplayout));
        TextView name = screen.activity.findViewById(R.id.station_info_name);
        assertEquals("Preem", name.getText().toString());
        // An unpaid company shows its name in black and no logo.
        assertEquals(screen.activity.getResources().getColor(R.color.black), name.getCurrentTextColor());
        assertFalse(screen.shown(R.id.station_info_logo));
        // The expected hours depend on today's weekday: 06-22 on weekdays, 08-22 on Saturday,
        // 09-21 on Sunday for this station; only the text after "): " is compared.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String hours = day == Calendar.SATURDAY ? "08-22" : day == Calendar.SUNDAY ? "09-21" : "06-22";
        TextView open = screen.activity.findViewById(R.id.station_info_opening_hours);
        assertTrue(open.getText().toString().endsWith("): " + hours));
        // This station offers E85 and lacks CNG, so one icon is the plain drawable and the other
        // the off variant.
        assertIcon(screen, R.id.station_info_e85, R.drawable.serv_e85);
        assertIcon(screen, R.id.station_info_cng, R.drawable.serv_cng_off);

        // Once the company is paid, a new tap on the same station shows the logo instead of the
        // name and colours the hours in the company colour.
        CompanyDataSource.setPaid(screen.activity, Company.Preem, true);
        screen.tap(PREEM_HORNSGATAN);
        assertTrue(screen.shown(R.id.station_info_logo));
        assertFalse(screen.shown(R.id.station_info_name));
        assertEquals(screen.activity.getResources().getColor(R.color.preemGreen),
                ((TextView) screen.activity.findViewById(R.id.station_info_opening_hours)).getCurrentTextColor());
    }

    private static void assertIcon(MapScreen screen, int view, int drawable) {
        ImageView icon = screen.activity.findViewById(view);
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unclusterSplitsTheSelectedClusterAndClusterJoinsItAgain() throws Exception {
        MapScreen screen = MapScreen.start();
        screen.tap(STOCKHOLM);
        // Uncluster redraws, so the click runs inside redraw before the marker count is read.
        screen.redraw(() -> screen.activity.findViewById(R.id.main_uncluster_btn).performClick());
        int split = screen.markers().size();
        assertTrue(split > 4);
        assertFalse(screen.shown(R.id.main_uncluster_btn));

        // Keeps the last marker whose latitude lies between 59 and 60, in Stockholm's band; if
        // none is found, the tap below fails with a NullPointerException.
        Marker child = null;
        for (Marker m : screen.markers()) {
            if (m.getPosition().latitude > 59 && m.getPosition().latitude < 60) {
                child = m;
            }
        }
        screen.tap(child.getPosition());
        assertTrue(screen.shown(R.id.main_cluster_btn));
        screen.redraw(() -> screen.activity.findViewById(R.id.main_cluster_btn).performClick());
        // Cluster joins the pieces again, bringing back the four top level markers.
        assertEquals(4, screen.markers().size());
    }

    @Test
    public void closeButtonMapTapAndBackEachUnselect() throws Exception {
        MapScreen screen = MapScreen.start();
        // Zooming to 14 first makes each tap below select the station itself.
        moveTo(screen, PREEM_HORNSGATAN, 14);

        screen.tap(PREEM_HORNSGATAN);
        screen.activity.findViewById(R.id.station_info_close).performClick();
        assertFalse(screen.shown(R.id.main_station_info_toplayout));

        screen.tap(PREEM_HORNSGATAN);
        // About 0.003 degrees north of the station, a tap on the map away from the marker, which
        // unselects.
        screen.tap(new LatLng(59.3200, 18.0400));
        assertFalse(screen.shown(R.id.main_station_info_toplayout));

        screen.tap(PREEM_HORNSGATAN);
        // Back is consumed while something is selected: onKeyDown returns true, everything is
        // unselected and the activity keeps running.
        assertTrue(screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.shown(R.id.main_station_info_toplayout));
        assertFalse(screen.shown(R.id.main_uncluster_btn));
        assertFalse(screen.shown(R.id.main_cluster_btn));
        assertFalse(screen.activity.isFinishing());
    }

    @Test
    public void directionsOpenAMapsUrlFromMyLocationToTheStation() throws Exception {
        MapScreen screen = MapScreen.start();
        // Drops the welcome intent, if any, so the next read returns the maps intent.
        shadowOf(screen.activity).getNextStartedActivity();
        moveTo(screen, PREEM_HORNSGATAN, 14);
        screen.tap(PREEM_HORNSGATAN);
        screen.activity.findViewById(R.id.station_info_directions).performClick();
        // With no known location the URL has only a destination; 59.3170 and 18.0400 print as
        // 59.317 and 18.04.
        assertTrue(shadowOf(screen.activity).getNextStartedActivity().getDataString().endsWith("maps?daddr=59.317,18.04"));

        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(59.3);
        me.setLongitude(18.1);
        LocationManager lm = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
        // Once a last known GPS location is set, the URL gets saddr ahead of daddr.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, me);
        screen.activity.findViewById(R.id.station_info_directions).performClick();
        Intent maps = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString().contains("saddr=59.3,18.1&daddr=59.317,18.04"));
    }

    /**
     * Opens the drawer on the given side without animation and idles the looper so its rows are
     * laid out, then clicks, inside redraw, the row whose drawer_item text equals name; if no row
     * matches, the test fails.
     */
    private static void tapRow(MapScreen screen, int drawer, int gravity, String name) {
        ((DrawerLayout) screen.activity.findViewById(R.id.drawer_layout)).openDrawer(gravity, false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.activity.findViewById(drawer);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.drawer_item)).getText().toString().equals(name)) {
                final int row = i;
                screen.redraw(() -> list.getChildAt(row).performClick());
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Reads a row's checkbox by child index, so the drawer must be open and laid out.
     */
    private static boolean checked(MapScreen screen, int drawer, int row) {
        ListView list = screen.activity.findViewById(drawer);
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.drawer_check)).isChecked();
    }

    @Test
    public void leftDrawerRowHidesAnUncheckedCompanyAndIsRemembered() throws Exception {
        MapScreen screen = MapScreen.start();
        moveTo(screen, STOCKHOLM, 14);
        // At zoom 14 around Stockholm there are 34 markers, five titled Preem; the row click below
        // should remove exactly those five.
        assertEquals(34, screen.markers().size());
        assertEquals(5, markersTitled(screen, "Preem"));

        tapRow(screen, R.id.left_drawer, Gravity.START, "Preem");
        assertFalse(checked(screen, R.id.left_drawer, 1));
        assertEquals(29, screen.markers().size());
        assertEquals(0, markersTitled(screen, "Preem"));

        // Destroying and restarting shows that the unchecked company is stored, not only held by
        // the activity.
        screen.controller.pause().stop().destroy();
        MapScreen again = MapScreen.start();
        moveTo(again, STOCKHOLM, 14);
        ((DrawerLayout) again.activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // Opening the drawer and idling lays out the rows that checked reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(checked(again, R.id.left_drawer, 1));
        assertEquals(29, again.markers().size());
    }

    @Test
    public void rightDrawerRowKeepsOnlyStationsWithTheCheckedService() throws Exception {
        MapScreen screen = MapScreen.start();
        moveTo(screen, STOCKHOLM, 14);
        tapRow(screen, R.id.right_drawer, Gravity.END, "CNG");
        // A checked service narrows the map to the stations that offer it.
        assertTrue(checked(screen, R.id.right_drawer, 4));
        assertEquals(3, screen.markers().size());
        assertEquals(2, markersTitled(screen, "OkQ8"));
        assertEquals(1, markersTitled(screen, "Shell"));
    }

    @Test
    public void helpMenuShowsTheOverlayAndATapHidesIt() throws Exception {
        MapScreen screen = MapScreen.start();
        // Each test starts in a fresh app, so the overlay from the first start is up; a tap hides
        // it before the menu is tried.
        screen.activity.findViewById(R.id.help_layout).performClick();
        assertFalse(screen.shown(R.id.help_layout));
        shadowOf(screen.activity).clickMenuItem(R.id.menu_help);
        assertTrue(screen.shown(R.id.help_layout));
        screen.activity.findViewById(R.id.help_layout).performClick();
        assertFalse(screen.shown(R.id.help_layout));
    }

    @Test
    public void recreateKeepsTheCameraAndMovesTheClustersToTheNewMap() throws Exception {
        MapScreen screen = MapScreen.start();
        moveTo(screen, GOTEBORG, 9);
        int clusters = screen.markers().size();

        // recreate replaces the activity, so MapScreen's field is pointed at the new one before
        // its map is read.
        screen.redraw(() -> screen.controller.recreate());
        screen.activity = screen.controller.get();
        // Polls until the new map has the kept zoom and the same number of cluster markers.
        screen.waitFor(() -> screen.map().getCameraPosition().zoom == 9 && screen.markers().size() == clusters);
        assertEquals(GOTEBORG.latitude, screen.map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void locationFixesArriveWhileResumedAndGpsIsKeptOverNetworkForFiveSeconds() throws Exception {
        MapScreen screen = MapScreen.start();
        LocationManager lm = (LocationManager) screen.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.0, 0));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 58.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(59.0, LocationManagerEx.get().getLastKnownLocation().getLatitude(), 1e-9);

        // a GPS fix six seconds old no longer wins over a network fix
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.0, 6000));
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 57.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57.0, LocationManagerEx.get().getLastKnownLocation().getLatitude(), 1e-9);

        // While paused the activity gets no fixes, so the 56.0 fix leaves the last location at
        // 57.0.
        screen.controller.pause();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 56.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57.0, LocationManagerEx.get().getLastKnownLocation().getLatitude(), 1e-9);
    }

    private static Location fix(String provider, double latitude, long age) {
        Location l = new Location(provider);
        l.setLatitude(latitude);
        l.setLongitude(18.0);
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }
}
