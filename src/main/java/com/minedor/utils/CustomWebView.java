/*
 * Shows an external HTML document in a WebView and can export it as an A4 PDF to share. The
 * launching extras are turned into a T_EXTERNAL row: its N_NAME titles the screen, and its N_ID
 * keys both the HTML lookup done by the background WebLoader and the PDF file name. textHtml is
 * filled on a worker thread and then loaded on the UI thread, and onClickUpdate reloads that same
 * string. On API levels below 21 the send button is hidden and onClickSendMail does nothing.
 */
package com.minedor.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.io.File;

public class CustomWebView extends ActivityBack {

	/**
	 * Row rebuilt from the intent extras and used for the title, the HTML lookup and the PDF name.
	 */
	private Tables.T_EXTERNAL item;
    private WebView webView;
    /**
     * Written in WebLoader.doInBackground and read once onPostExecute has run; it stays null when
     * the lookup returns nothing.
     */
    private String textHtml;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.web_view);
        
        Bundle params =  getIntent().getExtras();

        item = ((Tables.T_EXTERNAL) DataBaseHelper.getInstance().bungleToClass(Tables.T_EXTERNAL.class, params));
        ((TextView) this.findViewById(R.id.title)).setText(item.N_NAME);

        webView = (WebView) this.findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(true);


        // Clicked links load inside this same WebView; returning true tells the WebView the URL
        // was handled here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                webView.loadUrl(url);
                return true;
            }
        });

        // These two settings together zoom the page out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        Global.executeAsyncTask(new WebLoader(), false);

        if(Build.VERSION.SDK_INT < 21)
            findViewById(R.id.sendButton).setVisibility(View.GONE);
    }

    public void onClickUpdate(View v) {
        // Reloads the stored HTML without reading the database again.
        webView.loadDataWithBaseURL("", textHtml, "text/html",  "UTF-8", "");
    }

    public void onClickSendMail(View v) {
        if(Build.VERSION.SDK_INT >= 21)
            createWebPrintJob(webView);
    }


    @SuppressLint("StaticFieldLeak")
    private class WebLoader extends AsyncTask<Void, Void, Void>
    {
        /**
         * Wait popup shown over the decor view from the start of the load and dismissed in
         * onPostExecute.
         */
        PopupWait pw;
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            pw = new PopupWait(CustomWebView.this);
            pw.showFrontOf(CustomWebView.this.getWindow().getDecorView());
        }
        @Override
		protected Void doInBackground(Void ... params) {

            Thread.currentThread().setName("WebLoad");


            textHtml = DataBaseHelper.getInstance().get_html_EXTERNAL(item.N_ID);

            return null;
        }

        @Override
        protected void onPostExecute(Void res) {

            super.onPostExecute(res);
            pw.dismiss();
            // A null result logs a read error and closes the screen instead of showing an empty
            // page.
            if(textHtml == null)
            {
                Global.log(R.string.log_error_file_read, true);
                CustomWebView.this.finish();

            }else
                webView.loadDataWithBaseURL("", textHtml, "text/html",  "UTF-8", "");
        }
    }
    private void createWebPrintJob(WebView webView) {

        String jobName = getString(R.string.app_name) + " Document";


        // The PDF is laid out on A4 at 300 dpi with no margins.
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();

        // PDFs are written to a "PDF" folder in the external cache as N_ID.pdf; the FileProvider
        // URI built below must point at this same file.
        File path = new File(getExternalCacheDir().getAbsolutePath() + "/PDF/");

        PdfPrint pdfPrint = new PdfPrint(attributes);

        webView.setVisibility(View.INVISIBLE);
        pdfPrint.print(Build.VERSION.SDK_INT >= 21 ? webView.createPrintDocumentAdapter(jobName) : webView.createPrintDocumentAdapter(), path, item.N_ID + ".pdf");

        webView.setVisibility(View.VISIBLE);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_SUBJECT, item.N_NAME);
        // The read-permission flag lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM,

                FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider",
                        new File(path.getAbsolutePath() + "/" + item.N_ID + ".pdf")));
        startActivity(Intent.createChooser(intent, Global.getResourceString(R.string.menu_exchange)));
    }
}
