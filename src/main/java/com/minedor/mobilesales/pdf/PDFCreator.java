/*
 * Turns a stored sales document into a PDF file in two stages. getHtml reads the document's
 * client, contract, line items and several preferences through DataBaseHelper and Global, and
 * builds one HTML page with HtmlPrinter, picking a layout by N_DOCUMENT_TYPE. createPDF hands
 * getHtml to AsyncExecutor, loads the returned markup into a WebView, and when the page has
 * finished loading prints it through PdfPrint to a file named after the document id in
 * Global.pdfDirectory. The caller is told about progress through OnPrintDoneListener: html() once
 * the markup exists, then done() with the file, or error() when the written file is missing or
 * empty. A PopupWait is shown from the page load until PdfPrint reports completion.
 */
package com.minedor.mobilesales.pdf;

import android.app.Activity;
import android.os.Build;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.AsyncExecutor;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.print.HtmlPrinter;
import com.minedor.print.NumberToWords;
import com.minedor.utils.PopupWait;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Holds only static helpers and no fields. Nothing carries over between calls except the caller's
 * document object, which createPDF may give an id, and the PDF file left on disk.
 */
public class PDFCreator{

    /**
     * Callback contract for createPDF. html() is called when getHtml returned non-null markup.
     * done() or error() then comes from the PdfPrint completion listener. If getHtml returns null,
     * none of the three is called.
     */
    public interface OnPrintDoneListener{
        /**
         * Receives the PDF only after it was checked to exist, to be a readable regular file and
         * to be non-empty.
         */
        void done(File file);
        /**
         * Gets an Exception whose message is the log_error_file_read resource when the file check
         * after printing fails.
         */
        void error(Exception e);

        /**
         * Signals that HTML generation has finished and the WebView is about to load it, before
         * any PDF work starts.
         */
        void html();
    }

