/*
 * Opens the station database, reads every station and the stations that pass a CNG service filter,
 * then checks how one row's columns land in GasStation fields and that a station with an unlisted
 * company maps to Company.Other.
 */
package com.evdetro.bensinfinnaren.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StationDataSourceTest {
    /**
     * Returns the first station with exactly this name and fails the test if none has it.
     */
    private static GasStation named(ArrayList<GasStation> stations, String name) {
        for (GasStation s : stations) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void columnsMapToStationFieldsAndOtherBecomesOvriga() {
        StationDataSource source = new StationDataSource(RuntimeEnvironment.getApplication());
        source.open();
        ArrayList<GasStation> all = source.getAllGasstations();
        ArrayList<GasStation> cng = source.getGasstationsWithFilter(new String[] { "--CNG" });
        // Both queries run between open and close.
        source.close();

        assertEquals(34, all.size());
        // The first station's latitude must not exceed the last one's, so ascending latitude order
        // is checked only at the two ends.
        assertTrue(all.get(0).position.latitude <= all.get(33).position.latitude);
        GasStation s = named(all, "Preem Bergnäset");
        assertEquals(26, s.id);
        assertEquals(Company.Preem, s.company);
        assertEquals("Hertsövägen 1", s.street);
        assertEquals("Luleå", s.city);
        assertEquals(65.6, s.position.latitude, 1e-9);
        assertEquals(22.07, s.position.longitude, 1e-9);
        assertFalse(s.isFuelAvailable(Service.e85));
        assertTrue(s.isFuelAvailable(Service.washer_fluid));
        assertTrue(s.isFuelAvailable(Service.rme));
        assertFalse(s.isFuelAvailable(Service.adblue));
        assertTrue(s.isFuelAvailable(Service.manned));
        assertFalse(s.allday);
        assertEquals("07-21", s.weekdays);
        assertEquals("09-21", s.saturday);
        assertEquals("10-20", s.sunday);
        assertTrue(named(all, "Jet Kungsholmen").allday);
        assertFalse(named(all, "Jet Kungsholmen").isFuelAvailable(Service.rme));
        assertEquals(Company.Other, named(all, "Boden Drivmedel").company);

        // The filter string uses the same "--" service prefix as GasStation.filter; three stations
        // offer CNG.
        assertEquals(3, cng.size());
    }
}
