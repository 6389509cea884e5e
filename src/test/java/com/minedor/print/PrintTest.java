package com.minedor.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.preference.PrinterSelectPreference;
import com.minedor.mobilesales.view.BTDeviceListView;
import com.minedor.mobilesales.view.DocumentsDayView;
import com.minedor.mobilesales.view.OrderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Printed forms: orders and cash orders as PDF files, the sum in words, receipts on a Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintTest.RecordingPrinter.class})
public class PrintTest {

    private static final String PRINTER_MAC = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private DataBaseHelper db;

    @Before
    public void setUp() {
        db = DataBaseHelper.getInstance();
        Global.copyBuffer = null;
        RecordingPrinter.SENT.reset();
        client();
    }

    @After
    public void tearDown() {
        db.close();
    }

    // ------------------------------------------------------------------ data and helpers

    private void client() {
        Tables.T_CLIENT client = new Tables.T_CLIENT();
        client.N_ID = "A1";
        client.N_PARENTID = "C1";
        client.N_NAME = "Acme Stores";
        client.N_ADDRESS = "5 Main Street";
        db.insertValues(client);
    }

    private void nomenclature(String id, String name) {
        Tables.T_NOMENCLATURE n = new Tables.T_NOMENCLATURE();
        n.N_ID = id;
        n.N_NAME = name;
        n.N_BASIC_UNIT_NAME = "pcs";
        db.insertValues(n);
    }

    private Tables.O_NOMENCLATURE line(String id, float number, float price) {
        Tables.O_NOMENCLATURE line = new Tables.O_NOMENCLATURE();
        line.N_ID = id;
        line.N_NUMBER = number;
        line.N_PRICE = price;
        line.N_FACTOR = 1;
        return line;
    }

    /** An order of two lines saved as OrderView saves it; the intent as ClientOrdersView opens its print form. */
    private Intent savedOrder(Class<?> screen, String secondName) {
        nomenclature("N1", "Green tea");
        nomenclature("N2", secondName);
        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "ORD-1";
        title.N_CLIENTID = "A1";
        title.N_PARENTID = "C1";
        title.N_WAREHOUSE_ID = "ALL";
        title.N_DATE = System.currentTimeMillis();
        title.N_SUM = 45.5f;
        assertTrue(db.save_ORDER(title, new ArrayList<>(Arrays.asList(line("N1", 2, 3), line("N2", 1, 39.5f)))));

        Intent intent = new Intent(context, screen);
        intent.putExtra("document", db.classToBungle(title));
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background work and the main looper run until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private static File pdfOf(String documentId) {
        return new File(Global.pdfDirectory + documentId + ".pdf");
    }

    /** Waits until the screen shows the made PDF and reads the file's text back. */
    private static String printedText(Activity screen, String documentId) throws Exception {
        View empty = screen.findViewById(R.id.text_view_empty);
        await(() -> empty.getVisibility() == View.GONE);
        PdfReader reader = new PdfReader(pdfOf(documentId).getAbsolutePath());
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++)
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        reader.close();
        return text.toString();
    }

    /** The pages that the PDF screen lists; none if it showed an error. */
    private static int pagesShown(PDFRender screen) {
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        return ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private void bluetoothOn(String... pairedMacs) {
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        HashSet<BluetoothDevice> paired = new HashSet<>();
        for (String mac : pairedMacs) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            shadowOf(device).setName("Printer " + mac.substring(0, 2));
            paired.add(device);
        }
        shadowOf(adapter).setBondedDevices(paired);
    }

    // ------------------------------------------------------------------ PDF forms

    @Test
    public void orderBecomesPdfWithClientLinesAndSumInWords() throws Exception {
        PDFRender screen = Robolectric.buildActivity(PDFRender.class, savedOrder(PDFRender.class, "Coffee beans")).setup().get();

        String text = printedText(screen, "ORD-1");
        assertTrue(text, text.contains("Acme Stores"));
        assertTrue(text, text.contains("Green tea"));
        assertTrue(text, text.contains("Coffee beans"));
        assertTrue(text, text.contains("6.00"));        // 2 x 3.00
        assertTrue(text, text.contains("45.50 (Forty-five and 50/100)"));
        assertEquals(1, pagesShown(screen));
    }

