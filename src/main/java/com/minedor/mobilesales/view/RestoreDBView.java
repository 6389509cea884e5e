/*
 * Lists the database archives found in the archive directory and lets the user act on them:
 * archive the live database, restore one archive over it, upload, email or delete checked
 * archives, or import a .db file through the system document picker. One O_RESTOREDB per .db file
 * is kept in dbArray, sorted newest first. The adapter and every action share that list. N_CHECKED
 * flags mark files for the bulk actions, while selectedItem marks the highlighted row used for
 * restore. lookingFileToRestore rebuilds the list and resets selectedItem, so it runs after each
 * change on disk. A restore ends by relaunching MainFrame and killing the process.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.MainFrame;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class RestoreDBView extends ActivityBack
{
    /**
     * Request code for the document picker; onActivityResult only handles results carrying this
     * code.
     */
    private static final int REQ_OPEN_FILE = 0x101;
    private DataTransfer dataTransfer;
    /**
     * The same list instance is handed to LwAdapter, so clearing and refilling it followed by
     * notifyDataSetChanged is how the screen updates.
     */
    private final ArrayList<O_RESTOREDB> dbArray = new ArrayList<O_RESTOREDB>();
    private LwAdapter lwAdapter = null;
    /**
     * Index into dbArray of the highlighted row, or -1 for none; it goes stale whenever the list
     * is rebuilt, which is why every rebuild resets it.
     */
    private int selectedItem = -1;
    /**
     * Wait popup shown over the window while uploadFile runs.
     */
    private PopupWait pw = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window feature is requested before the content view is set, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.restore_view);
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(Global.getResourceString(R.string.header_archiv));

        View wView = View.inflate(this, R.layout.pw_wait_window, null);
        pw = new PopupWait(wView);

        final ListView lw = (ListView) findViewById(R.id.restore_list);
        lw.setAdapter(lwAdapter = new LwAdapter(this, dbArray));
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        lw.setOnItemClickListener(new OnClickRestoreList());
        // Transfer client used only by uploadFile.
        dataTransfer = DataTransferFactory.getInstance();
        lookingFileToRestore();
    }

    /**
     * Rebuilds dbArray from the .db files in the archive directory, reading each file's
     * last-modified time for sorting. The label is the text before the first dash, or UNNAMED when
     * that part is empty, plus a line with the parsed time; for example "-" followed by a
     * timestamp and ".db", as archivDatabase writes for an empty user name, is shown as UNNAMED.
     */
    private void lookingFileToRestore()
    {
        String N_DIRECTORY = Global.archivDirectory;
        dbArray.clear();
        selectedItem = -1;
        // File.list returns null when the directory is missing or unreadable; that case is treated
        // as an empty archive.
        String[] files = new File(N_DIRECTORY).list();
        if (files == null) files = new String[0];
        for (String fileName : files)
        {
            // isnt .db
            if (!fileName.endsWith(".db")) continue;
            O_RESTOREDB restoredb = new O_RESTOREDB();
            String s = "";
            String[] ss = fileName.split("-");
            if (ss.length > 0)
            {
                if (Global.isEmpty(ss[0])) s = "UNNAMED";
                else s = ss[0];
                s += "\r\n" + Global.getResourceString(R.string.text_db_name) + " " + parseDbTime(fileName);
            } else s = Global.getResourceString(R.string.text_db_name) + " " + parseDbTime(fileName);
            restoredb.N_FILENAME = fileName;
            restoredb.N_NAME = s;
            // Paths are built by plain concatenation, so archivDirectory has to end with a
            // separator.
            File file = new File(N_DIRECTORY + fileName);
            restoredb.N_TIME = file.lastModified();
            dbArray.add(restoredb);
        }
        //sorting descending
        Collections.sort(dbArray, (o1, o2) -> Long.compare(o2.N_TIME, o1.N_TIME));
        // Needed because the list was changed in place behind the adapter.
        lwAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the 17 characters after the first dash, the length of the dd_MM_yy_HH_mm_ss stamp
     * archivDatabase writes. Splitting them on underscores gives six fields that are rejoined as
     * dd.MM.yy HH:mm:ss. Any other field count gives " Bad file". A name too short for the
     * 17-character window throws inside substring and yields "no time". Without a dash, indexOf
     * returns -1, so the window starts at the first character.
     */
    private String parseDbTime(String file)
    {
        int timeStart = file.indexOf("-") + 1;
        int timeEnd = timeStart + 17;
        String dbTime = "no time";
        try
        {
            String[] time = file.substring(timeStart, timeEnd).split("_");
            if (time.length != 6) dbTime = " Bad file"; //Bad file name
            else dbTime = time[0] + "." + time[1] + "." + time[2] + " "
                    + time[3] + ":" + time[4] + ":" + time[5];
        }
        catch (IndexOutOfBoundsException ignored) {}
        return dbTime;
    }

    /**
     * After confirmation, copies the live database into a new archive and rescans so the new file
     * appears at the top.
     */
    public void onClickSave(View v)
    {
        new QuestionDialog(this, R.string.alert_dialog_save_db_on_cd_card, (dialog, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                archivDatabase();
                lookingFileToRestore();
                lwAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * Chooses the archive to restore. A highlighted row wins; otherwise the first checked item is
     * used; with neither, the document picker opens so a file can be imported instead. The chosen
     * item then becomes the only checked one before the confirmation dialog.
     */
    public void onClickRestore(View v)
    {
        // Only one database can be restored at a time
        if (selectedItem == -1)
        {
            for (O_RESTOREDB dataBase : dbArray) if (dataBase.N_CHECKED)
            {
                selectedItem = dbArray.indexOf(dataBase);
                break;
            }
        }
        if (selectedItem == -1)
        {
            openFileSelectDialog();
            return;
        }
        clearChecked();
        dbArray.get(selectedItem).N_CHECKED = true;
        lwAdapter.notifyDataSetChanged();
        new QuestionDialog(this, R.string.alert_dialog_restore_db, (dialog, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                restoreDatabase();
            }
        }).show();
    }

    /**
     * Limits the picker to generic binary documents; the chosen file arrives in onActivityResult.
     */
    private void openFileSelectDialog()
    {
        Intent intentFileSelect;
        intentFileSelect = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentFileSelect.addCategory(Intent.CATEGORY_OPENABLE);
        intentFileSelect.setType("application/octet-stream");
        startActivityForResult(intentFileSelect, REQ_OPEN_FILE);
    }

    /**
     * Does nothing unless at least one item is checked. The refresh below runs as soon as the task
     * is started, before the upload finishes; checks are cleared later, only when it succeeds.
     */
    public void onClickSaveFTP(View v)
    {
        if (haveCheked()) new QuestionDialog(this, R.string.alert_dialog_send_file_ftp,
                (dialog, which) ->
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        uploadFile();
                        lwAdapter.notifyDataSetChanged();
                    }
                }).show();
    }


    /**
     * Shares all checked archives after confirmation and clears the checks right away, without
     * waiting for the share to finish.
     */
    public void onClickSendMail(View v)
    {
        if (haveCheked()) new QuestionDialog(this, R.string.alert_dialog_send_file_mail, (dialog, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                sendFileEMAIL();
                clearChecked();
                lwAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * Deletes checked archives after confirmation, then rescans so the removed files leave the
     * list.
     */
    public void onClickDelete(View v)
    {
        if (haveCheked()) new QuestionDialog(this, R.string.alert_dialog_delete_archiv, (dialog, which) ->
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                deleteDatabase();
                lookingFileToRestore();
                lwAdapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * A failed delete is only logged, so the remaining checked files are still attempted.
     * selectedItem is reset because row indices shift once files disappear.
     */
    private void deleteDatabase()
    {
        for (O_RESTOREDB restoredb : dbArray)
        {
            if (!restoredb.N_CHECKED) continue;
            String path = Global.archivDirectory + restoredb.N_FILENAME;
            if (!(new File(path).delete()))
            {
                Global.log("Warning: " + path + " not deleted", false);
            }
        }
        selectedItem = -1;
        lwAdapter.notifyDataSetChanged();
    }

    /**
     * The first Runnable closes the database helper before overwriting database.db with the chosen
     * archive, so the helper does not hold the file being replaced. If the copy throws, it logs
     * and returns before the helper calls that adapt the copied file. The second Runnable, passed
     * to execute, relaunches MainFrame with CLEAR_TOP and then kills the process so the app starts
     * fresh on the restored file.
     */
    private void restoreDatabase()
    {
        new QueryExecutor(this, new Runnable()
        { @Override public void run()
        {
            // selectedItem was set by onClickRestore and is read here when the Runnable runs.
            O_RESTOREDB restoredb = dbArray.get(selectedItem);
            String N_PATH = Global.archivDirectory + restoredb.N_FILENAME;
            try
            {
                DataBaseHelper.getInstance().close();
                Global.copyFile(N_PATH, Global.dataBaseDirectory +  "database.db");
            }
            catch (Exception e)
            {
                Global.log(R.string.log_error_file_copy, true);
                Global.log(e);
                return;
            }
            DataBaseHelper.getInstance().restore_USER_SETTINGS();
            DataBaseHelper.getInstance().updateDataBase();
            DataBaseHelper.getInstance().removeUnnecessaryData();
            DataBaseHelper.getInstance().setUpperParent();
            Global.log(R.string.log_restore_database_suss, false);
        }
        }).execute(new Runnable()
        { @Override public void run()
        {
            Intent intent = new Intent(RestoreDBView.this, MainFrame.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        });
    }

    /**
     * Writes the archive as "<user_name>-<dd_MM_yy_HH_mm_ss>.db", the shape parseDbTime and
     * lookingFileToRestore expect. User settings are saved into the database and the helper is
     * closed before the file copy. Copy failures are logged, not rethrown.
     */
    private void archivDatabase()
    {
        String userName = Global.preferences.getString("user_name", "");
        try
        {
            userName = new String(userName.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Six two-digit fields and five underscores make the 17 characters parseDbTime reads back.
        String timeStamp = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.getDefault())
                .format(Calendar.getInstance().getTime());
        String N_PATH = Global.archivDirectory + userName + "-" + timeStamp + ".db";
        try
        {
            DataBaseHelper.getInstance().save_USER_SETTINGS();
            DataBaseHelper.getInstance().close();
            Global.copyFile(Global.dataBaseDirectory + "database.db", N_PATH);
            Global.log(R.string.log_save_database_suss, false);
        }
        catch (Exception e)
        {
            Global.log(R.string.log_error_file_copy, true);
            Global.log(e);
        }
    }

    /**
     * Uploads every checked, readable archive to the remote directory. The result is true only
     * when the connection and every attempted put succeed. Unreadable files are skipped without
     * changing the result. The wait popup is shown before the work and dismissed afterwards
     * whatever the outcome, but the checks are only cleared on success.
     */
    @SuppressLint("StaticFieldLeak")
    private void uploadFile()
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override protected void onPreExecute()
            {
                Global.log(R.string.log_start_file_transfer, false);
                pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                super.onPreExecute();
            }

            @Override protected Boolean doInBackground(Void... voids)
            {
                Thread.currentThread().setName("uploadFile");
                boolean result = dataTransfer.connect();
                if (result)
                {
                    dataTransfer.setDirectory(Global.getRemoteDirectory());
                    for (O_RESTOREDB restoredb : dbArray)
                    {
                        if (!restoredb.N_CHECKED) continue;
                        String path = Global.archivDirectory + restoredb.N_FILENAME;
                        File localFile = new File(path);
                        if (!localFile.canRead()) continue;
                        boolean operation = dataTransfer.putFile(localFile.getAbsolutePath(), localFile.getName());
                        // One failed put makes the whole result false, yet the loop still tries
                        // the remaining files.
                        result = result && operation;
                    }
                }
                return result;
            }

            @Override protected void onPostExecute(Boolean op)
            {
                super.onPostExecute(op);
                pw.dismiss();
                if (op)
                {
                    Global.log(R.string.log_end_file_transfer, "DATABASE", false);
                    Global.playSuccesful();
                    clearChecked();
                }
            }
        }.execute();
    }


    /**
     * Builds a multi-file share Intent carrying content URIs for the checked, readable archives,
     * with read permission granted to the receiver. A recipient is filled in only when
     * support_email is set. If no checked file is readable, no chooser is shown.
     */
    private void sendFileEMAIL()
    {
        String userName = Global.preferences.getString("user_name", "No user");
        try
        {
            userName = new String(userName.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        String emailAdress = Global.preferences.getString("support_email", "");

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        if (!Global.isEmpty(emailAdress))
        {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAdress});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "DATABASE from " + userName);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (O_RESTOREDB restoredb : dbArray)
        {
            if (!restoredb.N_CHECKED) continue;
            String path = Global.archivDirectory + restoredb.N_FILENAME;
            File fileIn = new File(path);
            if (!fileIn.canRead()) continue;
            // FileProvider needs this authority to match a provider declared for the app, or
            // getUriForFile throws.
            Uri u = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", fileIn);
            uris.add(u);
        }
        if (!uris.isEmpty())
        {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(intent, Global.getResourceString(R.string.menu_exchange)));
        }
    }

    /**
     * Gate for the bulk actions: when nothing is checked they return without showing any dialog.
     */
    private boolean haveCheked()
    {
        boolean haveCheked = false;
        for (O_RESTOREDB restoredb : dbArray)
        {
            if (restoredb.N_CHECKED)
            {
                haveCheked = true;
                break;
            }
        }
        return haveCheked;
    }

    /**
     * Also refreshes the list so the check icons match the flags.
     */
    private void clearChecked()
    {
        for (O_RESTOREDB restoredb : dbArray)
        {
            restoredb.N_CHECKED = false;
        }
        lwAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the picked document into the archive directory and rescans. Only the last path
     * component of its display name is kept, and the name must end in .db; otherwise a toast is
     * shown. An archive with the same name is overwritten. A copy error is logged and returns
     * before super is called.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQ_OPEN_FILE && resultCode == Activity.RESULT_OK && resultData != null)
        {
            Uri uri = resultData.getData();
            if (uri == null)
            {
                Global.showToast(R.string.toast_activity_not_found);
                return;
            }
            String fileName = Global.getAttachmentName(uri);
            if (fileName != null) fileName = new File(fileName).getName();
            if(fileName == null || !fileName.endsWith(".db"))
            {
                Global.showToast(R.string.toast_activity_not_found);
                return;
            }
            try
            {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                FileOutputStream fileOutputStream = new FileOutputStream(Global.archivDirectory + fileName);
                // Streams the document in 1 KB chunks; read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer, 0, buffer.length)) != -1)
                {
                    fileOutputStream.write(buffer, 0, length);
                }
                inputStream.close();
                fileOutputStream.close();
                lookingFileToRestore();
            }
            catch (Exception e)
            {
                Global.log(e.getLocalizedMessage(), true);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    //___________________________Adapter_________________________________________
    private class LwAdapter extends BaseAdapter
    {
        /**
         * Shares the activity's dbArray, so getCount and getView always reflect its current
         * contents.
         */
        private final LayoutInflater inflater;
        private final ArrayList<O_RESTOREDB> dbArray;

        public LwAdapter(Context context, ArrayList<O_RESTOREDB> dbArray)
        {
            super();
            this.dbArray = dbArray;
            inflater = LayoutInflater.from(context);
        }

        @Override public int getCount()
        {
            return dbArray.size();
        }

        @Override public Object getItem(int position)
        {
            return dbArray.get(position);
        }

        @Override public long getItemId(int position)
        {
            // O_RESTOREDB does not override hashCode, so the id comes from object identity and
            // changes when the list is rebuilt.
            return dbArray.get(position).hashCode();
        }

        /**
         * Reuses recycled rows through ViewHolder. The highlighted row gets a tinted background,
         * and the icon reflects N_CHECKED. The first row is bold because the list is sorted newest
         * first, so it is the latest archive.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            final O_RESTOREDB restoredb = dbArray.get(position);
            ViewHolder holder;
            View v;
            if (convertView == null)
            {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.restore_view_list_item, parent, false);
                holder.userUpperText = (TextView) v.findViewById(R.id.restore_list_view_uppertext);
                holder.imageView = (ImageView) v.findViewById(R.id.checked);
                v.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            holder.userUpperText.setText(restoredb.N_NAME);
            if (selectedItem == position)
                v.setBackgroundColor(0xFFAAAEFE);
            else v.setBackgroundColor(0xFFFFFFFF);

            if (restoredb.N_CHECKED)
                holder.imageView.setImageResource(R.drawable.ic_checked);
            else holder.imageView.setImageResource(R.drawable.ic_unchecked);
            // The listener is attached on every bind because a recycled view may now show a
            // different item; it toggles the flag of the item bound here.
            holder.imageView.setOnClickListener(view ->
            {
                restoredb.N_CHECKED = !restoredb.N_CHECKED;
                lwAdapter.notifyDataSetChanged();
            });
            if (position == 0)
                holder.userUpperText.setTypeface(null, Typeface.BOLD);
            else
                holder.userUpperText.setTypeface(null, Typeface.NORMAL);
            return v;
        }
    }

    /**
     * Caches the row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder
    {
        public TextView userUpperText;
        public ImageView imageView;
    }

    /**
     * A row tap only moves the highlight; it leaves the checked flags untouched, so selection and
     * checks are independent.
     */
    private class OnClickRestoreList implements AdapterView.OnItemClickListener
    {
        @Override public void onItemClick(AdapterView<?> parent, View view, int position,
                                          long id)
        {
            selectedItem = position;
            lwAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One archive file: display label, file name within the archive directory, last-modified time
     * used for sorting, and whether it is checked for bulk actions.
     */
    private static class O_RESTOREDB
    {
        String N_NAME;
        String N_FILENAME;
        long N_TIME;
        boolean N_CHECKED;
    }
}
