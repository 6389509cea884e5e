/*
 * Shows a Google map where the user places one draggable marker for a client address and saves
 * that position as the client's coordinates. onCreate reads the address, client and optional task
 * from the intent extras and closes at once if the address or client is missing. Once the map is
 * ready, a marker is placed at the stored coordinates when there are any, and a location listener
 * is added if permission is granted. The first location fix creates the marker if none exists;
 * otherwise it enables a button that moves the marker to that fix. Every marker placement goes
 * through OnMarkerDrag, which titles the marker by address lookup in the background, and
 * onClickSetCoords saves the marker position after a confirmation.
 */
package com.minedor.mobilesales.map.google;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ClientSetCoordsViewGoogle extends FragmentActivity implements GoogleMap.OnMyLocationChangeListener {
    /**
     * Address being edited; a zero N_LAT means no stored position, which decides both the initial
     * marker and whether the no-change preference applies.
     */
    private Tables.O_ADDRESS address = null;
    private GoogleMap map;
    /**
     * The single marker whose position is saved; stays null until stored coordinates or a location
     * fix create it, and is replaced, not moved, by the current-position button.
     */
    private Marker currentPosition;
    /**
     * Set from one location fix only, the first one that arrives after a marker exists; later
     * fixes never change it, so the button always jumps to that fix.
     */
    private Location mCurrentLocation;
    private ImageButton mCurrentPositionButton;
    /**
     * X coordinate of the last ACTION_DOWN, compared on ACTION_UP to detect a rightward swipe.
     */
    private float fromPosition;
    /**
     * Optional task; stays null when the intent carried none, and then no task is updated on save.
     */
    private Tables.O_TASK task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.client_set_coords_view_google);

        findViewById(R.id.header_holder).setBackgroundColor(Global.getThemeColor());
        findViewById(R.id.bottom_bar).setBackgroundColor(Global.getThemeColor());

        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_client_set_coords));

        mCurrentPositionButton = findViewById(R.id.current_position_button);
        // Kept hidden until onMyLocationChange has a fix to jump to.
        mCurrentPositionButton.setVisibility(View.GONE);

        address = DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, getIntent().getExtras().getBundle("address"));
        Tables.O_CLIENT client = DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("client"));

        this.task = DataBaseHelper.getInstance().bungleToClass(Tables.O_TASK.class, getIntent().getExtras().getBundle("task"));

        if (address != null && client != null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.google_map);

            // The map is null until this callback runs, so all map setup happens inside it.
            mapFragment.getMapAsync(googleMap -> {
                map = googleMap;
                map.getUiSettings ().setZoomControlsEnabled (true);
                // The map type is stored in preferences so the choice carries over; any type other
                // than normal checks the satellite radio.
                int mapType = Global.preferences.getInt("google_map_type", GoogleMap.MAP_TYPE_NORMAL);
                map.setMapType (mapType);
                if( mapType == GoogleMap.MAP_TYPE_NORMAL )
                    ((RadioButton) findViewById(R.id.radio_map_normal)).setChecked(true);
                else
                    ((RadioButton) findViewById(R.id.radio_map_sat)).setChecked(true);

                ((RadioGroup) findViewById(R.id.radio_group_map_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Any checked id other than the normal radio maps to satellite; the choice
                        // is saved and applied immediately.
                        int mapType =  (checkedId == R.id.radio_map_normal) ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE;
                        Global.preferences.edit().putInt("google_map_type", mapType).apply();
                        map.setMapType(mapType);
                    }
                });

                // A zero latitude means the address has no coordinates yet
                if (address.N_LAT != 0) {
                    currentPosition = map.addMarker(new MarkerOptions()
                            .position(new LatLng(address.N_LAT, address.N_LNG))
                            .icon(BitmapDescriptorFactory.defaultMarker())
                            .draggable(true)
                    );

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition.getPosition(), 16));
                    OnMarkerDrag onMarkerDrag = new OnMarkerDrag();
                    map.setOnMarkerDragListener(onMarkerDrag);
                    // Calling the drag-end handler directly starts the address lookup so the
                    // marker gets a title without being dragged.
                    onMarkerDrag.onMarkerDragEnd(currentPosition);
                }

                // Without granted permission the location layer and listener stay off, so a marker
                // exists only if stored coordinates did.
                PermissionHelper.checkMapPermission(this, grantResult -> {
                    if( grantResult == PackageManager.PERMISSION_GRANTED ) {
                        map.setMyLocationEnabled(true);
                        map.setOnMyLocationChangeListener(this);
                    }
                });

                // With the preference set and coordinates already stored, the button becomes
                // Cancel; onClickSetCoords makes the same test and just closes.
                if (Global.preferences.getBoolean("disable_change_coord", false) && address.N_LAT != 0)
                    ((Button) findViewById(R.id.client_set_coords_button)).setText(R.string.cancel);
            });
        } else {
            finish();
        }

    }

    @SuppressLint("StaticFieldLeak")
    private void setMarkerTitle(final Marker marker) {
        // Reverse-geocodes the marker position off the UI thread and shows the result as the
        // marker title.
        new AsyncTask<Void, Void, Void>() {
            private String address;
            private double lat = 0.0d;
            private double lng = 0.0d;

            protected void onPreExecute() {
                // Position is copied on the UI thread before the background step, which then works
                // only with these copies.
                lat = marker.getPosition().latitude;
                lng = marker.getPosition().longitude;
                super.onPreExecute();
            }

            protected Void doInBackground(Void... params) {
                Thread.currentThread().setName("Set marker title");
                address = Global.getAdress(lat, lng);
                return null;
            }

            protected void onPostExecute(Void nada) {
                // A null or empty lookup result leaves the marker title and info window unchanged.
                if (!Global.isEmpty(address)) {
                    marker.setTitle(address);
                    marker.showInfoWindow();
                }
                super.onPostExecute(nada);
            }
        }.execute();
    }

    public void onClickSetCoords(View v) {

        // Same test as the label change in onCreate: nothing is saved and the screen closes with
        // the back animation.
        if (Global.preferences.getBoolean("disable_change_coord", false) && address.N_LAT != 0) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }

        // No stored coordinates and no location fix yet, so there is nothing to save.
        if (currentPosition == null) {
            Global.showToast("Position is not defined");
            return;
        }

        (new QuestionDialog(this, R.string.alert_dialog_set_ccords, (dialog, which) -> {
            if (which == Dialog.BUTTON_POSITIVE) {
                Tables.O_CLIENT_UPDATE update = new Tables.O_CLIENT_UPDATE();
                update.N_CLIENTID = address.N_ID;
                update.N_LAT = currentPosition.getPosition().latitude;
                update.N_LNG = currentPosition.getPosition().longitude;

                DataBaseHelper.getInstance().save_CLIENT_UPDATE(update);

                // The task is updated only when one was passed in, with the value 7 and the task's
                // own client id.
                if(task!=null)
                    DataBaseHelper.getInstance().set_TASK_EXECUTE(task,7,task.N_CLIENTID);

                Intent intent = new Intent();
                // The caller gets the saved update back as extras, including the new latitude and
                // longitude.
                intent.putExtras(DataBaseHelper.getInstance().classToBungle(update));
                setResult(RESULT_OK, intent);

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        })).show();
    }

    @Override
    public void onMyLocationChange(Location location) {
        // First fix with no marker: the marker is created at the device position, zoomed to level
        // 16 and titled.
        if (currentPosition == null) {
            currentPosition = map.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.defaultMarker())
                    .draggable(true));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition.getPosition(), 16));

            OnMarkerDrag onMarkerDrag = new OnMarkerDrag();
            map.setOnMarkerDragListener(onMarkerDrag);
            onMarkerDrag.onMarkerDragEnd(currentPosition);
        } else if (mCurrentLocation == null) {

            mCurrentLocation = location;

            mCurrentPositionButton.setVisibility(View.VISIBLE);
            mCurrentPositionButton.setOnClickListener(v->{
                // The old marker is removed and a new one added, so the drag listener is set again
                // and the new marker is titled.
                if (mCurrentLocation != null && currentPosition != null) {
                    currentPosition.remove();
                    currentPosition = map.addMarker(new MarkerOptions()
                            .position(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()))
                            .icon(BitmapDescriptorFactory.defaultMarker())
                            .draggable(true));

                    OnMarkerDrag onMarkerDrag = new OnMarkerDrag();
                    map.setOnMarkerDragListener(onMarkerDrag);
                    onMarkerDrag.onMarkerDragEnd(currentPosition);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition.getPosition(), 16));
                }
            });
        }
    }

    /**
     * Drag handling for the marker: hides the title during a drag and looks up a new one when the
     * drag ends.
     */
    private class OnMarkerDrag implements GoogleMap.OnMarkerDragListener {
        @Override
        public void onMarkerDrag(Marker marker) {
            // Hides the old title while dragging; the title for the new spot is set on drag end.
            marker.hideInfoWindow();
        }

        @Override
        public void onMarkerDragEnd(Marker marker) {
            ClientSetCoordsViewGoogle.this.setMarkerTitle(marker);
        }

        @Override
        public void onMarkerDragStart(Marker marker) {

        }
    }

    // A rightward swipe is handled like a header tap
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fromPosition = event.getX();
                return super.dispatchTouchEvent(event);
            case MotionEvent.ACTION_UP:
                float toPosition = event.getX();
                // Example: down at x=100 with an offset of 50 triggers the header action only if
                // the finger lifts right of x=150, and the event is then consumed.
                if (fromPosition + Global.getOffsetForSwaping() < toPosition) {
                    Global.onHeaderEvent(this);
                    return true;
                }
            // ACTION_UP without a long enough rightward move falls through to here and is
            // dispatched normally.
            default:
                return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the reverse slide animation and no result set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Header click handler, passed on to the shared header logic together with the clicked view.
     */
    public void onHeaderEvent(View v) {
        Global.onHeaderEvent(this, v);
    }
}
