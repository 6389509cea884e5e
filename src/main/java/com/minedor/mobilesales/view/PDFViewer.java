/*
 * Builds a printable PDF for a sales document passed in the launch intent and shows it in a
 * PDFView. If no document is passed, it only displays the file named by the "filePath" extra. In
 * onCreate the document type picks the header lines, table columns and rows fed into a PdfPrinter.
 * PrintTask then writes the PDF and loads it into the view. The itinerary type defers that work to
 * counstructMapDocument, which fills the printer off the UI thread and then starts PrintTask
 * itself. The filePath field is shared: PrintTask overwrites it, and the mail, view and print
 * buttons read it.
 */
package com.minedor.mobilesales.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.print.BTPrinter;
import com.minedor.print.CloudPrinter;
import com.minedor.print.NumberToWords;
import com.minedor.print.PdfPrinter;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Closing the screen through onKeyDown or onHeaderEvent plays the reverse of the slide animation
 * used on entry.
 */
public class PDFViewer extends ActivityBack {

    /**
     * Displays the generated or passed-in PDF and also serves as the anchor for both wait popups.
     */
    private PDFView pdfView;
    /**
     * Created only in the document branch of onCreate; text, images and tables appear in the PDF
     * in the order they are added, until print(filePath) writes them out.
     */
    private PdfPrinter pdfPrinter;

    /**
     * Read from the "simple_page" preference; when true, order, purchase, return, storecheck, cash
     * order and cash warrant layouts skip their optional phone and comment lines, and some also
     * skip contract or object lines.
     */
    private boolean mSimplePage;
    /**
     * Read from the "barcode_title" preference; controls both the extra barcode column and whether
     * getBarcode returns anything at all.
     */
    private boolean barcodeInTitle;

    /**
     * Starts as the "filePath" extra; PrintTask.onPreExecute replaces it with the generated file's
     * path before writing, and the mail, view and print handlers read whatever value it holds at
     * click time.
     */
    private String filePath;
    /**
     * Rebuilt from the nested "document" bundle; when it is null the screen only displays filePath
     * and no PdfPrinter exists.
     */
    private Tables.O_DOCUMENT document;
    /**
     * Holds the rows loaded for the document type so that onClickPrint can hand the same data to
     * the Bluetooth printer; for the itinerary type it stays empty because no case fills it.
     */
    private ArrayList<Tables.O_NOMENCLATURE> documentTable;

    /**
     * Builds the itinerary report for the day of the passed document, using that day's documents
     * and recorded track points. Database reads and address lookups run in doInBackground.
     * PrintTask is started only from onPostExecute, so the PDF is written after every row has been
     * added.
     */
    private class counstructMapDocument extends AsyncTask<Void, Void, Void> {

        private PopupWait pw;

        @Override
        protected void onPreExecute() {

            // The popup covers the PDF view while rows are being collected and is closed in
            // onPostExecute.
            pw = new PopupWait(PDFViewer.this);
            pw.showFrontOf(pdfView);
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Header block: blank spacer, itinerary title, current user name and the document's
            // date, then another spacer.
            pdfPrinter.addText("", "");
            pdfPrinter.addText(R.string.header_itinerary, "", 1, 1);
            pdfPrinter.addText(Global.getUserName(), "", 1, 1);
            pdfPrinter.addText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(document.N_DATE), "", 1, 1);
            pdfPrinter.addText("", "");

            // Both lists are keyed by the document's date: the day's documents become the middle
            // rows, the track points give the start row, the end row and the mileage.
            ArrayList<Tables.O_DOCUMENT> documents = DataBaseHelper.get_DOCUMENT_PER_DAY(document.N_DATE);
            ArrayList<Tables.T_COORDS> coords = new ArrayList<Tables.T_COORDS>();
            // get_COORDS_FOR_MAP fills the passed list in place rather than returning one.
            DataBaseHelper.get_COORDS_FOR_MAP(coords, document.N_DATE);

            // Sum of distances between consecutive track points; starting at index 1 means zero or
            // one point gives 0. For points A, B and C the total is d(A,B) + d(B,C). It is later
            // divided by 1000 and labelled km, so distances are treated as metres.
            double lenth = 0;
            for (int i = 1; i < coords.size(); i++) {

                lenth += DataBaseHelper.distanseBetweenCoords(
                        coords.get(i - 1).N_LAT, coords.get(i - 1).N_LNG,
                        coords.get(i).N_LAT, coords.get(i).N_LNG);

            }


            // Four relative column widths for number, name, address and date; the same "itinerary"
            // key must be used for the header and every row.
            pdfPrinter.addTable("itinerary", new float[]{0.3f, 2f, 3f, 1f});
            pdfPrinter.addTableHeader("itinerary", new int[]{R.string.print_text_line_number,
                    R.string.print_text_name,
                    R.string.print_actual_address,
                    R.string.text_date});

