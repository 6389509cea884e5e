/*
 * Shows a permission explanation screen; agreeing asks for the app's runtime permissions and
 * refusing closes it. onAgree requests the list from permissionArray under code 1. The result
 * handler then stores a device identifier if none is saved. On Android 10 and later it asks,
 * through a dialog, for background location under the second request code. The activity closes
 * only after every requested permission is granted; any denial shows a toast and keeps the screen
 * open for another try.
 */
package com.minedor.mobilesales.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.dialog.QuestionDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends Activity
{
    /**
     * Request code for the background location request made from the dialog; it differs from code
     * 1 used by onAgree, so the result switch can tell the two rounds apart.
     */
    static final private int REQUEST_PERMISSION_FOREGROUND = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // -1 means no fixed orientation is configured, so the system default stays in effect.
        if(Global.ORIENTATION!=-1)
        {
            setRequestedOrientation(Global.ORIENTATION);
        }

        // requestWindowFeature has to run before setContentView, or the framework rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
    }

    /**
     * Click handler bound from the layout; it starts the first request round with code 1, whose
     * answer arrives in onRequestPermissionsResult.
     */
    public void onAgree(View v)
    {
    	ActivityCompat.requestPermissions(this, permissionArray(), 1);
    }

    /**
     * Closes without requesting anything, using the reverse of the slide animations set in
     * onCreate.
     */
    public void onRefuse(View v)
    {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
	        case 1:
	        {
	            // An empty result array leaves the screen open and does nothing else.
	            if(grantResults.length>0)
	            {
	            	// One non-granted entry is enough: the toast is shown and the method returns,
	            	// skipping the identifier step and the finish.
	            	for(int r: grantResults)
	                	if(r!=PackageManager.PERMISSION_GRANTED)
	                	{
	                	    Global.showToast(R.string.requires_permission);
	                	    return;
	                	}

                    // The identifier is only filled in when it is absent or stored as the literal
                    // "unknown"; any other saved value is kept.
                    String serialNumber = Global.preferences.getString("serial_number", null);
                    if(serialNumber==null || "unknown".equals(serialNumber))
                    {
                        // Only from Android 9 is the Wi-Fi MAC address read and persisted; on
                        // older versions the stored value stays as it was.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            WifiManager wifiMan = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            serialNumber = wifiMan.getConnectionInfo().getMacAddress();
                            Global.preferences.edit().putString("serial_number", serialNumber).apply();
                        }
                    }

                    // From Android 10 the activity does not finish here; a dialog asks for
                    // background location, and finishing happens later in the second result
                    // branch.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        String message = getResources().getString(R.string.allow_location_message);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            message += " " + getResources().getString(R.string.allow_location_message_11);
                        // A negative answer only dismisses the dialog and leaves this activity
                        // open.
                        new QuestionDialog(this, message, (QuestionDialog dlg, int which)->
                        {
                            if(which==DialogInterface.BUTTON_POSITIVE)
                                ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_PERMISSION_FOREGROUND);
                        }).show();
                    } else
                    {
                        finish();
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    }
	            }
	        } break;

	        case REQUEST_PERMISSION_FOREGROUND:
	        {
	            // Second round: the screen closes only if the background location request was
	            // granted.
	            if(grantResults.length>0)
	            {
	            	for(int r: grantResults)
	                	if(r!=PackageManager.PERMISSION_GRANTED)
	                	{
	                	    Global.showToast(R.string.requires_permission);
	                	    return;
	                	}

                    finish();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	            }
	        } break;

	    	default:
	    		break;
        }
    }


    /**
     * Camera, both location levels and external storage, plus FOREGROUND_SERVICE from Android 9.
     * The list always has at least four items, so toArray returns a new array of the list's size
     * rather than the length-1 one passed in.
     */
    static public String[] permissionArray()
    {
        List<String> array = new ArrayList<String>();
        array.add(Manifest.permission.CAMERA);
        array.add(Manifest.permission.ACCESS_FINE_LOCATION);
        array.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        array.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        	array.add(Manifest.permission.FOREGROUND_SERVICE);

        return array.toArray(new String[1]);
    }

    /**
     * True when any checked permission is missing: the four base ones, FOREGROUND_SERVICE from
     * Android 9 and background location from Android 10, matching both request rounds of this
     * activity.
     */
    static public boolean IsPermissionDisabled()
    {
        boolean result = ContextCompat.checkSelfPermission(Global.context, Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(Global.context, Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(Global.context, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(Global.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED;

    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
    		result = result || ContextCompat.checkSelfPermission(Global.context, Manifest.permission.FOREGROUND_SERVICE)!=PackageManager.PERMISSION_GRANTED;

    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    		result = result || ContextCompat.checkSelfPermission(Global.context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=PackageManager.PERMISSION_GRANTED;

    	return result;
    }
}