    /**
     * The activity backs both the AsyncExecutor and the PopupWait, and its decor view is what the
     * popup is shown over. The WebView is captured by the callbacks below, so it stays referenced
     * until printing runs. The document may be changed: a null N_ID is replaced by a random UUID,
     * which also becomes the PDF file name.
     */
    public static void createPDF(Activity activity, Tables.O_DOCUMENT document, OnPrintDoneListener listener) {
        // Built from Global.context, not from the activity, on the thread that calls createPDF.
        // Android requires WebView to be created and used on the UI thread, so createPDF has to be
        // called there.
        WebView webView = new WebView(Global.context);

        // getHtml runs inside AsyncExecutor. Its String result is read back with getResult() in
        // the ResultRunnable passed to execute.
        new AsyncExecutor<>(activity, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return getHtml(document);
            }
        }).execute(new AsyncExecutor.ResultRunnable<String>() {
            @Override
            public void run() {

                // A null result skips everything below: no popup, no WebView load and no listener
                // call.
                if(getResult()!=null) {
                    listener.html();
                    // Both the MIME type and the encoding argument declare UTF-8, so the text
                    // taken from names and resource strings is decoded correctly.
                    webView.loadDataWithBaseURL("", getResult(), "text/html; charset=utf-8", "utf-8", "");


                    // The popup is dismissed only in the PdfPrint completion listener. It
                    // therefore stays up through page loading and PDF writing, and remains if that
                    // listener never runs.
                    PopupWait pw = new PopupWait(activity);
                    pw.showFrontOf(activity.getWindow().getDecorView());

                    // onPageFinished is the only trigger for the PDF step, so nothing is printed
                    // until the WebView reports the page as loaded.
                    webView.setWebViewClient(new WebViewClient() {
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // The job name is the app name plus a fixed suffix. It is passed to
                            // the adapter only on API 21 and above.
                            String jobName = Global.getResourceString(R.string.app_name) + " Document";    //имя задания печати


                            //параметры печати (мм):
                            int height = Global.parseInt(Global.preferences.getString("print_page_height","297"));
                            // Page size comes from preferences in millimetres, defaulting to 210
                            // wide by 297 high; the height is read just above. Global.parseInt
                            // converts the stored strings.
                            int width = Global.parseInt(Global.preferences.getString("print_page_width","210"));

                            PrintAttributes.MediaSize size;
                            // Only the exact default pair maps to the built-in ISO_A4 size. Every
                            // other pair, including a swapped 297 wide by 210 high, becomes a
                            // custom size. MediaSize takes thousandths of an inch, so millimetres
                            // are multiplied by 39.3701 and truncated: an 80 mm by 200 mm receipt
                            // becomes 3149 by 7874 mils.
                            if(height==297  && width ==210)
                                size = PrintAttributes.MediaSize.ISO_A4;
                            else
                                size = new PrintAttributes.MediaSize("custom","custom",(int) (width*39.3701f),(int) (height*39.3701f));

                            PrintAttributes.Builder builder = new PrintAttributes.Builder();
                            // Sets 300 by 300 dpi with id and label pdf, and zero minimum margins,
                            // so the printed content may reach the paper edge.
                            PrintAttributes printAttributes = builder.setMediaSize(size)
                                    .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                    .build();

                            // This directory is handed to PdfPrint.print together with the bare
                            // file name.
                            File path = new File(Global.pdfDirectory);

                            // Assigning the id here mutates the caller's document. The same id
                            // names the file, so two prints of one document write to the same
                            // path.
                            if(document.N_ID == null)
                                document.N_ID = UUID.randomUUID().toString();

                            // Built by plain string concatenation. It names the same file as the
                            // directory and name passed to print only when Global.pdfDirectory
                            // ends with a path separator.
                            String pdfPath = Global.pdfDirectory + document.N_ID + ".pdf";
                            {
                                // Deleting any earlier file first makes the later existence and
                                // length check reflect this run only. Without it, a stale PDF from
                                // a previous print would be reported through done() even if this
                                // print wrote nothing. The result of delete is ignored, so an
                                // absent file is not an error.
                                File file = new File(pdfPath);
                                file.delete();
                            }
                            // PdfPrint is configured with the size, resolution and margins built
                            // above; the adapter below supplies the page content from the WebView.
                            PdfPrint pdfPrint = new PdfPrint(printAttributes);
                            PrintDocumentAdapter printAdapter = null;
                            // The createPrintDocumentAdapter overload that takes a job name exists
                            // from API 21; older devices use the no-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                printAdapter = webView.createPrintDocumentAdapter(jobName);
                            else
                                printAdapter = webView.createPrintDocumentAdapter();
                            // Runs when PdfPrint reports completion. It dismisses the popup first,
                            // then judges success only by the file on disk, not by any status from
                            // PdfPrint.
                            pdfPrint.setListener(() -> {
                                pw.dismiss();
                                File file = new File(pdfPath);
                                // All four checks must pass; a zero-length file counts as a
                                // failure.
                                if (file.exists() && file.isFile() && file.canRead() && file.length() > 0)
                                    listener.done(file);
                                else
                                    listener.error(new Exception(Global.getResourceString(R.string.log_error_file_read)));

                            });
                            // Starts the write. The output name repeats document.N_ID plus .pdf,
                            // so it matches the pdfPath checked in the completion listener.
                            pdfPrint.print(printAdapter, path, document.N_ID + ".pdf");


                        }
                    });

                }
            }
        });




    }

    /**
     * Builds the page in HtmlPrinter call order: an optional logo, then the layout for
     * N_DOCUMENT_TYPE, then printer.print() turns everything added into one HTML string. The
     * handled types are 0, 1, 2, 3, 5, 6, 11, 12, 13 and 14; any other value adds nothing after
     * the logo. Preferences are read on every call, so a changed setting affects the next
     * document.
     */
    private static String getHtml(Tables.O_DOCUMENT document) {
        HtmlPrinter printer = new HtmlPrinter();


        // Both flags are read once and shared by all item tables. Each one adds a column to the
        // table header and a cell to every row.
        boolean showBarcode = Global.preferences.getBoolean("barcode_title", false);
        boolean codeInTitle = Global.isCodeInTitle();

        // When a logo path is stored, the image becomes the first element of the page for every
        // document type.
        String logo = Global.preferences.getString("logo_picture_path", null);
        if(logo!=null){
            printer.addImage(logo);
        }

        // Client and address are loaded for every type, even where they are not used. The order
        // case tolerates a null address. The order, return, store check and purchase cases all
        // read client.N_NAME directly, and return, store check and purchase also read address
        // fields directly, so those types need the rows to exist.
        Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(document.N_CLIENTID);
        Tables.O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(document.N_CLIENTID);
        // simple_page hides the secondary header lines, which depending on type are payer,
        // contract, object, phone and comment.
        boolean simple_page = Global.preferences.getBoolean("simple_page", false);

        // Filled by get_FAST_VIEW_NOMENCLATURE inside whichever case runs. The query also receives
        // the document type, so what the rows hold depends on it.
        ArrayList<Tables.O_NOMENCLATURE> nomenclatures = new ArrayList<>();

        // Each case writes a header block, a titled number line, a date, one table and a footer.
        // Where a document number is shown, N_BB_NUMBER is used if non-empty, else N_CHECK_NUMBER,
        // else an empty string.
        switch (document.N_DOCUMENT_TYPE){
            case 0:{//заказ
                // The contract appears in the terms line. A null contract or a blank contract
                // number prints the no-contract text instead.
                Tables.T_CONTRACT contract = getContract(document);

                // The business_name preference falls back to a resource default. An empty stored
                // value suppresses the producer line.
                String business_name = Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name));
                if(!Global.isEmpty(business_name))
                    printer.addText(R.string.print_text_producer," "+business_name);

                // A missing address leaves just the client name after the label.
                printer.addText(R.string.print_text_received," "+client.N_NAME + (address == null ? "" : " " + address.N_ADDRESS));
                if(!simple_page){
                    printer.addText(R.string.print_text_player," "+Global.getResourceString(R.string.print_text_heis));//плательщик
                    printer.addText(R.string.print_text_terms,(contract==null || Global.isEmpty(contract.N_NUMBER)?" " + Global.getResourceString(R.string.print_text_no_contract): " "+contract.N_NUMBER));//договор

                    String tel = Global.preferences.getString("user_tel",null);
                    if(!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title," "+tel);

                    if(!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " "+document.N_COMMENT);
                }

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_order_title,document.N_BB_NUMBER,1,1);
                else
                    if(!Global.isEmpty(document.N_CHECK_NUMBER))
                        printer.addText(R.string.print_order_title,document.N_CHECK_NUMBER,1,1);
                    else
                        printer.addText(R.string.print_order_title,"",1,1);

                // The document date is printed in the device locale with the month spelled out.
                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                List list;
                // Base columns are number, name, unit, amount, price and sum. The width list and
                // the header list must keep the same length and order, because addTable and
                // addTableHeader receive them side by side.
                list = Arrays.asList(new Float[]{0.3f, 3.5f, 0.4f, 0.7f, 0.7f, 0.7f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number,R.string.print_text_name,R.string.print_text_unit,R.string.print_text_amount,R.string.print_text_price,R.string.print_text_sum});
                ArrayList<Integer> headerL = new ArrayList<>(list);

                // Insertion order matters and is repeated for every row. Barcode goes in at index
                // 2 first, then code at index 1, which pushes barcode to index 3. With both
                // enabled the header reads number, code, name, barcode, unit, amount, price, sum.
                if(showBarcode) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                // Widths and header resource ids are converted with Global.toPrimiriveFloat and
                // Global.toPrimiriveInt and registered under the same table key that the rows use.
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                float totalPriceDiscount = 0;

                // The row number is indexOf(n)+1 followed by a dot, so the first item gets 1. with
                // a trailing dot. indexOf returns the first element equal to n, which is n's own
                // position unless an earlier element compares equal to it.
                for(Tables.O_NOMENCLATURE n:nomenclatures){
                    // Unit falls back to the basic unit name when the line has no unit of its own.
                    list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,Global.isEmpty(n.N_UNIT_NAME) ? n.N_BASIC_UNIT_NAME : n.N_UNIT_NAME,Global.sumFormat(n.N_NUMBER),Global.sumFormat(n.N_PRICE),Global.sumFormat(n.N_SUM)});
                    ArrayList<String> cellL = new ArrayList<>(list);
                    // Cells are inserted at the same indexes and in the same order as the header
                    // columns, so each value lands under its heading.
                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }
                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL));

                    // For discounted lines only, the discount total collects the full price minus
                    // the charged sum. For example, price 10, quantity 3 and sum 27 add 3.
                    if(n.N_DISCOUNT_PERCENT!=0)
                        totalPriceDiscount += n.N_PRICE*n.N_NUMBER - n.N_SUM;
                }
                printer.closeTable();

                printer.addText("","");

                // The discount line appears only when the total, rounded to two places by
                // Global.round, is non-zero.
                if(Global.round(totalPriceDiscount,2)!=0) {
                    printer.addText(R.string.print_text_totals_discount, ": " +Global.sumFormat(totalPriceDiscount), 3, 1);
                    printer.addText("", "");
                }
                // The grand total is the document's own N_SUM, not a sum over the rows. It is
                // printed as currency and again in words via NumberToWords.
                printer.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM)+" ("+ NumberToWords.convert(document.N_SUM)+")", 3, 3);

                printer.addText("","");

                printer.addText("","");

                // Both signature labels and their underscore blanks are joined with spaces into a
                // single text entry.
                printer.addText(Global.getResourceString(R.string.print_text_shipped)+" ________________                        "+Global.getResourceString(R.string.print_text_received)+" ________________","",3,0);
                break;
            }

            // Cash order. The contract line prints regardless of simple_page; only phone and
            // comment depend on it.
            case 1:{//кассовый ордер
                Tables.T_CONTRACT contract = getContract(document);

                String business_name = Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name));
                if(!Global.isEmpty(business_name))
                    printer.addText(R.string.print_text_producer," "+business_name);

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_cash_order_title,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.print_cash_order_title,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.print_cash_order_title,"",1,1);

                printer.addText(R.string.print_text_terms,(contract==null || Global.isEmpty(contract.N_NUMBER)?" " + Global.getResourceString(R.string.print_text_no_contract): " "+contract.N_NUMBER));//договор

                if(!simple_page) {
                    String tel = Global.preferences.getString("user_tel", null);
                    if (!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title, " " + tel);

                    if (!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " " + document.N_COMMENT);
                }

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                // Fixed four-column table; the barcode and code preferences do not apply to this
                // layout.
                printer.addTable("nomenclature",new float[]{0.3f, 2.0f, 0.4f, 2.0f});
                printer.addTableHeader("nomenclature",new int[]{R.string.print_text_line_number,R.string.print_text_buyer,R.string.print_text_sum,R.string.print_text_basis});

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures) {
                    // Each row is a money line, not goods. N_NAME goes under the buyer column,
                    // N_NUMBER is printed as currency in the sum column, and N_UNIT_NAME fills the
                    // basis column.
                    printer.addTableRow("nomenclature",new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME, Global.currency(n.N_NUMBER),n.N_UNIT_NAME});
                }
                printer.closeTable();

                printer.addText("","");

                // The total comes from N_SUM, with the amount also written out in words.
                printer.addText(R.string.print_text_totals,": "+Global.currency(document.N_SUM)+" ("+ NumberToWords.convert(document.N_SUM)+")",3,1);

                printer.addText("","");
                printer.addText("","");

                printer.addText(Global.getResourceString(R.string.print_text_received)+" ________________","",3,0);
            }
                break;

            // Return document. The price and sum columns, and the totals block with its spacing,
            // exist only when N_SUM is positive; a zero-sum return lists quantities only.
            case 2:{//возврат
                Tables.T_CONTRACT contract = getContract(document);

                String business_name = Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name));
                if(!Global.isEmpty(business_name))
                    printer.addText(R.string.print_text_producer," "+business_name);
                printer.addText(R.string.print_text_buyer," "+client.N_NAME);
                printer.addText(R.string.print_text_address," "+address.N_ADDRESS);

                // Contract and address object lines. Phone and comment sit in a second simple_page
                // block just below, which behaves like one combined block.
                if(!simple_page) {
                    printer.addText(R.string.print_text_terms, (contract == null || Global.isEmpty(contract.N_NUMBER) ? " " + Global.getResourceString(R.string.print_text_no_contract) : " " + contract.N_NUMBER));//договор
                    printer.addText(R.string.print_text_object, " " + address.N_OBJECT);
                }

                if(!simple_page) {
                    String tel = Global.preferences.getString("user_tel", null);
                    if (!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title, " " + tel);

                    if (!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " " + document.N_COMMENT);
                }

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_return_title,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.print_return_title,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.print_return_title,"",1,1);

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                List list;
                list = Arrays.asList(new Float[]{0.3f, 0.9f, 0.4f, 0.4f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number,R.string.print_text_name,R.string.print_text_unit,R.string.print_text_amount});
                ArrayList<Integer> headerL = new ArrayList<>(list);

                // Price and sum are appended before the barcode and code inserts, so they stay the
                // last two columns. With everything enabled the header reads number, code, name,
                // barcode, unit, amount, price, sum.
                if(document.N_SUM>0) {
                    list = Arrays.asList(new Float[]{0.7f, 0.7f});
                    widthL.addAll(list);
                    list = Arrays.asList(new Integer[]{R.string.print_text_price, R.string.print_text_sum});
                    headerL.addAll(list);
                }
                if(showBarcode) {
                    widthL.add(2, 0.9f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures) {
                    list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,Global.isEmpty(n.N_UNIT_NAME) ? n.N_BASIC_UNIT_NAME : n.N_UNIT_NAME, Global.sumFormat(n.N_NUMBER)});
                    ArrayList<String> cellL = new ArrayList<>(list);

                    // Mirrors the header rule: the extra cells are added only under the same N_SUM
                    // > 0 condition, and before the inserts.
                    if(document.N_SUM>0) {
                        list = Arrays.asList(new String[]{Global.sumFormat(n.N_PRICE), Global.sumFormat(n.N_SUM)});
                        cellL.addAll(list);
                    }

                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }
                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL));
                }
                printer.closeTable();

                printer.addText("","");

                // The totals line and two blank entries are tied to the same positive-sum
                // condition as the price columns.
                if(document.N_SUM>0) {
                    printer.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 3, 3);
                    printer.addText("", "");
                    printer.addText("", "");
                }

                printer.addText(Global.getResourceString(R.string.print_text_shipped)+" ________________                  "+Global.getResourceString(R.string.print_text_received)+" ________________","",3,0);
                break;
            }

            // Store check. Buyer, address and object always print, and the date includes hours and
            // minutes.
            case 3:{//сторчек
                printer.addText(R.string.print_text_buyer, " " + client.N_NAME);
                printer.addText(R.string.print_text_address, " " + address.N_ADDRESS);
                printer.addText(R.string.print_text_object, " " + address.N_OBJECT);

                if(!simple_page) {
                    String tel = Global.preferences.getString("user_tel", null);
                    if(!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title," "+tel);

                    if(!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " "+document.N_COMMENT);
                }

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_storecheck_title,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.print_storecheck_title,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.print_storecheck_title,"",1,1);

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy HH:mm",Locale.getDefault()).format(document.N_DATE),1,0);

                List list;
                list = Arrays.asList(new Float[]{0.3f, 3.5f,0.4f,0.4f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number, R.string.print_text_name,R.string.print_text_unit,R.string.print_text_amount});
                ArrayList<Integer> headerL = new ArrayList<>(list);
                // storecheck_bbd adds a manufacture-date column at index 2. Barcode is inserted at
                // 2 afterwards and code at 1, giving number, code, name, barcode, made date, unit,
                // amount.
                if(Global.preferences.getBoolean("storecheck_bbd", false)) {
                    widthL.add(2, 0.7f);
                    headerL.add(2, R.string.print_date_of_manufacture);
                }

                if(showBarcode) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures){
                    // Amount shows N_NUMBER, or N_STORECHECK when N_NUMBER is exactly zero.
                    list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,  Global.isEmpty(n.N_UNIT_NAME) ? n.N_BASIC_UNIT_NAME : n.N_UNIT_NAME,Global.sumFormat(n.N_NUMBER == 0 ? n.N_STORECHECK : n.N_NUMBER)});
                    ArrayList<String> cellL = new ArrayList<>(list);
                    // The preference is read again for each row; header and rows agree as long as
                    // it does not change during generation. An N_MADE above zero is formatted as
                    // day.month.year, with DateFormat taking the number as epoch milliseconds.
                    // Zero or a negative value prints a fixed placeholder.
                    if(Global.preferences.getBoolean("storecheck_bbd", false)) {
                        if (n.N_MADE > 0)
                            cellL.add(2, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(n.N_MADE));
                        else
                            cellL.add(2, "\u041d/A");
                    }
                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }

                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL));
                }
                printer.closeTable();

                printer.addText("","");


                printer.addText(Global.getResourceString(R.string.print_text_checked)+" ________________","",3,0);
                }
                break;

            // Price list. It prints a heading, N_COMMENT as a subtitle, the date with time, then
            // N_OBJECT as the price type.
            case 5:{//прайс
                printer.addText("","");
                printer.addText(R.string.header_price,"",1,1);
                printer.addText("",document.N_COMMENT,1,1);
                printer.addText("",new SimpleDateFormat("dd MMMM yyyy HH:mm",Locale.getDefault()).format(document.N_DATE),1,0);

                printer.addText("","");

                printer.addText(R.string.text_price_type, " " + document.N_OBJECT);

                printer.addText("","");

                List list;
                list = Arrays.asList(new Float[]{0.3f, 4.0f,0.4f,0.4f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number, R.string.print_text_name,R.string.print_text_unit,R.string.text_price});
                ArrayList<Integer> headerL = new ArrayList<>(list);
                if(showBarcode) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures){
                    ArrayList<String> cellL;
                    // Group rows keep only number and name, with blank unit and price. They pass
                    // true as the group flag to addTableRow.
                    if(n.N_ISGROUP) {
                        list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,"",""});
                        cellL = new ArrayList<>(list);
                    }else {
                        // Unit column rule: when N_BASIS_NUMBER equals the text_basic_unit
                        // resource string, each item shows its own basic unit name. Otherwise the
                        // document's N_BASIS_NUMBER text is printed for every item. N_BASIS_NUMBER
                        // must be non-null, since equals is called on it.
                        list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".", n.N_NAME, document.N_BASIS_NUMBER.equals(Global.getResourceString(R.string.text_basic_unit)) ? n.N_BASIC_UNIT_NAME : document.N_BASIS_NUMBER, Global.sumFormat(n.N_PRICE)});
                        cellL = new ArrayList<>(list);
                    }

                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }

                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL),n.N_ISGROUP);
                }
                printer.closeTable();

                printer.addText("","");

                printer.addText(Global.getResourceString(R.string.print_text_checked)+" ________________","",3,0);
            }
                break;

            // Stock balance. Same layout as the price list, with N_OBJECT printed as the warehouse
            // and the quantity column in place of price.
            case 6:{//остатки
                printer.addText("","");
                printer.addText(R.string.header_balance,"",1,1);
                printer.addText("",document.N_COMMENT,1,1);
                printer.addText("",new SimpleDateFormat("dd MMMM yyyy HH:mm",Locale.getDefault()).format(document.N_DATE),1,0);

                printer.addText("","");

                printer.addText(R.string.text_warehouse, " " + document.N_OBJECT);

                printer.addText("","");

                List list;
                list = Arrays.asList(new Float[]{0.3f, 4.0f,0.4f,0.4f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number, R.string.print_text_name,R.string.print_text_unit,R.string.print_text_amount});
                ArrayList<Integer> headerL = new ArrayList<>(list);
                if(showBarcode) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures){
                    ArrayList<String> cellL;
                    if(n.N_ISGROUP) {
                        list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,"",""});
                        cellL = new ArrayList<>(list);
                    }else {
                        // Same unit rule as the price list; the quantity shown is N_BALANCE.
                        list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".", n.N_NAME, document.N_BASIS_NUMBER.equals(Global.getResourceString(R.string.text_basic_unit)) ? n.N_BASIC_UNIT_NAME : document.N_BASIS_NUMBER, Global.sumFormat(n.N_BALANCE)});
                        cellL = new ArrayList<>(list);
                    }

                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }

                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL),n.N_ISGROUP);
                }
                printer.closeTable();

                printer.addText("","");

                printer.addText(Global.getResourceString(R.string.print_text_checked)+" ________________","",3,0);
                }
                break;

            // Itinerary for the document's day. User name and date serve as headings, followed by
            // a table of start point, that day's documents and end point, then the total mileage.
            case 11: //маршрут
                printer.addText("","");
                printer.addText(R.string.header_itinerary,"",1,1);
                printer.addText(Global.getUserName(),"",1,1);
                printer.addText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(document.N_DATE),"",1,1);

                printer.addText("","");

                // Both lists are keyed by document.N_DATE, and the coordinate list order is taken
                // as the travel order.
                ArrayList<Tables.O_DOCUMENT> routes = DataBaseHelper.getInstance().get_DOCUMENT_PER_DAY(document.N_DATE);
                ArrayList<Tables.T_COORDS> coords = new ArrayList<>();
                DataBaseHelper.getInstance().get_COORDS_FOR_MAP(coords, document.N_DATE);

                double distance = 0;
                // Distance sums each consecutive pair of points, so n points give n-1 legs, and
                // one or zero points give 0. The sum is later divided by 1000 and labelled km, so
                // distanseBetweenCoords is treated as returning metres. For example, legs of 1200
                // and 850 give 2050, printed as 2.05 km.
                for(int i=1; i<coords.size(); i++)
                    distance+=DataBaseHelper.getInstance().distanseBetweenCoords(coords.get(i-1).N_LAT,coords.get(i-1).N_LNG, coords.get(i).N_LAT, coords.get(i).N_LNG);

                printer.addTable("itinerary",new float[]{0.3f, 2.0f, 3.0f, 1.0f});
                printer.addTableHeader("itinerary",new int[]{R.string.print_text_line_number,R.string.print_text_name,R.string.print_actual_address,R.string.text_date});

                // The first coordinate becomes row 1, labelled as the start, with its timestamp.
                if(coords.size()>0){
                    Tables.T_COORDS i = coords.get(0);
                    // Address fallback order: reverse lookup via Global.getAdress, then raw
                    // latitude and longitude when latitude is non-zero, else the not-determined
                    // text. A latitude of exactly zero is treated as no fix.
                    String adress = Global.getAdress(i.N_LAT,i.N_LNG);
                    if(adress == null)
                        if(i.N_LAT!=0)
                            adress = i.N_LAT+" "+i.N_LNG;
                        else
                            adress = Global.getResourceString(R.string.print_not_determined);

                    printer.addTableRow("itinerary",new String[]{"1.",Global.getResourceString(R.string.text_start),adress,new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(i.N_DATE)});
                }
                // Document rows start at 2 even when there are no coordinates and therefore no
                // start row.
                int lineNumber=2;
                for(Tables.O_DOCUMENT i:routes) {
                    // A stored geo address on the document is preferred over a fresh lookup.
                    String adress = i.N_GEOADDRESS;
                    if(Global.isEmpty(adress))
                        adress = Global.getAdress(i.N_LAT,i.N_LNG);

                    if(adress == null)
                        if(i.N_LAT!=0)
                            adress = i.N_LAT+" "+i.N_LNG;
                        else
                            adress = Global.getResourceString(R.string.print_not_determined);

                    // The row name joins the document type label, parent name and address with
                    // spaces.
                    String name = Global.getDocumentType(i.N_DOCUMENT_TYPE)+" "+ i.N_PARENTNAME+" "+i.N_ADDRESS;

                    printer.addTableRow("itinerary",new String[]{lineNumber+".",name,adress,new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(i.N_DATE)});

                    lineNumber++;
                }

                // The last coordinate becomes the end row, numbered after the documents. With a
                // single coordinate it is the same point as the start.
                if(coords.size()>0){
                    Tables.T_COORDS i = coords.get(coords.size()-1);
                    String adress = Global.getAdress(i.N_LAT,i.N_LNG);
                    if(adress == null)
                        if(i.N_LAT!=0)
                            adress = i.N_LAT+" "+i.N_LNG;
                        else
                            adress = Global.getResourceString(R.string.print_not_determined);

                    printer.addTableRow("itinerary",new String[]{lineNumber+".",Global.getResourceString(R.string.text_end),adress,new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(i.N_DATE)});
                }

                printer.closeTable();

                printer.addText("","");
                // Mileage is rounded to three decimal places of a kilometre.
                printer.addText(Global.getResourceString(R.string.print_text_miliage)," "+Global.round(distance/1000,3)+" km",3,0);
                break;

            // Inventory. The business name is printed as a bare text entry without the emptiness
            // check the other types use. A blank parent name falls back to the default warehouse
            // text.
            case 12:{//инвентаризация
                printer.addText(Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)),"");
                printer.addText(R.string.text_warehouse, " "+(Global.isEmpty(document.N_PARENTNAME) ? Global.getResourceString(R.string.text_default_warehouse) : document.N_PARENTNAME));

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.inventory_name_long,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.inventory_name_long,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.inventory_name_long,"",1,1);

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                List list;
                // Columns are number, name, unit, in stock, in fact and difference.
                list = Arrays.asList(new Float[]{0.3f, 3.7f,0.3f,0.6f,0.6f,0.6f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number,R.string.print_text_name,R.string.print_text_unit,R.string.print_text_in_stock,R.string.print_text_in_fact,R.string.print_text_difference});
                ArrayList<Integer> headerL = new ArrayList<>(list);

                // Manufacture date, barcode and code inserts follow the same order as in the store
                // check.
                if(Global.preferences.getBoolean("storecheck_bbd", false)) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.print_date_of_manufacture);
                }
                if(showBarcode) {
                    widthL.add(2, 0.9f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }
                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures) {
                    // Difference is the counted amount minus the recorded stock: a balance of 10
                    // and a count of 8 print -2.
                    list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME, Global.isEmpty(n.N_UNIT_NAME) ? n.N_BASIC_UNIT_NAME : n.N_UNIT_NAME, Global.sumFormat(n.N_BALANCE),Global.sumFormat(n.N_NUMBER),Global.sumFormat(n.N_NUMBER-n.N_BALANCE)});
                    ArrayList<String> cellL = new ArrayList<>(list);
                    if(Global.preferences.getBoolean("storecheck_bbd", false)) {
                        if (n.N_MADE > 0)
                            cellL.add(2, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(n.N_MADE));
                        else
                            cellL.add(2, "\u041d/A");

                    }
                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }

                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL));
                }

                printer.closeTable();

                printer.addText("","");

                // Here the comment follows the table instead of sitting in the header.
                if(!Global.isEmpty(document.N_COMMENT))
                    printer.addText(R.string.text_comment, " "+document.N_COMMENT);

                printer.addText("","");

                // Footer: a commission label with two signature blanks, then a responsible-person
                // line.
                printer.addText(Global.getResourceString(R.string.print_text_present),"",2,0);
                printer.addText(" ____________________________________________ ","",2,0);

                printer.addText("","");

                printer.addText(" ____________________________________________ ","",2,0);

                printer.addText("","");
                printer.addText(Global.getResourceString(R.string.print_text_responsible)+" __________________________ ","",2,0);
                }break;

            // Purchase. Same layout as the order, but with no discount line, and the address row
            // must exist.
            case 13:{//закупка
                Tables.T_CONTRACT contract = getContract(document);

                String business_name = Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name));
                if(!Global.isEmpty(business_name))
                    printer.addText(R.string.print_text_producer," "+business_name);

                // Unlike the order case, address is read without a null check.
                printer.addText(R.string.print_text_received," "+client.N_NAME + " " + address.N_ADDRESS);
                if(!simple_page){
                    printer.addText(R.string.print_text_player," "+Global.getResourceString(R.string.print_text_heis));//плательщик
                    printer.addText(R.string.print_text_terms,(contract==null || Global.isEmpty(contract.N_NUMBER)?" " + Global.getResourceString(R.string.print_text_no_contract): " "+contract.N_NUMBER));//договор

                    String tel = Global.preferences.getString("user_tel",null);
                    if(!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title," "+tel);

                    if(!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " "+document.N_COMMENT);
                }

                printer.addText("","");

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_purchase_title,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.print_purchase_title,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.print_purchase_title,"",1,1);

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                List list;
                list = Arrays.asList(new Float[]{0.3f, 3.5f, 0.4f, 0.7f, 0.7f, 0.7f});
                ArrayList<Float> widthL = new ArrayList<>(list);
                list = Arrays.asList(new Integer[]{R.string.print_text_line_number,R.string.print_text_name,R.string.print_text_unit,R.string.print_text_amount,R.string.print_text_price,R.string.print_text_sum});
                ArrayList<Integer> headerL = new ArrayList<>(list);

                if(showBarcode) {
                    widthL.add(2, 0.8f);
                    headerL.add(2, R.string.barcode);
                }
                if(codeInTitle) {
                    widthL.add(1, 0.7f);
                    headerL.add(1, R.string.code);
                }

                printer.addTable("nomenclature",Global.toPrimiriveFloat(widthL));
                printer.addTableHeader("nomenclature",Global.toPrimiriveInt(headerL));

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                for(Tables.O_NOMENCLATURE n:nomenclatures) {
                    list = Arrays.asList(new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,Global.isEmpty(n.N_UNIT_NAME) ? n.N_BASIC_UNIT_NAME : n.N_UNIT_NAME,Global.sumFormat(n.N_NUMBER),Global.sumFormat(n.N_PRICE),Global.sumFormat(n.N_SUM)});
                    ArrayList<String> cellL = new ArrayList<>(list);
                    if(showBarcode) {
                        cellL.add(2, getBarcode(showBarcode, n));
                    }
                    if(codeInTitle) {
                        cellL.add(1, n.N_ID);
                    }

                    printer.addTableRow("nomenclature",Global.toPrimiriveString(cellL));
                }

                printer.closeTable();

                printer.addText("","");

                printer.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM)+" ("+ NumberToWords.convert(document.N_SUM)+")", 3, 3);

                printer.addText("","");

                printer.addText("","");

                printer.addText(Global.getResourceString(R.string.print_text_shipped)+" ________________                        "+Global.getResourceString(R.string.print_text_received)+" ________________","",3,0);
                }break;

            // A second cash layout with the print_cash_warrant_title heading. It follows case 1,
            // except that the blank entry after the producer is added only when a business name
            // exists.
            case 14:{
                Tables.T_CONTRACT contract = getContract(document);

                String business_name = Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name));
                if(!Global.isEmpty(business_name)) {
                    printer.addText(R.string.print_text_producer, " " + business_name);
                    printer.addText("", "");
                }

                if(!Global.isEmpty(document.N_BB_NUMBER))
                    printer.addText(R.string.print_cash_warrant_title,document.N_BB_NUMBER,1,1);
                else
                if(!Global.isEmpty(document.N_CHECK_NUMBER))
                    printer.addText(R.string.print_cash_warrant_title,document.N_CHECK_NUMBER,1,1);
                else
                    printer.addText(R.string.print_cash_warrant_title,"",1,1);

                printer.addText(R.string.print_text_terms,(contract==null || Global.isEmpty(contract.N_NUMBER)?" " + Global.getResourceString(R.string.print_text_no_contract): " "+contract.N_NUMBER));//договор

                if(!simple_page) {
                    String tel = Global.preferences.getString("user_tel", null);
                    if (!Global.isEmpty(tel))
                        printer.addText(R.string.print_page_user_tel_title, " " + tel);

                    if (!Global.isEmpty(document.N_COMMENT))
                        printer.addText(R.string.text_comment, " " + document.N_COMMENT);
                }

                printer.addText("",new SimpleDateFormat("dd MMMM yyyy",Locale.getDefault()).format(document.N_DATE),1,0);

                printer.addTable("nomenclature",new float[]{0.3f, 2.0f, 0.4f, 2.0f});
                printer.addTableHeader("nomenclature",new int[]{R.string.print_text_line_number,R.string.print_text_buyer,R.string.print_text_sum,R.string.print_text_basis});

                DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(document.N_ID, nomenclatures, document.N_DOCUMENT_TYPE);

                // Rows carry the same meaning as in the cash order: N_NUMBER is the amount and
                // N_UNIT_NAME the basis.
                for(Tables.O_NOMENCLATURE n:nomenclatures)
                    printer.addTableRow("nomenclature",new String[]{nomenclatures.indexOf(n)+1+".",n.N_NAME,Global.currency(n.N_NUMBER),n.N_UNIT_NAME});
                printer.closeTable();

                printer.addText("","");

                printer.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 3, 1);

                printer.addText("","");

                printer.addText("","");

                printer.addText(Global.getResourceString(R.string.print_text_received)+" ________________","",3,0);
                break;
            }

        }

        // Renders everything added above into the HTML string that createPDF loads into the
        // WebView.
        return printer.print();
    }

    /**
     * Returns the item's barcode with a leading space when showBarcode is true and a barcode is
     * set, otherwise an empty string, so the table cell is never null.
     */
    private static String getBarcode(boolean showBarcode, Tables.O_NOMENCLATURE n) {
        StringBuilder barcode = new StringBuilder();

        if(showBarcode && !Global.isEmpty(n.N_BARCODE)) {
            barcode.append(" ");
            barcode.append(n.N_BARCODE);
        }
        return barcode.toString();
    }

    /**
     * Finds the contract to print for a document. Contracts are listed for the client's
     * N_PARENTID. N_CONTRACTID is matched first, then N_FORMID against each contract's N_FORM.
     * null means no client row, no match, or both ids empty.
     */
    private static Tables.T_CONTRACT getContract(Tables.O_DOCUMENT document) {
        Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(document.N_CLIENTID);

        if(client==null)
            return null;

        ArrayList<Tables.T_CONTRACT> list = new ArrayList<>();
        DataBaseHelper.getInstance().get_CONTRACT(client.N_PARENTID,list);

        // Matching uses String.contains, a substring test, and returns the first hit in list
        // order. A document contract id of 12 therefore also matches a contract whose N_ID is
        // A120.
        for(Tables.T_CONTRACT c:list)
            if(!Global.isEmpty(document.N_CONTRACTID) && c.N_ID.contains(document.N_CONTRACTID)) return c;

        // Reached only when no id match was found; matching by form is the fallback.
        for(Tables.T_CONTRACT c:list)
            if(!Global.isEmpty(document.N_FORMID) && c.N_FORM.contains(document.N_FORMID)) return c;

        return null;
    }
}