            // The first track point becomes the start row, which is added only when at least one
            // point exists.
            if (coords.size() > 0) {

                Tables.T_COORDS start = coords.get(0);
                // Address fallback: use the looked-up address; if that is null, use "lat lng" as
                // text, e.g. "55.75 37.61". Only when the latitude is exactly 0 is the "not
                // determined" string used instead.
                String s1 =  Global.getAdress(start.N_LAT, start.N_LNG);
                if (s1 == null){
                    if (start.N_LAT != 0)
                        s1 = start.N_LAT + " " + start.N_LNG;
                    else s1 = Global.getResourceString(R.string.print_not_determined);
                }

                // The start row always carries the fixed number "1."; document rows count on from
                // counter, which begins at 2.
                pdfPrinter.addTableRow("itinerary", new String[]{"1.", Global.getResourceString(R.string.text_start),
                        s1,
                        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(start.N_DATE)});

            }

            int counter = 2;

            // This loop variable shadows the activity's document field, so inside the loop
            // document means each of the day's documents, not the one passed in.
            for (Tables.O_DOCUMENT document : documents){

                // A stored geo-address is preferred, and a lookup from the document's coordinates
                // runs only when it is empty; the same null fallback as the start row follows.
                String s1 = document.N_GEOADDRESS;

                if (Global.isEmpty(s1))
                    s1 =  Global.getAdress(document.N_LAT, document.N_LNG);

                if (s1 == null){
                    if (document.N_LAT != 0)
                        s1 = document.N_LAT + " " + document.N_LNG;
                    else s1 = Global.getResourceString(R.string.print_not_determined);
                }

                // The name cell joins the document type's display name, the parent name and the
                // address with single spaces.
                String s2 = Global.getDocumentType(document.N_DOCUMENT_TYPE) + " " + document.N_PARENTNAME + " " + document.N_ADDRESS;

                pdfPrinter.addTableRow("itinerary", new String[]{counter + ".", s2, s1,
                        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(document.N_DATE)});

                ++counter;

            }

            // The last track point becomes the end row; with a single point the start and end rows
            // show the same place.
            if (coords.size() > 0) {

                Tables.T_COORDS end = coords.get(coords.size() - 1);
                String s1 = Global.getAdress(end.N_LAT, end.N_LNG);
                if (s1 == null){
                    if (end.N_LAT != 0)
                        s1 = end.N_LAT + " " + end.N_LNG;
                    else s1 = Global.getResourceString(R.string.print_not_determined);
                }

                pdfPrinter.addTableRow("itinerary", new String[]{counter + ".", Global.getResourceString(R.string.text_end),
                        s1,
                        new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(end.N_DATE)});

            }

            pdfPrinter.addText("", "");

            // Mileage converts metres to kilometres and rounds to three places; for example
            // 12345.6 becomes 12.3456 before Global.round is applied with 3 decimals.
            pdfPrinter.addText(Global.getResourceString(R.string.print_text_miliage), " " + Global.round((lenth / 1000.), 3) + " km", 2, 0);

            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // This popup closes before PrintTask starts, because PrintTask shows its own popup
            // over the same view.
            pw.dismiss();

            // Printing starts here instead of at the end of onCreate, because the itinerary case
            // returns early from onCreate.
            Global.executeAsyncTask(new PrintTask(), false);

            super.onPostExecute(aVoid);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The stored orientation is applied before super.onCreate, so the activity is created in
        // that orientation; -1 means no orientation is forced.
        if (Global.ORIENTATION != -1){
            setRequestedOrientation(Global.ORIENTATION);
        }

        // If global initialisation fails, super.onCreate is still called before finish, because
        // Android requires an activity's onCreate to call through to the superclass.
        if (!Global.initValues(getApplicationContext())) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        // This is the entry animation; the exit paths use the mirrored pair.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

        setContentView(R.layout.pdfviewer_view);

        mSimplePage = Global.preferences.getBoolean("simple_page", false);

        // The home button is hidden but still takes its space in the layout; the header's own
        // event closes the screen instead.
        findViewById(R.id.home_button).setVisibility(View.INVISIBLE);

        ((TextView) findViewById(R.id.title)).setText(R.string.print);

        pdfView = (PDFView) findViewById(R.id.pdfview);

        // Both values come from the launch intent's extras: "filePath" is a plain string and
        // "document" is a nested bundle.
        filePath = getIntent().getExtras().getString("filePath");
        // bungleToClass turns the nested bundle back into an O_DOCUMENT; the null check below
        // decides between building a new PDF and only displaying one.
        document = (Tables.O_DOCUMENT) DataBaseHelper.bungleToClass(Tables.O_DOCUMENT.class, getIntent().getExtras().getBundle("document"));
        barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);

        // The logo path comes from preferences; the image is added before everything else, so it
        // heads every generated PDF.
        String logoPicturePath = Global.preferences.getString("logo_picture_path", null);

