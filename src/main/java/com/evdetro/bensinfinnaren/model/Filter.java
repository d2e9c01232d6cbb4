/*
 * Contract for a toggleable filter: it reports and flips its on state and gives a display name.
 */
package com.evdetro.bensinfinnaren.model;

public interface Filter
{
	public boolean isActive();
	public boolean switchActive();
	public String getName();
}
