/*
 * Keeps two settings in the private "Settings" shared preferences: the sorted list of app version
 * codes seen installed, and whether the tutorial has been viewed. The constructor loads the stored
 * version list and adds the running version, plus inferred earlier ones when the running version
 * is an update to 1.1. It then sets the tutorial flag from the stored key, or from those versions
 * if the key is absent. Reading the flag only checks memory, while setting it also writes it to
 * storage at once.
 */
package com.elnelia.zombieoutbreaksimulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

public class SettingsAndroid
{
	public SettingsAndroid(Context context)
	{
		_sharedPreferences = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		
		// Must run before any addInstalledVersionCode call, because that method reads and appends
		// to the list created here.
		loadCurrentInstalledVersionCodes();
		
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			// When this code is already in the stored list, nothing is added or written.
			addInstalledVersionCode(packageInfo.versionCode);

			// When version 1.1 was installed as an update, record the earlier versions that were most likely
			// installed before it, so that the tutorial is treated as viewed.
			if (packageInfo.versionCode == VERSION_1_1)
			{
				if (packageInfo.firstInstallTime < packageInfo.lastUpdateTime)
				{
					addInstalledVersionCode(VERSION_1_0_1);

					long version101ReleaseDate = new GregorianCalendar(2014, 10, 11).getTimeInMillis();
					
					// Assume version 1.0 was installed if the first install is older than the release date of 1.0.1.
					if (packageInfo.firstInstallTime < version101ReleaseDate)
					{
						addInstalledVersionCode(VERSION_1_0);
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			// Only the version recording is skipped here; the tutorial decision below still runs
			// with whatever list was loaded.
			Log.i("Settings", "Unable to get package info");
		}
		
		// A stored value always wins; the version check is only a fallback when the key was never
		// written, and if neither applies the field keeps its false default.
		if (_sharedPreferences.contains(_preferencesKeyTutorialViewed))
		{
			_tutorialViewed = _sharedPreferences.getBoolean(_preferencesKeyTutorialViewed, false);
		}
		else if (_installedVersionCodes.contains(VERSION_1_0) || 
			_installedVersionCodes.contains(VERSION_1_0_1))
		{
			_tutorialViewed = true;
		}
		
		Log.i("Settings", "Tutorial " + (_tutorialViewed ? "has" : "has not") + " been viewed");
	}
	
	public boolean getTutorialViewed()
	{
		return _tutorialViewed;
	}
	
	public void setTutorialViewed()
	{
		_tutorialViewed = true;
		
		SharedPreferences.Editor preferencesEditor = _sharedPreferences.edit();
		preferencesEditor.putBoolean(_preferencesKeyTutorialViewed, _tutorialViewed);
		// commit writes synchronously on the calling thread, so the flag is on disk before this
		// method returns.
		preferencesEditor.commit();
	}
	
	private void loadCurrentInstalledVersionCodes()
	{
		_installedVersionCodes = new ArrayList<Integer>();
		
		// The stored form is comma-separated decimal codes such as "29,30,35"; a missing key gives
		// "" and so an empty list.
		String versionCodesString = _sharedPreferences.getString(_preferencesKeyInstalledVersionCodes, "");
	
		Log.i("Settings", "Current installed versions: '" + versionCodesString + "'");
		
		if (!versionCodesString.isEmpty())
		{
			// For example "29,30" splits into "29" and "30", which parse to the codes 29 and 30.
			String[] versionCodesStringArray = versionCodesString.split(",");
			
			for (String versionCodeString : versionCodesStringArray)
			{
				int versionCode = Integer.parseInt(versionCodeString);
				
				_installedVersionCodes.add(versionCode);
			}
		}
	}
	
	private void addInstalledVersionCode(int versionCode)
	{
		if (!_installedVersionCodes.contains(versionCode))
		{
			_installedVersionCodes.add(versionCode);
			// Sorting keeps the stored string ascending whatever order codes arrive in, e.g.
			// adding 29 to [30, 35] stores "29,30,35".
			Collections.sort(_installedVersionCodes);
			
			String versionCodesString = TextUtils.join(",", _installedVersionCodes);
				
			Log.i("Settings", "New installed versions: '" + versionCodesString + "'");
			
			SharedPreferences.Editor preferencesEditor = _sharedPreferences.edit();
			// The whole list is written each time, replacing the previous string.
			preferencesEditor.putString(_preferencesKeyInstalledVersionCodes, versionCodesString);
			preferencesEditor.commit();
		}
	}
	
	/**
	 * Stays false unless the constructor finds the stored key or an earlier version, or
	 * setTutorialViewed is called.
	 */
	private boolean _tutorialViewed = false;
	
	private SharedPreferences _sharedPreferences;
	
	private ArrayList<Integer> _installedVersionCodes;
	
	private static final int VERSION_1_0 = 29;
	private static final int VERSION_1_0_1 = 30;
	private static final int VERSION_1_1 = 35;
	
	private static final String _preferencesKeyInstalledVersionCodes = "installed.version.codes";
	private static final String _preferencesKeyTutorialViewed = "tutorial.viewed";
}
