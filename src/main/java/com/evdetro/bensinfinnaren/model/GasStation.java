/*
 * Holds one station's map position, company, opening hours and a table of which services it
 * offers, and decides whether the station passes the user's filters. The fuels table is indexed in
 * the same order as CompanyServiceStringHandler.getServiceEnums(), so each availability read or
 * write first finds the service's index there. filter() splits the filter strings by prefix, and
 * both the company check and the service check must pass. getDistanceTo returns 0 until
 * setDistanceTo has been called.
 */
package com.evdetro.bensinfinnaren.model;

import android.location.Location;

import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

import se.teldetia.ClusterInterface;

public class GasStation implements ClusterInterface<GasStation>
{
	/**
	 * One flag per service, paired by index with getServiceEnums(); a new station starts with
	 * every flag false.
	 */
	private boolean[] fuels;

	public LatLng position;
	public String name;
	public String street;
	public String city;
	public CompanyServiceStringHandler.Company company;
	public int id;

	public boolean allday;
	public String weekdays;
	public String saturday;
	public String sunday;

	/**
	 * Meters to the last destination given to setDistanceTo.
	 */
	private float distanceTo;

	public GasStation()
	{
		fuels = new boolean[CompanyServiceStringHandler.getServiceEnums().length];

		for (int i = 0; i < fuels.length; i++)
		{
			fuels[i] = false;
		}
	}

	public void setFuelAvailable(CompanyServiceStringHandler.Service fuel, boolean available)
	{
		// A service that matches no entry, such as null, leaves the table unchanged.
		for (int i = 0; i < CompanyServiceStringHandler.getServiceEnums().length; i++)
		{
			if (CompanyServiceStringHandler.getServiceEnums()[i] == fuel)
			{
				fuels[i] = available;
				break;
			}
		}
	}

	public boolean isFuelAvailable(CompanyServiceStringHandler.Service fuel)
	{
		for (int i = 0; i < CompanyServiceStringHandler.getServiceEnums().length; i++)
		{
			if (CompanyServiceStringHandler.getServiceEnums()[i] == fuel)
			{
				return fuels[i];
			}
		}
		// Reached only when fuel matches no entry, e.g. null from an unknown name in checkFuels,
		// which then rejects the station.
		return false;
	}

	@Override
	public int compareTo(GasStation another)
	{
		// Orders stations by ascending id; equal ids compare as 0.
		int result = 0;

		if (this.id < another.id)
		{
			result = -1;
		}
		else if (this.id > another.id)
		{
			result = 1;
		}
		return result;
	}

	@Override
	public boolean filter(String[] filters)
	{
		// "++" marks a company display name and "--" a service display name; e.g. {"++Jet",
		// "--95", "--D"} keeps Jet stations that have both 95 and diesel.
		int stationCount = 0;
		int serviceCount = 0;
		for (int i = 0; i < filters.length; i++)
		{
			if (filters[i].startsWith("++"))
			{
				stationCount++;
			}
			if (filters[i].startsWith("--"))
			{
				serviceCount++;
			}
		}

		return checkStations(filters, stationCount) ? checkFuels(filters, serviceCount) : false;
	}

	private boolean checkStations(String[] filters, int stationCount)
	{
		// No station filtering if all or none are selected
		if (stationCount == 0 || stationCount == CompanyServiceStringHandler.getStationsEnums().length)
		{
			return true;
		}

		// Selected companies combine with OR, so matching any one keeps the station; the text
		// after "++" must equal the company's display string exactly, case included.
		for (int i = 0; i < filters.length; i++)
		{
			if (filters[i].startsWith("++"))
			{
				String station = filters[i].substring(2);

				if (station.compareTo(CompanyServiceStringHandler.getStringFromCompany(this.company)) == 0)
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkFuels(String[] filters, int serviceCount)
	{
		// Keep the station if no fuel filter is set
		if (serviceCount == 0)
		{
			return true;
		}

		// Selected services combine with AND, so one missing service rejects the station; the text
		// after "--" is matched ignoring case through getServiceFromString.
		for (int i = 0; i < filters.length; i++)
		{
			if (filters[i].startsWith("--"))
			{
				String fuel = filters[i].substring(2);

				if (!isFuelAvailable(CompanyServiceStringHandler.getServiceFromString(fuel)))
				{
					return false;
				}
			}
		}
		return true;
	}

	public void setDistanceTo(Location destination)
	{
		// Built from position, so position must be set before this is called.
		Location myLoc = new Location("");
		myLoc.setLatitude(position.latitude);
		myLoc.setLongitude(position.longitude);

		this.distanceTo = myLoc.distanceTo(destination);
	}

	public float getDistanceTo()
	{
		return this.distanceTo;
	}

	public String fuelsAvailable()
	{
		StringBuilder sb = new StringBuilder();

		// Produces text like "E85: true 95: false " in getServiceEnums() order.
		for (int i = 0; i < fuels.length; i++)
		{
			sb.append(CompanyServiceStringHandler.getService()[i] + ": ");
			sb.append(isFuelAvailable(CompanyServiceStringHandler.getServiceEnums()[i]) + " ");
		}

		return sb.toString();
	}

	public String getFuelString()
	{
		StringBuilder sb = new StringBuilder();

		// Lists only the available services by display name, each followed by a space.
		for (int i = 0; i < fuels.length; i++)
		{
			if (isFuelAvailable(CompanyServiceStringHandler.getServiceEnums()[i]))
			{
				sb.append(CompanyServiceStringHandler.getService()[i] + " ");
			}
		}

		return sb.toString();
	}

	/**
	 * Uses Calendar.DAY_OF_WEEK numbering. Every value other than Monday to Saturday, including
	 * Calendar.SUNDAY, returns sunday.
	 */
	public String getOpeningHourBasedOnDay(int day)
	{
		if (day >= Calendar.MONDAY && day <= Calendar.FRIDAY)
		{
			return weekdays;
		}
		else if (day == Calendar.SATURDAY)
		{
			return saturday;
		}
		else
		{
			return sunday;
		}
	}
}
