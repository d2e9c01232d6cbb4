/*
 * Drives the app's launcher activity under Robolectric for the tests. start clears two static
 * fields so each test begins fresh, finds the launcher class through the package's launch intent,
 * sets the activity up, and waits until the app logs one more "restructure complete" than before.
 * Progress is read from log lines under the Bensinfinnaren tag: redraw and settle count "populate
 * complate" entries and idle the main looper until that count rises or stops changing. Markers and
 * their titles are read by reflection from fields of the map and marker objects.
 */
package com.evdetro.bensinfinnaren.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.utility.LocationManagerEx;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Test helper: the app started from its launcher intent, with ways to wait for it and to tap the map. */
public final class MapScreen {
    final ActivityController<Bensinfinnaren> controller;
    /**
     * Not final, because after the controller recreates the activity a test must point this at the
     * new instance.
     */
    Bensinfinnaren activity;

    private MapScreen(ActivityController<Bensinfinnaren> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Fresh static state, then the launcher activity started and its stations drawn after the tree rebuild. */
    static MapScreen start() throws Exception {
        return start(() -> { });
    }

    /** As start(), with afterSetup run once the activity is set up, before the wait for the rebuild. */
    @SuppressWarnings("unchecked")
    static MapScreen start(Runnable afterSetup) throws Exception {
        // Clearing these static fields keeps values left by an earlier test in the same JVM from
        // carrying into this start.
        ReflectionHelpers.setStaticField(Bensinfinnaren.class, "clusterMap", null);
        ReflectionHelpers.setStaticField(LocationManagerEx.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Bensinfinnaren> launcher = (Class<Bensinfinnaren>) Class.forName(launch.getComponent().getClassName());
        // The count is taken before setup, so a rebuild logged by an earlier start cannot satisfy
        // the wait below; only a new log line can.
        int rebuilt = count("restructure complete");
        MapScreen screen = new MapScreen(Robolectric.buildActivity(launcher, launch).setup());
        afterSetup.run();
        waitFor(() -> count("restructure complete") > rebuilt);
        screen.settle();
        return screen;
    }

    GoogleMap map() {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    List<Marker> markers() {
        return markers(map());
    }

    public static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    public static String title(Marker marker) {
        MarkerOptions options = ReflectionHelpers.getField(marker, "options");
        return options.getTitle();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Runs the action, then waits until the map has been drawn again. */
    void redraw(Runnable action) {
        // Counting before the action means a draw the action triggers at once still counts as the
        // new one.
        int before = populateCount();
        action.run();
        waitFor(() -> populateCount() > before);
        settle();
    }

    /** Waits until the tasks queued on AsyncTask's serial executor have run and drawn nothing new. */
    void settle() {
        int before;
        // Repeats while a pass produced a new draw, since a draw can queue more tasks; a pass that
        // adds no draw ends the loop.
        do {
            before = populateCount();
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs its tasks one after another in order, so this latch opens
            // only after every task queued ahead of it has run.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            waitFor(() -> done.getCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (populateCount() != before);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms and idles the main looper before each check so posted callbacks run;
        // after 30 seconds the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void tap(LatLng position) {
        // The map's projection turns the position into screen pixels; a down event and an up event
        // 50 ms later are sent to the map view at that point, then the looper is idled so the
        // tap's handlers run.
        Point p = map().getProjection().toScreenLocation(position);
        View view = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How often the app has logged the message. */
    static int count(String msg) {
        return (int) ShadowLog.getLogsForTag("Bensinfinnaren").stream().filter(l -> l.msg.equals(msg)).count();
    }

    private static int populateCount() {
        return count("populate complate");
    }
}
