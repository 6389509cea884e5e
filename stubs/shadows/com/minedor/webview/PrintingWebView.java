/*
 * Stand-in for Chromium, the renderer behind android.webkit.WebView, which Robolectric (the app's host here) lacks:
 * its WebView never finishes loading a page and has no print adapter. This Robolectric shadow, registered for every
 * run in robolectric.properties, finishes each page loaded with loadDataWithBaseURL, and its print adapter writes the
 * page's text (tags dropped, one line per block) as a PDF with iText. PDFCreator and CustomWebView print through it.
 */
package com.minedor.webview;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

@Implements(WebView.class)
public class PrintingWebView extends ShadowWebView {

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        final String html = getLastLoadDataWithBaseURL().data;
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                    Document document = new Document();
                    PdfWriter.getInstance(document, pdf);
                    document.open();
                    String text = html.replaceAll("(?s)<style.*?</style>", "")
                            .replaceAll("</div>|</tr>", "\n").replaceAll("</t[dh]>", " ")
                            .replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&amp;", "&");
                    for (String line : text.split("\n"))
                        if (!line.trim().isEmpty())
                            document.add(new Paragraph(line.trim()));
                    document.close();
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    out.write(pdf.toByteArray());
                    out.flush();
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    callback.onWriteFailed(e.toString());
                }
            }
        };
    }
}
