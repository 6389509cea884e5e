/*
 * Shows a pick list of new user profiles and sets up the chosen one. On creation a background task
 * lists files ending in "mbsi" from the remote directory through the DataTransfer, tries the root
 * directory if none are found, and always adds a standalone entry. Tapping an entry, or choosing
 * one on the search screen, asks for confirmation. A standalone choice creates tables and writes
 * preferences. Any other choice downloads or copies the profile file into the work directory and
 * starts Exchange with request code 779. When Exchange returns, the location tracking service is
 * started or stopped, and then the screen finishes.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Exchange;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.datatransfer.EmptyDataTransfer;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class NewUserView extends ActivityBack {

    private ListView lw = null;
    /**
     * Backing list for the screen; the same instance is handed to LwAdapter, so every list
     * position used in this class indexes into it.
     */
    private final ArrayList<Tables.O_NEW_USER> usersArray = new ArrayList<>();
    private LwAdapter lwAdapter = null;
    /**
     * Index of the highlighted row, or -1 for none; set by a tap or a search result and read in
     * getView.
     */
    private int selectedItem = -1;

    /**
     * Obtained from DataTransferFactory; an EmptyDataTransfer means the remote listing is skipped
     * entirely.
     */
    private DataTransfer dataTransfer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.new_user_view);

        TextView textView = findViewById(R.id.title);
        textView.setText(Global.getResourceString(R.string.header_new_user));

        lw = findViewById(R.id.new_user_list);

        // The adapter keeps a reference to usersArray instead of a copy, so refilling that list
        // and calling notifyDataSetChanged is enough to redraw the rows.
        lwAdapter = new LwAdapter(this, usersArray);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener(new OnClickNewUserList());

        dataTransfer = DataTransferFactory.getInstance();
        // The file search starts only after the adapter and click listener exist, because its
        // onPostExecute refreshes lwAdapter.
        lookingFiles();

    }

    /**
     * Inserts one price-name row with id "primary" and a localized name; the standalone
     * confirmation calls it right after createTables(true).
     */
    public void fillStandalone() {

        Tables.T_PRICE_NAME price_name = new Tables.T_PRICE_NAME();
        price_name.N_ID = "primary";
        price_name.N_NAME = Global.context.getString(R.string.name_primary);
        DataBaseHelper.getInstance().insertValues(price_name);
    }

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {

        public TextView userUpperText;
        public ImageView image;
    }

    @SuppressLint("StaticFieldLeak")
    private void createNewUser(final int position) {

        Tables.O_NEW_USER user = usersArray.get(position);
        final PopupWait pw = new PopupWait(this);

        if (!user.N_LOCALFILE) {

            new AsyncTask<Void, Integer, Boolean>() {

                @Override
                protected void onPreExecute() {
                    pw.showFrontOf(getWindow().getDecorView());
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... voids) {

                    // The thread name only tags the background work, for example in logs and
                    // thread dumps.
                    Thread.currentThread().setName("GetFile");

                    boolean result = false;

                    if (dataTransfer.connect()) {

                        dataTransfer.setDirectory(user.N_DIRECTORY);
                        // The local target is a plain string concatenation, so a work directory of
                        // "/w/" and a file name of "shop.mbsi" give "/w/shop.mbsi".
                        String localPath = Global.workDirectory + user.N_FILENAME;

                        String remoteFileName = user.N_FILENAME;
                        // The remote copy is deleted only when getFile reports success, so a
                        // failed download leaves it on the server.
                        if (dataTransfer.getFile(remoteFileName, localPath))
                            dataTransfer.deleteFile(remoteFileName);
                        result = true;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    pw.dismiss();
                    super.onPostExecute(result);

                    // Exchange is launched only when connect succeeded; onActivityResult picks up
                    // code 779 when it returns.
                    if (result) {

                        Intent intent = new Intent(NewUserView.this, Exchange.class);
                        intent.putExtra("TODO", 1);
                        startActivityForResult(intent, 779);
                    }
                }

            }.execute();

        } else {

            String workFilePath = Global.workDirectory + user.N_FILENAME;
            // Without external storage there is no source file, so the method logs the problem and
            // returns without starting Exchange.
            if (Environment.getExternalStorageDirectory() == null) {
                Global.log(R.string.log_no_sdcard, true);
                return;
            }

            String localFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + user.N_FILENAME;
            try {
                // A failed copy returns before the delete, so the source file on external storage
                // is kept.
                Global.copyFile(localFilePath, workFilePath);
            } catch (Exception e) {
                Global.log(R.string.log_error_file_copy, false);
                return;
            }
            // A failed delete is only logged; the import still continues with the copied file.
            boolean resultDelete = new File(localFilePath).delete();
            if (!resultDelete) Global.log(R.string.log_error_file_delete, false);

            Intent intent = new Intent(NewUserView.this , Exchange.class);
            intent.putExtra("TODO" , 1);
            startActivityForResult(intent, 779);
        }

    }

    /**
     * Binds usersArray to rows: each row shows the user's name, an icon and a highlight for
     * selectedItem.
     */
    private class LwAdapter extends BaseAdapter {

        private final ArrayList<Tables.O_NEW_USER> usersArray;
        private final LayoutInflater li;

        public LwAdapter(Context context, ArrayList<Tables.O_NEW_USER> data) {
            usersArray = data;
            li = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return usersArray.size();
        }

        @Override
        public Object getItem(int i) {
            return usersArray.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids come from the entry's hashCode, so they are not guaranteed to be unique.
            return usersArray.get(i).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            Tables.O_NEW_USER user = usersArray.get(position);

            // A null view means there is no recycled row, so a new row is inflated and its
            // ViewHolder is stored in the tag; otherwise the cached holder is reused.
            if (view == null) {

                viewHolder = new ViewHolder();

                view = li.inflate(R.layout.new_user_view_list_item, viewGroup , false);

                viewHolder.userUpperText = view.findViewById(R.id.new_user_list_view_uppertext);
                viewHolder.image = view.findViewById(R.id.image);

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)view.getTag();
            }

            viewHolder.userUpperText.setText(user.N_NAME);
            // The standalone entry is recognised by its fixed N_ID "STANDALONE". Other entries get
            // the female or the default icon, depending on Global.userIsGirl applied to the name.
            if (TextUtils.equals("STANDALONE", user.N_ID))
                viewHolder.image.setImageResource(R.drawable.ic_standalone_user);
            else if (Global.userIsGirl(user.N_NAME))
                viewHolder.image.setImageResource(R.drawable.ic_user_female);
            else
                viewHolder.image.setImageResource(R.drawable.ic_user);

            // Both colours are set on every bind because recycled rows would otherwise keep the
            // highlight from an earlier position.
            if (position == selectedItem)
                view.setBackgroundColor(0xffaaaefe);
            else
                view.setBackgroundColor(0xffffffff);

            return view;
        }

    }

    /**
     * Handles a selection, whether from a tap or replayed from a search result. It highlights the
     * row and then asks for confirmation before anything is changed.
     */
    private class OnClickNewUserList implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, final int position, final long id) {

            selectedItem = position;
            final Tables.O_NEW_USER user = usersArray.get(position);
            // Redraws the list so the highlight shows behind the dialog.
            lwAdapter.notifyDataSetChanged();

            // The standalone entry needs no file. Confirming creates the tables, stores the user
            // guid and name, turns off the price-change and nomenclature-edit controls, adds the
            // primary price name, and closes the screen without going through Exchange.
            if (user.N_STANDALONE ) {

                new QuestionDialog(NewUserView.this , R.string.alert_standalone,
                    (dialogInterface, option) -> {

                        if (option == DialogInterface.BUTTON_POSITIVE) {
                            DataBaseHelper.getInstance().createTables(true);
                            SharedPreferences.Editor editor = Global.preferences.edit();
                            editor.putString("user_guid", user.N_ID);
                            editor.putString("user_name", user.N_NAME);
                            editor.putBoolean("control_price_change", false);
                            editor.putBoolean("disable_edit_nomenclature", false);
                            editor.apply();
                            fillStandalone();
                            NewUserView.this.finish();
                        }

                    }).show();

            }
            else {

                // The message puts the user's name in front of the standard prompt, for example
                // "shop. " followed by the localized question.
                String message = user.N_NAME + ". " + getResources()
                    .getString(R.string.alert_dialog_create_new_user);

                QuestionDialog question = new QuestionDialog(NewUserView.this , message,
                    (dialogInterface, option) -> {

                        // Only the positive button starts the import; any other button just closes
                        // the dialog.
                        if (option == DialogInterface.BUTTON_POSITIVE)
                            createNewUser(position);

                    });
                question.show();
            }
        }
    }

    /**
     * Builds the candidate list in the background and publishes it on the UI thread. found is
     * filled off the main thread, and usersArray is replaced only in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    private void lookingFiles () {

        new AsyncTask<Void, Void, Void>() {

            private final PopupWait pw = new PopupWait(NewUserView.this);
            private final ArrayList<Tables.O_NEW_USER> found = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                pw.showFrontOf(getWindow().getDecorView());
            }

            private void fillUsers(List<String> files, String directory) {
                // Clearing first means a second call, such as the root-directory retry, replaces
                // the earlier results instead of appending to them.
                found.clear();
                for (String file: files)
                    if (file.endsWith("mbsi")) {
                        Tables.O_NEW_USER user = new Tables.O_NEW_USER();
                        // Each listing gets a fresh random id; onActivityResult matches search
                        // results against this id.
                        user.N_ID = UUID.randomUUID().toString();
                        user.N_FILENAME = file;
                        // The last five characters (".mbsi") are dropped, so "shop.mbsi" is listed
                        // as "shop".
                        user.N_NAME = file.substring(0, file.length() - 5);
                        user.N_LOCALFILE = false;
                        user.N_DIRECTORY = directory;
                        found.add(user);
                    }
            }

            @Override
            protected Void doInBackground(Void... params) {

                Thread.currentThread().setName("ListFiles");

                // When the transfer is an EmptyDataTransfer or connect fails, no remote entries
                // are added, but the standalone entry is still added.
                if (!(dataTransfer instanceof EmptyDataTransfer) && dataTransfer.connect()) {

                    String directory = Global.getRemoteDirectory();
                    dataTransfer.setDirectory(directory);
                    fillUsers(dataTransfer.list(), directory);

                    // The root directory is tried only when a directory was set, nothing matched
                    // there, and that directory is not already "/".
                    if (directory != null && found.size() == 0 && !directory.equals("/")) {
                        dataTransfer.setDirectory("/");
                        fillUsers(dataTransfer.list(), "/");
                    }

                    dataTransfer.disconnect();
                }

                // STANDALONE
                Tables.O_NEW_USER standalone = new Tables.O_NEW_USER();
                // The standalone entry is appended after any remote files, so it is always the
                // last row.
                standalone.N_ID = "STANDALONE";
                standalone.N_NAME = getString(R.string.standalone_user);
                standalone.N_STANDALONE = true;
                found.add(standalone);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                pw.dismiss();

                // Replaces the whole list, so entries from an earlier search do not remain.
                usersArray.clear();
                usersArray.addAll(found);

                if (usersArray.isEmpty()) {

                    // Each check below shows the no-sdcard toast and closes the screen instead of
                    // leaving an empty list.
                    String state = Environment.getExternalStorageState();
                    if(!state.equals(Environment.MEDIA_MOUNTED)) {
                        Global.showToast(R.string.toast_no_sdcard);
                        finish();
                        return;
                    }

                    File sdCardDir = Environment.getExternalStorageDirectory();
                    if(sdCardDir == null) {
                        Global.showToast(R.string.toast_no_sdcard);
                        finish();
                        return;
                    }

                    String[] files = sdCardDir.list();
                    if(files == null) {
                        Global.showToast(R.string.toast_no_sdcard);
                        finish();
                        return;
                    }

                    // Local entries are marked N_LOCALFILE, so createNewUser copies them from
                    // external storage instead of downloading them.
                    for (String file : files)
                        if(file.endsWith(".mbsi")) {
                            Tables.O_NEW_USER user = new Tables.O_NEW_USER();
                            user.N_FILENAME = file;
                            user.N_NAME = file.substring(0, file.length() - 5);
                            user.N_LOCALFILE = true;
                            usersArray.add(user);
                        }

                    // If even external storage has no ".mbsi" files, the user is told and the
                    // screen closes.
                    if (usersArray.isEmpty()) {
                        Global.showToast(R.string.name_no_new_users_found);
                        finish();
                    }

                }

                lwAdapter.notifyDataSetChanged();

                super.onPostExecute(result);
            }

        }.execute();

    }

    /**
     * Fills the static SearchView.array with id and name pairs, sorted by name, and opens
     * SearchView under request code 769 with the unnamed-user icon.
     */
    public void onClickSearch(View v) {

        SearchView.array = new ArrayList<>();
        for (Tables.O_NEW_USER user: usersArray) {
            SearchView.O_SEARCH_ITEM search_item = new SearchView.O_SEARCH_ITEM(user.N_ID, user.N_NAME, "");
            SearchView.array.add(search_item);
        }

        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
        Collections.sort(SearchView.array, (item1, item2) -> item1.N_NAME.compareTo(item2.N_NAME));

        Intent intent = new Intent(this , SearchView.class);
        intent.putExtra("image_id", R.drawable.ic_user_unnamed);
        startActivityForResult(intent, 769);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A search result carries the chosen N_ID; the matching position is highlighted and
        // scrolled to, and then the same confirmation as a tap is shown.
        if (requestCode == 769) {

            if (resultCode == RESULT_OK && data.getExtras() != null) {

                String userID = data.getExtras().getString("N_ID");

                int position = -1;
                for (Tables.O_NEW_USER user: usersArray)
                    if (TextUtils.equals(user.N_ID, userID)) {
                        position = usersArray.indexOf(user);
                        break;
                    }

                if (position != -1) {
                    selectedItem = position;
                    lwAdapter.notifyDataSetChanged();
                    lw.requestFocusFromTouch();
                    lw.setSelection(position);
                    // Null parent and view are passed because onItemClick uses only the position.
                    new OnClickNewUserList().onItemClick(null, null, selectedItem, 0);
                }
            }

        } else if (requestCode == 779) {

            // Code 779 means Exchange has finished, so location tracking is started or stopped
            // based on the "control_of_location" preference before the screen closes.
            Intent intent = new Intent(NewUserView.this, TrackService.class);

            boolean trackLocation = Global.preferences.getBoolean("control_of_location", false);
            if (trackLocation) {
                PermissionHelper.checkLocationPermission(this, (result) -> {

                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // The running flag keeps the service from being started twice. From
                        // Android O on, the service must be started with startForegroundService.
                        if (!TrackService.serviceRunning) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                startService(intent);
                            else
                                startForegroundService(intent);
                        }
                    } else {
                        // A denied permission turns the preference off and stops any running
                        // tracking, so later screens do not try to track again.
                        Global.preferences.edit().putBoolean("control_of_location", false).apply();
                        stopService(intent);
                        Global.showToast(R.string.requires_permission);
                    }
                    // Finishing is delayed by 100 ms after the permission callback, instead of
                    // happening inside it.
                    getWindow().getDecorView().postDelayed(() -> finish(), 100);
                });
            } else {
                stopService(intent);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
