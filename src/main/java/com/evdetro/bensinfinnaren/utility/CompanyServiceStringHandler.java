/*
 * Translates company and service enums to display strings and back through pairs of parallel
 * arrays, where the name at index i belongs to the enum at index i. Lookups scan linearly;
 * string-to-enum matching ignores case and returns null when nothing matches. GasStation uses the
 * service array order to index its availability table, and its filter strings carry these display
 * names.
 */
package com.evdetro.bensinfinnaren.utility;

public class CompanyServiceStringHandler
{
	public enum Company
	{
		Bilisten, Jet, OkQ8, Pump, PumpSamarbete, St1, Statoil, Tanka, Preem, QStar, Shell, Other
	}

	/**
	 * Must keep the same length and order as stationsEnums.
	 */
	private static String[] stations = new String[] { "Jet", "Preem", "OkQ8", "Statoil", "Bilisten", "Pump", "Pump samarbete", "QStar", "Shell", "St1", "Tanka", "Övriga" };

	private final static Company[] stationsEnums =
			new Company[] { Company.Jet, Company.Preem, Company.OkQ8, Company.Statoil, Company.Bilisten, Company.Pump, Company.PumpSamarbete, Company.QStar, Company.Shell, Company.St1, Company.Tanka, Company.Other };

	public static String[] getStations()
	{
		// Returns the backing array itself, not a copy, so callers must not write to it.
		return stations;
	}

	public static Company[] getStationsEnums()
	{
		return stationsEnums;
	}

	public static Company getCompanyFromString(String company)
	{

		for (int i = 0; i < stations.length; i++)
		{
			// Case is ignored, e.g. "okq8" yields Company.OkQ8.
			if (stations[i].compareToIgnoreCase(company) == 0)
			{
				return stationsEnums[i];
			}
		}
		return null;
	}

	public static String getStringFromCompany(Company company)
	{

		for (int i = 0; i < stationsEnums.length; i++)
		{
			if (stationsEnums[i].compareTo(company) == 0)
			{
				return stations[i];
			}
		}
		return null;
	}

	public enum Service
	{
		e85, b95, b98, diesel, cng, washer_fluid, rme, adblue, manned
	}

	/**
	 * Paired by index with serviceEnums, whose order differs from the enum declaration: RME comes
	 * before washer fluid here.
	 */
	private static String[] services = new String[] { "E85", "95", "98", "D", "CNG", "RME", "Spolarvätska", "Adblue", "Bemannad" };

	private final static Service[] serviceEnums =
			new Service[] { Service.e85, Service.b95, Service.b98, Service.diesel, Service.cng, Service.rme, Service.washer_fluid, Service.adblue, Service.manned };

	public static String[] getService()
	{
		return services;
	}

	public static Service[] getServiceEnums()
	{
		return serviceEnums;
	}

	public static Service getServiceFromString(String service)
	{

		for (int i = 0; i < services.length; i++)
		{
			if (services[i].compareToIgnoreCase(service) == 0)
			{
				return serviceEnums[i];
			}
		}
		return null;
	}

	public static String getStringFromService(Service service)
	{
		for (int i = 0; i < serviceEnums.length; i++)
		{
			if (serviceEnums[i].compareTo(service) == 0)
			{
				return services[i];
			}
		}
		return null;
	}
}
