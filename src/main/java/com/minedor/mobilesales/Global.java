package com.minedor.mobilesales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.database.Tables.O_DOCUMENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_DYNAMIC_FIELD;
import com.minedor.mobilesales.logger.Logger;
import com.minedor.utils.ActivityListenerProvider;
import com.minedor.utils.SimpleAnimationListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Application wide state and helpers: preferences, working folders, formatting, log, toasts, sounds, theme colours.
 */
public class Global {

	public static final String PREFERENCES_NAME = "com.minedor.mobilesales_preferences";

	/** The one expiry date of this version (end of that day, local time). */
	private static final int EXPIRY_YEAR = 2027;
	private static final int EXPIRY_MONTH = Calendar.DECEMBER;
	private static final int EXPIRY_DAY = 31;

	public static final String STANDALONE_USER_ID = "STANDALONE";

	/** Request code by which a scanned barcode comes back to onActivityResult (extra "barcode"). */
	public static final int REQUEST_BARCODE_SCAN = 556930356;
	/** Request code by which a nomenclature found by a typed barcode comes back to onActivityResult (extra "N_ID"). */
	public static final int REQUEST_MANUAL_BARCODE = 769;

	public static SharedPreferences preferences;
	public static Context context;
	public static Resources resources;

	public static String workDirectory;
	public static String dataBaseDirectory;
	public static String archivDirectory;
	public static String attachDirectory;
	public static String draftDirectory;
	public static String photosDirectory;
	public static String picturesDirectory;
	public static String thumbnailDirectory;
	public static String pdfDirectory;

	/** Orientation requested from settings (ActivityInfo.SCREEN_ORIENTATION_*, -1 = as the device wants). */
	public static int ORIENTATION = -1;
	/** Current orientation of the screen (Configuration.ORIENTATION_*). */
	public static int orientation = Configuration.ORIENTATION_PORTRAIT;
	public static int screenWidht;
	public static int screenHeight;

	public static boolean SHOW_AD = false;
	public static boolean disableAd = false;
	public static ArrayList<O_NOMENCLATURE> copyBuffer;
	public static boolean FIRST_LOAD = false;
	public static int BACKGROUND_NEED_RELOAD = 1;
	public static boolean no_need_check_coords_time = false;

	private static boolean beganSad = false;
	private static int currentPage = -1;

	public interface Callback {
		void onResult(Object result);
	}

	// ------------------------------------------------------------------ init

	public static boolean initValues(Context pContext) {
		if (pContext == null)
			return false;
		context = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
		resources = context.getResources();
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		File base = context.getFilesDir();
		if (base == null)
			return false;
		workDirectory = base.getAbsolutePath() + "/";
		dataBaseDirectory = workDirectory + "database/";
		archivDirectory = workDirectory + "archiv/";
		attachDirectory = workDirectory + "attach/";
		draftDirectory = workDirectory + "draft/";
		photosDirectory = workDirectory + "photos/";
		picturesDirectory = workDirectory + "pictures/";
		thumbnailDirectory = workDirectory + "thumbnail/";
		pdfDirectory = workDirectory + "pdf/";

		boolean result = true;
		for (String dir : new String[]{workDirectory, dataBaseDirectory, archivDirectory, attachDirectory, draftDirectory,
				photosDirectory, picturesDirectory, thumbnailDirectory, pdfDirectory}) {
			File f = new File(dir);
			if (!f.isDirectory() && !f.mkdirs())
				result = false;
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26 && nm != null) // the one channel of the services' and alarms' notifications
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		disableAd = com.minedor.nativefunc.Nklib.init(context) == 1; // the ads were paid off (AdMobView marks the owner)
		ORIENTATION = readOrientation();
		orientation = resources.getConfiguration().orientation;
		DisplayMetrics dm = resources.getDisplayMetrics();
		if (dm != null && screenWidht == 0) {
			screenWidht = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		return result;
	}

	private static int readOrientation() {
		Object value = preferences.getAll().get("orientation");
		if (value instanceof Integer)
			return (Integer) value;
		if (value == null)
			return -1;
		String s = String.valueOf(value).trim();
		if (s.length() == 0)
			return -1;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ------------------------------------------------------------------ strings and numbers

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.toString().trim().length() == 0 || "null".equals(s.toString());
	}

	public static String getResourceString(int id) {
		if (resources == null)
			return "";
		try {
			return resources.getString(id);
		} catch (Resources.NotFoundException e) {
			return "";
		}
	}

	private static String cleanNumber(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char c : s.trim().toCharArray()) {
			if (Character.isWhitespace(c) || c == '\u00A0' || c == '\u202F')
				continue;
			sb.append(c == ',' ? '.' : c);
		}
		return sb.toString();
	}

	public static int parseInt(String s) {
		return (int) parseLong(s);
	}

	public static long parseLong(String s) {
		String v = cleanNumber(s);
		if (v.length() == 0)
			return 0;
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
	}

	public static float parseFloat(String s) {
		String v = cleanNumber(s);
		if (v.length() == 0)
			return 0;
		try {
			float f = Float.parseFloat(v);
			return Float.isNaN(f) || Float.isInfinite(f) ? 0 : f;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Rounds half up to the given number of decimals. */
	public static double round(double value, int places) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return 0;
		if (places < 0)
			places = 0;
		double result = new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
		return result == 0 ? 0 : result; // no "-0.00"
	}

	private static DecimalFormatSymbols symbols() {
		DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.getDefault());
		s.setDecimalSeparator('.');
		s.setGroupingSeparator(' ');
		s.setMinusSign('-');
		return s;
	}

	/** Money: "1234.50" (no grouping, so the text can be read back as a number). */
	public static String sumFormat(float sum) {
		return new DecimalFormat("0.00", symbols()).format(round(sum, 2));
	}

	/** Money with the currency of the settings: "1234.50 грн". */
	public static String currency(float sum) {
		String currency = preferences == null ? "" : preferences.getString("text_currency", "");
		return sumFormat(sum) + (isEmpty(currency) ? "" : " " + currency.trim());
	}

	/** A quantity: no decimals when it is whole, up to 3 otherwise: "12", "1.5". */
	public static String intFormat(float number) {
		return new DecimalFormat("0.###", symbols()).format(round(number, 3));
	}

	/** A discount percent: "5", "2.5", "-3.25". */
	public static String formatDiscount(float discount) {
		return new DecimalFormat("0.##", symbols()).format(round(discount, 2));
	}

