/*
 * Builds a nearest-first station list on a background thread and hands the chosen station back to
 * the caller. onCreate reads the bounds and the user's position from the intent, then starts
 * PopulateListTask. That task loads the stations that pass the active filter from the database,
 * drops those outside the bounds, stores each kept station's distance and sorts by it. Back on the
 * UI thread the task hides the progress view and installs a StationAdapter, whose rows show a logo
 * or name, the address, opening hours, service icons and distance.
 */
package com.evdetro.bensinfinnaren.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.database.StationDataSource;
import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;
import com.evdetro.bensinfinnaren.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the stations inside the bounds passed as extras, nearest first. Tapping a row returns that
 * station's coordinates with result code Bensinfinnaren.RESULT_ZOOM_TO and closes the screen.
 */
public class GasStationListActivity extends Activity {

    /**
     * loadExtras fills these bounds and doInBackground compares against them. Left and right bound
     * the latitude, and top and bottom bound the longitude. Each stays 0 when its extra is
     * missing.
     */
    float left = 0, right = 0, top = 0, bottom = 0;
    /**
     * Reference point for every station distance. It is built from the myLat and myLon extras,
     * which read as 0.0 when absent.
     */
    private Location myLoc;

    /**
     * Order matters here: the extras must be loaded before the task starts, because doInBackground
     * reads the bounds and myLoc.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gas_station_list);
        // The action bar exists only from Honeycomb on, which is why the version check and the
        // NewApi suppression are needed. The home button is handled in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }
        loadExtras();
        new PopulateListTask(this).execute();
        ListView listView = (ListView) findViewById(R.id.gas_station_list_list);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // pAdapter is read when the click happens, not when the listener is created, so it
                // holds the adapter that fillList set once the task finished.
                setActivityResult(pAdapter.getItem(position));
            }
        });
    }

    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        left = extras.getFloat("left", 0);
        right = extras.getFloat("right", 0);
        top = extras.getFloat("top", 0);
        bottom = extras.getFloat("bottom", 0);
        myLoc = new Location("");
        myLoc.setLatitude(extras.getDouble("myLat"));
        myLoc.setLongitude(extras.getDouble("myLon"));
    }

    /**
     * Puts the tapped station's latitude and longitude into the result as doubles under zoomLat
     * and zoomLon, then finishes, so a single tap ends the screen.
     */
    private void setActivityResult(GasStation gas) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("zoomLat", gas.position.latitude);
        returnIntent.putExtra("zoomLon", gas.position.longitude);
        // The caller has to match on this result code to pick up zoomLat and zoomLon.
        setResult(Bensinfinnaren.RESULT_ZOOM_TO, returnIntent);
        finish();
    }

    /**
     * Filter strings for the database query, computed afresh each time the task runs.
     */
    private String[] getActiveFilter() {
        return Utility.getActiveFilter(this);
    }

    /**
     * Assigned only in fillList after the background task finishes, and null until then.
     */
    private StationAdapter pAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The home arrow closes the screen without calling setResult, so the caller sees
     * RESULT_CANCELED instead of a zoom target.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Runs on the UI thread from onPostExecute and attaches a new adapter over the sorted result.
     */
    private void fillList(ArrayList<GasStation> result) {
        pAdapter = new StationAdapter(this, R.layout.station_info, result);
        ListView listView = (ListView) findViewById(R.id.gas_station_list_list);
        listView.setAdapter(pAdapter);
    }

    /**
     * Loads, bounds-filters and sorts stations off the UI thread. The data source is built in the
     * constructor but opened only inside doInBackground.
     */
    private class PopulateListTask extends AsyncTask<Void, Void, ArrayList<GasStation>> {
        private StationDataSource stationDataSource;

        private PopulateListTask(Context context) {
            stationDataSource = new StationDataSource(context);
        }

        protected ArrayList<GasStation> doInBackground(Void... urls) {
            // The database is opened and closed around the single query, so the bounds pass below
            // works only on the in-memory list.
            stationDataSource.open();

            ArrayList<GasStation> stations = stationDataSource.getGasstationsWithFilter(getActiveFilter());

            stationDataSource.close();

            // Keep only stations inside the given bounds and compute their distance
            for (int i = stations.size() - 1; i >= 0; i--) {
                // The loop runs from the end so that remove(i) never shifts elements still to be
                // visited. Example: with right 59.0, left 60.0, bottom 17.5 and top 18.5, a
                // station at 59.3, 18.0 passes all four tests and gets its distance, while one at
                // latitude 58.9 fails the first test and is removed.
                boolean inRange = false;
                if (stations.get(i).position.latitude >= right && stations.get(i).position.latitude <= left
                        && stations.get(i).position.longitude >= bottom
                        && stations.get(i).position.longitude <= top) {
                    inRange = true;
                    // Distance is computed only for kept stations, so removed ones are never
                    // measured.
                    stations.get(i).setDistanceTo(myLoc);
                }
                if (!inRange) {
                    stations.remove(i);
                }
            }
            // Sorting happens after the removals, so only in-range stations are compared.
            sortListbyDistance(stations);
            return stations;
        }

        /**
         * Sorts the list in place by ascending stored distance from myLoc.
         */
        private void sortListbyDistance(ArrayList<GasStation> stations) {
            Collections.sort(stations, new Comparator<GasStation>() {
                @Override
                public int compare(GasStation lhs, GasStation rhs) {
                    // Collections.sort is stable, so equal distances keep the latitude order from
                    // the query.
                    return Float.compare(lhs.getDistanceTo(), rhs.getDistanceTo());
                }
            });
        }

        /**
         * Runs on the UI thread, so touching views is allowed here. The progress view is hidden
         * just before the list is filled.
         */
        protected void onPostExecute(ArrayList<GasStation> results) {
            findViewById(R.id.gas_station_list_progress).setVisibility(android.view.View.GONE);
            fillList(results);
        }
    }

    /**
     * Binds each GasStation to the station_info row layout. It keeps its own reference to the
     * list, so getItem and getView read the same sorted data that the list view counts.
     */
    private class StationAdapter extends ArrayAdapter<GasStation> {
        private Context context;
        private int id;
        private List<GasStation> items;

        public StationAdapter(Context context, int textViewResourceId, List<GasStation> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            id = textViewResourceId;
            items = objects;
        }

        /**
         * Reads from the list passed to the constructor. The click listener uses it to find the
         * tapped station.
         */
        public GasStation getItem(int i) {
            return items.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every field below is set or hidden on each call. Without
            // this, a row would keep values from the station it last showed.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(id, null);
            }

            final GasStation item = items.get(position);

            TextView stationName = (TextView) v.findViewById(R.id.station_info_name);
            TextView stationAdress = (TextView) v.findViewById(R.id.station_info_adress);
            TextView stationOpeninghours = (TextView) v.findViewById(R.id.station_info_opening_hours);
            TextView distance = (TextView) v.findViewById(R.id.station_info_distance);

            ImageView logo = (ImageView) v.findViewById(R.id.station_info_logo);
            ImageView e85 = (ImageView) v.findViewById(R.id.station_info_e85);
            ImageView b95 = (ImageView) v.findViewById(R.id.station_info_95);
            ImageView b98 = (ImageView) v.findViewById(R.id.station_info_98);
            ImageView diesel = (ImageView) v.findViewById(R.id.station_info_diesel);
            ImageView cng = (ImageView) v.findViewById(R.id.station_info_cng);
            ImageView rme = (ImageView) v.findViewById(R.id.station_info_rme);
            ImageView washer = (ImageView) v.findViewById(R.id.station_info_washer);
            ImageView manned = (ImageView) v.findViewById(R.id.station_info_manned);

            LinearLayout rightLayout = (LinearLayout) v.findViewById(R.id.station_info_right_layout);

            // Undoes visibility changes a previous binding may have made. The right-hand layout is
            // always hidden in this list.
            stationAdress.setVisibility(View.VISIBLE);
            distance.setVisibility(View.VISIBLE);
            rightLayout.setVisibility(View.GONE);

            // Companies marked as paid in preferences show their logo and hide the name. All other
            // companies show the company's name string instead.
            if (CompanyDataSource.hasPaid(context, item.company)) {
                logo.setVisibility(View.VISIBLE);
                logo.setImageResource(Utility.getLogoForCompany(item.company));
                stationName.setVisibility(View.GONE);
            } else {
                logo.setVisibility(View.GONE);
                stationName.setVisibility(View.VISIBLE);
                setText(stationName, CompanyServiceStringHandler.getStringFromCompany(item.company));
            }

            // Shows, for example, "Storgatan 1, Stockholm". The comma means this text is never
            // empty, so setText never hides the address.
            setText(stationAdress, item.street + ", " + item.city);

            // Stations open all day get a single localized line. Others get three lines, one each
            // for weekdays, Saturday and Sunday, joined with the platform line separator.
            if (item.allday) {
                setText(stationOpeninghours, getString(R.string.allday));
            } else {
                setText(stationOpeninghours, getString(R.string.weekdays) + ": " + item.weekdays
                        + System.getProperty("line.separator") + getString(R.string.saturday) + ": " + item.saturday
                        + System.getProperty("line.separator") + getString(R.string.sunday) + ": " + item.sunday);
            }

            // Each service icon switches between its on and off drawable, so a recycled row always
            // ends up with the right image.
            if (item.isFuelAvailable(Service.e85))
                e85.setImageResource(R.drawable.serv_e85);
            else
                e85.setImageResource(R.drawable.serv_e85_off);

            if (item.isFuelAvailable(Service.b95))
                b95.setImageResource(R.drawable.serv_b95);
            else
                b95.setImageResource(R.drawable.serv_b95_off);

            if (item.isFuelAvailable(Service.b98))
                b98.setImageResource(R.drawable.serv_b98);
            else
                b98.setImageResource(R.drawable.serv_b98_off);

            if (item.isFuelAvailable(Service.diesel))
                diesel.setImageResource(R.drawable.serv_diesel);
            else
                diesel.setImageResource(R.drawable.serv_diesel_off);

            if (item.isFuelAvailable(Service.cng))
                cng.setImageResource(R.drawable.serv_cng);
            else
                cng.setImageResource(R.drawable.serv_cng_off);

            if (item.isFuelAvailable(Service.rme))
                rme.setImageResource(R.drawable.serv_rme);
            else
                rme.setImageResource(R.drawable.serv_rme_off);

            if (item.isFuelAvailable(Service.washer_fluid))
                washer.setImageResource(R.drawable.serv_washerfluid);
            else
                washer.setImageResource(R.drawable.serv_washerfluid_off);

            if (item.isFuelAvailable(Service.manned))
                manned.setImageResource(R.drawable.serv_manned);
            else
                manned.setImageResource(R.drawable.serv_manned_off);

            // The stored distance is divided by 1000 and shown with two decimals, so 1234.5
            // becomes "1.23 km". The decimal mark follows the default locale.
            setText(distance, String.format("%.2f km", item.getDistanceTo() / 1000));

            return v;
        }

        /**
         * Hides the view when the text is null or empty and shows it otherwise. A null view is
         * ignored, so a row layout lacking one of the ids does not fail here.
         */
        private void setText(TextView view, String text) {
            if (view != null) {
                view.setVisibility(View.GONE);
                if (text != null && text.length() != 0) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(text);
                }
            }
        }
    }
}
