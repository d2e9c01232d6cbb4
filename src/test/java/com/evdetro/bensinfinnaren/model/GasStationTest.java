/*
 * Checks GasStation.filter and getOpeningHourBasedOnDay on stations built in memory. Filter
 * entries starting with "++" name companies and those starting with "--" name services, in the
 * names CompanyServiceStringHandler uses, and a station passes only when both kinds allow it.
 */
package com.evdetro.bensinfinnaren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;

import org.junit.Test;

import java.util.Calendar;

public class GasStationTest {
    /**
     * Builds a station of the given company with only the listed services marked available.
     */
    private static GasStation station(Company company, Service... services) {
        GasStation s = new GasStation();
        s.company = company;
        for (Service service : services) {
            s.setFuelAvailable(service, true);
        }
        return s;
    }

    @Test
    public void companyFilterKeepsOnlyListedCompaniesUnlessNoneOrAllAreListed() {
        assertTrue(station(Company.Jet).filter(new String[] { "++Jet", "++Preem" }));
        assertFalse(station(Company.Shell).filter(new String[] { "++Jet", "++Preem" }));
        // Company.Other is matched by the name Övriga.
        assertTrue(station(Company.Other).filter(new String[] { "++Övriga" }));
        assertTrue(station(Company.Shell).filter(new String[0]));

        // Lists every station name CompanyServiceStringHandler knows; with all of them listed,
        // Shell passes too.
        String[] all = new String[CompanyServiceStringHandler.getStations().length];
        for (int i = 0; i < all.length; i++) {
            all[i] = "++" + CompanyServiceStringHandler.getStations()[i];
        }
        assertTrue(station(Company.Shell).filter(all));
    }

    @Test
    public void serviceFilterNeedsEveryListedServiceAndBothFiltersMustPass() {
        GasStation washerOnly = station(Company.Jet, Service.washer_fluid);
        assertTrue(washerOnly.filter(new String[] { "--Spolarvätska" }));
        assertFalse(washerOnly.filter(new String[] { "--RME" }));
        assertFalse(washerOnly.filter(new String[] { "--Spolarvätska", "--CNG" }));
        // An unknown service name excludes the station instead of being ignored.
        assertFalse(washerOnly.filter(new String[] { "--Okänd" }));
        // Jet with washer fluid fails a filter that lists only Preem, though its service part
        // passes.
        assertFalse(washerOnly.filter(new String[] { "++Preem", "--Spolarvätska" }));
        assertTrue(washerOnly.filter(new String[] { "++Jet", "--Spolarvätska" }));
    }

    @Test
    public void openingHoursFollowTheCalendarDay() {
        GasStation s = station(Company.Jet);
        s.weekdays = "06-22";
        s.saturday = "08-20";
        s.sunday = "10-18";
        // Monday through Friday share the weekdays text; Saturday and Sunday each have their own.
        assertEquals("06-22", s.getOpeningHourBasedOnDay(Calendar.MONDAY));
        assertEquals("06-22", s.getOpeningHourBasedOnDay(Calendar.FRIDAY));
        assertEquals("08-20", s.getOpeningHourBasedOnDay(Calendar.SATURDAY));
        assertEquals("10-18", s.getOpeningHourBasedOnDay(Calendar.SUNDAY));
    }
}