    @Test
    public void orderPdfButtonShowsEveryPageOfALongOrder() throws Exception {
        ArrayList<Tables.O_NOMENCLATURE> lines = new ArrayList<>();
        for (int i = 1; i <= 80; i++) {
            nomenclature("N" + i, "Product " + i);
            lines.add(line("N" + i, 1, 2));
        }
        Tables.T_ORDER_TITLE title = new Tables.T_ORDER_TITLE();
        title.N_ID = "ORD-2";
        title.N_CLIENTID = "A1";
        title.N_PARENTID = "C1";
        title.N_DATE = System.currentTimeMillis();
        assertTrue(db.save_ORDER(title, lines));
        Tables.T_PRICE_NAME prices = new Tables.T_PRICE_NAME();
        prices.N_ID = "P1";
        prices.N_NAME = "Retail";
        db.insertValues(prices);
        // the day's journal opens the order, and the order's PDF button its print form
        DocumentsDayView day = Robolectric.buildActivity(DocumentsDayView.class, new Intent(context, DocumentsDayView.class)
                .putExtra("DOCUMENT_TYPE", 0).putExtra("timeInMillis", title.N_DATE).putExtra("N_ID", "ORD-2")).setup().get();
        OrderView order = Robolectric.buildActivity(OrderView.class, shadowOf(day).getNextStartedActivity()).setup().get();
        ListView goods = order.findViewById(R.id.order_view_selection_list);
        await(() -> goods.getAdapter().getCount() == 80);   // the goods are loaded in the background
        order.onClickPDFView(null);
        PDFRender screen = Robolectric.buildActivity(PDFRender.class, shadowOf(order).getNextStartedActivity()).setup().get();

        assertTrue(printedText(screen, "ORD-2").contains("Product 80"));
        PdfReader written = new PdfReader(pdfOf("ORD-2").getAbsolutePath());
        assertTrue(written.getNumberOfPages() > 1);
        assertEquals(written.getNumberOfPages(), pagesShown(screen));
        written.close();
    }

    @Test
    public void cashOrderBecomesPdfWithPayerAndSumInWords() throws Exception {
        Tables.T_CASH_ORDERS cash = new Tables.T_CASH_ORDERS();
        cash.N_ID = "CASH-1";
        cash.N_PARENTID = "C1";
        cash.N_SUM = 300;
        cash.N_DATE = System.currentTimeMillis();
        db.save_CASH_ORDER(cash);
        // the document as the day's journal lists it
        ArrayList<Tables.O_DOCUMENT> documents = new ArrayList<>();
        db.get_ORDERS_PER_DAY(cash.N_DATE, cash.N_DATE, documents, 1);
        assertEquals(1, documents.size());

        Intent intent = new Intent(context, PDFViewer.class);
        intent.putExtra("document", db.classToBungle(documents.get(0)));
        PDFViewer screen = Robolectric.buildActivity(PDFViewer.class, intent).setup().get();

        String text = printedText(screen, "CASH-1");
        assertTrue(text, text.contains(context.getString(R.string.print_cash_order_title)));
        assertTrue(text, text.contains("Acme Stores"));
        assertTrue(text, text.contains("300.00 (Three hundred and 00/100)"));
    }

    @Test
    public void itineraryShowsTheCoordinatesWhereNoAddressIsFound() throws Exception {
        Tables.T_COORDS fix = new Tables.T_COORDS();
        fix.N_LAT = 55.75;
        fix.N_LNG = 37.61;
        fix.N_ACC = 10;
        fix.N_DATE = System.currentTimeMillis();
        db.insertValues(fix);
        // as the map's PDF button opens the day's itinerary
        Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
        document.N_DOCUMENT_TYPE = 11;
        document.N_DATE = fix.N_DATE;
        document.N_ID = "route";   // names the file, which is otherwise random
        Intent intent = new Intent(context, PDFRender.class).putExtra("document", db.classToBungle(document));
        PDFRender screen = Robolectric.buildActivity(PDFRender.class, intent).setup().get();

        String text = printedText(screen, "route");
        assertTrue(text, text.contains("55.75 37.61"));
    }

