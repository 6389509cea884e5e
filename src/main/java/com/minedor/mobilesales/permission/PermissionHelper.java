/*
 * Checks runtime permissions and reports the outcome to a Callback as PERMISSION_GRANTED or
 * PERMISSION_DENIED. The static checkPermission overloads all end in the List version. It answers
 * at once when the activity is finishing or everything is already granted. Otherwise it adds a
 * headless fragment carrying the list and callback. The fragment requests in onCreate, removes
 * itself when the answer arrives and reports the result. Wrappers cover camera, storage and
 * location groups, and checkLocationPermission chains a dialog-guarded background location request
 * behind the foreground one on Android 10 and later.
 */
package com.minedor.mobilesales.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.dialog.QuestionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper extends Fragment
{
    /**
     * Permissions to request and the callback to notify; checkPermission sets both on a new
     * instance before adding it to the activity.
     */
    private List<String> mPermissions;
    private Callback mCallback;
    /**
     * Request code of this fragment; onRequestPermissionsResult calls the callback only for this
     * code.
     */
    private static final int REQ_PERMISSION = 256;
    public final static int PERMISSION_GRANTED = 0;
    public final static int PERMISSION_DENIED = -1;


    /**
     * Receives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    public interface Callback
    {
        void completion(int result);
    }

    public static void checkPermission(Activity activity, String permission, Callback callback)
    {
        checkPermission(activity, new String[] {permission}, callback);
    }

    public static void checkPermission(Activity activity, String[] permissions, Callback callback)
    {
        checkPermission(activity, Arrays.asList(permissions), callback);
    }

    /**
     * The message is shown only when something is missing; a positive answer runs the normal
     * request flow, and any other button reports PERMISSION_DENIED without asking the system.
     */
    public static void checkPermission(Activity activity, String message, String[] permissions, Callback callback)
    {
        if(checkSelfPermission(activity, Arrays.asList(permissions)))
        {
            callback.completion(PERMISSION_GRANTED);
        } else
        {
            new QuestionDialog(activity, message, (QuestionDialog dlg, int which)->
            {
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    checkPermission(activity, permissions, callback);
                } else
                {
                    callback.completion(PERMISSION_DENIED);
                }
            }).show();
        }
    }

    /**
     * Synchronous check with no request and no UI; true only when every listed permission is
     * granted.
     */
    public static boolean permissionGranted(Context context, String[] permissions)
    {
        return checkSelfPermission(context, Arrays.asList(permissions));
    }

    public static boolean permissionGranted(Context context, String permission)
    {
        return permissionGranted(context, new String[] {permission});
    }

    /**
     * A finishing activity gets PERMISSION_DENIED immediately, without any request.
     */
    public static void checkPermission(Activity activity, List<String> permission, Callback cb)
    {
        if(activity.isFinishing())
        {
            cb.completion(PERMISSION_DENIED);
        } else
        {
            if(checkSelfPermission(activity, permission))
            {
                cb.completion(PERMISSION_GRANTED);
            } else
            {
                PermissionHelper fragment = new PermissionHelper();
                fragment.mPermissions = permission;
                fragment.mCallback = cb;

                FragmentManager ft = activity.getFragmentManager();
                // commitAllowingStateLoss lets the fragment be added even after the activity saved
                // its state; the system request itself starts from the fragment's onCreate.
                ft.beginTransaction().add(fragment, "permissionHelper").commitAllowingStateLoss();
            }
        }
    }


    /**
     * Stops at the first permission not granted; an empty list leaves has at true, so it counts as
     * granted.
     */
    private static boolean checkSelfPermission(Context context, List<String> permissions)
    {
        boolean has = true;
        for(String permission: permissions)
        {
            has = PermissionChecker.checkSelfPermission(context, permission)==PermissionChecker.PERMISSION_GRANTED;
            if(!has)
                break;
        }

        return has;
    }

    /**
     * Single-permission form, used by checkLocationPermission for the background location check.
     */
    private static boolean checkSelfPermission(Context context, String permission)
    {
        List<String> array = new ArrayList<>();
        array.add(permission);

        return checkSelfPermission(context, array);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null means this instance was not set up by checkPermission, so nothing is requested.
        if(mPermissions!=null)
        {
            // From Android 6 the fragment's own requestPermissions is used, so the answer is
            // delivered to this fragment's onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                requestPermissions(mPermissions.toArray(new String[1]), REQ_PERMISSION);
            } else
            {
                ActivityCompat.requestPermissions(getActivity(), mPermissions.toArray(new String[1]), REQ_PERMISSION);
            }
        }
    }

    // Предыдущий запрос прав был с меньшим уровнем программно и каком-то из запрашиваемых прав был отказ. Пользователь не поставил отметку "больше не спрашивать".
    public static boolean isRationale(Activity activity, String permissionName)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The fragment removes itself first, for any request code, so it does not stay attached
        // after the answer.
        FragmentManager fm = getActivity().getFragmentManager();
        if(fm!=null)
            fm.beginTransaction().remove(this).commit();

        if(requestCode==REQ_PERMISSION)
        {
            // The first denial reports PERMISSION_DENIED and returns; an empty grantResults array
            // skips the loop, so PERMISSION_GRANTED is reported.
            for(int result: grantResults)
            {
                if(result!=PackageManager.PERMISSION_GRANTED)
                {
                    if(mCallback!=null)
                        mCallback.completion(PERMISSION_DENIED);
                    return;
                }
            }

            if(mCallback!=null)
                mCallback.completion(PERMISSION_GRANTED);
        }
    }


    /**
     * A null activity reports PERMISSION_DENIED right away instead of requesting.
     */
    public static void checkCameraPermission(Activity activity, Callback callback)
    {
        if(activity==null)
            callback.completion(PERMISSION_DENIED);
        else
        {
            checkPermission(activity, Manifest.permission.CAMERA, callback);
        }
    }

    public static void checkStoragePermission(Activity activity, Callback callback)
    {
        if(activity==null)
            callback.completion(PERMISSION_DENIED);
        else
        {                                                                           // API33
            // From Android 13 the callback gets PERMISSION_GRANTED without any check; before that,
            // read and write storage are requested together.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)
                callback.completion(PERMISSION_GRANTED);
            else
                checkPermission(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
        }
    }

    public static void checkMapPermission(Activity activity, Callback callback)
    {
        if(activity==null)
            callback.completion(PERMISSION_DENIED);
        else
        {
            checkPermission(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, callback);
        }
    }

    /**
     * Fine and coarse location are requested first. A denial is passed on unchanged. When both are
     * granted on Android 10 or later and background location is missing, a dialog explains it,
     * with an extra sentence from Android 11. A positive answer requests background location and
     * hands the original callback to that request.
     */
    public static void checkLocationPermission(Activity activity, Callback callback)
    {
        if(activity==null || activity.isFinishing())
        {
            callback.completion(PERMISSION_DENIED);
        } else
        {
            checkPermission(activity, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, new Callback()
            {
                @Override
                public void completion(int result)
                {
                    if(result!=PERMISSION_GRANTED)
                    {
                        callback.completion(result);
                    } else
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            if(!checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                            {
                                String message = Global.resources.getString(R.string.allow_location_message);
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                    message += " " + Global.resources.getString(R.string.allow_location_message_11);
                                QuestionDialog.OnPressButtonListener listener = (QuestionDialog dlg, int which)->
                                {
                                    if(which==DialogInterface.BUTTON_POSITIVE)
                                    {
                                        checkPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION, callback);
                                    } else
                                    {
                                        callback.completion(PERMISSION_DENIED);
                                    }
                                };

                                Dialog dlg = new QuestionDialog(activity, message, listener);
                                // The activity may have begun finishing during the first request,
                                // so the dialog is shown only on a live activity; otherwise
                                // PERMISSION_DENIED is reported.
                                if(!activity.isFinishing())
                                {
                                    dlg.show();
                                } else
                                {
                                    callback.completion(PERMISSION_DENIED);
                                }
                            } else
                            {
                                callback.completion(result);
                            }
                        } else
                        {
                            callback.completion(result);
                        }
                    }
                }
            });
        }
    }
}
