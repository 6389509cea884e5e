/*
 * Runs the screen where a return document for one client address is created or edited. onCreate
 * reads the client, the address and any existing return title from the intent, fills the spinners
 * for assortment, basis, reason, contract, warehouse and price type, and starts UpdateSQLNomen to
 * load every nomenclature row into nomenSQLArray. updateNomenList filters that master list into
 * nomenArray for the main list, and the sliding drawer lists only rows with a positive quantity.
 * Quantities arrive from the dialer, search, hierarchy picker or barcode results, all routed
 * through onActivityResult, and totalSumReturn recomputes the sums. SaveReturn copies the screen
 * state into returnTitle and stores it with the rows that have a positive quantity.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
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
import android.text.Spannable;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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

/**
 * Depends on state it does not declare, such as isModified, isOnlyView, mFilter, slidingDrawer,
 * headerView and dialerDialog, which come from the ActivityPanel base. These flags are read and
 * written throughout this class.
 */
public class ReturnView extends ActivityPanel {


    /**
     * Request code for the quantity dialer's result. The dialer's OK listener calls
     * onActivityResult directly with this code, so the dialer result is handled in the same switch
     * as real activity results.
     */
    private static final int VIEW_NUMBER = 305210130;
    /**
     * Request code used when RouteView is started in select mode to pick a different client.
     */
    private static final int VIEW_CLIENT_CHANGE = 305271636;
    /**
     * Request code for the result of HierachlyView. The selected row id is then looked up the same
     * way as a search result.
     */
    private static final int VIEW_HIERACLY = 51523875;


    private TextView clientName, clientAddress, clientObject, totalSumText, totalSumSlidingText, commentView;
    private LinearLayout totalSumHolder, totalSumSlidingHolder;


    private ListView lw, slidingLw;
    /**
     * nomenSQLArray is the master list loaded from the database. nomenArray is the filtered subset
     * bound to the main list, nomenSlidingArray holds the rows with a positive quantity for the
     * drawer, and openGroupArray holds the group rows that are expanded. All of them hold the same
     * row objects, so changing a row's quantity through one list changes it in every other list.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenArray, nomenSlidingArray, nomenSQLArray, openGroupArray;
    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
    private ArrayList<Tables.O_DEBTS_SPINNER> basisArray;
    private ArrayList<Tables.T_RETURN_REASON> reasonArray;
    private ArrayList<Tables.T_CONTRACT> contractArray;
    private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
    private Spinner assortmentSpinner, basisSpinner, reasonSpinner, contractSpinner, warehouseSpinner, priceNameSpinner;
    private LwAdapter lwAdapter;
    private LwAdapterSlidingDrawer slidingLwAdapter;
    private Tables.T_RETURN_TITLE returnTitle;
    private Tables.O_CLIENT parent;
    private Tables.O_ADDRESS address;
    private ItemSpinnerAdapter assortmentAdapter, basisAdapter, contractAdapter;
    /**
     * selectedItem indexes whichever list is visible: nomenArray normally, or nomenSlidingArray
     * while the drawer is open. -1 means nothing is selected. restoreSelect keeps the main-list
     * index while the drawer is open.
     */
    private int selectedItem, restoreSelect;
    /**
     * Pseudo-assortment with id "BASE". It is appended to the assortment spinner only while the
     * chosen basis is an order, and updateNomenList then shows only rows with a basis quantity.
     */
    private Tables.T_ASSORTMENT basisAssortment;
    /**
     * Basis id passed in the intent. When it is non-null, every reload in UpdateSQLNomen runs
     * OnBasisChange again so that order quantities and prices are re-applied to the freshly loaded
     * rows.
     */
    private String baseId;

    /**
     * timeShipmentDate is in epoch milliseconds, and 0 means "by default". openDate marks when the
     * screen was opened; SaveReturn adds the time elapsed since then to N_PERIOD.
     */
    private long timeShipmentDate, openDate;
    /**
     * disableWithoutBasis requires a basis before saving. updaterRunning is true while
     * UpdateSQLNomen runs. controlHierarchy switches the main list to a collapsible group tree.
     * isNew marks a document that has not been saved yet. assortmentChanged is set only while
     * OnAssortmentChange rebuilds the list. copy means the document is being created from
     * Global.copyBuffer.
     */
    private boolean openSearchBox, disableWithoutBasis, updaterRunning, controlHierarchy, isNew, assortmentChanged, copy;
    private NetwokLocationHelper mNetworkLocationHelper;
    private FloatingActionsMenu floatingMenu;
    private ImageButton clientChangeButton;
    /**
     * Accumulator filled by getSumForGroup. The adapter resets it to 0 before each group is
     * summed, because the recursion only adds to it.
     */
    private float group_sum_number;