        if (document != null) {

            Context context = getApplicationContext();
            pdfPrinter = new PdfPrinter(context);
            if (logoPicturePath != null)
                pdfPrinter.addImage(logoPicturePath);

            // Client and address are loaded for every type, but only the purchase, order, return
            // and storecheck layouts print them.
            Tables.O_CLIENT client = DataBaseHelper.get_OCLIENT_FOR_ID(document.N_CLIENTID);
            Tables.O_ADDRESS address = DataBaseHelper.get_ADRESSES(document.N_CLIENTID);

            // Each case that shows contract terms fills this from getContract first.
            Tables.T_CONTRACT contract;

            // A fresh list for this document; each case's get_FAST_VIEW_NOMENCLATURE call fills it
            // in place.
            documentTable = new ArrayList();

            // The document type selects the layout. A type that matches no case adds nothing
            // beyond the logo, yet still runs PrintTask below.
            switch (document.N_DOCUMENT_TYPE) {

                //Price list
                case 5:

                    // Price list header: spacer, title, comment, date with time, price type taken
                    // from N_OBJECT, then a spacer before the table.
                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(R.string.header_price, "", 1, 1);
                    pdfPrinter.addText("", document.N_COMMENT, 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(document.N_DATE), 1, 0);
                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(R.string.text_price_type, " " + document.N_OBJECT);
                    pdfPrinter.addText("", "");

                    // Four columns: number, name, unit and price; there is never a separate
                    // barcode column here, so getBarcode appends the barcode to the name cell.
                    pdfPrinter.addTable("nomenclature", new float[]{0.3f, 4f, 0.4f, 0.4f});
                    pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                            R.string.print_text_name,
                            R.string.print_text_unit,
                            R.string.text_price});

