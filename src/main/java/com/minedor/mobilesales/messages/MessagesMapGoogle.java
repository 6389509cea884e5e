package com.minedor.mobilesales.messages;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

//агенты на карте Google (двойник MessagesMapYandex)
public class MessagesMapGoogle extends FragmentActivity {
	private GoogleMap map;
	private final ArrayList<Tables.O_MESSAGE_MAP> array = new ArrayList<>();
	private final HashMap<String, Marker> markers = new HashMap<>();

	private Timer updateTimer;
	private MessagesService mService;
	private boolean mBound = false;
	private final DataSetChanged dataSetChanged = new DataSetChanged();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		setContentView(R.layout.google_map_view_messages);
		findViewById(R.id.header_holder).setBackgroundColor(Global.getThemeColor());
		TextView title = findViewById(R.id.title);
		title.setText(Global.getResourceString(R.string.header_map));

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(googleMap -> {
			map = googleMap;
			map.getUiSettings().setZoomControlsEnabled(true);
			map.setMapType(Global.preferences.getInt("google_map_type", GoogleMap.MAP_TYPE_NORMAL));

			// стартовая позиция по умолчанию, если координаты ещё неизвестны
			double p_Lat = TrackService.lastLAT != 0 ? TrackService.lastLAT : 48.420280;
			double p_Lng = TrackService.lastLNG != 0 ? TrackService.lastLNG : 35.009038;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(p_Lat, p_Lng), 14));

			setMap();
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		//регаємо нотифікацію на зміну даних
		registerReceiver(dataSetChanged, new IntentFilter(MessagesService.BROADCAST_DATASET_CHANGED));

		//прив'язуємо сервіс
		bindService(new Intent(this, MessagesService.class), mConnection, Context.BIND_AUTO_CREATE);

		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateData(), 1000L, 120000L);
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(dataSetChanged);

		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}

		if (mBound) {
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}

	//відображаємо дані на карті
	private void setMap() {
		if (map == null) return;

		boolean newMarker = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

		for (Tables.O_MESSAGE_MAP data : array) {
			LatLng pos = new LatLng(data.N_LAT, data.N_LNG);
			String title = data.N_NAME == null ? null : data.N_NAME + " " + dateFormat.format(data.N_DATE);
			Marker mark = markers.get(data.N_ID);
			if (mark == null) {
				mark = map.addMarker(new MarkerOptions()
						.position(pos)
						.title(title)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_user_on_map)));
				markers.put(data.N_ID, mark);
				newMarker = true;
			} else {
				mark.setPosition(pos);
				mark.setTitle(title);
			}
		}

		if (newMarker) setZoomSpan();
	}

	private void setZoomSpan() {
		double max_lat = -Double.MAX_VALUE;
		double min_lat = Double.MAX_VALUE;
		double max_lng = -Double.MAX_VALUE;
		double min_lng = Double.MAX_VALUE;
		for (Marker marker : markers.values()) {
			LatLng p = marker.getPosition();
			max_lat = Math.max(p.latitude, max_lat);
			min_lat = Math.min(p.latitude, min_lat);
			max_lng = Math.max(p.longitude, max_lng);
			min_lng = Math.min(p.longitude, min_lng);
		}
		LatLngBounds bounds = new LatLngBounds(new LatLng(min_lat, min_lng), new LatLng(max_lat, max_lng));
		try {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
		} catch (IllegalStateException e) {
			// карта ещё не разложена
			map.moveCamera(CameraUpdateFactory.newLatLng(bounds.getCenter()));
		}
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
			mService = ((MessagesService.LocalBinder) service).getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mService = null;
		}
	};

	//шедул можемо обновлять данні на карті
	private class UpdateData extends TimerTask {
		@Override
		public void run() {
			MessagesService service = mService;
			if (service != null) {
				// запрос координат для карты
				service.sendMessage(6);
			}
		}
	}
}