    /**
     * Builds the whole screen. It exits early if a store check is required but missing, or if the
     * client or address did not arrive in the intent. Existing returns restore their header
     * selections, while new or copied ones get a fresh id. The row list is loaded asynchronously
     * at the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both selection indexes start at -1, meaning no row is selected.
        selectedItem = restoreSelect = -1;

        // The window feature has to be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.return_view);
        // The base class is initialised only after the content view is set.
        super.onCreate(savedInstanceState);

        // Both preferences are read once here. controlHierarchy is re-read in onSettingChange.
        disableWithoutBasis = Global.preferences.getBoolean("disable_returns_without_base", false);
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);

        PackageManager manager = getPackageManager();
        // The scanner button is shown whenever manual barcode entry is on, which is the default.
        // Otherwise it is shown only if the device has a camera with autofocus.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
        } else if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
        }

        // The address, client and title travel as nested bundles and are turned back into table
        // objects. A missing "returnTitle" bundle means a new document is being created.
        Bundle bundle = getIntent().getExtras();
        address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle.getBundle("address"));
        parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, bundle.getBundle("parent"));
        returnTitle = (Tables.T_RETURN_TITLE) DataBaseHelper.getInstance().bungleToClass(Tables.T_RETURN_TITLE.class, bundle.getBundle("returnTitle"));
        baseId = bundle.getString("baseId");
        // Only the presence of the "copy" key matters; its value is never read.
        copy = bundle.containsKey("copy");

        setClassToBundle(address);

        // Applies to new returns only: with store-check control on, the screen closes unless the
        // address already has a store check for today.
        if (returnTitle == null) {
            if (Global.preferences.getBoolean("control_of_store_check", false)) {
                if (!DataBaseHelper.getInstance().perDayHaveStorececk(address.N_ID, Calendar.getInstance().getTimeInMillis())) {
                    Global.showToast(R.string.toast_storecheck_nofound);
                    finish();
                    return;
                }
            }
        }

        // Without a client or an address the screen cannot work, so it logs the error and closes.
        if (parent == null || address == null) {
            Global.log(R.string.log_error_bundle, true);
            finish();
            return;
        } else {

            clientName = (TextView) findViewById(R.id.return_view_client_name);
            clientAddress = (TextView) findViewById(R.id.return_view_client_address);
            clientObject = (TextView) findViewById(R.id.return_view_client_object);
            totalSumText = (TextView) findViewById(R.id.total_sum);
            totalSumHolder = (LinearLayout) findViewById(R.id.total_holder);
            totalSumSlidingText = (TextView) findViewById(R.id.total_sum_sliding);
            totalSumSlidingHolder = (LinearLayout) findViewById(R.id.total_sum_sliding_holder);
            LinearLayout secondSpinnerHolder = (LinearLayout) findViewById(R.id.second_spinner_holder);

            // Uses the price types allowed for this address. If none are allowed, it falls back to
            // the price types with a limit.
            priceNameArray = new ArrayList<>();
            DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, address.N_ID, null);
            if (priceNameArray.isEmpty()) {
                DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);
            }
            priceNameSpinner = (Spinner) findViewById(R.id.price_name_spinner);
            ItemSpinnerAdapter priceSpinnerAdapter = new ItemSpinnerAdapter(this, priceNameArray);
            priceNameSpinner.setAdapter(priceSpinnerAdapter);
            // The listener is registered in a posted runnable, so the setSelection calls made
            // later in onCreate happen before it exists and do not trigger a reload or mark the
            // document modified.
            priceNameSpinner.post(() -> priceNameSpinner.setOnItemSelectedListener(new OnPriceChange()));
            if (!Global.isReturnPriceEnabled())
                priceNameSpinner.setVisibility(View.GONE);

            commentView = (TextView) findViewById(R.id.return_view_comment);
            clientChangeButton = (ImageButton) findViewById(R.id.return_view_client_change_button);
            // The client change button must be looked up before setClientInfo and before
            // setOnlyView, which hides it.
            setClientInfo();


            assortmentSpinner = (Spinner) findViewById(R.id.return_view_assort_spinner);
            basisSpinner = (Spinner) findViewById(R.id.return_view_basis_spinner);
            contractSpinner = (Spinner) findViewById(R.id.contract_spinner);
            reasonSpinner = (Spinner) findViewById(R.id.return_view_reason_spinner);

            slidingDrawer = (HalfSlidingDrawer) findViewById(R.id.half_drawer);
            lw = (ListView) findViewById(R.id.return_view_selection_list);
            slidingLw = (ListView) findViewById(R.id.return_view_sliding_list);
            floatingMenu = (FloatingActionsMenu) findViewById(R.id.floating_menu);

            // The floating menu is hidden here and shown again by OnDrawerClose only if the same
            // preference is on.
            if (!Global.preferences.getBoolean("show_sliding_panel", true))
                floatingMenu.setVisibility(View.GONE);

            // Opening the drawer rebuilds the list of rows with a positive quantity; closing it
            // restores the main-list selection.
            slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpen());
            slidingDrawer.setOnDrawerCloseListener(new OnDrawerClose());
            assortmentArray = new ArrayList<>();
            basisArray = new ArrayList<>();
            reasonArray = new ArrayList<>();

            nomenArray = new ArrayList<>();
            nomenSQLArray = new ArrayList<>();
            nomenSlidingArray = new ArrayList<>();
            openGroupArray = new ArrayList<>();
            contractArray = new ArrayList<>();

            if (!Global.isEmpty(address.N_PRIORITY)) {
                Tables.T_ASSORTMENT priority = new Tables.T_ASSORTMENT();
                priority.N_ID = "PRIORITY";
                priority.N_NAME = Global.getResourceString(R.string.node_name_priority);
            }

            // Pseudo-assortment "NULL" means all groups. It is inserted first, so it becomes the
            // default unless the address names a default assortment.
            Tables.T_ASSORTMENT all_group = new Tables.T_ASSORTMENT();
            all_group.N_ID = "NULL";
            all_group.N_NAME = Global.getResourceString(R.string.node_name_all_group);

            DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);
            assortmentArray.add(0, all_group);
            // Moves the address's default assortment to the front, pushing "all groups" to the
            // second slot. The loop breaks right after changing the list, so iteration never
            // continues over a modified list.
            if (!Global.isEmpty(address.N_DEFAULT_ASSORTMENT))
                for (Tables.T_ASSORTMENT a : assortmentArray) {
                    if (address.N_DEFAULT_ASSORTMENT.equals(a.N_ID)) {
                        assortmentArray.remove(a);
                        assortmentArray.add(0, a);
                        break;
                    }
                }
            // Created once and added to or removed from assortmentArray by reference in
            // OnBasisChange, so contains checks use this same instance.
            basisAssortment = new Tables.T_ASSORTMENT();
            basisAssortment.N_ID = "BASE";
            basisAssortment.N_NAME = Global.getResourceString(R.string.print_text_basis);

            assortmentAdapter = new ItemSpinnerAdapter(this, assortmentArray);
            assortmentSpinner.setAdapter(assortmentAdapter);
            // Attached directly rather than posted. If it fires before the rows are loaded,
            // updateNomenList finds nomenSQLArray empty and only refreshes the adapter.
            assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange());

            // The basis choices are debts of the client's parent id. SaveReturn later takes the
            // basis number and base id from the selected entry.
            DataBaseHelper.getInstance().get_DEBTS_FOR_SPINNER(basisArray, parent.N_PARENTID);
            basisAdapter = new ItemSpinnerAdapter(this, basisArray);
            basisSpinner.setAdapter(basisAdapter);
            // Posted, like the price listener, so the basis restored from an existing title below
            // does not start OnBasisChange during setup.
            basisSpinner.post(() -> basisSpinner.setOnItemSelectedListener(new OnBasisChange()));

            warehouseArray = new ArrayList<>();
            warehouseSpinner = (Spinner) findViewById(R.id.warehouse_spinner);
            DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);

            ItemSpinnerAdapter warehouseAdapter = new ItemSpinnerAdapter(this, warehouseArray);
            warehouseSpinner.setAdapter(warehouseAdapter);
            warehouseSpinner.post(() -> warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange()));

            // With a single warehouse there is nothing to choose, so its spinner is hidden.
            if (warehouseArray.size() == 1)
                warehouseSpinner.setVisibility(View.GONE);

            // The second spinner row is hidden only when both the warehouse and the price spinners
            // are hidden.
            secondSpinnerHolder.setVisibility((warehouseSpinner.getVisibility() == View.GONE && priceNameSpinner.getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);

            // The contract list is reloaded for the new client in the client-change branch of
            // onActivityResult.
            DataBaseHelper.getInstance().get_CONTRACT(parent.N_PARENTID, contractArray);
            contractAdapter = new ItemSpinnerAdapter(this, contractArray);
            contractSpinner.setAdapter(contractAdapter);
            // Changing the contract only marks the document as modified; the contract id is read
            // from the spinner when saving.
            contractSpinner.post(() -> contractSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    isModified = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            }));

            // With one reason per return (the default), the header spinner holds the reasons, with
            // an "ALL" entry meaning no reason at the top. Otherwise the spinner is hidden, and
            // the adapters show a reason on each row instead.
            if (Global.preferences.getBoolean("one_reason_return", true)) {
                DataBaseHelper.getInstance().get_RETURN_REASON(reasonArray);
                Tables.T_RETURN_REASON reason = new Tables.T_RETURN_REASON();
                reason.N_ID = "ALL";
                reason.N_NAME = Global.getResourceString(R.string.text_no_reason);
                reasonArray.add(0, reason);

                ItemSpinnerAdapter spinnerAdapter = new ItemSpinnerAdapter(this, reasonArray);
                reasonSpinner.setAdapter(spinnerAdapter);
                reasonSpinner.post(() -> reasonSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        isModified = true;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                }));
            } else {
                // The hidden reason spinner gets weight 1 with match-parent size in its layout
                // row.
                reasonSpinner.setVisibility(View.GONE);
                LinearLayout.LayoutParams layParamReason = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                reasonSpinner.setLayoutParams(layParamReason);
            }


            // The main list adapter is bound to nomenArray, so updateNomenList changes what it
            // shows by refilling that same list.
            lwAdapter = new LwAdapter(this, nomenArray);
            lw.setAdapter(lwAdapter);
            lw.setOnItemClickListener(new onClickListItem());

            // Both lists use one click listener class. It decides which list was clicked from
            // whether the drawer is open.
            slidingLwAdapter = new LwAdapterSlidingDrawer(this, nomenSlidingArray);
            slidingLw.setAdapter(slidingLwAdapter);
            slidingLw.setOnItemClickListener(new onClickListItem());


            // Keeps the soft keyboard closed when the screen opens, even though the comment field
            // is editable.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Tables.T_CONTRACT current_contract = null;
            // An existing return becomes read-only if it was uploaded, approved, or already has a
            // printed check number while print control is on.
            if (returnTitle != null) {
                if (returnTitle.N_UPLOAD || returnTitle.N_APPROVED ||
                        (Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(returnTitle.N_CHECK_NUMBER))) {
                    setOnlyView();
                }
                // Finds the saved basis first by base id, then by matching the debt id against the
                // stored basis number.
                Tables.O_DEBTS_SPINNER base = null;
                if (!Global.isEmpty(returnTitle.N_BASE_ID)) {
                    for (Tables.O_DEBTS_SPINNER item : basisArray) {
                        if (TextUtils.equals(item.N_BASE_ID, returnTitle.N_BASE_ID)) {
                            base = item;
                            break;
                        }
                    }
                }
                // The second search is the fallback for titles that have no base id, or whose base
                // id is not in the debt list.
                if (base == null) {
                    for (Tables.O_DEBTS_SPINNER item : basisArray) {
                        if (TextUtils.equals(item.N_ID, returnTitle.N_BASIS_NUMBER)) {
                            base = item;
                            break;
                        }
                    }
                }
                // If neither search matches, the basis spinner keeps its first entry.
                if (base != null)
                    basisSpinner.setSelection(basisArray.indexOf(base));

                // There is no break, so if several reasons share the id the last one wins. Without
                // a match the spinner stays on "ALL".
                for (Tables.T_RETURN_REASON a : reasonArray) {
                    if (TextUtils.equals(a.N_ID, returnTitle.N_REASON_ID))
                        reasonSpinner.setSelection(reasonArray.indexOf(a));
                }
                if (!Global.isEmpty(returnTitle.N_COMMENT)) {
                    commentView.setText(returnTitle.N_COMMENT);
                }

                // The assignment inside the test restores the shipment date into the field. The
                // button text changes only when the date is non-zero.
                if ((timeShipmentDate = returnTitle.N_SHIPMENT_DATE) != 0) {
                    Button set_shipment_date = (Button) findViewById(R.id.shipment_date);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
                    set_shipment_date.setText(sdf.format(timeShipmentDate));
                }
                // Restores the saved warehouse. If none matches, the first warehouse stays
                // selected.
                for (Tables.T_WAREHOUSE a : warehouseArray)
                    if (a.N_ID.equals(returnTitle.N_WAREHOUSE_ID)) {
                        warehouseSpinner.setSelection(warehouseArray.indexOf(a));
                        break;
                    }

                // current_contract tracks the restored contract so that setDefaultPrice can fall
                // back to its price type.
                for (Tables.T_CONTRACT contract : contractArray) {
                    if (contract.N_ID.equals(returnTitle.N_CONTRACTID)) {
                        contractSpinner.setSelection(contractArray.indexOf(contract));
                        current_contract = contract;
                        break;
                    }
                }

            }
            // New and copied returns get a fresh id and fresh dates, so a copy is saved as a
            // separate document. The base id always comes from the intent extra.
            if (returnTitle == null || copy) {
                isNew = true;
                returnTitle = new Tables.T_RETURN_TITLE();
                // The random UUID is also the attachment id used for photos, dynamic fields and
                // history.
                returnTitle.N_ID = UUID.randomUUID().toString();
                returnTitle.N_DATE = System.currentTimeMillis();
                returnTitle.N_CREATE_DATE = System.currentTimeMillis();
                returnTitle.N_BASE_ID = baseId;
                // New documents default to the first contract for the price lookup, matching the
                // spinner's initial position.
                if (contractArray.size() > 0)
                    current_contract = contractArray.get(0);
                if (copy && !Global.isEmpty(returnTitle.N_WAREHOUSE_ID)) {
                    for (Tables.T_WAREHOUSE item : warehouseArray) {
                        if (TextUtils.equals(returnTitle.N_WAREHOUSE_ID, item.N_ID)) {
                            warehouseSpinner.setSelection(warehouseArray.indexOf(item));
                            break;
                        }
                    }
                } else {
                    returnTitle.N_WAREHOUSE_ID = warehouseArray.get(0).N_ID;
                }
                // Network location is started only for new documents. SaveReturn reads it when the
                // tracking service is not used.
                mNetworkLocationHelper = new NetwokLocationHelper(getApplicationContext());
                // This only warns the user; the save itself is blocked in onClickButtonSave.
                if (disableWithoutBasis && ("ALL".equals(baseId) || baseId == null))
                    Global.showToast(R.string.toast_disable_return_without_basis);
            }
            // When the title points to a base, that base is selected in the basis spinner, and the
            // order it refers to supplies the title's price type.
            if (returnTitle.N_BASE_ID != null) {
                boolean find = false;
                String baseId = returnTitle.N_BASE_ID;
                for (Tables.O_DEBTS_SPINNER spinner : basisArray) {
                    if (!Global.isEmpty(spinner.N_BASE_ID) && spinner.N_BASE_ID.equals(baseId)) {
                        find = true;
                        basisSpinner.setSelection(basisArray.indexOf(spinner));
                        break;
                    }
                }
                // Looking up the order also decides whether a synthetic basis entry is needed
                // below.
                Tables.T_ORDER_TITLE order = DataBaseHelper.getInstance().get_ORDER_TITLE(baseId);
                if (order != null)
                    returnTitle.N_PRICEID = order.N_PRICEID;

                // An order with no debt entry is added to the top of the basis list as a synthetic
                // entry. It is named by its order number, or by the "new" text when the order has
                // no number.
                if (!find && order != null) {
                    Tables.O_DEBTS_SPINNER spinner = new Tables.O_DEBTS_SPINNER();
                    spinner.N_BASE_ID = baseId;
                    spinner.N_ID = Global.isEmpty(order.N_BB_NUMBER) ? getString(R.string.text_new) : order.N_BB_NUMBER;
                    spinner.N_NAME = getString(R.string.order_name) + " №" + spinner.N_ID;
                    basisArray.add(0, spinner);
                    basisAdapter.notifyDataSetChanged();
                }
            }

            // Decides the title's price type from the title, the contract or the address; see
            // setDefaultPrice.
            setDefaultPrice(current_contract);

            // Registers this document with the base panel under type code 2, the same code used
            // for the PDF document and for setupHistory.
            super.setObject(2, returnTitle.N_ID);
            if (address != null)
                super.setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));

            // Any edit of the header comment marks the document as modified, which makes the back
            // key open the drawer instead of closing the screen.
            commentView.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    isModified = true;
                }

            });

            // The first row load is posted, so it starts after the list has been laid out and the
            // wait popup can be shown in front of it.
            lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning));

            // Shows the document date. It can be edited only when the preference allows changing
            // it.
            Button document_date = (Button) findViewById(R.id.document_date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            document_date.setText(sdf.format(returnTitle.N_DATE));
            if (!Global.preferences.getBoolean("change_the_document_date", false))
                document_date.setEnabled(false);
            // Starts the timer whose elapsed time SaveReturn adds to N_PERIOD.
            openDate = System.currentTimeMillis();

            // These setup calls need returnTitle.N_ID and the address to be final, so they come
            // after the title has been created or restored.
            setupSearch();
            setupFloatActionButton();
            setupDynamicFields(Tables.T_RETURN_TITLE.class, returnTitle.N_ID, address.N_ID);
            setupHistory(address, 2, returnTitle.N_ID);

        }
    }

    /**
     * Puts the screen into read-only mode. isOnlyView blocks saving and row editing elsewhere, and
     * the header controls listed here are disabled.
     */
    private void setOnlyView() {
        isOnlyView = true;
        basisSpinner.setEnabled(false);
        reasonSpinner.setEnabled(false);
        assortmentSpinner.setEnabled(false);
        commentView.setEnabled(false);
        clientChangeButton.setVisibility(View.GONE);
        contractSpinner.setEnabled(false);
        priceNameSpinner.setEnabled(false);
    }


    /**
     * Fills the client header. The object line joins object, client type, logistic id and contact
     * with spaces: object "Shop" with client type "A" and no other values gives "Shop A ".
     */
    private void setClientInfo() {
        clientName.setText(parent.N_NAME);
        clientAddress.setText(Global.isEmpty(address.N_ADDRESS) ? Global.getResourceString(R.string.text_address_empty) : address.N_ADDRESS);
        // A missing object becomes an empty string, so the later concatenation never starts with
        // the text "null".
        String object_text = Global.isEmpty(address.N_OBJECT) ? "" : address.N_OBJECT;
        if (!Global.isEmpty(address.N_CLIENTTYPEID))
            object_text += " " + address.N_CLIENTTYPEID;
        if (!Global.isEmpty(address.N_LOGISTICID))
            object_text += " " + address.N_LOGISTICID;
        object_text += " " + (Global.isEmpty(address.N_CONTACT) ? "" : address.N_CONTACT);
        clientObject.setText(object_text);
    }


