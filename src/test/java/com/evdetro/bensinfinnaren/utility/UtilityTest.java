/*
 * Checks two helpers against the app's real storage and views under Robolectric: getActiveFilter,
 * which turns the stored company and service choices into filter strings, and
 * GasStationInfoLayout.update, which decides how a station's opening hours are shown.
 */
package com.evdetro.bensinfinnaren.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.database.ServiceDataSource;
import com.evdetro.bensinfinnaren.model.GasStation;
import com.evdetro.bensinfinnaren.model.ServiceFilter;
import com.evdetro.bensinfinnaren.model.StationFilter;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    /**
     * The Robolectric application, so the saved filters land in its storage for this test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void activeFilterListsCheckedCompaniesThenCheckedServices() {
        // Every company is saved, checked only for Jet and Other, so none is left at a stored
        // default.
        for (Company c : CompanyServiceStringHandler.getStationsEnums()) {
            CompanyDataSource.saveStationFilter(context, new StationFilter(c, c == Company.Jet || c == Company.Other));
        }
        ServiceDataSource.saveServiceFilter(context, new ServiceFilter(Service.cng, true));
        ServiceDataSource.saveServiceFilter(context, new ServiceFilter(Service.manned, true));

        // Companies come first with "++", then services with "--"; Other appears as Övriga and
        // manned as Bemannad.
        assertArrayEquals(new String[] { "++Jet", "++Övriga", "--CNG", "--Bemannad" }, Utility.getActiveFilter(context));
    }

    @Test
    public void infoWindowHidesMissingHoursAndShowsAllDayText() {
        GasStationInfoLayout info = new GasStationInfoLayout(context);
        GasStation s = new GasStation();
        s.company = Company.Tanka;
        // Empty hours for all three days, with allday false, make the hours view INVISIBLE rather
        // than GONE.
        s.weekdays = s.saturday = s.sunday = "";
        info.update(s);
        TextView hours = info.findViewById(R.id.station_info_opening_hours);
        assertEquals(View.INVISIBLE, hours.getVisibility());

        // With allday set, the view shows the allday string even though the day texts stay empty.
        s.allday = true;
        info.update(s);
        assertEquals(View.VISIBLE, hours.getVisibility());
        assertEquals(context.getString(R.string.allday), hours.getText().toString());
        assertEquals("Tanka", ((TextView) info.findViewById(R.id.station_info_name)).getText().toString());
        assertTrue(info.getVisibility() == View.VISIBLE);
    }
}
