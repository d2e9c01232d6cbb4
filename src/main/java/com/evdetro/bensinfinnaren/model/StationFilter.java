/*
 * Toggleable filter for one company, named by that company's display string from
 * CompanyServiceStringHandler.
 */
package com.evdetro.bensinfinnaren.model;

import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;

public class StationFilter implements Filter
{
	private CompanyServiceStringHandler.Company company;
	private boolean active;

	public StationFilter(CompanyServiceStringHandler.Company company, boolean active)
	{
		this.company = company;
		this.active = active;
	}

	public CompanyServiceStringHandler.Company getCompany()
	{
		return this.company;
	}

	@Override
	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public boolean switchActive()
	{
		// Flips active and returns the value after the flip, e.g. an inactive filter becomes
		// active and true is returned.
		if (this.active)
		{
			this.active = false;
			return this.active;
		}
		else
		{
			this.active = true;
			return this.active;
		}
	}

	@Override
	public String getName()
	{
		return CompanyServiceStringHandler.getStringFromCompany(company);
	}
}