    /**
     * Caches the child views of a main-list row so getView can find them without searching the
     * layout again.
     */
    public static class ViewHolder {
        LinearLayout nomenLayout, nomenNumberLayout, priceHolder, reasonHolder, bottomHolder;
        TextView nomenNumber, nomenName, unitName, reasonView, basisNumber, balanceView, priceView, commentView, typeView, characteristicView;
    }

    /**
     * Caches the child views of a drawer row, used by LwAdapterSlidingDrawer.
     */
    public static class ViewHolderSlidingDriwer {
        LinearLayout nomenLayout;
        TextView nomenNumber, nomenName, reasonView, priceView, sumView, commentView, typeView, characteristicView;
    }


    /**
     * Collapses group g by removing it and every open descendant from openGroupArray, recursing
     * through child groups.
     */
    private void closeOpenGrops(Tables.O_NOMENCLATURE g) {
        ArrayList<Tables.O_NOMENCLATURE> trash_array = new ArrayList<>();
        for (int i = 0, size = openGroupArray.size(); i < size; i++) {
            Tables.O_NOMENCLATURE currentNomen = openGroupArray.get(i);
            if (currentNomen.N_PARENTID != null && currentNomen.N_PARENTID.equals(g.N_ID)) {
                trash_array.add(currentNomen);
                closeOpenGrops(currentNomen);
                // The recursive call can remove entries from openGroupArray, so the size is
                // refreshed and the index reset before scanning continues.
                size = openGroupArray.size();
                i = 0;
            }
        }
        // Children collected during the scan are removed after the loop, so the scan never removes
        // entries from the list it is walking.
        for (Tables.O_NOMENCLATURE n : trash_array)
            openGroupArray.remove(n);
        openGroupArray.remove(g);
    }

