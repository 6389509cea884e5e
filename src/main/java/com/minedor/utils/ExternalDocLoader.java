/*
 * Downloads external documents from the remote transfer service and stores them in the local
 * database. load runs loadExternalDoc in an AsyncTask bracketed by the static load_in_progress
 * flag, then broadcasts DATASET_CHANGED and calls the callback on the UI thread. loadExternalDoc
 * lists the configured remote directory and then the root, and loadFile downloads each matching
 * file, unzips it and walks the XML inside. Each start tag that loop reaches goes to loadTable,
 * which collects the nested fields, writes the body to a file and inserts the row.
 */
package com.minedor.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.datatransfer.DataTransfer;
import com.minedor.mobilesales.datatransfer.DataTransferFactory;
import com.minedor.mobilesales.datatransfer.EmptyDataTransfer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExternalDocLoader {

    /**
     * Set to true in onPreExecute and back to false in onPostExecute; it is also passed to
     * Global.executeAsyncTask.
     */
    public static boolean load_in_progress = false;
    public static void load(final Global.Callback callback) {


        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                if(load_in_progress) {
                    return;
                }

                load_in_progress = true;
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                Thread.currentThread().setName("ExternalDocLoad");

                loadExternalDoc();

                return null;
            }
            @Override
            protected void onPostExecute(Void res) {

                load_in_progress = false;

                super.onPostExecute(res);

                // Listeners are told the data changed after each load; this step is skipped when
                // Global.context is null.
                Context context = Global.context;
                if(context!=null)
                    context.sendBroadcast(Global.getBroadcastIntent("com.minedor.mobilesales.ExternalView.DATASET_CHANGED"));

                // The callback always receives a null result.
                if(callback!=null)
                    callback.onResult(res);
            }
        };
        Global.executeAsyncTask(at, load_in_progress);
    }

    private static void loadExternalDoc() {

        DataTransfer dataTransfer = DataTransferFactory.getInstance();

        // If the factory returns an EmptyDataTransfer or the connection fails, the method ends
        // without downloading anything.
        if(dataTransfer instanceof EmptyDataTransfer)
            return;

        if(!dataTransfer.connect())
            return;
        dataTransfer.setDirectory(Global.getRemoteDirectory());

        String uid = Global.preferences.getString("user_guid", "");

        List<String> dir = dataTransfer.list();

        // The configured remote directory is processed first, then the root "/", both with the
        // same name filter.
        loadFile(uid, dataTransfer, dir);

        dataTransfer.setDirectory("/");

        dir = dataTransfer.list();

        loadFile(uid, dataTransfer, dir);

        dataTransfer.disconnect();
    }

    private static void loadFile(String uid, DataTransfer dataTransfer, List<String> dir) {

        String fileName, path, xmlPath;

        for(String name : dir) {

            // A name ending in "mbse" that contains "all" matches for every user; any other
            // matching name must contain the user GUID.
            if (name.endsWith("mbse") && (name.contains(uid) || name.contains("all")))
            {
                fileName = name;
                path = Global.workDirectory + fileName;

                if (dataTransfer.getFile(fileName, path))
                {
                    // Per-user files are removed from the server once downloaded, while shared
                    // "all" files stay in place.
                    if(!fileName.contains("all"))
                        dataTransfer.deleteFile(fileName);

                    xmlPath = ZipArchive.unzip(path);

                    File xml = new File(xmlPath);

                    if (xml.exists() && xml.canRead())
                    {
                        try {

                            XmlPullParserFactory pullParserFactory;
                            XmlPullParser parser;

                            pullParserFactory = XmlPullParserFactory.newInstance();
                            parser = pullParserFactory.newPullParser();

                            InputStream in_s = new BufferedInputStream(new FileInputStream(xml));
                            parser.setInput(in_s, null);
                            int eventType = parser.getEventType();

                            // loadTable consumes input up to the end tag of the element it was
                            // given before this loop moves on.
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if(eventType == XmlPullParser.START_TAG)
                                    loadTable(parser);

                                eventType = parser.next();
                            }

                        }
                        catch (Exception e)
                        {
                            // A parse error is printed and the rest of that file is skipped; the
                            // downloaded archive and the extracted XML are still deleted below.
                            e.printStackTrace();
                        }

                    }

                    // Both temporary files are removed whether or not parsing succeeded.
                    new File(path).delete();
                    xml.delete();
                }
            }
        }
    }

    private static void loadTable(XmlPullParser parser) throws Exception {

        Map<String, String> item = new HashMap<>();

        String tag = parser.getName();
        int eventType;

        // Reads child elements as name/text pairs: after a child's start tag, one next() reaches
        // its text and another moves past it, and apostrophes in the text become double quotes.
        do {
            parser.next();
            eventType = parser.getEventType();

            if (eventType == XmlPullParser.START_TAG)
            {
                String fieldId = parser.getName();
                parser.next();

                String data = parser.getText();
                if(data!=null)
                    data = data.replace("'", "\"");

                parser.next();

                item.put(fieldId, data);
            }

        }

        while (!(eventType == XmlPullParser.END_TAG && parser.getName().equals(tag)));

        // An id not yet stored gets N_NEW = "1", while an existing one clears Global.FIRST_LOAD;
        // the old row is then deleted so the insert below replaces it.
        if(!DataBaseHelper.getInstance().externalIsExist(item.get("N_ID")))
        {
            item.put("N_NEW", "1");
        }else Global.FIRST_LOAD = false;

        DataBaseHelper.getInstance().delete_EXTERNAL(item.get("N_ID"));
        String html = item.get("N_BODY_BASE64");

        // The body is saved as "<N_ID>.body" in the attachment directory, and the column then
        // holds that file path instead of the content.
        String fileHtml = Global.attachDirectory + item.get("N_ID") + ".body";

        PrintWriter out_html = new PrintWriter(fileHtml);
        out_html.print(html);
        out_html.close();

        item.put("N_BODY_BASE64", fileHtml);

        // The element name serves as the table name for the insert.
        DataBaseHelper.getInstance().insertValues(tag, item);
    }

}
