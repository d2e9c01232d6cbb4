/*
 * Main map screen that shows gas stations as clusters on a Google Map, with a left drawer of
 * company filters and a right drawer of service filters. onCreate sets up the map, drawers and
 * help overlay, and starts a background task that handles first-run preferences and writes the
 * per-company paid flags. On the first creation it builds the static ClusterMap and fills it from
 * the database in FillClusterMap; later recreations reattach the same ClusterMap to the new map. A
 * tapped marker's cluster becomes the selection, which drives the cluster buttons and the station
 * info panel until unSelectUpdate clears it. Filter changes are saved and reapplied through
 * setFilterAndRepopulate.
 */
package com.evdetro.bensinfinnaren.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.database.ServiceDataSource;
import com.evdetro.bensinfinnaren.database.StationDataSource;
import com.evdetro.bensinfinnaren.model.Filter;
import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.model.ServiceFilter;
import com.evdetro.bensinfinnaren.model.StationFilter;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.GasStationInfoLayout;
import com.evdetro.bensinfinnaren.utility.LocationManagerEx;
import com.evdetro.bensinfinnaren.utility.Utility;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.teldetia.Cluster;
import se.teldetia.ClusterMap;
import se.teldetia.HasNoDataException;
import se.teldetia.MissingMarkerException;

public class Bensinfinnaren extends FragmentActivity {
    private static final String TAG = "Bensinfinnaren";

    /**
     * Request code for the station list, matched in onActivityResult.
     */
    private static final int STATION_LIST_ACTIVITY = 2;
    /**
     * Result code that asks this screen to zoom to the zoomLat/zoomLon extras of the returned
     * intent; public so other classes can refer to it.
     */
    public static final int RESULT_ZOOM_TO = 11;

    // map stuff
    private GoogleMap map;

    // drawer
    private DrawerLayout mDrawerLayout;
    private ListView mLeftDrawerList;
    private ListView mRightDrawerList;
    private ActionBarDrawerToggle drawerToggle;

    // Gas stuff
    private static ClusterMap<GasStation> clusterMap;
    /**
     * Cluster picked by the last marker tap, or null when nothing is selected. The cluster buttons
     * and the info panel are derived from it.
     */
    private Cluster<GasStation> currentlySelectedCluster;
    private Handler handler;

    private RelativeLayout help;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Below Honeycomb there is no action bar, so the window title bar is removed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                

            Log.i("Bensinfinnaren", "Using google maps key");

            setContentView(R.layout.mapviewhome);

            mapSetup();
            drawerSetup(); // The drawer containing filters
            helpSetup(); // White overlay displaying information to the user
            // Run async task
            new OnStartSetup().execute((Void[]) null);

