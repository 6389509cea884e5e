/*
 * Static helpers for detecting ad blockers, tracking whether the last ad load failed, and sizing
 * adaptive banners. Detection first scans /etc/hosts for an active line mentioning admob. Only if
 * that finds nothing and the device looks rooted or has tun0 or tun1 up does it look for four
 * known blocker packages. The load-error flag lives in Global.preferences under ad_load_error; ad
 * load callbacks write it and isAdBlockerEnable reads it to decide whether checking is worthwhile.
 */
package com.minedor.mobilesales.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.minedor.mobilesales.Global;
import com.google.android.gms.ads.AdSize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdUtils {

	/**
	 * Runs the detection unconditionally; each failure is printed and treated as not found, so an
	 * unreadable hosts file gives false from the first step.
	 */
	public static synchronized boolean hasAdBlock() {

		boolean isAdBlocker = false;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while((line = br.readLine()) != null) {
				if(line.contains("admob")) {
					// Lines whose first non-space character is # are skipped; a tab before the #
					// does not match, so such a line still counts.
					if(line.matches("^ *#.*"))
						continue; // The line is commented out;
					isAdBlocker = true;
					break;
				}
			}
			br.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Ищем известные блокировщики рекламы на рутованном устройстве или при работающем VPN
		try {
			if(!isAdBlocker) {
				// Package lookups happen only when root or a VPN is seen.
				if(AdUtils.isDeviceRooted() || AdUtils.isVPNisRunning()) {
					isAdBlocker = isPackageInstalled("org.adaway")
							|| isPackageInstalled("com.bigtincan.android.adfree")
							|| isPackageInstalled("tw.fatminmin.xposed.minminguard")
							|| isPackageInstalled("com.adguard.android");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdBlocker;
	}

	/**
	 * Same detection as hasAdBlock, but it returns false unless a load error was recorded, the
	 * network is up and ads are enabled. When ads are disabled it also clears the stored flag, so
	 * later calls stop at the first check.
	 */
	public static synchronized boolean isAdBlockerEnable() {

		try {
			if(!isAdHasLoadError()) return false;

			if(!Global.isNetworkAvailable()) return false;

			if(Global.disableAd || !Global.SHOW_AD) {
				AdUtils.setAdLoadError(false);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean isAdBlocker = false;

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while((line = br.readLine()) != null) {
				if(line.contains("admob")) {
					if(line.matches("^ *#.*"))
						continue; // The line is commented out;
					isAdBlocker = true;
					break;
				}
			}
			br.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Ищем известные блокировщики рекламы на рутованном устройстве или при работающем VPN
		try {
			if(!isAdBlocker) {
				if(AdUtils.isDeviceRooted() || AdUtils.isVPNisRunning()) {
					isAdBlocker = isPackageInstalled("org.adaway")
							|| isPackageInstalled("com.bigtincan.android.adfree")
							|| isPackageInstalled("tw.fatminmin.xposed.minminguard")
							|| isPackageInstalled("com.adguard.android");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAdBlocker;
	}

	/**
	 * A tun0 or tun1 interface that is up is taken as a running VPN; enumeration errors give
	 * false.
	 */
	private static boolean isVPNisRunning() {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (intf.isUp() && TextUtils.equals(intf.getName(), "tun0"))
					return true;
				if (intf.isUp() && TextUtils.equals(intf.getName(), "tun1"))
					return true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns false while Global.context is unset; getPackageInfo throws NameNotFoundException
	 * when the package is absent.
	 */
	private static boolean isPackageInstalled(String packagename) {

		if(Global.context == null) return false;
		Context context = Global.context;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			// if not found
			return false;
		}
	}

	/**
	 * Written with apply, so the save is asynchronous; ignored while Global.preferences is null.
	 */
	public static void setAdLoadError(boolean hasError) {
		if(Global.preferences == null) return;
		Global.preferences.edit().putBoolean("ad_load_error", hasError).apply();
	}

	private static boolean isAdHasLoadError() {
		if(Global.preferences == null) return false;
		return Global.preferences.getBoolean("ad_load_error", false);
	}

	/**
	 * Short-circuits, so the process-spawning check runs only when the build-tag and file checks
	 * both fail.
	 */
	private static boolean isDeviceRooted() {

		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}

	private static boolean checkRootMethod1(){

		String buildTags = Build.TAGS;
		return (buildTags != null && buildTags.contains("test-keys"));
	}

	private static boolean checkRootMethod2(){
		String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
				"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	private static boolean checkRootMethod3() {
		Process process = null;
		try {
			// Any output line from which su counts as rooted; any throwable, including a missing
			// which binary, counts as not rooted, and the process is destroyed either way.
			process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			return in.readLine() != null;
		} catch (Throwable t) {
			return false;
		} finally {
			if (process != null) process.destroy();
		}
	}

	/**
	 * Builds a new list of 11 fixed device id strings on each call.
	 */
	public static List<String> getTestDevices() {

		List<String> testDevices  = new ArrayList<>();
		testDevices.add("96275F2D9DF2979728D945844FF89D91");
		testDevices.add("47289E219713C16CFFD684B41B56C20A");
		testDevices.add("901819043EA43255224AB696A3845F1A");
		testDevices.add("FE4682B4552CAD58DC15FEB2D996BFFB");
		testDevices.add("7E12DF276476DC710CBA657EA17917F3");
		testDevices.add("D49B5641F444778955F2A785A7AE8463");
		testDevices.add("A6BD9F558BD2E62A7359B7B2A3486F56");
		testDevices.add("BCEE2FAFD94BE9A80032DD42F471BA0D");
		testDevices.add("36686D151A53A9E1A6E4A271C5048CB9");
		testDevices.add("DF241ADF51CBEA535CDC92D8ECAC6DEE");
		testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
		return testDevices;
	}

	/**
	 * Converts the container width from pixels to dp: 1080 px at density 2.75 gives 392 dp,
	 * because the cast truncates 392.7. A container that has not been laid out has width 0.
	 */
	public static AdSize getAdSize(Activity self, View hw) {
		// Определим ширину контейнера в dp
		Display display = self.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = hw.getWidth();
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);
		// Получить текущий размер рекламы баннера с учетом ширины
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(self, adWidth);
	}

	/**
	 * Dialog variant of the same calculation, using the dialog's window for the display and its
	 * context for the size.
	 */
	public static AdSize getAdSize(Dialog self, View hw) {

		// Определим ширину контейнера в dp
		Display display = self.getWindow().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float widthPixels = hw.getWidth();
		float density = outMetrics.density;
		int adWidth = (int) (widthPixels / density);
		// Получить текущий размер рекламы баннера с учетом ширины
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(self.getContext(), adWidth);
	}
}
