/*
 * Drives ClusterMap inside a Robolectric activity that hosts a SupportMapFragment. Stations are
 * added, the tree is rebuilt and the map is repopulated for a camera position, then the markers
 * left on the map are checked for count, title and icon. Rebuilding and repopulating end
 * asynchronously. So rebuild and draw first note how many completion messages the handler from
 * newClusterMap has recorded, then start the work, and wait until that count grows. Icons are
 * compared by identity against the cluster handler's image cache, which is read through
 * reflection, as is each marker's icon.
 */
package se.teldetia;

import static com.evdetro.bensinfinnaren.activities.MapScreen.markers;
import static com.evdetro.bensinfinnaren.activities.MapScreen.title;
import static com.evdetro.bensinfinnaren.activities.MapScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The clustering library's calls, through ClusterMap on the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClusterMapTest {
    /**
     * Serves both as the dedicated position and as the usual camera target.
     */
    private static final LatLng STOCKHOLM = new LatLng(59.33, 18.02);
    /**
     * Holds the what of every message ClusterMap sends to the handler, in arrival order; count
     * tallies one kind of message.
     */
    private final List<Integer> messages = new ArrayList<Integer>();
    private FragmentActivity host;
    private GoogleMap map;
    private ClusterMap<GasStation> clusterMap;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        // commitNow attaches the fragment at once, so its view and map exist before getMap is
        // read. Idling then runs whatever setup posted to the main looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        map = fragment.getMap();
        clusterMap = newClusterMap(false);
    }

    private ClusterMap<GasStation> newClusterMap(boolean checkDuplicates) {
        ClusterMap<GasStation> cm = new ClusterMap<GasStation>(host, map, checkDuplicates);
        // With this value, two stations about 1 km apart show as one marker at zoom 4 and as two
        // at zoom 6, as the bottom-child test checks.
        cm.setZoomToReturnBottomChild(6);
        // Only msg.what is kept, recorded on the main thread for count to scan.
        cm.setHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        return cm;
    }

    private static GasStation station(int id, Company company, double lat, double lon) {
        GasStation s = new GasStation();
        s.id = id;
        s.company = company;
        s.position = new LatLng(lat, lon);
        // The filter test expects the titles of Jet stations to begin with Jet.
        s.name = company + " " + id;
        return s;
    }

    private boolean add(ClusterMap<GasStation> cm, GasStation s) {
        // Returns addMarker's own result: false while a rebuild runs, or, with duplicate checking
        // on, for data equal to a sibling's.
        return cm.addMarker(new MarkerOptions().position(s.position).title(s.name), s);
    }

    /** Five stations about 5 km apart around Stockholm, three of them Jet. */
    private void buildStockholm() {
        clusterMap.addDedicatedPosition(STOCKHOLM);
        for (int i = 0; i < 5; i++) {
            // Station i sits at latitude 59.30 + 0.05·i on longitude 18.0, so from 59.30 to 59.50.
            // Ids 0 to 2 are Jet, and 3 and 4 are Preem.
            add(clusterMap, station(i, i < 3 ? Company.Jet : Company.Preem, 59.30 + 0.05 * i, 18.0));
        }
        rebuild();
    }

    private void rebuild() {
        // The count is taken before restructureTree, so a completion left over from an earlier
        // rebuild cannot end the wait.
        int done = count(ClusterMap.RESTRUCTURE_COMPLETE);
        clusterMap.restructureTree();
        waitFor(() -> count(ClusterMap.RESTRUCTURE_COMPLETE) > done);
    }

    private int count(int what) {
        int n = 0;
        for (int m : messages) {
            n += m == what ? 1 : 0;
        }
        return n;
    }

    private List<Marker> draw(LatLng at, float zoom) {
        // The camera moves first because repopulateMap draws what the current camera shows.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(at, zoom));
        int done = count(ClusterMap.POPULATE_COMPLETE);
        clusterMap.repopulateMap();
        waitFor(() -> count(ClusterMap.POPULATE_COMPLETE) > done);
        return markers(map);
    }

    private ClusterImages images() {
        // images and roots read private fields of ClusterMap's cluster handler: its icon cache and
        // its top-level clusters.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(clusterMap, "clusterHandler"), "clusterImages");
    }

    private List<Cluster<GasStation>> roots() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(clusterMap, "clusterHandler"), "clusterList");
    }

    private static Bitmap icon(Marker marker) {
        MarkerOptions options = ReflectionHelpers.getField(marker, "options");
        // The bitmap comes from the BitmapDescriptor kept in the marker's options.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(options, "icon"), "bitmap");
    }

    @Test
    public void addsAreRefusedWhileTheTreeIsRebuiltAndCompletionReachesTheHandler() throws Exception {
        assertTrue(clusterMap.addDedicatedPosition(STOCKHOLM));
        // on an empty map the dedicated cluster gets one parent on each level above its own
        Cluster<GasStation> level = roots().get(0);
        // Each pass checks that the cluster sits on zoom level i and steps to its only child. The
        // chain thus runs from level 0 down to ZOOM_LVL.length - 2, where the leaf has no
        // children.
        for (int i = 0; i < ClusterMap.ZOOM_LVL.length - 2; i++) {
            assertEquals(i, level.getZoomLevel());
            level = level.getChildren().get(0);
        }
        assertTrue(level.getZoomLevel() == ClusterMap.ZOOM_LVL.length - 2 && level.getChildren().isEmpty());
        for (int i = 0; i < 900; i++) {
            // Builds a 30 by 30 grid. Row i / 30 gives latitudes 59.00 to 59.58 in steps of 0.02,
            // and column i % 30 gives longitudes 17.50 to 18.66 in steps of 0.04.
            assertTrue(add(clusterMap, station(i, Company.Jet, 59.0 + 0.02 * (i / 30), 17.5 + 0.04 * (i % 30))));
        }
        // The rebuild starts without waiting, so the add and the dedicated position that follow
        // arrive while it runs and are refused.
        clusterMap.restructureTree();
        assertFalse(add(clusterMap, station(1000, Company.Jet, 59.3, 18.0)));
        assertFalse(clusterMap.addDedicatedPosition(STOCKHOLM));
        waitFor(() -> count(ClusterMap.RESTRUCTURE_COMPLETE) == 1);
        assertTrue(count(ClusterMap.RESTRUCTURE_THREAD_RUNNING) >= 2);
        // Once completion has been reported, the same station is accepted.
        assertTrue(add(clusterMap, station(1000, Company.Jet, 59.3, 18.0)));

        // 900 stations: one numbered cluster "99+" at zoom 4, only the stations on screen at zoom 14
        List<Marker> top = draw(STOCKHOLM, 4);
        assertEquals(1, top.size());
        // All 900 stations fall into one top cluster, whose icon is the one for 99. Counts above
        // 99 share that icon, while 98 has its own.
        assertSame(images().getIcon(99), icon(top.get(0)));
        assertSame(images().getIcon(99), images().getIcon(900));
        assertNotSame(images().getIcon(98), images().getIcon(99));
        // At zoom 14 only part of the grid lies in view, and each marker drawn must belong to a
        // cluster that is on screen.
        int onScreen = draw(new LatLng(59.3, 18.0), 14).size();
        assertTrue(onScreen > 0 && onScreen < 250);
        for (Marker m : markers(map)) {
            assertTrue(clusterMap.isClusterOnScreen(getCluster(m)));
        }
    }

    private Cluster<GasStation> getCluster(Marker m) {
        // Turns the checked MissingMarkerException into a test failure.
        try {
            return clusterMap.getClusterFromMarker(m);
        } catch (MissingMarkerException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void drawPutsTheZoomLevelsClustersWithTheirCountsAndFilterLowersThem() {
        buildStockholm();
        List<Marker> top = draw(STOCKHOLM, 4);
        assertEquals(1, top.size());
        // Zoom 4 draws the five stations as one cluster with the icon for 5; zoom 14 draws them as
        // five single markers.
        assertSame(images().getIcon(5), icon(top.get(0)));
        assertEquals(5, draw(STOCKHOLM, 14).size());

        int done = count(ClusterMap.POPULATE_COMPLETE);
        // Only the three Jet stations stay drawn, and at zoom 4 their cluster takes the icon for
        // 3.
        clusterMap.setFilterAndRepopulate(new String[] { "++Jet" });
        waitFor(() -> count(ClusterMap.POPULATE_COMPLETE) > done);
        assertEquals(3, markers(map).size());
        for (Marker m : markers(map)) {
            assertTrue(title(m).startsWith("Jet"));
        }
        assertSame(images().getIcon(3), icon(draw(STOCKHOLM, 4).get(0)));
    }

    @Test
    public void selectedClustersSplitJoinAndGiveTheirDataOrErrors() throws Exception {
        buildStockholm();
        Cluster<GasStation> top = clusterMap.getClusterFromMarker(draw(STOCKHOLM, 4).get(0));
        // A cluster of several stations holds no single station's data.
        try {
            top.getMarkerData();
            fail();
        } catch (HasNoDataException expected) {
        }
        try {
            // A marker that ClusterMap never placed has no cluster.
            clusterMap.getClusterFromMarker(new Marker(new MarkerOptions().position(STOCKHOLM)));
            fail();
        } catch (MissingMarkerException expected) {
        }
        assertTrue(clusterMap.isClusterOnScreen(top));

        // Unclustering the top cluster draws its children at the same zoom. Calling clusterParent
        // on one child joins them back into one marker.
        top.uncluster();
        List<Marker> split = draw(STOCKHOLM, 4);
        assertTrue(split.size() > 1);
        Cluster<GasStation> child = clusterMap.getClusterFromMarker(split.get(0));
        assertTrue(child.isParentUnclustered());
        child.clusterParent();
        assertEquals(1, draw(STOCKHOLM, 4).size());

        // Station 0 sits at 59.30, 18.0, the centre of this view.
        Marker station = draw(new LatLng(59.30, 18.0), 14).get(0);
        assertEquals(0, clusterMap.getClusterFromMarker(station).getMarkerData().id);
        // About 6 degrees further west at zoom 9, the Stockholm cluster lies off screen.
        draw(new LatLng(57.7, 11.97), 9);
        assertFalse(clusterMap.isClusterOnScreen(top));
    }

    @Test
    public void removeClusterTakesOneStationAndClearEmptiesEverything() throws Exception {
        buildStockholm();
        Marker first = draw(STOCKHOLM, 14).get(0);
        Cluster<GasStation> removed = clusterMap.getClusterFromMarker(first);
        // A removed cluster cannot be removed again, and one of the five stations is gone from the
        // map.
        assertTrue(clusterMap.removeCluster(removed));
        assertFalse(clusterMap.removeCluster(removed));
        assertEquals(4, draw(STOCKHOLM, 14).size());

        Marker old = markers(map).get(0);
        // clear empties both the map and the lookup from markers to clusters, so the old marker is
        // unknown afterwards.
        clusterMap.clear();
        assertTrue(markers(map).isEmpty());
        assertEquals(0, draw(STOCKHOLM, 4).size());
        try {
            clusterMap.getClusterFromMarker(old);
            fail();
        } catch (MissingMarkerException expected) {
        }
    }

    @Test
    public void newColoursGiveNewIcons() {
        buildStockholm();
        Bitmap before = icon(draw(STOCKHOLM, 4).get(0));
        // The three triples set the background, border and text colours. The icon for count 5 is
        // drawn anew and cached in place of the old one.
        clusterMap.setClusterImageColors(new int[] { 10, 20, 30 }, new int[] { 40, 50, 60 }, new int[] { 70, 80, 90 });
        Bitmap after = icon(draw(STOCKHOLM, 4).get(0));
        assertNotSame(before, after);
        assertSame(images().getIcon(5), after);
        assertEquals(Color.rgb(10, 20, 30), ((Paint) ReflectionHelpers.getField(images(), "bg")).getColor());
        assertEquals(Color.rgb(40, 50, 60), ((Paint) ReflectionHelpers.getField(images(), "border")).getColor());
        assertEquals(Color.rgb(70, 80, 90), ((Paint) ReflectionHelpers.getField(images(), "text")).getColor());
    }

    @Test
    public void fromTheBottomChildZoomAPairOfStationsShowsItself() {
        // The two stations are 0.01 degrees of latitude apart, about 1.1 km.
        add(clusterMap, station(1, Company.Jet, 65.60, 22.0));
        add(clusterMap, station(2, Company.Shell, 65.61, 22.0));
        rebuild();
        assertEquals(1, draw(new LatLng(65.6, 22.0), 4).size());
        // A cluster marker carries no title.
        assertNull(title(markers(map).get(0)));
        assertEquals(2, draw(new LatLng(65.6, 22.0), 6).size());

        // Lowering the bottom-child zoom to 4 shows the pair separately at zoom 4 too.
        clusterMap.setZoomToReturnBottomChild(4);
        assertEquals(2, draw(new LatLng(65.6, 22.0), 4).size());
    }

    @Test
    public void duplicateCheckRefusesDataEqualToASiblingsOnlyWhenAskedFor() {
        // Without duplicate checking, identical data is added twice.
        assertTrue(add(clusterMap, station(1, Company.Jet, 59.3, 18.0)));
        assertTrue(add(clusterMap, station(1, Company.Jet, 59.3, 18.0)));

        ClusterMap<GasStation> checking = newClusterMap(true);
        assertTrue(add(checking, station(1, Company.Jet, 59.3, 18.0)));
        // With checking on, only the identical station is refused; a station with another id and
        // company at the same position is taken.
        assertFalse(add(checking, station(1, Company.Jet, 59.3, 18.0)));
        assertTrue(add(checking, station(2, Company.Shell, 59.3, 18.0)));
    }
}
