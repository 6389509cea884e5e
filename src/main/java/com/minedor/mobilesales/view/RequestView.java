/*
 * Builds and uploads a request document from dynamically defined fields. onCreate loads the field
 * definitions, drops those without a document table, and fills a spinner with their distinct
 * groups. Picking a group rebuilds the visible fields: every ungrouped field plus those of the
 * chosen group. The send button validates that same set and asks for confirmation; sendDocument
 * then writes an XML file inside a mobile_sales root, zips it, deletes the plain file and uploads
 * the archive in the background. mDynamicFields and the spinner's selected position are the state
 * that display, validation and upload all read.
 */
package com.minedor.mobilesales.view;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.AsyncExecutor;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.ZipArchive;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlSerializer;

public class RequestView extends ActivityBack{
    /**
     * Field definitions that survived filtering in onCreate; validation and upload read each
     * entry's O_VALUE from these objects.
     */
    private ArrayList<Tables.T_DYNAMIC_FIELD> mDynamicFields;
    private LinearLayout mDynamicHolder;
    private Spinner mGroupSpinner;
    /**
     * Distinct non-empty group names in first-seen order, indexed by spinner position; after
     * onCreate it holds at least one entry.
     */
    private ArrayList<String> mGroupArray;
    private ItemSpinnerAdapter mGroupSpinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.request_view);

        mDynamicHolder = (LinearLayout) findViewById(R.id.dynamic_holder);

        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_request));

        mGroupArray = new ArrayList<>();

        mDynamicFields = DataBaseHelper.getInstance().getDynamicFields(Tables.T_EXTERNAL.class, UUID.randomUUID().toString(), "null");

        // Matches are collected first and removed after the loop, because removing from
        // mDynamicFields inside the for-each would throw ConcurrentModificationException.
        ArrayList<Tables.T_DYNAMIC_FIELD> removeList = new ArrayList<>();
        for (Tables.T_DYNAMIC_FIELD field : mDynamicFields){
            if (TextUtils.isEmpty(field.N_DOCUMENT_TABLE)){
                removeList.add(field);
            }else if (!TextUtils.isEmpty(field.N_GROUP) && !mGroupArray.contains(field.N_GROUP)){
                mGroupArray.add(field.N_GROUP);
            }
        }
        mDynamicFields.removeAll(removeList);

        // With no groups at all a single catch-all entry is shown; since no remaining field then
        // has a group, every field is displayed under it.
        if (mGroupArray.isEmpty()){
            mGroupArray.add(Global.getResourceString(R.string.text_for_all));
        }

        mGroupSpinner = (Spinner) findViewById(R.id.group_spinner);
        if (mGroupArray.size() == 0){
            mGroupSpinner.setVisibility(View.GONE);
        }else{
            // The first field list is built when the spinner reports its initial selection, not
            // directly in onCreate.
            mGroupSpinner.setOnItemSelectedListener(new OnGroupSelectListener());
            mGroupSpinnerAdapter = new ItemSpinnerAdapter(this, mGroupArray);
            mGroupSpinner.setAdapter(mGroupSpinnerAdapter);
        }

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button closes the screen; any other button leaves the entered
                // values in place.
                new QuestionDialog(RequestView.this, R.string.alert_dialog_cancel_order, new QuestionDialog.OnPressButtonListener() {
                    @Override
                    public void onPressButton(QuestionDialog dialog, int button) {
                        if (DialogInterface.BUTTON_POSITIVE == button) {
                            RequestView.this.finish();
                        }
                    }
                }).show();
            }
        });

        findViewById(R.id.send_button).setOnClickListener(new UploadController());
    }

    private class OnGroupSelectListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The position is taken from the spinner itself, which matches the reported index i.
            fillDynamicFields(mGroupArray.get(mGroupSpinner.getSelectedItemPosition()));
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Clears the holder before adding views, so switching groups never stacks old fields; a field
     * is shown when it has no group or its group equals groupName.
     */
    private void fillDynamicFields(String groupName){
        mDynamicHolder.removeAllViews();
        for (Tables.T_DYNAMIC_FIELD field : mDynamicFields){
            if (TextUtils.isEmpty(field.N_GROUP) || TextUtils.equals(groupName, field.N_GROUP)){
                mDynamicHolder.addView(Global.createDynamicField(this, field));
            }
        }
    }

    /**
     * Uses the same visibility rule as fillDynamicFields, so hidden required fields of other
     * groups are not checked; it stops at the first required field whose value is empty and toasts
     * its title.
     */
    protected boolean checkRequiredDynamic(){
        String groupName = mGroupArray.get(mGroupSpinner.getSelectedItemPosition());
        for (Tables.T_DYNAMIC_FIELD field : mDynamicFields) {
            if ((TextUtils.isEmpty(field.N_GROUP) || TextUtils.equals(groupName, field.N_GROUP)) && field.N_REQUIRED && Global.isEmpty(field.O_VALUE)) {
                Global.showToast(R.string.alert_dialog_info_not_filled, field.N_TITLE);
                return false;
            }
        }
        return true;
    }

    private class UploadController implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Nothing is sent and no dialog opens while a visible required field is empty.
            if (!checkRequiredDynamic()){
                return;
            }

            new QuestionDialog(RequestView.this, R.string.alert_dialog_send_file_ftp, new QuestionDialog.OnPressButtonListener() {
                @Override
                public void onPressButton(QuestionDialog dialog, int button) {
                    if (button == DialogInterface.BUTTON_POSITIVE) {
                        // Failures while writing, zipping or starting the upload are only logged,
                        // and the screen stays open.
                        try {
                            sendDocument();
                        } catch (Exception e) {
                            Global.log(e.getMessage(), true);
                        }
                    }
                }
            }).show();
        }
    }

    /**
     * Runs on the UI thread up to the zip step; only the network transfer is handed to
     * AsyncExecutor.
     */
    private void sendDocument() throws Exception{

        Global.log(R.string.log_start_upload_request_document, false);

        // Without a stored user_guid a fresh random value is used, so each send then gets a
        // different file name.
        final String user_guid = Global.preferences.getString("user_guid", UUID.randomUUID().toString());
        String uploadFileName = Global.workDirectory + user_guid + ".xml";
        // The millisecond timestamp makes each archive name distinct, so repeated sends do not
        // overwrite one another locally.
        final String uploadFileNameZip = Global.workDirectory + user_guid + "_" + System.currentTimeMillis() + ".mbsr";

        File fileUploadFile = new File(uploadFileName);
        Writer output = new FileWriter(fileUploadFile);
        output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        output.append("\r\n");
        // The root element carries device and app state; count is 1 because exactly one document
        // follows.
        output.append("<mobile_sales version_code=\"189\" message_number=\"" + Global.get_MESSAGE_NUMBER() + "\" version_name=\"" + Global.getVersionName() + "\" root=\"" + Global.isDeviceRooted() + "\" fake_location=\"" + TrackService.mockTimeEnabled() + "\" count=\"1\" last_import=\"" + Global.getExchangeTimeLong() + "\" serial=\"" + Global.preferences.getString("serial_number", Global.preferences.getString("serial_number", Build.SERIAL)) + "\" use_auto_time=\"" + !TrackService.mockTimeEnabled() + "\" emulator =\"" + Global.isEmulator() + "\">");
        output.append("\r\n");

        XmlSerializer serializer = Xml.newSerializer();
        // Indentation only affects layout inside the serialized document string appended below.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);

        serializer.startTag("", "T_DOCUMENT_REQUEST");

        // The selected group name is written even when it is the catch-all entry.
        String groupName = mGroupArray.get(mGroupSpinner.getSelectedItemPosition());
        serializer.startTag("", "N_GROUP");
        serializer.text(groupName);
        serializer.endTag("", "N_GROUP");

        for (Tables.T_DYNAMIC_FIELD field : mDynamicFields){
            // Fields with empty values are omitted; the element name comes from the field id, so
            // id 7 produces N_DYNAMIC_7.
            if ((TextUtils.isEmpty(field.N_GROUP) || TextUtils.equals(groupName, field.N_GROUP)) && !TextUtils.isEmpty(field.O_VALUE)){
                serializer.startTag("", "N_DYNAMIC_" + field.N_ID);
                serializer.text(field.O_VALUE);
                serializer.endTag("", "N_DYNAMIC_" + field.N_ID);
            }
        }

        serializer.endTag("", "T_DOCUMENT_REQUEST");
        serializer.endDocument();
        final String firstXmlSerializer = writer.toString();
        // skip the serializer's own XML declaration
        output.append(firstXmlSerializer.substring(41));
        output.append("\r\n");
        output.append("</mobile_sales>");

        // The writer must be closed so all content is flushed before the file is zipped.
        output.close();

        ZipArchive.zip(uploadFileName, uploadFileNameZip);
        // The plain XML is removed once archived; a failed delete is logged as a warning and does
        // not stop the upload.
        if (!fileUploadFile.delete()){
            Global.log("Warning: upload file not delete", false);
        }

        Global.log(R.string.log_create_upload_file_fin, false);
        // The callable runs the transfer off the UI thread and returns false when the connection
        // cannot be opened, otherwise the putFile result.
        new AsyncExecutor<>(this, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                DataTransfer connector = DataTransferFactory.getInstance();
                String dir = Global.getRemoteDirectory();
                if (connector.connect()) {
                    connector.setDirectory(dir);
                    Global.log(R.string.log_start_file_transfer, false);

                    return connector.putFile(uploadFileNameZip, user_guid + "_" + System.currentTimeMillis() + ".mbsr");
                }
                return false;

            }
        }).execute(new AsyncExecutor.ResultRunnable<Boolean>(){
            @Override
            public void run() {
                // The screen is closed only after a successful transfer; on failure it stays open
                // so the user can send again.
                if (getResult()){
                    Global.playSuccesful();
                    RequestView.this.finish();
                }
            }
        });
    }
}
