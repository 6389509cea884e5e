package com.minedor.nativefunc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * The native library libnklib.so is not among the sources, so its three functions are written here in Java:
 * the "owner" mark (the ads were paid off) is kept in the app's preferences, in "beggar_happy", where the
 * older AdMobView kept it.
 */
public class Nklib
{
	private static final String OWNER_KEY = "beggar_happy";

	public static int init(Context cnt)
	{
		return prefs(cnt).getBoolean(OWNER_KEY, false) ? 1 : 0;
	}

	public static void setOwner(Context cnt)
	{
		prefs(cnt).edit().putBoolean(OWNER_KEY, true).apply();
	}

	public static void setUnOwner(Context cnt)
	{
		prefs(cnt).edit().putBoolean(OWNER_KEY, false).apply();
	}

	private static SharedPreferences prefs(Context cnt)
	{
		return PreferenceManager.getDefaultSharedPreferences(cnt.getApplicationContext());
	}
}