            // The location manager is a shared singleton, so it gets the application context
            // rather than this activity.
            LocationManagerEx.get().setApplicationContext(getApplicationContext());
            // The handler must exist before clusterMap.setHandler below, which runs in both
            // branches.
            handler = new IncomingHandler(this);
            // clusterMap is static, so it outlives the activity instance; it is null only on the
            // first creation in this process.
            if (clusterMap == null) {
                // First time ever starting initiate clustermap
                clusterMap = new ClusterMap<GasStation>(this, map, false);
                clusterMap.setZoomToReturnBottomChild(6);

                LatLng sthlm = new LatLng(59.330037, 18.023071);
                LatLng gtbg = new LatLng(57.71694, 11.977158);
                LatLng malmo = new LatLng(55.598329, 13.038025);
                LatLng lulea = new LatLng(65.613944, 22.030334);
                LatLng ostersund = new LatLng(63.169778, 14.651642);

                // Fixed positions where the top level clusters are located
                clusterMap.addDedicatedPosition(sthlm);
                clusterMap.addDedicatedPosition(gtbg);
                clusterMap.addDedicatedPosition(malmo);
                clusterMap.addDedicatedPosition(lulea);
                clusterMap.addDedicatedPosition(ostersund);

                // Stays visible until FillClusterMap.onPostExecute hides it.
                findViewById(R.id.main_progressbar).setVisibility(View.VISIBLE);

                // Run background thread to load data from database
                new FillClusterMap(this).execute((Void[]) null);

            } else {
                // Rotation or other thing which trigger reconstruction of
                // activity
                // Just update to the new incoming map. No need to populate
                clusterMap.setMap(map);
                // The existing clusters are drawn again onto the map of the recreated fragment,
                // without reloading the database.
                clusterMap.repopulateMap();
            }
            clusterMap.setHandler(handler);
        } catch (Exception e) {
            Log.d(TAG, "onCreate Exception");
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Runs off the UI thread. firstTimeSetup runs only while the "_first_setup" preference is
     * still false, and it sets that preference itself.
     */
    private class OnStartSetup extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // First setup, set default preferences
            if (!getSharedPreferences("_pref", MODE_PRIVATE).getBoolean("_first_setup", false)) {
                firstTimeSetup();
            }

            // Set and update paid companies
            setPayingCompanies();

            printPayingCompanies();
            return null;
        }

    }

    /**
     * Background loading of gas stations from db
     * 
     */
    private class FillClusterMap extends AsyncTask<Void, Void, Void> {

        /**
         * Opened, read and closed inside doInBackground, so the database work stays on the
         * background thread.
         */
        private StationDataSource stationDataSource;

        private FillClusterMap(Context c) {
            stationDataSource = new StationDataSource(c);
        }

        /**
         * Builds one marker per station, using the company icon only when hasPaid is true and the
         * default marker otherwise. It then restructures the cluster tree once after all markers
         * are added, rather than after each one.
         */
        @Override
        protected Void doInBackground(Void... params) {
            stationDataSource.open();
            ArrayList<GasStation> stations = stationDataSource.getAllGasstations();
            // Protect ourself, close cursor and open it again when needed. Ugly
            // but works
            stationDataSource.close();

            for (int i = 0; i < stations.size(); i++) {
                MarkerOptions mo = new MarkerOptions();
                mo.position(new LatLng(stations.get(i).position.latitude, stations.get(i).position.longitude));
                mo.title(stations.get(i).name);
                // Only show company marker if user paid
                if (hasPaid(stations.get(i).company)) {
                    mo.icon(BitmapDescriptorFactory.fromResource(Utility.getMarkerForCompany(stations.get(i).company)));
                }
                clusterMap.addMarker(mo, stations.get(i));
            }

            clusterMap.restructureTree();
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // Runs on the UI thread, so the progress bar can be hidden here and the active filters
            // applied to the now filled cluster map.
            findViewById(R.id.main_progressbar).setVisibility(View.GONE);
            clusterMap.setFilterAndRepopulate(getActiveFilter());
        }
    }

    /**
     * Static nested class holding only a weak reference, so pending messages do not keep a
     * destroyed activity reachable. Messages that arrive after the activity is gone are dropped.
     */
    static class IncomingHandler extends Handler {
        private final WeakReference<Bensinfinnaren> mActivity;

        IncomingHandler(Bensinfinnaren activity) {
            mActivity = new WeakReference<Bensinfinnaren>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bensinfinnaren activity = mActivity.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    private void mapSetup() {
        // Rotation and compass are turned off, and zoom works only by gestures because the zoom
        // buttons are hidden. The listeners are attached before the first camera move.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setMyLocationEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);

        setMapOnCameraChangeListener();
        setMapOnMarkerClickListener();
        setMapOnMapClickListener();

        // Starting camera position, will be overwritten by inflation in case of
        // rotation etc
        centerMapTo(new LatLng(59.0, 18.0), 4, false);
    }

    private void setMapOnCameraChangeListener() {
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            // Selection is cleared only when three things hold: the cluster map reports a zoom
            // change, a cluster is selected, and that cluster has left the screen. Plain panning
            // keeps the selection.
            public void onCameraChange(CameraPosition pos) {
                // Cluster Map indicate that has updated camera. Returns true on
                // zoom level change. This might result in a unselecting of the
                // currently selected cluster if it is no longer on screen
                if (clusterMap.onCameraChange() && currentlySelectedCluster != null
                        && !clusterMap.isClusterOnScreen(currentlySelectedCluster))
                    unSelectUpdate();
            }
        });
    }

    private void setMapOnMarkerClickListener() {
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
                try {
                    // If the marker is unknown, the exception is thrown before the assignment, so
                    // the previous selection and the views stay as they were.
                    currentlySelectedCluster = clusterMap.getClusterFromMarker(marker);
                    // Keeps the current zoom and only animates the camera to the cluster's
                    // position.
                    centerMapTo(currentlySelectedCluster.getPos(), map.getCameraPosition().zoom, true);
                    updateUnclusterBtns();
                    updateGasStationInfo();
                } catch (MissingMarkerException ex) {
                    // Not important exception
                }
                // Returning true consumes the click, so the map's own marker handling does not
                // run.
                return true;
            }

        });
    }

    private void setMapOnMapClickListener() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng pos) {
                unSelectUpdate();
            }
        });
    }

    /**
     * Used with animate false for the start position, for restored state and for returns from the
     * station list, and with animate true for marker taps.
     */
    private void centerMapTo(LatLng pos, float zoom, boolean animate) {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(pos, zoom);
        if (animate) {
            map.animateCamera(cu);
        } else {
            map.moveCamera(cu);
        }
    }

    /**
     * Finds the clicked view by comparing it with each known view. Merging a cluster into its
     * parent or splitting it changes what is shown, so the selection is cleared and the map
     * repopulated.
     */
    public void onClick(View v) {
        if (v == findViewById(R.id.main_cluster_btn)) {
            currentlySelectedCluster.clusterParent();
            unSelectUpdate();
            clusterMap.repopulateMap();
        } else if (v == findViewById(R.id.main_uncluster_btn)) {
            currentlySelectedCluster.uncluster();
            unSelectUpdate();
            clusterMap.repopulateMap();
        } else if (v == findViewById(R.id.station_info_directions)) {
            // Without an own location yet, saddr is left out and the maps app starts from where it is
            Location myLocation = map.getMyLocation();
            // With a location at 59.3,18.0 and a cluster at 57.7,11.9, the query becomes
            // "saddr=59.3,18.0&daddr=57.7,11.9"; without a location, only the daddr part remains.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?" +
                    (myLocation != null ? "saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude() + "&" : "") +
                    "daddr=" + currentlySelectedCluster.getPos().latitude + "," + currentlySelectedCluster.getPos().longitude));
            startActivity(intent);
        } else if (v == findViewById(R.id.station_info_close)) {
            // Unselect current cluster and update accordingly
            unSelectUpdate();
        }
    }

    /**
     * Unselects the current cluster and updates buttons and station info
     */
    private void unSelectUpdate() {
        currentlySelectedCluster = null;
        updateUnclusterBtns();
        updateGasStationInfo();
    }

    /**
     * The uncluster button appears when the selected cluster has children, and the cluster button
     * when its parent is unclustered. With no selection, both are hidden.
     */
    private void updateUnclusterBtns() {
        if (currentlySelectedCluster != null) {
            showBtn((Button) findViewById(R.id.main_uncluster_btn), currentlySelectedCluster.hasChildren());
            showBtn((Button) findViewById(R.id.main_cluster_btn), currentlySelectedCluster.isParentUnclustered());
        } else {
            showBtn((Button) findViewById(R.id.main_uncluster_btn), false);
            showBtn((Button) findViewById(R.id.main_cluster_btn), false);
        }
    }

    /**
     * Shows/hides a button
     * 
     * @param b
     *            Button to show/hide
     * @param show
     *            show or hide?
     */
    private void showBtn(Button b, boolean show) {
        if (show) {
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the panel when nothing is selected or the selected cluster has no marker data.
     * Otherwise the cluster's data is handed to the panel.
     */
    private void updateGasStationInfo() {
        GasStationInfoLayout gasView = (GasStationInfoLayout) findViewById(R.id.main_station_info_toplayout);
        if (currentlySelectedCluster != null) {
            try {
                gasView.update(currentlySelectedCluster.getMarkerData());
            } catch (HasNoDataException ex) {
                gasView.setVisibility(View.GONE);
            }
        } else {
            gasView.setVisibility(View.GONE);
        }
    }

    private void drawerSetup() {
        setupLeftDrawer();
        setupRightDrawer();
    }

    @SuppressLint("NewApi")
    private void setupLeftDrawer() {
        // Both drawers are in the same DrawerLayout; only the left setup attaches the action bar
        // toggle.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftDrawerList = (ListView) findViewById(R.id.left_drawer);

        ArrayList<Filter> filters = new ArrayList<Filter>();
        // One filter per company enum, each read with its saved state from CompanyDataSource.
        for (int i = 0; i < CompanyServiceStringHandler.getStationsEnums().length; i++) {
            filters.add(CompanyDataSource.getStationFilter(this, CompanyServiceStringHandler.getStationsEnums()[i]));
        }

        mLeftDrawerList.setAdapter(new StationFilterAdapter(this, R.layout.drawer_item, filters));

        addActionBarDrawerToggle();
        mDrawerLayout.setDrawerListener(drawerToggle);
    }

    private void setupRightDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mRightDrawerList = (ListView) findViewById(R.id.right_drawer);

        ArrayList<Filter> filters = new ArrayList<Filter>();
        // Same as the left drawer, but one filter per service enum, read from ServiceDataSource.
        for (int i = 0; i < CompanyServiceStringHandler.getServiceEnums().length; i++) {
            filters.add(ServiceDataSource.getServiceFilter(this, CompanyServiceStringHandler.getServiceEnums()[i]));
        }
        mRightDrawerList.setAdapter(new StationFilterAdapter(this, R.layout.drawer_item, filters));
    }

    /**
     * The toggle switches the action bar title between the app name and the drawer title, only on
     * Honeycomb and later.
     */
    private void addActionBarDrawerToggle() {
        drawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.drawable.ic_navigation_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            @SuppressLint("NewApi")
            public void onDrawerClosed(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getActionBar().setTitle(R.string.app_name);
            }

            @SuppressLint("NewApi")
            public void onDrawerOpened(View drawerView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    getActionBar().setTitle(R.string.drawer_title);
            }
        };
    }

    /**
     * Serves both drawers; the list holds StationFilter or ServiceFilter objects, and
     * saveFilterState tells them apart.
     */
    private class StationFilterAdapter extends ArrayAdapter<Filter> {

        private Context c;
        private int id;
        private ArrayList<Filter> filters;

        public StationFilterAdapter(Context context, int resource, ArrayList<Filter> objects) {
            super(context, resource, objects);
            c = context;
            filters = objects;
            id = resource;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused, so their text, check state and click listener are all
            // reset for the current position below.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(id, null);
            }

            final Filter filter = filters.get(position);

            // Draw the text for filter title
            TextView t1 = (TextView) v.findViewById(R.id.drawer_item);
            t1.setText(filter.getName());

            final CheckBox cb = (CheckBox) v.findViewById(R.id.drawer_check);
            cb.setChecked(filter.isActive());

            // A new listener is set on every bind, so a recycled row acts on the filter of its
            // current position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // switchActive flips the filter and returns the new state, which the checkbox
                    // then shows.
                    cb.setChecked(filter.switchActive());
                    saveFilterState(filter);
                }
            });
            return v;
        }

        /**
         * Saves by filter type; a Filter of any other type is not saved, but the selection is
         * still cleared and the filters reapplied.
         */
        private void saveFilterState(Filter filter) {
            // Save changed preference
            if(filter instanceof StationFilter)
                CompanyDataSource.saveStationFilter(c, (StationFilter) filter);
            else if(filter instanceof ServiceFilter)
                ServiceDataSource.saveServiceFilter(c, (ServiceFilter) filter);
            // Update current view
            unSelectUpdate();
            clusterMap.setFilterAndRepopulate(getActiveFilter());
        }
    }

    private void helpSetup() {
        // The overlay is shown from the help menu item and by firstTimeSetup, and a tap anywhere
        // on it hides it.
        help = (RelativeLayout) findViewById(R.id.help_layout);
        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Simply make it invisible again
                help.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle your other action bar items...
            switch (item.getItemId()) {
                case R.id.menu_list: {
                    startGasStationActivity();
                    return true;
                }
                case R.id.menu_help: {
                    help.setVisibility(View.VISIBLE);
                    return true;
                }
                case R.id.menu_aboutaf: {
                    startAboutAfActivity();
                    return true;
                }

                // Items not handled here return false.
                default:
                    return false;
            }
        } catch (Exception e) {
            // Any exception from a menu action is logged and the item counts as unhandled.
            Log.d("Bensinfinnaren onOptionsItemSelected", String.valueOf(e.getMessage()), e);
        }
        return false;
    }

    private void startGasStationActivity() {
        // The visible bounds go as float extras and the last known location as double extras.
        LatLngBounds visibleRegion = map.getProjection().getVisibleRegion().latLngBounds;
        Location myPosition = LocationManagerEx.get().getLastKnownLocation();
        Intent gasIntent = new Intent(this, GasStationListActivity.class);
        gasIntent.putExtra("left", (float) visibleRegion.northeast.latitude);
        gasIntent.putExtra("right", (float) visibleRegion.southwest.latitude);
        gasIntent.putExtra("top", (float) visibleRegion.northeast.longitude);
        gasIntent.putExtra("bottom", (float) visibleRegion.southwest.longitude);
        gasIntent.putExtra("myLat", myPosition.getLatitude());
        gasIntent.putExtra("myLon", myPosition.getLongitude());
        startActivityForResult(gasIntent, STATION_LIST_ACTIVITY);
    }

    private void startAboutAfActivity() {
        Intent in = new Intent(this, AboutAfActivity.class);
        startActivity(in);
    }

    /**
     * Utility builds the active filter array from this context; it is passed to the cluster map
     * whenever filters change.
     */
    private String[] getActiveFilter() {
        return Utility.getActiveFilter(this);
    }

    // Status messages sent by the cluster map
    private void handleMessage(Message msg) {
        // Of these messages, only RESTRUCTURE_COMPLETE causes work: the map is repopulated from
        // the rebuilt tree. The other messages are only logged.
        switch (msg.what) {
            case ClusterMap.POPULATE_COMPLETE:
                Log.d(TAG, "populate complate");
                break;
            case ClusterMap.RESTRUCTURE_COMPLETE:
                Log.d(TAG, "restructure complete");
                clusterMap.repopulateMap();
                break;
            case ClusterMap.RESTRUCTURE_THREAD_RUNNING:
                Log.d(TAG, "thread running");
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuInflate) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mapview_menu, menuInflate);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case STATION_LIST_ACTIVITY:
                // Any other result from the list leaves the map unchanged.
                if (resultCode == RESULT_ZOOM_TO) {
                    unSelectUpdate();
                    // A missing extra falls back to 0.
                    LatLng zoomTo = new LatLng(data.getDoubleExtra("zoomLat", 0),
                            data.getDoubleExtra("zoomLon", 0));
                    centerMapTo(zoomTo, 14f, false);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationManagerEx.get().enable();
        updateGasStationInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocationManagerEx.get().disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The camera's zoom and target are saved here. onRestoreInstanceState runs after onCreate and
     * puts them back, replacing the start position set in mapSetup.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putFloat("zoom", map.getCameraPosition().zoom);
        savedInstanceState.putDouble("latitude", map.getCameraPosition().target.latitude);
        savedInstanceState.putDouble("longitude", map.getCameraPosition().target.longitude);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        float zoom = savedInstanceState.getFloat("zoom");
        double latitude = savedInstanceState.getDouble("latitude");
        double longitude = savedInstanceState.getDouble("longitude");
        centerMapTo(new LatLng(latitude, longitude), zoom, false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a selection, the first back press only clears it; the next back press gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentlySelectedCluster != null) {
            // Back key pressed and we got a selected cluster which need to be
            // unselected
            unSelectUpdate();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean hasPaid(CompanyServiceStringHandler.Company company) {
        return CompanyDataSource.hasPaid(this, company);
    }

    /**
     * The flag is committed before WelcomeActivity starts, so later launches skip this.
     * WelcomeActivity's request code 0 falls into the default branch of onActivityResult.
     */
    private void firstTimeSetup() {
        Log.d(TAG, "Doing first time setup");
        SharedPreferences p = getSharedPreferences("_pref", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("_first_setup", true);
        e.commit();

        startActivityForResult(new Intent (this, WelcomeActivity.class), 0);
        // Called from OnStartSetup's background thread: views are only touched on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                help.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Each time OnStartSetup runs, every station company's paid flag is written as false.
     */
    private void setPayingCompanies() {
        CompanyServiceStringHandler.Company[] all = CompanyServiceStringHandler.getStationsEnums();
        for (int i = 0; i < all.length; i++) {
            CompanyDataSource.setPaid(this, all[i], false);
        }
    }

    /**
     * Pairs display names and enums by index, so getStations and getStationsEnums must list
     * companies in the same order.
     */
    private void printPayingCompanies() {
        for (int i = 0; i < CompanyServiceStringHandler.getStationsEnums().length; i++) {
            Log.i(TAG,
                    CompanyServiceStringHandler.getStations()[i]
                            + " is paying: "
                            + CompanyDataSource.hasPaid(this, CompanyServiceStringHandler
                            .getStationsEnums()[i]));
        }
    }
}
