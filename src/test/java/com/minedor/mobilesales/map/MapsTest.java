package com.minedor.mobilesales.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.map.google.ClientSetCoordsViewGoogle;
import com.minedor.mobilesales.map.google.GoogleMapView;
import com.minedor.mobilesales.map.yandex.ClientSetCoordsViewYandex;
import com.minedor.mobilesales.map.yandex.YandexMapView;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectVisitor;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** GPS track, the map screen (Yandex and Google) and setting a client's coordinates on the map. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private static final double D = 1e-4;

    private final Application context = RuntimeEnvironment.getApplication();
    private final DataBaseHelper db = DataBaseHelper.getInstance();
    private LocationManager lm;

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        lm = (LocationManager) context.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // AsyncTasks that would go out to the network (TrackService's time servers, the geocoder) are not run
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        db.close();
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix of the GPS receiver, 20 s after the one before (the listeners ask for one each few seconds). */
    private void gpsFix(double lat, double lng, float accuracy, long time) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        idle();
    }

    private Tables.T_CLIENT client(double lat, double lng) {
        Tables.T_CLIENT client = new Tables.T_CLIENT();
        client.N_ID = "C1";
        client.N_PARENTID = "P1";
        client.N_NAME = "Shop One";
        client.N_DAYS_OF_WEEK = "000000000000000000000";
        client.N_LAT = lat;
        client.N_LNG = lng;
        client.N_APPROVED = true;
        db.insertValues(client);
        return client;
    }

    /** Today's order at 48.45/35.05 and today's track of three fixes going north-east from 48.42/35.01. */
    private void daysOrderAndTrack() {
        client(0, 0);
        Tables.T_ORDER_TITLE order = new Tables.T_ORDER_TITLE();
        order.N_ID = "O1";
        order.N_CLIENTID = "C1";
        order.N_PARENTID = "P1";
        order.N_DATE = System.currentTimeMillis();
        order.N_SUM = 120;
        order.N_LAT = 48.45;
        order.N_LNG = 35.05;
        db.insertValues(order);
        for (int i = 0; i < 3; i++) {
            Tables.T_COORDS coords = new Tables.T_COORDS();
            coords.N_LAT = 48.42 + i * 0.002;
            coords.N_LNG = 35.01 + i * 0.002;
            coords.N_ACC = 10;
            coords.N_DATE = System.currentTimeMillis() - (3 - i) * 60000L;
            db.save_COORDS(coords);
        }
    }

    /** The map tile of MainFrame (273): the screen of the map chosen in the settings. */
    private Intent mapTileIntent(String usesMap) {
        Global.preferences.edit().putString("uses_map_library", usesMap).commit();
        Class<?> screen = Global.getUsesMapId() == 0 ? YandexMapView.class : GoogleMapView.class;
        return new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** The way EditClientView opens the screen that sets the client's coordinates. */
    private Intent setCoordsIntent(Class<?> screen, Tables.T_CLIENT client) {
        Tables.O_ADDRESS address = new Tables.O_ADDRESS();
        address.N_ID = client.N_ID;
        address.N_PARENTID = client.N_PARENTID;
        address.N_NAME = client.N_NAME;
        address.N_LAT = (float) client.N_LAT;
        address.N_LNG = (float) client.N_LNG;
        Bundle bundle = new Bundle();
        bundle.putBundle("client", db.classToBungle(client));
        bundle.putBundle("address", db.classToBungle(address));
        return new Intent(context, screen).putExtras(bundle);
    }

    private static List<PlacemarkMapObject> placemarks(MapView mapView, List<PolylineMapObject> polylines) {
        List<PlacemarkMapObject> placemarks = new ArrayList<>();
        mapView.getMap().getMapObjects().traverse(new MapObjectVisitor() {
            @Override
            public void onPlacemarkVisited(PlacemarkMapObject placemark) {
                placemarks.add(placemark);
            }

            @Override
            public void onPolylineVisited(PolylineMapObject polyline) {
                polylines.add(polyline);
            }

            @Override
            public boolean onCollectionVisitStart(MapObjectCollection collection) {
                return true;
            }

            @Override
            public void onCollectionVisitEnd(MapObjectCollection collection) {
            }
        });
        return placemarks;
    }

    private static GoogleMap googleMap(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private Tables.T_CLIENT clientUpdate() {
        ArrayList<Tables.T_CLIENT> updates = new ArrayList<>();
        db.get_CLIENT_UPDATES(updates);
        return updates.isEmpty() ? null : updates.get(0);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        idle();
    }

    // ------------------------------------------------------------------ track

    @Test
    public void trackServiceRecordsFixesAndSkipsAnInaccurateOne() throws Exception {
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
        long now = System.currentTimeMillis();

        gpsFix(48.42, 35.01, 10, now - 60000);
        gpsFix(48.52, 35.01, 6000, now - 40000); // 11 km away, but worse than the 5 km the code accepts
        gpsFix(48.53, 35.01, 12, now - 20000);
        CountDownLatch saved = new CountDownLatch(1);
        new QueryExecutor(saved::countDown).execute(); // after the inserts queued before it
        assertTrue(saved.await(5, TimeUnit.SECONDS));

        ArrayList<Tables.T_COORDS> coords = new ArrayList<>();
        db.get_COORDS_FOR_GPS_INFO(coords);
        assertEquals(2, coords.size());
        assertEquals(48.42, coords.get(0).N_LAT, D);
        assertEquals(10, coords.get(0).N_ACC, 0);
        assertEquals(48.53, coords.get(1).N_LAT, D);
        service.destroy();
    }

    // ------------------------------------------------------------------ map screen

    @Test
    public void yandexMapShowsTheDaysOrderTrackAndWhereTheAgentIs() {
        daysOrderAndTrack();
        YandexMapView activity = Robolectric.buildActivity(YandexMapView.class, mapTileIntent("0")).setup().get();
        idle();
        MapView mapView = activity.findViewById(R.id.yandex_map);

        List<PolylineMapObject> polylines = new ArrayList<>();
        List<PlacemarkMapObject> placemarks = placemarks(mapView, polylines);
        assertEquals(2, placemarks.size()); // the order and its label
        assertEquals("ic_order", placemarks.get(0).getIcon().getId());
        assertEquals(48.45, placemarks.get(0).getGeometry().getLatitude(), D);
        assertEquals("Shop One 120.0", ((TextView) placemarks.get(1).getView().getView()).getText().toString());
        assertEquals(1, polylines.size());
        List<Point> track = polylines.get(0).getGeometry().getPoints();
        assertEquals(3, track.size());
        assertEquals(48.424, track.get(2).getLatitude(), D);
        Point centre = mapView.getMap().getCameraPosition().getTarget(); // all of it in view
        assertEquals((48.42 + 48.45) / 2, centre.getLatitude(), D);
        assertEquals((35.01 + 35.05) / 2, centre.getLongitude(), D);

        gpsFix(48.43, 35.02, 8, System.currentTimeMillis());
        placemarks = placemarks(mapView, new ArrayList<>());
        assertEquals(3, placemarks.size());
        assertEquals("ic_user_on_map", placemarks.get(2).getIcon().getId());
        assertEquals(35.02, placemarks.get(2).getGeometry().getLongitude(), D);
    }

    @Test
    public void googleMapShowsTheDaysOrderAndTrack() {
        daysOrderAndTrack();
        ActivityController<GoogleMapView> controller = Robolectric.buildActivity(GoogleMapView.class, mapTileIntent("1")).setup();
        idle();
        GoogleMap map = googleMap(controller.get());

        List<Marker> markers = map.getMarkers();
        assertEquals(3, markers.size()); // the order, the start and the end of the track
        assertEquals("Shop One", markers.get(0).getTitle());
        assertEquals(R.drawable.ic_order, markers.get(0).getIcon().getResourceId());
        assertEquals(R.drawable.ic_start_point, markers.get(1).getIcon().getResourceId());
        assertEquals(48.42, markers.get(1).getPosition().latitude, D);
        assertEquals(R.drawable.ic_end_point, markers.get(2).getIcon().getResourceId());
        assertEquals(48.424, markers.get(2).getPosition().latitude, D);
        List<Polyline> polylines = map.getPolylines();
        assertEquals(1, polylines.size());
        assertEquals(3, polylines.get(0).getPoints().size());
        LatLng centre = map.getCameraPosition().target;
        assertEquals((48.42 + 48.45) / 2, centre.latitude, D);
        assertEquals((35.01 + 35.05) / 2, centre.longitude, D);
        controller.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ client's coordinates

    @Test
    public void clientPlacedOnTheYandexMapWhereTheAgentIsIsSavedForUpload() {
        Tables.T_CLIENT client = client(0, 0);
        Activity activity = Robolectric.buildActivity(ClientSetCoordsViewYandex.class,
                setCoordsIntent(ClientSetCoordsViewYandex.class, client)).setup().get();
        MapView mapView = activity.findViewById(R.id.client_set_coords_yandex_map);
        assertTrue(placemarks(mapView, new ArrayList<>()).isEmpty());

        gpsFix(48.50, 35.10, 8, System.currentTimeMillis()); // the client has no coordinates: the agent's place is taken
        List<PlacemarkMapObject> placemarks = placemarks(mapView, new ArrayList<>());
        assertEquals(1, placemarks.size());
        assertEquals(48.50, mapView.getMap().getCameraPosition().getTarget().getLatitude(), D);
        placemarks.get(0).setGeometry(new Point(48.51, 35.11)); // the agent drags it to the door

        activity.findViewById(R.id.client_set_coords_button).performClick();
        idle();
        confirm();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Tables.T_CLIENT update = clientUpdate();
        assertEquals("C1", update.N_ID);
        assertTrue(update.N_CHANGED);
        assertEquals(48.51, update.N_LAT, D);
        assertEquals(35.11, update.N_LNG, D);
    }

    @Test
    public void clientMarkerDraggedOnTheGoogleMapIsSavedForUpload() {
        Tables.T_CLIENT client = client(48.50, 35.10);
        FragmentActivity activity = Robolectric.buildActivity(ClientSetCoordsViewGoogle.class,
                setCoordsIntent(ClientSetCoordsViewGoogle.class, client)).setup().get();
        idle();
        GoogleMap map = googleMap(activity);
        Marker marker = map.getMarkers().get(0);
        assertEquals(48.50, marker.getPosition().latitude, D);

        map.dragMarker(marker, new LatLng(48.52, 35.12));
        activity.findViewById(R.id.client_set_coords_button).performClick();
        idle();
        confirm();

        assertTrue(activity.isFinishing());
        Tables.T_CLIENT update = clientUpdate();
        assertEquals(48.52, update.N_LAT, D);
        assertEquals(35.12, update.N_LNG, D);
    }

    @Test
    public void knownCoordinatesStayWhenTheirChangeIsForbidden() {
        Global.preferences.edit().putBoolean("disable_change_coord", true).commit();
        Tables.T_CLIENT client = client(48.50, 35.10);
        FragmentActivity activity = Robolectric.buildActivity(ClientSetCoordsViewGoogle.class,
                setCoordsIntent(ClientSetCoordsViewGoogle.class, client)).setup().get();
        idle();
        googleMap(activity).dragMarker(googleMap(activity).getMarkers().get(0), new LatLng(48.52, 35.12));

        activity.findViewById(R.id.client_set_coords_button).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(clientUpdate());
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }
}
