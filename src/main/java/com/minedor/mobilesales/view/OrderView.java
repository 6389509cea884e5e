/*
 * Order entry screen: it loads one client address's contracts, price types, warehouses and
 * assortments, lets the user enter quantities, discounts and order details, and saves the order
 * with its rows. onCreate reads the bundle, fills the lists, checks the bans and location rules,
 * then creates or reopens the order title, and UpdateSQLNomen loads the product rows into
 * nomenSQLArray. updateNomenList filters that full list into nomenArray for the main list, and the
 * sliding drawer shows only rows that have a quantity or a store check. Quantities arrive from the
 * number dialog through the VIEW_NUMBER case of onActivityResult, from swipes and from scans, and
 * totalSumOrder recomputes the totals after each of them. SaveOrder writes the title, its rows and
 * an optional cash order in the background, while ThumbnailTask decodes list pictures off the main
 * thread.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.map.google.ClientSetCoordsViewGoogle;
import com.minedor.mobilesales.map.yandex.ClientSetCoordsViewYandex;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.MinedorCheckBox;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.PopupWait;
import com.minedor.utils.ScrollListView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import com.minedor.mobilesales.TrackService;
import com.minedor.utils.HalfSlidingDrawer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimerTask;
import java.util.UUID;
import android.os.Build;
import android.view.KeyEvent;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.photos.controller.ImagePreviewView;
import java.io.File;
import java.util.Collections;
import java.util.GregorianCalendar;
import android.widget.ArrayAdapter;
import com.minedor.mobilesales.dialog.MultiSelectionDialog;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.utils.SwipeLayout;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import com.minedor.mobilesales.database.Tables.O_DELAY;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_CONTRACT;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.database.Tables.T_WAREHOUSE;
import java.util.Arrays;
import java.util.HashMap;
import static com.minedor.mobilesales.Global.copyBuffer;
import static com.minedor.mobilesales.Global.deleteEmptyGroup;
import static com.minedor.mobilesales.Global.executeAsyncTask;
import static com.minedor.mobilesales.Global.getAdress;
import static com.minedor.mobilesales.Global.getNomenclatureFromID;
import static com.minedor.mobilesales.Global.get_MESSAGE_NUMBER;
import static com.minedor.mobilesales.Global.isEmpty;
import static com.minedor.mobilesales.Global.parseFloat;
import static com.minedor.mobilesales.Global.testNomenFactor;
import static com.minedor.mobilesales.Global.thumbnailDirectory;
import java.lang.ref.WeakReference;

/**
 * Extends ActivityPanel and uses state inherited from it throughout, such as isModified,
 * isOnlyView, mFilter, slidingDrawer, headerView and dialerDialog. The request-code constants
 * below route returning screens and dialogs into onActivityResult.
 */
