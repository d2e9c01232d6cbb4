/*
 * Toggleable filter for one service, named by that service's display string from
 * CompanyServiceStringHandler.
 */
package com.evdetro.bensinfinnaren.model;

import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler;

public class ServiceFilter implements Filter
{
	private CompanyServiceStringHandler.Service service;
	private boolean active;

	public ServiceFilter(CompanyServiceStringHandler.Service service, boolean active)
	{
		this.service = service;
		this.active = active;
	}

	public CompanyServiceStringHandler.Service getService()
	{
		return this.service;
	}

	@Override
	public boolean isActive()
	{
		return this.active;
	}

	@Override
	public boolean switchActive()
	{
		// Flips active and returns the value after the flip, e.g. an active filter becomes
		// inactive and false is returned.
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
		return CompanyServiceStringHandler.getStringFromService(this.service);
	}
}