    /**
     * Adds the displayed quantity of every non-group descendant of g into group_sum_number,
     * recursing into subgroups. The caller has to reset the field to 0 first.
     */
    private void getSumForGroup(Tables.O_NOMENCLATURE g) {
        for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
            if (n.N_PARENTID != null && n.N_PARENTID.equals(g.N_ID)) {
                if (n.N_ISGROUP)
                    getSumForGroup(n);
                else {
                    // Converts base units into the row's unit: a row holding 12 base units with
                    // factor 6 adds 2.
                    group_sum_number += n.N_NUMBER / n.N_FACTOR;
                }
            }
        }
    }


    /**
     * True when the row's direct parent is an open group. updateNomenList uses this to hide rows
     * under collapsed groups.
     */
    private boolean openGroupContains(Tables.O_NOMENCLATURE noment) {
        for (Tables.O_NOMENCLATURE item : openGroupArray) {
            if (noment.N_PARENTID != null && noment.N_PARENTID.equals(item.N_ID))
                return true;
        }
        return false;
    }

    /**
     * Uses the list's equals-based contains, so the row has to match an entry in openGroupArray.
     */
    private boolean isGroupOpen(Tables.O_NOMENCLATURE nom) {
        return openGroupArray.contains(nom);
    }

    /**
     * Tests by id whether nom's parent is expanded. The adapter uses it to colour child groups
     * differently from closed ones.
     */
    private boolean isParentOpen(Tables.O_NOMENCLATURE nom) {
        for (Tables.O_NOMENCLATURE item : openGroupArray)
            if (item.N_ID.equals(nom.N_PARENTID))
                return true;
        return false;
    }


    /**
     * Rebuilds nomenArray from nomenSQLArray for the current assortment, warehouse, search filter
     * and hierarchy state, then refreshes the main adapter. Callers reset selectedItem or
     * openGroupArray first when those should change.
     */
    @Override
    protected void updateNomenList() {
        nomenArray.clear();
        // Nothing is loaded yet, so the list is cleared and the method stops before reading the
        // spinners.
        if (nomenSQLArray.size() == 0) {
            lwAdapter.notifyDataSetChanged();
            return;
        }
        // The assortment id can be a real id or one of the pseudo ids: "BASE" (basis rows), "NULL"
        // (all), "PRIORITY" or "LAST".
        String assortiment = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        String warehouseId = ((Tables.T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_ID;
        final boolean isBase = assortiment.equals("BASE");
        final boolean isNull = assortiment.equals("NULL");
        final boolean isPriority = assortiment.equals("PRIORITY");
        final boolean isLast = assortiment.equals("LAST");
        // When rows are bound to a warehouse, non-group rows of other warehouses are skipped;
        // groups always pass this test.
        final boolean bindWarehouse = Global.preferences.getBoolean("bind_nomenclature_warehouse", false);
        final boolean split = Global.preferences.getBoolean("search_fragments", true);
        final boolean code_in_title = Global.isCodeInTitle();
        for (Tables.O_NOMENCLATURE noment : nomenSQLArray) {
            if (bindWarehouse && !noment.N_ISGROUP && !TextUtils.equals(warehouseId, noment.N_WAREHOUSE_ID)) {
                continue;
            }
            // While a search filter is set, group rows are dropped and each remaining row has to
            // match the filter.
            if (mFilter != null && !mFilter.isEmpty()) {
                if (noment.N_ISGROUP)
                    continue;
                String nomenName = Global.getNomenName(noment, code_in_title);
                // In split mode the filter "milk 1l" keeps "Milk UHT 1L" but drops "Milk 0.5L".
                // The found == 0 test only matters when split yields no words, which would
                // otherwise let every row through.
                if (split) {
                    // every word of the filter must be found in the name or barcode
                    String searchText = (nomenName + (noment.N_BARCODE != null ? " " + noment.N_BARCODE : "")).toLowerCase();
                    String[] words = mFilter.toLowerCase().split(" ");
                    int found = 0;
                    for (String word : words) {
                        if (searchText.contains(word))
                            found++;
                    }
                    if (found == 0 || found != words.length)
                        continue;
                } else {
                    // Without splitting, the whole filter has to occur in the name or in the
                    // barcode; a missing barcode counts as empty.
                    String barcode = noment.N_BARCODE != null ? noment.N_BARCODE : "";
                    if (!nomenName.toLowerCase().contains(mFilter.toLowerCase())
                            && !barcode.toLowerCase().contains(mFilter.toLowerCase()))
                        continue;
                }
            }
            // PRIORITY keeps non-group rows that are in the top list or whose id occurs in the
            // address's priority string. BASE keeps rows with a basis quantity, plus groups.
            // Otherwise a row stays for NULL or LAST, or when its assortment id matches.
            if (isPriority) {
                if (!noment.N_ISGROUP && (noment.N_TOP_LIST || (address.N_PRIORITY != null && address.N_PRIORITY.contains(noment.N_ID))))
                    nomenArray.add(noment);
            } else if (isBase && (noment.N_STORECHECK > 0 || noment.N_ISGROUP))
                nomenArray.add(noment);
            else if (isNull || assortiment.equals(noment.N_ASSORTMENTID) || isLast)
                nomenArray.add(noment);
        }
        if (isPriority && nomenArray.size() == 0) {
            int i = -1;
            for (Tables.T_ASSORTMENT s : assortmentArray) {
                if (!isNull)
                    continue;
                i = assortmentArray.indexOf(s);
                break;
            }
            if (i != -1)
                assortmentSpinner.setSelection(i);
        }
        // In hierarchy mode, rows whose parent group is not open are removed, which leaves a
        // collapsed tree. Top-level rows (parent null or "null") and the first row stay, and
        // nothing is removed while a filter is typed.
        if (controlHierarchy && !isPriority && !isBase && nomenArray.size() > 0) {
            ArrayList<Tables.O_NOMENCLATURE> trash = new ArrayList<>();
            Tables.O_NOMENCLATURE first = nomenArray.get(0);
            for (Tables.O_NOMENCLATURE item : nomenArray) {
                // The parent id can be the literal text "null"; that is treated the same as no
                // parent.
                if (item.N_PARENTID != null && !item.N_PARENTID.equalsIgnoreCase("null")) {
                    if (!item.equals(first) && !openGroupContains(item) && Global.isEmpty(mFilter)) {
                        trash.add(item);
                    }
                }
            }
            for (Tables.O_NOMENCLATURE item : trash) {
                nomenArray.remove(item);
            }
        }
        // For BASE and LAST, groups left with no children after filtering are removed.
        if (isBase || isLast)
            Global.deleteEmptyGroup(nomenArray);
        lwAdapter.notifyDataSetChanged();
        // Scrolls to the top only after an assortment change, and only when no row is selected.
        if (selectedItem == -1 && nomenArray.size() > 0 && assortmentChanged) {
            lw.setSelection(0);
        }
    }

    /**
     * Sends a scanned QR code through the same barcode branch of onActivityResult as a manually
     * entered barcode.
     */
    @Override
    protected void onQRCodeAccepter(String barcode) {
        super.onQRCodeAccepter(barcode);
        Intent i = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("barcode", barcode);
        i.putExtras(bundle);
        // The request code here matches the barcode case in onActivityResult, so the scan is
        // handled there.
        onActivityResult(556930356, RESULT_OK, i);
    }

    /**
     * Stops the network location updates started for new documents before the activity is torn
     * down.
     */
    @Override
    protected void onDestroy() {
        if (mNetworkLocationHelper != null)
            mNetworkLocationHelper.removeUpdates();
        super.onDestroy();
    }

    /**
     * Handles every result: client change, dialer quantity, search, hierarchy picker and barcode.
     * The dialer and QR paths call it directly. The base class sees each result after this switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        int deep;
        switch (requestCode) {
            // Replaces the client and address from RouteView, reloads contracts and debts for the
            // new client, and clears basis quantities and prices from every row. Entered
            // quantities are kept.
            case VIEW_CLIENT_CHANGE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle.getBundle("address"));
                    parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, bundle.getBundle("parent"));
                    if (parent == null || address == null) {
                        Global.playError();
                        Global.log(R.string.log_error_bundle, true);
                        return;
                    }
                    setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
                    setClassToBundle(address);
                    setClientInfo();
                    // The contract list is refilled in place, so the adapter only has to be
                    // notified.
                    DataBaseHelper.getInstance().get_CONTRACT(parent.N_PARENTID, contractArray);
                    contractAdapter.notifyDataSetChanged();
                    Tables.T_CONTRACT current_contract = null;
                    // Prefers the new address's default contract. Without one, the first contract
                    // is selected if there is any.
                    for (Tables.T_CONTRACT contract : contractArray) {
                        if (contract.N_ID.equals(address.N_DEFAULT_CONTRACTID)) {
                            current_contract = contract;
                            break;
                        }
                    }
                    if (current_contract == null) {
                        if (contractArray.size() > 0)
                            contractSpinner.setSelection(0);
                    } else
                        contractSpinner.setSelection(contractArray.indexOf(current_contract));
                    // The old basis belonged to the previous client, so the basis list is reloaded
                    // and the spinner reset to its first entry.
                    DataBaseHelper.getInstance().get_DEBTS_FOR_SPINNER(basisArray, parent.N_PARENTID);
                    basisAdapter.notifyDataSetChanged();
                    basisSpinner.setSelection(0);
                    // Basis quantities and prices came from the old client's order, so they are
                    // zeroed on every row.
                    for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                        n.N_STORECHECK = 0.0f;
                        n.N_PRICE = 0.0f;
                        n.N_SUM = 0.0f;
                    }
                    isModified = true;
                }
                break;

            // Applies the dialer's quantity, unit, factor, reason and comment to the selected row.
            // It has to read from the list that is visible, because selectedItem indexes
            // nomenSlidingArray while the drawer is open.
            case VIEW_NUMBER:
                if (resultCode == RESULT_OK && selectedItem != -1) {
                    Bundle set = intent.getExtras();
                    // The quantity is stored as N_NUMBER, which the adapters divide by N_FACTOR
                    // for display: 12 with factor 6 shows as 2.
                    float number = set.getFloat("storecheckFloat");
                    String N_UNIT_ID = set.getString("N_UNIT_ID");
                    String N_UNIT_NAME = set.getString("N_UNIT_NAME");
                    String N_REASON_ID = set.getString("N_REASON_ID");
                    String N_REASON_NAME = set.getString("N_REASON_NAME");
                    float N_FACTOR = set.getFloat("N_FACTOR");
                    String comment = set.getString("N_COMMENT");
                    Tables.O_NOMENCLATURE n;
                    // The drawer state has to be the same as when the row was clicked, or the
                    // index would point into the wrong list.
                    if (slidingDrawer.isOpened())
                        n = nomenSlidingArray.get(selectedItem);
                    else
                        n = nomenArray.get(selectedItem);
                    // The row object is shared with nomenSQLArray, so this edit is also what
                    // totalSumReturn and SaveReturn see.
                    n.N_NUMBER = number;
                    n.N_UNIT_ID = N_UNIT_ID;
                    n.N_UNIT_NAME = N_UNIT_NAME;
                    n.N_FACTOR = N_FACTOR;
                    n.N_REASON_ID = N_REASON_ID;
                    n.N_REASON_NAME = N_REASON_NAME;
                    n.N_COMMENT = comment;
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                    totalSumReturn();
                }
                // Reopens the search screen after the quantity was entered when "don't remove
                // search" asked for it.
                if (openSearchBox)
                    onClickSearch(null);
                break;
            // Search result: finds the chosen row in the visible list. If it is hidden under
            // collapsed groups, its ancestor groups are opened and the list is rebuilt first. It
            // then highlights the row and opens the dialer for it.
            case 769:
                if (resultCode == RESULT_OK) {
                    // The search screen returns the row id under "N_ID".
                    String id_find = intent.getExtras().getString("N_ID");
                    int i = -1;
                    for (Tables.O_NOMENCLATURE n : nomenArray) {
                        if (TextUtils.equals(n.N_ID, id_find)) {
                            i = nomenArray.indexOf(n);
                            break;
                        }
                    }
                    // Walks up from the row's parent, adding each group found to openGroupArray.
                    // For a row in C, with C under B and B under A, it opens C, B and A. The depth
                    // cap ends the walk if parent links form a cycle.
                    if (controlHierarchy && i == -1) {
                        for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                            if (TextUtils.equals(nomen.N_ID, id_find)) {
                                // open the chain of parent groups, at most 12 levels deep
                                String parent = nomen.N_PARENTID;
                                deep = 12;
                                while (true) {
                                    if (parent != null && !parent.equals("null") && deep > 0) {
                                        deep--;
                                        // Each pass scans all rows for the current parent and
                                        // moves parent one level up whenever a matching group is
                                        // found.
                                        for (Tables.O_NOMENCLATURE p : nomenSQLArray) {
                                            if (p.N_ISGROUP && parent.equals(p.N_ID)) {
                                                parent = p.N_PARENTID;
                                                if (!openGroupArray.contains(p))
                                                    openGroupArray.add(p);
                                                if (parent == null)
                                                    break;
                                            }
                                        }
                                    } else
                                        break;
                                }
                                // The list is rebuilt with the new open groups, so the row's index
                                // can be looked up again.
                                updateNomenList();
                                i = nomenArray.indexOf(nomen);
                                break;
                            }
                        }
                    }
                    // Moves the highlight from the old index to the new one, then simulates a
                    // click so the dialer opens for this row.
                    if (i != -1) {
                        Global.selectConvertView(selectedItem, i, lw, true);
                        selectedItem = i;
                        if (Global.preferences.getBoolean("dont_remove_search", false))
                            openSearchBox = true;
                        // The click handler runs with a null view, so it reads the row from the
                        // list by index.
                        new onClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                } else
                    openSearchBox = false;
                break;
            // Hierarchy picker result, handled like a search result except that the search box is
            // not reopened.
            case VIEW_HIERACLY:
                if (resultCode == RESULT_OK) {
                    String id_find = intent.getExtras().getString("N_ID");
                    int i = -1;
                    for (Tables.O_NOMENCLATURE n : nomenArray) {
                        if (TextUtils.equals(n.N_ID, id_find)) {
                            i = nomenArray.indexOf(n);
                            break;
                        }
                    }
                    // Uses the same ancestor walk as the search case, capped at 12 levels.
                    if (controlHierarchy && i == -1) {
                        for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                            if (TextUtils.equals(nomen.N_ID, id_find)) {
                                String parent = nomen.N_PARENTID;
                                deep = 12;
                                while (true) {
                                    if (parent != null && !parent.equals("null") && deep > 0) {
                                        deep--;
                                        for (Tables.O_NOMENCLATURE p : nomenSQLArray) {
                                            if (p.N_ISGROUP && parent.equals(p.N_ID)) {
                                                parent = p.N_PARENTID;
                                                if (!openGroupArray.contains(p))
                                                    openGroupArray.add(p);
                                                if (parent == null)
                                                    break;
                                            }
                                        }
                                    } else
                                        break;
                                }
                                updateNomenList();
                                i = nomenArray.indexOf(nomen);
                                break;
                            }
                        }
                    }
                    // Highlights the picked row and opens the dialer for it through the click
                    // handler.
                    if (i != -1) {
                        Global.selectConvertView(selectedItem, i, lw, true);
                        selectedItem = i;
                        new onClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                }
                break;
            // Barcode result: finds the row by barcode, opening collapsed ancestor groups if
            // needed. It then adds one to the quantity, or opens the dialer when the preference
            // asks for the number keyboard.
            case 556930356:
                if (resultCode == RESULT_OK) {
                    String barcode = intent.getExtras().getString("barcode");
                    Tables.O_NOMENCLATURE n = null;
                    int i = -1;
                    // The first row with an equal barcode wins; TextUtils.equals also matches two
                    // null barcodes.
                    for (Tables.O_NOMENCLATURE nomen : nomenArray)
                        if (TextUtils.equals(nomen.N_BARCODE, barcode)) {
                            n = nomen;
                            i = nomenArray.indexOf(nomen);
                            break;
                        }
                    // n and i are set together, so n is non-null whenever i is found.
                    if (controlHierarchy && i == -1) {
                        for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                            if (TextUtils.equals(nomen.N_BARCODE, barcode)) {
                                String parent = nomen.N_PARENTID;
                                deep = 12;
                                while (true) {
                                    if (parent != null && !parent.equals("null") && deep > 0) {
                                        deep--;
                                        for (Tables.O_NOMENCLATURE p : nomenSQLArray) {
                                            if (p.N_ISGROUP && parent.equals(p.N_ID)) {
                                                parent = p.N_PARENTID;
                                                if (!openGroupArray.contains(p))
                                                    openGroupArray.add(p);
                                                if (parent == null)
                                                    break;
                                            }
                                        }
                                    } else
                                        break;
                                }
                                updateNomenList();
                                n = nomen;
                                i = nomenArray.indexOf(nomen);
                                break;
                            }
                        }
                    }
                    // An unknown barcode only shows a "not found" toast.
                    if (i != -1) {
                        selectedItem = i;
                        lwAdapter.notifyDataSetChanged();
                        // Each scan adds 1 to N_NUMBER, which is counted in base units, and
                        // updates the totals straight away.
                        if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
                            n.N_NUMBER += 1;
                            isModified = true;
                            totalSumReturn();
                        }
                        // Scrolling is posted, so it runs after the adapter change has been laid
                        // out.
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
        // Called after every case, so the base class sees each result, including the ones handled
        // above.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Fills the shared Global.copyBuffer with the rows HierachlyView should show, then opens it.
     * The result comes back under VIEW_HIERACLY.
     */
    @Override
    public void onClickSelectorHierachly(View v) {
        final String assortiment = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        Global.copyBuffer = new ArrayList<>();
        // Without hierarchy control the visible list is enough. With it, nomenArray holds only the
        // collapsed tree, so the whole assortment is copied and its empty groups are removed.
        if (!controlHierarchy) {
            Global.copyBuffer.addAll(nomenArray);
        } else {
            // Unlike updateNomenList, only "NULL" and real assortment ids are matched here; the
            // pseudo ids select nothing.
            for (Tables.O_NOMENCLATURE nom : nomenSQLArray) {
                if ("NULL".equals(assortiment) || assortiment.equals(nom.N_ASSORTMENTID))
                    Global.copyBuffer.add(nom);
            }
            Global.deleteEmptyGroup(Global.copyBuffer);
        }
        // Global.copyBuffer is also read by UpdateSQLNomen, but only while copy is true, and copy
        // is cleared after the first load.
        startActivityForResult(new Intent(this, HierachlyView.class), VIEW_HIERACLY);
    }

    /**
     * Manual barcode mode opens a search over the loaded rows for the current assortment.
     * Otherwise the camera scanner starts, and its result reaches onQRCodeAccepter or the barcode
     * case.
     */
    @Override
    public void onClickSelectorBarCode(View v) {
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String assortiment = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(ReturnView.this, nomenSQLArray, assortiment);
        } else
            Global.startBarCodeSearch(this);
    }

    /**
     * Saves in the background after three checks: the document is editable, a basis is chosen when
     * one is required, and all required dynamic fields are filled.
     */
    public void onClickButtonSave(View v) {
        if (isOnlyView) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }
        // The "ALL" debt id means no basis.
        if (disableWithoutBasis && ((Tables.O_DEBTS_SPINNER) basisSpinner.getSelectedItem()).N_ID.equals("ALL")) {
            Global.showToast(R.string.toast_disable_return_without_basis);
            return;
        }
        // checkRequiredDynamic is expected to tell the user what is missing; this method just
        // stops.
        if (!checkRequiredDynamic())
            return;
        Global.executeAsyncTask(new SaveReturn(), false);
    }

    /**
     * Read-only screens close at once. Editable ones ask for confirmation first.
     */
    public void onClickButtonCancel(View v) {
        if (!isOnlyView) {
            new QuestionDialog(this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Photos attached to a new document are deleted because the document was never
                    // saved.
                    if (isNew)
                        DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(returnTitle.N_ID);
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            }).show();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }

    /**
     * Asks for confirmation, then opens RouteView in select mode. The chosen client comes back
     * through VIEW_CLIENT_CHANGE.
     */
    public void onClickChangeClient(View v) {
        new QuestionDialog(this, R.string.text_change_client, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(ReturnView.this, RouteView.class);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, VIEW_CLIENT_CHANGE);
            }
        }).show();
    }

    /**
     * Builds the static SearchView.array from the non-group rows of the current assortment, sorted
     * by display name, and opens SearchView. The result comes back under request code 769.
     */
    @Override
    public void onClickSearch(View v) {

        // When barcodes are shown in titles, the barcode is added to the searchable text.
        boolean code_in_text = Global.preferences.getBoolean("barcode_title", false);
        final boolean code_in_title = Global.isCodeInTitle();
        final String currentGroup = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;

            /* Создаем массив для SearchView */
        SearchView.array = new ArrayList<>();

        // Groups are never offered in search, matching updateNomenList, which drops groups while
        // filtering.
        for (Tables.O_NOMENCLATURE nom : nomenSQLArray) {
            if (nom.N_ISGROUP)
                continue;

            String _name = Global.getNomenName(nom, code_in_title);
            String _code = "";
            if (code_in_text && !Global.isEmpty(nom.N_BARCODE))
                _code = " " + nom.N_BARCODE;
            SearchView.O_SEARCH_ITEM item = new SearchView.O_SEARCH_ITEM(nom.N_ID, _name + _code, "");

            item.N_BG_COLOR = nom.N_BG_COLOR;
            item.N_TEXT_COLOR = nom.N_TEXT_COLOR;

            // For PRIORITY only the address's priority id string is checked here, not the top-list
            // flag.
            if (currentGroup.equals("PRIORITY") && address.N_PRIORITY != null && address.N_PRIORITY.contains(nom.N_ID))
                SearchView.array.add(item);
            else if (currentGroup.equals("NULL") || (currentGroup.equals(nom.N_ASSORTMENTID)))
                SearchView.array.add(item);
        }

        // Sorting uses String.compareTo, so the order is case-sensitive.
        Collections.sort(SearchView.array, (lhs, rhs) -> lhs.N_NAME.compareTo(rhs.N_NAME));
        Intent i = new Intent(this, SearchView.class);
        i.putExtra("image_id", R.drawable.ic_search_nomen);
        // 769 is the request code for the search case in onActivityResult.
        startActivityForResult(i, 769);
    }

    /**
     * After a settings change, expanded groups are dropped, the hierarchy flag and the adapters'
     * cached preferences are refreshed, and the list is rebuilt.
     */
    @Override
    protected void onSettingChange() {
        // Open groups are cleared before the rebuild, because hierarchy control may now be
        // switched off.
        openGroupArray.clear();
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        lwAdapter.updateSettings();
        slidingLwAdapter.updateSettings();
        updateNomenList();
    }

    /**
     * Opens a date picker seeded with the current shipment date, or with today when none is set.
     * OnDataSet stores the choice.
     */
    public void onClickSetShipmentDate(View v) {
        // An unset date is replaced by the current time before the picker opens.
        if (timeShipmentDate == 0)
            timeShipmentDate = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeShipmentDate);
        ModernDatePickerDialog dateDialog = new ModernDatePickerDialog(ReturnView.this, new OnDataSet(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                .get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * Lets the user change the document date. The new date keeps the current time of day.
     */
    public void onClickSetDate(View v) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(returnTitle.N_DATE);
        ModernDatePickerDialog dateDialog = new ModernDatePickerDialog(ReturnView.this, (datePicker, year, month, day) -> {
            isModified = true;
            Calendar c1 = Calendar.getInstance();
            // Year, month and day come from the picker, and the hour, minute and second from now.
            // Calendar months are zero-based, as the picker also returns them.
            Calendar date = new GregorianCalendar(year, month, day, c1.get(Calendar.HOUR_OF_DAY), c1.get(Calendar.MINUTE), c1.get(Calendar.SECOND));
            returnTitle.N_DATE = date.getTimeInMillis();
            Button dt = (Button) findViewById(R.id.document_date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            dt.setText(sdf.format(returnTitle.N_DATE));
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c
                .get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * With print control on and no check number yet, printing locks the document. It assigns a
     * check number, saves, and then opens the PDF from the save callback. Otherwise the PDF opens
     * directly.
     */
    public void onClickPDFView(View v) {
        if (Global.preferences.getBoolean("control_check_print", false) && Global.isEmpty(returnTitle.N_CHECK_NUMBER)) {
            new QuestionDialog(this, R.string.dialog_print_warning, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setOnlyView();
                    // After confirmation the document becomes read-only before it is saved.
                    if (!isNew && !Global.isEmpty(returnTitle.N_CHECK_NUMBER))
                        openPDFView();
                    else {
                        // The check number is assigned before SaveReturn runs, so it is stored
                        // with the title. The callback keeps the screen open instead of asking to
                        // close.
                        returnTitle.N_CHECK_NUMBER = Global.getCheckNumber(System.currentTimeMillis(), 0);
                        Global.executeAsyncTask(new SaveReturn(result -> openPDFView()), false);
                    }
                }
            }).show();
        } else
            openPDFView();
    }

    /**
     * Puts the rows with a positive quantity into Global.copyBuffer, builds a type-2 document
     * header with their total, and opens the PDF screen with it.
     */
    public void openPDFView() {
        Global.copyBuffer = new ArrayList<>();
        float sum = 0;
        for (Tables.O_NOMENCLATURE nom : nomenSQLArray) {
            if (nom.N_NUMBER > 0) {
                Global.copyBuffer.add(nom);
                // This sum includes returnable rows, while totalSumReturn leaves them out of the
                // document total.
                sum += (nom.N_PRICE * nom.N_NUMBER);
            }
        }
        Tables.O_DOCUMENT doc = new Tables.O_DOCUMENT();
        doc.N_ID = returnTitle.N_ID;
        doc.N_DOCUMENT_TYPE = 2;
        doc.N_CLIENTID = address.N_ID;
        doc.N_DATE = System.currentTimeMillis();
        doc.N_SUM = sum;
        doc.N_COMMENT = commentView.getText().toString();
        // PDFRender is used from Lollipop on, when the platform PdfRenderer is available, and
        // PDFViewer on older systems.
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PDFRender.class : PDFViewer.class);
        Bundle bundle = DataBaseHelper.getInstance().classToBungle(doc);
        intent.putExtra("document", bundle);
        startActivity(intent);
    }

    /**
     * Resets the shipment date to "by default", stored as 0.
     */
    public void onClickClearShipmentDate(View v) {
        timeShipmentDate = 0;
        Button setShipmentDate = (Button) findViewById(R.id.shipment_date);
        setShipmentDate.setText(Global.getResourceString(R.string.text_by_default));
    }

    /**
     * Main-list adapter over nomenArray. It draws group rows and item rows differently, and caches
     * its display preferences until updateSettings runs again.
     */
    private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {

        /**
         * Cached preference values. They are refreshed through updateSettings when the settings
         * change.
         */
        private boolean returnReason, codeInTitle, barcodeInTitle, hierarchyGroupAmount;

        private float largeFontSize, smallFontSize, minimumBalance;

        public LwAdapter(Context context, ArrayList<Tables.O_NOMENCLATURE> array) {
            super(context, 0, array);
            updateSettings();
        }


        /**
         * Reads the display preferences once, so getView does not hit the preferences for every
         * row.
         */
        public void updateSettings() {
            returnReason = Global.preferences.getBoolean("one_reason_return", true);
            barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
            codeInTitle = Global.isCodeInTitle();
            hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
            // The stored font size is in pixels and is converted to dp for setTextSize.
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value", getResources().getDimension(R.dimen.upper_text)));
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            // Converted sizes below 10 fall back to 16.
            if (largeFontSize < 10)
                largeFontSize = 16;
            // The secondary text is 3 smaller: a large size of 18 gives 15.
            smallFontSize = largeFontSize - 3;
        }

        /**
         * Reuses row views through ViewHolder. Because a view can switch between group and item
         * rows, every branch sets the visibility and colour of each child it uses.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Tables.O_NOMENCLATURE item = getItem(position);
            ViewHolder viewHolder;
            View v = convertView;
            // A new row is inflated and its children cached only when no recycled view is passed
            // in.
            if (v == null) {
                viewHolder = new ViewHolder();
                v = View.inflate(getContext(), R.layout.return_selection_list_item, null);
                viewHolder.nomenLayout = (LinearLayout) v.findViewById(R.id.return_selection_list_item_layout);
                viewHolder.nomenNumberLayout = (LinearLayout) v.findViewById(R.id.return_selection_list_item_number_layout);
                viewHolder.nomenName = (TextView) v.findViewById(R.id.return_selection_list_item_name);
                viewHolder.nomenNumber = (TextView) v.findViewById(R.id.return_selection_list_item_number);
                viewHolder.unitName = (TextView) v.findViewById(R.id.basic_unit);
                viewHolder.reasonView = (TextView) v.findViewById(R.id.return_selection_list_item_reason);
                viewHolder.basisNumber = (TextView) v.findViewById(R.id.basis_number);
                viewHolder.priceHolder = (LinearLayout) v.findViewById(R.id.price_holder);
                viewHolder.reasonHolder = (LinearLayout) v.findViewById(R.id.reason_holder);
                viewHolder.balanceView = (TextView) v.findViewById(R.id.balance_view);
                viewHolder.priceView = (TextView) v.findViewById(R.id.price_view);
                viewHolder.bottomHolder = (LinearLayout) v.findViewById(R.id.bottom_holder);
                viewHolder.characteristicView = (TextView) v.findViewById(R.id.characteristic);
                viewHolder.commentView = (TextView) v.findViewById(R.id.comment_view);
                viewHolder.typeView = (TextView) v.findViewById(R.id.type_view);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            // The characteristic line is shown only when the row has one.
            if (Global.isEmpty(item.N_CHARACTER_NAME))
                viewHolder.characteristicView.setVisibility(View.GONE);
            else {
                viewHolder.characteristicView.setVisibility(View.VISIBLE);
                viewHolder.characteristicView.setText(item.N_CHARACTER_NAME);
            }

            // With barcodes in titles, the barcode is added to item names only, never to group
            // names.
            String item_name = Global.getNomenName(item, codeInTitle);
            if (barcodeInTitle && !item.N_ISGROUP && !Global.isEmpty(item.N_BARCODE)) {
                item_name += " " + item.N_BARCODE;
            }

            // While filtering, the first occurrence of the whole filter is shown in blue bold:
            // name "Milk 1L" with filter "1l" highlights characters 5 to 7. Multi-word filters
            // often have no such occurrence, and then the name is shown plain.
            if (Global.isEmpty(mFilter)) {
                viewHolder.nomenName.setText(item_name);
            } else {
                Spannable wordtoSpan = new SpannableString(item_name);
                int loc = item_name.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
                if (loc != -1) {
                    wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), loc, loc + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), loc, loc + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.nomenName.setText(wordtoSpan);
            }

            // The reason holder and the minimum line count are reset here, because a recycled view
            // may carry them over from another row.
            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.characteristicView.setTextSize(smallFontSize);
            viewHolder.reasonHolder.setVisibility(View.GONE);
            viewHolder.nomenName.setMinLines(1);
            // Group rows hide the item details, show bold names and return early.
            if (item.N_ISGROUP) {
                viewHolder.commentView.setVisibility(View.GONE);
                viewHolder.basisNumber.setVisibility(View.GONE);
                viewHolder.bottomHolder.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.GONE);
                viewHolder.nomenName.setTypeface(null, Typeface.BOLD);
                // The stored colour has no alpha, so 0xff000000 is OR'ed in to make it opaque:
                // 0x336699 becomes 0xff336699. Zero or less clears the background.
                if (item.N_BG_COLOR > 0)
                    viewHolder.nomenName.setBackgroundColor(0xff000000 | item.N_BG_COLOR);
                else
                    viewHolder.nomenName.setBackgroundColor(0);
                if (item.N_TEXT_COLOR > 0)
                    viewHolder.nomenName.setTextColor(0xff000000 | item.N_TEXT_COLOR);
                else
                    viewHolder.nomenName.setTextColor(Color.WHITE);
                viewHolder.unitName.setText("");
                // In hierarchy mode a group shows the summed quantity of its descendants when that
                // preference is on. Its background shows whether it is open, its parent is open,
                // or it is closed.
                if (controlHierarchy) {
                    viewHolder.nomenName.setMinLines(2);
                    // getSumForGroup only adds, so the shared accumulator is zeroed for each
                    // group.
                    group_sum_number = 0;
                    if (hierarchyGroupAmount) {
                        getSumForGroup(item);
                        viewHolder.nomenNumber.setText(Global.sumFormat(group_sum_number));
                    } else
                        viewHolder.nomenNumber.setText("");
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setTextColor(Color.WHITE);
                    if (isGroupOpen(item))
                        v.setBackgroundColor(Global.getOpenGroupColor());
                    else if (isParentOpen(item))
                        v.setBackgroundColor(Global.getOpenChildColor());
                    else
                        v.setBackgroundColor(Global.getClosedGroupColor());
                } else {
                    // Outside hierarchy mode the unit and number area is hidden and the name kept
                    // on one line. The item branch restores all of these.
                    viewHolder.unitName.setVisibility(View.GONE);
                    viewHolder.nomenNumberLayout.setVisibility(View.GONE);
                    viewHolder.nomenName.setSingleLine(true);
                    v.setBackgroundColor(Global.getOpenGroupColor());
                }
                return v;
            } else {

                // The item branch shows the parts that the group branch may have hidden on a
                // recycled view.
                viewHolder.bottomHolder.setVisibility(View.VISIBLE);

                // The per-row reason is shown only when reasons are chosen per row; an empty or
                // "ALL" reason shows the "no reason" text.
                if (!returnReason) {
                    viewHolder.reasonHolder.setVisibility(View.VISIBLE);
                    if (Global.isEmpty(item.N_REASON_ID) || item.N_REASON_ID.equals("ALL"))
                        viewHolder.reasonView.setText(Global.getResourceString(R.string.text_no_reason));
                    else
                        viewHolder.reasonView.setText(item.N_REASON_NAME);
                }

                viewHolder.unitName.setVisibility(View.VISIBLE);
                viewHolder.nomenNumberLayout.setBackgroundColor(Global.resources.getColor(android.R.color.transparent));
                viewHolder.nomenName.setTypeface(null, Typeface.NORMAL);
                viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                viewHolder.nomenName.setSingleLine(false);
                // The balance is shown in the row's unit, but the red warning compares the raw
                // base-unit balance with minimum_balance.
                viewHolder.balanceView.setText(Global.sumFormat(item.N_BALANCE / item.N_FACTOR));
                if (item.N_BALANCE < minimumBalance)
                    viewHolder.balanceView.setTextColor(Color.RED);
                else
                    viewHolder.balanceView.setTextColor(Color.BLACK);
                // Prices are stored per base unit and shown per chosen unit: price 10 with factor
                // 6 shows as 60. A zero price hides the price holder.
                if (item.N_PRICE > 0) {
                    viewHolder.priceHolder.setVisibility(View.VISIBLE);
                    viewHolder.priceView.setText(Global.sumFormat(item.N_PRICE * item.N_FACTOR));
                } else
                    viewHolder.priceHolder.setVisibility(View.GONE);
                if (item.N_BG_COLOR > 0)
                    viewHolder.nomenName.setBackgroundColor(0xff000000 | item.N_BG_COLOR);
                else
                    viewHolder.nomenName.setBackgroundColor(0);
                if (item.N_TEXT_COLOR > 0)
                    viewHolder.nomenName.setTextColor(0xff000000 | item.N_TEXT_COLOR);
                else
                    viewHolder.nomenName.setTextColor(Color.BLACK);
                if (item.isReturnable()) {
                    viewHolder.typeView.setVisibility(View.VISIBLE);
                    viewHolder.typeView.setText(R.string.returnable);
                } else
                    viewHolder.typeView.setVisibility(View.GONE);
                // Rows with a non-zero quantity get a bold number with a yellow glow, so entered
                // rows stand out.
                if (item.N_NUMBER != 0) {
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setShadowLayer(3, 0, 0, Color.YELLOW);
                } else {
                    viewHolder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                    viewHolder.nomenNumber.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
                }
                // The basis quantity from the order is shown in the row's unit, and only when it
                // is positive.
                if (item.N_STORECHECK > 0) {
                    viewHolder.basisNumber.setVisibility(View.VISIBLE);
                    viewHolder.basisNumber.setText(Global.sumFormat(item.N_STORECHECK / item.N_FACTOR));
                } else
                    viewHolder.basisNumber.setVisibility(View.GONE);
                if (Global.isEmpty(item.N_COMMENT)) {
                    viewHolder.commentView.setVisibility(View.GONE);
                } else {
                    viewHolder.commentView.setVisibility(View.VISIBLE);
                    viewHolder.commentView.setText(item.N_COMMENT);
                }


                // Factor 1 means the basic unit, shown in normal type; any other factor shows the
                // chosen unit in bold.
                if (item.N_FACTOR == 1) {
                    viewHolder.unitName.setText(item.N_BASIC_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.unitName.setText(item.N_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.BOLD);
                }

                viewHolder.nomenNumber.setTextColor(Color.BLACK);
                // The quantity is shown in the row's unit: 12 base units with factor 6 shows 2.
                viewHolder.nomenNumber.setText(Global.sumFormat(item.N_NUMBER / item.N_FACTOR));
                // The selected row gets a light blue background; every other row is reset to
                // white, because views are recycled.
                if (selectedItem == -1 || position != selectedItem) {
                    v.setBackgroundColor(Color.WHITE);
                } else {
                    v.setBackgroundColor(0xFFAAAEFE);
                }
            }
            return v;
        }
    }

    /**
     * Drawer adapter over nomenSlidingArray, which holds only rows with a positive quantity, shown
     * with price and line sum.
     */
    private class LwAdapterSlidingDrawer extends ArrayAdapter<Tables.O_NOMENCLATURE> {

        private boolean returnReason;
        private float largeFontSize;

        public LwAdapterSlidingDrawer(Context context, ArrayList<Tables.O_NOMENCLATURE> array) {
            super(context, 0, array);
            updateSettings();
        }

        /**
         * The drawer font is one smaller than the main list's, and sizes below 10 fall back to 16.
         */
        public void updateSettings() {
            returnReason = Global.preferences.getBoolean("one_reason_return", true);
            final float myPref = Global.preferences.getFloat("large_font_value", getResources().getDimension(R.dimen.upper_text));
            // The stored pixel value is cut to an int before the dp conversion.
            largeFontSize = Global.pxToDp((int) myPref) - 1;
            if (largeFontSize < 10)
                largeFontSize = 16;
        }

        /**
         * Always draws an item row, because nomenSlidingArray is built only from rows with a
         * positive quantity.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Tables.O_NOMENCLATURE item = getItem(position);
            ViewHolderSlidingDriwer viewHolder;
            View v = convertView;
            if (v == null) {
                viewHolder = new ViewHolderSlidingDriwer();
                v = View.inflate(getContext(), R.layout.return_selection_list_item_slider, null);
                viewHolder.nomenLayout = (LinearLayout) v.findViewById(R.id.return_selection_list_item_slider_layout);
                viewHolder.nomenName = (TextView) v.findViewById(R.id.return_selection_list_item_slider_name);
                viewHolder.nomenNumber = (TextView) v.findViewById(R.id.return_selection_list_item_slider_number);

                viewHolder.reasonView = (TextView) v.findViewById(R.id.return_selection_list_item_reason);
                viewHolder.priceView = (TextView) v.findViewById(R.id.price);
                viewHolder.sumView = (TextView) v.findViewById(R.id.sum);

                viewHolder.characteristicView = (TextView) v.findViewById(R.id.characteristic);
                viewHolder.commentView = (TextView) v.findViewById(R.id.comment_view);
                viewHolder.typeView = (TextView) v.findViewById(R.id.type_view);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderSlidingDriwer) v.getTag();
            }

            if (Global.isEmpty(item.N_CHARACTER_NAME))
                viewHolder.characteristicView.setVisibility(View.GONE);
            else {
                viewHolder.characteristicView.setVisibility(View.VISIBLE);
                viewHolder.characteristicView.setText(item.N_CHARACTER_NAME);
            }
            // The reason view is hidden first, so a recycled view does not keep a reason from
            // another row.
            viewHolder.reasonView.setVisibility(View.GONE);
            if (!returnReason) {
                viewHolder.reasonView.setVisibility(View.VISIBLE);
                if (Global.isEmpty(item.N_REASON_ID) || item.N_REASON_ID.equals("ALL"))
                    viewHolder.reasonView.setText(Global.getResourceString(R.string.text_no_reason));
                else
                    viewHolder.reasonView.setText(item.N_REASON_NAME);
            }
            // The unit is shown in brackets after the name: "Milk (box)" for a row with a factor
            // other than 1.
            if (item.N_FACTOR == 1)
                viewHolder.nomenName.setText(item.N_NAME + " (" + item.N_BASIC_UNIT_NAME + ")");
            else
                viewHolder.nomenName.setText(item.N_NAME + " (" + item.N_UNIT_NAME + ")");
            viewHolder.nomenName.setBackgroundColor(0);
            viewHolder.nomenName.setTextColor(Color.BLACK);
            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.nomenNumber.setTextColor(Color.BLACK);
            viewHolder.nomenNumber.setText(Global.sumFormat(item.N_NUMBER / item.N_FACTOR));

            if (item.N_BG_COLOR > 0)
                viewHolder.nomenName.setBackgroundColor(0xff000000 | item.N_BG_COLOR);
            else
                viewHolder.nomenName.setBackgroundColor(0);
            if (item.N_TEXT_COLOR > 0)
                viewHolder.nomenName.setTextColor(0xff000000 | item.N_TEXT_COLOR);
            else
                viewHolder.nomenName.setTextColor(Color.BLACK);
            if (selectedItem == -1 || position != selectedItem)
                viewHolder.nomenLayout.setBackgroundColor(Color.WHITE);
            else
                viewHolder.nomenLayout.setBackgroundColor(0xFFAAAEFE);
            // A zero price hides both price and sum. Here the price is shown per base unit, and
            // the sum is the value totalSumReturn last wrote.
            if (item.N_PRICE == 0) {
                viewHolder.priceView.setVisibility(View.GONE);
                viewHolder.sumView.setVisibility(View.GONE);
            } else {
                viewHolder.priceView.setVisibility(View.VISIBLE);
                viewHolder.sumView.setVisibility(View.VISIBLE);
                viewHolder.priceView.setText(Global.sumFormat(item.N_PRICE));
                viewHolder.sumView.setText(Global.sumFormat(item.N_SUM));
            }
            if (Global.isEmpty(item.N_COMMENT)) {
                viewHolder.commentView.setVisibility(View.GONE);
            } else {
                viewHolder.commentView.setVisibility(View.VISIBLE);
                viewHolder.commentView.setText(item.N_COMMENT);
            }
            if (item.isReturnable()) {
                viewHolder.typeView.setVisibility(View.VISIBLE);
                viewHolder.typeView.setText(R.string.returnable);
            } else
                viewHolder.typeView.setVisibility(View.GONE);
            return v;
        }
    }

    /**
     * The back key closes an unmodified or read-only screen. Otherwise it opens the drawer with
     * the entered rows and consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Other keys go straight to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A new document that is left without saving loses its attached photos.
            if (!isModified || isOnlyView) {
                if (returnTitle != null && isNew)
                    DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(returnTitle.N_ID);
                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            } else {
                // Returning true keeps the base handler from acting on the back key.
                slidingDrawer.animateOpen();
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks the title's price type: its own price id first, then the contract's, then the address
     * default. The id has to exist in priceNameArray; otherwise the first price type is used. With
     * price control on, a missing id only logs.
     */
    private void setDefaultPrice(Tables.T_CONTRACT contract) {
        if (contract == null)
            return;
        String priceId;
        // Example: an empty title price and contract price "P2" choose "P2" if it is among the
        // allowed price types.
        if (!Global.isEmpty(returnTitle.N_PRICEID))
            priceId = returnTitle.N_PRICEID;
        else if (!Global.isEmpty(contract.N_PRICEID))
            priceId = contract.N_PRICEID;
        else
            priceId = address.N_DEFAULT_PRICEID;
        Tables.T_PRICE_NAME priceName = null;
        // An empty id skips the search, so priceName stays null and the fallback below applies.
        if (!Global.isEmpty(priceId)) {
            for (Tables.T_PRICE_NAME item : priceNameArray) {
                if (item.N_ID.equals(priceId)) {
                    priceName = item;
                    break;
                }
            }
        }
        // With price control on, an unknown price type leaves N_PRICEID unchanged and only logs.
        if (priceName == null) {
            if (Global.preferences.getBoolean("control_of_price", false)) {
                Global.log(R.string.log_price_type_not_found, true);
                return;
            }
            // The first price type in the list is the fallback.
            priceName = priceNameArray.get(0);
        }
        returnTitle.N_PRICEID = priceName.N_ID;
    }

    /**
     * Recomputes each row's N_SUM and the document total. Returnable rows are left out of the
     * total, and the total is stored in returnTitle.N_SUM. Call it after any change to a quantity
     * or price.
     */
    private void totalSumReturn() {
        float sum = 0;
        for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
            // Quantity and price are both per base unit: 12 units at 10 give 120. Group rows get a
            // sum too, from their own fields.
            n.N_SUM = n.N_NUMBER * n.N_PRICE;
            // Returnable rows keep their line sum but do not add to the document total.
            if (!n.isReturnable()) {
                sum += n.N_SUM;
            }
        }
        returnTitle.N_SUM = sum;
        totalSumText.setText(Global.currency(sum));
        totalSumSlidingText.setText(Global.currency(sum));
        // A zero total hides both total bars, in the main view and in the drawer.
        if (sum == 0) {
            totalSumHolder.setVisibility(View.GONE);
            totalSumSlidingHolder.setVisibility(View.GONE);
        } else {
            totalSumHolder.setVisibility(View.VISIBLE);
            totalSumSlidingHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves returnTitle and the rows with a positive quantity. It shows a wait popup in front, and
     * afterwards either closes the screen or runs the callback it was given.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveReturn extends AsyncTask<Void, Void, Void> {

        /**
         * callback is set only by the print path; failed records whether the database save
         * succeeded, for onPostExecute.
         */
        private PopupWait pw;
        private String comment = "";
        private Global.Callback callback;
        private boolean failed;

        public SaveReturn() {
        }

        public SaveReturn(Global.Callback callback) {
            this.callback = callback;
        }

        /**
         * The comment text is read here on the UI thread, before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.log(R.string.log_start_save_document, false);
            pw = new PopupWait(ReturnView.this);
            pw.showFrontOf(lw);
            // This copy is written into N_COMMENT in doInBackground.
            comment = commentView.getText().toString();
        }

        /**
         * Copies the screen state into returnTitle: dates, client, basis, warehouse, reason,
         * contract, location and message number. It then saves the title with the rows that have a
         * positive quantity and sets failed if the save is rejected.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName("SaveReturn");
            // Only rows with a positive quantity are stored; rows with zero or negative quantities
            // are left out.
            ArrayList<Tables.O_NOMENCLATURE> save_array = new ArrayList<>();
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
                if (nomenclature.N_NUMBER > 0)
                    save_array.add(nomenclature);
            }

            // A shipment date of 0 is saved as-is and means "by default".
            returnTitle.N_SHIPMENT_DATE = timeShipmentDate;
            returnTitle.N_PARENTID = address.N_PARENTID;
            returnTitle.N_CLIENTID = address.N_ID;
            returnTitle.N_COMMENT = comment;
            // The document date is set only when it is still zero.
            if (returnTitle.N_DATE == 0)
                returnTitle.N_DATE = System.currentTimeMillis();
            returnTitle.N_UPLOAD = false;

            // The basis number stored is the display name of the selected debt entry, together
            // with its base id.
            Tables.O_DEBTS_SPINNER debt = (Tables.O_DEBTS_SPINNER) basisSpinner.getSelectedItem();
            returnTitle.N_BASIS_NUMBER = debt.N_NAME;
            returnTitle.N_BASE_ID = debt.N_BASE_ID;
            // Adds the time since the screen was opened to the document's accumulated editing
            // period.
            returnTitle.N_PERIOD += (System.currentTimeMillis() - openDate);
            returnTitle.N_SAVE_DATE = System.currentTimeMillis();
            returnTitle.N_WAREHOUSE_ID = ((Tables.T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_ID;
            // The header reason is written only in one-reason mode; otherwise the reasons stay on
            // the rows.
            if (Global.preferences.getBoolean("one_reason_return", true))
                returnTitle.N_REASON_ID = ((Tables.T_RETURN_REASON) reasonSpinner.getSelectedItem()).N_ID;
            // The contract also sets the form id. With no contract selected, both ids keep their
            // previous values.
            Tables.T_CONTRACT contract = (Tables.T_CONTRACT) contractSpinner.getSelectedItem();
            if (contract != null) {
                returnTitle.N_CONTRACTID = contract.N_ID;
                returnTitle.N_FORMID = contract.N_FORMID;
            }
            // With location control on and the tracking service running, the last tracked position
            // is used if both coordinates are non-zero. Otherwise the network helper, which exists
            // only for new documents, supplies the position and is then stopped.
            if (Global.preferences.getBoolean("control_of_location", false) && TrackService.serviceRunning) {
                if (TrackService.lastLAT != 0.0 && TrackService.lastLNG != 0.0) {
                    returnTitle.N_LAT = TrackService.lastLAT;
                    returnTitle.N_LNG = TrackService.lastLNG;
                }
            } else if (mNetworkLocationHelper != null) {
                returnTitle.N_LAT = mNetworkLocationHelper.getLat();
                returnTitle.N_LNG = mNetworkLocationHelper.getLng();
                mNetworkLocationHelper.removeUpdates();
            }
            // The street address is looked up only once, when a latitude is known and no address
            // is stored yet.
            if ((returnTitle.N_LAT != 0.0) && Global.isEmpty(returnTitle.N_GEOADDRESS)) {
                returnTitle.N_GEOADDRESS = Global.getAdress(returnTitle.N_LAT, returnTitle.N_LNG);
            }

            returnTitle.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();

            // Dynamic fields are saved only after the title has been stored. isNew is then
            // cleared, so leaving the screen no longer deletes the photos.
            if (DataBaseHelper.getInstance().save_RETURN(returnTitle, save_array)) {
                saveDynamicFields();
                Global.log(R.string.log_end_save_document, "RETURN", false);
                // Later cancels and back presses see this document as saved.
                isNew = false;
            } else
                failed = true;
            return null;
        }

        /**
         * On failure it only shows an alert and leaves the screen open. On success it either asks
         * to close the document, closes it directly, or runs the print callback.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            pw.dismiss();
            if (failed) {
                Global.alert(ReturnView.this, R.string.log_db_error_save_data);
                return;
            }

            // Called for every successful save, before the screen decides whether to close.
            taskExecute();
            // Without a callback the screen asks before closing when ask_at_closing is on (the
            // default) and it is not already finishing; otherwise it closes directly.
            if (this.callback == null) {
                if (Global.preferences.getBoolean("ask_at_closing", true) && !ReturnView.this.isFinishing()) {
                    new QuestionDialog(ReturnView.this, R.string.close_document, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ReturnView.this.finish();
                            ReturnView.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    }).show();
                } else {
                    ReturnView.this.finish();
                    ReturnView.this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            } else {
                // The print path continues in the callback and leaves the screen open.
                this.callback.onResult(null);
            }

        }
    }


    /**
     * Stores the chosen warehouse in the title, moves the assortment spinner to match it, and
     * reloads the rows with the new warehouse.
     */
    private class OnWarehouseChange implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1,
                                   int position, long arg2) {
            // warehouseArray is the spinner's data, so the position indexes it directly.
            Tables.T_WAREHOUSE warehouse = warehouseArray.get(position);
            if (warehouse == null)
                return;
            // The title is updated first, because the reload below passes returnTitle to the
            // nomenclature query.
            returnTitle.N_WAREHOUSE_ID = warehouse.N_ID;

            // A warehouse with its own assortment selects that assortment. Otherwise, if any
            // warehouse has one, the spinner goes back to "all groups", so the previous
            // warehouse's assortment does not stay selected.
            if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                    if (warehouse.N_ASSORTMENTID.equals(assortment.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(assortment));
                        break;
                    }
                }
            } else {
                boolean hasAssortment = false;
                for (Tables.T_WAREHOUSE w : warehouseArray) {
                    if (!Global.isEmpty(w.N_ASSORTMENTID)) {
                        hasAssortment = true;
                        break;
                    }
                }
                if (hasAssortment) {
                    for (Tables.T_ASSORTMENT item : assortmentArray) {
                        if ("NULL".equals(item.N_ID)) {
                            assortmentSpinner.setSelection(assortmentArray.indexOf(item));
                            break;
                        }
                    }
                }

            }
            // Starts the reload directly with execute, not through Global.executeAsyncTask.
            new UpdateSQLNomen().execute();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }


    /**
     * Any assortment change clears the selection and the open groups, then rebuilds the list and
     * scrolls it to the top.
     */
    private class OnAssortmentChange implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The selection and open groups belong to the old assortment, so both are reset before
            // rebuilding.
            selectedItem = -1;
            openGroupArray.clear();
            // The flag is true only during this rebuild, which is what lets updateNomenList scroll
            // to the first row.
            assortmentChanged = true;
            updateNomenList();
            assortmentChanged = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * A basis that refers to an order copies the order's units, quantities and discounted prices
     * onto the matching rows and adds the "BASE" assortment. A basis without an order removes that
     * assortment and clears the basis data.
     */
    private class OnBasisChange implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View v, int id, long arg3) {
            // The selected entry is read from the spinner; the position argument is not used,
            // which lets UpdateSQLNomen call this with dummy arguments.
            Tables.O_DEBTS_SPINNER debt = (Tables.O_DEBTS_SPINNER) basisSpinner.getSelectedItem();
            // Debt entries without a base id are not orders, so they take the clearing branch.
            if (debt.N_BASE_ID != null) {
                ArrayList<Tables.T_ORDER_TABLE> orderTables = new ArrayList<>();
                // Form and price type are taken from the order, so the return uses the same
                // pricing as the order.
                Tables.T_ORDER_TITLE order = DataBaseHelper.getInstance().get_ORDER_TITLE(debt.N_BASE_ID);
                if (order != null) {
                    ArrayList<Tables.T_UNITS> units = new ArrayList<>();
                    returnTitle.N_FORMID = order.N_FORMID;
                    returnTitle.N_PRICEID = order.N_PRICEID;

                    DataBaseHelper.getInstance().get_UNITS(units);
                    DataBaseHelper.getInstance().get_ORDER_TABLE(order, orderTables);
                    // First every row is reset (basis quantity, price and sum to 0, factor to 1),
                    // so rows missing from the order lose data from an earlier basis.
                    for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                        n.N_STORECHECK = 0.0f;
                        n.N_PRICE = 0.0f;
                        n.N_SUM = 0.0f;
                        n.N_FACTOR = 1;
                        // Each row takes the first order line with the same nomenclature id.
                        for (Tables.T_ORDER_TABLE table : orderTables) {
                            if (table.N_NOMENID.equals(n.N_ID)) {
                                n.N_UNIT_ID = table.N_UNIT_ID;
                                // A factor of 0 from the order becomes 1, because the adapters
                                // divide by the factor.
                                n.N_FACTOR = table.N_FACTOR;
                                if (n.N_FACTOR == 0)
                                    n.N_FACTOR = 1;
                                for (Tables.T_UNITS unit : units)
                                    if (TextUtils.equals(unit.N_ID, n.N_UNIT_ID)) {
                                        n.N_UNIT_NAME = unit.N_NAME;
                                        break;
                                    }
                                n.N_STORECHECK = table.N_NUMBER;
                                // A discount percentage lowers the price: price 100 with 15%
                                // discount gives 85.
                                if (table.N_DISCOUNT_PERCENT != 0) {
                                    n.N_PRICE = table.N_PRICE - (table.N_DISCOUNT_PERCENT * table.N_PRICE) / 100;
                                } else
                                    n.N_PRICE = table.N_PRICE;
                                // When a basis is required, rows with no quantity yet are filled
                                // with the ordered quantity; quantities already entered are kept.
                                if (disableWithoutBasis && n.N_NUMBER == 0.0f)
                                    n.N_NUMBER = table.N_NUMBER;
                                break;
                            }
                        }
                    }
                    // "BASE" is appended and selected only once. Selecting it filters the list
                    // down to rows from the order.
                    if (!assortmentArray.contains(basisAssortment)) {
                        assortmentArray.add(basisAssortment);
                        assortmentAdapter.notifyDataSetChanged();
                        assortmentSpinner.setSelection(assortmentArray.size() - 1);
                    }
                    // The contract from the order is selected if the client has it; otherwise the
                    // current contract stays.
                    if (!Global.isEmpty(order.N_CONTRACTID))
                        for (Tables.T_CONTRACT contract : contractArray) {
                            if (contract.N_ID.equals(order.N_CONTRACTID)) {
                                contractSpinner.setSelection(contractArray.indexOf(contract));
                                break;
                            }
                        }
                }
                // Runs even when no order was found, so the list and totals always reflect the
                // reset above.
                updateNomenList();
                totalSumReturn();
            } else {
                // The reset runs only when "BASE" was added before, so choosing "no basis" twice
                // does nothing the second time.
                if (assortmentArray.contains(basisAssortment)) {
                    // The ids are set to the literal text "null" here, not to Java null.
                    returnTitle.N_FORMID = "null";
                    returnTitle.N_PRICEID = "null";
                    assortmentArray.remove(basisAssortment);
                    assortmentSpinner.setSelection(0);
                    assortmentAdapter.notifyDataSetChanged();

                    // Basis quantities and prices are cleared; entered quantities, units and
                    // factors stay on the rows.
                    for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                        n.N_STORECHECK = 0.0f;
                        n.N_PRICE = 0.0f;
                    }

                    updateNomenList();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }

    /**
     * Handles taps in both lists and the simulated taps from search, hierarchy and barcode
     * results. In the main list a group row toggles its expansion; any other row becomes selected
     * and opens the quantity dialer.
     */
    public class onClickListItem implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            // Every tap marks the document modified, including group toggles.
            isModified = true;
            // A visible header panel is collapsed first.
            if (headerView.getVisibility() == View.VISIBLE)
                onClickButtonHeader(null);
            Bundle bundle = new Bundle();
            // The drawer state decides which list position refers to, matching how the VIEW_NUMBER
            // branch reads the row back.
            if (!slidingDrawer.isOpened()) {
                if (position >= nomenArray.size() || position < 0)
                    return;
                Tables.O_NOMENCLATURE item = nomenArray.get(position);
                // With hierarchy control, a group tap closes the group and its open descendants,
                // or opens it. Without it the tap only clears the selection and rebuilds.
                if (item.N_ISGROUP) {
                    if (controlHierarchy) {
                        if (isGroupOpen(item))
                            closeOpenGrops(item);
                        else
                            openGroupArray.add(item);
                    }
                    // The list changes shape after a group toggle, so the old index no longer
                    // means anything.
                    selectedItem = -1;
                    updateNomenList();
                    return;
                }
                // Moves the highlight from the previous index to this one before the read-only
                // check, so read-only screens still show the selection.
                Global.selectConvertView(selectedItem, position, lw, false);
                selectedItem = position;
                // Read-only screens stop here with a toast, so the dialer never opens.
                if (isOnlyView) {
                    Global.showToast(R.string.toast_is_only_view);
                    return;
                }
                // The dialer gets a copy of the row as a bundle, plus the client id.
                bundle.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(item));
                bundle.putString("clientID", address.N_ID);
            } else {
                // Positions from the drawer are checked against its own list's size.
                if (position >= nomenSlidingArray.size())
                    return;
                if (position < 0)
                    return;
                Tables.O_NOMENCLATURE item = nomenSlidingArray.get(position);
                // While the drawer is open selectedItem indexes nomenSlidingArray, and
                // OnDrawerClose restores the main-list index later.
                Global.selectConvertView(selectedItem, position, slidingLw, false);
                selectedItem = position;
                if (isOnlyView) {
                    Global.showToast(R.string.toast_is_only_view);
                    return;
                }
                bundle.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(item));
                bundle.putString("clientID", address.N_ID);
            }
            // editType 3 is passed to the dialer with the row.
            bundle.putInt("editType", 3);
            // The dialer is opened only when a row is selected and the dialer is not already open,
            // so repeated taps do not stack dialogs.
            if (selectedItem != -1 && !dialerDialog.isShowing()) {
                dialerDialog.setBundle(bundle);
                // Cancelling only redraws both lists to drop any visual change; the row data is
                // left as it was.
                dialerDialog.setOnCancelListener(dialog -> {
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                });
                // OK sends the dialer's result intent to the VIEW_NUMBER branch, which writes it
                // onto the selected row.
                dialerDialog.setOnOklistener(intent -> onActivityResult(VIEW_NUMBER, RESULT_OK, intent));
                // The dialer prepares itself first and is shown from the callback.
                dialerDialog.prepare(ReturnView.this, () -> dialerDialog.show());
            }
        }
    }

    /**
     * Restores the main-list selection saved when the drawer opened, and shows the floating menu
     * again if the preference allows.
     */
    private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {

        @Override
        public void onDrawerClosed() {
            // restoreSelect was saved when the drawer opened, so selectedItem indexes nomenArray
            // again.
            selectedItem = restoreSelect;
            lwAdapter.notifyDataSetChanged();

            // The menu comes back only when the sliding-panel preference is on, matching onCreate.
            if (Global.preferences.getBoolean("show_sliding_panel", true))
                floatingMenu.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Keeps the main-list selection, clears the selection, and rebuilds the drawer list from the
     * rows with a positive quantity.
     */
    private class OnDrawerOpen implements HalfSlidingDrawer.OnDrawerOpenListener {

        @Override
        public void onDrawerOpened() {
            // The main-list index is kept aside because selectedItem will index the drawer list
            // while it is open.
            restoreSelect = selectedItem;
            selectedItem = -1;
            // The drawer list is rebuilt on every opening, so it always shows the current
            // quantities.
            nomenSlidingArray.clear();
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
                if (nomenclature.N_NUMBER > 0) {
                    nomenSlidingArray.add(nomenclature);
                }
            }
            slidingLwAdapter.notifyDataSetChanged();
            floatingMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the chosen shipment date and shows it as dd.MM.yyyy.
     */
    private class OnDataSet implements ModernDatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(ModernDatePickerDialog app, int year, int monthOfYear, int dayOfMonth) {
            // The date is set at local midnight, because only year, month and day are given.
            Calendar c = new GregorianCalendar(year, monthOfYear, (dayOfMonth));
            timeShipmentDate = c.getTimeInMillis();
            Button setShipmentDate = (Button) findViewById(R.id.shipment_date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            setShipmentDate.setText(sdf.format(c.getTime()));
        }
    }

    /**
     * Reloads every nomenclature row for the current title and price settings. It keeps the edits
     * made so far, applies a pending copy, and swaps the result into nomenSQLArray on the UI
     * thread before rebuilding the list and totals.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLNomen extends AsyncTask<Void, Void, Void> {

        /**
         * array collects the newly loaded rows; hm maps row ids to the old rows whose values have
         * to be carried over.
         */
        private final ArrayList<Tables.O_NOMENCLATURE> array = new ArrayList<>();
        private final HashMap<String, Tables.O_NOMENCLATURE> hm = new HashMap<>();
        private PopupWait pw;

        /**
         * updaterRunning is set before the load starts, and the wait popup covers the list until
         * onPostExecute.
         */
        @Override
        protected void onPreExecute() {
            // The flag stays set until onPostExecute clears it.
            updaterRunning = true;
            pw = new PopupWait(ReturnView.this);
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        /**
         * Builds the new row list off the UI thread; nomenSQLArray itself is replaced only in
         * onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName("UpdateSQLNomen");

            // Only rows with a quantity, a basis quantity or a non-default factor are kept, keyed
            // by id.
            for (Tables.O_NOMENCLATURE n : nomenSQLArray)
                if (n.N_NUMBER != 0 || n.N_STORECHECK != 0 || n.N_FACTOR != 1)
                    hm.put(n.N_ID, n);
            // The price-aware query is used when return prices are enabled, and both queries are
            // given returnTitle.
            if (Global.isReturnPriceEnabled())
                DataBaseHelper.getInstance().get_RETURN_VIEW_NOMENCLATURE_WITH_PRICE(array, returnTitle);
            else
                DataBaseHelper.getInstance().get_RETURN_VIEW_NOMENCLATURE(array, returnTitle);
            // The hierarchy sort is optional and controlled by a preference.
            if (Global.preferences.getBoolean("option_sort_hierarchy", false))
                DataBaseHelper.getInstance().sort_HIERARCHY(array);

            // Quantities, basis quantities, unit, factor and the manual-price flag are carried
            // over. The old price is kept only for manual prices, so a new price type changes
            // every other price.
            if (hm.size() != 0) {
                for (Tables.O_NOMENCLATURE item : array) {
                    Tables.O_NOMENCLATURE n = hm.get(item.N_ID);
                    if (n != null) {
                        item.N_NUMBER = n.N_NUMBER;
                        item.N_STORECHECK = n.N_STORECHECK;
                        item.N_UNIT_ID = n.N_UNIT_ID;
                        item.N_UNIT_NAME = n.N_UNIT_NAME;
                        item.N_FACTOR = n.N_FACTOR;
                        item.N_MANUAL_PRICE = n.N_MANUAL_PRICE;
                        // Only manually entered prices survive the reload; all others come fresh
                        // from the query.
                        if (item.N_MANUAL_PRICE) {
                            item.N_PRICE = n.N_PRICE;
                        }
                    }
                }
            }
            // In copy mode the buffered rows give their quantity, plus unit, factor and price when
            // these are set. The shared buffer is then cleared and set to null, so it is applied
            // only once.
            if (copy && Global.copyBuffer != null) {
                hm.clear();
                for (Tables.O_NOMENCLATURE n : Global.copyBuffer) {
                    hm.put(n.N_ID, n);
                }
                for (Tables.O_NOMENCLATURE n : array) {
                    Tables.O_NOMENCLATURE copyNomen = hm.get(n.N_ID);
                    if (copyNomen != null) {
                        n.N_NUMBER = copyNomen.N_NUMBER;
                        // An empty unit id or name in the buffer does not overwrite the loaded
                        // one.
                        if (!TextUtils.isEmpty(copyNomen.N_UNIT_ID))
                            n.N_UNIT_ID = copyNomen.N_UNIT_ID;
                        if (!TextUtils.isEmpty(copyNomen.N_UNIT_NAME))
                            n.N_UNIT_NAME = copyNomen.N_UNIT_NAME;
                        // Only a positive factor or price from the buffer replaces the loaded
                        // value.
                        if (copyNomen.N_FACTOR > 0)
                            n.N_FACTOR = copyNomen.N_FACTOR;
                        if (copyNomen.N_PRICE > 0)
                            n.N_PRICE = copyNomen.N_PRICE;
                    }
                }
                // The shared buffer is emptied and set to null, so no later reload can apply it
                // again.
                hm.clear();
                Global.copyBuffer.clear();
                Global.copyBuffer = null;
            }
            // Rows with zero balance are removed only when the preference asks for it, before the
            // empty groups are pruned.
            if (Global.preferences.getBoolean("do_not_show_zero_balances", false)) {
                Global.clearZeroBalance(array);
            }
            // Groups left without children are removed, and the factors are checked before the
            // list is handed over.
            Global.deleteEmptyGroup(array);
            Global.testNomenFactor(array);
            return null;
        }

        /**
         * Replaces the contents of nomenSQLArray on the UI thread, handles copy and basis
         * follow-up, then rebuilds the list and totals and clears updaterRunning.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            pw.dismiss();
            // The contents are swapped in place, so every reference to nomenSQLArray sees the new
            // rows.
            nomenSQLArray.clear();
            nomenSQLArray.addAll(array);
            // A copied document counts as modified and opens the drawer to show the copied rows.
            // Clearing copy keeps later reloads from repeating this.
            if (copy) {
                isModified = true;
                slidingDrawer.open();
                copy = false;
            }
            // With a basis id, the basis handling runs again, so the newly loaded rows get the
            // order's quantities and prices back.
            if (baseId != null)
                new OnBasisChange().onItemSelected(null, null, 0, 0);

            // The list and totals are rebuilt only after the new rows are in place.
            updateNomenList();
            totalSumReturn();
            updaterRunning = false;
        }
    }

    /**
     * Changing the price type stores it in the title and reloads the rows with prices for that
     * type.
     */
    private class OnPriceChange implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
            isModified = true;
            // The title is updated before the reload, because the query reads it.
            returnTitle.N_PRICEID = priceNameArray.get(position).N_ID;
            // The reload keeps entered quantities and manual prices; see UpdateSQLNomen.
            Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning);

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }
    }


    /**
     * Copies the quantities of the chosen history rows onto the matching non-group rows, then
     * rebuilds the list and the totals.
     */
    @Override
    protected void onHistorySelected(final ArrayList<Tables.O_NOMENCLATURE> a) {
        // QueryExecutor gets two runnables: the first copies the quantities, the second refreshes
        // the screen.
        new QueryExecutor(getWindow().getDecorView(), new Runnable() {
            @Override
            public void run() {
                // Every history row is compared with every loaded row by id, and group rows are
                // skipped. A history row with no match changes nothing.
                for (Tables.O_NOMENCLATURE history : a) {
                    for (Tables.O_NOMENCLATURE order : nomenSQLArray) {
                        if (!order.N_ISGROUP && TextUtils.equals(order.N_ID, history.N_ID)) {
                            order.N_NUMBER = history.N_NUMBER;
                        }
                    }
                }
            }
        }).execute(new Runnable() {
            @Override
            public void run() {
                // Rebuilding and re-totalling happen after all quantities have been copied.
                updateNomenList();
                totalSumReturn();
            }
        });
    }
}
