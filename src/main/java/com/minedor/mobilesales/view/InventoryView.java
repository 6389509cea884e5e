/*
 * Runs a screen for editing one stock-count document for a warehouse. UpdateSQLNomen loads
 * nomenclature rows and their balances into a master list, nomenSQLArray. updateNomenList filters
 * that list by assortment, search text and open hierarchy groups into nomenArray, which the main
 * list shows. A click on a row, a search hit, a picker result or a scan selects a row and opens
 * the dialer dialog, whose result comes back through onActivityResult as VIEW_NUMBER. The sliding
 * drawer lists only the rows that count toward the document, and SaveInventory writes those same
 * rows with the title. selectedItem is a position in whichever list is active: the drawer list
 * while the drawer is open, the main list otherwise.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.HalfSlidingDrawer;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.NetwokLocationHelper;
import com.minedor.utils.PopupWait;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class InventoryView extends ActivityPanel {
    /**
     * Request codes for the activities started here. VIEW_NUMBER is also passed in directly by the
     * dialer's OK listener, so typed quantities go through the same onActivityResult branch.
     * VIEW_CLIENT_CHANGE has no case of its own in the switch, so its result only reaches the
     * superclass call.
     */
    private final static int VIEW_HIERACLY = 51523875;
    private final static int VIEW_NUMBER = 305210130;
    private final static int VIEW_CLIENT_CHANGE = 305271636;

    /**
     * Warehouses from DataBaseHelper, in spinner order. Element 0 becomes the default warehouse of
     * a new or copied document, so the list must not be empty when such a document is opened.
     */
    private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
    /**
     * Rows shown in the drawer. It is rebuilt on each drawer open from nomenSQLArray, so its
     * elements are the same objects and edits made through the drawer reach the master list.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
    /**
     * Groups the user has expanded while hierarchy control is on. Membership is tested with
     * contains and remove, so it depends on O_NOMENCLATURE equality. It is cleared whenever the
     * assortment or the settings change.
     */
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;

    private LwAdapterSlidingDrawer slidingLwAdapter;
    private NetwokLocationHelper mNetworkLocationHelper;

    /**
     * Accumulator filled by the recursive getSumForGroup. Callers must zero it first, because
     * every level of the recursion adds into this one field.
     */
    private float group_sum_number;
    /**
     * Read once at construction and read again in onSettingChange. It switches the main list
     * between a collapsible tree and a flat list.
     */
    private boolean controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
    private Tables.T_INVENTORY_TITLE inventoryTitle;
    private Spinner assortmentSpinner, warehouseSpinner;
    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
    private TextView commentView;
    /**
     * Document type 12, passed to setObject, setupHistory and the PDF descriptor. onActivityResult
     * also uses it as the maximum number of parent levels it climbs when opening the groups around
     * a found item.
     */
    private final static int nesting = 12;
    private FloatingActionsMenu floatingMenu;
    /**
     * True from UpdateSQLNomen.onPreExecute until its onPostExecute, and passed to
     * Global.executeAsyncTask with each new reload.
     */
    private boolean updaterRunning;
    /**
     * True for a new or copied document until a save succeeds. While it is true, cancelling or
     * leaving with Back deletes the photo files attached under the document id.
     */
    private boolean isNew;
    /**
     * Set when the intent carries a "copy" key. UpdateSQLNomen then takes quantities from
     * Global.copyBuffer, and it clears this flag after the first load.
     */
    private boolean copy;
    /**
     * Set by comment edits, date picks, list clicks and counting scans. While it is set on an
     * editable document, Back opens the drawer instead of leaving.
     */
    private boolean isModified;
    /**
     * True only while OnAssortmentChange runs updateNomenList, so only an assortment switch
     * scrolls the list back to the top.
     */
    private boolean assortmentChanged;
    private boolean isOnlyView;
    /**
     * Time the screen was opened. SaveInventory adds the time elapsed since then to the document's
     * N_PERIOD.
     */
    private long openDate;
    private ListView slidingLw;
    private ListView lw;
    private LwAdapter lwAdapter;
    /**
     * Visible rows backing lwAdapter. Positions passed to the click handler and stored in
     * selectedItem index this list while the drawer is closed.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    /**
     * Master list for the document. Filtering, saving, printing and searching all read it, and it
     * is replaced wholesale only in UpdateSQLNomen.onPostExecute.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    /**
     * When set, the search screen reopens after a quantity is entered for a search hit. It is set
     * only when the "dont_remove_search" preference is on.
     */
    private boolean openSearchBox;
    /**
     * Position of the highlighted row in the active list, or -1 when no row is selected. The
     * VIEW_NUMBER branch does nothing while it is -1.
     */
    private int selectedItem = -1;
    /**
     * Holds the main-list selection while the drawer is open. Drawer positions refer to a
     * different list, so the main selection is saved here and put back on close.
     */
    private int restoreSelect = -1;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Android requires window features to be requested before the content view is set, so this
        // call has to precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.inventory_view);

        super.onCreate(savedInstanceState);

        PackageManager pm = getPackageManager();
        // The scanner button is shown when manual barcode entry is on (the default) or when the
        // device has a camera with autofocus. Otherwise it keeps the visibility set in the layout.
        if (Global.preferences.getBoolean("manual_barcode", true))
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
        else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);

        Bundle extras = getIntent().getExtras();
        // An existing document arrives as a bundle under "inventoryTitle". Copy mode is signalled
        // only by the presence of the "copy" key; its value is never read.
        if (extras != null) {
            Bundle b = extras.getBundle("inventoryTitle");
            inventoryTitle = (Tables.T_INVENTORY_TITLE) DataBaseHelper.getInstance().bungleToClass(Tables.T_INVENTORY_TITLE.class, b);
            copy = extras.containsKey("copy");
        }

        commentView = (TextView) findViewById(R.id.comment);
        assortmentSpinner = (Spinner) findViewById(R.id.assort_spinner);
        slidingDrawer = (HalfSlidingDrawer) findViewById(R.id.half_drawer);
        lw = (ListView) findViewById(R.id.selection_list);
        slidingLw = (ListView) findViewById(R.id.sliding_list);
        floatingMenu = ((FloatingActionsMenu) findViewById(R.id.floating_menu));
        boolean float_pref = Global.preferences.getBoolean("show_sliding_panel", true);
        if (!float_pref) floatingMenu.setVisibility(View.GONE);

        slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpen());
        slidingDrawer.setOnDrawerCloseListener(new OnDrawerClose());

        assortmentArray = new ArrayList<>();
        nomenArray = new ArrayList<>();
        nomenSQLArray = new ArrayList<>();
        nomenSlidingArray = new ArrayList<>();
        openGroupArray = new ArrayList<>();

        // Synthetic "all groups" entry at index 0 with the literal id "NULL". updateNomenList,
        // onClickSearch and onClickSelectorHierachly treat that string as "no assortment filter".
        Tables.T_ASSORTMENT all = new Tables.T_ASSORTMENT();
        all.N_ID = "NULL";
        all.N_NAME = Global.getResourceString(R.string.node_name_all_group);

        DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);
        assortmentArray.add(0, all);
        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this, assortmentArray);
        assortmentSpinner.setAdapter(adapter);
        assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange());

        warehouseArray = new ArrayList<>();
        warehouseSpinner = (Spinner) findViewById(R.id.warehouse_spinner);
        DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);
        adapter = new ItemSpinnerAdapter(this, warehouseArray);
        warehouseSpinner.setAdapter(adapter);
        // The listener is attached from a posted runnable rather than directly. Once attached,
        // every selection reloads the nomenclature, in addition to the load that onCreate posts
        // itself.
        warehouseSpinner.post(() -> warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange()));

        lwAdapter = new LwAdapter(this, nomenArray);
        lw.setAdapter(lwAdapter);
        // Both lists share one click handler class, which tells them apart by whether the drawer
        // is open, not by which view fired.
        lw.setOnItemClickListener(new onClickListItem());

        slidingLwAdapter = new LwAdapterSlidingDrawer(this, nomenSlidingArray);
        slidingLw.setAdapter(slidingLwAdapter);
        slidingLw.setOnItemClickListener(new onClickListItem());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // An existing document opens read-only if it was already uploaded. It also opens read-only
        // if print control is on and a check number has been assigned.
        if (inventoryTitle != null) {
            if (inventoryTitle.N_UPLOAD
                    || (Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(inventoryTitle.N_CHECK_NUMBER)))
                setOnlyView();
            if (!Global.isEmpty(inventoryTitle.N_COMMENT)) commentView.setText(inventoryTitle.N_COMMENT);
        }
        // New and copied documents get a fresh random id and current dates, so a copy is saved as
        // a separate document. The network location helper is created only here and is read when
        // the document is saved.
        if (inventoryTitle == null || copy) {
            inventoryTitle = new Tables.T_INVENTORY_TITLE();
            inventoryTitle.N_ID = UUID.randomUUID().toString();
            inventoryTitle.N_DATE = System.currentTimeMillis();
            inventoryTitle.N_CREATE_DATE = System.currentTimeMillis();
            inventoryTitle.N_WAREHOUSE_ID = warehouseArray.get(0).N_ID;
            mNetworkLocationHelper = new NetwokLocationHelper(getApplicationContext());
            isNew = true;
        }
        super.setObject(nesting, inventoryTitle.N_ID);

        // The watcher is attached after an existing comment has already been put into the view, so
        // loading a stored comment does not mark the document modified.
        commentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                isModified = true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // The first nomenclature load is posted behind the list view's layout, so PopupWait can be
        // shown in front of an attached list.
        lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning));

        Button doc_date = (Button) findViewById(R.id.document_date);
        // The date button shows the document date as day.month.year. It can only be changed when
        // the "change_the_document_date" preference is on.
        doc_date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(inventoryTitle.N_DATE));

        boolean canDateEdit = Global.preferences.getBoolean("change_the_document_date", false);
        if (!canDateEdit) doc_date.setEnabled(false);

        openDate = System.currentTimeMillis();
        setupSearch();
        setupFloatActionButton();
        setupDynamicFields(Tables.T_INVENTORY_TITLE.class, inventoryTitle.N_ID, null);
        setupHistory((Tables.T_WAREHOUSE) warehouseSpinner.getSelectedItem(), nesting, inventoryTitle.N_ID);
    }

    /**
     * Disables only the assortment spinner and the comment field. Row edits, saving and cancelling
     * are blocked by separate isOnlyView checks in their handlers.
     */
    private void setOnlyView() {
        isOnlyView = true;
        assortmentSpinner.setEnabled(false);
        commentView.setEnabled(false);
    }

    /**
     * Opens the picker at the document's current date. The chosen day is combined with the current
     * time of day: picking 5 March while the clock reads 14:22:10 stores 5 March 14:22:10.
     */
    public void onClickSetDate(View view) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(inventoryTitle.N_DATE);
        ModernDatePickerDialog picker;
        picker = new ModernDatePickerDialog(InventoryView.this,
                (datePicker, year, monthOfYear, dayOfMonth) -> {
                    isModified = true;
                    Calendar now = Calendar.getInstance();
                    Calendar set = new GregorianCalendar(year, monthOfYear, dayOfMonth, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    inventoryTitle.N_DATE = set.getTimeInMillis();
                    Button doc_date = (Button) findViewById(R.id.document_date);
                    doc_date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(inventoryTitle.N_DATE));
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        picker.show();
    }

    /**
     * Saves the title and its counted rows off the UI thread. The no-argument form closes the
     * screen afterwards. The callback form, used by the print path, runs the callback instead and
     * leaves the screen open.
     */
    private class SaveInventory extends AsyncTask<Void, Void, Void> {
        private String comment = "";
        private PopupWait pw;
        private Global.Callback callback;
        /**
         * Set only when save_INVENTORY returns false. In that case onPostExecute shows an alert
         * and keeps the screen open.
         */
        private boolean failed;

        public SaveInventory() {
        }

        public SaveInventory(Global.Callback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            Global.log(R.string.log_start_save_document, false);
            super.onPreExecute();
            pw = new PopupWait(InventoryView.this);
            pw.showFrontOf(lw);
            // The comment is read here on the UI thread, before doInBackground runs, so the
            // background step never touches the view.
            comment = commentView.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SaveInventory");
            ArrayList<Tables.O_NOMENCLATURE> task = new ArrayList<>();

            // A row is saved if its count is positive, or if it has a positive balance and either
            // the preference is off or the row was explicitly changed. Example: with balance 5 and
            // count 0, an untouched row is dropped while the default preference is on; marked
            // changed, it is kept as a shortage of 5.
            boolean reset = Global.preferences.getBoolean("do_not_reset_balance", true);
            boolean has_minus = false;
            boolean has_plus = false;
            for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                if ((n.N_NUMBER > 0) || (!reset && (n.N_BALANCE > 0)) || (n.N_CHANGED && (n.N_BALANCE > 0))) {
                    task.add(n);
                    if ((n.N_NUMBER - n.N_BALANCE) < 0.00f) has_minus = true;
                    if ((n.N_NUMBER - n.N_BALANCE) > 0.00f) has_plus = true;
                }
            }
            // The description summarises all saved rows. Both directions give the shortage and
            // surplus texts joined by a space; a single direction gives that text; no difference
            // gives the without-deviation text.
            if (has_minus && has_plus)
                inventoryTitle.N_DESCRIPTION = Global.getResourceString(R.string.shortage) + " " + Global.getResourceString(R.string.surplus);
            else if (has_minus) inventoryTitle.N_DESCRIPTION = Global.getResourceString(R.string.shortage);
            else if (has_plus) inventoryTitle.N_DESCRIPTION = Global.getResourceString(R.string.surplus);
            else inventoryTitle.N_DESCRIPTION = Global.getResourceString(R.string.without_deviation);

            // When no row qualifies, nothing is written. failed stays false, and onPostExecute
            // still closes the screen or runs the callback.
            if (task.size() > 0) {
                inventoryTitle.N_COMMENT = comment;
                if (inventoryTitle.N_DATE == 0) inventoryTitle.N_DATE = System.currentTimeMillis();
                inventoryTitle.N_SAVE_DATE = System.currentTimeMillis();
                // Editing time accumulates across sessions. A stored 120000 ms plus 30000 ms spent
                // in this session saves 150000.
                inventoryTitle.N_PERIOD += System.currentTimeMillis() - openDate;
                // Clearing the upload flag marks the saved document as pending upload. onCreate
                // locks a document only while this flag is set.
                inventoryTitle.N_UPLOAD = false;
                inventoryTitle.N_WAREHOUSE_ID = ((Tables.T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_ID;
                // Coordinates come from the tracking service when location control is on and the
                // service is running, and only if both of its values are non-zero. Otherwise the
                // network helper, which exists only for new documents, supplies them and its
                // updates are stopped.
                if (Global.preferences.getBoolean("control_of_location", false) && TrackService.serviceRunning) {
                    if ((TrackService.lastLAT != 0) && (TrackService.lastLNG != 0)) {
                        inventoryTitle.N_LAT = TrackService.lastLAT;
                        inventoryTitle.N_LNG = TrackService.lastLNG;
                    }
                } else if (mNetworkLocationHelper != null) {
                    inventoryTitle.N_LAT = mNetworkLocationHelper.getLat();
                    inventoryTitle.N_LNG = mNetworkLocationHelper.getLng();
                    mNetworkLocationHelper.removeUpdates();
                }
                // The address is looked up only when a latitude exists and no address was stored
                // before, so re-saving keeps the first address. The lookup runs on this background
                // thread.
                if (inventoryTitle.N_LAT != 0 && Global.isEmpty(inventoryTitle.N_GEOADDRESS))
                    inventoryTitle.N_GEOADDRESS = Global.getAdress(inventoryTitle.N_LAT, inventoryTitle.N_LNG);
                inventoryTitle.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
                // Dynamic fields are saved only after the title and rows were written
                // successfully.
                if (DataBaseHelper.getInstance().save_INVENTORY(inventoryTitle, task)) {
                    saveDynamicFields();
                    Global.log(R.string.log_end_save_document, "INVENTORY", false);
                } else
                    failed = true;
            }
            // After a successful or empty save the document counts as stored, so a later cancel or
            // Back no longer deletes its photo files.
            if (!failed)
                isNew = false;
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pw.dismiss();
            if (failed) {
                Global.alert(InventoryView.this, R.string.log_db_error_save_data);
                return;
            }
            taskExecute();

            // Without a callback the screen closes, after a confirmation if "ask_at_closing" is on
            // (the default) and the activity is not already finishing. With a callback, only the
            // callback runs.
            if (callback == null) {
                if (Global.preferences.getBoolean("ask_at_closing", true) && !isFinishing())
                    new QuestionDialog(InventoryView.this, R.string.close_document, (d, w) -> {
                        if (w == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    }).show();
                else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            } else callback.onResult(null);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLNomen extends AsyncTask<Void, Void, Void> {
        private PopupWait pw;
        private final ArrayList<Tables.O_NOMENCLATURE> array = new ArrayList<>();
        private final HashMap<String, Tables.O_NOMENCLATURE> hm = new HashMap<>();

        @Override
        protected void onPreExecute() {
            updaterRunning = true;
            pw = new PopupWait(InventoryView.this);
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("UpdateSQLNomen");
            // Snapshots the rows that carry an entry before the reload, so a warehouse switch
            // keeps typed counts. If several rows share an id, the last one in list order wins.
            for (Tables.O_NOMENCLATURE n : nomenSQLArray) if (n.N_NUMBER > 0 || (n.N_CHANGED && n.N_BALANCE > 0))
                hm.put(n.N_ID, n);
            DataBaseHelper.getInstance().get_INVENTORY_VIEW_NOMENCLATURE(array, inventoryTitle);
            if (Global.preferences.getBoolean("option_sort_hierarchy", false))//сортировать дерево если это включено в настройках
                DataBaseHelper.getInstance().sort_HIERARCHY(array);
            // Rows stored with a zero fact are flagged as changed, so an explicit zero count
            // survives the reload and still counts as a shortage.
            for (Tables.T_INVENTORY_TABLE z : DataBaseHelper.getInstance().getZeroFactInventory(inventoryTitle)) {
                Tables.O_NOMENCLATURE n = findItemForId(z.N_NOMENID, array);
                if (n != null) n.N_CHANGED = true;
            }
            // Copy mode replaces the snapshot with the copied rows and also takes their made
            // dates. The buffer is emptied and nulled so no later load reuses it.
            if (copy && Global.copyBuffer != null) {
                hm.clear();
                for (Tables.O_NOMENCLATURE n : Global.copyBuffer) hm.put(n.N_ID, n);
                Tables.O_NOMENCLATURE n2;
                for (Tables.O_NOMENCLATURE n1 : array) {
                    n2 = hm.get(n1.N_ID);
                    if (n2 != null) {
                        n1.N_NUMBER = n2.N_NUMBER;
                        n1.N_UNIT_ID = n2.N_UNIT_ID;
                        n1.N_UNIT_NAME = n2.N_UNIT_NAME;
                        n1.N_FACTOR = n2.N_FACTOR;
                        n1.N_MADE = n2.N_MADE;
                    }
                }
                Global.copyBuffer.clear();
                Global.copyBuffer = null;
            } else for (Tables.O_NOMENCLATURE n1 : array) {
                Tables.O_NOMENCLATURE n2 = hm.get(n1.N_ID);
                if (n2 != null) {
                    n1.N_NUMBER = n2.N_NUMBER;
                    n1.N_UNIT_ID = n2.N_UNIT_ID;
                    n1.N_UNIT_NAME = n2.N_UNIT_NAME;
                    n1.N_FACTOR = n2.N_FACTOR;
                    n1.N_CHANGED = n2.N_CHANGED;
                }
            }

            //добавляем ручные строки с годностью
            HashMap<String, Tables.O_NOMENCLATURE> hm2= new HashMap<>();
            // One entry per id is collected for rows that carry a made date. Collecting first
            // avoids inserting into the array while iterating over it.
            for (Tables.O_NOMENCLATURE n : array) {
                if (n.N_MADE>0) hm2.put(n.N_ID, n);
            }

            for (String key: hm2.keySet()) {
                Tables.O_NOMENCLATURE n1 = hm2.get(key);
                if (n1!=null) {
                    // Each dated row gets an undated twin with count 0 right after it. That keeps
                    // a line free for counting another batch: [A dated, B] becomes [A dated, A
                    // undated, B].
                    Tables.O_NOMENCLATURE n2 = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().copyObject(n1);
                    n2.N_NUMBER = 0;
                    n2.N_MADE = 0;
                    int index = array.indexOf(n1);
                    if (index<array.size()-1) array.add(index+1, n2);
                    else array.add(n2);
                }
            }


            // Pruning order matters: zero balances are removed first (only if that preference is
            // on), then empty groups are removed from the result.
            if (Global.preferences.getBoolean("do_not_show_zero_balances", false))
                Global.clearZeroBalance(array);
            Global.deleteEmptyGroup(array);
            Global.testNomenFactor(array);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pw.dismiss();

            // The new list is swapped in on the UI thread, so the adapters never see a half-built
            // list from the background thread.
            hm.clear();
            nomenSQLArray.clear();
            nomenSQLArray.addAll(array);

            // After a copy the document counts as modified, and the drawer opens to show the
            // copied rows. copy is cleared so later warehouse reloads behave normally.
            if (copy) {
                isModified = true;
                slidingDrawer.open();
                copy = false;
            }
            updateNomenList();
            updaterRunning = false;
        }
    }

    /**
     * Drawer rows show name, counted amount, balance and their difference, all converted to the
     * row's chosen unit.
     */
    private class LwAdapterSlidingDrawer extends ArrayAdapter<Tables.O_NOMENCLATURE> {
        private float largeFontSize;
        private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

        public LwAdapterSlidingDrawer(Context context, ArrayList<Tables.O_NOMENCLATURE> object) {
            super(context, 0, object);
            updateSettings();
        }

        public void updateSettings() {
            // The stored font size is converted to dp and reduced by 1. A result below 10 falls
            // back to 16.
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value", InventoryView.this.getResources().getDimension(R.dimen.upper_text))) - 1;
            if (largeFontSize < 10) largeFontSize = 16;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Tables.O_NOMENCLATURE nomen = getItem(position);

            InventoryView.ViewHolderSlidingDriwer viewHolder;
            if (convertView == null) {
                viewHolder = new InventoryView.ViewHolderSlidingDriwer();
                convertView = View.inflate(getContext(), R.layout.inventory_selection_list_item_slider, null);
                viewHolder.nomenName = (TextView) convertView.findViewById(R.id.item_slider_name);
                viewHolder.nomenFact = (TextView) convertView.findViewById(R.id.item_slider_fact);
                viewHolder.nomenStock = (TextView) convertView.findViewById(R.id.item_slider_stock);
                viewHolder.nomenDiff = (TextView) convertView.findViewById(R.id.item_slider_diff);
                viewHolder.commentView = (TextView) convertView.findViewById(R.id.comment_view);
                convertView.setTag(viewHolder);
            } else viewHolder = (InventoryView.ViewHolderSlidingDriwer) convertView.getTag();

            String name = nomen.N_NAME;
            // A dated row appends its made date as day.month.two-digit year. The unit shown is the
            // basic unit when the factor is 1, otherwise the chosen unit.
            if (nomen.N_MADE > 0) name += " " + simpleDateFormat.format(nomen.N_MADE);
            if (nomen.N_FACTOR == 1)
                viewHolder.nomenName.setText(name + " (" + nomen.N_BASIC_UNIT_NAME + ")");
            else
                viewHolder.nomenName.setText(name + " (" + nomen.N_UNIT_NAME + ")");

            viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.nomenName.setTextSize(largeFontSize);
            // Counts are kept in basic units and divided by the factor for display. A count of 24
            // with factor 12 shows 2.
            viewHolder.nomenFact.setText(Global.sumFormat(nomen.N_NUMBER / nomen.N_FACTOR));
            viewHolder.nomenStock.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
            // The difference is counted minus balance in the shown unit. A count of 3 against a
            // balance of 5 with factor 1 shows -2 in red; positive shows green, zero black.
            float diff = (nomen.N_NUMBER - nomen.N_BALANCE) / nomen.N_FACTOR;
            viewHolder.nomenDiff.setText(Global.sumFormat(diff));
            if (diff < 0) viewHolder.nomenDiff.setTextColor(Color.RED);
            else if (diff > 0) viewHolder.nomenDiff.setTextColor(Color.GREEN);
            else viewHolder.nomenDiff.setTextColor(Color.BLACK);
            // Stored colours have no alpha channel. OR-ing in 0xFF000000 makes them opaque, and
            // zero or negative means no custom colour.
            if (nomen.N_BG_COLOR > 0) viewHolder.nomenName.setBackgroundColor(0xFF000000 | nomen.N_BG_COLOR);
            else viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);
            if (nomen.N_TEXT_COLOR > 0) viewHolder.nomenName.setTextColor(0xFF000000 | nomen.N_TEXT_COLOR);
            else viewHolder.nomenName.setTextColor(Color.BLACK);
            if (Global.isEmpty(nomen.N_COMMENT)) viewHolder.commentView.setVisibility(View.GONE);
            else {
                viewHolder.commentView.setVisibility(View.VISIBLE);
                viewHolder.commentView.setText(nomen.N_COMMENT);
            }
            // Rows are recycled, so the highlight must be cleared explicitly on every other
            // position.
            if (selectedItem != -1 && position == selectedItem) {
                convertView.setBackgroundColor(0xFFAAAEFE);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }
    }

    public static class ViewHolderSlidingDriwer {
        TextView nomenName;
        TextView nomenFact;
        TextView nomenStock;
        TextView nomenDiff;
        TextView commentView;
    }

    /**
     * Main list rows for groups and items. Preference fields are snapshots. updateSettings
     * refreshes every one except codeInTitle, which is read only when the adapter is built.
     */
    private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {
        private boolean barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
        private boolean codeInTitle = Global.isCodeInTitle();
        private boolean hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
        private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        private float largeFontSize;
        private float smallFontSize;

        public LwAdapter(Context context, ArrayList<Tables.O_NOMENCLATURE> object) {
            super(context, 0, object);
            updateSettings();
        }

        public void updateSettings() {
            barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
            hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value", InventoryView.this.getResources().getDimension(R.dimen.upper_text)));
            if (largeFontSize < 10) largeFontSize = 16;
            // Characteristic text is drawn 3 units smaller than the name.
            smallFontSize = largeFontSize - 3;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Tables.O_NOMENCLATURE nomen = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.inventory_selection_list_item, null);
                viewHolder.nomenLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
                viewHolder.nomenNumberLayout = (LinearLayout) convertView.findViewById(R.id.item_number_layout);
                viewHolder.nomenName = (TextView) convertView.findViewById(R.id.item_name);
                viewHolder.unitName = (TextView) convertView.findViewById(R.id.basic_unit);
                viewHolder.nomenFact = (TextView) convertView.findViewById(R.id.number_fact);
                viewHolder.nomenStock = (TextView) convertView.findViewById(R.id.number_stock);
                viewHolder.madeDate = (TextView) convertView.findViewById(R.id.made_date);
                viewHolder.characteristicView = (TextView) convertView.findViewById(R.id.characteristic);
                viewHolder.commentView = (TextView) convertView.findViewById(R.id.comment_view);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            String name = Global.getNomenName(nomen, codeInTitle);
            // The barcode is appended only to item rows that have one, and only when the
            // "barcode_title" preference is on.
            if (barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)) name += " " + nomen.N_BARCODE;

            if (Global.isEmpty(mFilter))
                viewHolder.nomenName.setText(name);
            else {
                SpannableString str = new SpannableString(name);
                // Only the first case-insensitive occurrence of the whole filter is highlighted.
                // With fragment search, "milk 1l" matches "Milk UHT 1l" but highlights nothing,
                // because the exact phrase never appears.
                int pos = name.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
                if (pos != -1) {
                    str.setSpan(new ForegroundColorSpan(Color.BLUE), pos, pos + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.nomenName.setText(str);
            }
            if (Global.isEmpty(nomen.N_CHARACTER_NAME)) viewHolder.characteristicView.setVisibility(View.GONE);
            else {
                viewHolder.characteristicView.setVisibility(View.VISIBLE);
                viewHolder.characteristicView.setText(nomen.N_CHARACTER_NAME);
            }

            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.characteristicView.setTextSize(smallFontSize);
            // Views are reused between group and item rows, so every property one branch changes
            // is set again by the other branch.
            viewHolder.nomenName.setMinLines(1);

            if (nomen.N_ISGROUP) {
                viewHolder.commentView.setVisibility(View.GONE);
                viewHolder.nomenName.setTypeface(null, Typeface.BOLD);
                if (nomen.N_BG_COLOR > 0) viewHolder.nomenName.setBackgroundColor(0xFF000000 | nomen.N_BG_COLOR);
                else viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);
                if (nomen.N_TEXT_COLOR > 0) viewHolder.nomenName.setTextColor(0xFF000000 | nomen.N_TEXT_COLOR);
                else viewHolder.nomenName.setTextColor(Color.WHITE);
                viewHolder.unitName.setText("");
                if (controlHierarchy) {
                    viewHolder.nomenName.setMinLines(2);
                    // The group total is the sum of its descendants' counts in their chosen units.
                    // It is computed for each bind, which makes every scroll rescan the master
                    // list.
                    group_sum_number = 0;
                    if (hierarchyGroupAmount) {
                        getSumForGroup(nomen);
                        viewHolder.nomenFact.setText(Global.sumFormat(group_sum_number));
                    } else {
                        viewHolder.nomenFact.setText("");
                    }
                    viewHolder.nomenName.setSingleLine(false);
                    viewHolder.nomenName.setMinLines(2);
                    viewHolder.nomenFact.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenFact.setTextColor(Color.WHITE);
                    // The background shows the group's state: expanded, inside an expanded parent,
                    // or closed.
                    if (isGroupOpen(nomen)) convertView.setBackgroundColor(Global.getOpenGroupColor());
                    else if (isParentOpen(nomen)) convertView.setBackgroundColor(Global.getOpenChildColor());
                    else convertView.setBackgroundColor(Global.getClosedGroupColor());
                } else {
                    // In flat mode a group row is a plain header with no unit or quantity area.
                    viewHolder.unitName.setVisibility(View.GONE);
                    viewHolder.nomenNumberLayout.setVisibility(View.GONE);
                    viewHolder.nomenName.setSingleLine(true);
                    viewHolder.nomenName.setMinLines(1);
                    convertView.setBackgroundColor(Global.getOpenGroupColor());
                }
            } else {
                viewHolder.unitName.setVisibility(View.VISIBLE);

                viewHolder.nomenNumberLayout.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.nomenName.setTypeface(null, Typeface.NORMAL);
                viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                viewHolder.nomenName.setSingleLine(false);
                viewHolder.nomenName.setMinLines(2);
                viewHolder.nomenName.setMaxLines(3);
                if (nomen.N_BG_COLOR > 0) viewHolder.nomenName.setBackgroundColor(0xFF000000 | nomen.N_BG_COLOR);
                else viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);
                if (nomen.N_TEXT_COLOR > 0) viewHolder.nomenName.setTextColor(0xFF000000 | nomen.N_TEXT_COLOR);
                else viewHolder.nomenName.setTextColor(Color.BLACK);
                // The counted value is drawn bold with a yellow glow when it is non-zero, or when
                // it was explicitly set with a positive balance. Those are two of the three
                // conditions SaveInventory uses to keep a row.
                if (nomen.N_NUMBER == 0 && (!nomen.N_CHANGED || nomen.N_BALANCE <= 0)) {
                    viewHolder.nomenFact.setTypeface(null, Typeface.NORMAL);
                    viewHolder.nomenFact.setShadowLayer(0, 0, 0, 0);
                } else {
                    viewHolder.nomenFact.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenFact.setShadowLayer(3, 0, 0, Color.YELLOW);
                }
                // A bold unit name marks a row counted in a non-basic unit.
                if (nomen.N_FACTOR == 1) {
                    viewHolder.unitName.setText(nomen.N_BASIC_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.unitName.setText(nomen.N_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.BOLD);
                }
                if (nomen.N_MADE > 0) {
                    viewHolder.madeDate.setVisibility(View.VISIBLE);
                    viewHolder.madeDate.setText(simpleDateFormat.format(nomen.N_MADE));
                } else viewHolder.madeDate.setVisibility(View.GONE);
                if (Global.isEmpty(nomen.N_COMMENT)) viewHolder.commentView.setVisibility(View.GONE);
                else {
                    viewHolder.commentView.setVisibility(View.VISIBLE);
                    viewHolder.commentView.setText(nomen.N_COMMENT);
                }
                viewHolder.nomenFact.setTextColor(Color.BLACK);
                viewHolder.nomenFact.setText(Global.sumFormat(nomen.N_NUMBER / nomen.N_FACTOR));
                viewHolder.nomenStock.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
                if (selectedItem != -1 && position == selectedItem) convertView.setBackgroundColor(0xFFAAAEFE);
                else convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }

    }

    public static class ViewHolder {
        LinearLayout nomenLayout;
        LinearLayout nomenNumberLayout;
        TextView nomenName;
        TextView madeDate;
        TextView unitName;
        TextView nomenFact;
        TextView nomenStock;
        TextView characteristicView;
        TextView commentView;
    }

    /**
     * Removes parent and every open descendant, so reopening a group shows its subgroups
     * collapsed. The recursive call shrinks openGroupArray, which is why the index restarts
     * afterwards.
     */
    private void closeOpenGrops(Tables.O_NOMENCLATURE parent) {
        ArrayList<Tables.O_NOMENCLATURE> task = new ArrayList<>();
        for (int i = 0; i < openGroupArray.size(); i++) {
            Tables.O_NOMENCLATURE o_nomenclature = openGroupArray.get(i);
            if (o_nomenclature.N_PARENTID != null && o_nomenclature.N_PARENTID.equals(parent.N_ID)) {
                task.add(o_nomenclature);
                closeOpenGrops(o_nomenclature);
                i = 0;
            }
        }
        for (Tables.O_NOMENCLATURE n : task) openGroupArray.remove(n);
        openGroupArray.remove(parent);
    }

    /**
     * Adds each descendant item's count divided by its factor into group_sum_number, recursing
     * through subgroups. Children holding 24 at factor 12 and 3 at factor 1 add 2 + 3 = 5. Each
     * level rescans the whole master list.
     */
    private void getSumForGroup(Tables.O_NOMENCLATURE parent) {
        for (Tables.O_NOMENCLATURE o_nomenclature : nomenSQLArray) {
            if (o_nomenclature.N_PARENTID != null && o_nomenclature.N_PARENTID.equals(parent.N_ID)) {
                if (o_nomenclature.N_ISGROUP) {
                    getSumForGroup(o_nomenclature);
                } else {
                    group_sum_number += o_nomenclature.N_NUMBER / o_nomenclature.N_FACTOR;
                }
            }
        }
    }

    /**
     * True when the row's direct parent is an expanded group. Ancestors further up are not checked
     * here.
     */
    private boolean openGroupContains(Tables.O_NOMENCLATURE nomenclature) {
        for (Tables.O_NOMENCLATURE o_nomenclature : openGroupArray) {
            if (nomenclature.N_PARENTID != null && nomenclature.N_PARENTID.equals(o_nomenclature.N_ID))
                return true;
        }
        return false;
    }

    private boolean isGroupOpen(Tables.O_NOMENCLATURE nomenclature) {
        return openGroupArray.contains(nomenclature);
    }

    /**
     * Same parent test as openGroupContains, with the comparison called on the open group's id.
     */
    private boolean isParentOpen(Tables.O_NOMENCLATURE nomenclature) {
        for (Tables.O_NOMENCLATURE o_nomenclature : openGroupArray)
            if (o_nomenclature.N_ID.equals(nomenclature.N_PARENTID)) return true;
        return false;
    }

    /**
     * Rebuilds nomenArray from the master list. Rows pass the search filter first, then the
     * assortment filter, then, in hierarchy mode, the collapse rules. Only the main adapter is
     * notified.
     */
    @Override
    protected void updateNomenList() {
        nomenArray.clear();
        if (nomenSQLArray.size() == 0) {
            lwAdapter.notifyDataSetChanged();
            return;
        }

        // The "NULL" id of the synthetic first assortment disables assortment filtering.
        String assortmentID = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        boolean all = assortmentID.equals("NULL");
        boolean search_fragments = Global.preferences.getBoolean("search_fragments", true);
        boolean codeInTitle = Global.isCodeInTitle();

        for (Tables.O_NOMENCLATURE n : nomenSQLArray) {

                if (mFilter != null && !mFilter.isEmpty()) {
                    // While a filter is active, groups are skipped and the result is a flat list
                    // of matching items.
                    if (n.N_ISGROUP) continue;
                    String name = Global.getNomenName(n, codeInTitle);
                    // Fragment mode splits the filter on spaces and keeps a row only if every word
                    // occurs in its name plus barcode. "red 0.5" matches "Red wine 0.5l" even
                    // though the words are not adjacent.
                    if (search_fragments) {
                        String barcode = n.N_BARCODE != null ? (" " + n.N_BARCODE) : "";
                        String src = (name + barcode).toLowerCase();
                        int hit = 0;
                        String[] query = mFilter.toLowerCase().split(" ");
                        for (String str : query) if (src.contains(str)) hit++;
                        if (hit == 0 || hit != query.length)
                            continue;
                    } else {
                        // Plain mode keeps a row if the whole filter occurs in its name or in its
                        // barcode.
                        String barcode = n.N_BARCODE != null ? n.N_BARCODE : "";
                        if (!name.toLowerCase().contains(mFilter.toLowerCase()) && !barcode.toLowerCase().contains(mFilter.toLowerCase()))
                            continue;
                    }
                }
                if (all || (assortmentID.equals(n.N_ASSORTMENTID))) nomenArray.add(n);
        }

        // Rows whose parent is a real id (neither null nor the string "null" in any case) are
        // hidden unless that parent is expanded. The first row is always kept, and nothing is
        // hidden while a filter is active.
        if (controlHierarchy && nomenArray.size() > 0) {
            ArrayList<Tables.O_NOMENCLATURE> removeTask = new ArrayList<>();
            Tables.O_NOMENCLATURE hide = nomenArray.get(0);
            for (Tables.O_NOMENCLATURE n : nomenArray)
                if (n.N_PARENTID != null && !n.N_PARENTID.equalsIgnoreCase("null") && !n.equals(hide) && !openGroupContains(n) && Global.isEmpty(mFilter))
                    removeTask.add(n);
            for (Tables.O_NOMENCLATURE o_nomenclature : removeTask) nomenArray.remove(o_nomenclature);
        }
        lwAdapter.notifyDataSetChanged();
        // Scrolls to the top only after an assortment switch with nothing selected, so ordinary
        // refreshes keep the scroll position.
        if (selectedItem==-1 && nomenArray.size()>0 && assortmentChanged) lw.setSelection(0);
    }

    private class OnDrawerOpen implements HalfSlidingDrawer.OnDrawerOpenListener {
        @Override
        public void onDrawerOpened() {
            // The main selection is saved and cleared, since drawer positions index
            // nomenSlidingArray.
            restoreSelect = selectedItem;
            selectedItem = -1;
            nomenSlidingArray.clear();
            // Uses the same inclusion rule as SaveInventory and openPDFView, so the drawer
            // previews exactly the rows that would be saved.
            boolean reset = Global.preferences.getBoolean("do_not_reset_balance", true);
            for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                if ((n.N_NUMBER > 0 )
                        || (!reset && (n.N_BALANCE > 0))
                        || (n.N_CHANGED && (n.N_BALANCE > 0)))  nomenSlidingArray.add(n);
            }
            InventoryView.this.slidingLwAdapter.notifyDataSetChanged();
            // The floating menu is hidden while the drawer is open. On close it returns only if
            // the "show_sliding_panel" preference allows it.
            InventoryView.this.floatingMenu.setVisibility(View.GONE);
        }
    }

    private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {
        @Override
        public void onDrawerClosed() {
            selectedItem = restoreSelect;
            InventoryView.this.lwAdapter.notifyDataSetChanged();
            boolean float_pref = Global.preferences.getBoolean("show_sliding_panel", true);
            if (float_pref) InventoryView.this.floatingMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles clicks from both lists. Clicking a group toggles it; clicking an item selects it and
     * opens the dialer with that item's data.
     */
    private class onClickListItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            isModified = true;
            // An open header is closed first through its own click handler. The document is marked
            // modified even when the click only toggles a group.
            if (headerView.getVisibility() == View.VISIBLE) onClickButtonHeader(null);
                Tables.O_NOMENCLATURE nomen;
                Bundle params = new Bundle();

                if (!slidingDrawer.isOpened()) {
                    nomen = nomenArray.get(position);
                    // Clicking a group toggles it only in hierarchy mode. Every group click clears
                    // the selection, because the rebuilt list shifts positions.
                    if (nomen.N_ISGROUP) {
                        if (controlHierarchy) {
                            if (isGroupOpen(nomen)) closeOpenGrops(nomen);
                            else openGroupArray.add(nomen);
                        }
                        selectedItem = -1;
                        updateNomenList();
                        return;
                    }

                    Global.selectConvertView(selectedItem, position, lw, false);
                        selectedItem = position;
                    if (isOnlyView) {
                        Global.showToast(R.string.toast_is_only_view);
                        return;
                    }
                    // An uncounted row is prefilled with its balance before the dialer opens. The
                    // row itself is changed, so cancelling the dialer leaves the balance as its
                    // count.
                    if (nomen.N_NUMBER == 0) nomen.N_NUMBER = nomen.N_BALANCE;
                    params.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(nomen));
                    params.putInt("editType", 4);//редактировать остаток
                } else {
                    // Drawer positions are bounds-checked because the drawer list can shrink under
                    // the view, for example when a zero entry removes a row.
                    if ((position >= nomenSlidingArray.size()) || (position < 0)) return;

                    nomen = nomenSlidingArray.get(position);
                    Global.selectConvertView(selectedItem, position, slidingLw, false);
                        selectedItem = position;
                    if (isOnlyView) {
                        Global.showToast(R.string.toast_is_only_view);
                        return;
                    }
                    if (nomen.N_NUMBER == 0) nomen.N_NUMBER = nomen.N_BALANCE;
                    params.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(nomen));
                    params.putInt("editType", 3);//редактировать корректировку
                }

                // The dialer opens only if it is not already showing. Its OK result is routed into
                // onActivityResult as VIEW_NUMBER, and cancelling refreshes both lists to show the
                // prefilled count.
                if (selectedItem != -1 && !dialerDialog.isShowing()) {
                    dialerDialog.setBundle(params);
                    dialerDialog.setOnCancelListener(dialog -> {
                        lwAdapter.notifyDataSetChanged();
                        slidingLwAdapter.notifyDataSetChanged();
                    });
                    dialerDialog.setOnOklistener(intent -> InventoryView.this.onActivityResult(VIEW_NUMBER, Activity.RESULT_OK, intent));
                    dialerDialog.prepare(InventoryView.this, () -> dialerDialog.show());
                }
            }
        }

    /**
     * A scanned code is wrapped in an intent and handed to onActivityResult under the barcode
     * request code, so scans take the same path as barcode results.
     */
    @Override
    protected void onQRCodeAccepter(String barcode) {
        super.onQRCodeAccepter(barcode);
        Intent intent = new Intent();
        Bundle params = new Bundle();
        params.putString("barcode", barcode);
        intent.putExtras(params);
        onActivityResult(556930356, Activity.RESULT_OK, intent);
    }

    /**
     * Returns the first row with the id in master-list order. When dated and undated twins exist,
     * this is whichever comes first.
     */
    private Tables.O_NOMENCLATURE findItemForId(String N_ID) {
        for (Tables.O_NOMENCLATURE n: nomenSQLArray) if (n.N_ID.equals(N_ID)) return n;
        return null;
    }

    private Tables.O_NOMENCLATURE findItemForId(String N_ID, ArrayList<Tables.O_NOMENCLATURE> array) {
        for (Tables.O_NOMENCLATURE n: array) if (n.N_ID.equals(N_ID)) return n;
        return null;
    }

    /**
     * True when more than one row shares the id, which happens only when made-date twins exist.
     */
    private boolean hasDoubles (String N_ID) {
        int i=0;
        for (Tables.O_NOMENCLATURE n: nomenSQLArray) if (n.N_ID.equals(N_ID)) i++;
        return (i>1);
    }

    @Override
    protected void onDestroy() {
        // The helper exists only for new documents, and its updates may still be running if the
        // screen closes without saving.
        if (mNetworkLocationHelper != null)
            mNetworkLocationHelper.removeUpdates();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Tables.O_NOMENCLATURE n = null;
        String N_ID;
        switch (requestCode) {
            // The picker returns an id. The row is looked up in the visible list first, because a
            // collapsed tree may hide it.
            case VIEW_HIERACLY: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bun = intent.getExtras();
                    N_ID = bun.getString("N_ID");
                    int position = -1;
                        for (Tables.O_NOMENCLATURE n1 : nomenArray) if (TextUtils.equals(n1.N_ID, N_ID)) {
                            position = nomenArray.indexOf(n1);
                            break;
                        }

                    // In hierarchy mode a hidden row's ancestors are opened by walking up parent
                    // ids. An item in G2 under G1 opens G2, then G1. The counter stops after 12
                    // steps even if a parent id is never found.
                    if (controlHierarchy && position==-1) {//быть может задана иерархия, попробуем открыть все группы в которых лежит этот элемент
                        int counter = nesting;

                        for (Tables.O_NOMENCLATURE n1 : nomenSQLArray) {
                            if (TextUtils.equals(n1.N_ID, N_ID)) {
                                n = n1;
                                N_ID = n.N_PARENTID;
                                while (N_ID!=null && !N_ID.equals("null") && counter>0) {
                                    counter--;
                                    for (Tables.O_NOMENCLATURE n2 : nomenSQLArray) {
                                        if (n2.N_ISGROUP && N_ID.equals(n2.N_ID)) {
                                            N_ID = n2.N_PARENTID;
                                            if (!openGroupArray.contains(n2)) openGroupArray.add(n2);
                                            if (N_ID == null) break;
                                        }
                                    }
                                }
                                // The visible list is rebuilt with the newly opened groups before
                                // the row's position is looked up again.
                                updateNomenList();
                                position = nomenArray.indexOf(n1);
                                break;
                            }
                        }
                    }
                    // Selecting the found row and calling the click handler directly opens the
                    // dialer for it, as if the user had tapped it.
                    if (position != -1) {
                        Global.selectConvertView(selectedItem, position, lw, true);
                                selectedItem = position;
                        new onClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                }
                break;
            }
            // Search results come back under this code. The lookup and ancestor opening work as in
            // the picker branch.
            case 769: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bun = intent.getExtras();
                    N_ID = bun.getString("N_ID");
                    int position = -1;
                        for (Tables.O_NOMENCLATURE n1 : nomenArray)
                            if (TextUtils.equals(n1.N_ID, N_ID)) {
                                position = nomenArray.indexOf(n1);
                                break;
                            }

                    if (controlHierarchy && position==-1) {//быть может задана иерархия, попробуем открыть все группы в которых лежит этот элемент
                        int counter = nesting;

                        for (Tables.O_NOMENCLATURE n1 : nomenSQLArray) {
                            if (TextUtils.equals(n1.N_ID, N_ID)) {
                                n = n1;
                                N_ID = n.N_PARENTID;
                                while (N_ID!=null && !N_ID.equals("null") && counter>0) {
                                    counter--;
                                    for (Tables.O_NOMENCLATURE n2 : nomenSQLArray) {
                                        if (n2.N_ISGROUP && N_ID.equals(n2.N_ID)) {
                                            N_ID = n2.N_PARENTID;
                                            if (!openGroupArray.contains(n2)) openGroupArray.add(n2);
                                            if (N_ID == null) break;
                                        }
                                    }
                                }
                                updateNomenList();
                                position = nomenArray.indexOf(n1);
                                break;
                            }
                        }
                    }

                    if (position != -1) {
                        Global.selectConvertView(selectedItem, position, lw, true);
                                selectedItem = position;
                        // Reopening the search is armed only for a confirmed hit. Cancelling the
                        // search clears it.
                        if (Global.preferences.getBoolean("dont_remove_search", false))
                            openSearchBox = true;
                        new onClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                } else openSearchBox = false;
                break;
            }
            case (VIEW_NUMBER): {
                // The entered values belong to the row at selectedItem in whichever list is
                // active. Without a selection the result is ignored.
                if (resultCode == Activity.RESULT_OK && selectedItem != -1) {
                    float num = intent.getExtras().getFloat("storecheckFloat");
                    String unitId = intent.getExtras().getString("N_UNIT_ID");
                    String unitName = intent.getExtras().getString("N_UNIT_NAME");
                    float factor = intent.getExtras().getFloat("N_FACTOR");
                    long made = intent.getExtras().getLong("N_MADE");
                    String comment = intent.getExtras().getString("N_COMMENT");

                    if (slidingDrawer.isOpened()) n = nomenSlidingArray.get(selectedItem);
                    else n = nomenArray.get(selectedItem);

                    n.N_NUMBER = num;
                    n.N_UNIT_ID = unitId;
                    n.N_UNIT_NAME = unitName;
                    n.N_FACTOR = factor;
                    n.N_COMMENT = comment;

                    // Marking the row changed keeps an entered zero as an explicit count for
                    // saving and display.
                    n.N_CHANGED = true;

                    if (!slidingDrawer.isOpened()) {
                        // When an undated row first gets a made date, a copy is inserted after it
                        // in both lists with count 0. N_MADE is assigned only later, so the copy
                        // stays undated and remains available for another batch.
                        if (n.N_MADE==0 && made>0) {
                            Tables.O_NOMENCLATURE n2 = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().copyObject(n);
                            n2.N_NUMBER = 0;
                            if (selectedItem<nomenArray.size()-1) nomenArray.add(selectedItem+1, n2);
                            else nomenArray.add(n2);

                            int index = nomenSQLArray.indexOf(n);
                            if (index<nomenSQLArray.size()-1) nomenSQLArray.add(index + 1, n2);
                            else nomenSQLArray.add(n2);
                        }
                        else if (n.N_MADE>0 && made==0) {
                            if (hasDoubles(n.N_ID)) {
                                nomenArray.remove(n);
                                nomenSQLArray.remove(n);

                                Tables.O_NOMENCLATURE n2 = findItemForId(n.N_ID);
                                if (n2!=null) {
                                    n2.N_NUMBER = n.N_NUMBER;
                                    n2.N_UNIT_ID = n.N_UNIT_ID;
                                    n2.N_UNIT_NAME = n.N_UNIT_NAME;
                                }
                            }
                        }
                    } else {
                        //проверим на ноль количество у только что импрорированной =корректировка
                        if (n.N_NUMBER == 0 && n.N_CHANGED && n.N_BALANCE > 0) {
                            n.N_CHANGED = false;
                            nomenSlidingArray.remove(n);
                        }
                    }

                    // The new made date is applied last because the twin logic above compares the
                    // old date with the new one.
                    n.N_MADE = made;
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                }
                if (openSearchBox) onClickSearch(null);
                break;
            }
            case 556930356: {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bun = intent.getExtras();
                    String barcode = bun.getString("barcode");
                    int position = -1;
                        // Barcodes must match exactly. The first match in the visible list wins,
                        // and if none is visible the ancestors of the first master-list match are
                        // opened.
                        for (Tables.O_NOMENCLATURE n1 : nomenArray)
                            if (TextUtils.equals(n1.N_BARCODE, barcode)) {
                                n = n1;
                                position = nomenArray.indexOf(n);
                                break;
                            }

                    if (controlHierarchy && position==-1) {//быть может задана иерархия, попробуем открыть все группы в которых лежит этот элемент
                        int counter = nesting;

                        for (Tables.O_NOMENCLATURE n1 : nomenSQLArray) {
                            if (TextUtils.equals(n1.N_BARCODE, barcode)) {
                                n = n1;
                                N_ID = n.N_PARENTID;
                                while (N_ID!=null && !N_ID.equals("null") && counter>0) {
                                    counter--;
                                    for (Tables.O_NOMENCLATURE n2 : nomenSQLArray) {
                                        if (n2.N_ISGROUP && N_ID.equals(n2.N_ID)) {
                                            N_ID = n2.N_PARENTID;
                                            if (!openGroupArray.contains(n2)) openGroupArray.add(n2);
                                            if (N_ID == null) break;
                                        }
                                    }
                                }
                                updateNomenList();
                                position = nomenArray.indexOf(n1);
                                break;
                            }
                        }
                    }

                    if (position != -1) {
                        selectedItem = position;
                        lwAdapter.notifyDataSetChanged();

                        // Unless the keyboard-on-scan preference is on, each scan adds 1 to the
                        // stored count in basic units. Three scans of an uncounted row give 3.
                        if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
                            n.N_NUMBER++;
                            isModified = true;
                        }
                        // The scroll is posted so it runs after the adapter refresh. With the
                        // preference on, the dialer opens instead of the count being incremented.
                        lw.post(() -> {
                            lw.requestFocusFromTouch();
                            lw.setSelection(selectedItem);
                            if (Global.preferences.getBoolean("show_number_keyboard_on_scan", false))
                                new onClickListItem().onItemClick(null, null, selectedItem, 0);
                        });
                    } else
                        Global.showToast(R.string.toast_not_found);
                }
                break;
            }
        }
        // The superclass sees every result, including codes handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }



    /**
     * Hands rows to the picker through Global.copyBuffer. Flat mode passes the visible list;
     * hierarchy mode passes the current assortment's master rows, including groups that the
     * visible list may hide.
     */
    public void onClickSelectorHierachly(View v) {
        String assortmentID = ((Tables.T_ASSORTMENT)assortmentSpinner.getSelectedItem()).N_ID;
        Global.copyBuffer = new ArrayList<>();
        if (!controlHierarchy) Global.copyBuffer.addAll(nomenArray);
        else {
            for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                if ("NULL".equals(assortmentID) || (assortmentID.equals(n.N_ASSORTMENTID)))
                    Global.copyBuffer.add(n);
            }
            Global.deleteEmptyGroup(Global.copyBuffer);
        }
        startActivityForResult(new Intent(this,HierachlyView.class), VIEW_HIERACLY);//ВИД - списка продукции
    }

    public void onClickSelectorBarCode(View v) {
        // Manual entry searches the master list within the current assortment; otherwise the
        // camera scanner starts. Either way the result ends up in the barcode branch of
        // onActivityResult.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String assortmentID = ((Tables.T_ASSORTMENT)assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(this, nomenSQLArray, assortmentID);
        } else Global.startBarCodeSearch(this);
    }

    public void onClickButtonSave(View v) {
        if (isOnlyView) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }

        // Required dynamic fields are checked before the save starts. A failed check returns
        // without saving.
        if (!checkRequiredDynamic()) return;

        Global.executeAsyncTask(new SaveInventory(), false);
    }

    public void onClickButtonCancel(View v) {
        // The confirmed cancel on a never-saved document deletes photo files attached under its
        // id. A read-only document closes without asking.
        if (!isOnlyView) new QuestionDialog(this, R.string.alert_dialog_cancel_order, (d, w) -> {
            if (w == DialogInterface.BUTTON_POSITIVE) {
                if (isNew) DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(inventoryTitle.N_ID);
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }).show();
        else {
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);}
    }

    public void onClickChangeClient(View v) {
        new QuestionDialog(this, R.string.text_change_client, (d, w) -> {
            if (w == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(InventoryView.this, RouteView.class);
                i.putExtra("select_mode", true);
                startActivityForResult(i, VIEW_CLIENT_CHANGE);
            }
        }).show();
    }

    /**
     * Fills SearchView's shared static list with the current assortment's items, leaving out
     * groups, sorted by name. The chosen id returns under request code 769.
     */
    public void onClickSearch(View v) {
        boolean barcode_title = Global.preferences.getBoolean("barcode_title", false);
        boolean codeInTitle = Global.isCodeInTitle();
        String assortmentID = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        SearchView.O_SEARCH_ITEM item;
        SearchView.array = new ArrayList<>();
        for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
            if (n.N_ISGROUP) continue;
            String preAddB = "";
            String name = Global.getNomenName(n, codeInTitle);
            if(barcode_title && !Global.isEmpty(n.N_BARCODE)) preAddB= (" " + n.N_BARCODE);
            item = new SearchView.O_SEARCH_ITEM(n.N_ID, name + preAddB, "");
            item.N_BG_COLOR = n.N_BG_COLOR;
            item.N_TEXT_COLOR = n.N_TEXT_COLOR;
            if (!assortmentID.equals("NULL") && !assortmentID.equals(n.N_ASSORTMENTID)) continue;
            SearchView.array.add(item);
        }
        Collections.sort(SearchView.array, (arg0, arg1) -> arg0.N_NAME.compareTo(arg1.N_NAME));
        Intent i = new Intent(InventoryView.this, SearchView.class);
        i.putExtra("image_id", R.drawable.ic_search_nomen);
        startActivityForResult(i, 769);//ВИД - поиск
    }

    /**
     * Collapses all groups and rereads the hierarchy preference before rebuilding. Only the main
     * adapter's settings are refreshed.
     */
    @Override
    protected void onSettingChange() {
        openGroupArray.clear();
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        lwAdapter.updateSettings();
        updateNomenList();
    }

    /**
     * With print control on and no check number yet, printing is confirmed first. Confirming locks
     * editing, assigns a check number from the current time, and saves with a callback that opens
     * the PDF instead of closing. Once that number is stored, the document reopens read-only.
     */
    public void onClickPDFView(View pdf) {
        if (Global.preferences.getBoolean("control_check_print", false)
                && Global.isEmpty(inventoryTitle.N_CHECK_NUMBER)) new QuestionDialog(this, R.string.dialog_print_warning, (d, w) -> {
            if (w == DialogInterface.BUTTON_POSITIVE) {
                setOnlyView();
                if (!isNew && !Global.isEmpty(inventoryTitle.N_CHECK_NUMBER)) openPDFView();
                else {
                    inventoryTitle.N_CHECK_NUMBER = Global.getCheckNumber(System.currentTimeMillis(), 0);
                    Global.executeAsyncTask(new SaveInventory(o -> openPDFView()), false);
                }
            }
        }).show();
        else openPDFView();
    }

    private void openPDFView() {
        // The print buffer uses the same inclusion rule as saving, so the PDF lists the rows that
        // are stored.
        Global.copyBuffer = new ArrayList<>();
        boolean reset = Global.preferences.getBoolean("do_not_reset_balance", true);
        for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
            if ((n.N_NUMBER > 0) || (!reset && (n.N_BALANCE > 0)) || (n.N_CHANGED && (n.N_BALANCE > 0)))
                Global.copyBuffer.add(n);
        }

        Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
        document.N_ID = inventoryTitle.N_ID;
        document.N_DOCUMENT_TYPE = nesting;
        document.N_DATE = inventoryTitle.N_DATE;
        document.N_PARENTNAME = ((Tables.T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_NAME;
        document.N_COMMENT = commentView.getText().toString();

        // PDFRender is used from Lollipop on, the level that added Android's PdfRenderer; older
        // devices use PDFViewer.
        Intent intent = new Intent(InventoryView.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PDFRender.class : PDFViewer.class);
        Bundle params = new Bundle();
        params.putBundle("document", DataBaseHelper.getInstance().classToBungle(document));
        intent.putExtras(params);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on an edited, editable document opens the drawer to show the counted rows and
            // consumes the key instead of leaving.
            if (isModified && !isOnlyView) {
                slidingDrawer.animateOpen();
                return true;
            } else {
                // Leaving a never-saved document deletes photo files attached under its id.
                if (inventoryTitle != null && isNew)
                    DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(inventoryTitle.N_ID);
                finish();
                this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onHistorySelected(final ArrayList<Tables.O_NOMENCLATURE> array) {
        // Copies history counts onto every non-group row with the same id, dated twins included.
        // QueryExecutor receives this step at construction and the list rebuild through execute.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                for (Tables.O_NOMENCLATURE n1 : array) {
                    for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                        if (n.N_ISGROUP) continue;
                        if (TextUtils.equals(n.N_ID, n1.N_ID)) {
                            n.N_NUMBER = n1.N_NUMBER;
                        }
                    }
                }
            }
        };

        QueryExecutor query = new QueryExecutor(getWindow().getDecorView(), callback);
        query.execute(new Runnable() {
            @Override
            public void run() {
                updateNomenList();
            }
        });
    }

    private class OnAssortmentChange implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long id) {
            // Clears the selection and collapses all groups because positions and tree contents
            // change with the assortment. assortmentChanged is set only around the rebuild, so the
            // list scrolls to the top.
            selectedItem = -1;
            openGroupArray.clear();
            assortmentChanged=true;
            updateNomenList();
            assortmentChanged=false;
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    private class OnWarehouseChange implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

            Tables.T_WAREHOUSE item = warehouseArray.get(position);
            if (item == null) return;
            // The title takes the new warehouse id before the reload, so the title passed to the
            // database carries that id.
            inventoryTitle.N_WAREHOUSE_ID = item.N_ID;

            // A warehouse tied to an assortment selects it, which triggers OnAssortmentChange.
            // Otherwise, if any warehouse is tied to an assortment, the selection goes back to
            // "all groups".
            if (!Global.isEmpty(item.N_ASSORTMENTID)) {
                for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                    if (item.N_ASSORTMENTID.equals(assortment.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(assortment));
                        break;
                    }
                }
            } else {//один склад - одна номенклатура
                for (Tables.T_WAREHOUSE warehouse : warehouseArray) {
                    if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                        for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                            if ("NULL".equals(assortment.N_ID)) {
                                assortmentSpinner.setSelection(assortmentArray.indexOf(assortment));
                                break;
                            }
                        }
                    }
                }
            }

            // Balances depend on the warehouse, so the rows are reloaded. Counts already entered
            // are carried over by id in UpdateSQLNomen.
            lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning));
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

}
