package com.minedor.mobilesales;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.utils.ZipArchive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Sends the GPS coordinates to the office in the background, between two exchanges, while
 * "ftp_background_exchange_coords" is set. An alarm starts it every minute (MainFrame, PreferenceView,
 * Exchange.updateSettings). Each start makes one pass:
 * - reads the office's answer USER_GUID.coordl (the time of the last coordinate it has got), as
 *   Exchange.loadLastReseivedCoord does, unless the user has just reset that time on the map;
 * - uploads the coordinates after that time as USER_GUID.coordu, written as Exchange.upload writes them.
 * While a pass runs serviceRunning is true, and Exchange refuses to start.
 */
public class ExchangeCoordsService extends Service {
	public static boolean serviceRunning = false;

	private static final int FOREGROUND_ID = 3;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				startForeground(FOREGROUND_ID, Global.createForegroundNotification(this, R.string.notification_location_service, R.drawable.ic_gps_notification));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Global.context == null) Global.context = this;
		if (Global.preferences == null) {
			Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);
		}

		if (serviceRunning) {
			// the previous pass is still sending
			return Service.START_NOT_STICKY;
		}
		if (!Global.preferences.getBoolean("ftp_background_exchange_coords", false) || Exchange.ExchangeInProgress) {
			// switched off, or the exchange sends the coordinates itself
			stopSelf();
			return Service.START_NOT_STICKY;
		}

		serviceRunning = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("ExchangeCoords");
				try {
					exchangeCoords();
				} catch (Exception e) {
					Global.log(e);
				} finally {
					serviceRunning = false;
					stopSelf();
				}
			}
		}).start();
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		super.onDestroy();
	}

	private void exchangeCoords() throws Exception {
		String guid = Global.preferences.getString("user_guid", null);
		if (Global.isEmpty(guid) || !Global.isNetworkAvailable()) {
			return;
		}

		DataTransfer dataTransfer = DataTransferFactory.getInstance();
		try {
			if (!dataTransfer.connect()) {
				return;
			}
			dataTransfer.setDirectory(Global.getRemoteDirectory());

			if (!Global.no_need_check_coords_time) {
				loadLastReseivedCoord(dataTransfer, guid);
			}

			ArrayList<Tables.T_COORDS> T_COORDS = new ArrayList<>();
			DataBaseHelper.getInstance().get_COORDS_FOR_UPLOAD(T_COORDS);
			if (T_COORDS.size() == 0) {
				return;
			}

			// the XML goes to the cache directory, so that it never meets the exchange's own USER_GUID.xml
			File uploadFile = new File(getCacheDir(), guid + ".xml");
			String zipFileName = Global.workDirectory + guid + ".coordu";

			Writer writer = new FileWriter(uploadFile);
			try {
				writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				writer.append("\r\n");
				writer.append("<mobile_sales version_code=\"189\" message_number=\"" + Global.get_MESSAGE_NUMBER() + "\"" +
						" version_name=\"" + Global.getVersionName() + "\" root=\"" + Global.isDeviceRooted() + "\"" +
						" fake_location=\"" + TrackService.mockLocationEnabled() + "\"" +
						" count=\"" + T_COORDS.size() + "\"" +
						" last_import=\"" + Global.getExchangeTimeLong() + "\"" +
						" serial=\"" + Global.preferences.getString("serial_number", Build.SERIAL) + "\"" +
						" use_auto_time=\"" + !TrackService.mockTimeEnabled() + "\"" +
						" emulator =\"" + Global.isEmulator() + "\">");
				writer.append("\r\n");
				for (Tables.T_COORDS coords_xml : T_COORDS) {
					writer.append(DataBaseHelper.getInstance().tableToXML(coords_xml));
					writer.append("\r\n");
				}
				writer.append("</mobile_sales>");
			} finally {
				writer.close();
			}

			try {
				ZipArchive.zip(uploadFile.getAbsolutePath(), zipFileName);
			} finally {
				if (!uploadFile.delete()) {
					Global.log("Warning: upload file not delete", false);
				}
			}

			boolean fileTransfer = dataTransfer.putFile(zipFileName, guid + ".coordu");
			if (!new File(zipFileName).delete()) {
				Global.log("Warning: zip file not delete", false);
			}
			if (fileTransfer) {
				// the coordinates kept after a reset on the map are sent: the office's answers count again
				Global.no_need_check_coords_time = false;
			}
		} finally {
			dataTransfer.disconnect();
		}
	}

	/**
	 * Reads USER_GUID.coordl, the office's answer: the time of the last coordinate that it has got.
	 */
	private void loadLastReseivedCoord(DataTransfer dataTransfer, String guid) {
		String fileName = guid + ".coordl";
		String path = Global.workDirectory + fileName;
		File zipFile = new File(path);
		String xmlFileName = "";
		try {
			if (dataTransfer.getFile(fileName, path)) {
				dataTransfer.deleteFile(fileName);
			}
			if (zipFile.exists() && zipFile.canRead()) {
				xmlFileName = ZipArchive.unzip(path);
				File xmlFile = new File(xmlFileName);
				if (xmlFile.isFile() && xmlFile.canRead()) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					XmlPullParser xml = factory.newPullParser();

					InputStream stream = new BufferedInputStream(new FileInputStream(xmlFile));
					try {
						xml.setInput(stream, null);
						int eventType = xml.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) {
							if (eventType == XmlPullParser.START_TAG && (xml.getName()).equals("mobile_sales_coords")) {
								String timeString = xml.getAttributeValue(null, "last_time_coords");
								if (timeString != null) {
									long LAST_TIME_COORDS = Global.parseLong(timeString);
									Global.set_LAST_TIME_COORDS(LAST_TIME_COORDS);
									DataBaseHelper.getInstance().clear_RESEIVED_COORDS(LAST_TIME_COORDS);
								}
							}
							eventType = xml.next();
						}
					} finally {
						stream.close();
					}
				}
			}
		} catch (Exception e) {
			Global.log(e);
		} finally {
			if (zipFile.exists() && !zipFile.delete()) {
				Global.log("Warning: coords file not delete", false);
			}
			if (!Global.isEmpty(xmlFileName)) {
				File xmlFile = new File(xmlFileName);
				if (xmlFile.isFile() && !xmlFile.delete()) {
					Global.log("Warning: coords file not delete", false);
				}
			}
		}
	}
}
