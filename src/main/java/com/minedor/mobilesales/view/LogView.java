/*
 * Shows the app's log records in a list and exports them to a text file. The file is either
 * uploaded through DataTransfer or attached to an email share intent. onResume reloads logArray
 * from the database each time the screen returns and scrolls to the last entry. Each export is
 * first confirmed with a QuestionDialog, then writes the file through saveLogToSDCARD and stops
 * early if that fails.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.logger.Logger.X_LOG;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogView extends ActivityBack {
    private ListView lw;
    private LwAdapter lwAdapter;
    /**
     * Bound to the adapter once in onCreate and refilled in place by get_LOGS, which is why the
     * field can stay final.
     */
    private final ArrayList<X_LOG> logArray = new ArrayList<>();
    private DataTransfer dataTransfer;

    private PopupWait pw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Comes after super.onCreate but still before setContentView, which is the last point at
        // which the title feature can be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.log_view);

        TextView tv = findViewById(R.id.title);
        tv.setText(Global.getResourceString(R.string.header_journal));
        pw = new PopupWait(View.inflate(this, R.layout.pw_wait_window, null));

        lw = findViewById(R.id.log_view_list);
        lwAdapter = new LwAdapter(this, logArray);
        lw.setAdapter(lwAdapter);

        dataTransfer = DataTransferFactory.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so entries logged while the screen was away appear on return; the
        // selection then scrolls the list to its last row.
        DataBaseHelper.getInstance().get_LOGS(logArray);
        lwAdapter.notifyDataSetChanged();
        lw.setSelection(lw.getCount() - 1);
    }

    private File saveLogToSDCARD() {
        // The file name is the user_name preference plus a dd_MM_yy HH_mm_ss timestamp, using
        // underscores and spaces in place of dots and colons, placed in Global.workDirectory.
        final File logFile = new File(Global.workDirectory, Global.preferences.getString("user_name", "unnamed") + "_" + new SimpleDateFormat("dd_MM_yy HH_mm_ss", Locale.getDefault()).format(new Date()) + ".log");
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(logFile));
            for (X_LOG log : logArray) {
                // Writes one line per record: the full timestamp, a space, the message and a CRLF,
                // in the platform default charset.
                outputStreamWriter.append(new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault()).format(log.N_DATE)).append(" ").append(log.N_MESSAGE).append("\r\n");
            }
            outputStreamWriter.close();
        } catch (Exception e) {
            Global.log(e);
            return null;
        }
        return logFile;
    }

    @SuppressLint("StaticFieldLeak")
    private void uploadFile() {
        final File logFile = saveLogToSDCARD();
        // canRead also stops the upload when the file was not created or cannot be opened.
        if (logFile == null || !logFile.canRead()) return;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                Global.log(R.string.log_start_file_transfer, false);
                pw.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                Thread.currentThread().setName("UploadFile");
                // Returns false without uploading if the connection fails; otherwise the file goes
                // to Global.getRemoteDirectory() under its local name.
                if (dataTransfer.connect()) {
                    dataTransfer.setDirectory(Global.getRemoteDirectory());
                    return dataTransfer.putFile(logFile.getAbsolutePath(), logFile.getName());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                pw.dismiss();
                // The local file is deleted whether or not the upload succeeded; only success is
                // logged and signalled with a sound.
                logFile.delete();
                if (aBoolean) {
                    Global.log(R.string.log_end_file_transfer, "LOG", false);
                    Global.playSuccesful();
                }
            }
        }.execute();
    }

    private void sendFileEMAIL() {
        final File logFile = saveLogToSDCARD();
        if (logFile == null || !logFile.canRead()) return;

        final String feedback_user = Global.preferences.getString("user_name", "No user");
        final String feedback_email_address = Global.preferences.getString("email_address", "");
        String feedback_email = feedback_email_address;
        if (Global.isEmpty(feedback_email)) feedback_email = "";
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The attachment travels as a content URI, with read permission attached to the intent
        // itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedback_email});
        intent.putExtra(Intent.EXTRA_SUBJECT, "LOGFILE from " + feedback_user + new SimpleDateFormat(" dd.MM.yyyy HH:mm", Locale.getDefault()).format(System.currentTimeMillis()));

        // The authority must match the app's FileProvider declaration. The file is not deleted in
        // this method, because the chosen app reads it after this method returns.
        final Uri att = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", logFile);
        intent.putExtra(Intent.EXTRA_STREAM, att);

        // The app that resolves as the default handler is also granted read and write access to
        // the URI explicitly.
        ActivityInfo resInfo = intent.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfo != null)
            grantUriPermission(resInfo.packageName, att, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // A chooser is always shown, and any exception from starting it is only logged.
            startActivity(Intent.createChooser(intent, Global.getResourceString(R.string.menu_exchange)));
        } catch (Exception e) {
            Global.log(e);
        }
    }

    public void onClickSaveFTP(View v) {
        new QuestionDialog(LogView.this, R.string.alert_dialog_send_file_ftp, (dialog, which) -> {
            // Only the positive button starts the upload; any other answer does nothing.
            if (which == DialogInterface.BUTTON_POSITIVE) uploadFile();
        }).show();
    }

    public void onClickSendMail(View v) {
        new QuestionDialog(LogView.this, R.string.alert_dialog_send_file_mail, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE)
                sendFileEMAIL();
        }).show();
    }

    private static class LwAdapter extends ArrayAdapter<X_LOG> {
        public LwAdapter(Context context, ArrayList<X_LOG> array) {
            super(context, 0, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            X_LOG log = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.log_view_list_item, null);
                viewHolder.date = convertView.findViewById(R.id.log_view_list_item_data);
                viewHolder.message = convertView.findViewById(R.id.log_view_list_item_message);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null item leaves the recycled row's previous text in place.
            if (log != null) {
                viewHolder.date.setText(new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(log.N_DATE));
                viewHolder.message.setText(log.N_MESSAGE);
                // The colour is set in both branches because convertView may have come from an
                // error row.
                if (log.N_ISERROR)
                    viewHolder.message.setTextColor(Color.RED);
                else
                    viewHolder.message.setTextColor(Color.WHITE);
            }
            return convertView;
        }
    }

    public static class ViewHolder {
        TextView date, message;
    }


}
