/*
 * Builds a support-request screen where three spinners, a free-text description and two attachment
 * toggles feed one e-mail send intent. The first problem category turns both attachments on and
 * any other category turns them off, and changeCheck lets the user flip each one by hand. The
 * attachLog and attachBase fields carry that choice into onClickSend. On send, the stored log
 * entries are written to a text file and the database is copied and zipped, and each file is
 * exposed as a FileProvider content URI before a chooser is launched. Any result coming back from
 * the chooser closes the screen.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.logger.Logger;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SupportView extends ActivityBack {

    /**
     * Checkbox-style images whose drawable mirrors attachLog and attachBase; both changeCheck and
     * the problem-spinner listener keep them in step.
     */
    private ImageView attachLogView;
    private ImageView attachBaseView;
    private Spinner problemSpinner;
    private Spinner platformSpinner;
    private Spinner exchangeSpinner;
    private EditText descriptionText;

    /**
     * Both start true to agree with the problem spinner's first item, which is the category that
     * attaches both files.
     */
    private boolean attachLog = true;
    private boolean attachBase = true;
    /**
     * Buffer that saveLogToSDCARD hands to get_LOGS and then writes out entry by entry.
     */
    private final ArrayList<Logger.X_LOG> logArray = new ArrayList<>();

    /**
     * Called when the activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features can no longer be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The enter animation slides in from the right; onClickCancel plays the opposite pair when
        // leaving.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.support_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.header_support);

        attachLogView = findViewById(R.id.add_log);
        attachBaseView = findViewById(R.id.add_base);

        problemSpinner = findViewById(R.id.problem_spinner);
        platformSpinner = findViewById(R.id.platform_spinner);
        exchangeSpinner = findViewById(R.id.exhange_spinner);
        descriptionText = findViewById(R.id.description);

        LinearLayout telephoneHolder = findViewById(R.id.telephone_support_holder);
        LinearLayout skypeHolder = findViewById(R.id.skype_support_holder);

        // One list variable is reused for all three spinners. The order matters for the problem
        // list: index 0 is the problem entry that the listener below checks for.
        ArrayList<String> simpleArray = new ArrayList<>();
        simpleArray.add(Global.getResourceString(R.string.problem));
        simpleArray.add(Global.getResourceString(R.string.suggestion));
        simpleArray.add(Global.getResourceString(R.string.other));
        problemSpinner.setAdapter(new ItemSpinnerAdapter(this, simpleArray));
        // The listener is registered through post, so it is attached only after the view's already
        // queued work has run.
        problemSpinner.post(() -> problemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                // Position 0 (problem) ticks both attachments; positions 1 and 2 (suggestion,
                // other) clear both. Manual toggles are overwritten on every new selection.
                if (i == 0) {
                    attachLog = true;
                    attachBase = true;
                    attachLogView.setImageResource(R.drawable.ic_checked);
                    attachBaseView.setImageResource(R.drawable.ic_checked);
                } else {
                    attachLog = false;
                    attachBase = false;
                    attachLogView.setImageResource(R.drawable.ic_unchecked);
                    attachBaseView.setImageResource(R.drawable.ic_unchecked);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));

        simpleArray = new ArrayList<>();
        simpleArray.add(Global.getResourceString(R.string.c_enterprise));
        simpleArray.add(Global.getResourceString(R.string.ukr_sklad));
        simpleArray.add(Global.getResourceString(R.string.other));
        platformSpinner.setAdapter(new ItemSpinnerAdapter(this, simpleArray));

        simpleArray = new ArrayList<>();
        simpleArray.add(Global.getResourceString(R.string.ftp_server));
        simpleArray.add(Global.getResourceString(R.string.dropbox));
        simpleArray.add(Global.getResourceString(R.string.local_usb));
        simpleArray.add(Global.getResourceString(R.string.other));
        exchangeSpinner.setAdapter(new ItemSpinnerAdapter(this, simpleArray));

        // With no support_tel preference the whole phone row is hidden, so no click handler is
        // ever attached to it.
        String telephone = Global.preferences.getString("support_tel", null);
        if (telephone != null) {
            ((TextView) findViewById(R.id.phone_text)).setText(telephone);
            telephoneHolder.setOnClickListener(view -> {
                try {
                    // The number is read back from the displayed TextView at click time.
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; a failure to start is logged instead of crashing.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((TextView) findViewById(R.id.phone_text)).getText().toString()));
                    startActivity(callIntent);
                } catch (Exception e) {
                    Global.log(e);
                }
            });
        } else {
            telephoneHolder.setVisibility(View.GONE);
        }

        // Unlike the phone row, this row is always shown, falling back to a default handle.
        String SKYPE = Global.preferences.getString("support_skype", "support_user");
        ((TextView) findViewById(R.id.skype_text)).setText(SKYPE);
        skypeHolder.setOnClickListener(view -> {
            try {
                // Opens a skype: URI; if no installed app handles it, startActivity throws and the
                // exception is only logged.
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse("skype:" + ((TextView) findViewById(R.id.skype_text)).getText().toString()));
                startActivity(i);
            } catch (Exception e) {
                Global.log(e);
            }
        });

        findViewById(R.id.support_text_contact_holder).setBackgroundColor(Global.getThemeColor());
        findViewById(R.id.support_text_email_holder).setBackgroundColor(Global.getThemeColor());
    }

    @SuppressLint("NonConstantResourceId")
    public void changeCheck(View v) {
        boolean attachFile = false;
        switch (v.getId()) {
            case R.id.add_log:
                attachLog = !attachLog;
                attachFile = attachLog;
                break;
            case R.id.add_base:
                attachBase = !attachBase;
                attachFile = attachBase;
                break;
        }
        ((ImageView) v).setImageResource((attachFile) ? R.drawable.ic_checked : R.drawable.ic_unchecked);
    }

    public void onClickSend(View v) {
        String mailto = Global.preferences.getString("support_email", "support@mail.example");

        String text = descriptionText.getText().toString();
        String problem = (String) problemSpinner.getSelectedItem();
        String platform = (String) platformSpinner.getSelectedItem();
        String exchange = (String) exchangeSpinner.getSelectedItem();

        // SEND_MULTIPLE is used so that EXTRA_STREAM can carry a list with up to two URIs.
        Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
        email.setType("plain/text");
        email.setType("text/plain");
        // Lets the receiving app read the content URIs that are attached below.
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        email.putExtra(Intent.EXTRA_EMAIL, new String[]{mailto});
        email.putExtra(Intent.EXTRA_TEXT, text);
        // The subject puts the three spinner labels on separate lines, joined with CRLF.
        email.putExtra(Intent.EXTRA_SUBJECT, problem + "\r\n" + platform + "\r\n" + exchange);
        ArrayList<Uri> arrUris = new ArrayList<>();

        // Each attachment is added only if its file was created and is readable; a helper returns
        // null on failure, and then that attachment is quietly left out.
        if (attachLog) {
            File attachment = saveLogToSDCARD();
            if (attachment != null && attachment.canRead()) {
                // The authority must match the app's declared FileProvider, and the file must lie
                // under one of that provider's configured paths.
                arrUris.add(FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", attachment));
            }
        }

        if (attachBase) {
            File database = archivDatabase();
            if (database != null && database.canRead()) {
                arrUris.add(FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", database));
            }
        }

        // EXTRA_STREAM and the per-package grants are applied only when at least one file was
        // attached.
        if (arrUris.size() > 0) {
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrUris);

            // Grants read and write access explicitly to the package that resolves the send intent
            // by default. When nothing resolves (ai is null), only the intent flag is relied on.
            ActivityInfo ai = email.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (ai != null) {
                for (Uri uri : arrUris) {
                    grantUriPermission(ai.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
        }

        try {
            // Request code 0x01 is not checked later; onActivityResult finishes for any result.
            startActivityForResult(Intent.createChooser(email, Global.getResourceString(R.string.header_support)), 0x01);
        } catch (android.content.ActivityNotFoundException ex) {
            Global.showToast("There are no email clients installed.");
        }
    }

    /**
     * Saves user settings and closes the database so the on-disk file is complete. It then copies
     * the file to the work directory under a dd_MM_yy_HH_mm_ss timestamp name, zips the copy next
     * to it, and deletes the uncompressed copy. Any exception is logged and yields null.
     */
    private File archivDatabase() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.getDefault());
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        String DB_FILENAME = Global.workDirectory + "database-" + currentDateandTime + ".db";
        try {
            DataBaseHelper.getInstance().save_USER_SETTINGS();
            DataBaseHelper.getInstance().close();
            Global.copyFile(Global.dataBaseDirectory + "database.db", DB_FILENAME);//backup
            String DB_ARCHIV = DB_FILENAME.replace(".db", ".zip");
            // Only the zip is returned; the .db copy is removed on the next line.
            ZipArchive.zip(DB_FILENAME, DB_ARCHIV, "");
            new File(DB_FILENAME).delete();
            return new File(DB_ARCHIV);
        } catch (Exception e) {
            Global.log(e);
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the chooser or mail app returns, the support screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    public void onClickCancel(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Writes every log entry as "dd.MM.yy HH:mm:ss message" with a CRLF ending into a
     * log-<timestamp>.log file in the work directory. On any failure it logs the save-error string
     * and the exception and returns null.
     */
    private File saveLogToSDCARD() {
        DataBaseHelper.getInstance().get_LOGS(logArray);
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yy HH_mm_ss", Locale.getDefault());
        File logFile = new File(Global.workDirectory, "log-" + sdf.format(new Date()) + ".log");
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile));
            for (Logger.X_LOG x_log : logArray) {
                // A new formatter is built for each entry; the entry's N_DATE is formatted and
                // followed by a space and the message.
                writer.append(new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.getDefault()).format(x_log.N_DATE)).append(" ").append(x_log.N_MESSAGE).append("\r\n");
            }
            writer.close();
            return logFile;
        } catch (Exception e) {
            Global.log(R.string.log_error_file_save, true);
            Global.log(e);
        }
        return null;
    }
}
