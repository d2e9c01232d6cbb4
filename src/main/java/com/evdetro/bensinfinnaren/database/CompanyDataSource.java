/*
 * Stores per-company settings in the private "_pref" preferences file: whether each company passes
 * the station filter and whether it has paid. Each setting is keyed by the company's string plus a
 * suffix. getActiveFilter turns the filter flags into the array of company strings that a station
 * query filters on.
 */
package com.evdetro.bensinfinnaren.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdetro.bensinfinnaren.model.StationFilter;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;

import java.util.ArrayList;

public class CompanyDataSource {
    /**
     * Reads the "_company_filter" flag for the company. It defaults to true, so a company that was
     * never saved is included.
     */
    public static StationFilter getStationFilter(Context context, Company s) {
        SharedPreferences prefs = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        return new StationFilter(s, prefs.getBoolean(
                CompanyServiceStringHandler.getStringFromCompany(s) + "_company_filter", true));
    }

    /**
     * Writes the flag with commit, which stores it synchronously before returning.
     */
    public static void saveStationFilter(Context context, StationFilter c) {
        SharedPreferences settings = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(CompanyServiceStringHandler.getStringFromCompany(c.getCompany()) + "_company_filter", c.isActive());
        editor.commit();
    }

    /**
     * Defaults to false, so a company counts as paid only after setPaid has stored true.
     */
    public static boolean hasPaid(Context context, Company s) {
        SharedPreferences prefs = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        return prefs.getBoolean(CompanyServiceStringHandler.getStringFromCompany(s) + "_company_hasPaid", false);
    }

    public static void setPaid(Context context, Company s, boolean hasPaid) {
        SharedPreferences settings = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(CompanyServiceStringHandler.getStringFromCompany(s) + "_company_hasPaid", hasPaid);
        editor.commit();
    }

    /**
     * Walks the companies in getStationsEnums order and keeps the strings of those whose filter is
     * active. If none is active, the result is an empty array.
     */
    public static String[] getActiveFilter(final Context context) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < CompanyServiceStringHandler.getStationsEnums().length; i++) {
            if (getStationFilter(context, CompanyServiceStringHandler.getStationsEnums()[i]).isActive())
                list.add(CompanyServiceStringHandler.getStringFromCompany(CompanyServiceStringHandler.getStationsEnums()[i]));
        }
        String[] retVal = new String[list.size()];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = list.get(i);
        return retVal;
    }
}
