/*
 * Lets the user pick map coordinates for a client address and store them as a pending client
 * update. onCreate reads the address, the client and an optional task from the intent bundles. It
 * then drops a draggable placemark at the address's saved position or, when that latitude is zero,
 * waits for one high-accuracy location fix and drops it there. The single placemark in
 * mySniperMark is the shared state: addSniper replaces it, and onClickSetCoords reads its possibly
 * dragged position after a confirmation dialog and returns the saved update as the activity
 * result.
 */
package com.minedor.mobilesales.map.yandex;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

public class ClientSetCoordsViewYandex extends ActivityBack
{
    /**
     * Optional; when present it is marked executed once coordinates are saved.
     */
    private Tables.O_TASK task;
    private Tables.O_ADDRESS address;
    /**
     * The only draggable marker; it stays null until addSniper runs, which on the location branch
     * happens only when the fix arrives.
     */
    private PlacemarkMapObject mySniperMark;
    private MapObjectCollection mapObjects;

    private MapView mapView;
    private PopupWait popupWait;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature has to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        super.onCreate(savedInstanceState);

        // Перед инициализацией View
        MapKitFactory.initialize(this);

        setContentView(R.layout.client_set_coords_view_yandex);

        TextView title = findViewById(R.id.title);
        title.setText(Global.getResourceString(R.string.header_client_set_coords));

        // Each bundle extra is turned back into a table object; the address and client are
        // required, the task may be absent.
        address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class,          getIntent().getExtras().getBundle("address"));
        Tables.O_CLIENT client = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("client"));
        task          = (Tables.O_TASK) DataBaseHelper.getInstance().bungleToClass(Tables.O_TASK.class,    getIntent().getExtras().getBundle("task"));

        // Without an address or client there is nothing to position, so the screen closes before
        // the map is touched.
        if(address == null || client == null)
        {
            finish();
            return;
        }

        mapView = findViewById(R.id.client_set_coords_yandex_map);

        mapObjects = mapView.getMap().getMapObjects().addCollection();

        // A latitude of zero counts as no coordinates yet; a stored latitude of 0.0 takes the
        // location branch even if a longitude is set.
        if(address.N_LAT != 0)
        {
            addSniper((float)address.N_LAT, (float)address.N_LNG);
        }
        else
        {
            // The wait popup covers the map until the fix arrives and is dismissed in the
            // callback.
            popupWait = new PopupWait(this);
            popupWait.showFrontOf(mapView);

            FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationRequest.setFastestInterval(0);
            // An interval of 1 ms and a fastest interval of 0 ask for a fix as soon as possible,
            // and one update ends the request after the first result, so the callback runs once.
            locationRequest.setNumUpdates(1);

            // In onCreate, Looper.myLooper() is the main thread's looper, so the callback runs on
            // the UI thread and may touch the map directly.
            mFusedLocationClient.requestLocationUpdates(locationRequest , new MyLocationController(), Looper.myLooper());
        }
    }

    /**
     * Handles the single location fix: it closes the wait popup and places the marker at the
     * reported position.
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

            addSniper(location.getLatitude(), location.getLongitude());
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

    public void onClickSetCoords(View view)
    {
        // When the disable_change_coord preference is on and the address already has a latitude,
        // the screen just closes without a result, so stored coordinates are not overwritten.
        if(Global.preferences.getBoolean("disable_change_coord", false) && address.N_LAT != 0)
        {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }

        // Tapping before the location fix arrives does nothing, since there is no marker to read
        // yet.
        if(mySniperMark == null) return;

        new QuestionDialog(this, R.string.alert_dialog_set_ccords,
            (dialog, which) ->
            {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    Tables.O_CLIENT_UPDATE client_update = new Tables.O_CLIENT_UPDATE();
                    // The address's N_ID is what goes into N_CLIENTID.
                    client_update.N_CLIENTID = address.N_ID;
                    // The geometry is read at confirmation time, so it reflects wherever the user
                    // dragged the marker.
                    client_update.N_LAT      = mySniperMark.getGeometry().getLatitude();
                    client_update.N_LNG      = mySniperMark.getGeometry().getLongitude();

                    DataBaseHelper.getInstance().save_CLIENT_UPDATE(client_update);

                    // Only a task passed in by the caller is marked, using the fixed code 7 and
                    // the task's own client id.
                    if(task != null) DataBaseHelper.getInstance().set_TASK_EXECUTE(task, 7, task.N_CLIENTID);

                    Intent returnIntent = new Intent();
                    // The caller receives the saved update as extras along with RESULT_OK.
                    returnIntent.putExtras(DataBaseHelper.getInstance().classToBungle(client_update));
                    setResult(RESULT_OK,returnIntent);
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            })
            .show();
    }

// ======================================================================================================
// SNIPER_MARK_SET_COORDS
//
    private void addSniper(double _Lat, double _Lng)
    {
        // Removing the old marker first keeps at most one placemark in the collection.
        if(mySniperMark != null)
        {
            mapObjects.remove(mySniperMark);
        }

        Point point   = new Point(_Lat, _Lng);

        mySniperMark = mapObjects.addPlacemark(point);

        mySniperMark.setOpacity(1);
        mySniperMark.setIcon(ImageProvider.fromResource(this, R.drawable.ic_shop_sniper));

        // Dragging is how the user adjusts the position that onClickSetCoords saves.
        mySniperMark.setDraggable(true);

        // Zoom 17 with a zero-length animation jumps the camera straight to the marker.
        mapView.getMap().move(
                new CameraPosition(point, 17, 0, 0),
                new Animation(Animation.Type.LINEAR, 0.0f),
                null);
    }
}
