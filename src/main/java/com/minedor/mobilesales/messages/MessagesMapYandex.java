package com.minedor.mobilesales.messages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.RotationType;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MessagesMapYandex extends FragmentActivity {
	private MapView mapView;
	private MapObjectCollection mapObjects;
	private final ArrayList<Tables.O_MESSAGE_MAP> array = new ArrayList<>();
	private final ArrayList<YandexMarker> markerArray = new ArrayList<>();

	private Timer updateTimer;
	private MessagesService mService;
	private boolean mBound = false;
	private final DataSetChanged dataSetChanged = new DataSetChanged();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
		MapKitFactory.initialize(this);// Initialize Mapkit before creating views.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setContentView(R.layout.yandex_map_view_messages);
		TextView title = findViewById(R.id.title);
		title.setText(Global.getResourceString(R.string.header_map));

		mapView = findViewById(R.id.yandex_map);
		mapObjects = mapView.getMap().getMapObjects().addCollection();

		// стартовая позиция по умолчанию, если координаты ещё неизвестны
		double p_Lat = TrackService.lastLAT != 0 ? TrackService.lastLAT : 48.420280;
		double p_Lng = TrackService.lastLNG != 0 ? TrackService.lastLNG : 35.009038;

		mapView.getMap().move(new CameraPosition(new Point(p_Lat, p_Lng), 14, 0.0f, 0.0f));
	}

	@Override
	protected void onResume() {
		super.onResume();

        //регаємо нотифікацію на зміну даних
		IntentFilter filter = new IntentFilter(MessagesService.BROADCAST_DATASET_CHANGED);
		registerReceiver(dataSetChanged, filter);

		//прив'язуємо сервіс
		Intent intent = new Intent(this, MessagesService.class);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateData(), 1000L, 120000L);
	}

	@Override
	protected void onPause() {
		super.onPause();

        //відкріплюємо нотифікацію на зміну даних
		unregisterReceiver(dataSetChanged);

		//останавливаем обновление позиций
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}

        //открепляем сервис
		if (mBound) {
			mService.openChatFromId = null;
			unbindService(mConnection);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MapKitFactory.getInstance().onStart();
		mapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MapKitFactory.getInstance().onStop();
		mapView.onStop();
	}

	//відображаємо дані на карті
	private void setMap() {
		double max_lat = Double.MIN_VALUE, min_lat = Double.MAX_VALUE;
		double max_lng = Double.MIN_VALUE, min_lng = Double.MAX_VALUE;
		boolean dataValid = false;
		boolean newMarker = false;

		//заводим все данные в картинку
		for (Tables.O_MESSAGE_MAP data : array) {
			max_lat = Math.max(data.N_LAT, max_lat);
			min_lat = Math.min(data.N_LAT, min_lat);
			max_lng = Math.max(data.N_LNG, max_lng);
			min_lng = Math.min(data.N_LNG, min_lng);

			YandexMarker mark = getMarkerForId(data.N_MARKER);
			Point pos = new Point(data.N_LAT, data.N_LNG);
			if (mark == null) {
				mark = new YandexMarker(data);
				markerArray.add(mark);
				data.N_MARKER = mark.getId();
				newMarker = true;
			} else {
				mark.setPoint(pos);
			}

			dataValid = true;
		}

		if (dataValid) {
			if (newMarker) {
				mapView.post(new Runnable() {
					@Override
					public void run() {
						setZoomSpan();
					}
				});
			}
		}
	}

	private void setZoomSpan() {
		// setting map boundaries
		double max_lat = -Double.MAX_VALUE;
		double min_lat = Double.MAX_VALUE;
		double max_lng = -Double.MAX_VALUE;
		double min_lng = Double.MAX_VALUE;
		for (YandexMarker yandexMarker : markerArray) {
			Point p = yandexMarker.getPoint();

			double lat = p.getLatitude();
			double lon = p.getLongitude();

			max_lat = Math.max(lat, max_lat);
			min_lat = Math.min(lat, min_lat);
			max_lng = Math.max(lon, max_lng);
			min_lng = Math.min(lon, min_lng);
		}
		BoundingBox bb = new BoundingBox(new Point(min_lat,min_lng), new Point(max_lat, max_lng));
		CameraPosition cp = mapView.getMap().cameraPosition(bb);
		mapView.getMap().move(cp);
	}

	private YandexMarker getMarkerForId(String markerId) {
		if (markerId == null) return null;
		for (YandexMarker yandexMarker : markerArray) {
			if (yandexMarker.getId().equals(markerId)) {
				return yandexMarker;
			}
		}
		return null;
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onHeaderEvent(View sender) {
		Global.onHeaderEvent(this, sender);
	}

	//нотифікація про зміну даних
	private class DataSetChanged extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			DataBaseHelper.getInstance().get_MESSAGE_MAP(array);
			setMap();
		}
	}

	//подключение к сервису
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			MessagesService.LocalBinder binder = (MessagesService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

    //шедул можемо обновлять данні на карті
	private class UpdateData extends TimerTask {
		@Override
		public void run() {
			if (mService != null) {
				// запрос координат для карты
				mService.sendMessage(6);
			}
		}
	}

	//работа с маркером на карте
	private class YandexMarker {
		private final String id;
		private final PlacemarkMapObject mark;
		private PlacemarkMapObject titleMark;

		public String getId() { return id; }
		public Point getPoint() {
			return mark.getGeometry();
		}

		public YandexMarker(Tables.O_MESSAGE_MAP data) {
			id = UUID.randomUUID().toString();
			Point pos = new Point(data.N_LAT, data.N_LNG);
			mark = mapObjects.addPlacemark(pos);
			ImageProvider imageProvider = ImageProvider.fromResource(MessagesMapYandex.this, R.drawable.ic_user_on_map);
			mark.setIcon(imageProvider);
			// подпись создаём только если имя не нулл
			if (data.N_NAME != null) {
				TextView view = new TextView(MessagesMapYandex.this);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				view.setTextColor(Color.BLACK);
				@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
				String date = dateFormat.format(data.N_DATE);
				view.setText(data.N_NAME + " " + date);
				int p = (int)Global.dpToPx(5);
				view.setPadding(p, p, p, p);
				view.setBackgroundColor(Color.WHITE);

				ViewProvider textViewProvider = new ViewProvider(view);
				titleMark = mapObjects.addPlacemark(pos, textViewProvider);
				titleMark.setVisible(false);
				titleMark.setIconStyle(
						new IconStyle()
								.setAnchor(new PointF(0.1f, 1.5f))
								.setRotationType(RotationType.NO_ROTATION)
								.setZIndex(1f)
								.setScale(1f)

				);
				mark.setUserData(titleMark);
				mark.addTapListener(new MapObjectTapListener() {
					@Override
					public boolean onMapObjectTap(@NonNull MapObject mapObject, @NonNull Point point) {
						PlacemarkMapObject titleMark = (PlacemarkMapObject) mapObject.getUserData();
						if (titleMark != null) {
							titleMark.setVisible(!titleMark.isVisible());
						}
						return false;
					}
				});
			}
		}
		private void setPoint(Point pos) {
			mark.setGeometry(pos);
			if (titleMark != null) {
				titleMark.setGeometry(pos);
			}
		}
	}
}