@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    /**
     * Main product list. Its adapter is lwAdapter over nomenArray, and the wait popups of the
     * background tasks are shown in front of it.
     */
    private ScrollListView lw;
    private ListView slidingLw;
    /**
     * Client record taken from the bundle or from a client change. Its N_PARENTID is used to look
     * up the debt, checkBans compares that debt with its N_MAX_DEBT, and its name fills the
     * header.
     */
    private Tables.O_CLIENT parent;
    /**
     * Delivery address the order is for. Its N_ID becomes orderTitle.N_CLIENTID, and it supplies
     * the default contract, price and unit, the priority and exception strings, and the
     * coordinates used by the location checks.
     */
    private Tables.O_ADDRESS address;

    private TextView clientName, clientAddress, clientObject;

    private TextView delayInfo, priceInfo, contractInfo;
    private LinearLayout skuLayout;
    private Button shipmentDate;
    /**
     * Chosen shipment date in milliseconds. 0 means no date: the button then shows the default
     * text, and the 0 is copied into the title on save.
     */
    private long timeShipmentDate;

    private ImageButton clientChangeButton;
    private Spinner priceNameSpinner, assortmentSpinner;
    private Spinner delaySpinner;
    private Spinner contractSpinner;

    private ItemSpinnerAdapter priceNameAdapter;
    private ItemSpinnerAdapter delayAdapter;
    private ItemSpinnerAdapter contractAdapter;

    private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
    private ArrayList<Tables.T_MANUAL_PRICE> manualPriceArray;
    /**
     * File names found in the thumbnail directory. A row shows a picture only when its id followed
     * by .pic is in this set.
     */
    private Set<String> thumbnailsSet;
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
    private Spinner warehouseSpinner;
    private ArrayList<Tables.O_DELAY> delayArray;
    /**
     * Rows currently shown in the main list, rebuilt by updateNomenList from nomenSQLArray. It
     * holds the same objects, so an edit to a shown row also changes the full list that totals and
     * saving read.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    /**
     * nomenSQLArray is the full loaded list read by totals, saving, search and the drawer.
     * priorityArray stays null until the priority assortment first yields rows, and is then kept
     * and remapped to the fresh objects after each reload.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray, priorityArray;
    /**
     * Rows of the sliding drawer. OnDrawerOpen rebuilds it each time from the rows that have a
     * quantity or a store check.
     */
    private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
    /**
     * Groups expanded under hierarchy control. updateNomenList keeps a child row visible only
     * while its parent is in this list.
     */
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
    /**
     * SKU standards for the address's logistic id and client type. It is null when the
     * representation option is off or no standard was found, and the SKU counter is shown only
     * while it is set.
     */
    private ArrayList<Tables.O_STANDART> nomenStandart;
    private ArrayList<Tables.T_CONTRACT> contractArray;

    private LwAdapter lwAdapter;
    private LwAdapterSlidingDrawer slidingLwAdapter;

    private TextView totalSumSlidingText;
    private TextView totalSumText, discountSumText, discountSlidingText, totalSKU;
    private ImageView mDiscountButton;
    private FloatingActionsMenu floatingMenu;

    private MinedorCheckBox mCashCheckBox;
    private EditText mCashSum;
    private LinearLayout mProfitHolder;
    private TextView mProfitPercentView;
    private TextView mProfitView;
    private LinearLayout mCashHolder;

    private EditText commentView;
    /**
     * Comment from the client's previous order, shown grey as a suggestion. While it is non-null,
     * SaveOrder stores an empty comment and text changes do not mark the order modified.
     */
    private String mLastComment;

    private boolean control_of_packaging;
    private boolean controlHierarchy;
    /**
     * True for an order created on this screen until its first successful save. It decides whether
     * photos are deleted when leaving, whether a store check is demanded on save, and which flag
     * the loader gets for an existing order.
     */
    private boolean isNewOrder;

    /**
     * Static flag set from the start of UpdateSQLNomen.onPreExecute to the end of its
     * onPostExecute, and passed to Global.executeAsyncTask with each new reload.
     */
    public static boolean updaterRunning;
    /**
     * Raised by OnAssortmentChange around its call to updateNomenList, which reads it to scroll to
     * the top and clears it at its end. While it is set, nested assortment callbacks return at
     * once.
     */
    private boolean assortmentChanged;

    private DiscountController mDiscountController;
    /**
     * Order-sum discount tiers for the client, loaded by UpdateSQLNomen. DiscountController
     * searches them from the end of the list.
     */
    private ArrayList<Tables.T_DISCOUNT_ORDER> mDiscountSumOrderArray;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. VIEW_NUMBER
     * is also used when the number dialog hands back its result directly.
     */
    private static final int IMAGE_PREVIEW = 18953285;
    private static final int VIEW_HIERACLY = 51523875;
    private static final int VIEW_NUMBER = 305210130;
    private static final int VIEW_CLIENT_CHANGE = 305271636;

    private Tables.T_ORDER_TITLE orderTitle;
    private Tables.T_ASSORTMENT selectedAssortment;

    /**
     * Order total after row discounts with returnable rows left out. It is set by totalSumOrder
     * and copied to the title on save.
     */
    private float totalSum;
    /**
     * Accumulators that getSumForGroup adds to while a group row is drawn. The adapter zeroes both
     * before each group.
     */
    private float group_sum_number;
    private float group_sum_storecheck;

    /**
     * Index of the highlighted row in whichever list is active, or -1 for none. restoreSelect
     * holds the main list's index while the drawer is open.
     */
    private int selectedItem = -1;
    private int restoreSelect = -1;

    private LocationManager lm;
    /**
     * True when the bundle carries the copy key. A new title is then created, and the first load
     * takes quantities from Global.copyBuffer before clearing the flag.
     */
    private boolean copy;
    /**
     * Coordinates and accuracy of the fix used for this order. A latitude of 0 counts as no fix
     * yet, and the latitude and longitude are written to the title on save.
     */
    private double wifiLAT;
    private double wifiLNG;
    private float wifiACC;
    /**
     * Set when onCreate finishes. On save, the time elapsed since then is added to the title's
     * N_PERIOD, so reopening an order accumulates time.
     */
    private long openDate;
    private PopupWait geoWait;
    /**
     * When set, the search screen reopens after a quantity has been entered for the row that was
     * found.
     */
    private boolean openSearchBox;
    private Timer geoTimer;
    private static final int GEO_WAIT = 30000;
    /**
     * Row whose set button opened a set assortment. It is selected again after the back button
     * returns to lastAssortmentIndex, then cleared.
     */
    private Tables.O_NOMENCLATURE restoreItemSelection;

    /**
     * Cached allocate_sales_new setting. When it is non-zero, rows with sales get blue names, and
     * a change of the setting makes onSettingChange reload the rows.
     */
    private int allocateSales;

    /**
     * Takes the first location update delivered. It keeps the fix only while no latitude is known
     * yet, and with disable_ordering_on_the_couch on it closes the screen when
     * Global.pointInCircle rejects the fix against the address coordinates.
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Updates stop at the first callback, so this listener supplies at most one fix per
            // opening.
            lm.removeUpdates(locationListener);
            if (location != null && wifiLAT == 0) {
                // Removes the wait popup and cancels the timer that would close the screen when no
                // fix arrives.
                if(geoWait != null) {
                    geoWait.dismiss();
                    geoTimer.cancel();
                }
                wifiLAT = location.getLatitude();
                wifiLNG = location.getLongitude();
                wifiACC = location.getAccuracy();

                if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false))
                    if (!Global.pointInCircle(wifiLAT, wifiLNG, address.N_LAT, address.N_LNG, wifiACC)) {
                        Global.log(R.string.log_take_order_not_from_location, true);
                        finish();
                    }
            }
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    /**
     * Assortment position saved by a row's set button before a set assortment is selected. The
     * back button on set rows selects it again.
     */
    private int lastAssortmentIndex;


    /**
     * Binds the view fields and wires up the comment field. onCreate calls it before any other
     * setup step because those steps use these fields.
     */
    private void findViews() {
        clientName = findViewById(R.id.order_view_client_name);
        clientAddress = findViewById(R.id.order_view_client_address);
        clientObject = findViewById(R.id.order_view_client_object);

        totalSumText = findViewById(R.id.order_view_total_sum);
        totalSumSlidingText = findViewById(R.id.order_view_total_sum_sliding);
        discountSumText = findViewById(R.id.order_view_discount_sum);
        discountSlidingText = findViewById(R.id.order_view_sliding_discount_sum);

        shipmentDate = findViewById(R.id.shipment_date);

        mCashCheckBox = findViewById(R.id.cash_checkbox);
        mCashHolder = findViewById(R.id.cash_holder);
        mCashSum = findViewById(R.id.cash_sum);
        mProfitPercentView = findViewById(R.id.text_profit_percent);
        mProfitView = findViewById(R.id.text_profit);
        mProfitHolder = findViewById(R.id.text_profit_holder);

        mDiscountButton = findViewById(R.id.discount_button);
        floatingMenu = findViewById(R.id.floating_menu);

        // With show_sliding_panel off the floating menu stays hidden. OnDrawerClose checks the
        // same option before showing it again.
        if (!Global.preferences.getBoolean("show_sliding_panel", true))
            floatingMenu.setVisibility(View.GONE);

        totalSKU = findViewById(R.id.order_view_total_sku);
        skuLayout = findViewById(R.id.sku_layout);

        commentView = findViewById(R.id.order_view_comment);
        // Gives the keyboard a Done action and single-line text that capitalises sentences.
        commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentView.setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // the first tap clears the comment shown from the previous order
        commentView.setOnClickListener(view -> {
            // The listener removes itself, so later taps edit the text normally. Clearing
            // mLastComment also lets the text watcher start marking the order modified.
            if (mLastComment != null) {
                commentView.setHint(R.string.text_comment);
                commentView.setText(null);
                commentView.setTextColor(Color.BLACK);
                commentView.setOnClickListener(null);
                mLastComment = null;
            }
        });

        contractInfo = findViewById(R.id.contract_info);
        delayInfo = findViewById(R.id.order_view_delay_info);
        priceInfo = findViewById(R.id.order_view_price_info);
        clientChangeButton = findViewById(R.id.order_view_client_change_button);
        assortmentSpinner = findViewById(R.id.order_view_assort_spinner);
        contractSpinner = findViewById(R.id.contract_spinner);
        delaySpinner = findViewById(R.id.order_view_delay_spinner);
        priceNameSpinner = findViewById(R.id.order_view_price_name_spinner);
        slidingDrawer = findViewById(R.id.half_drawer);
        lw = findViewById(R.id.order_view_selection_list);
        slidingLw = findViewById(R.id.order_view_sliding_list);
        warehouseSpinner = findViewById(R.id.warehouse_spinner);

        setupFloatActionButton();

    }

    /**
     * Creates the lists and reads the settings for this screen. It has to run before
     * fillArraysFromDatabase, which fills these lists. Of these settings, onSettingChange rereads
     * controlHierarchy and allocateSales.
     */
    private void variablesInit() {
        manualPriceArray = new ArrayList<>();
        thumbnailsSet = new HashSet<>();
        priceNameArray = new ArrayList<>();
        assortmentArray = new ArrayList<>();
        delayArray = new ArrayList<>();
        nomenArray = new ArrayList<>();
        nomenSQLArray = new ArrayList<>();
        nomenSlidingArray = new ArrayList<>();
        openGroupArray = new ArrayList<>();
        contractArray = new ArrayList<>();
        warehouseArray = new ArrayList<>();

        control_of_packaging = Global.preferences.getBoolean("control_of_packaging", false);
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        // The setting is stored as a string, and its default of 1 turns the sales highlighting on.
        allocateSales = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
        mDiscountController = new DiscountController();
    }

    /**
     * Binds each spinner to its list and selects the entries recorded in orderTitle. The listeners
     * are attached through post or postDelayed, so the setSelection calls further down in this
     * method run while no listener is set yet.
     */
    public void setupSpinners() {
        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this, warehouseArray);
        warehouseSpinner.setAdapter(adapter);
        warehouseSpinner.postDelayed(() -> warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange()), 50);

        // With a single warehouse there is nothing to choose, so the spinner is hidden, though it
        // still supplies the warehouse id on save.
        if (warehouseArray.size() == 1) {
            warehouseSpinner.setVisibility(View.GONE);
        }

        priceNameAdapter = new ItemSpinnerAdapter(this, priceNameArray);
        OnPriceChange onPriceChange = new OnPriceChange();
        // When the address has manual prices, the price entries get a restore image, and clicking
        // it runs OnPriceChange.onClick to reapply them.
        if(manualPriceArray.size() > 0) {
            priceNameAdapter.setImageResourceId(R.drawable.button_restore);
            priceNameAdapter.setImageClickListener(onPriceChange);
        }
        priceNameSpinner.setAdapter(priceNameAdapter);
        priceNameSpinner.postDelayed(() -> priceNameSpinner.setOnItemSelectedListener(onPriceChange), 50);

        ItemSpinnerAdapter adapter1 = new ItemSpinnerAdapter(this, assortmentArray);
        assortmentSpinner.setAdapter(adapter1);
        assortmentSpinner.post(() -> assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange()));

        contractAdapter = new ItemSpinnerAdapter(this, contractArray);
        contractSpinner.setAdapter(contractAdapter);
        contractSpinner.postDelayed(() -> contractSpinner.setOnItemSelectedListener(new OnContractChange()), 50);

        delayAdapter = new ItemSpinnerAdapter(this, delayArray);
        delaySpinner.setAdapter(delayAdapter);
        delaySpinner.postDelayed(() -> delaySpinner.setOnItemSelectedListener(new OnDelayChange()), 50);

        for (Tables.T_PRICE_NAME o : priceNameArray) {
            if (o.N_ID.equalsIgnoreCase(orderTitle.N_PRICEID)) {
                priceNameSpinner.setSelection(priceNameArray.indexOf(o));
                break;
            }
        }

        // Selecting the order's warehouse also selects that warehouse's assortment when it has
        // one. The loop over warehouses stops at the first match in either case.
        for (Tables.T_WAREHOUSE o : warehouseArray) {
            if (o.N_ID.equals(orderTitle.N_WAREHOUSE_ID)) {
                warehouseSpinner.setSelection(warehouseArray.indexOf(o));

                if (Global.isEmpty(o.N_ASSORTMENTID))
                    break;
                for (Tables.T_ASSORTMENT assort : assortmentArray) {
                    if (TextUtils.equals(o.N_ASSORTMENTID, assort.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(assort));
                    }
                }
                break;
            }
        }

        for (Tables.T_CONTRACT o : contractArray) {
            if (o.N_ID.equalsIgnoreCase(orderTitle.N_CONTRACTID)) {
                contractSpinner.setSelection(contractArray.indexOf(o));
                break;
            }
        }

        // Delay entries use id "1" for delay and "0" for fact payment, and the boolean N_DELAY is
        // mapped to one of these ids.
        for (Tables.O_DELAY o : delayArray) {
            if (o.N_ID.equals(orderTitle.N_DELAY ? "1" : "0")) {
                delaySpinner.setSelection(delayArray.indexOf(o));
                break;
            }
        }

        // control_of_price locks the price type to the default chosen for the order.
        if (Global.preferences.getBoolean("control_of_price", false)) {
            priceNameSpinner.setEnabled(false);
        }
    }

    /**
     * Rebuilds address, client and order title from nested bundles. onCreate treats a null address
     * or client as an error and a null title as a new order. The copy flag depends only on the
     * presence of the copy key, not on its value.
     */
    @SuppressWarnings("ConstantConditions")
    public void extractBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle.getBundle("address"));
            parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, bundle.getBundle("parent"));
            orderTitle = (Tables.T_ORDER_TITLE) DataBaseHelper.getInstance().bungleToClass(Tables.T_ORDER_TITLE.class, bundle.getBundle("orderTitle"));
            copy = bundle.containsKey("copy");
        }
    }

    /**
     * Loads warehouses, price types, manual prices and contracts for the address. Price types the
     * address is allowed are tried first, and get_PRICE_NAME_WITH_LIMIT fills the list only when
     * none come back. Without a parent id no contracts are loaded, and checkBans then stops the
     * screen.
     */
    private void fillArraysFromDatabase() {
        DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);
        DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, address.N_ID, null);
        if (priceNameArray.isEmpty())
            DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);

        manualPriceArray = DataBaseHelper.getInstance().get_MANUAL_PRICE_LIST(address.N_ID);

        if (address.N_PARENTID != null)
            DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
    }

    /**
     * Builds the assortment list. Database entries A and B become NULL (all groups), A, B, and
     * with the last_order option LAST and LAST_SALES are appended. A non-empty priority string on
     * the address puts PRIORITY in front of all of these; otherwise the address's default
     * assortment, when listed, is moved to position 0.
     */
    private void setupAssortment() {
        Tables.T_ASSORTMENT priority = null;
        if (!Global.isEmpty(address.N_PRIORITY)) {
            priority = new Tables.T_ASSORTMENT();
            priority.N_ID = "PRIORITY";
            priority.N_NAME = Global.getResourceString(R.string.node_name_priority);
        }

        Tables.T_ASSORTMENT noAssortiment = new Tables.T_ASSORTMENT();
        noAssortiment.N_ID = "NULL";
        noAssortiment.N_NAME = Global.getResourceString(R.string.node_name_all_group);
        DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);
        assortmentArray.add(0, noAssortiment);

        if (Global.preferences.getBoolean("last_order", true)) {
            Tables.T_ASSORTMENT lastOrder = new Tables.T_ASSORTMENT();
            lastOrder.N_ID = "LAST";
            lastOrder.N_NAME = Global.getResourceString(R.string.node_name_last_order);
            assortmentArray.add(lastOrder);

            Tables.T_ASSORTMENT lastSale = new Tables.T_ASSORTMENT();
            lastSale.N_ID = "LAST_SALES";
            lastSale.N_NAME = Global.getResourceString(R.string.node_name_last_sale);
            assortmentArray.add(lastSale);
        }
        if (priority != null) {
            assortmentArray.add(0, priority);
        } else if (!Global.isEmpty(address.N_DEFAULT_ASSORTMENT)) {
            for (Tables.T_ASSORTMENT ass : assortmentArray) {
                if (address.N_DEFAULT_ASSORTMENT.equals(ass.N_ID)) {
                    // The list is changed inside the for-each, and the break right after it ends
                    // the iteration before the changed list is read again.
                    assortmentArray.remove(ass);
                    assortmentArray.add(0, ass);
                    break;
                }
            }
        }
    }

    /**
     * Returns false, after a sound or a message, when no order may be started. A new order is
     * blocked when a store check is required, is not entered inside the order, and none exists
     * today. Missing contracts or price types also block. The debt check applies only to a
     * positive N_MAX_DEBT: a limit of 1000 with a debt of 1200 blocks, and a limit of 0 skips the
     * check.
     */
    private boolean checkBans() {
        if (orderTitle == null && Global.preferences.getBoolean("control_of_store_check", false) &&
                !Global.preferences.getBoolean("storecheck_in_order", false)) {
            if (!DataBaseHelper.getInstance().perDayHaveStorececk(address.N_ID, Calendar.getInstance().getTimeInMillis())) {
                Global.showToast(R.string.toast_storecheck_nofound);
                return false;
            }
        }

        if (contractArray.isEmpty()) {
            Global.playError();
            Global.log(R.string.log_contract_not_found, true);
            return false;
        }
        if (priceNameArray.size() == 0) {
            Global.playError();
            Global.log(R.string.log_price_type_not_found, true);
            return false;
        }
        System.out.println(DataBaseHelper.getInstance().get_DEBT_SUM_FOR_CLIENT(parent.N_PARENTID));
        if (parent.N_MAX_DEBT > 0 && DataBaseHelper.getInstance().get_DEBT_SUM_FOR_CLIENT(parent.N_PARENTID) > parent.N_MAX_DEBT) {
            Global.playError();
            Global.showToast(getString(R.string.exceeded_maximum_debt) + ": " + Global.sumFormat(parent.N_MAX_DEBT));
            return false;
        }

        return true;
    }

    /**
     * For a new order with disable_ordering_without_location on, an address with latitude 0 blocks
     * ordering. The dialog can open a screen for setting the address coordinates, chosen by
     * Global.getUsesMapId (0 or 1), and either answer then closes this screen. The method returns
     * false at once, so onCreate stops setting up and leaves the closing to the dialog.
     */
    private boolean checkOrderWihtNoLocation() {
        if (orderTitle == null && Global.preferences.getBoolean("disable_ordering_without_location", false))
            if (address.N_LAT == 0) {
                new QuestionDialog(this, R.string.toast_disable_ordering_without_location, (dialog, which) -> {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = null;
                        switch (Global.getUsesMapId()) {
                            case 0:
                                intent = new Intent(OrderView.this, ClientSetCoordsViewYandex.class);
                                break;
                            case 1:
                                intent = new Intent(OrderView.this, ClientSetCoordsViewGoogle.class);
                                break;
                        }

                        // The coordinate screen receives the client and the address as nested
                        // bundles, in the same form this screen reads them.
                        Bundle bundle = new Bundle();
                        bundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(parent));
                        bundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(address));

                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }).show();
                Global.playError();
                return false;
            }
        return true;
    }

    /**
     * Switches the screen to read-only. isOnlyView stops saving and quantity entry in the handlers
     * below, and the inputs for price, contract, delay, assortment and comment are disabled while
     * the client change button is hidden.
     */
    private void setOnlyView() {
        isOnlyView = true;
        priceNameSpinner.setEnabled(false);
        contractSpinner.setEnabled(false);
        delaySpinner.setEnabled(false);
        assortmentSpinner.setEnabled(false);
        commentView.setEnabled(false);
        clientChangeButton.setVisibility(View.GONE);
    }

    /**
     * Only marks the order modified. SaveOrder reads the chosen delay from the spinner.
     */
    private class OnDelayChange implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            isModified = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Rebuilds the list for the chosen assortment, clearing the selection and the expanded groups.
     * The selected entry is also kept in selectedAssortment, which the adapter reads to draw set
     * rows.
     */
    private class OnAssortmentChange implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            if (assortmentChanged) return;
            selectedItem = -1;
            openGroupArray.clear();
            selectedAssortment = assortmentArray.get(arg2);
            assortmentChanged = true;
            updateNomenList();
            assortmentChanged = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }


    /**
     * Restores the main list selection that OnDrawerOpen saved, and shows the floating menu again
     * unless show_sliding_panel is off.
     */
    private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {
        @Override
        public void onDrawerClosed() {
            selectedItem = restoreSelect;
            lwAdapter.notifyDataSetChanged();
            boolean first_open = Global.preferences.getBoolean("show_sliding_panel", true);
            if (first_open) {
                floatingMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills the screen from an existing order title. Unless the order is being copied, it opens
     * read-only when it was uploaded or approved, or when check printing is controlled and a check
     * number exists. The delay entry is offered only when the order's contract has delay days, and
     * the fact entry is added in every case.
     */
    private void fillUpNewOnBasis() {
        if (!copy && (orderTitle.N_UPLOAD || orderTitle.N_APPROVED || (Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(orderTitle.N_CHECK_NUMBER)))) {
            setOnlyView();
        }
        delayArray.clear();

        Tables.T_CONTRACT contract = null;
        for (Tables.T_CONTRACT _contract : contractArray) {
            if (!Global.isEmpty(orderTitle.N_CONTRACTID) && _contract.N_ID.equals(orderTitle.N_CONTRACTID)) {
                contract = _contract;
                break;
            }
        }
        if ((contract != null) && (contract.N_DAY_OF_DELAY > 0)) {
            delayArray.add(new Tables.O_DELAY("1", Global.getResourceString(R.string.node_name_delay)));
        }
        delayArray.add(new Tables.O_DELAY("0", Global.getResourceString(R.string.node_name_fact)));

        if (!Global.isEmpty(orderTitle.N_COMMENT)) {
            commentView.setText(orderTitle.N_COMMENT);
        }

        timeShipmentDate = orderTitle.N_SHIPMENT_DATE;

        if (timeShipmentDate != 0) {
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(timeShipmentDate));
        }
    }


    /**
     * Starts a fresh title with a random id, the current dates, the address as client and the
     * first warehouse. Contract, price and delay come from spinnerSetDefaults, and onCreate closes
     * the screen when that fails. For a copy this replaces the title read from the bundle.
     */
    private boolean createNewOrder() {
        isNewOrder = true;
        orderTitle = new Tables.T_ORDER_TITLE();
        orderTitle.N_CREATE_DATE = System.currentTimeMillis();
        orderTitle.N_ID = UUID.randomUUID().toString();
        orderTitle.N_DATE = System.currentTimeMillis();
        orderTitle.N_CLIENTID = address.N_ID;
        orderTitle.N_PARENTID = address.N_PARENTID;
        if (warehouseArray.size() > 0) {
            orderTitle.N_WAREHOUSE_ID = warehouseArray.get(0).N_ID;
        }
        return spinnerSetDefaults();
    }

    /**
     * Chooses the price type: the contract's price when set, else the address default. An id that
     * is not in priceNameArray falls back to the first entry, unless control_of_price is on, in
     * which case the method fails. On success the id goes to orderTitle.N_PRICEID whenever a title
     * exists.
     */
    private boolean setDefaultPrice(Tables.T_CONTRACT contract) {
        String priceID = null;
        if ((contract != null) && (!Global.isEmpty(contract.N_PRICEID))) {
            priceID = contract.N_PRICEID;
        } else {
            priceID = address.N_DEFAULT_PRICEID;
        }
        Tables.T_PRICE_NAME priceName = null;
        if (!Global.isEmpty(priceID)) {
            for (Tables.T_PRICE_NAME _priceName : priceNameArray) {
                if (_priceName.N_ID.equals(priceID)) {
                    priceName = _priceName;
                    break;
                }
            }
        }

        if (priceName == null) {
            if (Global.preferences.getBoolean("control_of_price", false)) {
                Global.log(R.string.log_price_type_not_found, true);
                return false;
            }
            if (priceNameArray.size() > 0) {
                priceName = priceNameArray.get(0);
            }
        }

        if (priceName == null) {
            Global.log(R.string.log_price_type_not_found, true);
            return false;
        }

        if (orderTitle != null) {
            orderTitle.N_PRICEID = priceName.N_ID;
        }
        return true;
    }

    /**
     * Picks the contract: the address default when it is in contractArray, else the first
     * contract. With no contracts at all, a contract named Default is built for the client's
     * parent and inserted into the database. Then the expiry warning runs, the price is set, and
     * contract, delay flag and form are written to the title before the delay list is rebuilt.
     * Returns false only when no price type can be set.
     */
    private boolean spinnerSetDefaults() {
        Tables.T_CONTRACT contract = null;
        if (!Global.isEmpty(address.N_DEFAULT_CONTRACTID)) {
            for (Tables.T_CONTRACT _contract : contractArray) {
                if (_contract.N_ID.equals(address.N_DEFAULT_CONTRACTID)) {
                    contract = _contract;
                    break;
                }
            }
        }
        if (contract == null) {
            if (contractArray.size() > 0) {
                contract = contractArray.get(0);
            } else {
                contract = new Tables.T_CONTRACT();
                contract.N_ID = UUID.randomUUID().toString();
                contract.N_NAME = "Default";
                contract.N_FORM = "2";
                contract.N_FORMID = "2";
                contract.N_PARENTID = parent.N_PARENTID;
                DataBaseHelper.getInstance().insertValues(contract);
            }
        }
        notityContractExpiried(contract);

        if (!setDefaultPrice(contract)) {
            return false;
        }

        orderTitle.N_CONTRACTID = contract.N_ID;
        orderTitle.N_DELAY = contract.N_DAY_OF_DELAY > 0;
        orderTitle.N_FORMID = contract.N_FORMID;

        fillDelayBasisForm(contract);

        return true;
    }

    /**
     * Sets up the screen in a fixed order: views, bundle, lists, bans and location rule, adapters,
     * order title, search, assortments, spinners and client info. The spinners come after the
     * title because they select entries from it. The location is settled next, and the rows load
     * through UpdateSQLNomen posted to the list, so they arrive after the screen is first drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.order_view);
        super.onCreate(savedInstance);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViews();
        extractBundle();

        // Without client and address nothing can be loaded, so the screen closes.
        if ((parent == null) || (address == null)) {
            Global.playError();
            Global.log(R.string.log_error_bundle, true);
            this.finish();
            return;
        }

        setClassToBundle(address);

        variablesInit();
        fillArraysFromDatabase();

        if (!checkBans()) {
            this.finish();
            return;
        }
        // No finish here: the dialog opened by checkOrderWihtNoLocation closes the screen after
        // the user answers.
        if (!checkOrderWihtNoLocation()) {
            return;
        }

        slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpen());
        slidingDrawer.setOnDrawerCloseListener(new OnDrawerClose());
        if (Global.preferences.getBoolean("control_of_price", false)) {
            priceNameSpinner.setEnabled(false);
        }

        if (Global.isFunnyDays()) {
            ((ImageView) findViewById(R.id.handle_tail)).setImageResource(R.drawable.ic_sliding_drawer_handle_funny);
        }
        PackageManager pm = getPackageManager();
        // The barcode button shows when manual barcode entry is on, or otherwise only on devices
        // that have a camera with autofocus.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
        } else {
            boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            boolean hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
            if (hasCamera && hasAutoFocus) {
                findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
            }
        }

        lwAdapter = new LwAdapter(this, nomenArray);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener(new OnClickListItem());
        lw.setItemsCanFocus(true);

        // Cash fields appear only with control_selling. Checking the box while the sum is empty
        // fills in the order total, and tapping the sum clears it.
        if (!Global.preferences.getBoolean("control_selling", false)) {
            mCashHolder.setVisibility(View.GONE);
        } else {
            if (orderTitle != null) {
                mCashCheckBox.setChecked(orderTitle.N_SHIPPED);
                if (orderTitle.N_CASH_SUM != 0) {
                    mCashSum.setText(Global.sumFormat(orderTitle.N_CASH_SUM));
                }
            }
            mCashSum.setOnClickListener(view -> mCashSum.getText().clear());
            mCashSum.setCursorVisible(false);
            mCashCheckBox.setOnClickListener(view -> {
                if (mCashSum.getText().toString().isEmpty() && mCashCheckBox.isChecked()) {
                    mCashSum.setText(Global.sumFormat(orderTitle.N_SUM));
                }
            });
        }

        slidingLwAdapter = new LwAdapterSlidingDrawer(this, nomenSlidingArray);
        slidingLw.setAdapter(slidingLwAdapter);
        slidingLw.setOnItemClickListener(new OnClickListItem());

        // An existing title fills the comment, the delay list and the shipment date, including
        // when the title is about to be copied.
        if (orderTitle != null) {
            fillUpNewOnBasis();
        }

        // An existing order is edited as is; a missing or copied one is created anew
        if ((orderTitle == null || copy) && !createNewOrder()) {
            finish();
            return;
        }

        // With previous_note on and no comment yet, the last order's comment is shown grey as a
        // suggestion; see mLastComment.
        if ((commentView.getText().length() == 0) && (Global.preferences.getBoolean("previous_note", false))) {
            Tables.T_ORDER_TITLE lastOrderTitle = DataBaseHelper.getInstance().getLastOrderTitle(orderTitle);
            if (lastOrderTitle != null) {
                mLastComment = lastOrderTitle.N_COMMENT;
                commentView.setText(mLastComment);
                commentView.setTextColor(Color.GRAY);
                commentView.setSelection(0);
            }
        }

        setupSearch();
        setupAssortment();
        setupSpinners();
        setClientInfo();

        super.setObject(0, orderTitle.N_ID);
        if (address != null) {
            super.setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
        }

        // Every comment change marks the order modified, except while the grey suggestion is still
        // in place.
        commentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mLastComment == null) {
                    isModified = true;
                }
            }
        });

        boolean permission = true;

        try {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                permission = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Location source in order: TrackService values when locationActually reports them
        // current; else the last network fix when Global.pointInCircle accepts it for the address;
        // else fresh updates through locationListener, with GPS added when
        // disable_ordering_on_the_couch is on. Without the fine location permission, only the
        // TrackService values can be used.
        if (!TrackService.locationActually()) {
            if (permission) {
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation == null || !Global.pointInCircle(lastLocation.getLatitude(), lastLocation.getLongitude(), address.N_LAT, address.N_LNG, lastLocation.getAccuracy())) {
                    try {
                        // Removing the listener first means the requests below leave it registered
                        // only once.
                        lm.removeUpdates(locationListener);
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener);
                        if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false)) {
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener);
                        }
                    } catch (Exception e) {
                        Global.log(R.string.log_network_provider_not_respond, false);
                        Global.log(e);
                    }
                } else {
                    wifiLAT = lastLocation.getLatitude();
                    wifiLNG = lastLocation.getLongitude();
                    wifiACC = lastLocation.getAccuracy();
                }
            }
        } else {
            wifiLAT = TrackService.infoLAT;
            wifiLNG = TrackService.infoLNG;
            wifiACC = TrackService.infoACC;
        }

        // With disable_ordering_on_the_couch on and no fix yet, a wait popup shows and a timer
        // closes the screen after 30 seconds unless a fix has arrived by then. A fix that is
        // already known but lies outside the address circle closes the screen at once.
        if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false)) {
            if (wifiLAT == 0) {
                geoWait = new PopupWait(this, Toast.LENGTH_LONG);
                geoWait.setImage(R.drawable.ic_satellite);
                geoWait.showFrontOf(lw);
                geoTimer = new Timer("GeoTimer");
                geoTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        geoWait.dismiss();
                        if (wifiLAT == 0) {
                            // The timer runs on its own thread, so the toast and the finish are
                            // posted to the main looper.
                            new Handler(getMainLooper()).post(() -> {
                                Global.showToast(R.string.toast_location_unknown);
                                finish();
                            });

                        }
                    }
                }, 30 * 1000);
            } else {
                if (!Global.pointInCircle(wifiLAT, wifiLNG, address.N_LAT, address.N_LNG, wifiACC)) {
                    Global.log(R.string.log_take_order_not_from_location, true);
                    this.finish();
                }
            }
        }

        // Posting the load lets it start after setup has finished, with false as its manual flag.
        lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(false), updaterRunning));

        Button but = findViewById(R.id.document_date);
        but.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(orderTitle.N_DATE));
        // The document date can be changed only with change_the_document_date.
        if (!Global.preferences.getBoolean("change_the_document_date", false)) {
            but.setEnabled(false);
        }

        openDate = System.currentTimeMillis();


        setupDynamicFields(Tables.T_ORDER_TITLE.class, orderTitle.N_ID, address.N_ID);

        setupHistory(address, 0, orderTitle.N_ID);
    }

    /**
     * Fills the header from the client and address. The third line joins object, client type,
     * logistic id and contact with spaces and trims the result: object "Shop", type "A", logistic
     * "L2" and no contact give "Shop A L2".
     */
    private void setClientInfo() {

        if (parent.N_NAME == null) {
            parent.N_NAME = "";
        }

        clientName.setText(parent.N_NAME.trim());
        clientAddress.setText(Global.isEmpty(address.N_ADDRESS) ? Global.getResourceString(R.string.text_address_empty) : address.N_ADDRESS.trim());

        String objectStr = Global.isEmpty(address.N_OBJECT) ? "" : address.N_OBJECT;
        if (!Global.isEmpty(address.N_CLIENTTYPEID)) {
            objectStr = objectStr + " " + address.N_CLIENTTYPEID;
        }
        if (!Global.isEmpty(address.N_LOGISTICID)) {
            objectStr = objectStr + " " + address.N_LOGISTICID;
        }
        objectStr = objectStr + " " + (Global.isEmpty(address.N_CONTACT) ? "" : address.N_CONTACT.trim());

        clientObject.setText(objectStr.trim());
    }

    /**
     * Collapses a group and its open descendants: child groups found in openGroupArray are
     * collapsed recursively and removed, then the group itself is removed.
     */
    private void closeOpenGrops(Tables.O_NOMENCLATURE name) {
        ArrayList<Tables.O_NOMENCLATURE> closeList = new ArrayList<>();
        for (int i = 0; i < openGroupArray.size(); i++) {
            Tables.O_NOMENCLATURE group = openGroupArray.get(i);
            if (group.N_PARENTID != null && group.N_PARENTID.equals(name.N_ID)) {
                closeList.add(group);
                closeOpenGrops(group);
                i = 0;
            }
        }
        for (Tables.O_NOMENCLATURE group : closeList) {
            openGroupArray.remove(group);
        }
        openGroupArray.remove(name);
    }

    /**
     * Adds the N_SUM of every item below a group, recursing through subgroups, to
     * group_sum_number, and each store check divided by its factor to group_sum_storecheck. Two
     * items with sums 50 and 30 give 80, and a store check of 12 with factor 6 adds 2. Nothing is
     * reset here, so the caller zeroes both fields first.
     */
    private void getSumForGroup(Tables.O_NOMENCLATURE group) {
        for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
            if (nomen.N_PARENTID != null && nomen.N_PARENTID.equals(group.N_ID)) {
                if (nomen.N_ISGROUP) {
                    getSumForGroup(nomen);
                } else {
                    group_sum_number += nomen.N_SUM;
                    group_sum_storecheck += nomen.N_STORECHECK / nomen.N_FACTOR;
                }
            }
        }
    }

    /**
     * With alert_contract on and a termination date set, warns with a sound once the date has
     * passed, or with a message alone when the date falls within the next seven days (7 × 24 hours
     * = 604,800,000 ms).
     */
    private void notityContractExpiried(Tables.T_CONTRACT contract) {
        if (Global.preferences.getBoolean("alert_contract", false)) {
            if (contract.N_DAY_OF_TERMINATION > 0) {
                if (contract.N_DAY_OF_TERMINATION < System.currentTimeMillis()) {
                    Global.showToast(R.string.warning_contract_expiried, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(contract.N_DAY_OF_TERMINATION));
                    Global.playAlert();
                } else {
                    if (contract.N_DAY_OF_TERMINATION < (System.currentTimeMillis() + (1000L * 60 * 60 * 24 * 7))) {
                        Global.showToast(R.string.warning_contract_soon_to_end, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(contract.N_DAY_OF_TERMINATION));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the delay choices: delay (id "1") first when the contract has delay days or the
     * order already has a delay, then fact (id "0"). Callers notify delayAdapter afterwards where
     * the spinner is already bound.
     */
    private void fillDelayBasisForm(Tables.T_CONTRACT contract) {
        delayArray.clear();
        if ((contract.N_DAY_OF_DELAY > 0) || orderTitle.N_DELAY) {
            Tables.O_DELAY delay = new Tables.O_DELAY();
            delay.N_ID = "1";
            delay.N_NAME = Global.getResourceString(R.string.node_name_delay);
            delayArray.add(delay);
        }
        Tables.O_DELAY delay = new Tables.O_DELAY();
        delay.N_ID = "0";
        delay.N_NAME = Global.getResourceString(R.string.node_name_fact);
        delayArray.add(delay);
    }

    /**
     * True when the row's parent is an expanded group. updateNomenList checks N_PARENTID for null
     * before calling it.
     */
    private boolean openGroupContains(Tables.O_NOMENCLATURE nomen) {
        for (Tables.O_NOMENCLATURE candidate : openGroupArray) {
            if (nomen.N_PARENTID.equals(candidate.N_ID)) {
                return true;
            }
        }
        return false;
    }

    private boolean isGroupOpen(Tables.O_NOMENCLATURE nomen) {
        return openGroupArray.contains(nomen);
    }

	/**
	 * Rebuilds nomenArray from nomenSQLArray for the selected assortment, the search filter and
	 * the settings. Each row must pass the filter, the last-order and last-sales tests and the
	 * balance test before the assortment decides whether it is added. Afterwards empty groups may
	 * be dropped, hierarchy control hides children of closed groups, and the priority lock is
	 * re-evaluated.
	 */
	@Override
	protected void updateNomenList() {

		nomenArray.clear();
		// Nothing loaded yet, as before UpdateSQLNomen finishes: the empty list is redrawn and the
		// method stops.
		if (nomenSQLArray.size() == 0) {
			lwAdapter.notifyDataSetChanged();
			return;
		}

		// The ids NULL, PRIORITY, LAST, LAST_SALES and ids starting with "SET " select the modes
		// below. Any other id is compared with each row's N_ASSORTMENTID.
		Tables.T_ASSORTMENT a = (Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem();
		boolean control_balance = Global.preferences.getBoolean("control_balance", false);
		boolean isNull = a.N_ID.equals("NULL");
		boolean isPriority = a.N_ID.equals("PRIORITY");
		boolean isLast = a.N_ID.equals("LAST");
		boolean isLastSales = a.N_ID.equals("LAST_SALES");
		boolean isSet = a.N_ID.startsWith("SET ");
		boolean default_fragments = Global.preferences.getBoolean("search_fragments", true);
		boolean isCodeInTitle = Global.isCodeInTitle();

		for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {

			if (nomen.N_NAME == null) {
				nomen.N_NAME = "";
			}
			String s = Global.getNomenName(nomen, isCodeInTitle);

			// While a filter is active, group rows are skipped, so the filtered list is flat.
			if (mFilter != null && !mFilter.isEmpty()) {
				if (nomen.N_ISGROUP)
					continue;

				// With search_fragments, every space-separated word of the filter must occur in
				// the name plus barcode. The filter "cola 0.5" passes only rows containing both
				// "cola" and "0.5". Without the option, the whole filter has to occur in the name
				// or in the barcode.
				if (default_fragments) {
					String n = (s +
							(nomen.N_BARCODE == null ? "" : (" " + nomen.N_BARCODE))).toLowerCase();
					String[] a2 = mFilter.toLowerCase().split(" ");
					int count_find = 0;
					for (String f : a2) {
						if (n.contains(f))
							count_find++;
					}
					if (count_find == 0 || count_find != a2.length)
						continue;
				} else {
					if (!s.toLowerCase().contains(mFilter.toLowerCase()) &&
							!((nomen.N_BARCODE == null ? "" : nomen.N_BARCODE).toLowerCase()
									).contains(mFilter.toLowerCase()))
						continue;
				}
			}

			if (isLast && !nomen.N_ISGROUP && nomen.N_LASTORDER == 0.f)
				continue;

			if (isLastSales && !nomen.N_ISGROUP && nomen.N_ALL_SALES == 0.f)
				continue;

			// With control_balance, items without stock are hidden, unless they already carry a
			// quantity or a store check, so rows already entered stay visible.
			if (!nomen.N_ISGROUP && control_balance &&
					nomen.N_BALANCE <= 0.f && nomen.N_NUMBER == 0.f && nomen.N_STORECHECK == 0.f)
				continue;

			// A row counts as priority when it is on the top list or its id occurs in the
			// address's priority string; contains is a substring test on that string.
			if (isPriority) {
				if (!nomen.N_ISGROUP && (nomen.N_TOP_LIST ||
						(address.N_PRIORITY != null && address.N_PRIORITY.contains(nomen.N_ID))))
					nomenArray.add(nomen);
			} else {
				// A set assortment's id contains the ids of its members, so membership is again a
				// substring test. LAST and LAST_SALES accept every row left after the checks
				// above.
				if (isSet && a.N_ID.contains(nomen.N_ID))
					nomenArray.add(nomen);
				else if (isNull || a.N_ID.equals(nomen.N_ASSORTMENTID) ||
						 a.N_ID.equals("LAST") || a.N_ID.equals("LAST_SALES"))
					nomenArray.add(nomen);
			}
		}

		// An empty priority view switches the spinner to the all-groups entry. The first non-empty
		// priority view is kept in priorityArray for saving and for blockingPriority.
		if (isPriority) {
			if (nomenArray.size() == 0) {
				int index = -1;
				for (Tables.T_ASSORTMENT assortment : assortmentArray) {
					if (assortment.N_ID.equals("NULL")) {
						index = assortmentArray.indexOf(assortment);
						break;
					}
				}
				if (index != -1)
					assortmentSpinner.setSelection(index);
			} else if (priorityArray == null) {
				priorityArray = new ArrayList<>();
				priorityArray.addAll(nomenArray);
			}
		}

		// Last-order, last-sales and multi-warehouse views can leave groups whose items were all
		// filtered out, and deleteEmptyGroup is applied to them.
		if (isLast || isLastSales || warehouseArray.size() > 1) {
			Global.deleteEmptyGroup(nomenArray);
		}

		// Under hierarchy control and without a filter, a row that has a parent stays only while
		// that parent is expanded. The first row is kept regardless, and a parent id spelled
		// "null" counts as top level.
		if (controlHierarchy && !isPriority && nomenArray.size() > 0) {
			ArrayList<Tables.O_NOMENCLATURE> remove = new ArrayList<>();
			Tables.O_NOMENCLATURE first = nomenArray.get(0);
			for (Tables.O_NOMENCLATURE nomen : nomenArray) {
				if (nomen.N_PARENTID != null && !nomen.N_PARENTID.equalsIgnoreCase("null") &&
						!nomen.equals(first) && !openGroupContains(nomen) &&
						(Global.isEmpty(mFilter)))
					remove.add(nomen);
			}
			nomenArray.removeAll(remove);
		}

		lwAdapter.notifyDataSetChanged();
		// After an assortment change with nothing selected, the list scrolls back to the top.
		if (selectedItem == -1 && nomenArray.size() > 0 && assortmentChanged)
			lw.setSelection(0);
		assortmentChanged = false;

		blockingPriority();
	}

	/**
	 * With blocking_priority on and a priority list known, the assortment spinner stays disabled
	 * until some priority row has a quantity, so the user cannot leave the priority view first. In
	 * every other case the spinner is enabled.
	 */
	private void blockingPriority(){
		if (Global.preferences.getBoolean("blocking_priority", false) && priorityArray != null) {
			boolean isOrder = false;
			for (Tables.O_NOMENCLATURE order : priorityArray) {
				if (order.N_NUMBER > 0f) {
					isOrder = true;
					break;
				}
			}

			if (isOrder) {
				if (!assortmentSpinner.isEnabled())
					assortmentSpinner.setEnabled(true);
			} else {
				assortmentSpinner.setEnabled(false);
			}
		} else {
			if (!assortmentSpinner.isEnabled())
				assortmentSpinner.setEnabled(true);
		}
	}
	/**
	 * A code read by the QR reader is handled as a scanned barcode, by feeding it to the barcode
	 * case of onActivityResult with RESULT_OK.
	 */
	@Override
	protected void onQRCodeAccepter(String barcode){
		super.onQRCodeAccepter(barcode);

		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("barcode", barcode);
		i.putExtras(b);

		onActivityResult(556930356, RESULT_OK, i);
	}

	/**
	 * True when the row's parent is expanded. The adapter uses it to tint subgroups of an open
	 * group.
	 */
	private boolean isParentOpen(Tables.O_NOMENCLATURE nomen) {
		for (Tables.O_NOMENCLATURE n : openGroupArray) {
			if (n.N_ID.equals(nomen.N_PARENTID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatches results from search, picture preview, client change, number entry, barcode scan
	 * and the hierarchy screen. Every request code is then passed on to the base class too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Search result: select the nomenclature by id
			case 769:
				// A returned id is looked up among the visible rows. Under hierarchy control a
				// hidden row first gets its ancestor groups expanded, then the list is rebuilt and
				// searched again.
				if (resultCode == RESULT_OK) {
					int index = -1;
					if (data.getExtras() != null) {
						String nomen_id = data.getExtras().getString("N_ID");

						for (Tables.O_NOMENCLATURE n : nomenArray) {
							if (TextUtils.equals(n.N_ID, nomen_id)) {
								index = nomenArray.indexOf(n);
								break;
							}
						}

						if (controlHierarchy && index == -1) {
							for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
								if (TextUtils.equals(nomen_sql.N_ID, nomen_id)) {
									String parentId = nomen_sql.N_PARENTID;
									// The climb is capped at 12 passes. For an item in group C
									// inside B inside A, it opens C, B and A, and it stops once a
									// parent id is null.
									int level = 12;
									while (parentId != null && level > 0) {
										level--;
										for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
											if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
												parentId = nomen.N_PARENTID;
												if (!openGroupArray.contains(nomen))
													openGroupArray.add(nomen);
												if (parentId == null) {
													break;
												}
											}
										}
									}

									updateNomenList();
									index = nomenArray.indexOf(nomen_sql);
									break;
								}
							}
						}
					}

					// The row is highlighted and the number dialog opens for it. With
					// dont_remove_search, the search screen reopens after the entry.
					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						if (Global.preferences.getBoolean("dont_remove_search", false))
							openSearchBox = true;
						new OnClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				} else {
					openSearchBox = false;
				}
				break;

			// Activity back
			case IMAGE_PREVIEW:
				// The preview receives the same row objects through ImagePreviewView.tempArray, so
				// lists, totals and the priority lock are refreshed on return.
				if (!isOnlyView)
					isModified = true;

				lwAdapter.notifyDataSetChanged();
				slidingLwAdapter.notifyDataSetChanged();
				totalSumOrder();
				blockingPriority();

				break;

			// Activity back
			case VIEW_CLIENT_CHANGE:
				// A new client replaces address and parent. Price types and contracts are reloaded
				// for it, defaults are written to the title, the spinners are moved to match, and
				// the rows are reloaded.
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();

					address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, b.getBundle("address"));
					parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, b.getBundle("parent"));

					if (parent == null || address == null) {
						Global.playError();
						Global.log(R.string.log_error_bundle, true);
						return;
					}

					setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
					setClassToBundle(address);

					setClientInfo();

					isModified = true;

					DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);
					DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
					spinnerSetDefaults();

					priceNameAdapter.notifyDataSetChanged();
					contractAdapter.notifyDataSetChanged();
					delayAdapter.notifyDataSetChanged();

					for (Tables.T_PRICE_NAME a : priceNameArray) {
						if (a.N_ID.equalsIgnoreCase(orderTitle.N_PRICEID)) {
							priceNameSpinner.setSelection(priceNameArray.indexOf(a));
							break;
						}
					}

					for (Tables.T_CONTRACT c : contractArray) {
						if (c.N_ID.equalsIgnoreCase(orderTitle.N_CONTRACTID)) {
							contractSpinner.setSelection(contractArray.indexOf(c));
							break;
						}
					}

					for (Tables.O_DELAY d : delayArray) {
						if (d.N_ID.equals(orderTitle.N_DELAY ? "1" : "0")) {
							delaySpinner.setSelection(delayArray.indexOf(d));
							break;
						}
					}

					Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning);
				}
				break;

			// Activity back
			case VIEW_NUMBER:
				// Applies the number dialog's result to the selected row of whichever list is
				// active. An index past the end of that list stops the handling.
				if (resultCode == RESULT_OK && selectedItem != -1) {

					Bundle b = data.getExtras();
					float number = b.getFloat("numberFloat"),
							storecheck = b.getFloat("storecheckFloat");

					String
							unit_id = b.getString("N_UNIT_ID"),
							unit_name = b.getString("N_UNIT_NAME"),
							price_id = b.getString("N_PRICE_ID"),
							price_name = b.getString("N_PRICE_NAME"),
							comment = b.getString("N_COMMENT");

					float
							factor = b.getFloat("N_FACTOR"),
							price = b.getFloat("N_PRICE"),
							discount_percent = b.getFloat("N_DISCOUNT_PERCENT");

					long date = b.getLong("N_MADE");
					boolean manual_price = b.getBoolean("manualPrice");

					Tables.O_NOMENCLATURE n;
					if (slidingDrawer.isOpened()) {
						try {
							n = nomenSlidingArray.get(selectedItem);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return;
						}
					} else {
						try {
							n = nomenArray.get(selectedItem);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return;
						}
					}

					n.N_DISCOUNT_PERCENT = discount_percent;
					n.N_FACTOR = factor;
					n.N_MANUAL_PRICE = manual_price;
					n.N_MADE = date;
					n.N_NUMBER = number;
					// This sum uses the price the row had before the update: price 10, quantity 3
					// and 5% give 30 − 1.5 = 28.5. totalSumOrder below recomputes N_SUM from the
					// new price.
					n.N_SUM = (n.N_PRICE * number) - (n.N_PRICE * number * discount_percent) / 100f;
					n.N_STORECHECK = storecheck;

					n.N_UNIT_ID = unit_id;
					n.N_UNIT_NAME = unit_name;

					// Profit follows the new price while the cost stays the same: old price 12
					// with profit 2 means cost 10, so a new price of 15 gives profit 5. A profit
					// of -1000 marks an unknown margin and is left unchanged.
					if (n.N_PROFIT != -1000)
						n.N_PROFIT = price - (n.N_PRICE - n.N_PROFIT);

					n.N_PRICE = price;
					n.N_PRICE_ID = price_id;
					n.N_PRICE_NAME = price_name;
					n.N_COMMENT = comment;

					// With multiple selection in the main list, quantity, discount, store check
					// and comment also go to every other checked item, and those checks are
					// cleared. Group rows and the edited row only lose their check.
					if (Global.isMultiplySelection() && n.N_CHECKED && !slidingDrawer.isOpened()) {
						for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
							if (nomen.equals(n) || nomen.N_ISGROUP) {
								nomen.N_CHECKED = false;
								continue;
							}

							if (nomen.N_CHECKED) {
								nomen.N_DISCOUNT_PERCENT = discount_percent;
								nomen.N_NUMBER = number;
								nomen.N_SUM = (nomen.N_PRICE * number) - (nomen.N_PRICE * number * discount_percent) / 100f;
								nomen.N_STORECHECK = storecheck;
								nomen.N_COMMENT = comment;
								nomen.N_CHECKED = false;
							}
						}
					}

					lwAdapter.notifyDataSetChanged();
					slidingLwAdapter.notifyDataSetChanged();

					// The discount tier is checked before the totals, since a tier change rewrites
					// row discounts through setDiscount.
					mDiscountController.checkOrderDiscount(true);
					totalSumOrder();
					blockingPriority();
				}

				if (openSearchBox) {
					onClickSearch(null);
				}
				break;

			// Scanned barcode
			case 556930356:
				// Looks the barcode up the same way as the search case. Without
				// show_number_keyboard_on_scan, each scan adds one to the quantity at once; with
				// it, the list scrolls to the row and the number dialog opens.
				if (resultCode == RESULT_OK) {
					String barcode = data.getExtras().getString("barcode");

					int index = -1;
					Tables.O_NOMENCLATURE nomenclature = null;
					for (Tables.O_NOMENCLATURE n : nomenArray) {
						if (TextUtils.equals(n.N_BARCODE, barcode)) {
							index = nomenArray.indexOf(n);
							nomenclature = n;
							break;
						}
					}

					if (controlHierarchy && index == -1) {
						for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
							if (TextUtils.equals(nomen_sql.N_BARCODE, barcode)) {
								nomenclature = nomen_sql;
								String parentId = nomen_sql.N_PARENTID;
								int level = 12;
								// In this climb, a parent id spelled "null" also ends the walk.
								while (parentId != null && !parentId.equals("null") && level > 0) {
									level--;
									for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
										if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
											parentId = nomen.N_PARENTID;
											if (!openGroupArray.contains(nomen))
												openGroupArray.add(nomen);
											if (parentId == null) {
												break;
											}
										}
									}
								}

								updateNomenList();
								index = nomenArray.indexOf(nomenclature);
								break;
							}
						}
					}

					if (index == -1) {
						Global.showToast(R.string.toast_not_found);
					} else {

						selectedItem = index;
						lwAdapter.notifyDataSetChanged();

						if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
							nomenclature.N_NUMBER++;
							isModified = true;
							totalSumOrder();
						}

						lw.post(() -> {
							lw.requestFocusFromTouch();
							lw.setSelection(selectedItem);

							if (Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
								new OnClickListItem().onItemClick(null, null, selectedItem, 0);
							}
						});
					}
				}
				break;

			// Select the nomenclature by id
			case VIEW_HIERACLY:
				// Same lookup as the search case, for the id chosen in the hierarchy screen,
				// without reopening search afterwards.
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();

					String nomen_id = b.getString("N_ID");

					int index = -1;
					Tables.O_NOMENCLATURE nomenclature = null;
					for (Tables.O_NOMENCLATURE n : nomenArray) {
						if (TextUtils.equals(n.N_ID, nomen_id)) {
							index = nomenArray.indexOf(n);
							nomenclature = n;
							break;
						}
					}

					if (controlHierarchy && index == -1) {
						for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
							if (TextUtils.equals(nomen_sql.N_ID, nomen_id)) {
								nomenclature = nomen_sql;
								String parentId = nomen_sql.N_PARENTID;
								int level = 12;
								while (parentId != null && !parentId.equals("null") && level > 0) {
									level--;
									for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
										if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
											parentId = nomen.N_PARENTID;
											if (!openGroupArray.contains(nomen))
												openGroupArray.add(nomen);
											if (parentId == null) {
												break;
											}
										}
									}
								}

								updateNomenList();
								index = nomenArray.indexOf(nomenclature);
								break;
							}
						}
					}

					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						new OnClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Recomputes each row's N_SUM, the order total and discount, the SKU counter and the profit
     * figures from nomenSQLArray. Returnable rows get a sum and count towards the discount total,
     * but are left out of totalSum.
     */
    private void totalSumOrder() {
        totalSum = 0.0f;
        float totalDiscount = 0.0f;
        float tempSum = 0.0f;
        float costSum = 0.0f;

        for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
            // Only rows with a known profit enter the margin figures. Sales of 120 at a cost of
            // 100 show 20 as the percent, and the profit line shows totalSum minus 100.
            if (nomenclature.N_PROFIT != -1000.0f) {
                tempSum += nomenclature.N_PRICE * nomenclature.N_NUMBER;
                costSum += (nomenclature.N_PRICE - nomenclature.N_PROFIT) * nomenclature.N_NUMBER;
            }
            // Row sum = price × quantity minus the discount share: 10 × 3 at 5% gives 28.5.
            nomenclature.N_SUM = nomenclature.N_PRICE * nomenclature.N_NUMBER - nomenclature.N_PRICE * nomenclature.N_NUMBER * nomenclature.N_DISCOUNT_PERCENT / 100;
            totalDiscount += nomenclature.N_PRICE * nomenclature.N_NUMBER * nomenclature.N_DISCOUNT_PERCENT / 100;

            if (!nomenclature.isReturnable())
                totalSum += nomenclature.N_SUM;
        }
        orderTitle.N_SUM = totalSum;
        String sumAsText = Global.currency(totalSum);

        View view = findViewById(R.id.discount_layout);
        View viewSliding = findViewById(R.id.discount_sliding_layout);

        orderTitle.N_DISCOUNT_SUM = totalDiscount;
        if (totalDiscount != 0) {
            discountSumText.setText(Global.formatDiscount(totalDiscount));
            discountSlidingText.setText(Global.formatDiscount(totalDiscount));
            view.setVisibility(View.VISIBLE);
            viewSliding.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
            viewSliding.setVisibility(View.GONE);
        }
        totalSumText.setText(sumAsText);
        totalSumSlidingText.setText(sumAsText);

        // The counter shows all standard SKUs over the completed ones, for example 10/7, and turns
        // green once both numbers are equal.
        if (nomenStandart != null) {
            int totalSKUCount = 0;
            int checkedSKUCount = 0;
            for (Tables.O_STANDART standart : nomenStandart) {
                totalSKUCount += standart.N_SKU;
                if (standart.ifSKUComplected(nomenSQLArray))
                    checkedSKUCount += standart.N_SKU;
            }
            totalSKU.setText(totalSKUCount + "/" + checkedSKUCount);
            if (totalSKUCount == checkedSKUCount) {
                totalSKU.setTextColor(Color.GREEN);
            } else {
                totalSKU.setTextColor(Color.BLACK);
            }
        }
        if (costSum != 0 && tempSum != 0) {
            mProfitHolder.setVisibility(View.VISIBLE);
            mProfitPercentView.setText(Global.sumFormat((tempSum - costSum) / costSum * 100));
            mProfitView.setText(Global.sumFormat(totalSum - costSum));
        } else
            mProfitHolder.setVisibility(View.GONE);
    }

    /**
     * Passes rows to HierachlyView through Global.copyBuffer. It passes the visible rows, or under
     * hierarchy control every row of the current assortment, limited to stock when control_balance
     * is on and without empty groups. The chosen id returns in the VIEW_HIERACLY case.
     */
    @Override
    public void onClickSelectorHierachly(View view) {
        String savedAssormentId = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        Global.copyBuffer = new ArrayList<>();
        if (!controlHierarchy) {

            Global.copyBuffer.addAll(nomenArray);

        } else {
            boolean controlBalance = Global.preferences.getBoolean("control_balance", false);
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray)
                if ((!controlBalance || nomenclature.N_ISGROUP || nomenclature.N_BALANCE > 0)
                        && ("NULL".equals(savedAssormentId) || savedAssormentId.equals(nomenclature.N_ASSORTMENTID))) {
                    Global.copyBuffer.add(nomenclature);
                }

            Global.deleteEmptyGroup(Global.copyBuffer);
        }

        Intent intent = new Intent(this, HierachlyView.class);
        intent.putExtra("showInfo", true);
        startActivityForResult(intent, VIEW_HIERACLY);
    }

    @Override
    public void onClickSelectorBarCode(View view) {
        // With manual barcode entry, the search runs over the loaded rows of the current
        // assortment; otherwise the barcode scanner starts.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String assName = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(this, nomenSQLArray, assName);
        } else
            Global.startBarCodeSearch(this);
    }

    /**
     * Refuses to save a read-only order. Before saving, a new order under control_of_store_check
     * needs a store check in its rows or on its date; with blocking_priority, a non-zero order
     * needs a priority row with a quantity; and the required dynamic fields must pass. An order
     * with no rows is saved only after the user confirms.
     */
    public void onClickButtonSave(View view) {
        if (isOnlyView)
            Global.showToast(R.string.toast_is_only_view);

        else {
            if (isNewOrder && Global.preferences.getBoolean("control_of_store_check", false)) {
                boolean isChecked = false;
                for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray)
                    if (nomenclature.N_STORECHECK > 0) {
                        isChecked = true;
                        break;
                    }

                // When no row has a store check, one made on the order date is accepted instead.
                if (!isChecked)
                    isChecked = DataBaseHelper.getInstance().perDayHaveStorececk(address.N_ID, orderTitle.N_DATE);

                if (!isChecked) {
                    Global.showToast(R.string.toast_storecheck_nofound);
                    return;
                }
            }

            if (Global.preferences.getBoolean("blocking_priority", false) && priorityArray != null && totalSum > 0) {
                boolean isBuyInPriority = false;
                for (Tables.O_NOMENCLATURE nomenclature : priorityArray)
                    if (nomenclature.N_NUMBER > 0) {
                        isBuyInPriority = true;
                        break;
                    }
                if (!isBuyInPriority) {
                    Global.showToast(R.string.toast_bloking_priority);
                    return;
                }
            }

            if (!checkRequiredDynamic())
                return;

            final ArrayList<Tables.O_NOMENCLATURE> tempOrder = getNomenToSave();

            if (tempOrder.size() != 0)
                Global.executeAsyncTask(new SaveOrder(tempOrder), false);
            else {
                new QuestionDialog(this, R.string.alert_blank_order, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        Global.executeAsyncTask(new SaveOrder(tempOrder), false);
                }).show();
            }
        }
    }

    // Positions with a quantity or a store check; also marks the order as discounted when needed
    private ArrayList<Tables.O_NOMENCLATURE> getNomenToSave() {
        // Rows with zero quantity and zero store check are left out, so clearing both values on a
        // row removes it from the saved order.
        ArrayList<Tables.O_NOMENCLATURE> tempOrder = new ArrayList<>();

        for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
            if (nomenclature.N_NUMBER > 0 || nomenclature.N_STORECHECK > 0) {
                tempOrder.add(nomenclature);

                if (!orderTitle.N_HAVE_DISCOUNT && nomenclature.N_DISCOUNT_PERCENT != 0)
                    orderTitle.N_HAVE_DISCOUNT = true;
            }
        }
        return tempOrder;
    }

    public void onClickButtonCancel(View view) {
        // An editable order asks before closing. Cancelling a new order also deletes the photos
        // attached to its id.
        if (!isOnlyView) {
            new QuestionDialog(OrderView.this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (orderTitle != null && isNewOrder)
                        DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(orderTitle.N_ID);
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
     * Opens the route screen in select mode. The chosen client and address come back in the
     * VIEW_CLIENT_CHANGE case.
     */
    public void onClickChangeClient(View view) {
        new QuestionDialog(OrderView.this, R.string.text_change_client, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(OrderView.this, RouteView.class);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, VIEW_CLIENT_CHANGE);
            }
        }).show();
    }

    /**
     * Builds SearchView.array, a static list that the search screen reads. It holds the non-group
     * rows of the current assortment, or the priority ones, with balance and price as a second
     * line and sorted by name. The chosen id returns through request code 769.
     */
    @Override
    public void onClickSearch(View view) {
        boolean logicAdd;
        boolean printBarcode = Global.preferences.getBoolean("barcode_title", false);
        boolean printCode = Global.isCodeInTitle();

        Tables.T_ASSORTMENT spinnerItem = (Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem();
        String assName = spinnerItem != null ? spinnerItem.N_ID : "NULL";
        SearchView.array = new ArrayList<>();

        String name, barcode, priority, character;

        for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {

            if (nomenclature.N_ISGROUP)
                continue;

            name = Global.getNomenName(nomenclature, printCode);
            barcode = printBarcode && !Global.isEmpty(nomenclature.N_BARCODE) ? " " + nomenclature.N_BARCODE : "";
            character = Global.isEmpty(nomenclature.N_CHARACTER_NAME) ? "" : " " + nomenclature.N_CHARACTER_NAME;
            priority = Global.getResourceString(R.string.text_balance) + nomenclature.N_BALANCE + "  " + Global.getResourceString(R.string.text_price) + Global.currency(nomenclature.N_PRICE);

            logicAdd = false;
            SearchView.O_SEARCH_ITEM searchItem = new SearchView.O_SEARCH_ITEM(nomenclature.N_ID, name + character + barcode, priority);

            searchItem.N_BG_COLOR = nomenclature.N_BG_COLOR;
            searchItem.N_TEXT_COLOR = nomenclature.N_TEXT_COLOR;

            // A priority row is added here once, and logicAdd stops the assortment test from
            // adding it a second time.
            if (assName.equals("PRIORITY") && address.N_PRIORITY != null && address.N_PRIORITY.contains(nomenclature.N_ID)) {
                SearchView.array.add(searchItem);
                logicAdd = true;
            }

            if (!logicAdd && (assName.equals("NULL") || assName.equals(nomenclature.N_ASSORTMENTID))) {
                SearchView.array.add(searchItem);
            }
        }
        Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));

        Intent intent = new Intent(OrderView.this, SearchView.class);
        intent.putExtra("image_id", R.drawable.ic_search_nomen);
        startActivityForResult(intent, 769);
    }

    /**
     * Rereads the settings after they change. Expanded groups are reset, both adapters refresh
     * their cached options, and the SKU standard is reloaded or dropped. The rows are reloaded
     * only when allocate_sales_new changed; otherwise the list is just rebuilt.
     */
    @Override
    protected void onSettingChange() {
        openGroupArray.clear();
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        lwAdapter.onSettingChange();
        slidingLwAdapter.onSettingChange();
        priceNameSpinner.setEnabled(!Global.preferences.getBoolean("control_of_price", false));

        if (Global.preferences.getBoolean("representation", false)) {
            String standartID = DataBaseHelper.getInstance().get_STANDART_ID(address.N_LOGISTICID, address.N_CLIENTTYPEID);
            if (standartID != null) {
                nomenStandart = new ArrayList<>();
                DataBaseHelper.getInstance().get_STANDART_SKU(standartID, nomenStandart);
            }
        } else
            nomenStandart = null;

        if (nomenStandart == null)
            skuLayout.setVisibility(View.GONE);
        else {
            skuLayout.setVisibility(View.VISIBLE);
            totalSumOrder();
        }
        boolean updateSQL;
        int curAllocateSales = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
        if (curAllocateSales != allocateSales) {
            allocateSales = curAllocateSales;
            updateSQL = true;
        } else
            updateSQL = false;

        if (updateSQL)
            Global.executeAsyncTask(new UpdateSQLNomen(false), updaterRunning);
        else
            updateNomenList();
    }

    /**
     * Stores the chosen shipment day at midnight local time and shows it as dd.MM.yyyy.
     */
    private class OnDataSet implements ModernDatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            Calendar _calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            timeShipmentDate = _calendar.getTimeInMillis();
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(_calendar.getTime()));
        }

    }

    /**
     * Opens the date picker at the chosen shipment date, or at today when none is set.
     */
    public void onClickSetShipmentDate(View view) {
        if (timeShipmentDate == 0)
            timeShipmentDate = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeShipmentDate);
        ModernDatePickerDialog dialog = new ModernDatePickerDialog(this,
                new OnDataSet(),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Clearing sets the date back to 0, which the title stores as no shipment date.
     */
    public void onClickClearShipmentDate(View view) {
        timeShipmentDate = 0;
        shipmentDate.setText(Global.getResourceString(R.string.text_by_default));
    }

    /**
     * Changes the document date while keeping the current time of day: picking a date at 14:05:30
     * stores that date at 14:05:30.
     */
    public void onClickSetDate(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(orderTitle.N_DATE);
        ModernDatePickerDialog dialog = new ModernDatePickerDialog(this,
                (view1, year, monthOfYear, dayOfMonth) -> {
                    isModified = true;
                    Calendar _calendar = Calendar.getInstance();
                    Calendar saveCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth,
                            _calendar.get(Calendar.HOUR_OF_DAY),
                            _calendar.get(Calendar.MINUTE),
                            _calendar.get(Calendar.SECOND));
                    orderTitle.N_DATE = saveCalendar.getTimeInMillis();
                    ((Button) findViewById(R.id.document_date)).setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(orderTitle.N_DATE));
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * With control_check_print on, an order with rows and no check number asks before printing.
     * Confirming makes the order read-only, assigns a check number, saves the order, and opens the
     * PDF from the save callback. In every other case the PDF opens at once.
     */
    public void onClickPDFView(View view) {

        final ArrayList<Tables.O_NOMENCLATURE> saveList = getNomenToSave();

        if (saveList.size() > 0 && Global.preferences.getBoolean("control_check_print", false) && Global.isEmpty(orderTitle.N_CHECK_NUMBER)) {
            new QuestionDialog(OrderView.this, R.string.dialog_print_warning, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    setOnlyView();
                    if (isNewOrder || Global.isEmpty(orderTitle.N_CHECK_NUMBER)) {
                        orderTitle.N_CHECK_NUMBER = Global.getCheckNumber(System.currentTimeMillis(), 0);
                        Global.executeAsyncTask(new SaveOrder(saveList, aBoolean -> openPDFView()), false);
                    } else
                        openPDFView();
                }
            }).show();
        } else
            openPDFView();
    }

    /**
     * Collects rows with a quantity into Global.copyBuffer for the PDF screen. A row without a sum
     * gets one rounded to 2 decimals, for example 3 × 9.99 at 0% becomes 29.97. The document
     * passed along has type 0 and carries the contract currently selected in the spinner.
     */
    private void openPDFView() {
        Global.copyBuffer = new ArrayList<>();
        for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
            if (nomenclature.N_NUMBER > 0) {
                if (nomenclature.N_SUM == 0) {
                    float sum = nomenclature.N_NUMBER * nomenclature.N_PRICE - nomenclature.N_NUMBER * nomenclature.N_PRICE * nomenclature.N_DISCOUNT_PERCENT / 100;
                    nomenclature.N_SUM = (float) Global.round(sum, 2);
                }
                Global.copyBuffer.add(nomenclature);
            }
        }

        Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
        document.N_ID = orderTitle.N_ID;
        document.N_DOCUMENT_TYPE = 0;
        document.N_CONTRACTID = ((Tables.T_CONTRACT) contractSpinner.getSelectedItem()).N_ID;
        document.N_CLIENTID = address.N_ID;
        document.N_DATE = System.currentTimeMillis();
        document.N_SUM = totalSum;
        document.N_COMMENT = commentView.getText().toString();

        // PDFRender is used from Lollipop on, PDFViewer on older versions.
        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PDFRender.class : PDFViewer.class);
        intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));
        startActivity(intent);
    }

    /**
     * Opens the picture preview over all rows whose picture file is readable, starting at the
     * tapped row. In edit mode it also passes the client, unit and price type, and the same row
     * objects through ImagePreviewView.tempArray.
     */
    public void onClickThumbnail(View v) {
        Tables.O_NOMENCLATURE nomenclature = (Tables.O_NOMENCLATURE) v.getTag();
        String path = Global.picturesDirectory + nomenclature.N_ID + ".pic";
        ArrayList<Tables.O_NOMENCLATURE> sortArray = new ArrayList<>();

        if (!Global.isEmpty(path)) {
            Intent intent = new Intent(this, ImagePreviewView.class);
            ArrayList<String> list = new ArrayList<>();
            for (Tables.O_NOMENCLATURE n : nomenSQLArray) {
                String npath = Global.picturesDirectory + n.N_ID + ".pic";
                if (new File(npath).canRead()) {
                    list.add(npath);
                    sortArray.add(n);
                }
            }
            intent.putStringArrayListExtra("N_PATHS", list);
            intent.putExtra("N_PATH", path);
            if (!isOnlyView) {
                intent.putExtra("N_DEFAULT_UNITID", address.N_DEFAULT_UNITID);
                intent.putExtra("N_CLIENTID", address.N_ID);
                Tables.T_PRICE_NAME priceType = (Tables.T_PRICE_NAME) priceNameSpinner.getSelectedItem();
                // Without a selected price type the preview is not opened.
                if (priceType == null)
                    return;

                intent.putExtra("N_PRICEID", priceType.N_ID);
                intent.putExtra("nomenclatureId", nomenclature.N_ID);
                ImagePreviewView.tempArray = sortArray;
            }
            startActivityForResult(intent, IMAGE_PREVIEW);
        }
    }

    /**
     * Back with unsaved changes opens the drawer with the order summary instead of leaving.
     * Otherwise a new order's photos are deleted and the screen closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isModified && !isOnlyView) {
                slidingDrawer.animateOpen();
                return true;
            }
            if (orderTitle != null && isNewOrder) {
                DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(orderTitle.N_ID);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Applies the quantities chosen in the history panel to the matching non-group rows, matched
     * by id, then rebuilds the list, the totals and the priority lock.
     */
    @Override
    protected void onHistorySelected(final ArrayList<Tables.O_NOMENCLATURE> nomenclatures) {
        new QueryExecutor(getWindow().getDecorView(), new Runnable() {
            @Override
            public void run() {
                for (Tables.O_NOMENCLATURE nomenclature : nomenclatures) {
                    for (Tables.O_NOMENCLATURE nomenclature1 : nomenSQLArray) {
                        if (!nomenclature1.N_ISGROUP
                                && TextUtils.equals(nomenclature1.N_ID, nomenclature.N_ID)) {

                            nomenclature1.N_NUMBER = nomenclature.N_NUMBER;
                        }
                    }
                }
            }
        }).execute(new Runnable() {
            @Override
            public void run() {
                updateNomenList();
                totalSumOrder();
                blockingPriority();
            }
        });
    }
    
    /**
     * Turns a set into a "SET " assortment, adding it to the spinner list the first time, and
     * selects it. The selection is made while the search listener is removed and is added back
     * afterwards.
     */
    private void updateSetAssortment(Tables.T_NOMEN_SET nomenSet){
        Tables.T_ASSORTMENT assortment = nomenSet.toAssortment();
        int position = -1;
        for (Tables.T_ASSORTMENT a : assortmentArray){
            if (TextUtils.equals(assortment.N_ID, a.N_ID)){
                position = assortmentArray.indexOf(a);
                break;
            }
        }
        if (position == -1){
            assortmentArray.add(assortment);
            ((ItemSpinnerAdapter)assortmentSpinner.getAdapter()).notifyDataSetChanged();
            position = assortmentArray.size()-1;
        }
        removeSearchListener();
        assortmentSpinner.setSelection(position);
        addSearchListener();
    }

    /**
     * Applies order-sum discount tiers. A required tier is applied automatically, and optional
     * tiers are offered through the discount button, whose clicks this class handles.
     */
    private class DiscountController implements View.OnClickListener {

        /**
         * Tier last applied or picked. When the order sum falls below its limit, the discount is
         * reset to 0.
         */
        private Tables.T_DISCOUNT_ORDER lastDiscount;

        /**
         * No tiers hides the button. No reachable tier sets the discount to 0 and hides it.
         * Otherwise the highest reachable tier is applied when it is required, or else the button
         * is shown, popping from 10% to full size over 400 ms when animate is true.
         */
        public void checkOrderDiscount(boolean animate) {
            if (mDiscountSumOrderArray != null && mDiscountSumOrderArray.size() > 0) {
                final Tables.T_DISCOUNT_ORDER discount = getMinimumDiscountLimit();
                if (discount == null) {
                    setDiscount(0);
                    mDiscountButton.setVisibility(View.GONE);
                    mDiscountButton.setOnClickListener(null);
                    return;
                }
                if (lastDiscount != null && getOrderSum() < lastDiscount.N_SUM_LIMIT) {
                    setDiscount(0);
                }
                if (discount.N_REQUIRED) {
                    lastDiscount = discount;
                    mDiscountButton.setVisibility(View.GONE);
                    mDiscountButton.setOnClickListener(null);
                    setDiscount(discount.N_DISCOUNT_PERCENT);
                } else {
                    if (mDiscountButton.getVisibility() != View.VISIBLE) {
                        if (animate) {
                            mDiscountButton.animate().scaleX(0.1f).scaleY(0.1f).setDuration(0).start();
                            mDiscountButton.setVisibility(View.VISIBLE);
                            mDiscountButton.animate().scaleX(1).scaleY(1).setDuration(400).start();
                        } else {
                            mDiscountButton.setVisibility(View.VISIBLE);
                        }
                        mDiscountButton.setOnClickListener(mDiscountController);
                    }
                }
            } else if (mDiscountButton.getVisibility() == View.VISIBLE) {
                mDiscountButton.setVisibility(View.GONE);
                mDiscountButton.setOnClickListener(null);
            }
        }

        @Override
        public void onClick(View v) {

            final ArrayList<Tables.O_BASE_INFO_TYPE> itemList = new ArrayList<>();

            float orderSum = getOrderSum();

            for (Tables.T_DISCOUNT_ORDER discount : mDiscountSumOrderArray) {
                if (orderSum >= discount.N_SUM_LIMIT) {

                    Tables.O_BASE_INFO_TYPE record = new Tables.O_BASE_INFO_TYPE(discount.N_ID,
                            Global.sumFormat(discount.N_DISCOUNT_PERCENT));
                    record.N_OBJECT = discount;
                    itemList.add(record);


                }
            }

            if (orderTitle.N_DISCOUNT_PERCENT != 0) {
                for (Tables.O_BASE_INFO_TYPE record : itemList) {
                    Tables.T_DISCOUNT_ORDER discount = (Tables.T_DISCOUNT_ORDER) record.N_OBJECT;
                    if (discount != null && discount.N_DISCOUNT_PERCENT == orderTitle.N_DISCOUNT_PERCENT) {
                        record.N_SELECTED = true;
                        break;
                    }
                }
            }

            final MultiSelectionDialog dialog = new MultiSelectionDialog(OrderView.this, itemList);
            dialog.setOneSelection(true);
            dialog.setTitle(R.string.select_discount);
            dialog.setSelectListener(new MultiSelectionDialog.OnSelectListener() {
                @Override
                public void onSelect(ArrayList<Tables.O_BASE_INFO_TYPE> list) {
                    if (list.size() == 0) {
                        setDiscount(0);
                        return;
                    }
                    for (Tables.O_BASE_INFO_TYPE record : list) {
                        if (record.N_SELECTED) {
                            lastDiscount = (Tables.T_DISCOUNT_ORDER) record.N_OBJECT;
                            // The record name is the percent formatted by Global.sumFormat, so
                            // parsing it yields the percent again.
                            setDiscount(Global.parseFloat(record.N_NAME));
                            break;
                        }
                    }

                }
            });
            dialog.show();
        }

        /**
         * Writes the percent to the title and to every item except those with a manual price, then
         * rebuilds the list and the totals.
         */
        public void setDiscount(float discount) {
            orderTitle.N_DISCOUNT_PERCENT = discount;
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
                if (!nomenclature.N_ISGROUP && !nomenclature.N_MANUAL_PRICE)
                    nomenclature.N_DISCOUNT_PERCENT = discount;
            }
            updateNomenList();
            totalSumOrder();
            blockingPriority();
        }

        /**
         * Gross sum of price × quantity over all rows, before discounts and including returnable
         * rows. Tier limits are compared with this sum.
         */
        private float getOrderSum() {
            float orderSum = 0;
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
                orderSum += nomenclature.N_PRICE * nomenclature.N_NUMBER;
            }
            return orderSum;
        }

        // last discount in the list whose sum limit the current order reaches
        private Tables.T_DISCOUNT_ORDER getMinimumDiscountLimit() {
            // With limits 100, 500 and 1000 and a gross sum of 600, the backward scan skips 1000
            // and returns the 500 tier; a sum of 50 returns null.
            float summOrder = getOrderSum();
            for (int i = mDiscountSumOrderArray.size() - 1; i >= 0; i--) {
                Tables.T_DISCOUNT_ORDER discount = mDiscountSumOrderArray.get(i);
                if (summOrder >= discount.N_SUM_LIMIT) {
                    return discount;
                }
            }
            return null;
        }
    }

    /**
     * Adapter for the main list. It caches the display settings in onSettingChange and draws group
     * rows and item rows differently.
     */
    private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {
        private float smallFontSize;
        private float largeFontSize;
        private float minimumBalance;
        private boolean fastInput;
        private boolean isMultiplySelection;
        private boolean storecheckInOrder;
        private boolean hierarchyGroupAmount;
        private boolean codeInTitle;
        private boolean barcodeInTitle;
        private boolean showLastOrderDate;
        private SimpleDateFormat lastOrderDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

        public LwAdapter(Context context,ArrayList<Tables.O_NOMENCLATURE> lines) {
            super(context, 0, lines);
            onSettingChange();
        }

        /**
         * Checks or unchecks a row, and for a group also every item below it, recursing through
         * subgroups.
         */
        private void setChecked(Tables.O_NOMENCLATURE group, boolean checked) {
            group.N_CHECKED = checked;
            if (group.N_ISGROUP) {
                for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                    if (TextUtils.equals(nomen.N_PARENTID, group.N_ID)) {
                        nomen.N_CHECKED = checked;
                        if (nomen.N_ISGROUP)
                            setChecked(nomen, checked);
                    }
                }
            }
        }

        /**
         * Rereads the settings used in drawing. The small font is 3 smaller than the large one,
         * and the rows are redrawn when the multiple-selection mode changes.
         */
        public void onSettingChange() {
            hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
            barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
            codeInTitle = Global.isCodeInTitle();
            storecheckInOrder = Global.preferences.getBoolean("storecheck_in_order", false);
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value", getResources().getDimension(R.dimen.upper_text)));
            smallFontSize = largeFontSize - 3;
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            fastInput = Global.preferences.getBoolean("fast_input", true);
            showLastOrderDate = Global.preferences.getBoolean("last_order_date", true);
            lw.setFastInput(fastInput);
            if (isMultiplySelection != Global.isMultiplySelection()) {
                isMultiplySelection = Global.isMultiplySelection();
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // Rows are reused through a ViewHolder kept in the view's tag, so every branch below
            // sets every property it uses to avoid showing leftovers from another row.
            final ViewHolder viewHolder;
            final Tables.O_NOMENCLATURE nomen = getItem(position);

            if (v == null) {
                viewHolder = new ViewHolder();
                v = View.inflate(getContext(), R.layout.order_view_list_item, null);
                ((SwipeLayout) v).setAutoCloseRight(true);
                ((SwipeLayout) v).setAutoCloseLeft(true);

                viewHolder.nomenLayout = v.findViewById(R.id.order_selection_list_item_layout);
                viewHolder.nomenNumberLayout = v.findViewById(R.id.order_selection_list_item_number_layout);

                viewHolder.nomenName = v.findViewById(R.id.order_selection_list_item_name);
                viewHolder.nomenNumber = v.findViewById(R.id.order_selection_list_item_number);
                viewHolder.nomenStorecheck = v.findViewById(R.id.order_selection_list_item_storecheck);
                viewHolder.nomenBalance = v.findViewById(R.id.order_selection_list_item_balance);
                viewHolder.nomenPacking = v.findViewById(R.id.order_selection_list_item_packing);
                viewHolder.nomenPrice = v.findViewById(R.id.order_selection_list_item_price);
                viewHolder.lastOrder = v.findViewById(R.id.order_selection_list_item_last_order);

                viewHolder.nomenBottomLayout = v.findViewById(R.id.order_selection_list_item_bottom_layout);
                viewHolder.unitName = v.findViewById(R.id.basic_unit);

                viewHolder.discountImage = v.findViewById(R.id.discount_image);
                viewHolder.discountText = v.findViewById(R.id.discount_text);

                viewHolder.showcaseLayout = v.findViewById(R.id.showcase_layout);

                viewHolder.showcase = v.findViewById(R.id.showcase_textview);

                viewHolder.packingLayout = v.findViewById(R.id.packing_layout);
                viewHolder.lastOrderLayout = v.findViewById(R.id.lastorder_layout);
                viewHolder.image = v.findViewById(R.id.image);
                viewHolder.characteristicView = v.findViewById(R.id.characteristic);
                viewHolder.substrateLayout = v.findViewById(R.id.substrate);
                viewHolder.commentView = v.findViewById(R.id.comment_view);
                viewHolder.lastReturnLayout = v.findViewById(R.id.lastreturn_layout);
                viewHolder.lastReturn = v.findViewById(R.id.order_selection_list_item_last_return);
                viewHolder.lastOrderDate = v.findViewById(R.id.last_order_date);
                viewHolder.lastReturnDate = v.findViewById(R.id.last_return_date);
                viewHolder.setButton = v.findViewById(R.id.set_button);
                viewHolder.checkView = v.findViewById(R.id.check_view);
                viewHolder.typeView = v.findViewById(R.id.type_view);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            if (viewHolder == null) return v;
            // With fast input, tapping anywhere on the row opens the number dialog for it, the
            // same as a list item click.
            if (fastInput) {
                v.setOnClickListener(v1 -> {
                    OnClickListItem listItem = new OnClickListItem();
                    listItem.onItemClick(lw, v1, position, 0);
                });
            }
            // The characteristic line joins the characteristic name and the row's own price type
            // name, and is hidden when both are empty.
            if (nomen != null && Global.isEmpty(nomen.N_CHARACTER_NAME) && Global.isEmpty(nomen.N_PRICE_NAME)) {
                viewHolder.characteristicView.setVisibility(View.GONE);
            } else {
                viewHolder.characteristicView.setVisibility(View.VISIBLE);

                String characteristicName = "";
                if (!Global.isEmpty(nomen.N_CHARACTER_NAME))
                    characteristicName = nomen.N_CHARACTER_NAME;

                if (!Global.isEmpty(nomen.N_PRICE_NAME))
                    characteristicName += " " + nomen.N_PRICE_NAME;
                viewHolder.characteristicView.setText(characteristicName.trim());
            }

            String title = Global.getNomenName(nomen, codeInTitle);
            if (barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)) {
                title += " " + nomen.N_BARCODE;
            }
            // While filtering, the first occurrence of the whole filter text is drawn blue and
            // bold: in "Apple Juice" the filter "juice" marks characters 6 to 11. A filter of
            // several words that does not occur as a whole is not highlighted.
            if (Global.isEmpty(mFilter))
                viewHolder.nomenName.setText(title);
            else {
                SpannableString string = new SpannableString(title);
                int i = title.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
                if (i != -1) {
                    string.setSpan(new ForegroundColorSpan(Color.BLUE), i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    string.setSpan(boldSpan, i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.nomenName.setText(string);
            }

            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.nomenBalance.setTextSize(smallFontSize);
            viewHolder.nomenPacking.setTextSize(smallFontSize);
            viewHolder.nomenPrice.setTextSize(smallFontSize);

            viewHolder.showcase.setTextSize(smallFontSize);
            viewHolder.lastOrder.setTextSize(smallFontSize);
            viewHolder.lastReturn.setTextSize(smallFontSize);
            viewHolder.characteristicView.setTextSize(smallFontSize);
            viewHolder.commentView.setTextSize(smallFontSize);
            viewHolder.lastOrderDate.setTextSize(smallFontSize - 4f);

            viewHolder.nomenName.setMinLines(1);

            // In multiple-selection mode the check image toggles the row, and a group toggles its
            // items together with it.
            if (isMultiplySelection) {
                viewHolder.checkView.setVisibility(View.VISIBLE);
                viewHolder.checkView.setImageResource(nomen.N_CHECKED ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                viewHolder.checkView.setOnClickListener(v1 -> {
                    setChecked(nomen, !nomen.N_CHECKED);
                    notifyDataSetChanged();
                });
            } else {
                viewHolder.checkView.setVisibility(View.GONE);
                viewHolder.checkView.setOnClickListener(null);
            }

            // Group rows cannot be swiped and show no quantity controls. Under hierarchy control
            // they get open, child-of-open or closed colours and can show the sum of their items.
            if (nomen.N_ISGROUP) {
                ((SwipeLayout) v).setCanOpen(false);
                viewHolder.nomenLayout.setMinimumHeight(0);
                viewHolder.nomenStorecheck.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.substrateLayout.setVisibility(View.GONE);
                viewHolder.commentView.setVisibility(View.GONE);
                viewHolder.setButton.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.GONE);

                viewHolder.nomenName.setTypeface(null, Typeface.BOLD);

                // OR-ing with 0xff000000 makes the stored colour opaque: 0x336699 becomes
                // 0xff336699. A value of 0 or less means no colour.
                if (nomen.N_BG_COLOR > 0) {
                    viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setBackgroundColor(0x00000000);
                }

                if (nomen.N_TEXT_COLOR > 0) {
                    viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setTextColor(Color.WHITE);
                }
                viewHolder.nomenNumber.setBackgroundColor(0x00000000);
                viewHolder.nomenBottomLayout.setVisibility(View.GONE);
                if (controlHierarchy) {
                    viewHolder.nomenName.setMinLines(2);
                    viewHolder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                    viewHolder.unitName.setVisibility(View.VISIBLE);
                    viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                    // Zeroed first because getSumForGroup only adds to them.
                    group_sum_number = group_sum_storecheck = 0f;
                    if (hierarchyGroupAmount) {
                        getSumForGroup(nomen);
                        String text = Global.sumFormat(group_sum_number);
                        viewHolder.nomenNumber.setText(text);
                        text = Global.sumFormat(group_sum_storecheck);
                        viewHolder.nomenStorecheck.setText(text);
                    } else {
                        viewHolder.nomenNumber.setText("");
                        viewHolder.nomenStorecheck.setText("");
                    }
                    viewHolder.nomenName.setSingleLine(false);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setTextColor(Color.WHITE);
                    viewHolder.nomenStorecheck.setTypeface(null, Typeface.BOLD);
                    viewHolder.unitName.setText("");

                    if (isGroupOpen(nomen)) {
                        int color = Global.getOpenGroupColor();
                        viewHolder.nomenLayout.setBackgroundColor(color);
                    } else if (isParentOpen(nomen)) {
                        viewHolder.nomenLayout.setBackgroundColor(Global.getOpenChildColor());
                    } else {
                        int color = Global.getClosedGroupColor();
                        viewHolder.nomenLayout.setBackgroundColor(color);
                    }
                } else {
                    viewHolder.unitName.setVisibility(View.GONE);
                    viewHolder.nomenNumberLayout.setVisibility(View.GONE);
                    viewHolder.nomenLayout.setBackgroundColor(Global.getOpenGroupColor());
                }

                ((SwipeLayout) v).setBracingListener(null);

                return v;
            } else {
                ((SwipeLayout) v).setCanOpen(fastInput);

                // Item rows can be swiped only with fast input. The background colour is set again
                // because a reused view may have drawn a group before.
                viewHolder.nomenLayout.setBackgroundColor(Color.WHITE);
                viewHolder.substrateLayout.setVisibility(View.VISIBLE);
                v.setBackgroundColor(0xFF444444);

                if (storecheckInOrder) {
                    viewHolder.nomenStorecheck.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.nomenStorecheck.setVisibility(View.GONE);
                }

                viewHolder.nomenName.setTypeface(null, Typeface.NORMAL);
                viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                viewHolder.nomenBottomLayout.setVisibility(View.VISIBLE);

                viewHolder.nomenName.setSingleLine(false);
                viewHolder.nomenName.setMaxLines(5);
                viewHolder.nomenName.setTextColor(Color.BLACK);
                viewHolder.unitName.setVisibility(View.VISIBLE);

                // Rows that belong to sets get a set button. Inside a set assortment it leads back
                // to the saved assortment and selects the row it came from again after 100 ms;
                // elsewhere it opens the row's set, or a list of sets when there are several.
                if (nomen.N_HAS_SET) {
                    viewHolder.setButton.setVisibility(View.VISIBLE);
                    if (selectedAssortment != null && selectedAssortment.N_ID.startsWith("SET ")) {
                        // leave the set assortment and reselect the item it was opened from
                        viewHolder.setButton.setImageResource(R.drawable.button_back_gray);
                        viewHolder.setButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                assortmentSpinner.setSelection(lastAssortmentIndex);
                                if (restoreItemSelection != null) {
                                    lw.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int index = -1;
                                            for (int i = 0; i < nomenArray.size(); i++) {
                                                Tables.O_NOMENCLATURE item = nomenArray.get(i);
                                                if (TextUtils.equals(item.N_ID, restoreItemSelection.N_ID)) {
                                                    index = i;
                                                    break;
                                                }
                                            }
                                            if (index != -1) {
                                                Global.selectConvertView(index, lw);
                                            }
                                            restoreItemSelection = null;
                                        }
                                    }, 100);

                                }
                            }
                        });
                    } else {
                        viewHolder.setButton.setImageResource(R.drawable.button_set);
                        viewHolder.setButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The current position and row are saved first, so the back button
                                // inside the set can return to them.
                                lastAssortmentIndex = assortmentSpinner.getSelectedItemPosition();
                                restoreItemSelection = nomen;
                                ArrayList<Tables.T_NOMEN_SET> assortment = Tables.T_NOMEN_SET.fromNomenclature(nomen);
                                if (assortment.size() == 1) {
                                    updateSetAssortment(assortment.get(0));
                                } else {
                                    ListDialog<Tables.T_NOMEN_SET> dialog = new ListDialog<>(OrderView.this, assortment, 2, false);
                                    dialog.setCanSelectItem();
                                    dialog.setOnListItemSelectListener(new ListDialog.OnListItemSelectedListener() {
                                        @Override
                                        public void onItemSelect(Object item) {
                                            Tables.T_NOMEN_SET nomenSet = (Tables.T_NOMEN_SET) item;
                                            updateSetAssortment(nomenSet);
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.setButton.setVisibility(View.GONE);
                    viewHolder.setButton.setOnClickListener(null);
                }
                // Quantities and prices are kept so that price × quantity is the row sum, and they
                // are shown per chosen unit through N_FACTOR. A factor of 1 shows the basic unit
                // name, any other factor shows the chosen unit in bold.
                if (nomen.N_FACTOR == 1) {
                    viewHolder.unitName.setText(nomen.N_BASIC_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.unitName.setText(nomen.N_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.BOLD);
                }
                if (nomen.N_DISCOUNT_PERCENT != 0) {
                    viewHolder.discountImage.setVisibility(View.VISIBLE);
                    viewHolder.discountText.setVisibility(View.VISIBLE);
                    viewHolder.discountText.setText(Global.formatDiscount(nomen.N_DISCOUNT_PERCENT) + "%");
                } else {
                    viewHolder.discountImage.setVisibility(View.GONE);
                    viewHolder.discountText.setVisibility(View.GONE);
                }
                if (nomen.N_SHOWCASE > 0) {
                    viewHolder.showcaseLayout.setVisibility(View.VISIBLE);
                    viewHolder.showcase.setText(Global.sumFormat(nomen.N_SHOWCASE * nomen.N_FACTOR));
                } else {
                    viewHolder.showcaseLayout.setVisibility(View.GONE);
                }
                // Balance is shown per chosen unit: 24 with factor 6 shows 4. It turns red below
                // the minimum_balance setting.
                viewHolder.nomenBalance.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
                if (nomen.N_BALANCE < minimumBalance)
                    viewHolder.nomenBalance.setTextColor(Color.RED);
                else {
                    viewHolder.nomenBalance.setTextColor(Color.BLACK);
                }
                if (nomen.N_PACKING > 0) {
                    viewHolder.packingLayout.setVisibility(View.VISIBLE);
                    viewHolder.nomenPacking.setText(Global.sumFormat(nomen.N_PACKING / nomen.N_FACTOR));
                } else {
                    viewHolder.packingLayout.setVisibility(View.GONE);
                }
                // With control_of_packaging, packings above 1 are bold, as swipes then move the
                // quantity in steps of the packing.
                if (control_of_packaging && nomen.N_PACKING > 1)
                    viewHolder.nomenPacking.setTypeface(null, Typeface.BOLD);
                else
                    viewHolder.nomenPacking.setTypeface(null, Typeface.NORMAL);
                if (nomen.N_NUMBER > 0) {
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setShadowLayer(3, 0, 0, Color.YELLOW);
                } else {
                    viewHolder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                }
                if (Global.isEmpty(nomen.N_COMMENT))
                    viewHolder.commentView.setVisibility(View.GONE);
                else {
                    viewHolder.commentView.setVisibility(View.VISIBLE);
                    viewHolder.commentView.setText(nomen.N_COMMENT);
                }
                if (nomen.isReturnable()) {
                    viewHolder.typeView.setVisibility(View.VISIBLE);
                    viewHolder.typeView.setText(R.string.returnable);
                } else {
                    viewHolder.typeView.setVisibility(View.GONE);
                }
                viewHolder.nomenNumber.setTextColor(Color.BLACK);
                viewHolder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);

                // Price is shown per chosen unit, less the discount: 2 per unit with factor 6 and
                // 10% shows 12 − 1.2 = 10.8 in blue. A manual price then overrides the colour with
                // red.
                if (nomen.N_DISCOUNT_PERCENT != 0) {
                    viewHolder.nomenPrice.setText(Global.sumFormat(nomen.N_PRICE * nomen.N_FACTOR - (nomen.N_PRICE * nomen.N_FACTOR * nomen.N_DISCOUNT_PERCENT / 100)));
                    viewHolder.nomenPrice.setTextColor(Color.BLUE);
                } else {
                    viewHolder.nomenPrice.setText(Global.sumFormat(nomen.N_PRICE * nomen.N_FACTOR));
                    viewHolder.nomenPrice.setTextColor(Color.BLACK);
                }
                if (nomen.N_MANUAL_PRICE)
                    viewHolder.nomenPrice.setTextColor(Color.RED);
                viewHolder.nomenNumber.setText(Global.sumFormat(nomen.N_NUMBER / nomen.N_FACTOR));
                viewHolder.nomenStorecheck.setText(Global.sumFormat(nomen.N_STORECHECK / nomen.N_FACTOR));
                if (nomen.N_LASTORDER > 0) {
                    viewHolder.lastOrderLayout.setVisibility(View.VISIBLE);
                    if (showLastOrderDate) {
                        viewHolder.lastOrderDate.setVisibility(View.VISIBLE);
                        viewHolder.lastOrderDate.setText(lastOrderDateFormat.format(nomen.N_LAST_ORDER_DATE));
                    } else {
                        viewHolder.lastOrderDate.setVisibility(View.GONE);
                    }
                    viewHolder.lastOrder.setText(Global.sumFormat(nomen.N_LASTORDER / nomen.N_FACTOR));
                } else
                    viewHolder.lastOrderLayout.setVisibility(View.GONE);

                if (nomen.N_LASTRETURN > 0) {
                    viewHolder.lastReturnLayout.setVisibility(View.VISIBLE);
                    viewHolder.lastReturn.setText(Global.sumFormat(nomen.N_LASTRETURN / nomen.N_FACTOR));
                    if (showLastOrderDate) {
                        viewHolder.lastReturnDate.setVisibility(View.VISIBLE);
                        viewHolder.lastReturnDate.setText(lastOrderDateFormat.format(nomen.N_LAST_RETURN_DATE));
                    } else {
                        viewHolder.lastReturnDate.setVisibility(View.GONE);
                    }
                } else
                    viewHolder.lastReturnLayout.setVisibility(View.GONE);

                // With allocate_sales_new on, rows that have sales get blue names ahead of their
                // own text colour.
                if ((allocateSales != 0) && nomen.N_ALL_SALES != 0) {
                    viewHolder.nomenName.setTextColor(Color.BLUE);
                } else {
                    if (nomen.N_TEXT_COLOR > 0) {
                        viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xff000000);
                    } else {
                        viewHolder.nomenName.setTextColor(Color.BLACK);
                    }
                }
                if (nomen.N_BG_COLOR > 0) {
                    viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setBackgroundColor(0x00000000);
                }

                // The row at selectedItem gets the highlight colour; the others get white.
                if (selectedItem != -1 && position == selectedItem) {
                    viewHolder.nomenLayout.setBackgroundColor(0xffaaaefe);
                } else {
                    viewHolder.nomenLayout.setBackgroundColor(Color.WHITE);
                }
                // Rows that belong to a standard not yet completed are named in red, overriding
                // the colours set above.
                if (nomenStandart != null)
                    for (Tables.O_STANDART standart : nomenStandart) {
                        if (standart.isNomenInStandart(nomen)) {
                            if (!standart.ifSKUComplected(nomenSQLArray)) {
                                viewHolder.nomenName.setTextColor(Color.RED);
                            }
                        }
                    }

                viewHolder.position = position;

                // With show_thumbnails, ThumbnailTask loads the picture for this position;
                // otherwise a generic icon marks that a picture exists. Tapping it opens the
                // preview.
                String thumbnailName = nomen.N_ID + ".pic";
                if (thumbnailsSet.contains(thumbnailName)) {
                    viewHolder.thumbnailFileName = thumbnailName;
                    if (Global.preferences.getBoolean("show_thumbnails", false)) {
                        Global.executeAsyncTask(new ThumbnailTask(viewHolder, lwAdapter, position), false);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_thumbnails);
                    }
                    viewHolder.image.setTag(nomen);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.image.setClickable(true);
                    viewHolder.image.setOnClickListener(v1 -> onClickThumbnail(v1));
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.thumbnailFileName = "";

                }

                ((SwipeLayout) v).setBracingListener(new SwipeController(nomen));
            }
            return v;
        }
    }

    /**
     * Views of a main list row, cached in the row's tag.
     */
    public static class ViewHolder {
        LinearLayout nomenLayout;
        LinearLayout nomenNumberLayout;
        TextView nomenName;
        TextView nomenNumber;
        TextView nomenStorecheck;
        TextView nomenBalance;
        TextView nomenPacking;
        TextView nomenPrice;
        TextView lastOrder;
        LinearLayout nomenBottomLayout;
        LinearLayout showcaseLayout;
        TextView unitName;
        ImageView discountImage;
        TextView discountText;
        TextView showcase;
        LinearLayout packingLayout;
        LinearLayout lastOrderLayout;
        ImageView image;
        TextView characteristicView;
        RelativeLayout substrateLayout;
        TextView commentView;
        LinearLayout lastReturnLayout;
        TextView lastReturn;
        /**
         * Position the holder last drew, which ThumbnailTask compares against so that a recycled
         * row does not get another row's picture.
         */
        int position;
        TextView lastOrderDate;
        TextView lastReturnDate;
        ImageView setButton;
        ImageView checkView;
        TextView typeView;
        /**
         * Picture file name for the row, or an empty string when it has none.
         */
        String thumbnailFileName;
    }

    /**
     * Handles taps on both lists and also calls made from code with null views. Tapping a group
     * expands or collapses it under hierarchy control; tapping an item selects it and opens the
     * number dialog unless the order is read-only.
     */
    private class OnClickListItem implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int index, long id) {
            isModified = true;
            // An open header panel is closed first.
            if (headerView.getVisibility() == View.VISIBLE)
                onClickButtonHeader(null);

            Tables.O_NOMENCLATURE n;
            Bundle editElement = new Bundle();
            if (!slidingDrawer.isOpened()) {
                if (index >= nomenArray.size() || index < 0) return;
                n = nomenArray.get(index);
                if (n.N_ISGROUP) {
                    if (controlHierarchy) {
                        if (isGroupOpen(n)) closeOpenGrops(n);
                        else openGroupArray.add(n);
                    }
                    selectedItem = -1;
                    updateNomenList();
                    return;
                } else {
                    Global.selectConvertView(selectedItem, index, lw, false);
                }
            } else {
                if (index >= nomenSlidingArray.size() || index < 0) return;
                n = nomenSlidingArray.get(index);
                Global.selectConvertView(selectedItem, index, slidingLw, false);
            }
            selectedItem = index;
            if (isOnlyView) {
                Global.showToast(R.string.toast_is_only_view);
                return;
            }
            editElement.putInt("editType", 0);
            editElement.putString("N_DEFAULT_UNITID", address.N_DEFAULT_UNITID);
            editElement.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(n));
            // The dialog's per-row discount input is disabled while an order-wide discount is set.
            editElement.putBoolean("disable_discount", orderTitle.N_DISCOUNT_PERCENT != 0);
            editElement.putString("clientID", address.N_ID);
            // The dialog opens only when it is not already showing. Its OK result goes through the
            // VIEW_NUMBER case of onActivityResult, and cancelling just redraws both lists.
            if (selectedItem != -1 && !dialerDialog.isShowing()) {
                if (!Global.preferences.getBoolean("control_price_change", true))
                    editElement.putBoolean("needPriceEdit", true);
                if (!Global.preferences.getBoolean("control_discount", true))
                    editElement.putBoolean("needDiscountEdit", true);
                dialerDialog.setBundle(editElement);
                dialerDialog.setOnCancelListener(dialog -> {
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                });
                dialerDialog.setOnOklistener(data -> onActivityResult(VIEW_NUMBER, Activity.RESULT_OK, data));
                if (Global.preferences.getBoolean("different_types_of_prices_for_rows", false)) {
                    dialerDialog.setAddressId(address.N_ID);
                    // the row's own price type, otherwise the one selected for the order
                    String defPriceId = n.N_PRICE_ID;
                    if (Global.isEmpty(defPriceId)) defPriceId = ((Tables.T_PRICE_NAME) priceNameSpinner.getSelectedItem()) != null
                            ? ((Tables.T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID : null;
                    dialerDialog.setDefaultPriceId(defPriceId);
                }
                dialerDialog.prepare(OrderView.this, () -> dialerDialog.show());
            }
        }
    }

    /**
     * Fills the drawer with the current contract, delay and price names and the rows that have a
     * quantity or a store check. It saves the main list's selection in restoreSelect and starts
     * the drawer with no selection.
     */
    private class OnDrawerOpen implements HalfSlidingDrawer.OnDrawerOpenListener {
        @Override
        public void onDrawerOpened() {
            Tables.T_CONTRACT contract = (Tables.T_CONTRACT) contractSpinner.getSelectedItem();
            if (contract != null) contractInfo.setText(contract.N_NAME);
            Tables.O_DELAY delay = (Tables.O_DELAY) delaySpinner.getSelectedItem();
            if (delay != null) delayInfo.setText(delay.N_NAME);
            Tables.T_PRICE_NAME pName = (Tables.T_PRICE_NAME) priceNameSpinner.getSelectedItem();
            if (pName != null) priceInfo.setText(pName.N_NAME);

            restoreSelect = selectedItem;
            selectedItem = -1;
            nomenSlidingArray.clear();
            for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                if (nomen.N_NUMBER > 0 || nomen.N_STORECHECK > 0)
                    nomenSlidingArray.add(nomen);
            }
            slidingLwAdapter.notifyDataSetChanged();
            floatingMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Handles both the price spinner and the restore image on its entries. Selecting a price type
     * stores it in the title and reloads the rows.
     */
    private class OnPriceChange implements AdapterView.OnItemSelectedListener, View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The restore click selects the order's price type again and then puts the manual
            // prices and profits back on the matching rows, marking them as manual.
            for (Tables.T_PRICE_NAME element : priceNameArray) {
                if (TextUtils.equals(element.N_ID, orderTitle.N_PRICEID)) {
                    final int selected = priceNameArray.indexOf(element);
                    priceNameSpinner.setSelection(selected);
                    break;
                }
            }
            for (Tables.T_MANUAL_PRICE manual : manualPriceArray)
                for (Tables.O_NOMENCLATURE nomen : nomenSQLArray)
                    if (TextUtils.equals(nomen.N_ID, manual.N_NOMENID)) {
                        nomen.N_PRICE = manual.N_PRICE;
                        nomen.N_PROFIT = manual.N_PROFIT;
                        nomen.N_MANUAL_PRICE = true;
                    }

            updateNomenList();
            totalSumOrder();
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            isModified = true;
            Tables.T_PRICE_NAME element = priceNameArray.get(pos);
            String price = element.N_ID;
            orderTitle.N_PRICEID = price;
            Global.executeAsyncTask(new UpdateSQLNomen(true),
                    updaterRunning);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Views of a drawer row, cached in the row's tag.
     */
    public static class ViewHolderSlidingDriwer {
        LinearLayout nomenLayout;
        TextView nomenName;
        TextView nomenNumber;
        TextView nomenStorecheck;
        TextView nomenSum;
        TextView nomenPrice;

        TextView discountText;
        TextView discountPrice;
        TextView commentView;
        TextView characteristicView;

        TextView balanceView;
        TextView profitView;
        TextView profitTitle;
        TextView typeView;
    }

    /**
     * Adapter for the drawer list, showing per row the quantity, price, sum, discount, margin and
     * balance.
     */
    private class LwAdapterSlidingDrawer extends ArrayAdapter<Tables.O_NOMENCLATURE> {

        private boolean storecheckInOrder;
        private float minimumBalance, largeFontSize, smallFontSize;

        public LwAdapterSlidingDrawer(Context context, ArrayList<Tables.O_NOMENCLATURE> data) {
            super(context, 0, data);
            onSettingChange();
        }

        public void onSettingChange() {
            storecheckInOrder = Global.preferences.getBoolean("storecheck_in_order", false);
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            // The drawer font is 1 smaller than the main list's; values below 10 are replaced by
            // 16, and the small font is 3 less.
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value", OrderView.this.getResources().getDimension(R.dimen.upper_text)))-1;
            if (largeFontSize < 10) largeFontSize = 16;
            smallFontSize = largeFontSize - 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tables.O_NOMENCLATURE item = getItem(position);
            View v;
            ViewHolderSlidingDriwer holder;
            if (convertView == null) {
                holder = new ViewHolderSlidingDriwer();
                v = View.inflate(getContext(), R.layout.order_view_list_item_slider, null);

                holder.nomenLayout = (LinearLayout) v.findViewById(R.id.order_selection_list_item_slider_layout);
                holder.nomenName = (TextView) v.findViewById(R.id.order_selection_list_item_slider_name);
                holder.nomenNumber = (TextView) v.findViewById(R.id.order_selection_list_item_slider_number);
                holder.nomenStorecheck = (TextView) v.findViewById(R.id.order_selection_list_item_slider_storecheck);
                holder.nomenSum = (TextView) v.findViewById(R.id.order_selection_list_item_slider_sum);
                holder.nomenPrice = (TextView) v.findViewById(R.id.order_selection_list_item_slider_price);
                holder.discountText = (TextView) v.findViewById(R.id.slider_discount);
                holder.discountPrice = (TextView) v.findViewById(R.id.discount_price);
                holder.balanceView = (TextView) v.findViewById(R.id.text_balance);
                holder.characteristicView = (TextView) v.findViewById(R.id.characteristic);
                holder.commentView = (TextView) v.findViewById(R.id.comment_view);
                holder.profitView = (TextView) v.findViewById(R.id.text_profit);
                holder.profitTitle = (TextView) v.findViewById(R.id.text_profit_title);
                holder.typeView = (TextView) v.findViewById(R.id.type_view);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolderSlidingDriwer) v.getTag();
            }

            if (!Global.isEmpty(item.N_CHARACTER_NAME) || !Global.isEmpty(item.N_PRICE_NAME)) {
                holder.characteristicView.setVisibility(View.VISIBLE);
                String characteristic = "";
                if (!Global.isEmpty(item.N_CHARACTER_NAME)) characteristic += item.N_CHARACTER_NAME;
                if (!Global.isEmpty(item.N_PRICE_NAME)) characteristic += " " + item.N_PRICE_NAME;
                holder.characteristicView.setText(characteristic.trim());
            } else {
                holder.characteristicView.setVisibility(View.GONE);
            }

            if (storecheckInOrder) holder.nomenStorecheck.setVisibility(View.VISIBLE);
            else holder.nomenStorecheck.setVisibility(View.GONE);

            String unitsName = item.N_FACTOR == 1 ? item.N_BASIC_UNIT_NAME : item.N_UNIT_NAME;

            if (!Global.isEmpty(unitsName)) holder.nomenName.setText(item.N_NAME + " (" + unitsName + ")");
            else holder.nomenName.setText(item.N_NAME);
            holder.nomenName.setTextSize(largeFontSize);
            if (item.N_BG_COLOR > 0) holder.nomenName.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
            else holder.nomenName.setBackgroundColor(Color.TRANSPARENT);
            if (item.N_TEXT_COLOR > 0) holder.nomenName.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
            else holder.nomenName.setTextColor(Color.BLACK);
            holder.nomenNumber.setTextColor(Color.BLACK);
            holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);
            holder.nomenNumber.setText(Global.sumFormat(item.N_NUMBER / item.N_FACTOR));
            holder.nomenPrice.setText(Global.sumFormat(item.N_PRICE * item.N_FACTOR));
            // A row without a stored sum shows gross quantity × price instead.
            if (item.N_SUM == 0)
                holder.nomenSum.setText(Global.sumFormat(item.N_NUMBER * item.N_PRICE));
            else holder.nomenSum.setText(Global.sumFormat(item.N_SUM));

            if (item.N_STORECHECK > 0) {
                holder.nomenStorecheck.setVisibility(View.VISIBLE);
                holder.nomenStorecheck.setText(Global.sumFormat(item.N_STORECHECK / item.N_FACTOR));
            } else holder.nomenStorecheck.setVisibility(View.GONE);

            if (selectedItem != -1 && position == selectedItem)
                holder.nomenLayout.setBackgroundColor(0xFFAAAEFE);
            else holder.nomenLayout.setBackgroundColor(Color.WHITE);

            if (item.N_DISCOUNT_PERCENT != 0) {
                holder.discountText.setVisibility(View.VISIBLE);
                holder.discountText.setText(Global.formatDiscount(item.N_DISCOUNT_PERCENT) + "%");
                holder.discountPrice.setVisibility(View.VISIBLE);
                holder.discountPrice.setText(Global.sumFormat(item.N_PRICE * item.N_FACTOR - item.N_PRICE * item.N_FACTOR * item.N_DISCOUNT_PERCENT / 100));
            } else {
                holder.discountText.setVisibility(View.GONE);
                holder.discountPrice.setVisibility(View.GONE);
            }
            holder.nomenPrice.setTextColor(item.N_MANUAL_PRICE?Color.RED:Color.BLACK);
            if (Global.isEmpty(item.N_COMMENT))
                holder.commentView.setVisibility(View.GONE);
            else {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(item.N_COMMENT);
            }

            // -1000 marks a row without a known margin
            if (item.N_PROFIT != -1000.0F) {
                holder.profitTitle.setVisibility(View.VISIBLE);
                holder.profitView.setVisibility(View.VISIBLE);
                holder.profitView.setTextSize(smallFontSize);
                // Margin on cost: price 12 with profit 2 gives cost 10 and shows 20%.
                float prime = item.N_PRICE - item.N_PROFIT;
                holder.profitView.setText(Global.sumFormat((item.N_PRICE - prime) / prime * 100) + "%");
            } else {
                holder.profitTitle.setVisibility(View.GONE);
                holder.profitView.setVisibility(View.GONE);
            }

            if (item.isReturnable()) {
                holder.typeView.setVisibility(View.VISIBLE);
                holder.typeView.setText(R.string.returnable);
            } else {
                holder.typeView.setVisibility(View.GONE);
            }
            holder.balanceView.setText(Global.sumFormat(item.N_BALANCE / item.N_FACTOR));
            holder.balanceView.setTextSize(smallFontSize);
            if (item.N_BALANCE < minimumBalance)
                holder.balanceView.setTextColor(Color.RED);
            else holder.balanceView.setTextColor(Color.BLACK);

            return v;
        }
    }

    /**
     * Reloads the product rows in the background while keeping what the user entered, then swaps
     * them into nomenSQLArray and refreshes the screen. It also reloads the discount tiers, the
     * SKU standard and the thumbnail list.
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLNomen extends AsyncTask<Void, Void, Boolean> {
        private PopupWait pw;
        private final HashMap<String, O_NOMENCLATURE> hm = new HashMap<>();
        private final ArrayList<O_NOMENCLATURE> array = new ArrayList<>();
        /**
         * Passed to get_ORDER_VIEW_NOMENCLATURE as its manual argument. Price, client and
         * warehouse changes pass true, and the first load and a settings reload pass false.
         */
        private final boolean manual;
        public UpdateSQLNomen(boolean m) { manual = m; }
        @Override
        protected void onPreExecute() {
            // Set before the popup appears, and cleared in onPostExecute.
            updaterRunning = true;
            super.onPreExecute();
            pw = new PopupWait(getApplicationContext());
            pw.showFrontOf(lw);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("UpdateSQLNomen");
            mDiscountSumOrderArray = DataBaseHelper.getInstance().getDiscountSumOrder(orderTitle.N_CLIENTID);
            HashMap<String, O_NOMENCLATURE> map = new HashMap<>();
            // Rows with a quantity, store check, non-basic unit or own price type are kept by id.
            // For rows with their own price type, the parent is also kept, so the row can be
            // re-added when the reload lacks it.
            for (O_NOMENCLATURE nomenclature : nomenSQLArray) {
                if (nomenclature.N_NUMBER != 0 || nomenclature.N_STORECHECK != 0 || nomenclature.N_FACTOR != 1 || !isEmpty(nomenclature.N_PRICE_ID))
                    hm.put(nomenclature.N_ID, nomenclature);
                if (!isEmpty(nomenclature.N_PRICE_ID)) {
                    O_NOMENCLATURE parent = getNomenclatureFromID(nomenclature.N_PARENTID, nomenSQLArray);
                    if (parent != null) map.put(nomenclature.N_PARENTID, parent);
                }
            }

            // The fresh rows go into a separate list, and nomenSQLArray is replaced only in
            // onPostExecute.
            DataBaseHelper.getInstance().get_ORDER_VIEW_NOMENCLATURE(orderTitle, array, manual, !isNewOrder);

            // If a discount is specified on the entire document: set it for all items
            if (orderTitle.N_DISCOUNT_PERCENT != 0) {
                for (O_NOMENCLATURE nomenclature : array)
                    nomenclature.N_DISCOUNT_PERCENT = orderTitle.N_DISCOUNT_PERCENT;
            }
            if (Global.preferences.getBoolean("option_sort_hierarchy", false))
                DataBaseHelper.getInstance().sort_HIERARCHY(array);

            // Exclusion list
            if (!isEmpty(address.N_EXCEPTIONS)) {
                ArrayList<O_NOMENCLATURE> delete = new ArrayList<>();
                for (O_NOMENCLATURE nomenclature : array) {
                    if (address.N_EXCEPTIONS.contains(nomenclature.N_ID))
                        delete.add(nomenclature);
                }
                array.removeAll(delete);
            }
            // Restore entered values and items missing from the reloaded list
            if (hm.size() != 0) {
                for (O_NOMENCLATURE nomen : array) {
                    O_NOMENCLATURE nm = hm.get(nomen.N_ID);
                    if (nm != null) {
                        nomen.N_NUMBER = nm.N_NUMBER;
                        nomen.N_STORECHECK = nm.N_STORECHECK;
                        nomen.N_UNIT_ID = nm.N_UNIT_ID;
                        nomen.N_UNIT_NAME = nm.N_UNIT_NAME;
                        nomen.N_FACTOR = nm.N_FACTOR;
                        nomen.N_MANUAL_PRICE = nm.N_MANUAL_PRICE;
                        nomen.N_PRICE_ID = nm.N_PRICE_ID;
                        nomen.N_PRICE_NAME = nm.N_PRICE_NAME;
                        // The old price is kept only for manual prices and rows with their own
                        // price type; other rows take the price from the reload.
                        if (nm.N_MANUAL_PRICE || !isEmpty(nm.N_PRICE_ID))
                            nomen.N_PRICE = nm.N_PRICE;
                    }
                }

                // A row with its own price type that is missing from the reload is inserted at its
                // parent's position, or appended after its saved parent when that parent is
                // missing as well.
                for (String key : hm.keySet()) {
                    O_NOMENCLATURE nomen = hm.get(key);
                    if (!isEmpty(nomen.N_PRICE_ID)) {
                        O_NOMENCLATURE n = getNomenclatureFromID(key, array);
                        if (n == null) {
                            O_NOMENCLATURE parent = getNomenclatureFromID(nomen.N_PARENTID, array);
                            if (parent != null) array.add(array.indexOf(parent), nomen);
                            else {
                                parent = map.get(nomen.N_PARENTID);
                                if (parent != null) array.add(parent);
                                array.add(nomen);
                            }
                        }
                    }
                }
            }
            // If we should show the shelf
            if (Global.preferences.getBoolean("representation", false) && nomenStandart == null) {
                String standartID = DataBaseHelper.getInstance().get_STANDART_ID(address.N_LOGISTICID, address.N_CLIENTTYPEID);
                if (standartID != null) {
                    nomenStandart = new ArrayList<>();
                    DataBaseHelper.getInstance().get_STANDART_SKU(standartID, nomenStandart);
                    if (nomenStandart.size() == 0) nomenStandart = null;
                }
            }
            //There is a directory, and if there are images, then we will create a list
            File folder = new File(thumbnailDirectory);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            if (folder.isDirectory()) {//If the directory
                String[] list = folder.list();
                if (list != null) thumbnailsSet.addAll(Arrays.asList(list));
            }
            // Copy values from buffer
            if (copy && copyBuffer != null) {
                // For a copy, quantities and units come from Global.copyBuffer and the sums are
                // recomputed with the new prices. The buffer is then released so it is used only
                // once.
                hm.clear();
                for (O_NOMENCLATURE nomen : copyBuffer)
                    hm.put(nomen.N_ID, nomen);
                for (O_NOMENCLATURE nomen : array) {
                    O_NOMENCLATURE n = hm.get(nomen.N_ID);
                    if (n != null) {
                        nomen.N_NUMBER = n.N_NUMBER;
                        nomen.N_UNIT_ID = n.N_UNIT_ID;
                        nomen.N_UNIT_NAME = n.N_UNIT_NAME;
                        nomen.N_FACTOR = n.N_FACTOR;
                        nomen.N_SUM = nomen.N_NUMBER * nomen.N_PRICE - nomen.N_NUMBER * nomen.N_PRICE * nomen.N_DISCOUNT_PERCENT / 100f;
                    }
                }
                copyBuffer.clear();
                copyBuffer = null;
            }
            if (Global.preferences.getBoolean("do_not_show_zero_balances", false)) {
                Global.clearZeroBalance(array);
            }
            // Empty groups are removed and factors checked last, after all rows have been added or
            // dropped.
            deleteEmptyGroup(array);
            testNomenFactor(array);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            hm.clear();
            nomenSQLArray.clear();
            nomenSQLArray.addAll(array);
            if (priorityArray != null) {
                ArrayList<O_NOMENCLATURE> refreshed = new ArrayList<>();
                for (O_NOMENCLATURE old : priorityArray) {
                    O_NOMENCLATURE fresh = getNomenclatureFromID(old.N_ID, nomenSQLArray);
                    if (fresh != null) refreshed.add(fresh);
                }
                priorityArray = refreshed;
            }
            if (nomenStandart == null) skuLayout.setVisibility(View.GONE);
            else skuLayout.setVisibility(View.VISIBLE);
            mDiscountController.checkOrderDiscount(false);
            updateNomenList();
            totalSumOrder();
            blockingPriority();
            if (copy) {
                isModified = true;
                slidingDrawer.open();
                copy = false;
            }
            pw.dismiss();
            updaterRunning = false;
        }
    }

    /**
     * Saves the order title, its rows and, when a cash sum is entered, a cash order. Without a
     * callback the screen closes afterwards, asking first with ask_at_closing; with a callback,
     * that callback runs instead.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveOrder extends AsyncTask<Void, Void, Void> {
        private String comment = "";
        private final ArrayList<O_NOMENCLATURE> nomenToSave;
        private Global.Callback callback;
        private PopupWait pw;
        private boolean failed;

        public SaveOrder(ArrayList<O_NOMENCLATURE> al) {
            nomenToSave = al;
        }

        public SaveOrder(ArrayList<O_NOMENCLATURE> al, Global.Callback cb) {
            nomenToSave = al;
            callback = cb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.log(R.string.log_start_save_document, false);
            totalSumOrder();
            // Totals and the comment are read here on the main thread. The grey suggested comment
            // is not saved.
            if (mLastComment == null)
                comment = commentView.getText().toString();
            pw = new PopupWait(getApplicationContext());
            pw.showFrontOf(lw);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SaveOrder");
            // Address, spinners, location and cash fields are copied into the title just before
            // writing it.
            orderTitle.N_PARENTID = address.N_PARENTID;
            orderTitle.N_CLIENTID = address.N_ID;
            orderTitle.N_COMMENT = comment;
            // If the order just created
            if (orderTitle.N_DATE == 0) orderTitle.N_DATE = System.currentTimeMillis();
            orderTitle.N_SAVE_DATE = System.currentTimeMillis();
            orderTitle.N_SHIPMENT_DATE = timeShipmentDate;
            orderTitle.N_PRICEID = ((T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID;
            if (((T_CONTRACT) contractSpinner.getSelectedItem()).N_FORMID != null)
                orderTitle.N_FORMID = ((T_CONTRACT) contractSpinner.getSelectedItem()).N_FORMID;
            orderTitle.N_DELAY = ((O_DELAY) delaySpinner.getSelectedItem()).N_ID.equals("1");
            orderTitle.N_UPLOAD = false;
            orderTitle.N_WAREHOUSE_ID = ((T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_ID;
            orderTitle.N_LAT = wifiLAT;
            orderTitle.N_LNG = wifiLNG;
            // Time spent on this opening is added to the time stored from earlier openings.
            orderTitle.N_PERIOD += (System.currentTimeMillis() - openDate);
            if (orderTitle.N_LAT != 0 && isEmpty(orderTitle.N_GEOADDRESS))
                orderTitle.N_GEOADDRESS = getAdress(orderTitle.N_LAT, orderTitle.N_LNG);
            orderTitle.N_SHIPPED = mCashCheckBox.isChecked();
            orderTitle.N_CASH_SUM = parseFloat(mCashSum.getText().toString());

            // A cash order from an earlier save is deleted, and one is created again below only
            // when the cash sum is positive.
            if (!TextUtils.isEmpty(orderTitle.N_CASH_ID))
                DataBaseHelper.getInstance().delete_CASH_ORDER(orderTitle.N_CASH_ID);

            orderTitle.N_SUM = totalSum;
            orderTitle.N_MESSAGE_NUMBER = get_MESSAGE_NUMBER();
            if (DataBaseHelper.getInstance().save_ORDER(orderTitle, nomenToSave)) {

                saveDynamicFields();

                Global.log(R.string.log_end_save_document, "ORDER", false);
                // The cash order is tied to the order through N_BASE_ID, and its id is written
                // back into the title with a second write.
                if (orderTitle.N_CASH_SUM > 0) {
                    T_CASH_ORDERS o = new T_CASH_ORDERS();
                    o.N_ID = UUID.randomUUID().toString();
                    o.N_DATE = orderTitle.N_DATE;
                    o.N_CREATE_DATE = orderTitle.N_CREATE_DATE;
                    o.N_MESSAGE_NUMBER = orderTitle.N_MESSAGE_NUMBER;
                    o.N_BASE_ID = orderTitle.N_ID;
                    o.N_LAT = orderTitle.N_LAT;
                    o.N_LNG = orderTitle.N_LNG;
                    o.N_GEOADDRESS = orderTitle.N_GEOADDRESS;
                    o.N_SAVE_DATE = orderTitle.N_SAVE_DATE;
                    o.N_SUM = orderTitle.N_CASH_SUM;
                    o.N_CONTRACTID = orderTitle.N_CONTRACTID;
                    o.N_PARENTID = orderTitle.N_PARENTID;
                    o.N_DEBT_NUMBER = orderTitle.N_BB_NUMBER == null ? getString(R.string.text_new) : orderTitle.N_BB_NUMBER;
                    o.N_DEBT_TYPE = Global.context.getString(R.string.order_name);
                    DataBaseHelper.getInstance().save_CASH_ORDER(o);
                    orderTitle.N_CASH_ID = o.N_ID;
                    DataBaseHelper.getInstance().insertValues(orderTitle);
                    Global.log(R.string.log_end_save_document, "CASH_ORDER", false);
                }
                isNewOrder = false;
            } else
                failed = true;
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // On a database failure the screen stays open with an alert, so no entered data is
            // lost.
            if (failed) {
                pw.dismiss();
                Global.alert(OrderView.this, R.string.log_db_error_save_data);
                return;
            }
            taskExecute();
            pw.dismiss();
            if (callback == null) {
                if (Global.preferences.getBoolean("ask_at_closing", true) && !isFinishing()) {
                    QuestionDialog questionDialog = new QuestionDialog(OrderView.this, R.string.close_document, (dialogInterface, i) -> {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                    questionDialog.show();
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            } else callback.onResult(null);
        }
    }

    /**
     * A chosen contract sets form, delay flag and delay choices in the title, and can reload the
     * contract discounts and switch the price type. It also warns about expiry.
     */
    private class OnContractChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            T_CONTRACT contract = (T_CONTRACT) contractSpinner.getSelectedItem();
            notityContractExpiried(contract);
            isModified = true;
            orderTitle.N_FORMID = contract.N_FORMID;
            orderTitle.N_CONTRACTID = contract.N_ID;
            orderTitle.N_DELAY = contract.N_DAY_OF_DELAY > 0;
            fillDelayBasisForm(contract);
            delayAdapter.notifyDataSetChanged();
            // With discount_order on, contract discounts are reloaded only when the database has
            // form discounts.
            if (Global.preferences.getBoolean("discount_order", true) && DataBaseHelper.getInstance().haveFormDiscount())
                executeAsyncTask(new ContractDiscountUpdater(), false);
            // A contract with its own price type selects that price type, which in turn reloads
            // the rows through OnPriceChange.
            if (!isEmpty(contract.N_PRICEID) && !TextUtils.equals(((T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID, contract.N_PRICEID)) {
                for (T_PRICE_NAME priceName : priceNameArray)
                    if (TextUtils.equals(priceName.N_ID, contract.N_PRICEID))
                        priceNameSpinner.setSelection(priceNameArray.indexOf(priceName));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    /**
     * A chosen warehouse sets the title's warehouse and can change the assortment and the price
     * type before the rows are reloaded for it.
     */
    private class OnWarehouseChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Tables.T_WAREHOUSE warehouse = warehouseArray.get(position);
            if (warehouse == null)
                return;
            orderTitle.N_WAREHOUSE_ID = warehouse.N_ID;

            // Склад может задавать свой ассортимент
            if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                    if (warehouse.N_ASSORTMENTID.equals(assortment.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(assortment), false);
                        break;
                    }
                }
            } else {
                // This warehouse has no assortment of its own; when another warehouse has one, the
                // spinner returns to the all-groups entry, so an assortment set by another
                // warehouse is not kept.
                for (Tables.T_WAREHOUSE other : warehouseArray) {
                    if (!Global.isEmpty(other.N_ASSORTMENTID)) {
                        for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                            if ("NULL".equalsIgnoreCase(assortment.N_ID)) {
                                assortmentSpinner.setSelection(assortmentArray.indexOf(assortment), false);
                                break;
                            }
                        }
                    }
                }
            }

            // Склад может задавать свой тип цен
            if (!Global.isEmpty(warehouse.N_PRICEID)) {
                for (Tables.T_PRICE_NAME name : priceNameArray) {
                    if (name.N_ID.equalsIgnoreCase(warehouse.N_PRICEID)) {
                        orderTitle.N_PRICEID = warehouse.N_PRICEID;
                        int index = priceNameArray.indexOf(name);
                        // Changing the price selection starts the reload through OnPriceChange, so
                        // this handler returns without starting a second one.
                        if (index != priceNameSpinner.getSelectedItemPosition()) {
                            priceNameSpinner.setSelection(index, false);
                            return;
                        }
                        break;
                    }
                }
            } else {
                // This warehouse has no price type of its own; when another warehouse has one, the
                // contract default price is set again and selected.
                for (Tables.T_WAREHOUSE other : warehouseArray) {
                    if (!Global.isEmpty(other.N_PRICEID)) {
                        Tables.T_CONTRACT contract = (Tables.T_CONTRACT) contractSpinner.getSelectedItem();
                        if (contract != null) {
                            setDefaultPrice(contract);
                            for (Tables.T_PRICE_NAME name : priceNameArray) {
                                if (name.N_ID.equals(orderTitle.N_PRICEID)) {
                                    int index = priceNameArray.indexOf(name);
                                    if (index != priceNameSpinner.getSelectedItemPosition()) {
                                        priceNameSpinner.setSelection(index, false);
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // Reached when the price type stayed the same, so the rows are reloaded here.
            lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning, new Void[0]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Changes a row's quantity when it is swiped: a left swipe subtracts, a right swipe adds. With
     * control_of_packaging and a packing set, the step is the packing, else 1; from 4 with packing
     * 6 a left swipe goes to 0, since quantities are clamped at 0.
     */
    private class SwipeController implements SwipeLayout.OnBracingMove {
        private final Tables.O_NOMENCLATURE item;

        public SwipeController(Tables.O_NOMENCLATURE item) {
            this.item = item;
        }

        @Override
        public void onBracingMove(SwipeLayout swipe, SwipeLayout.Pos pos) {
            boolean step = Global.preferences.getBoolean("control_of_packaging", false) && item.N_PACKING != 0;
            float packing = 1;
            if (item.N_PACKING > 0 && step)
                packing = item.N_PACKING;
            if (pos == SwipeLayout.Pos.CLOSE_LEFT) {
                item.N_NUMBER -= packing;
                if (item.N_NUMBER < 0)
                    item.N_NUMBER = 0;
                // With multiple selection on a checked row, the same step is applied to every
                // other checked item, and their checks are cleared.
                if (Global.isMultiplySelection() && item.N_CHECKED) {
                    for (Tables.O_NOMENCLATURE elementSQL : nomenSQLArray) {
                        if (!elementSQL.equals(item) && !elementSQL.N_ISGROUP) {
                            if (elementSQL.N_CHECKED) {
                                elementSQL.N_NUMBER -= packing;
                                if (elementSQL.N_NUMBER < 0)
                                    elementSQL.N_NUMBER = 0;
                                elementSQL.N_SUM = elementSQL.N_NUMBER * elementSQL.N_PRICE
                                        - elementSQL.N_NUMBER * elementSQL.N_PRICE * elementSQL.N_DISCOUNT_PERCENT / 100;
                                elementSQL.N_CHECKED = false;
                            }
                        } else
                            elementSQL.N_CHECKED = false;
                    }
                }
            } else if (pos == SwipeLayout.Pos.CLOSE_RIGHT) {
                item.N_NUMBER += packing;
                if (Global.isMultiplySelection() && item.N_CHECKED) {
                    for (Tables.O_NOMENCLATURE elementSQL : nomenSQLArray) {
                        if (!elementSQL.equals(item) && !elementSQL.N_ISGROUP) {
                            if (elementSQL.N_CHECKED) {
                                elementSQL.N_NUMBER += packing;
                                if (elementSQL.N_NUMBER < 0)
                                    elementSQL.N_NUMBER = 0;
                                elementSQL.N_SUM = elementSQL.N_NUMBER * elementSQL.N_PRICE
                                        - elementSQL.N_NUMBER * elementSQL.N_PRICE * elementSQL.N_DISCOUNT_PERCENT / 100;
                                elementSQL.N_CHECKED = false;
                            }
                        } else
                            elementSQL.N_CHECKED = false;
                    }
                }

            }
            // The row sum is recomputed, then discount tier, totals and priority lock follow, the
            // same order used after a number entry.
            item.N_SUM = item.N_NUMBER * item.N_PRICE - item.N_NUMBER * item.N_PRICE * item.N_DISCOUNT_PERCENT / 100;
            lwAdapter.notifyDataSetChanged();
            mDiscountController.checkOrderDiscount(true);
            totalSumOrder();
            blockingPriority();
            isModified = true;
        }
    }

    /**
     * Reloads the per-item discounts for the order's contract and redraws the list and the totals.
     */
    @SuppressLint("StaticFieldLeak")
    private class ContractDiscountUpdater extends AsyncTask<Void, Void, Void> {
        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            pw = new PopupWait(OrderView.this);
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HashMap<String, Float> tmpHash = DataBaseHelper.getInstance().get_ORDER_DISCOUNT(orderTitle);
            for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                // Items missing from the map, or every item when the map is null, get a discount
                // of 0.
                nomen.N_DISCOUNT_PERCENT = tmpHash == null ? 0f : tmpHash.get(nomen.N_ID) == null ? 0f : tmpHash.get(nomen.N_ID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            pw.dismiss();
            updateNomenList();
            totalSumOrder();
            super.onPostExecute(resultado);
        }
    }


    /**
     * Decodes one row picture in the background for the main list. The holder is held through a
     * weak reference, so a discarded row view does not wait for the task.
     */
    @SuppressLint("StaticFieldLeak")
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ViewHolder> holderReference;
        private final int position;
        private final BitmapFactory.Options options;
        private Bitmap bitmap;
        private LwAdapter lwAdapter;

        public ThumbnailTask(ViewHolder holder, LwAdapter adapter, int position) {
            holderReference = new WeakReference<>(holder);
            this.position = position;
            lwAdapter = adapter;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("ThumbnailTask");

            ViewHolder holder = holderReference.get();
            // Decoding is skipped when the holder has already been reused for another position.
            if (holder != null && holder.position == position) {
                bitmap = BitmapFactory.decodeFile(Global.thumbnailDirectory + holder.thumbnailFileName, options);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            ViewHolder holder = holderReference.get();
            if (holder != null) {
                //Если в момент начала обработки и в момент после обработки ViewHolder
                //соответствует одному и тому же положению
                if (bitmap != null && holder.position == position) {


                    holder.image.setImageBitmap(bitmap);
                    holder.image.setVisibility(View.VISIBLE);
                    try {
                        // The row object is set as the image's tag, and onClickThumbnail reads it
                        // from there.
                        Tables.O_NOMENCLATURE nom = (Tables.O_NOMENCLATURE) lwAdapter.getItem(position);
                        holder.image.setTag(nom);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }


                    bitmap = null;

                } else
                    holder.image.setVisibility(View.GONE);
            }

            super.onPostExecute(resultado);
        }
    }
}
