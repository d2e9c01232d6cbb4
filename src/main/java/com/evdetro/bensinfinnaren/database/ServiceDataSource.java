/*
 * Keeps per-service filter flags in the same "_pref" preferences file, keyed by the service's
 * string plus "_service_filter". getActiveFilter returns the strings of the services whose flag is
 * set.
 */
package com.evdetro.bensinfinnaren.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdetro.bensinfinnaren.model.ServiceFilter;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Service;

import java.util.ArrayList;

public class ServiceDataSource {

    /**
     * Defaults to false, unlike the company filters, so a service is filtered on only after it has
     * been saved as active.
     */
    public static ServiceFilter getServiceFilter(Context context, Service s) {
        SharedPreferences prefs = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        return new ServiceFilter(s, prefs.getBoolean(
                CompanyServiceStringHandler.getStringFromService(s) + "_service_filter", false));
    }

    public static void saveServiceFilter(Context context, ServiceFilter s) {
        SharedPreferences settings = context.getSharedPreferences("_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(CompanyServiceStringHandler.getStringFromService(s.getService()) + "_service_filter",
                s.isActive());
        editor.commit();
    }

    /**
     * Collects the active services in getServiceEnums order. With nothing saved, it returns an
     * empty array.
     */
    public static String[] getActiveFilter(final Context context) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < CompanyServiceStringHandler.getServiceEnums().length; i++) {
            if (getServiceFilter(context, CompanyServiceStringHandler.getServiceEnums()[i]).isActive())
                list.add(CompanyServiceStringHandler.getStringFromService(CompanyServiceStringHandler
                        .getServiceEnums()[i]));
        }
        String[] retVal = new String[list.size()];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = list.get(i);
        return retVal;
    }
}