	public static String dateToStringShort(long date) {
		return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault()).format(new Date(date));
	}

	public static float[] toPrimiriveFloat(ArrayList<Float> list) {
		float[] result = new float[list == null ? 0 : list.size()];
		for (int i = 0; i < result.length; i++) {
			Float f = list.get(i);
			result[i] = f == null ? 0 : f;
		}
		return result;
	}

	public static int[] toPrimiriveInt(ArrayList<Integer> list) {
		int[] result = new int[list == null ? 0 : list.size()];
		for (int i = 0; i < result.length; i++) {
			Integer v = list.get(i);
			result[i] = v == null ? 0 : v;
		}
		return result;
	}

	public static String[] toPrimiriveString(ArrayList<String> list) {
		return list == null ? new String[0] : list.toArray(new String[0]);
	}

	/** The string as the bytes of code page 866 (one char per byte), as Bluetooth printers expect it. */
	public static String encodeToCP866(String s) {
		if (s == null)
			return "";
		try {
			return new String(s.getBytes("Cp866"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	public static String readTextFile(String path) {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) > 0)
				sb.append(buffer, 0, n);
		} catch (Exception e) {
			log(e);
		}
		return sb.toString();
	}

	/** Guesses by the first name (Russian/Ukrainian female names end with "а"/"я"). */
	public static boolean userIsGirl(String userName) {
		if (isEmpty(userName))
			return false;
		String[] words = userName.trim().toLowerCase(Locale.getDefault()).split("[\\s.,]+");
		String[] males = {"илья", "никита", "кузьма", "фома", "лука", "савва", "данила", "иля", "микола", "мыкола", "саша", "женя", "валя"};
		// "Фамилия Имя Отчество": a patronymic tells the sex for sure
		for (String w : words) {
			if (w.endsWith("вна") || w.endsWith("чна") || w.endsWith("ична"))
				return true;
			if (w.endsWith("вич") || w.endsWith("ич"))
				return false;
		}
		String name = words.length > 1 ? words[1] : words[0];
		if (Arrays.asList(males).contains(name))
			return false;
		return name.endsWith("а") || name.endsWith("я") || name.endsWith("a");
	}

	// ------------------------------------------------------------------ dates and time

	public static long beginOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long endOfDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	public static long getBeginOfMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return beginOfDay(c.getTimeInMillis());
	}

	/** A moment -> its local wall clock written as if it were UTC (how times go to the server and the track settings). */
	public static long getLocalTime(long time) {
		return time + java.util.TimeZone.getDefault().getOffset(time);
	}

	/** Reverse of getLocalTime: a local wall clock written as UTC -> the real moment. */
	public static long getUTCTime(long localTime) {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		long guess = localTime - zone.getRawOffset();
		return localTime - zone.getOffset(guess);
	}

	public static long getCurrentTimeLongWithDemo() {
		return System.currentTimeMillis();
	}

	/** networkDate is "ddMMyyyy" taken from a time server: true when the device date differs. */
	public static boolean systemWrongTime(String networkDate) {
		if (isEmpty(networkDate))
			return false;
		String local = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date());
		return !local.equals(networkDate.trim());
	}

	private static long expiryTime() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(EXPIRY_YEAR, EXPIRY_MONTH, EXPIRY_DAY);
		return endOfDay(c.getTimeInMillis());
	}

	public static boolean isVersionOutOfTime() {
		return System.currentTimeMillis() > expiryTime();
	}

	public static String getDebugOutOfTime() {
		return "Test version. Valid until " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(expiryTime()));
	}

	/** Inside the working hours and days of week of the tracking settings. */
	public static boolean isOperationTime() {
		if (preferences == null)
			return true;
		Calendar now = Calendar.getInstance();
		String days = preferences.getString("track_day_of_week", null);
		if (!isEmpty(days)) {
			// the numbers of the working days, Monday = 1 ... Sunday = 7: "12345"
			int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			if (days.indexOf((char) ('0' + day)) < 0)
				return false;
		}
		long start = preferences.getLong("track_start_time", 0);
		long end = preferences.getLong("track_end_time", 0);
		if (start == 0 && end == 0)
			return true;
		int minuteNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int minuteStart = minuteOfDay(start);
		int minuteEnd = minuteOfDay(end);
		if (minuteStart == minuteEnd)
			return true;
		if (minuteStart < minuteEnd)
			return minuteNow >= minuteStart && minuteNow <= minuteEnd;
		return minuteNow >= minuteStart || minuteNow <= minuteEnd;
	}

	private static int minuteOfDay(long utcTime) {
		Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(utcTime);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	// ------------------------------------------------------------------ preferences: user and settings

	private static String prefString(String key, String def) {
		if (preferences == null)
			return def;
		Object v = preferences.getAll().get(key);
		return v == null ? def : String.valueOf(v);
	}

	public static String getUserId() {
		return prefString("user_guid", "");
	}

	public static String getUserName() {
		return prefString("user_name", "");
	}

	public static String getUserGroup() {
		return prefString("user_group", "");
	}

	public static boolean isStandaloneUser() {
		return STANDALONE_USER_ID.equals(getUserId());
	}

	public static String getMessageServerName() {
		return prefString("messages_server_name", "").trim();
	}

	public static int getMessageServerPort() {
		return parseInt(prefString("messages_server_port", "0"));
	}

	public static boolean messageFieldFilled() {
		return !isEmpty(getMessageServerName()) && getMessageServerPort() > 0 && !isEmpty(getUserId());
	}

	public static int getConnection() {
		return preferences == null ? 0 : preferences.getInt("connection_type", 0);
	}

	public static boolean isUseEncryption() {
		int connection = getConnection();
		if (connection == 2 || connection == 4 || connection == 5 || connection == 6)
			return true; // SFTP and the cloud services are always encrypted
		if (connection == 8)
			return prefString("http_host", "").trim().toLowerCase(Locale.US).startsWith("https");
		return false;
	}

	/** The folder of the exchange files on the chosen connection. */
	public static String getRemoteDirectory() {
		if (Build.VERSION.SDK_INT > 29 && getConnection() == 7) {
			String dir = workDirectory + "exchange/";
			new File(dir).mkdirs();
			return dir;
		}
		String dir = prefString("ftp_directory", "");
		return dir == null ? "" : dir.trim();
	}

	public static int getUsesMapId() {
		return parseInt(prefString("uses_map_library", "1"));
	}

	public static boolean isCodeInTitle() {
		return preferences != null && preferences.getBoolean("code_in_title", false);
	}

	public static boolean isCommentNomenclature() {
		return preferences != null && preferences.getBoolean("comment_nomenclature", false);
	}

	public static boolean isHaveProfit() {
		return preferences != null && preferences.getBoolean("have_profit", false);
	}

	public static boolean isHistoryViewEnabled() {
		return preferences == null || preferences.getBoolean("history_view", true);
	}

	public static boolean isReturnPriceEnabled() {
		return preferences != null && preferences.getBoolean("return_price", false);
	}

	public static boolean isMultiplySelection() {
		return preferences != null && preferences.getBoolean("control_multiple_choice", false);
	}

	/**
	 * Documents may be made: the version is in time, the device clock is automatic when the settings demand it,
	 * and the clock was not put back before the last exchange.
	 */
	public static boolean documensCanRegistration() {
		if (isVersionOutOfTime()) {
			showToast("Version out of time");
			return false;
		}
		if (preferences != null && preferences.getBoolean("use_auto_time", false) && context != null) {
			String autoTime = Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME);
			String autoZone = Settings.System.getString(context.getContentResolver(), Settings.System.AUTO_TIME_ZONE);
			if ("0".equals(autoTime) || "0".equals(autoZone)) {
				playError();
				showToast(R.string.alert_dialog_system_has_wrong_time);
				return false;
			}
		}
		long exchangeTime = getExchangeTimeLong();
		if (exchangeTime > 0 && System.currentTimeMillis() < exchangeTime - 10 * 60 * 1000L) {
			playError();
			showToast(R.string.alert_dialog_system_has_wrong_time);
			return false;
		}
		return true;
	}

	public static int get_MESSAGE_NUMBER() {
		return preferences == null ? 0 : parseInt(prefString("message_number", "0"));
	}

	public static void set_MESSAGE_NUMBER(int number) {
		preferences.edit().putInt("message_number", number).apply();
	}

	public static long get_LAST_TIME_COORDS() {
		return preferences == null ? 0 : parseLong(prefString("last_time_coords", "0"));
	}

	public static void set_LAST_TIME_COORDS(long time) {
		preferences.edit().putLong("last_time_coords", time).apply();
	}

	public static void putExchangeTime() {
		preferences.edit().putLong("exchange_time", System.currentTimeMillis()).apply();
	}

	public static long getExchangeTimeLong() {
		return preferences == null ? 0 : preferences.getLong("exchange_time", 0);
	}

	public static String getExchangeTime() {
		long time = getExchangeTimeLong();
		if (time == 0)
			return "";
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(time));
	}

	public static int getCurrentPage() {
		if (currentPage == -1 && preferences != null)
			currentPage = preferences.getInt("current_page", 0);
		return Math.max(currentPage, 0);
	}

	public static void setCurrentPage(int page) {
		currentPage = page;
		if (preferences != null)
			preferences.edit().putInt("current_page", page).apply();
	}

	public static Set<String> getEnabledSettings() {
		return new HashSet<>(preferences.getStringSet("enabled_settings", new HashSet<String>()));
	}

	public static Set<String> getRemovedSettings() {
		return new HashSet<>(preferences.getStringSet("removed_settings", new HashSet<String>()));
	}

	public static void addEnabledSettings(String key) {
		Set<String> enabled = getEnabledSettings();
		Set<String> removed = getRemovedSettings();
		enabled.add(key);
		removed.remove(key);
		preferences.edit().putStringSet("enabled_settings", enabled).putStringSet("removed_settings", removed).apply();
	}

	public static void addRemovedSettings(String key) {
		Set<String> enabled = getEnabledSettings();
		Set<String> removed = getRemovedSettings();
		removed.add(key);
		enabled.remove(key);
		preferences.edit().putStringSet("enabled_settings", enabled).putStringSet("removed_settings", removed).apply();
	}

	public static void clearEnabledSettings() {
		preferences.edit().remove("enabled_settings").remove("removed_settings").apply();
	}

	/** Settings of the connection: they stay when the user settings are cleared, so the new user can still be loaded. */
	private static final Set<String> CONNECTION_SETTINGS = new HashSet<>(Arrays.asList("connection_type", "ftp_server_name",
			"ftp_server_login", "ftp_server_password", "ftp_directory", "ftp_encoding", "sftp_server_name", "sftp_server_login",
			"sftp_server_password", "sftp_encoding"));

	/** Forgets the settings of the user (those of T_USER_SETTINGS and the ones the exchange wrote), but not the connection. */
	public static void clear_USER_SETTINGS() {
		SharedPreferences.Editor editor = preferences.edit();
		for (java.lang.reflect.Field f : Tables.T_USER_SETTINGS.class.getFields()) {
			String name = f.getName();
			if (name.startsWith("N_") && !CONNECTION_SETTINGS.contains(name.substring(2)))
				editor.remove(name.substring(2));
		}
		editor.remove("enabled_settings").remove("removed_settings").remove("exchange_time").remove("message_number")
				.remove("last_time_coords").remove("have_profit");
		editor.apply();
	}

	// ------------------------------------------------------------------ versions and device

	public static String getVersionName() {
		if (context == null)
			return "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getGlVersion(Context pContext) {
		try {
			ActivityManager am = (ActivityManager) pContext.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo info = am.getDeviceConfigurationInfo();
			return info.reqGlEsVersion >> 16;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isDeviceRooted() {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys"))
			return true;
		String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu");
	}

	private static final String[] LUCKY_PATCHER_PACKAGES = {"com.chelpus.lackypatch", "com.dimonvideo.luckypatcher",
			"com.forpda.lp", "com.android.vending.billing.InAppBillingService.LUCK", "com.android.vending.billing.InAppBillingService.LOCK",
			"com.android.vending.billing.InAppBillingService.CLON", "com.android.vendinc", "ru.aaaaaaac.installer", "ru.aaaaaaac"};

	/** A purchase cracker (Lucky Patcher and its clones) is installed. */
	public static boolean isDeviceLuckyPatcher() {
		if (context == null)
			return false;
		PackageManager pm = context.getPackageManager();
		for (String name : LUCKY_PATCHER_PACKAGES) {
			try {
				pm.getPackageInfo(name, 0);
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/** Traces Lucky Patcher leaves on the device (its folder and its odex of the billing service). */
	public static boolean isDeviceLuckyPather() {
		String[] paths = {"/sdcard/LuckyPatcher", "/sdcard/Android/data/com.chelpus.lackypatch", "/data/app/com.chelpus.lackypatch-1",
				"/data/data/com.chelpus.lackypatch"};
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return isDeviceLuckyPatcher();
	}

	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(context);
	}

	@SuppressLint("MissingPermission")
	public static boolean isNetworkAvailable(Context pContext) {
		if (pContext == null)
			return false;
		try {
			ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	/** When the location is controlled, the location providers have to be on; otherwise asks to switch them on. */
	public static boolean testPROVIDERS(Context pContext) {
		if (preferences == null || !preferences.getBoolean("control_of_location", false))
			return true;
		LocationManager lm = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		if (lm != null) {
			try {
				enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ignored) {
			}
		}
		if (!enabled) {
			playEnableGPS();
			showToast(R.string.alert_dialog_enable_providers);
			try {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				if (!(pContext instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				pContext.startActivity(intent);
			} catch (Exception e) {
				log(e);
			}
		}
		return enabled;
	}

	public static void logUsedMemory() {
		Runtime rt = Runtime.getRuntime();
		long used = (rt.totalMemory() - rt.freeMemory()) / 1024;
		long max = rt.maxMemory() / 1024;
		log("Memory: used " + used + " KB of " + max + " KB, native " + (Debug.getNativeHeapAllocatedSize() / 1024) + " KB", false);
	}

	public static void restartApplication() {
		if (context == null)
			return;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			intent = new Intent().setClassName(context, "com.minedor.mobilesales.MainFrame");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (am != null)
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// ------------------------------------------------------------------ log

	public static void log(String message, boolean showToast) {
		if (message == null)
			message = "null";
		if (dataBaseDirectory != null)
			Logger.getInstance().log(message);
		else
			android.util.Log.d("MobileSales", message);
		if (showToast)
			showToast(message);
	}

	public static void log(String message) {
		log(message, false);
	}

	public static void log(int resId, boolean showToast) {
		log(getResourceString(resId), showToast);
	}

	public static void log(int resId, String text, boolean showToast) {
		log(withText(resId, text), showToast);
	}

	/** The string resource with the text put in its "%s", or added after it when it has none. */
	private static String withText(int resId, String text) {
		String base = getResourceString(resId);
		if (text == null)
			text = "";
		if (base.contains("%s") || base.contains("%1$s")) {
			try {
				return String.format(base, text);
			} catch (java.util.IllegalFormatException ignored) {
			}
		}
		return base + " " + text;
	}

	public static void log(Throwable e) {
		if (e == null)
			return;
		StringBuilder sb = new StringBuilder("Error: ").append(e.toString());
		StackTraceElement[] trace = e.getStackTrace();
		for (int i = 0; trace != null && i < trace.length && i < 3; i++)
			sb.append(" at ").append(trace[i].toString());
		log(sb.toString(), false);
	}

	public static void Log(String message, boolean showToast) {
		log(message, showToast);
	}

	public static void Log(int resId, boolean showToast) {
		log(resId, showToast);
	}

	public static void Log(int resId, String text, boolean showToast) {
		log(resId, text, showToast);
	}

	public static void Log(Throwable e) {
		log(e);
	}

	public static void writeLog(String message) {
		log(message, false);
	}

	// ------------------------------------------------------------------ toasts and dialogs

	private static Handler mainHandler;

	private static void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			if (mainHandler == null)
				mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(runnable);
		}
	}

	public static void showToast(final String text, final int duration) {
		if (context == null || text == null)
			return;
		runOnMain(() -> Toast.makeText(context, text, duration).show());
	}

	public static void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	public static void showToast(int resId) {
		showToast(getResourceString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(int resId, String text) {
		showToast(withText(resId, text), Toast.LENGTH_LONG);
	}

	public static void alert(Context pContext, String message) {
		if (pContext instanceof Activity && ((Activity) pContext).isFinishing())
			return;
		new AlertDialog.Builder(pContext)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void alert(Context pContext, int resId) {
		alert(pContext, getResourceString(resId));
	}

	public static void sendHandlerMessage(Handler handler, int what, int arg, String text) {
		if (handler == null)
			return;
		Message msg = handler.obtainMessage(0, what, arg, text);
		handler.sendMessage(msg);
	}

	public static Intent getBroadcastIntent(String action) {
		Intent intent = new Intent(action);
		if (context != null)
			intent.setPackage(context.getPackageName());
		return intent;
	}

	private static int pendingFlags() {
		return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	public static PendingIntent getServicePIntent(Context pContext, int requestCode, Intent intent) {
		if (Build.VERSION.SDK_INT >= 26 && intent.getComponent() != null && isForegroundService(intent))
			return PendingIntent.getForegroundService(pContext, requestCode, intent, pendingFlags());
		return PendingIntent.getService(pContext, requestCode, intent, pendingFlags());
	}

	private static boolean isForegroundService(Intent intent) {
		String name = intent.getComponent().getClassName();
		return name.endsWith(".TrackService") || name.endsWith(".MessagesService");
	}

	public static PendingIntent getBroadcastPIntent(Context pContext, int requestCode, Intent intent) {
		return PendingIntent.getBroadcast(pContext, requestCode, intent, pendingFlags());
	}

	public static PendingIntent getActivityPIntent(Context pContext, int requestCode, Intent intent) {
		return PendingIntent.getActivity(pContext, requestCode, intent, pendingFlags());
	}

	public static final String NOTIFICATION_CHANNEL_ID = "mobilesales_notification_default";

	public static Notification createForegroundNotification(Context pContext, int textId, int iconId) {
		Intent intent = pContext.getPackageManager().getLaunchIntentForPackage(pContext.getPackageName());
		if (intent == null)
			intent = new Intent().setClassName(pContext, "com.minedor.mobilesales.MainFrame");
		PendingIntent contentIntent = getActivityPIntent(pContext, 0, intent);
		return new NotificationCompat.Builder(pContext, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(iconId)
				.setContentTitle(pContext.getString(R.string.app_name))
				.setContentText(pContext.getString(textId))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_LOW)
				.build();
	}

	public static void showSoftInput(EditText editText) {
		if (editText == null)
			return;
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/** The back/home header of a screen: home goes to the main screen, anything else goes back. */
	public static void onHeaderEvent(Activity activity, View sender) {
		if (sender != null && sender.getId() == R.id.home_button) {
			Intent intent = new Intent().setClassName(activity, "com.minedor.mobilesales.MainFrame");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
			activity.finish();
		} else {
			onHeaderEvent(activity);
		}
	}

	public static void onHeaderEvent(Activity activity) {
		activity.onBackPressed();
	}

	public static void viewFile(File file) {
		if (context == null || file == null || !file.exists())
			return;
		try {
			Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String mime = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, mime == null ? "*/*" : mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(file.getName());
			log(e);
		} catch (Exception e) {
			log(e);
		}
	}

	// ------------------------------------------------------------------ files

	public static boolean copyFile(String from, String to) {
		try (InputStream in = new FileInputStream(from)) {
			return copyStream(in, to);
		} catch (Exception e) {
			log(e);
			return false;
		}
	}

	public static boolean copyFile(Uri from, String to) {
		if (context == null || from == null)
			return false;
		try (InputStream in = context.getContentResolver().openInputStream(from)) {
			return in != null && copyStream(in, to);
		} catch (Exception e) {
			log(e);
			return false;
		}
	}

	private static boolean copyStream(InputStream in, String to) throws java.io.IOException {
		File dst = new File(to);
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try (OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		return true;
	}

	public static boolean deleteDirectory(File path) {
		if (path == null || !path.exists())
			return false;
		File[] files = path.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else if (!f.delete())
					log("Warning: " + f.getAbsolutePath() + " not deleted", false);
			}
		}
		return path.delete();
	}

	public static String getAttachmentName(Uri uri) {
		if (uri == null)
			return null;
		String name = null;
		if ("content".equals(uri.getScheme()) && context != null) {
			try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (index >= 0)
						name = cursor.getString(index);
				}
			} catch (Exception e) {
				log(e);
			}
		}
		if (isEmpty(name)) {
			String path = uri.getPath();
			if (path != null)
				name = path.substring(path.lastIndexOf('/') + 1);
		}
		return name;
	}

	// ------------------------------------------------------------------ bitmaps

	public static BitmapFactory.Options getJPEGBitmapOption() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		return options;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/** Loads the picture so that its larger side is about maxSize (height 0 = keep the proportions). */
	public static Bitmap loadResizedBitmap(String path, int maxWidth, int maxHeight, boolean keepProportions) {
		if (path == null || !new File(path).canRead())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int reqW = maxWidth > 0 ? maxWidth : options.outWidth;
		int reqH = maxHeight > 0 ? maxHeight : (keepProportions && options.outWidth > 0 ? reqW * options.outHeight / options.outWidth : options.outHeight);
		if (options.outHeight > options.outWidth && maxHeight == 0 && options.outHeight > 0) {
			reqH = reqW;
			reqW = reqH * options.outWidth / options.outHeight;
		}
		options.inSampleSize = calculateInSampleSize(options, Math.max(reqW, 1), Math.max(reqH, 1));
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null)
			return null;
		int max = Math.max(maxWidth, maxHeight);
		if (max > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > max) {
			if (keepProportions)
				return resizeBitmap(bitmap, max);
			return Bitmap.createScaledBitmap(bitmap, maxWidth > 0 ? maxWidth : bitmap.getWidth(), maxHeight > 0 ? maxHeight : bitmap.getHeight(), true);
		}
		return bitmap;
	}

	/** Scales down so that the larger side is maxSize. */
	public static Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxSize && height <= maxSize)
			return bitmap;
		float ratio = (float) width / (float) height;
		if (ratio > 1) {
			width = maxSize;
			height = Math.max(1, (int) (maxSize / ratio));
		} else {
			height = maxSize;
			width = Math.max(1, (int) (maxSize * ratio));
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** Writes the text (the time of the photo) in the lower right corner. */
	public static Bitmap drawTextToBitmap(Bitmap bitmap, String text) {
		if (bitmap == null || isEmpty(text))
			return bitmap;
		Bitmap result = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (result == null)
			return bitmap;
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.YELLOW);
		paint.setTextSize(Math.max(12, result.getWidth() / 25f));
		paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		float margin = paint.getTextSize() / 2;
		canvas.drawText(text, result.getWidth() - bounds.width() - margin, result.getHeight() - margin, paint);
		return result;
	}

	/** Writes the comment on a dark stripe at the bottom of the picture, wrapping the lines. */
	public static Bitmap drawCommentToBitmap(Bitmap bitmap, String comment) {
		if (bitmap == null || isEmpty(comment))
			return bitmap;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.max(12, bitmap.getWidth() / 30f));
		float margin = paint.getTextSize() / 2;
		float maxWidth = bitmap.getWidth() - 2 * margin;
		ArrayList<String> lines = new ArrayList<>();
		for (String paragraph : comment.split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (paint.measureText(candidate) > maxWidth && line.length() > 0) {
					lines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		float lineHeight = paint.getTextSize() * 1.2f;
		int stripe = (int) (lines.size() * lineHeight + 2 * margin);
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + stripe, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, null);
		float y = bitmap.getHeight() + margin + paint.getTextSize();
		for (String line : lines) {
			canvas.drawText(line, margin, y, paint);
			y += lineHeight;
		}
		return result;
	}

	// ------------------------------------------------------------------ screen

	public static float dpToPx(int dp) {
		if (resources == null)
			return dp;
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static int pxToDp(int px) {
		if (resources == null)
			return px;
		float density = resources.getDisplayMetrics().density;
		return density == 0 ? px : Math.round(px / density);
	}

	@SuppressWarnings("deprecation")
	public static void setScreenSize(Display display, int pOrientation) {
		orientation = pOrientation;
		if (display != null) {
			Point size = new Point();
			display.getSize(size);
			screenWidht = size.x;
			screenHeight = size.y;
		}
	}

	public static int getScreenWidth() {
		if (screenWidht == 0 && resources != null)
			screenWidht = resources.getDisplayMetrics().widthPixels;
		return screenWidht;
	}

	public static int getScreenHeight() {
		if (screenHeight == 0 && resources != null)
			screenHeight = resources.getDisplayMetrics().heightPixels;
		return screenHeight;
	}

	/** How far a finger has to move to the right to count as the "back" swipe. */
	public static int getOffsetForSwaping() {
		return Math.max((int) dpToPx(100), getScreenWidth() / 3);
	}

	// ------------------------------------------------------------------ colours and theme

	public static int getThemeColor() {
		int color = preferences == null ? 0 : preferences.getInt("theme_color", 0xFFF78810);
		return color == 0 ? 0xFFF78810 : color;
	}

	/** Background of an open group of a list: the group colour of the settings. */
	public static int getOpenGroupColor() {
		int color = preferences == null ? 0 : preferences.getInt("group_color", 0xFF222222);
		return color == 0 ? 0xFF222222 : color;
	}

	/** Background of a closed group: the group colour, a bit lighter. */
	public static int getClosedGroupColor() {
		return blend(getOpenGroupColor(), Color.WHITE, 0.25f);
	}

	/** Background of the items inside an open group: a light tint of the theme. */
	public static int getOpenChildColor() {
		return (getThemeColor() & 0x00FFFFFF) | 0x33000000;
	}

	private static int blend(int color, int with, float part) {
		float keep = 1f - part;
		int a = Color.alpha(color);
		int r = (int) (Color.red(color) * keep + Color.red(with) * part);
		int g = (int) (Color.green(color) * keep + Color.green(with) * part);
		int b = (int) (Color.blue(color) * keep + Color.blue(with) * part);
		return Color.argb(a, r, g, b);
	}

	/** Colours for the chart segments: a fixed row of well distinguished colours (the selected one is drawn orange). */
	public static ArrayList<Integer> getColors() {
		ArrayList<Integer> colors = new ArrayList<>();
		int[] palette = {0xFF2196F3, 0xFF4CAF50, 0xFFF44336, 0xFF9C27B0, 0xFFFFC107, 0xFF00BCD4, 0xFF795548, 0xFF607D8B,
				0xFFE91E63, 0xFF8BC34A, 0xFF3F51B5, 0xFFFF5722, 0xFF009688, 0xFFCDDC39, 0xFF673AB7};
		for (int c : palette)
			colors.add(c);
		return colors;
	}

	public static void setAndroidBarColor(Window window) {
		if (window == null || Build.VERSION.SDK_INT < 21)
			return;
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(blend(getThemeColor(), Color.BLACK, 0.2f));
	}

	/**
	 * Paints with the theme colour: a button or a panel gets it as its background; a whole window (its decor view)
	 * gets it on its header and bottom bars and on the views tagged "theme".
	 */
	public static void setThemeColor(View view) {
		if (view == null)
			return;
		int color = getThemeColor();
		if (view instanceof ViewGroup) {
			if (view.getRootView() != view)
				paintBackground(view, color);
			themeTree((ViewGroup) view, color);
		} else {
			paintBackground(view, color);
		}
	}

	private static void themeTree(ViewGroup group, int color) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			int id = child.getId();
			if (id == R.id.header_holder || id == R.id.header || id == R.id.bottom_bar || "theme".equals(child.getTag()))
				paintBackground(child, color);
			if (child instanceof ViewGroup)
				themeTree((ViewGroup) child, color);
		}
	}

	private static void paintBackground(View view, int color) {
		Drawable background = view.getBackground();
		if (background instanceof GradientDrawable) {
			((GradientDrawable) background.mutate()).setColor(color);
		} else if (background == null || background instanceof android.graphics.drawable.ColorDrawable) {
			view.setBackgroundColor(color);
		} else {
			background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/** Tints the drawables of a view (compound drawables of a text) with the theme colour. */
	public static void setDrawableThemeColor(View view) {
		if (view == null)
			return;
		int color = getThemeColor();
		if (view instanceof TextView) {
			for (Drawable d : ((TextView) view).getCompoundDrawables()) {
				if (d != null)
					d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
		Drawable background = view.getBackground();
		if (background != null)
			background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public static void setTabColor(TabHost tabHost) {
		if (tabHost == null)
			return;
		TabWidget widget = tabHost.getTabWidget();
		if (widget == null)
			return;
		int color = getThemeColor();
		for (int i = 0; i < widget.getChildCount(); i++) {
			View tab = widget.getChildAt(i);
			tab.setBackgroundColor(i == tabHost.getCurrentTab() ? color : Color.TRANSPARENT);
			TextView title = tab.findViewById(android.R.id.title);
			if (title != null)
				title.setTextColor(i == tabHost.getCurrentTab() ? Color.WHITE : Color.GRAY);
		}
	}

	// ------------------------------------------------------------------ funny days (New Year interface)

	/** From 15 December to 15 January the festive interface may be switched on. */
	public static boolean isFunnyInterval() {
		Calendar c = Calendar.getInstance();
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		return (month == Calendar.DECEMBER && day >= 15) || (month == Calendar.JANUARY && day <= 15);
	}

	public static boolean isFunnyDays() {
		return isFunnyInterval() && preferences != null && preferences.getBoolean("funny_interface", false);
	}

	// ------------------------------------------------------------------ beggar (ads)

	public static ArrayList<Integer> getSmilesArray() {
		return new ArrayList<>(Arrays.asList(R.drawable.ic_smile_0, R.drawable.ic_smile_1, R.drawable.ic_smile_2, R.drawable.ic_smile_3,
				R.drawable.ic_smile_4, R.drawable.ic_smile_5, R.drawable.ic_smile_6, R.drawable.ic_smile_7, R.drawable.ic_smile_8,
				R.drawable.ic_smile_9));
	}

	public static long getNextBeggarTime() {
		return preferences == null ? 0 : preferences.getLong("next_beggar_time", 0);
	}

	/** The beggar comes again after the given time from now. */
	public static void setNextBeggarTime(long interval) {
		preferences.edit().putLong("next_beggar_time", System.currentTimeMillis() + interval).apply();
	}

	private static final long BEGGAR_STEP = 15 * 60 * 1000L;

	/** 0..7 the beggar gets hungrier as his time comes near, 8 = his time is over (ads are shown). */
	public static int getBeggarSmileIndex() {
		long next = getNextBeggarTime();
		if (next == 0) {
			// first run: the beggar comes in two hours
			setNextBeggarTime(8 * BEGGAR_STEP);
			next = getNextBeggarTime();
		}
		long left = next - System.currentTimeMillis();
		if (left <= 0)
			return 8;
		long steps = left / BEGGAR_STEP;
		return (int) Math.max(0, 7 - Math.min(7, steps));
	}

	public static void setBeganSad(boolean sad) {
		beganSad = sad;
	}

	/** Plays the sad beggar once per sadness; true when it was played now. */
	public static boolean playBeggarSad() {
		if (beganSad)
			return false;
		beganSad = true;
		playTone(ToneGenerator.TONE_SUP_ERROR, 600);
		return true;
	}

	public static void playBeggarHappy() {
		playTone(ToneGenerator.TONE_PROP_ACK, 400);
	}

	// ------------------------------------------------------------------ sounds

	private static void playTone(final int tone, final int durationMs) {
		if (preferences != null && !preferences.getBoolean("use_sounds", true))
			return;
		try {
			final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			generator.startTone(tone, durationMs);
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				try {
					generator.release();
				} catch (Throwable ignored) {
				}
			}, durationMs + 100L);
		} catch (Throwable e) {
			android.util.Log.d("MobileSales", "tone: " + e);
		}
	}

	@SuppressLint("MissingPermission")
	private static void vibrate(long ms) {
		if (context == null || (preferences != null && !preferences.getBoolean("use_vibration", true)))
			return;
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator())
				vibrator.vibrate(ms);
		} catch (Throwable e) {
			android.util.Log.d("MobileSales", "vibrate: " + e);
		}
	}

	public static void playError() {
		playTone(ToneGenerator.TONE_PROP_NACK, 500);
		vibrate(300);
	}

	public static void playAlert() {
		playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 300);
		vibrate(200);
	}

	public static void playSuccesful() {
		playTone(ToneGenerator.TONE_PROP_ACK, 300);
	}

	public static void playBarcodeTaken() {
		playTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}

	public static void playVibrate() {
		vibrate(100);
	}

	public static void playEnableGPS() {
		playTone(ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE, 800);
		vibrate(500);
	}

	public static void playNewMessage() {
		playTone(ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE, 400);
		vibrate(200);
	}

	public static void playSendMessage() {
		playTone(ToneGenerator.TONE_PROP_BEEP2, 200);
	}

	// ------------------------------------------------------------------ animations

	/** Shrinks the view to nothing, hides it, gives it its height back and runs onEnd. */
	public static void collapse(final View view, final Runnable onEnd) {
		final int initialHeight = view.getMeasuredHeight();
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		final int initialParamHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (view.getLayoutParams() == null)
					return;
				if (interpolatedTime >= 1) {
					view.getLayoutParams().height = 0;
				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
				}
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(View.GONE);
				if (view.getLayoutParams() != null) {
					view.getLayoutParams().height = initialParamHeight;
					view.requestLayout();
				}
				view.setVisibility(View.VISIBLE);
				if (onEnd != null)
					onEnd.run();
			}
		});
		animation.setDuration(Math.max(150, (int) (initialHeight / Math.max(0.5f, resources == null ? 1 : resources.getDisplayMetrics().density))));
		view.startAnimation(animation);
	}

	/** Hides the view by shrinking it (drawn from its cache while it moves), then runs onEnd. */
	@SuppressWarnings("deprecation")
	public static void collapseWithCache(final View view, final Runnable onEnd) {
		final int initialHeight = view.getMeasuredHeight();
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		final int initialParamHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
		view.setDrawingCacheEnabled(true);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (view.getLayoutParams() == null)
					return;
				view.getLayoutParams().height = interpolatedTime >= 1 ? 0 : initialHeight - (int) (initialHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(View.GONE);
				view.setDrawingCacheEnabled(false);
				if (view.getLayoutParams() != null)
					view.getLayoutParams().height = initialParamHeight;
				if (onEnd != null)
					onEnd.run();
			}
		});
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/** Shows the view growing from nothing to its full height (drawn from its cache while it moves), then runs onEnd. */
	@SuppressWarnings("deprecation")
	public static void expandWithCache(final View view, final Runnable onEnd) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		final int initialParamHeight = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0,
				view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();
		if (params != null)
			params.height = 1;
		view.setVisibility(View.VISIBLE);
		view.setDrawingCacheEnabled(true);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (view.getLayoutParams() == null)
					return;
				view.getLayoutParams().height = interpolatedTime >= 1 ? initialParamHeight : Math.max(1, (int) (targetHeight * interpolatedTime));
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setAnimationListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animation a) {
				view.setDrawingCacheEnabled(false);
				if (view.getLayoutParams() != null) {
					view.getLayoutParams().height = initialParamHeight;
					view.requestLayout();
				}
				if (onEnd != null)
					onEnd.run();
			}
		});
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	// ------------------------------------------------------------------ lists

	/** Scrolls the list to the item and redraws it (the adapter marks the selected item). */
	public static void selectConvertView(final int position, final ListView listView) {
		if (listView == null || position < 0)
			return;
		listView.post(() -> {
			if (listView.getAdapter() instanceof android.widget.BaseAdapter)
				((android.widget.BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			else if (listView.getAdapter() instanceof android.widget.HeaderViewListAdapter
					&& ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() instanceof android.widget.BaseAdapter)
				((android.widget.BaseAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			if (position < first || position > last || last < 0)
				listView.setSelectionFromTop(position, listView.getHeight() / 3);
		});
	}

	/** Moves the selection from oldPosition to newPosition, redrawing both rows; scroll = bring the new row into view. */
	public static void selectConvertView(final int oldPosition, final int newPosition, final ListView listView, final boolean scroll) {
		if (listView == null)
			return;
		listView.post(() -> {
			android.widget.ListAdapter adapter = listView.getAdapter();
			if (adapter != null) {
				for (int p : new int[]{oldPosition, newPosition}) {
					int first = listView.getFirstVisiblePosition();
					if (p >= first && p <= listView.getLastVisiblePosition()) {
						View row = listView.getChildAt(p - first);
						if (row != null && p < adapter.getCount())
							adapter.getView(p, row, listView);
					}
				}
			}
			if (scroll && newPosition >= 0) {
				int first = listView.getFirstVisiblePosition();
				int last = listView.getLastVisiblePosition();
				if (newPosition < first || newPosition > last || last < 0)
					listView.setSelectionFromTop(newPosition, listView.getHeight() / 3);
			}
		});
	}

	/** The row view at the (flat) position of a list, if it is on the screen; otherwise the adapter's view for it. */
	public static View getViewByPosition(int position, AbsListView listView) {
		if (listView == null || position < 0)
			return null;
		int first = listView.getFirstVisiblePosition();
		int last = first + listView.getChildCount() - 1;
		if (position < first || position > last) {
			android.widget.Adapter adapter = listView.getAdapter();
			return adapter == null || position >= adapter.getCount() ? null : adapter.getView(position, null, listView);
		}
		return listView.getChildAt(position - first);
	}

	// ------------------------------------------------------------------ nomenclature lists

	public static String getNomenName(O_NOMENCLATURE nomen, boolean codeInTitle) {
		if (nomen == null)
			return "";
		String name = nomen.N_NAME == null ? "" : nomen.N_NAME;
		if (codeInTitle && !nomen.N_ISGROUP && !isEmpty(nomen.N_ID))
			return nomen.N_ID.trim() + " " + name;
		return name;
	}

	public static O_NOMENCLATURE getNomenclatureFromID(String id, ArrayList<O_NOMENCLATURE> array) {
		if (id == null || array == null)
			return null;
		for (O_NOMENCLATURE n : array) {
			if (id.equals(n.N_ID))
				return n;
		}
		return null;
	}

	/** Removes the groups that have no goods inside (directly or in subgroups). */
	public static void deleteEmptyGroup(ArrayList<? extends O_NOMENCLATURE> array) {
		if (array == null || array.isEmpty())
			return;
		HashMap<String, Boolean> filled = new HashMap<>();
		HashMap<String, String> parents = new HashMap<>();
		for (O_NOMENCLATURE n : array) {
			if (n.N_ISGROUP && n.N_ID != null)
				parents.put(n.N_ID, n.N_PARENTID);
		}
		for (O_NOMENCLATURE n : array) {
			if (!n.N_ISGROUP) {
				String parent = n.N_PARENTID;
				HashSet<String> seen = new HashSet<>();
				while (parent != null && seen.add(parent)) {
					filled.put(parent, true);
					parent = parents.get(parent);
				}
			}
		}
		for (int i = array.size() - 1; i >= 0; i--) {
			O_NOMENCLATURE n = array.get(i);
			if (n.N_ISGROUP && !filled.containsKey(n.N_ID))
				array.remove(i);
		}
	}

	/** Removes the goods that have nothing in the balance (unless they are already in the document), then the groups left empty. */
	public static void clearZeroBalance(ArrayList<O_NOMENCLATURE> array) {
		if (array == null)
			return;
		for (int i = array.size() - 1; i >= 0; i--) {
			O_NOMENCLATURE n = array.get(i);
			if (!n.N_ISGROUP && n.N_BALANCE <= 0 && n.N_NUMBER == 0)
				array.remove(i);
		}
		deleteEmptyGroup(array);
	}

	/** A factor (units in the package) of zero or less would break the sums: it becomes 1. */
	public static void testNomenFactor(ArrayList<O_NOMENCLATURE> array) {
		if (array == null)
			return;
		boolean bad = false;
		for (O_NOMENCLATURE n : array) {
			if (!n.N_ISGROUP && n.N_FACTOR <= 0) {
				n.N_FACTOR = 1;
				bad = true;
			}
		}
		if (bad)
			log(R.string.log_bad_factor, false);
	}

	// ------------------------------------------------------------------ barcodes

	/** Opens the camera scanner; the code comes to the activity's onActivityResult(REQUEST_BARCODE_SCAN) as extra "barcode". */
	public static void startBarCodeSearch(final Activity activity) {
		if (activity == null || activity.isFinishing())
			return;
		if (activity.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= 23)
				activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 1);
			showToast(R.string.requires_permission);
			return;
		}
		com.zxing.thunk.DecoderDialog dialog = new com.zxing.thunk.DecoderDialog(activity);
		dialog.setDecodeListener(code -> {
			playBarcodeTaken();
			Intent data = new Intent();
			data.putExtra("barcode", code);
			deliverResult(activity, REQUEST_BARCODE_SCAN, data);
		});
		dialog.show();
	}

	/** Asks for a barcode by the keyboard and finds it among the goods (of the chosen assortments). */
	public static void startSearchManualBarcode(Activity activity, ArrayList<? extends O_NOMENCLATURE> array, List<String> assortments) {
		showManualBarcodeDialog(activity, array, assortments == null || assortments.isEmpty() ? null : new HashSet<>(assortments));
	}

	/** Asks for a barcode by the keyboard and finds it among the goods (of the assortment, null or "NULL" = all). */
	public static void startSearchManualBarcode(Activity activity, ArrayList<? extends O_NOMENCLATURE> array, String assortment) {
		showManualBarcodeDialog(activity, array, isEmpty(assortment) || "NULL".equals(assortment) ? null : new HashSet<>(Collections.singletonList(assortment)));
	}

	private static void showManualBarcodeDialog(final Activity activity, final ArrayList<? extends O_NOMENCLATURE> array, final Set<String> assortments) {
		if (activity == null || activity.isFinishing())
			return;
		final EditText input = new EditText(activity);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setSingleLine(true);
		input.setGravity(Gravity.CENTER);
		int pad = (int) dpToPx(16);
		LinearLayout holder = new LinearLayout(activity);
		holder.setPadding(pad, pad / 2, pad, 0);
		holder.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.barcode)
				.setView(holder)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (d, which) -> {
					String code = input.getText().toString().trim();
					if (code.length() == 0)
						return;
					O_NOMENCLATURE found = findByBarcode(array, assortments, code);
					if (found == null) {
						playError();
						showToast(R.string.toast_not_found);
						return;
					}
					playBarcodeTaken();
					Intent data = new Intent();
					data.putExtra("N_ID", found.N_ID);
					data.putExtra("barcode", code);
					deliverResult(activity, REQUEST_MANUAL_BARCODE, data);
				})
				.create();
		dialog.setOnShowListener(d -> input.post(() -> showSoftInput(input)));
		dialog.show();
	}

	private static O_NOMENCLATURE findByBarcode(ArrayList<? extends O_NOMENCLATURE> array, Set<String> assortments, String code) {
		if (array == null)
			return null;
		O_NOMENCLATURE endsWith = null;
		for (O_NOMENCLATURE n : array) {
			if (n.N_ISGROUP || isEmpty(n.N_BARCODE))
				continue;
			if (assortments != null && !assortments.contains(n.N_ASSORTMENTID))
				continue;
			for (String barcode : n.N_BARCODE.split("[,; ]+")) {
				if (barcode.equals(code))
					return n;
				if (endsWith == null && code.length() >= 4 && barcode.endsWith(code))
					endsWith = n;
			}
		}
		return endsWith;
	}

	/** Hands the result to the activity's onActivityResult, as if a started activity had returned it. */
	private static void deliverResult(Activity activity, int requestCode, Intent data) {
		if (activity instanceof ActivityListenerProvider)
			((ActivityListenerProvider) activity).deliverResult(requestCode, Activity.RESULT_OK, data);
	}

	// ------------------------------------------------------------------ documents

	public static String getDocumentType(int type) {
		switch (type) {
			case 0:
				return getResourceString(R.string.order_name);
			case 1:
				return getResourceString(R.string.name_cash_order);
			case 2:
				return getResourceString(R.string.return_name);
			case 3:
				return getResourceString(R.string.name_storecheck);
			case 4:
				return getResourceString(R.string.text_questionnaire);
			case 10:
				return getResourceString(R.string.text_task_caps);
			case 12:
				return getResourceString(R.string.inventory_name);
			case 13:
				return getResourceString(R.string.purchase_name);
			case 14:
				return getResourceString(R.string.title_cash_warrant);
			default:
				return "";
		}
	}

	/** Number of a receipt: document type, date and time of the document ("00-251231-235959"). */
	public static String getCheckNumber(long date, int documentType) {
		return String.format(Locale.US, "%02d-%s", documentType, new SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(new Date(date)));
	}

	public static void setCheckNumber(O_DOCUMENT document) {
		if (document != null)
			document.N_CHECK_NUMBER = getCheckNumber(document.N_DATE, document.N_DOCUMENT_TYPE);
	}

	// ------------------------------------------------------------------ geo

	/** The address at the point, or null where none is found. */
	public static String getAdress(double lat, double lng) {
		if (context == null || (lat == 0 && lng == 0))
			return null;
		try {
			if (!Geocoder.isPresent())
				return null;
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
			if (addresses == null || addresses.isEmpty())
				return null;
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(address.getAddressLine(i));
			}
			if (sb.length() == 0) {
				for (String part : new String[]{address.getLocality(), address.getThoroughfare(), address.getSubThoroughfare()}) {
					if (!isEmpty(part)) {
						if (sb.length() > 0)
							sb.append(", ");
						sb.append(part);
					}
				}
			}
			return sb.length() == 0 ? null : sb.toString().replace("'", "\"");
		} catch (Exception e) {
			return null;
		}
	}

	/** The point (lat1, lng1) lies within radius metres of (lat2, lng2). */
	public static boolean pointInCircle(double lat1, double lng1, double lat2, double lng2, float radius) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lng1, lat2, lng2, result);
		return result[0] <= radius;
	}

	// ------------------------------------------------------------------ async

	/*
	 * Runs the task in parallel with the others; when a task of the same kind is still running (alreadyRunning),
	 * the new one is queued on the serial executor instead, so the updates come one after another.
	 */

	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, boolean alreadyRunning, P... params) {
		task.executeOnExecutor(alreadyRunning ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public static void executeAsyncTask(AsyncTask<Void, ?, ?> task, boolean alreadyRunning) {
		task.executeOnExecutor(alreadyRunning ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public static void executeAsyncTask(AsyncTask<Integer, ?, ?> task, boolean alreadyRunning, int param) {
		task.executeOnExecutor(alreadyRunning ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, param);
	}

	// ------------------------------------------------------------------ dynamic fields

	/** A row that edits one additional field of a document; the value goes to field.O_VALUE / O_NAME. */
	public static View createDynamicField(final Activity activity, final T_DYNAMIC_FIELD field) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) dpToPx(4);
		row.setPadding(pad, pad, pad, pad);
		row.setTag(field);

		if (field.N_TYPE == T_DYNAMIC_FIELD.FIELD_CHECKBOX) {
			CheckBox checkBox = new CheckBox(activity);
			checkBox.setText(field.N_TITLE);
			checkBox.setChecked("1".equals(field.O_VALUE) || "true".equalsIgnoreCase(field.O_VALUE));
			checkBox.setOnCheckedChangeListener((CompoundButton b, boolean checked) -> {
				field.O_VALUE = checked ? "1" : "0";
				field.O_NAME = checked ? getResourceString(R.string.yes) : getResourceString(R.string.no);
			});
			row.addView(checkBox);
			return row;
		}

		TextView title = new TextView(activity);
		title.setText(field.N_TITLE + (field.N_REQUIRED ? " *" : ""));
		row.addView(title);

		if (field.N_TYPE == T_DYNAMIC_FIELD.FIELD_TEXT) {
			EditText edit = new EditText(activity);
			edit.setText(field.O_VALUE);
			edit.addTextChangedListener(new android.text.TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					field.O_VALUE = s.toString().replace("'", "\"");
					field.O_NAME = field.O_VALUE;
				}
			});
			row.addView(edit);
			return row;
		}

		final TextView value = new TextView(activity);
		value.setPadding(pad * 2, pad * 2, pad * 2, pad * 2);
		value.setTextColor(getThemeColor());
		value.setText(isEmpty(field.O_NAME) ? getResourceString(R.string.text_not_chosen) : field.O_NAME);
		row.addView(value);

		value.setOnClickListener(v -> {
			switch (field.N_TYPE) {
				case T_DYNAMIC_FIELD.FIELD_TIME: {
					final Calendar c = Calendar.getInstance();
					long current = parseLong(field.O_VALUE);
					if (current > 0)
						c.setTimeInMillis(current);
					new DatePickerDialog(activity, (view, year, month, day) -> {
						c.set(year, month, day);
						new TimePickerDialog(activity, (tp, hour, minute) -> {
							c.set(Calendar.HOUR_OF_DAY, hour);
							c.set(Calendar.MINUTE, minute);
							c.set(Calendar.SECOND, 0);
							c.set(Calendar.MILLISECOND, 0);
							field.O_VALUE = String.valueOf(c.getTimeInMillis());
							field.O_NAME = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(c.getTime());
							value.setText(field.O_NAME);
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
					break;
				}
				case T_DYNAMIC_FIELD.FIELD_CHECKLIST:
				case T_DYNAMIC_FIELD.FIELD_REFERENCE: {
					final ArrayList<Tables.T_DYNAMIC_FIELD_ITEMS> items = field.O_ITEMS == null ? new ArrayList<Tables.T_DYNAMIC_FIELD_ITEMS>() : field.O_ITEMS;
					if (items.isEmpty()) {
						showToast(R.string.toast_no_search_data);
						break;
					}
					String[] names = new String[items.size()];
					int checked = -1;
					for (int i = 0; i < names.length; i++) {
						names[i] = items.get(i).N_NAME;
						if (items.get(i).N_ITEM_ID != null && items.get(i).N_ITEM_ID.equals(field.O_VALUE))
							checked = i;
					}
					new AlertDialog.Builder(activity)
							.setTitle(field.N_TITLE)
							.setSingleChoiceItems(names, checked, (dialog, which) -> {
								Tables.T_DYNAMIC_FIELD_ITEMS item = items.get(which);
								field.O_VALUE = item.N_ITEM_ID;
								field.O_NAME = isEmpty(item.N_ITEM_ID) ? null : item.N_NAME;
								value.setText(isEmpty(field.O_NAME) ? getResourceString(R.string.text_not_chosen) : field.O_NAME);
								dialog.dismiss();
							})
							.show();
					break;
				}
				case T_DYNAMIC_FIELD.FIELD_FILE:
				default: {
					final EditText edit = new EditText(activity);
					edit.setText(field.O_VALUE);
					new AlertDialog.Builder(activity)
							.setTitle(field.N_TITLE)
							.setView(edit)
							.setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(android.R.string.ok, (d, w) -> {
								field.O_VALUE = edit.getText().toString().replace("'", "\"");
								field.O_NAME = field.O_VALUE;
								value.setText(isEmpty(field.O_NAME) ? getResourceString(R.string.text_not_chosen) : field.O_NAME);
							})
							.show();
					break;
				}
			}
		});
		return row;
	}
}
