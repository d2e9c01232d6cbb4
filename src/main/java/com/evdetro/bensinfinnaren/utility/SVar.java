package com.evdetro.bensinfinnaren.utility;

/**
 * Names of the shared preferences file and its keys. Changing a value leaves anything stored under
 * the old name unread.
 */
public class SVar
{
	/**
	 * Shared preferences name
	 */
	public static final String SHARED_PREFERENCES = "_pref";

	/**
	 * If database should be filled at next start
	 */
	public static final String FILL_DATABASE = "_filldatabase";

	/**
	 * If the application is started the first time
	 */
	public static final String FIRST_SETUP = "_first_setup";

	/**
	 * Shared preferences key for whether a company has paid.
	 */
	public static final String PREF_COMPANY_HASPAID = "_company_hasPaid";

	/**
	 * Filter for active companies
	 */
	public static final String PREF_COMPANY_ACTIVE = "_company_filter";

	/**
	 * Filter for active services
	 */
	public static final String PREF_SERVICE_FILTER = "_service_filter";
	

}
