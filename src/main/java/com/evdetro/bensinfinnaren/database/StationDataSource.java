/*
 * Reads every row of the stations table, ordered by latitude, and turns each into a GasStation,
 * optionally keeping only those that pass a filter. open must be called before a query, because
 * the query uses the database handle it sets, and close releases the helper afterwards.
 * cursorToGasStation maps columns by position, so it depends on the column order of the table that
 * DbCreator builds.
 */
package com.evdetro.bensinfinnaren.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StationDataSource {

    private SQLiteDatabase db;
    private DbCreator dbHelper;

    private static final String TAG = "PoiDataSource";

    public StationDataSource(Context context) {
        dbHelper = new DbCreator(context);
    }

    public void open() throws SQLException {
        // Sets the handle that getGasstations queries. Before this call db is null.
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public ArrayList<GasStation> getAllGasstations() {
        // A null filter skips the filter test and returns every row.
        return getGasstations(null);
    }

    public ArrayList<GasStation> getGasstationsWithFilter(final String[] filter) {
        return getGasstations(filter);
    }

    /**
     * Each row becomes a GasStation. With a filter, station.filter decides whether it is kept, and
     * the result keeps the latitude order of the query.
     */
    private ArrayList<GasStation> getGasstations(final String[] filter) {
        ArrayList<GasStation> stations = new ArrayList<GasStation>();

        long startMillis = System.currentTimeMillis();

        String query = "select * from stations ORDER BY latitude ASC;";

        Cursor cursor = db.rawQuery(query, null);

        // Matches escaped "\n" sequences stored in the text columns
        Pattern p = Pattern.compile("\\\\n");
        while (cursor.moveToNext()) {
            GasStation station = cursorToGasStation(cursor, p);
            if (filter != null) {
                if (station.filter(filter))
                    stations.add(station);
            } else
                stations.add(station);
        }
        cursor.close();

        long endMillis = System.currentTimeMillis();
        Log.d(TAG, "Get gasstations execution time " + (endMillis - startMillis) + "ms");

        return stations;
    }

    /**
     * Columns are read by index: 0 id, 1 company string, 3 to 5 name, street and city, 6 and 7
     * latitude and longitude, 8 to 16 service flags, 17 the all-day flag, and 18 to 20 the opening
     * hours. Column 2 is not read.
     */
    private GasStation cursorToGasStation(final Cursor cursor, final Pattern p) {
        GasStation station = new GasStation();
        station.id = cursor.getInt(0);
        station.company = CompanyServiceStringHandler.getCompanyFromString(cursor.getString(1));
        station.position = new LatLng(cursor.getDouble(6), cursor.getDouble(7));
        // Turns each two-character backslash-n sequence into a real line break. In the replacement
        // the backslash escapes the newline, so stored text "A\nB" becomes two lines.
        station.name = p.matcher(cursor.getString(3)).replaceAll("\\\n");
        station.street = p.matcher(cursor.getString(4)).replaceAll("\\\n");
        station.city = p.matcher(cursor.getString(5)).replaceAll("\\\n");
        // A flag is true only when its column holds exactly 1. Zero or any other value means
        // unavailable.
        station.setFuelAvailable(Service.e85, (cursor.getInt(8) == 1));
        station.setFuelAvailable(Service.b95, (cursor.getInt(9) == 1));
        station.setFuelAvailable(Service.b98, (cursor.getInt(10) == 1));
        station.setFuelAvailable(Service.diesel, (cursor.getInt(11) == 1));
        station.setFuelAvailable(Service.cng, (cursor.getInt(12) == 1));
        station.setFuelAvailable(Service.washer_fluid, (cursor.getInt(13) == 1));
        station.setFuelAvailable(Service.rme, (cursor.getInt(14) == 1));
        station.setFuelAvailable(Service.adblue, (cursor.getInt(15) == 1));
        station.setFuelAvailable(Service.manned, (cursor.getInt(16) == 1));
        station.allday = false;
        if (cursor.getInt(17) == 1)
            station.allday = true;
        station.weekdays = cursor.getString(18);
        station.saturday = cursor.getString(19);
        station.sunday = cursor.getString(20);
        return station;
    }
}