    @Test
    public void sumInWords() {
        assertEquals("Zero and 00/100", NumberToWords.convert(0));
        assertEquals("Twenty-one and 00/100", NumberToWords.convert(21));
        assertEquals("One million one and 50/100", NumberToWords.convert(1000001.50f));
    }

    // ------------------------------------------------------------------ Bluetooth printer

    @Test
    public void printButtonSendsTheReceiptToTheBluetoothPrinterInCp866() throws Exception {
        bluetoothOn(PRINTER_MAC);
        Global.preferences.edit().putString("printer_address", PRINTER_MAC).putBoolean("print_client_name", true).commit();
        PDFRender screen = Robolectric.buildActivity(PDFRender.class, savedOrder(PDFRender.class, "Чай")).setup().get();
        await(() -> screen.findViewById(R.id.text_view_empty).getVisibility() == View.GONE);

        // the wide printer's encoding was set before
        Global.preferences.edit().putString("printer_encoding", "Xiamen").commit();
        screen.findViewById(R.id.print_button).performClick();
        byte[] footer = context.getString(R.string.text_thanks).getBytes("Cp866");
        await(() -> indexOf(RecordingPrinter.SENT.toByteArray(), footer) >= 0);
        RecordingPrinter.SENT.reset();
        Global.preferences.edit().putString("printer_encoding", "").commit();
        screen.findViewById(R.id.print_button).performClick();
        await(() -> indexOf(RecordingPrinter.SENT.toByteArray(), footer) >= 0);

        byte[] sent = RecordingPrinter.SENT.toByteArray();
        String receipt = new String(sent, "Cp866");
        assertTrue(receipt, receipt.contains("Acme Stores\n5 Main Street\n"));
        assertTrue(receipt, receipt.contains("Green tea"));
        assertTrue(receipt, receipt.contains("2 x 3.00 = 6.00\n"));
        assertTrue(receipt, receipt.contains("45.50\n"));
        assertTrue(receipt, receipt.contains("\n- - - - - - - - - - - - - - - - \n"));
        // the Cyrillic name goes out in code page 866, one byte a letter
        assertTrue(indexOf(sent, "Чай".getBytes("Cp866")) >= 0);
        assertEquals(-1, indexOf(sent, "Чай".getBytes("UTF-8")));
    }

    @Test
    public void printingWithBluetoothOffAsksToTurnItOn() {
        Global.preferences.edit().putString("printer_address", PRINTER_MAC).commit();
        Intent intent = new Intent(context, PDFRender.class);
        intent.putExtra("filePath", pdfOf("none").getAbsolutePath());
        PDFRender screen = Robolectric.buildActivity(PDFRender.class, intent).setup().get();

        screen.findViewById(R.id.print_button).performClick();
        idle();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
        assertEquals(0, RecordingPrinter.SENT.size());
    }

    @Test
    public void printerListShowsPairedDevicesAndKeepsTheChosenOne() {
        bluetoothOn(PRINTER_MAC, "66:77:88:99:AA:BB");
        Intent intent = new PrinterSelectPreference(context, null).getIntent();
        BTDeviceListView screen = Robolectric.buildActivity(BTDeviceListView.class, intent).setup().get();

        ListView list = screen.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        int position = String.valueOf(list.getAdapter().getItem(0)).contains(PRINTER_MAC) ? 0 : 1;
        assertEquals("Printer 00\n" + PRINTER_MAC, list.getAdapter().getItem(position));

        list.performItemClick(null, position, position);
        assertEquals(PRINTER_MAC, Global.preferences.getString("printer_address", null));
        assertEquals("Printer 00", Global.preferences.getString("printer_name", null));
        assertTrue(screen.isFinishing());
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++)
                if (data[i + j] != part[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ the outside world

    /** A paired printer: the bytes written to its socket are kept in SENT. */
    @Implements(BluetoothDevice.class)
    public static class RecordingPrinter extends ShadowBluetoothDevice {
        static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class); // a new one each connection
            Shadow.<ShadowBluetoothSocket>extract(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int b) {
                    SENT.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    SENT.write(b, off, len);
                }

                @Override
                public void flush() {
                }
            });
            return socket;
        }
    }
}
