/*
 * Shows one day of a sales route on the map: the clients scheduled for that weekday, the orders of
 * that day, and the recorded GPS track as a polyline with its length and its start and end times.
 * timeInMillis holds the selected day. setMap and setTrackTime query the database with it at
 * startup and again from onDateSet after the picker. Every placed point is added both to
 * mapObjects and to mPointCollection, and setZoomSpan fits the camera around the latter. After the
 * location permission step, one location fix adds a marker for the user's position, and further
 * buttons reset the coordinate upload time or open a PDF report for the day.
 */
package com.minedor.mobilesales.map.yandex;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class YandexMapView extends ActivityBack implements ModernDatePickerDialog.OnDateSetListener
{
	/**
	 * Selected day in milliseconds; the queries, the date button, the upload reset and the PDF
	 * report all use it.
	 */
	private long timeInMillis = Global.getCurrentTimeLongWithDemo();
	private TextView trackTimeView;
	private MapView mapView;
	/**
	 * Result lists created once in onCreate and passed to the database helper on each reload.
	 */
	private ArrayList<Tables.O_CLIENT> clientsArray = null;
	private ArrayList<Tables.O_DOCUMENT> orderArray = null;
	private ArrayList<Tables.T_COORDS> coordsArray = null;
	private MapObjectCollection mapObjects;
	private Button selectDayButton = null;

	private TextView distanceText = null;
	private PopupWait popupWait;
	/**
	 * Every point placed since the last reload, used only to compute the camera bounds; it is
	 * cleared together with mapObjects.
	 */
	private ArrayList<Point> mPointCollection;

	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// Перед инициализацией View
		MapKitFactory.initialize(this);

		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
		setContentView(R.layout.yandex_map_view);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(Global.getResourceString(R.string.header_map));

		selectDayButton = (Button) findViewById(R.id.yandex_map_view_select_day_button);

		distanceText = (TextView) findViewById(R.id.yandex_map_view_distance);

		trackTimeView = (TextView) findViewById(R.id.track_time_view);

		mapView = (MapView)findViewById(R.id.yandex_map);

		// Fixed default coordinates are used when TrackService has no last position (zero);
		// setZoomSpan moves the camera again if the day has points.
		double  CENTER_LAT = TrackService.lastLAT !=0 ? TrackService.lastLAT : 48.420280;
		double  CENTER_LNG = TrackService.lastLNG !=0 ? TrackService.lastLNG : 35.009038;

		Point CENTER_827K = new Point(CENTER_LAT, CENTER_LNG);
		mapView.getMap().move(
				new CameraPosition(CENTER_827K, 14.0f, 0.0f, 0.0f),
				new Animation(Animation.Type.LINEAR, 0.0f),
				null);

		mapObjects = mapView.getMap().getMapObjects().addCollection();
		mPointCollection = new ArrayList<>();

		selectDayButton.setText((new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())).format(new Date(timeInMillis)));

		clientsArray = new ArrayList<>();
		orderArray = new ArrayList<>();
		coordsArray = new ArrayList<>();

		// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7; minus one gives Sunday=0, which
		// the next line maps to 7, so Monday=1 through Sunday=7, e.g. Tuesday 3-1=2.
		int day_of_week = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1);

		setMap(day_of_week==0 ? 7 : day_of_week);

		setTrackTime();

		// Проверка разрешений
		PermissionHelper.checkLocationPermission(this, permissionHelper -> {

			// Runs inside the permission helper's callback rather than directly in onCreate.
			popupWait = new PopupWait(this);
			popupWait.showFrontOf(mapView);

			FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

			LocationRequest locationRequest = new LocationRequest();
			locationRequest.setInterval(1);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setFastestInterval(0);
			locationRequest.setNumUpdates(1);

			// Requests a single fast high-accuracy fix whose callback runs on the main thread's
			// looper.
			mFusedLocationClient.requestLocationUpdates(locationRequest, new MyLocationController(), Looper.myLooper());
		});
	}

	/**
	 * Places the user's unlabeled marker from the single fix; the point goes into
	 * mPointCollection, but the camera is not refitted.
	 */
	private class MyLocationController extends LocationCallback
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			super.onLocationResult(locationResult);

			if(popupWait != null)
			{
				popupWait.dismiss();
				popupWait = null;
			}

			Location location = locationResult.getLastLocation();

			addPlaceMark(location.getLatitude(), location.getLongitude(), null, R.drawable.ic_user_on_map);
		}
	}


	@Override
	protected void onStart()
	{
		super.onStart();
		// Активити должна передавать нативной библиотеке факт запуска
		MapKitFactory.getInstance().onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Активити должна передавать нативной библиотеке факт остановки
		MapKitFactory.getInstance().onStop();
		mapView.onStop();
	}

	/**
	 * Rebuilds the map: it clears every object, including a user marker added earlier, and reloads
	 * clients for the weekday number and orders and track for timeInMillis. It then shows the
	 * distance and fits the camera, or plays an error and shows a toast when nothing was placed.
	 */
	@SuppressLint("SetTextI18n")
	private void setMap(int _Day_Of_Week)
	{
		mapObjects.clear();
		mPointCollection.clear();

		DataBaseHelper.getInstance().get_CLIENTS_FOR_MAP(_Day_Of_Week, clientsArray);
		// The same timestamp is passed as both ends of the order range.
		DataBaseHelper.getInstance().get_ORDERS_PER_DAY(timeInMillis, timeInMillis, orderArray, 0);
		DataBaseHelper.getInstance().get_COORDS_FOR_MAP(coordsArray, timeInMillis);

		double distance = getTrackDistanseInMetters();

		boolean hasPoints = false;

		// The distance is zero when the track has fewer than two points, so the label is hidden.
		if(distance == 0)
		{
			distanceText.setVisibility(View.INVISIBLE);
		}
		else
		{
			distanceText.setVisibility(View.VISIBLE);
			// Rounded to whole kilometres, e.g. 2600 m gives Math.round(2.6) = 3.
			distanceText.setText(Math.round(distance / 1000) + Global.getResourceString(R.string.km));
		}

		for(Tables.O_CLIENT clients_row : clientsArray)
		{
			// Clients or orders with either coordinate zero count as unplaced and are skipped;
			// track points are not filtered this way.
			if(clients_row.N_LAT != 0 && clients_row.N_LNG != 0)
			{
				addPlaceMark(clients_row.N_LAT, clients_row.N_LNG, clients_row.N_NAME, R.drawable.ic_shop);
				hasPoints = true;
			}
		}
		
		for(Tables.O_DOCUMENT order_row : orderArray)
		{
			if(order_row.N_LAT != 0 && order_row.N_LNG != 0)
			{
				// The label is the client's name followed by the order sum, with the client looked
				// up once per order.
				addPlaceMark(order_row.N_LAT, order_row.N_LNG, (DataBaseHelper.getInstance().get_CLIENT_FOR_ID(order_row.N_CLIENTID)).N_NAME + " " + order_row.N_SUM, R.drawable.ic_order);
				hasPoints = true;
			}
		}

		if(coordsArray.size() > 0)
		{
			// A separate list feeds the polyline, while the same points also go into
			// mPointCollection for the bounds.
			ArrayList<Point> coordsPoints = new ArrayList<>();

			for(Tables.T_COORDS coords_row : coordsArray)
			{
				Point point = new Point(coords_row.N_LAT, coords_row.N_LNG);
				mPointCollection.add(point);
				coordsPoints.add(point);
				hasPoints = true;
			}

			Polyline polyline = new Polyline(coordsPoints);

			// The stroke colour 0x550000FF is ARGB: a partly transparent blue.
			MapObject polylineMapObject = mapObjects.addPolyline(polyline);

			((PolylineMapObject)polylineMapObject).setStrokeColor(0x550000FF);
		}

		// hasPoints is true only if at least one point went into mPointCollection, which
		// setZoomSpan needs.
		if(!hasPoints)
		{
			Global.playError();
			Global.showToast(R.string.toast_no_coord_map_view);
		}
		else
		{
			setZoomSpan();
		}
	}

	/**
	 * Fits the camera to the box spanning every point in mPointCollection; the only caller runs it
	 * when that list is non-empty, and a single point gives a zero-size box.
	 */
	private void setZoomSpan()
	{
		double minLat= Double.MAX_VALUE;
		// -Double.MAX_VALUE is the most negative double, whereas Double.MIN_VALUE would be the
		// smallest positive one; starting each extreme at the opposite end lets the first point
		// set both min and max.
		double maxLat= -Double.MAX_VALUE;
		double minLng= Double.MAX_VALUE;
		double maxLng= -Double.MAX_VALUE;

		for(Point point : mPointCollection)
		{
			double lat = point.getLatitude();
			double lng = point.getLongitude();

			maxLat= Math.max(lat, maxLat);
			minLat= Math.min(lat, minLat);

			maxLng= Math.max(lng, maxLng);
			minLng= Math.min(lng, minLng);
		}

		BoundingBox boundingBox = new BoundingBox(new Point(minLat, minLng), new Point(maxLat, maxLng));

		// The map computes the target and zoom that show the whole box, and move applies it
		// without animation.
		CameraPosition position = mapView.getMap().cameraPosition(boundingBox);

		mapView.getMap().move(position);


	}

	/**
	 * Opens the picker on the currently selected day; the chosen date arrives in onDateSet.
	 */
	public void onClickMapViewDate(View view)
	{
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(timeInMillis);
		(new ModernDatePickerDialog(YandexMapView.this, YandexMapView.this,
						calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)))
						.show();
	}

	/**
	 * Sums the distances between consecutive track points from distanseBetweenCoords, so n points
	 * give n-1 segments and fewer than two give 0; setMap divides the result by 1000 for
	 * kilometres.
	 */
	private double getTrackDistanseInMetters()
	{
		double distance = 0;

		for(int i = 1; i < coordsArray.size(); i++)
		{
			double lat_old = coordsArray.get(i-1).N_LAT;
			double lng_old = coordsArray.get(i-1).N_LNG;
			
			double lat_new = coordsArray.get(i).N_LAT;
			double lng_new = coordsArray.get(i).N_LNG;

			distance += (DataBaseHelper.getInstance().distanseBetweenCoords(lat_old, lng_old, lat_new, lng_new));
		}

		return distance;
	}

	private void setTrackTime()
	{
		Calendar startTime = DataBaseHelper.getInstance().get_TRACK_START_TIME(timeInMillis);
		Calendar   endTime = DataBaseHelper.getInstance().get_TRACK_END_TIME  (timeInMillis);

		// The range is shown only when both a start and an end time exist, e.g. as 08:15 - 17:40.
		if(startTime == null || endTime == null)
		{
			trackTimeView.setVisibility(View.GONE);
		}
		else
		{
			trackTimeView.setVisibility(View.VISIBLE);

			String text = (new SimpleDateFormat("HH:mm", Locale.getDefault())).format(startTime.getTime()) + " - " + (new SimpleDateFormat("HH:mm", Locale.getDefault())).format(endTime.getTime());

			trackTimeView.setText(text);
		}
	}

	/**
	 * After confirmation, it moves the stored last-coordinates time back to the start of the
	 * selected day and sets no_need_check_coords_time; the toast names the day as the button shows
	 * it.
	 */
	public void onClickMakeUpload(View v)
	{
		new QuestionDialog(YandexMapView.this, R.string.alert_dialog_make_coords_upload, (dialog, which) ->
		{
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				Global.set_LAST_TIME_COORDS(Global.beginOfDay(timeInMillis));

				Global.no_need_check_coords_time = true;

				Global.showToast(Global.getResourceString(R.string.toast_coodrs_reset) + " " + selectDayButton.getText());
			}
		}).show();
	}

	public void onClickPDFView(View v)
	{
		// A new, unsaved document with type 11 and the selected date is what the viewer receives.
		Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
		document.N_DOCUMENT_TYPE = 11;
		document.N_DATE = timeInMillis;

		// Lollipop (API 21) and newer get PDFRender; older devices get PDFViewer.
		Intent intent = new Intent(this, android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?  PDFRender.class : PDFViewer.class);

		intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));

		startActivity(intent);
	}

	@Override
	public void onDateSet(ModernDatePickerDialog _Dialog, int _Year, int _Month, int _Day)
	{
		// The picker's month is zero-based like Calendar.MONTH, matching the values
		// onClickMapViewDate supplied, and the calendar lands at local midnight of the chosen day.
		GregorianCalendar gregorianCalendar = new GregorianCalendar(_Year, _Month, _Day);

		timeInMillis = gregorianCalendar.getTimeInMillis();

		selectDayButton.setText((new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())).format(gregorianCalendar.getTime()));

		// Same Monday=1 through Sunday=7 mapping as in onCreate, but taken from the chosen date.
		setMap((gregorianCalendar.get(Calendar.DAY_OF_WEEK)-1)==0 ? 7 : (gregorianCalendar.get(Calendar.DAY_OF_WEEK)-1));
		setTrackTime();
	}

	/**
	 * Adds an icon placemark and records its point for the bounds; with a label it also adds a
	 * second placemark that draws a white text box and is linked as the icon's user data.
	 */
	private void addPlaceMark(double _Lat, double _Lng, String _Label, int _Resource_ID)
	{
		Point point = new Point(_Lat, _Lng);

		PlacemarkMapObject place_mark = mapObjects.addPlacemark(point);

		mPointCollection.add(point);

		place_mark.setOpacity(1);
		place_mark.setIcon(ImageProvider.fromResource(this, _Resource_ID));

		if(_Label != null)
		{
			TextView textView = new TextView(this);
			textView.setLayoutParams(new ViewGroup.LayoutParams
					(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			textView.setTextColor(Color.BLACK);
			textView.setText(_Label);
			textView.setSingleLine();
			// Width is capped at 200 dp, so a longer label is cut on one line with an ellipsis.
			textView.setMaxWidth((int)Global.dpToPx(200));
			int padding_in_px = (int)Global.dpToPx(5);
			textView.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			textView.setBackgroundColor(Color.WHITE);
			textView.setEllipsize(TextUtils.TruncateAt.END);

			ViewProvider viewProvider = new ViewProvider(textView);
			PlacemarkMapObject place_mark_user_data = mapObjects.addPlacemark(point, viewProvider);
			// An anchor y of 1.5 lies below the view's bottom edge, so the label is drawn above
			// the point and clear of the icon; no rotation keeps it upright when the map turns.
			place_mark_user_data.setIconStyle(
				new IconStyle()
					.setAnchor(new PointF(0.1f, 1.5f))
					.setRotationType(RotationType.NO_ROTATION)
					.setZIndex(1f)
					.setScale(1f)
			);

			// Stored on the icon so that the tap listener can reach its label.
			place_mark.setUserData(place_mark_user_data);

			// Tapping the marker toggles its label
			place_mark.addTapListener((mapObject, point1) -> {
				PlacemarkMapObject user_data = (PlacemarkMapObject) mapObject.getUserData();

				// Each tap flips the label between shown and hidden, and returning false leaves
				// the tap unconsumed.
				if (user_data != null) user_data.setVisible(!user_data.isVisible());

				return false;
			});
		}
	}
}
