/*
 * Maps station companies to their drawable resources and builds the combined search filter. Both
 * mapping methods check the same eleven companies in the same order. The filter method reads the
 * active company and service selections and merges them into one prefixed array.
 */
package com.evdetro.bensinfinnaren.utility;

import android.content.Context;

import com.evdetro.bensinfinnaren.R;
import com.evdetro.bensinfinnaren.database.CompanyDataSource;
import com.evdetro.bensinfinnaren.database.ServiceDataSource;
import com.evdetro.bensinfinnaren.utility.CompanyServiceStringHandler.Company;

public class Utility {

	public static int getLogoForCompany(Company company){
		// compareTo on enum constants is zero only for the same constant, so this is an identity
		// chain. Pump and PumpSamarbete share one logo, any company not listed falls through to
		// the launcher icon, and a null company throws NullPointerException.
		return company.compareTo(Company.Jet) == 0 		    ? R.drawable.logo_jet			:
			   company.compareTo(Company.Preem) == 0 		? R.drawable.logo_preem			:
			   company.compareTo(Company.OkQ8) == 0			? R.drawable.logo_okq8			:
			   company.compareTo(Company.Statoil) == 0		? R.drawable.logo_statoil		:
			   company.compareTo(Company.Bilisten) == 0		? R.drawable.logo_bilisten		:
			   company.compareTo(Company.Pump) == 0 		? R.drawable.logo_pump			:
			   company.compareTo(Company.PumpSamarbete) == 0? R.drawable.logo_pump			: 
			   company.compareTo(Company.QStar) == 0		? R.drawable.logo_qstar			:
			   company.compareTo(Company.Shell) == 0		? R.drawable.logo_shell			:
			   company.compareTo(Company.St1) == 0 			? R.drawable.logo_st1			:
			   company.compareTo(Company.Tanka) == 0 		? R.drawable.logo_tanka			:
			   																		  R.drawable.ic_launcher;
	}
	
	public static int getMarkerForCompany(Company company){
		// Uses the same order as the logo lookup, with the same shared Pump drawable and the same
		// launcher-icon fallback.
		return company.compareTo(Company.Jet) == 0 		    ? R.drawable.marker_jet			:
			   company.compareTo(Company.Preem) == 0 		? R.drawable.marker_preem		:
			   company.compareTo(Company.OkQ8) == 0			? R.drawable.marker_okq8		:
			   company.compareTo(Company.Statoil) == 0		? R.drawable.marker_statoil		:
			   company.compareTo(Company.Bilisten) == 0		? R.drawable.marker_bilisten	:
			   company.compareTo(Company.Pump) == 0 		? R.drawable.marker_pump		:
			   company.compareTo(Company.PumpSamarbete) == 0? R.drawable.marker_pump		: 
			   company.compareTo(Company.QStar) == 0		? R.drawable.marker_qstar		:
			   company.compareTo(Company.Shell) == 0		? R.drawable.marker_shell		:
			   company.compareTo(Company.St1) == 0 			? R.drawable.marker_st1			:
			   company.compareTo(Company.Tanka) == 0 		? R.drawable.marker_tanka		:
			   																		  R.drawable.ic_launcher;
	}
	
	public static String[] getActiveFilter(Context context){
		String[] stationFilter = CompanyDataSource.getActiveFilter(context);
		String[] fuelFilter = ServiceDataSource.getActiveFilter(context);
		return combineFilter(stationFilter, fuelFilter);
	}
	
	private static String[] combineFilter(String[] stationFilter, String[] fuelFilter){
		// Company entries come first with a "++" prefix, then service entries with "--". For
		// example, station {A,B} and fuel {X} give {++A, ++B, --X}, where index 2 reads
		// fuelFilter[2 - 2]. Two empty inputs yield an empty array.
		String[] filter = new String[stationFilter.length + fuelFilter.length];
		for(int i = 0; i < filter.length; i++){
			if(i < stationFilter.length){
				filter[i] = "++" + stationFilter[i];
			}else{
				filter[i] = "--" + fuelFilter[i - (stationFilter.length)];
			}
		}
		return filter;
	}
	
	
}
