/*
 * Shows a live GPS status screen with three parts: the current fix read from TrackService's static
 * info fields, a list of stored coordinates loaded from the database, and a 5-row by 10-column
 * grid of satellite signal bars. onCreate sets up the views and a main-looper Handler that
 * repaints the fix fields whenever it gets any message. onResume reloads the list and calls
 * startUpdates, which registers a satellite status listener and a one-second Timer that posts to
 * that Handler; onPause removes both. The listener uses GnssStatus on API 24 and up and GpsStatus
 * below. Each status update sorts the signals of up to ten satellites into levels 0–5 and colours
 * the grid columns green when the satellite is used in the fix, yellow otherwise.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.T_COORDS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.minedor.mobilesales.Global.getResourceString;
import static com.minedor.mobilesales.Global.preferences;

@SuppressLint("SimpleDateFormat")
public class GpsInfoView extends Activity {

	/**
	 * Static so the inner listener classes can reach it; the legacy listener checks it for null
	 * before use.
	 */
	private static LocationManager lm;
	private GPSStatusChanged gpsStatusChanged = null;
	private GNSSStatusChanged gnssStatusChanged = null;
	private TextView gpsProvider = null;
	private TextView gpsLatLng = null;
	private TextView gpsSpeed = null;
	private TextView gpsTime = null;
	private TextView gpsAcc = null;
	private TableLayout gpsTable = null;
	private Timer timer = null;
	private  Handler handler = null;
	/**
	 * The adapter holds this same list object, so filling it in onResume followed by
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	private final ArrayList<T_COORDS> coordsArray = new ArrayList<>();
	private ListView lw = null;
	private LwAdapter lwAdapter = null;

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.gps_info_view);
		
		super.onCreate(savedInstanceState);

		// Global's static preferences may be null here, so they are loaded directly in that case.
		if( preferences == null ) preferences = this.getSharedPreferences( "com.minedor.mobilesales_preferences", Context.MODE_PRIVATE );
		
		this.gpsProvider = findViewById(R.id.gps_info_provider);
		this.gpsLatLng = findViewById( R.id.gps_info_view_lat_lng );
		this.gpsSpeed = findViewById( R.id.gps_info_view_speed );
		this.gpsAcc = findViewById( R.id.gps_info_view_acc );
		this.gpsTime = findViewById( R.id.gps_info_view_time );
		
		TextView gps_info_interval = findViewById( R.id.gps_info_interval );
		// Shows the stored track_interval, or 7 when the key is absent, followed by the localized
		// seconds unit.
		gps_info_interval.setText(preferences.getInt("track_interval", 7)+" "+ getResourceString( R.string.text_sec ));
		
        this.gpsTable = findViewById( R.id.gps_table );

        lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Without a location service the screen closes; the return keeps the rest of onCreate from
		// using a null lm.
		if( lm == null )
		{
			Global.showToast("System has not feature LOCATION");
			this.finish();
			return;
		}

        lw = findViewById( R.id.gps_info_view_list );

		lwAdapter = new LwAdapter(this, coordsArray);
		lw.setAdapter(lwAdapter);
	
		// The message content is ignored: every message, whatever its what value, refreshes the
		// four fix fields from TrackService.
		handler = new Handler(Looper.getMainLooper()) {
			@SuppressLint({"SetTextI18n", "DefaultLocale"})
			@Override
			public void dispatchMessage(Message msg) {

				gpsTime.setText( new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(TrackService.infoTime)) );
				gpsSpeed.setText( String.format("%.01f", TrackService.infoSpeed) +" m/s");
				// Six decimals for coordinates, so 48.1234567 shows as 48.123457; speed and
				// accuracy use one decimal.
				gpsLatLng.setText( String.format("%.06f", TrackService.infoLAT) +" "+ String.format("%.06f", TrackService.infoLNG) );
				gpsAcc.setText( String.format("%.01f", TrackService.infoACC) +" m" );

				super.dispatchMessage(msg);
			}};

			
		// Only one of the two listener objects is created. startUpdates and onPause branch on the
		// same API check, so they always use the non-null one.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) gnssStatusChanged = new GNSSStatusChanged();
		else gpsStatusChanged = new GPSStatusChanged();
		
		// the status listener and the timer start in onResume (startUpdates)
		if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		
		// Paints the fix fields once right away, instead of waiting one second for the first timer
		// tick.
		handler.sendEmptyMessage(0);

		findViewById( R.id.button_cancel ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		} );

	}

	@Override
	protected void onPause() {	
		// Undoes startUpdates. timer is set to null so the next onResume builds a new one, since a
		// cancelled java.util.Timer cannot schedule again.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) lm.unregisterGnssStatusCallback( gnssStatusChanged );
		else lm.removeGpsStatusListener(gpsStatusChanged);
		timer.cancel();
		timer = null;
		super.onPause();
	}

	private void startUpdates() {
		// The satellite listener is registered only with fine location permission, but the timer
		// starts either way, so the fix fields still update.
		if( ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) lm.registerGnssStatusCallback( gnssStatusChanged, null );
			else lm.addGpsStatusListener( gpsStatusChanged );
		}
		// TimerTask runs on the Timer's own thread, so it posts to the main-looper handler instead
		// of touching views. It first fires after 1 s, then every 1 s, and only posts while
		// TrackService.serviceRunning is set.
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if(TrackService.serviceRunning)
				{
					handler.sendEmptyMessage(0);
				}
			}
		}, 1000, 1000);
	}

	public void onClickGpsInfo(View v){ finish(); }

	@Override
	protected void onResume() {
		// Fills coordsArray in place, then scrolls the list to its last entry.
		DataBaseHelper.getInstance().get_COORDS_FOR_GPS_INFO(coordsArray);
		lwAdapter.notifyDataSetChanged();
		lw.setSelection( lw.getCount() - 1 );
		startUpdates();
		super.onResume();
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Request code 1 matches the request in onCreate. Any denied result shows a toast,
		// finishes the screen and kills the process. Empty results skip the check and go straight
		// to the restart.
		if (requestCode == 1)
		{
			if (grantResults.length > 0)
			{
				for (int grantResult : grantResults)
				{
					if (grantResult != PackageManager.PERMISSION_GRANTED)
					{
						Global.showToast("The program requires permission!");
						finish();
						android.os.Process.killProcess(android.os.Process.myPid());
						break;
					}
				}
			}

			Global.restartApplication();
		}

	}

	/*******************************************/
	/**       internal class definitions      **/
	/*******************************************/

	private static class LwAdapter extends BaseAdapter
	{
		private final ArrayList<T_COORDS> coordsArray;
		private final LayoutInflater inflater;

		public LwAdapter(Context context, ArrayList<T_COORDS> array)
		{
			// A null list is replaced by an empty one, so every later call can use coordsArray
			// without a null check.
			if(array != null) this.coordsArray = array;
			else this.coordsArray = new ArrayList<>();
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return coordsArray.size();
		}

		@Override
		public Object getItem(int position)
		{
			return coordsArray.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return coordsArray.get(position).hashCode();
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so the list is display-only.
			return false;
		}

		@SuppressLint({"SimpleDateFormat", "SetTextI18n", "DefaultLocale"})
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			ViewHolder holder;

			T_COORDS coord;

			// A position past the end gets a blank T_COORDS instead of throwing.
			if(coordsArray.size() <= position) coord = new T_COORDS();
			else coord = coordsArray.get(position);

			// Recycled rows reuse the TextViews cached in the tag, so findViewById runs only when
			// a row is first inflated.
			if( convertView == null)
			{
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.gps_info_list_item, parent, false);
				holder.gpsTime = view.findViewById( R.id.gps_time );
				holder.gpsLat = view.findViewById( R.id.gps_lat );
				holder.gpsLng = view.findViewById( R.id.gps_lng );
				holder.gpsAcc = view.findViewById( R.id.gps_acc );
				view.setTag(holder);
			}
			else
			{
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			holder.gpsTime.setText( new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault()).format( coord.N_DATE ) );
			holder.gpsLat.setText( String.format("%.06f", coord.N_LAT) );
			holder.gpsLng.setText( String.format("%.06f", coord.N_LNG) );
			holder.gpsAcc.setText( String.format("%.01f", coord.N_ACC) );

			return view;
		}

	}

	public static class ViewHolder {
		TextView gpsTime;
		TextView gpsLat;
		TextView gpsLng;
		TextView gpsAcc;
	}

    /**
     * Legacy path: on every status event it re-reads the full satellite status and builds a
     * SatInfo, which repaints the provider label and the grid.
     */
    private class GPSStatusChanged implements GpsStatus.Listener
    {
        @Override
        public void onGpsStatusChanged(int event)
        {
            if( lm != null )
            {
                try {
                    // Any exception, for example from a missing permission, is printed and the
                    // event is dropped.
                    @SuppressLint("MissingPermission") GpsStatus gpsStat = lm.getGpsStatus(null);
                    new SatInfo(gpsStat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * All work happens in the constructor; the instance is not kept.
     */
    private class SatInfo
    {
        boolean hasOne = false;
        @SuppressLint("SetTextI18n")
        public SatInfo(GpsStatus gpsStat)
        {
            // One slot per grid column: a_sig holds the bar level 0–5 and a_use holds 1 when that
            // satellite is in the fix.
            int[] a_sig = {0,0,0,0,0,0,0,0,0,0};
            int[] a_use = {0,0,0,0,0,0,0,0,0,0};

            if( gpsStat != null )
            {
                Iterator<GpsSatellite> nsats = gpsStat.getSatellites().iterator();

                int i = 0;
                while (nsats.hasNext()) {
                    GpsSatellite sat = nsats.next();
                    // Checked before the ten-satellite cut-off, so a later satellite used in the
                    // fix still makes the label show GPS.
                    if (sat.usedInFix()) hasOne = true;

                    // only the first 10 satellites are drawn
                    if (i == 10) break;

                    // Each threshold overwrites the previous one. An SNR of 22 passes 1, 15 and
                    // 20, giving level 3; 1 or less leaves level 0.
                    float f_snr = sat.getSnr();

                    if (f_snr > 1)
                        a_sig[i] = 1;
                    if (f_snr > 15)
                        a_sig[i] = 2;
                    if (f_snr > 20)
                        a_sig[i] = 3;
                    if (f_snr > 25)
                        a_sig[i] = 4;
                    if (f_snr > 30)
                        a_sig[i] = 5;

                    if (sat.usedInFix())
                        a_use[i] = 1;
                    i++;
                }
                // Sent only when a status was read, so the fix fields refresh together with the
                // grid.
                handler.sendEmptyMessage(0);
            }
            if ( hasOne )gpsProvider.setText("GPS");
            else gpsProvider.setText("NETWORK");

            int x, y, col;
            // Every cell is first reset to dark gray. A column at level L is then coloured in rows
            // 5-L through 4: level 3 fills rows 2–4, level 5 fills all five, and level 0 leaves
            // the column gray.
            for( y=4; y >= 0; y-- )
            {
                // The layout must give gps_table at least five TableRows with at least ten
                // children each, or these lookups fail.
                TableRow tr = (TableRow) gpsTable.getChildAt(y);
                for( x=0; x < 10; x++ )
                {
                    View vi = tr.getChildAt(x);
                    vi.setBackgroundColor(Color.DKGRAY);
                    if( a_use[x] == 1 ) col = Color.GREEN;
                    else col = Color.YELLOW;

                    if( a_sig[x] == 5 ) vi.setBackgroundColor(col);
                    if((a_sig[x] == 4) && (y == 1 || y == 2 || y == 3 || y == 4)) vi.setBackgroundColor(col);
                    if((a_sig[x] == 3) && (y == 2 || y == 3 || y == 4)) vi.setBackgroundColor(col);
                    if((a_sig[x] == 2) && (y == 3 || y == 4)) vi.setBackgroundColor(col);
                    if((a_sig[x] == 1) && (y == 4)) vi.setBackgroundColor(col);

                }
            }

        }

    }

    /**
     * Same grid logic as SatInfo, but satellites are read by index from GnssStatus.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private class GNSSStatusChanged extends GnssStatus.Callback
     {
         @Override
         public void onSatelliteStatusChanged(GnssStatus status)
         {
             super.onSatelliteStatusChanged(status);

             int[] a_sig = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
             int[] a_use = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
             boolean hasOne = false;

             int satsCount = status.getSatelliteCount();

             // The loop stops at the smaller of the satellite count and 10, so here hasOne
             // reflects only the first ten satellites.
             for (int i = 0; (i < satsCount) && (i < 10); i++) {

                 {

                     // Carrier-to-noise density in dB-Hz goes through the same 1/15/20/25/30
                     // thresholds as the legacy SNR.
                     float f_snr = status.getCn0DbHz(i);

                     if (f_snr > 1)
                         a_sig[i] = 1;
                     if (f_snr > 15)
                         a_sig[i] = 2;
                     if (f_snr > 20)
                         a_sig[i] = 3;
                     if (f_snr > 25)
                         a_sig[i] = 4;
                     if (f_snr > 30)
                         a_sig[i] = 5;

                     if (status.usedInFix(i))
                         a_use[i] = 1;

                     if (status.usedInFix(i)) hasOne = true;
                 }
             }

             // No handler message is sent on this path; the fix fields change only on timer ticks.
             if ( hasOne ) gpsProvider.setText("GPS");
             else gpsProvider.setText("NETWORK");

             int x, y, col;
             for( y=4; y >= 0; y-- )
             {
                 TableRow tr = (TableRow) gpsTable.getChildAt(y);
                 for( x=0; x < 10; x++ )
                 {
                     View vi = tr.getChildAt(x);
                     vi.setBackgroundColor(Color.DKGRAY);
                     if( a_use[x] == 1 ) col = Color.GREEN;
                     else col = Color.YELLOW;

                     if( a_sig[x] == 5 ) vi.setBackgroundColor(col);
                     if((a_sig[x] == 4) && (y == 1 || y == 2 || y == 3 || y == 4)) vi.setBackgroundColor(col);
                     if((a_sig[x] == 3) && (y == 2 || y == 3 || y == 4)) vi.setBackgroundColor(col);
                     if((a_sig[x] == 2) && (y == 3 || y == 4)) vi.setBackgroundColor(col);
                     if((a_sig[x] == 1) && (y == 4)) vi.setBackgroundColor(col);

                 }
             }


         }

     }

}