                    // Rows are loaded only after the header is set, and the query is filtered by
                    // document id and type.
                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    // counter2 is declared in this case but also reused by the balance case, since
                    // all cases share the switch block's scope; the balance case assigns it before
                    // use.
                    int counter2 = 0;

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        // Group rows are coloured by registering a row colour for index counter2,
                        // the zero-based position of the row about to be added; they leave unit
                        // and price blank.
                        if (nomenclature.N_ISGROUP){
                            pdfPrinter.putTableRowColor("nomenclature", counter2, 0xFFAAAEFE);
                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(counter2 + 1) + ".",
                                            nomenclature.N_NAME, "", ""});

                        } else {

                            // The unit cell shows each item's base unit name when the document's
                            // N_BASIS_NUMBER equals the localised basic-unit text; otherwise every
                            // row shows N_BASIS_NUMBER itself.
                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(counter2 + 1) + ".",
                                            nomenclature.N_NAME + getBarcode(nomenclature),
                                            document.N_BASIS_NUMBER.equals(Global.getResourceString(R.string.text_basic_unit)) ? nomenclature.N_BASIC_UNIT_NAME :  document.N_BASIS_NUMBER,
                                            Global.sumFormat(nomenclature.N_PRICE)
                                    });

                        }

                        ++counter2;

                    }

                    pdfPrinter.addText("", "");
                    // Signature line for the person who checked the list.
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_checked) + " ________________", "", 2, 0);

                    break;

                //Balance
                case 6:

                    // Balance layout follows the price list, but with warehouse (N_OBJECT) in the
                    // header and N_BALANCE in place of the price.
                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(R.string.header_balance, "", 1, 1);
                    pdfPrinter.addText("", document.N_COMMENT, 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(document.N_DATE), 1, 0);
                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(R.string.text_warehouse, " " + document.N_OBJECT);
                    pdfPrinter.addText("", "");

                    pdfPrinter.addTable("nomenclature", new float[]{0.3f, 4f, 0.4f, 0.4f});
                    pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                            R.string.print_text_name,
                            R.string.print_text_unit,
                            R.string.print_text_amount});

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    // Reset because the variable's scope is shared with the price list case, which
                    // is not executed on this path.
                    counter2 = 0;

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        if (nomenclature.N_ISGROUP){
                            pdfPrinter.putTableRowColor("nomenclature", counter2,  0xFFAAAEFE);
                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(counter2 + 1) + ".",
                                            nomenclature.N_NAME, "", ""});

                        } else {

                            // The amount column shows N_BALANCE, formatted by sumFormat.
                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(counter2 + 1) + ".",
                                            nomenclature.N_NAME + getBarcode(nomenclature),
                                            document.N_BASIS_NUMBER.equals(Global.getResourceString(R.string.text_basic_unit)) ? nomenclature.N_BASIC_UNIT_NAME :  document.N_BASIS_NUMBER,
                                            Global.sumFormat(nomenclature.N_BALANCE)
                                    });

                        }

                        ++counter2;

                    }

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_checked) + " ________________", "", 2, 0);

                    break;

                //Purchase
                case 13:

                    // Contract resolution goes first, because the terms line in the optional block
                    // depends on it.
                    contract = getContract(document);

                    // Business name comes from preferences, with a resource string as default.
                    pdfPrinter.addText(R.string.print_text_producer, " " + Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)));
                    // Client name and address are printed on a single line.
                    pdfPrinter.addText(R.string.print_text_received, " " + client.N_NAME + " " + address.N_ADDRESS);

                    // Payer, contract terms, phone and comment lines are printed only when the
                    // simple-page option is off.
                    if (!mSimplePage) {

                        pdfPrinter.addText(R.string.print_text_player, " " + Global.getResourceString(R.string.print_text_heis));
                        // The contract number is shown when a contract was found and its number is
                        // not empty; otherwise the no-contract text is printed.
                        pdfPrinter.addText(R.string.print_text_terms, contract != null && !Global.isEmpty(contract.N_NUMBER) ? " " + contract.N_NUMBER : " " + Global.getResourceString(R.string.print_text_no_contract));

                        // The phone line appears only when the "user_tel" preference is set.
                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", "");
                    // Title number precedence: N_BB_NUMBER first, then N_CHECK_NUMBER, else the
                    // title with no number. The same rule repeats in every titled layout below.
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_purchase_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_purchase_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_purchase_title, "", 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    // With barcodes on, the table has seven columns, with the barcode third;
                    // otherwise it has six. Widths and headers must stay the same length.
                    if (barcodeInTitle) {

                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 3.5f, 0.9f, 0.4f, 0.7f, 0.7f, 0.7f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.barcode,
                                R.string.print_text_unit,
                                R.string.print_text_amount,
                                R.string.print_text_price,
                                R.string.print_text_sum});

                    } else {

                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 3.5f, 0.4f, 0.7f, 0.7f, 0.7f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.print_text_unit,
                                R.string.print_text_amount,
                                R.string.print_text_price,
                                R.string.print_text_sum});

                    }

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    // Row numbers come from indexOf plus one; indexOf returns the first element
                    // equal to this one, so the number equals the position only while no two
                    // entries compare equal.
                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        if (barcodeInTitle) {

                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, getBarcode(nomenclature),
                                            Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER),
                                            Global.sumFormat(nomenclature.N_PRICE),
                                            Global.sumFormat(nomenclature.N_SUM)
                                    });
                        } else {

                            // The unit cell prefers the line's own unit name and falls back to the
                            // item's basic unit when that is empty.
                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER),
                                            Global.sumFormat(nomenclature.N_PRICE),
                                            Global.sumFormat(nomenclature.N_SUM)
                                    });

                        }

                    }

                    pdfPrinter.addText("", "");
                    // The total is shown both as currency and in words via NumberToWords,
                    // converting the same N_SUM.
                    pdfPrinter.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 2, 3);
                    pdfPrinter.addText("", "");

                    pdfPrinter.addText("", "");
                    // Both signature blanks share a single line, separated by a run of spaces.
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_shipped) + " ________________                        " +
                            Global.getResourceString(R.string.print_text_received) + " ________________", "", 2, 0);

                    break;

                //Order
                case 0:

                    // Order layout matches the purchase layout except for its title and the added
                    // discount total.
                    contract = getContract(document);

                    pdfPrinter.addText(R.string.print_text_producer, " " + Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)));
                    pdfPrinter.addText(R.string.print_text_received, " " + client.N_NAME + " " + address.N_ADDRESS);

                    if (!mSimplePage) {

                        pdfPrinter.addText(R.string.print_text_player, " " + Global.getResourceString(R.string.print_text_heis));
                        pdfPrinter.addText(R.string.print_text_terms, contract != null && !Global.isEmpty(contract.N_NUMBER) ? " " + contract.N_NUMBER : " " + Global.getResourceString(R.string.print_text_no_contract));

                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", "");
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_order_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_order_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_order_title, "", 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    if (barcodeInTitle) {

                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 3.5f, 0.9f, 0.4f, 0.7f, 0.7f, 0.7f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.barcode,
                                R.string.print_text_unit,
                                R.string.print_text_amount,
                                R.string.print_text_price,
                                R.string.print_text_sum});

                    } else {

                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 3.5f, 0.4f, 0.7f, 0.7f, 0.7f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.print_text_unit,
                                R.string.print_text_amount,
                                R.string.print_text_price,
                                R.string.print_text_sum});

                    }

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    // Accumulates the discount amount over lines with a non-zero discount percent,
                    // as price × quantity − line sum. For example, price 10, quantity 3 and sum 27
                    // add 3.
                    float allSale = 0;

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        if (barcodeInTitle) {

                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, getBarcode(nomenclature),
                                            Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER),
                                            Global.sumFormat(nomenclature.N_PRICE),
                                            Global.sumFormat(nomenclature.N_SUM)
                                    });
                        } else {

                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER),
                                            Global.sumFormat(nomenclature.N_PRICE),
                                            Global.sumFormat(nomenclature.N_SUM)
                                    });

                        }

                        // Lines without a discount percent are skipped even if their sum differs
                        // from price × quantity.
                        if (nomenclature.N_DISCOUNT_PERCENT != 0) {
                            allSale += (nomenclature.N_PRICE * nomenclature.N_NUMBER - nomenclature.N_SUM);
                        }

                    }

                    pdfPrinter.addText("", "");
                    // The discount line is printed only when the rounded total is non-zero, so
                    // float noise below a cent is not shown.
                    if (Global.round(allSale, 2) != 0){
                        pdfPrinter.addText(R.string.print_text_totals_discount, ": " + Global.sumFormat(allSale), 2, 1);
                        pdfPrinter.addText("", "");
                    }

                    pdfPrinter.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 2, 3);
                    pdfPrinter.addText("", "");

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_shipped) + " ________________                        " +
                            Global.getResourceString(R.string.print_text_received) + " ________________", "", 2, 0);

                    break;

                //Cash order
                case 1:

                    // Cash order has no client or address lines, and its contract line is printed
                    // even when the simple page is on.
                    contract = getContract(document);

                    pdfPrinter.addText(R.string.print_text_producer, " " + Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)));
                    pdfPrinter.addText("", "");
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_cash_order_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_cash_order_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_cash_order_title, "", 1, 1);

                    pdfPrinter.addText(R.string.print_text_terms, contract != null && !Global.isEmpty(contract.N_NUMBER) ? " " + contract.N_NUMBER : " " + Global.getResourceString(R.string.print_text_no_contract));

                    if (!mSimplePage) {

                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    // Four columns: number, payer, sum and basis.
                    pdfPrinter.addTable("nomenclature", new float[]{0.3f, 2f, 0.4f, 2f});
                    pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                            R.string.print_text_buyer,
                            R.string.print_text_sum,
                            R.string.print_text_basis});

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    // Payment rows: payer in N_NAME, amount in N_NUMBER, basis in N_UNIT_NAME
                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        // The amount is formatted with currency instead of sumFormat, as it is
                        // money rather than a quantity.
                        pdfPrinter.addTableRow("nomenclature",
                                new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                        nomenclature.N_NAME,
                                        Global.currency(nomenclature.N_NUMBER),
                                        nomenclature.N_UNIT_NAME
                                });

                    }

                    pdfPrinter.addText("", "");
                    // Total as currency plus words, as in the purchase and order layouts.
                    pdfPrinter.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 2, 1);
                    pdfPrinter.addText("", "");

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_received) + " ________________", "", 2, 0);

                    break;

                //Return
                case 2:

                    // Return layout prints quantities only, with no price, sum or total columns.
                    contract = getContract(document);

                    // Buyer name and address go on separate lines here, unlike in the order
                    // layout.
                    pdfPrinter.addText(R.string.print_text_producer, " " + Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)));
                    pdfPrinter.addText(R.string.print_text_buyer, " " + client.N_NAME);
                    pdfPrinter.addText(R.string.print_text_address, " " + address.N_ADDRESS);

                    // Contract terms and the address's object line are part of the optional
                    // content.
                    if (!mSimplePage) {
                        pdfPrinter.addText(R.string.print_text_terms, contract != null && !Global.isEmpty(contract.N_NUMBER) ? " " + contract.N_NUMBER : " " + Global.getResourceString(R.string.print_text_no_contract));
                        pdfPrinter.addText(R.string.print_text_object, " " + address.N_OBJECT);
                    }

                    // A second optional block for phone and comment, under the same simple-page
                    // condition.
                    if (!mSimplePage) {

                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", "");
                    // Title number precedence matches the other layouts: N_BB_NUMBER, then
                    // N_CHECK_NUMBER.
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_return_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_return_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_return_title, "", 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    if (barcodeInTitle) {

                        // With barcodes on, five columns, with the barcode third; otherwise four.
                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 4f, 0.9f, 0.4f, 0.4f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.barcode,
                                R.string.print_text_unit,
                                R.string.print_text_amount});

                    } else {

                        pdfPrinter.addTable("nomenclature", new float[]{0.3f, 4f, 0.4f, 0.4f});
                        pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                                R.string.print_text_name,
                                R.string.print_text_unit,
                                R.string.print_text_amount});
                    }

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        if (barcodeInTitle) {

                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, getBarcode(nomenclature),
                                            Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER)
                                    });
                        } else {

                            pdfPrinter.addTableRow("nomenclature",
                                    new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                            nomenclature.N_NAME, Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                            Global.sumFormat(nomenclature.N_NUMBER)
                                    });

                        }

                    }

                    // Shipped and received signatures share one line.
                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_shipped) + " ________________                  " +
                            Global.getResourceString(R.string.print_text_received) + " ________________", "", 2, 0);

                    break;

                //Storecheck
                case 3:

                    // Storecheck prints buyer, address and object, with no producer or contract
                    // lines.
                    pdfPrinter.addText(R.string.print_text_buyer, " " + client.N_NAME);
                    pdfPrinter.addText(R.string.print_text_address, " " + address.N_ADDRESS);
                    pdfPrinter.addText(R.string.print_text_object, " " + address.N_OBJECT);

                    if (!mSimplePage) {

                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", "");
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_storecheck_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_storecheck_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_storecheck_title, "", 1, 1);
                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    // Base columns before optional ones are inserted; every optional column is
                    // inserted at index 2, right after the name.
                    List<Float> width = Arrays.asList(0.3f, 3.5f, 0.4f, 0.4f);
                    List<Integer> headers = Arrays.asList(new Integer[]{R.string.print_text_line_number,
                            R.string.print_text_name,
                            R.string.print_text_unit,
                            R.string.print_text_amount});
                    // The lists are copied into ArrayLists because Arrays.asList returns a
                    // fixed-size list, whose add would throw UnsupportedOperationException.
                    ArrayList<Float> arrayList1 = new ArrayList(width);
                    ArrayList<Integer> arrayList2 = new ArrayList(headers);

                    // The "storecheck_bbd" preference adds a manufacture-date column.
                    boolean managekiz = Global.preferences.getBoolean("storecheck_bbd", false);

                    // Insertion order matters: the date goes in at index 2 first, then the barcode
                    // is inserted at 2 and pushes it to 3. The result is number, name, barcode,
                    // date, unit, amount. The row cells below are inserted in the same order so
                    // they line up.
                    if (managekiz) {
                        arrayList1.add(2, 0.7f);
                        arrayList2.add(2, R.string.print_date_of_manufacture);
                    }

                    if (barcodeInTitle) {
                        arrayList1.add(2, 0.8f);
                        arrayList2.add(2, R.string.barcode);
                    }

                    // Both boxed lists are converted to primitive arrays for the printer; they
                    // must have equal lengths.
                    pdfPrinter.addTable("nomenclature", Global.toPrimiriveFloat(arrayList1));
                    pdfPrinter.addTableHeader("nomenclature", Global.toPrimiriveInt(arrayList2));

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        // The amount shows N_NUMBER, or N_STORECHECK when N_NUMBER is 0.
                        List<String> items = Arrays.asList((documentTable.indexOf(nomenclature) + 1) + ".",
                                nomenclature.N_NAME,
                                Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME : nomenclature.N_UNIT_NAME,
                                Global.sumFormat((nomenclature.N_NUMBER == 0) ? nomenclature.N_STORECHECK : nomenclature.N_NUMBER));
                        ArrayList<String> array = new ArrayList(items);

                        if (managekiz) {

                            // A positive N_MADE is formatted as a date, since DateFormat.format
                            // accepts a Number as epoch milliseconds; zero or less gets a fixed
                            // placeholder string.
                            if (nomenclature.N_MADE > 0){

                                array.add(2, new SimpleDateFormat("dd.MM.yyyy",
                                        Locale.getDefault()).format(nomenclature.N_MADE));

                            } else
                                array.add(2, "\u041d/A");

                        }

                        // The barcode cell is inserted after the date cell, so it ends up before
                        // it, matching the header order.
                        if (barcodeInTitle)
                            array.add(2, getBarcode(nomenclature));

                        // The cell list is turned into a plain String array for addTableRow.
                        pdfPrinter.addTableRow("nomenclature", Global.toPrimiriveString(array));

                    }

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_checked) + " ________________", "", 2, 0);

                    break;

                //Itinerary; the task starts printing itself when done
                case 11:

                    // This task fills the printer and starts PrintTask itself, so the return skips
                    // the PrintTask start below and also the print-button icon update at the end
                    // of onCreate.
                    Global.executeAsyncTask(new counstructMapDocument(), false);

                    return;

                //Inventory
                case 12:

                    // Inventory begins with the bare business name, without a producer label.
                    pdfPrinter.addText(Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)), "");
                    // The warehouse line uses N_PARENTNAME, or the default-warehouse text when
                    // that is empty.
                    pdfPrinter.addText(R.string.text_warehouse, " " + (Global.isEmpty(document.N_PARENTNAME) ? Global.getResourceString(R.string.text_default_warehouse) : document.N_PARENTNAME));
                    pdfPrinter.addText("", "");

                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.inventory_name_long, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.inventory_name_long, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.inventory_name_long, "", 1, 1);

                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    // These reassign the variables declared in the storecheck case, which share
                    // the switch block's scope.
                    width = Arrays.asList(0.3f, 3.7f, 0.3f, 0.6f, 0.6f, 0.6f);
                    headers = Arrays.asList(new Integer[]{R.string.print_text_line_number,
                            R.string.print_text_name,
                            R.string.print_text_unit,
                            R.string.print_text_in_stock,
                            R.string.print_text_in_fact,
                            R.string.print_text_difference});
                    arrayList1 = new ArrayList(width);
                    arrayList2 = new ArrayList(headers);

                    // The preference is read again because managekiz is assigned only when the
                    // storecheck case runs, so the compiler does not treat it as initialised here.
                    if (Global.preferences.getBoolean("storecheck_bbd", false)) {
                        arrayList1.add(2, 0.8f);
                        arrayList2.add(2, R.string.print_date_of_manufacture);
                    }

                    if (barcodeInTitle) {
                        arrayList1.add(2, 0.9f);
                        arrayList2.add(2, R.string.barcode);
                    }

                    pdfPrinter.addTable("nomenclature", Global.toPrimiriveFloat(arrayList1));
                    pdfPrinter.addTableHeader("nomenclature", Global.toPrimiriveInt(arrayList2));

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        // The difference column is counted minus stock, N_NUMBER − N_BALANCE; for
                        // example, 8 counted against 10 in stock prints −2.
                        List<String> items = Arrays.asList((documentTable.indexOf(nomenclature) + 1) + ".",
                                nomenclature.N_NAME,
                                Global.isEmpty(nomenclature.N_UNIT_NAME) ? nomenclature.N_BASIC_UNIT_NAME :
                                        nomenclature.N_UNIT_NAME,
                                Global.sumFormat(nomenclature.N_BALANCE) ,
                                Global.sumFormat(nomenclature.N_NUMBER),
                                Global.sumFormat(nomenclature.N_NUMBER - nomenclature.N_BALANCE));
                        ArrayList<String> array = new ArrayList(items);

                        if (Global.preferences.getBoolean("storecheck_bbd", false)) {

                            if (nomenclature.N_MADE > 0){
                                array.add(2, new SimpleDateFormat("dd.MM.yyyy",
                                        Locale.getDefault()).format(nomenclature.N_MADE));
                            } else
                                array.add(2, "\u041d/A");

                        }

                        if (barcodeInTitle)
                            array.add(2, getBarcode(nomenclature));

                        pdfPrinter.addTableRow("nomenclature", Global.toPrimiriveString(array));

                    }

                    // The comment goes after the table in this layout, not in the header.
                    pdfPrinter.addText("", "");
                    if (!Global.isEmpty(document.N_COMMENT))
                        pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    pdfPrinter.addText("", "");
                    // Signature block: a "present" label, two blank lines for names, then the
                    // responsible person's line.
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_present), "", 0, 0);
                    pdfPrinter.addText(" ____________________________________________ ", "", 0, 0);

                    pdfPrinter.addText("", "");

                    pdfPrinter.addText(" ____________________________________________ ", "", 0, 0);

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_responsible) + " __________________________ ", "", 0, 0);

                    break;

                //Cash warrant
                case 14:

                    // Cash warrant uses the same layout as the cash order, with its own title.
                    contract = getContract(document);

                    pdfPrinter.addText(R.string.print_text_producer, " " + Global.preferences.getString("business_name", Global.getResourceString(R.string.bussines_name)));
                    pdfPrinter.addText("", "");
                    if (!Global.isEmpty(document.N_BB_NUMBER)){
                        pdfPrinter.addText(R.string.print_cash_warrant_title, document.N_BB_NUMBER, 1, 1);
                    }
                    else if (!Global.isEmpty(document.N_CHECK_NUMBER)){
                        pdfPrinter.addText(R.string.print_cash_warrant_title, document.N_CHECK_NUMBER, 1, 1);
                    }
                    else
                        pdfPrinter.addText(R.string.print_cash_warrant_title, "", 1, 1);

                    pdfPrinter.addText(R.string.print_text_terms, contract != null && !Global.isEmpty(contract.N_NUMBER) ? " " + contract.N_NUMBER : " " + Global.getResourceString(R.string.print_text_no_contract));

                    if (!mSimplePage) {

                        String USER_TEL = Global.preferences.getString("user_tel", null);
                        if (USER_TEL != null){
                            pdfPrinter.addText(R.string.print_page_user_tel_title, " " + USER_TEL);
                        }

                        if (!Global.isEmpty(document.N_COMMENT))
                            pdfPrinter.addText(R.string.text_comment, " " + document.N_COMMENT);

                    }

                    pdfPrinter.addText("", new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(document.N_DATE), 1, 0);

                    // Four columns: number, payer, sum and basis; rows put N_NAME, N_NUMBER as
                    // currency and N_UNIT_NAME in them.
                    pdfPrinter.addTable("nomenclature", new float[]{0.3f, 2f, 0.4f, 2f});
                    pdfPrinter.addTableHeader("nomenclature", new int[]{R.string.print_text_line_number,
                            R.string.print_text_buyer,
                            R.string.print_text_sum,
                            R.string.print_text_basis});

                    DataBaseHelper.get_FAST_VIEW_NOMENCLATURE(document.N_ID,
                            documentTable,
                            document.N_DOCUMENT_TYPE);

                    for (Tables.O_NOMENCLATURE nomenclature : documentTable) {

                        pdfPrinter.addTableRow("nomenclature",
                                new String[]{(documentTable.indexOf(nomenclature) + 1) + ".",
                                        nomenclature.N_NAME,
                                        Global.currency(nomenclature.N_NUMBER),
                                        nomenclature.N_UNIT_NAME
                                });

                    }

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(R.string.print_text_totals, ": " + Global.currency(document.N_SUM) + " (" + NumberToWords.convert(document.N_SUM) + ")", 2, 1);
                    pdfPrinter.addText("", "");

                    pdfPrinter.addText("", "");
                    pdfPrinter.addText(Global.getResourceString(R.string.print_text_received) + " ________________", "", 2, 0);

                    break;

            }

            // Every case that breaks out of the switch reaches this point, and PrintTask writes
            // and then displays what was assembled.
            Global.executeAsyncTask(new PrintTask(), false);

        } else {

            // Display-only path: the existing file is loaded only when a path was given.
            if (filePath != null){
                pdfView.fromFile(new File(filePath)).load();
            }

        }

        // A stored printer address switches the print icon to the Bluetooth variant, matching the
        // branch onClickPrint will take.
        if (Global.preferences.getString("printer_address", null) != null){
            ((ImageButton)findViewById(R.id.print_button)).setImageResource(R.drawable.ic_print_black_bt);
        }

    }

    /**
     * Returns the barcode with a leading space so it can be appended to a name cell; returns an
     * empty string when barcodes are off or the item has none.
     */
    private String getBarcode(Tables.O_NOMENCLATURE nomenclature){
        return barcodeInTitle && !Global.isEmpty(nomenclature.N_BARCODE) ? " " + nomenclature.N_BARCODE : "";
    }

    /**
     * Finds the contract shown in the terms line. It loads the T_CLIENT for the document's client
     * and reads the contracts of that client's N_PARENTID. The first pass matches N_CONTRACTID;
     * only if nothing matches does a second pass match N_FORMID. It returns null when there is no
     * client or no match.
     */
    private Tables.T_CONTRACT getContract(Tables.O_DOCUMENT document){

        Tables.T_CLIENT client = DataBaseHelper.get_CLIENT_FOR_ID(document.N_CLIENTID);
        Tables.T_CONTRACT contract = null;

        if (client == null)
            return null;

        ArrayList<Tables.T_CONTRACT> contracts = new ArrayList();
        DataBaseHelper.get_CONTRACT(client.N_PARENTID, contracts);

        for (Tables.T_CONTRACT resultContract : contracts){

            // contains is a substring test, so a contract id "A12" matches a document contract id
            // of "12"; the first match in list order wins.
            if (!Global.isEmpty(document.N_CONTRACTID) && resultContract.N_ID.contains(document.N_CONTRACTID)){

                contract = resultContract;
                break;

            }

        }

        // The form match is a fallback only, and it uses the same substring rule against N_FORM.
        if (contract == null){

            for (Tables.T_CONTRACT resultContract : contracts){

                if (!Global.isEmpty(document.N_FORMID) && resultContract.N_FORM.contains(document.N_FORMID)){

                    contract = resultContract;
                    break;

                }

            }

        }

        return contract;

    }

    /**
     * Opens a send chooser addressed to the "email_address" preference. The subject is "Upload
     * from <user name>" plus the current date and time. The PDF at filePath is attached through a
     * FileProvider URI. Nothing is sent when the file cannot be read or no activity handles the
     * intent.
     */
    public void onClickSendMail(View view){

        String USER_NAME = Global.preferences.getString("user_name", "No user");
        String EMAIL = Global.preferences.getString("email_address", "");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{EMAIL});
        i.putExtra(Intent.EXTRA_SUBJECT, "Upload from " + USER_NAME +
                new SimpleDateFormat(" dd.MM.yyyy HH:mm",
                        Locale.getDefault()).format(System.currentTimeMillis()));
        i.putExtra(Intent.EXTRA_TEXT   , Global.getResourceString(R.string.menu_order));
        File file = new File(filePath);

        if (file.canRead()){

            // The authority string must match the provider declared in the app manifest, or
            // getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(this, "com.minedor.mobilesales.fileprovider", new File(filePath));
            i.putExtra(Intent.EXTRA_STREAM, uri);

            // The default handler is resolved so that read and write access to the URI can also be
            // granted explicitly to its package before the chooser opens.
            ActivityInfo info = i.resolveActivityInfo(getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                grantUriPermission(info.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivity(Intent.createChooser(i, Global.getResourceString(R.string.menu_exchange)));
            }

        }

    }

    /**
     * Opening the file is delegated to Global.viewFile with the current filePath.
     */
    public void onClickView(View view){

        Global.viewFile(new File(filePath));

    }

    /**
     * Sends the PDF to the system cloud printer when no printer address is stored. Otherwise it
     * connects to a Bluetooth printer and prints the document data directly. The system print path
     * needs API 19, so older devices without a stored printer only get a log message.
     */
    public void onClickPrint(View view){

        boolean isKitKatOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        boolean printerAddressDifinition = Global.preferences.getString("printer_address", null) != null;

        if (!isKitKatOrNewer && !printerAddressDifinition){

            Global.Log(R.string.log_printer_dont_support, true);
            return;

        }

        boolean checkPrint = false;
        boolean unVisibleCheckNumber = document == null || Global.isEmpty(document.N_CHECK_NUMBER);

        if (unVisibleCheckNumber)
            checkPrint = Global.preferences.getBoolean("control_check_print", false);

        String PRINTER_ADDRESS = Global.preferences.getString("printer_address", null);

        // The literal text "null" is treated the same as a missing address.
        if (PRINTER_ADDRESS == null || "null".equals(PRINTER_ADDRESS)){

            new CloudPrinter(this, filePath).print();

        } else {

            // The popup covers the whole window until the connection listener reports back.
            PopupWait pw = new PopupWait(PDFViewer.this);
            pw.showFrontOf(getWindow().getDecorView());

            // On a successful connection the printer receives the document and its row list, not
            // the PDF file, so the output comes from documentTable.
            BTPrinter mPrinter = new BTPrinter(this, new BTPrinter.OnConnectionListener() {
                @Override
                public void onConnect(BTPrinter printer, boolean connected) {

                    pw.dismiss();
                    if (connected)
                        printer.printDocument(document, documentTable);

                }
            });

            // A false return from connect is treated as a failed start, so the popup is closed
            // here.
            if (!mPrinter.connect()){
                pw.dismiss();
            }

        }

    }

    /**
     * Back closes the screen; the override is applied after finish so the exit slides opposite to
     * the entry.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * The header event closes the screen the same way as the back key.
     */
    @Override
    public void onHeaderEvent(View v) {

        finish();
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

    }

    /**
     * Writes the accumulated PdfPrinter content to a file in the background and loads it on
     * success. It must run after all content has been added, which is why both onCreate and
     * counstructMapDocument start it only at the end.
     */
    private class PrintTask extends AsyncTask<Void, Void, Boolean>{

        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pw = new PopupWait(PDFViewer.this);
            pw.showFrontOf(pdfView);

            // The path is set on the UI thread before doInBackground reads it: pdfDirectory plus
            // the document id plus ".pdf", so id 42 gives "<pdfDirectory>42.pdf". Rebuilding the
            // same document reuses that name.
            filePath = Global.pdfDirectory + document.N_ID + ".pdf";
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // print returns whether the file was written; that result decides whether the view
            // loads it.
            return pdfPrinter.print(filePath);

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            pw.dismiss();

            // On failure the popup still closes, but the view is not loaded.
            if (aBoolean)
                pdfView.fromFile(new File(filePath)).load();

            super.onPostExecute(aBoolean);
        }

    }

}
