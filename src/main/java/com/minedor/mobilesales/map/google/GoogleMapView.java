/*
 * Shows one day of sales activity on a Google map: client markers for a week day, order markers
 * for the selected date, and the recorded GPS track as a blue polyline with start and end markers,
 * along with the total distance and the track's time span. The map fragment's async callback sets
 * up the map type, camera, date label and the three lists, then calls setMap and setTrackTime.
 * Picking a date in the dialog runs both again for that day. While Global.isOperationTime holds, a
 * timer started in onResume and cancelled in onPause extends the shared polyline every five
 * seconds on the main thread, using TrackService's latest fix.
 */
package com.minedor.mobilesales.map.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleMapView extends FragmentActivity implements ModernDatePickerDialog.OnDateSetListener {

    /**
     * onActivityResult finishes this activity whenever a result arrives with this request code.
     */
    private static final int REQUEST_CODE = 291;

    /**
     * Null until the map fragment's async callback delivers it; setMap is only reached after that
     * callback has run.
     */
    private GoogleMap map;
    private RelativeLayout mapHolder;
    private TextView trackTimeView;
    /**
     * Polyline drawn by the latest setMap; DrawTrack reads it and appends to it, and does nothing
     * while it is still null.
     */
    private Polyline track;
    /**
     * Created in onResume and cancelled and cleared in onPause, so the redraw task does not run
     * while the activity is paused.
     */
    private Timer timer;

    /**
     * The three lists are allocated in the map callback and handed to DataBaseHelper queries in
     * setMap, which fill them for the selected day.
     */
    private ArrayList<Tables.O_CLIENT> clientsArray = null;
    private ArrayList<Tables.O_DOCUMENT> orderArray = null;
    private ArrayList<Tables.T_COORDS> coordsArray = null;

    private Button selectDayButton = null;
    private TextView distanceText = null;

    /**
     * The selected day as epoch millis, starting at Global's current time; onDateSet replaces it
     * with local midnight of the picked date, and the queries, track time and PDF all use it.
     */
    private long timeInMillis = Global.getCurrentTimeLongWithDemo();

    /**
     * X position at ACTION_DOWN, compared with the X position at ACTION_UP to detect a
     * left-to-right swipe.
     */
    private float fromPosition;

    @Override
    public View onCreateView(@NonNull View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this call has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.google_map_view);

        findViewById(R.id.header_holder).setBackgroundColor(Global.getThemeColor());
        findViewById(R.id.bottom_bar).setBackgroundColor(Global.getThemeColor());

        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_map));

        selectDayButton = findViewById(R.id.yandex_map_view_select_day_button);
        distanceText = findViewById(R.id.yandex_map_view_distance);
        trackTimeView = findViewById(R.id.track_time_view);

        mapHolder = findViewById(R.id.map_holder);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map))
                .getMapAsync(googleMap -> {

                    map = googleMap;

                    // The my-location layer is enabled only after the permission callback reports
                    // that permission was granted.
                    PermissionHelper.checkLocationPermission(this, i -> {
                        if (i == PackageManager.PERMISSION_GRANTED) {
                            map.setMyLocationEnabled(true);
                        }
                    });

                    map.getUiSettings().setZoomControlsEnabled(true);

                    // The stored type is applied as is; any value other than normal checks the
                    // satellite radio button.
                    int mapType = Global.preferences.getInt("google_map_type", GoogleMap.MAP_TYPE_NORMAL);

                    map.setMapType(mapType);

                    if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
                        ((RadioButton) findViewById(R.id.radio_map_normal)).setChecked(true);
                    } else {
                        ((RadioButton) findViewById(R.id.radio_map_sat)).setChecked(true);
                    }

                    ((RadioGroup) findViewById(R.id.radio_group_map_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            int newType;

                            // Any checked id other than the normal button maps to satellite.
                            switch (checkedId){
                                case R.id.radio_map_normal:
                                    newType = GoogleMap.MAP_TYPE_NORMAL;
                                    break;
                                default:
                                    newType = GoogleMap.MAP_TYPE_SATELLITE;
                                    break;
                            }

                            // Persisted so that the next opening restores this type at the
                            // preference read above.
                            Global.preferences.edit().putInt("google_map_type",newType).apply();

                            map.setMapType(newType);

                        }
                    });

                    // TrackService's last fix; a zero means no fix yet, and each coordinate falls
                    // back to its fixed default on its own.
                    double lat = TrackService.lastLAT;
                    double lng = TrackService.lastLNG;

                    if(lat == 0) {
                        lat = 48.420280;
                    }

                    if (lng == 0) {
                        lng = 35.009038;
                    }

                    LatLng kerchMarker = new LatLng(lat, lng);
                    // Initial centre only; setMap later fits the camera to the data's bounds when
                    // there is any.
                    map.moveCamera(CameraUpdateFactory.newLatLng(kerchMarker));

                    selectDayButton.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(timeInMillis)));

                    clientsArray = new ArrayList<>();
                    orderArray = new ArrayList<>();
                    coordsArray = new ArrayList<>();

                    // Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7. Subtracting 1
                    // and turning 0 into 7 gives Monday 1 through Sunday 7. For example, Sunday
                    // gives 1, then 0, then 7, and Wednesday gives 4, then 3.
                    int systemWeekDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    if (systemWeekDay == 0) {
                        systemWeekDay = 7;
                    }

                    // setMap clears the map and adds the polyline before setTrackTime and
                    // DrawTrack read data for the same day.
                    setMap(systemWeekDay);

                    setTrackTime();

                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Global.isOperationTime()) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new GoogleMapView.DrawTrack(), 0, 5 * 1000);

        }
    }

    @Override
    protected void onPause() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @SuppressLint("SetTextI18n")
    private void setMap(int systemWeekDay) {

        // Removes every marker and the old polyline; track keeps pointing at the removed line
        // until it is reassigned below.
        map.clear();

        DataBaseHelper.getInstance().get_CLIENTS_FOR_MAP(systemWeekDay, clientsArray);

        DataBaseHelper.getInstance().get_ORDERS_PER_DAY(timeInMillis, timeInMillis, orderArray, 0);

        DataBaseHelper.getInstance().get_COORDS_FOR_MAP(coordsArray, timeInMillis);

        // Bounds start at opposite extremes so the first point sets both limits. -Double.MAX_VALUE
        // is used because Double.MIN_VALUE is the smallest positive double, not the most negative
        // one.
        double min_LAT = Double.MAX_VALUE;
        double max_LAT = -Double.MAX_VALUE;
        double min_LNG = Double.MAX_VALUE;
        double max_LNG = -Double.MAX_VALUE;

        // Computed from coordsArray as just filled, so it must follow the coords query.
        double distansMetters = getTrackDistanseInMetters();

        if (distansMetters == 0) {
            distanceText.setVisibility(View.INVISIBLE);
        } else {
            distanceText.setVisibility(View.VISIBLE);
            // Rounds to whole kilometres. For example, 12600 m gives 12.6, shown as 13. Any
            // nonzero distance under 500 m shows 0 km while the label stays visible.
            distanceText.setText(Math.round(distansMetters / 1000) + Global.getResourceString(R.string.km));
        }

        boolean isCoordsEnabled = false;

        for (Tables.O_CLIENT client : clientsArray) {

            // A zero in either coordinate counts as no location, so the client gets no marker and
            // does not widen the bounds.
            if(client.N_LAT != 0 && client.N_LNG != 0) {

                LatLng marker = new LatLng(client.N_LAT, client.N_LNG);

                map.addMarker(new MarkerOptions()
                        .position(marker)
                        .title(client.N_NAME)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_shop)));

                max_LAT = Math.max(client.N_LAT, max_LAT);
                min_LAT = Math.min(client.N_LAT, min_LAT);

                max_LNG = Math.max(client.N_LNG, max_LNG);
                min_LNG = Math.min(client.N_LNG, min_LNG);

                isCoordsEnabled = true;

            }

        }

        for (Tables.O_DOCUMENT order : orderArray) {

            // Orders follow the same zero rule as clients, and their markers also carry the
            // address as a snippet.
            if(order.N_LAT != 0 && order.N_LNG != 0) {

                LatLng marker = new LatLng(order.N_LAT, order.N_LNG);

                map.addMarker(new MarkerOptions()
                        .position(marker)
                        .snippet(order.N_ADDRESS)
                        .title(order.N_PARENTNAME)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_order)));

                max_LAT = Math.max(order.N_LAT, max_LAT);
                min_LAT = Math.min(order.N_LAT, min_LAT);

                max_LNG = Math.max(order.N_LNG, max_LNG);
                min_LNG = Math.min(order.N_LNG, min_LNG);

                isCoordsEnabled = true;

            }

        }

        // Straight, non-geodesic segments, 5 pixels wide.
        PolylineOptions rectOptions = new PolylineOptions()
                .width(5)
                .color(Color.BLUE)
                .geodesic(false);

        // Track points are added without the zero check applied to markers, and each one widens
        // the bounds.
        if (coordsArray.size() > 0) {

            for (Tables.T_COORDS coord : coordsArray) {

                rectOptions.add(new LatLng(coord.N_LAT, coord.N_LNG));

                max_LAT = Math.max(coord.N_LAT, max_LAT);
                min_LAT = Math.min(coord.N_LAT, min_LAT);

                max_LNG = Math.max(coord.N_LNG, max_LNG);
                min_LNG = Math.min(coord.N_LNG, min_LNG);

                isCoordsEnabled = true;

            }
        }

        // The polyline is added even when it has no points, so track is non-null after any setMap
        // and DrawTrack can append to it.
        track = map.addPolyline(rectOptions);
        List<LatLng> drawCoords = track.getPoints();

        // Start and end markers are added only when the track has at least two points.
        if(drawCoords.size() > 1){

            map.addMarker(new MarkerOptions()
                    .position(drawCoords.get(0))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_start_point)));

            map.addMarker(new MarkerOptions()
                    .position(drawCoords.get(drawCoords.size()-1))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_end_point)));

        }


        // With no point at all, an error sound and toast are played and the camera stays where it
        // was.
        if (!isCoordsEnabled) {

            Global.playError();

            Global.showToast(R.string.toast_no_coord_map_view);
        } else if (isCoordsEnabled) {

            LatLng min = new LatLng(min_LAT, min_LNG);
            LatLng max = new LatLng(max_LAT, max_LNG);

            LatLngBounds bounds = new LatLngBounds(min, max);

            // newLatLngBounds needs the map view to have a size. Posting to mapHolder defers the
            // move until after layout, and an IllegalStateException, if one still occurs, is only
            // logged. The padding is 30 pixels. A single point gives bounds where min equals max.
            mapHolder.post(() -> {

                 try {

                     map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));

                 } catch (IllegalStateException e) {

                     e.printStackTrace();

                 }

                PermissionHelper.checkLocationPermission(this, i -> {
                    if (i == PackageManager.PERMISSION_GRANTED) {
                        map.setMyLocationEnabled(true);
                    }
                });

            });

        }

    }

    /**
     * Opens the picker at the currently selected date; because this activity is the listener, the
     * choice arrives in onDateSet.
     */
    public void onClickMapViewDate(View view) {

        GregorianCalendar greqrianCalendar = new GregorianCalendar();
        greqrianCalendar.setTimeInMillis(timeInMillis);

        new ModernDatePickerDialog(this,
                this,
                greqrianCalendar.get(Calendar.YEAR),
                greqrianCalendar.get(Calendar.MONTH),
                greqrianCalendar.get(Calendar.DAY_OF_MONTH)
        )
                .show();

    }

    /**
     * Sums the distances between consecutive track points, for example d(A,B)+d(B,C) for points A,
     * B and C. Fewer than two points yields 0, which hides the distance label in setMap.
     */
    private double getTrackDistanseInMetters() {

        double distansMetters = 0;

        for (int i = 1; i < coordsArray.size(); i++) {

            double distansInside = DataBaseHelper.getInstance().distanseBetweenCoords(
                    coordsArray.get(i - 1).N_LAT,
                    coordsArray.get(i - 1).N_LNG,
                    coordsArray.get(i).N_LAT,
                    coordsArray.get(i).N_LNG
            );

            distansMetters += distansInside;

        }

        return distansMetters;
    }

    public void onClickMakeUpload(View view) {

        // The negative button does nothing. The positive button sets the last coords time to the
        // start of the selected day, sets no_need_check_coords_time, and toasts the date from the
        // button.
        new QuestionDialog(this, R.string.alert_dialog_make_coords_upload, (arg0, button) -> {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            break;

                        case DialogInterface.BUTTON_POSITIVE:

                            Global.set_LAST_TIME_COORDS(Global.beginOfDay(timeInMillis));

                            Global.no_need_check_coords_time = true;

                            Global.showToast(Global.getResourceString(R.string.toast_coodrs_reset) + " " + selectDayButton.getText());

                            break;

                        default:
                            break;
                    }
                })
                .show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_CODE) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both start and end are needed; if either is null the label is removed from layout with GONE.
     */
    private void setTrackTime() {

        Calendar trackStart = DataBaseHelper.getInstance().get_TRACK_START_TIME(timeInMillis);
        Calendar trackEnd = DataBaseHelper.getInstance().get_TRACK_END_TIME(timeInMillis);

        if (trackStart != null && trackEnd != null) {
            trackTimeView.setVisibility(View.VISIBLE);

            String trackTimeString = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(trackStart.getTime()) + " - " +
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(trackEnd.getTime());
            trackTimeView.setText(trackTimeString);

        } else {
            trackTimeView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                fromPosition = ev.getX();

                break;
            }

            case MotionEvent.ACTION_UP: {

                float toPosition = ev.getX();

                // Handling for left to right swipe.
                if (fromPosition + Global.getOffsetForSwaping() < toPosition) {
                    Global.onHeaderEvent(this);

                    return true;
                }

                break;
            }

            default:
                break;

        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back finishes with the reverse slide, mirroring the entry animation set in onCreate.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onHeaderEvent(View view) {
        Global.onHeaderEvent(this, view);
    }

    public void onClickPDFView(View view) {

        // The document only carries type 11 and the selected date to the PDF screen, bundled
        // through classToBungle.
        Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();

        document.N_DOCUMENT_TYPE = 11;

        document.N_DATE = timeInMillis;

        // PDFRender is used from Lollipop onward and PDFViewer on older systems.
        Intent myIntent = new Intent(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? PDFRender.class : PDFViewer.class);
        myIntent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));

        startActivity(myIntent);

    }

    @Override
    public void onDateSet(ModernDatePickerDialog view, int year, int month, int dayOfMonth) {

        // The picker's month is passed straight through, zero-based as Calendar expects; the
        // result is local midnight of that date.
        GregorianCalendar selectedCalendar = new GregorianCalendar(year, month, dayOfMonth);

        timeInMillis = selectedCalendar.getTimeInMillis();

        selectDayButton.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(selectedCalendar.getTime()));

        // Same Monday 1 through Sunday 7 mapping as in onCreate, here taken from the picked date
        // rather than today.
        int systemSelectedWeekDay = selectedCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        if (systemSelectedWeekDay == 0) {
            systemSelectedWeekDay = 7;
        }

        setMap(systemSelectedWeekDay);

        setTrackTime();

    }

    /**
     * Runs on the timer's background thread; map objects are touched only inside the main-looper
     * post.
     */
    private class DrawTrack extends TimerTask {

        @Override
        public void run() {

            // Once operation time ends, the timer stops itself and no further redraws are posted.
            if (!Global.isOperationTime()) {
                timer.cancel();
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                if(track == null){
                    return;
                }

                List<LatLng> drawCoords = track.getPoints();

                double lastTrackEndLAT = 0;
                double lastTrackEndLNG = 0;

                // An empty track leaves the end at 0,0, so the distance to the current fix is
                // normally far beyond the 300 limit and nothing is appended.
                if (drawCoords.size() > 0) {
                    lastTrackEndLAT = drawCoords.get(drawCoords.size() - 1).latitude;
                    lastTrackEndLNG = drawCoords.get(drawCoords.size() - 1).longitude;
                }

                // The track is extended live only when the selected day is today.
                if (Global.beginOfDay(timeInMillis) == Global.beginOfDay(Calendar.getInstance().getTimeInMillis())) {

                    double distance = DataBaseHelper.getInstance().distanseBetweenCoords(
                            TrackService.lastLAT,
                            TrackService.lastLNG,
                            lastTrackEndLAT, lastTrackEndLNG);

                    // The fix is appended only when it lies from 30 to under 300 from the last
                    // drawn point. For example, 120 is added and 450 is not. Appended points do
                    // not enter coordsArray, so the distance label is not changed.
                    if (distance >= 30 && distance < 300) {

                        drawCoords.add(new LatLng(TrackService.lastLAT, TrackService.lastLNG));
                        // getPoints returns a snapshot list, so setPoints is needed to apply the
                        // added point.
                        track.setPoints(drawCoords);

                    }

                }

                // Refreshes the time label on every tick, whatever day is selected.
                setTrackTime();

            });

        }
    }

}
