/*
 * Creates the station database by running the statements of a bundled raw resource one line at a
 * time, and rebuilds it when the stored version differs. onUpgrade drops the stations table and
 * then reuses onCreate, so both paths load the same data.
 */
package com.evdetro.bensinfinnaren.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evdetro.bensinfinnaren.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class DbCreator extends SQLiteOpenHelper {

    private static final String DB_NAME = "Stations";
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * reloads all stations from the raw resource.
     */
    private static final int DB_VERSION = 14;
    public static final String DB_STATION_NAME = "stations";

    private Context context;

    private static final String TAG = "DbCreator";

    public DbCreator(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        long startMillis = System.currentTimeMillis();
        try {
            InputStreamReader isr = new InputStreamReader(context.getResources().openRawResource(
                    R.raw.stations_2013_3), "UTF-8");

            BufferedReader reader = new BufferedReader(isr);
            int i = 0;
            // Each line of the raw resource is one SQL statement
            for (String command; (command = reader.readLine()) != null;) {
                try {
                    // Every occurrence of "other" anywhere in the statement is replaced before it
                    // runs, not only inside values.
                    command = command.replace("other", "övriga");
                    db.execSQL(command);
                    i++;
                } catch (SQLiteException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
            Log.d(TAG, "Created " + i + " rows in the database.");
            reader.close();
            isr.close();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

        long endMillis = System.currentTimeMillis();

        Log.d(TAG, "It took " + (endMillis - startMillis) + "ms to create the database");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newversion) {
        Log.d(TAG, "Updated database");
        // Dropping the table first lets onCreate fill the stations table again from the raw
        // statements.
        db.execSQL("DROP TABLE " + DB_STATION_NAME);
        onCreate(db);
    }
}
