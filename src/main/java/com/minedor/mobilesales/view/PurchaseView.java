/*
 * Runs the order-entry screen for one client address. onCreate unpacks the address, client and
 * optional title, loads warehouses, price types and contracts, rejects the order when bans or
 * location rules fail, then creates a new T_PURCHASE_TITLE or fills the screen from an existing
 * one before setting up the assortment and spinners, which read that title. All rows live in
 * nomenSQLArray, which UpdateSQLNomen reloads in the background while carrying entered values
 * over; updateNomenList filters it into nomenArray for the main list, and the sliding drawer lists
 * the ordered rows from nomenSlidingArray. Every quantity change ends in totalSumOrder, and
 * SaveOrder writes the title together with the rows chosen by getNomenToSave.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables.O_ADDRESS;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.O_DELAY;
import com.minedor.mobilesales.database.Tables.O_DOCUMENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.O_STANDART;
import com.minedor.mobilesales.database.Tables.T_ASSORTMENT;
import com.minedor.mobilesales.database.Tables.T_CONTRACT;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.database.Tables.T_PURCHASE_TITLE;
import com.minedor.mobilesales.database.Tables.T_WAREHOUSE;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.map.google.ClientSetCoordsViewGoogle;
import com.minedor.mobilesales.map.yandex.ClientSetCoordsViewYandex;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.HalfSlidingDrawer;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.PopupWait;
import com.minedor.utils.ScrollListView;
import com.minedor.utils.SwipeLayout;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.minedor.mobilesales.Global.currency;
import static com.minedor.mobilesales.Global.deleteEmptyGroup;
import static com.minedor.mobilesales.Global.formatDiscount;
import static com.minedor.mobilesales.Global.getNomenName;
import static com.minedor.mobilesales.Global.getResourceString;
import static com.minedor.mobilesales.Global.isEmpty;
import static com.minedor.mobilesales.Global.isFunnyDays;
import static com.minedor.mobilesales.Global.sumFormat;
import static com.minedor.mobilesales.Global.testNomenFactor;

/**
 * Fields that are used here but not declared, such as isModified, isOnlyView, mFilter,
 * slidingDrawer, dialerDialog and headerView, come from the ActivityPanel hierarchy. The results
 * of the barcode, hierarchy, search, client and number screens all arrive through
 * onActivityResult.
 */
public class PurchaseView extends ActivityPanel {

    /**
     * Request codes that onActivityResult switches on. The dialer's OK listener also calls
     * onActivityResult directly with VIEW_NUMBER, so the number dialog and a real activity result
     * share one code path.
     */
    private static final int VIEW_NUMBER = 305210130;
    private static final int VIEW_HIERACLY = 51523875;
    private static final int VIEW_CLIENT_CHANGE = 305271636;
    /**
     * 30 * 1000 = 30000 ms. After this delay geoTimer closes the screen if no location fix has
     * arrived while the couch option is on.
     */
    private static final int GEO_WAIT = 30 * 1000;

    /**
     * Hidden while the drawer is open and shown again on close, but only when show_sliding_panel
     * allows it.
     */
    private FloatingActionsMenu floatingMenu;

    /**
     * Created only when the couch option is on and no coordinates are known at startup. Either the
     * first location fix or the timer dismisses it.
     */
    private PopupWait geoWait;

    private ListView slidingLw;
    private LwAdapter lwAdapter;
    /**
     * Adapter over nomenSlidingArray. OnDrawerOpen refills that list each time the drawer opens,
     * then notifies this adapter.
     */
    private LwAdapterSlidingDrawer slidingLwAdapter;

    private ArrayList<T_PRICE_NAME> priceNameArray;
    private ArrayList<T_ASSORTMENT> assortmentArray;
    private ArrayList<O_DELAY> delayArray;
    /**
     * Both lists hold the same O_NOMENCLATURE objects as nomenSQLArray. A quantity edited through
     * nomenArray or nomenSlidingArray therefore changes the row that totals and saving read.
     */
    private ArrayList<O_NOMENCLATURE> nomenSlidingArray, nomenArray;
    /**
     * The full loaded row set, groups included. It is the only source for totals, saving, search,
     * hierarchy selection and the drawer list.
     */
    private ArrayList<O_NOMENCLATURE> nomenSQLArray;
    /**
     * Stays null until the PRIORITY assortment first yields rows. At that point updateNomenList
     * copies those rows here, and blockingPriority and onClickButtonSave test their quantities.
     */
    private ArrayList<O_NOMENCLATURE> priorityArray;
    private ArrayList<T_CONTRACT> contractArray;
    private ArrayList<T_WAREHOUSE> warehouseArray;

    /**
     * The three adapters are kept as fields so that a client change can notify them after their
     * lists are reloaded.
     */
    private ItemSpinnerAdapter contractAdapter;
    private ItemSpinnerAdapter priceNameAdapter;
    private ItemSpinnerAdapter delayAdapter;


    /**
     * File names found in the thumbnail directory, added by UpdateSQLNomen. LwAdapter looks up
     * N_ID + ".pic" here to decide whether a row shows an image.
     */
    private HashSet<String> thumbnailsSet;
    private O_CLIENT parent;
    private O_ADDRESS address;
    /**
     * Parsed from the string preference allocate_sales_new, default "1". A non-zero value colours
     * rows that have N_ALL_SALES in blue. onSettingChange compares it with the new setting to
     * decide whether to reload the rows.
     */
    private int allocateSales;
    /**
     * Set only when TrackService has no current location and the fine location permission check
     * passed. Otherwise it stays null and the listener is never registered.
     */
    private LocationManager lm;
    /**
     * Device coordinates. A latitude of 0 means no fix yet. The listener, the timer and SaveOrder
     * all test for that value, and SaveOrder copies the coordinates into N_LAT and N_LNG.
     */
    private double wifiLNG, wifiLAT;
    private float wifiACC;
    /**
     * copy is true when the start bundle holds a "copy" key. UpdateSQLNomen consumes it on the
     * first load. assortmentChanged guards OnAssortmentChange and tells updateNomenList to scroll
     * to the top.
     */
    private boolean copy, controlHierarchy, assortmentChanged, control_of_packaging;
    private TextView clientName, clientAddress, clientObject, totalSKU;
    private TextView discountSumText, discountSlidingText;
    private EditText commentView;
    private TextView totalSumText, totalSumSlidingText;
    private ScrollListView lw;
    private ImageButton clientChangeButton;
    private Button shipmentDate;
    private TextView contractInfo, delayInfo, priceInfo;
    /**
     * group_sum_number and group_sum_storecheck are accumulators for getSumForGroup. LwAdapter
     * resets them before each group row it binds.
     */
    private float totalSum, group_sum_number, group_sum_storecheck;
    private Spinner priceNameSpinner, delaySpinner, assortmentSpinner, contractSpinner, warehouseSpinner;
    private T_PURCHASE_TITLE purchaseTitle;
    /**
     * Null when the representation option is off or no standard is found. When it is set, the SKU
     * counter is shown and rows of incomplete standard entries are painted red.
     */
    private ArrayList<O_STANDART> nomenStandart;
    private LinearLayout skuLayout;
    private Timer geoTimer;
    /**
     * A timeShipmentDate of 0 means no shipment date, and the button keeps its default text.
     * openDate marks when onCreate finished; SaveOrder adds the time since then to N_PERIOD.
     */
    private long timeShipmentDate, openDate;
    /**
     * Set when dont_remove_search is on and a row was picked from search. The VIEW_NUMBER branch
     * then reopens the search after the dialer returns; a cancelled search clears it.
     */
    private boolean openSearchBox;
    /**
     * Non-null while the comment field shows the previous document's comment in grey. While it is
     * set, typing does not mark the order modified, and SaveOrder keeps notes at "".
     */
    private String mLastComment;
    /**
     * True from createNewOrder until the first successful save. Cancel and back use it to delete
     * photos attached to a document that was never saved.
     */
    private boolean isNewOrder;

    /**
     * Static flag set in UpdateSQLNomen.onPreExecute and cleared in onPostExecute. It is handed to
     * Global.executeAsyncTask with every new reload.
     */
    public static boolean updaterRunning;

    /**
     * Index into nomenArray when the drawer is closed, or into nomenSlidingArray when it is open.
     * -1 means no row is selected.
     */
    private int selectedItem = -1;
    /**
     * Holds the main list's selection while the drawer is open, because drawer indexes refer to a
     * different list.
     */
    private int restoreSelect = -1;

    /**
     * Groups expanded in hierarchy mode. Assortment and settings changes clear it, and barcode,
     * hierarchy and search results add the ancestors of the row they find.
     */
    private ArrayList<O_NOMENCLATURE> openGroupArray;

    /**
     * ожидание местоположения, при запрете оформления вне точки проверяем, что устройство находится у клиента
     */
    private final LocationListener locationListener = new LocationListener() {
        // The listener unregisters itself on the first callback, and removeUpdates drops both the
        // network and the GPS registrations. Only one fix is ever used, and only when no
        // coordinates were known before.
        @Override
        public void onLocationChanged(Location location) {
            lm.removeUpdates(this);
            // A non-zero latitude means the last known location or TrackService already supplied
            // coordinates, so a late fix is ignored.
            if (location != null && wifiLAT == 0d) {
                if (geoWait != null) {
                    geoWait.dismiss();
                    geoTimer.cancel();
                }
                wifiLAT = location.getLatitude();
                wifiLNG = location.getLongitude();
                wifiACC = location.getAccuracy();
                // With the couch option on, the fix must lie within a circle around the address
                // whose radius is the fix accuracy. Otherwise the screen is logged and closed.
                if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false)
                        && !Global.pointInCircle(wifiLAT, wifiLNG, address.N_LAT, address.N_LNG, wifiACC)) {
                    Global.log(R.string.log_take_order_not_from_location, true);
                    finish();
                }
            }
        }

        // Provider state changes are ignored. A disabled provider simply never delivers a fix, and
        // when onCreate started geoTimer, the timer then closes the screen.
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };


    /**
     * создаем вьюхи, находим только их
     */
    private void findViews() {
        // Only looks up views and applies view-level settings. No data has been loaded yet, so
        // nothing here may read purchaseTitle or address.
        clientName = (TextView) findViewById(R.id.order_view_client_name);
        clientAddress = (TextView) findViewById(R.id.order_view_client_address);
        clientObject = (TextView) findViewById(R.id.order_view_client_object);
        totalSumText = (TextView) findViewById(R.id.order_view_total_sum);
        totalSumSlidingText = (TextView) findViewById(R.id.order_view_total_sum_sliding);
        discountSumText = (TextView) findViewById(R.id.order_view_discount_sum);
        discountSlidingText = (TextView) findViewById(R.id.order_view_sliding_discount_sum);
        shipmentDate = (Button) findViewById(R.id.shipment_date);
        floatingMenu = (FloatingActionsMenu) findViewById(R.id.floating_menu);
        {
            // OnDrawerClose applies the same preference when it shows the menu again.
            if (!Global.preferences.getBoolean("show_sliding_panel", true)) {
                floatingMenu.setVisibility(View.GONE);
            }
        }
        totalSKU = (TextView) findViewById(R.id.order_view_total_sku);
        skuLayout = (LinearLayout) findViewById(R.id.sku_layout);
        commentView = (EditText) findViewById(R.id.order_view_comment);
        {
            commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);

            // setRawInputType changes only the content type, adding sentence capitalisation, and
            // leaves the rest of the field's state alone.
            commentView.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // The first tap on a grey previous comment clears it and removes this listener.
            // setText(null) runs while mLastComment is still set, so the TextWatcher does not mark
            // the order modified for that clearing.
            commentView.setOnClickListener(view -> {
                if (mLastComment != null) {
                    commentView.setHint(R.string.text_comment);
                    commentView.setText(null);
                    commentView.setTextColor(Color.BLACK);
                    commentView.setOnClickListener(null);
                    mLastComment = null;
                }
            });
        }
        contractInfo = (TextView) findViewById(R.id.contract_info);
        delayInfo = (TextView) findViewById(R.id.order_view_delay_info);
        priceInfo = (TextView) findViewById(R.id.order_view_price_info);
        clientChangeButton = (ImageButton) findViewById(R.id.order_view_client_change_button);
        assortmentSpinner = (Spinner) findViewById(R.id.order_view_assort_spinner);
        contractSpinner = (Spinner) findViewById(R.id.contract_spinner);
        delaySpinner = (Spinner) findViewById(R.id.order_view_delay_spinner);
        priceNameSpinner = (Spinner) findViewById(R.id.order_view_price_name_spinner);
        // The slidingDrawer field is declared in the parent class; the drawer listeners are
        // attached later, in onCreate.
        slidingDrawer = (HalfSlidingDrawer) findViewById(R.id.half_drawer);
        lw = (ScrollListView) findViewById(R.id.order_view_selection_list);
        slidingLw = (ListView) findViewById(R.id.order_view_sliding_list);
        warehouseSpinner = (Spinner) findViewById(R.id.warehouse_spinner);
    }

    /**
     * Инициализация массивов
     */
    private void variablesInit() {

        // Every list is created empty before fillArraysFromDatabase fills them in place. The
        // adapters created later keep references to these same objects.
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
        // Preferences are read once here. onSettingChange rereads controlHierarchy and
        // allocateSales.
        control_of_packaging = Global.preferences.getBoolean("control_of_packaging", false);
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        // allocate_sales_new is stored as a string, so it is parsed, with "1" as the default.
        allocateSales = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
    }

    /* заполняем спинеры склада, типа цен, ассортимента, контракта и отсрочки */
    public void setupSpinners() {

        // Binds the spinners to the loaded lists and restores the title's warehouse, price type,
        // assortment, contract and delay. It runs after the title exists and after setupAssortment
        // has built assortmentArray.
        warehouseSpinner.setAdapter(new ItemSpinnerAdapter(this, warehouseArray));
        // Each change listener is attached in a posted runnable, so none is set yet while the
        // setSelection calls below restore the title's values.
        warehouseSpinner.post(() -> warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange()));
        // With exactly one warehouse the spinner is hidden, but it still holds that warehouse, and
        // SaveOrder reads N_WAREHOUSE_ID from it.
        if (warehouseArray.size() == 1) {
            warehouseSpinner.setVisibility(View.GONE);
        }

        priceNameAdapter = new ItemSpinnerAdapter(this, priceNameArray);
        priceNameSpinner.setAdapter(priceNameAdapter);
        priceNameSpinner.post(() -> priceNameSpinner.setOnItemSelectedListener(new OnPriceChange()));

        assortmentSpinner.setAdapter(new ItemSpinnerAdapter(this, assortmentArray));
        assortmentSpinner.post(() -> assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange()));

        contractAdapter = new ItemSpinnerAdapter(this, contractArray);
        contractSpinner.setAdapter(contractAdapter);
        contractSpinner.post(() -> contractSpinner.setOnItemSelectedListener(new OnContractChange()));

        delayAdapter = new ItemSpinnerAdapter(this, delayArray);
        delaySpinner.setAdapter(delayAdapter);
        delaySpinner.post(() -> delaySpinner.setOnItemSelectedListener(new OnDelayChange()));

        // Price types match case-insensitively on N_PRICEID. With no match the spinner stays on
        // its first entry.
        for (T_PRICE_NAME priceName : priceNameArray) {
            if (priceName.N_ID.equalsIgnoreCase(purchaseTitle.N_PRICEID)) {
                priceNameSpinner.setSelection(priceNameArray.indexOf(priceName));
                break;
            }
        }

        // The title's warehouse also selects the assortment tied to that warehouse, when it has
        // one.
        for (T_WAREHOUSE warehouse : warehouseArray) {
            if (warehouse.N_ID.equals(purchaseTitle.N_WAREHOUSE_ID)) {
                warehouseSpinner.setSelection(warehouseArray.indexOf(warehouse));
                if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                    for (T_ASSORTMENT ass : assortmentArray) {
                        if (TextUtils.equals(warehouse.N_ASSORTMENTID, ass.N_ID)) {
                            assortmentSpinner.setSelection(assortmentArray.indexOf(ass));
                        }
                    }
                }
                break;
            }
        }

        for (T_CONTRACT contract : contractArray) {
            if (contract.N_ID.equalsIgnoreCase(purchaseTitle.N_CONTRACTID)) {
                contractSpinner.setSelection(contractArray.indexOf(contract));
                break;
            }
        }

        // The boolean N_DELAY maps to the delay ids: true selects the "1" entry and false selects
        // the "0" entry.
        for (O_DELAY delayItem : delayArray) {
            if (delayItem.N_ID.equals(purchaseTitle.N_DELAY ? "1" : "0")) {
                delaySpinner.setSelection(delayArray.indexOf(delayItem));
                break;
            }
        }

        // When price control is on, the price type can only be set by contract, address or
        // warehouse defaults.
        if (Global.preferences.getBoolean("control_of_price", false)) {
            //если стоит опция что бы запретить менять тип цены, блокируем спиннер
            priceNameSpinner.setEnabled(false);
        }
    }

    /**
     * распаковываем набор
     */
    public void extractBundle() {

        // The start intent carries "address", "parent" and "orderTitle" as nested bundles.
        // onCreate treats a null title as a new order and null address or client as an error.
        Bundle bundle = getIntent().getExtras();
        address = (O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(O_ADDRESS.class, bundle.getBundle("address"));
        parent = (O_CLIENT) DataBaseHelper.getInstance().bungleToClass(O_CLIENT.class, bundle.getBundle("parent"));
        purchaseTitle = (T_PURCHASE_TITLE) DataBaseHelper.getInstance().bungleToClass(T_PURCHASE_TITLE.class, bundle.getBundle("orderTitle"));
        // Only the presence of the "copy" key matters; its value is never read.
        copy = bundle.containsKey("copy");
    }

    //поиск всех аргументов из базы данных
    private void fillArraysFromDatabase() {
        //получаем остатки на складах
        DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);
        //получаем список типов цен
        DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, address.N_ID, null);
        // Falls back to the limited price list when no allowed price types exist for the address.
        if (priceNameArray.isEmpty()) {
            DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);
        }
        //получаем список контрактов
        if (address.N_PARENTID != null) {
            // Contracts load only for an address with a parent id. An empty contract list later
            // makes checkBans refuse the order.
            DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
        }
    }

    /* заполняем спинер для ассортимента */
    private void setupAssortment() {
        // Builds the assortment list. The sentinel ids "PRIORITY", "NULL" and "LAST" are compared
        // by updateNomenList, onClickSearch and onClickSelectorHierachly. With a priority string
        // the result is [PRIORITY, all groups, database assortments..., LAST]; otherwise the
        // address default assortment, if found, moves to the front.
        T_ASSORTMENT priority = null;
        if (!Global.isEmpty(address.N_PRIORITY)) {
            //если задан ассортимент приоритета заводим один
            priority = new T_ASSORTMENT();
            priority.N_ID = "PRIORITY";
            priority.N_NAME = Global.getResourceString(R.string.node_name_priority);
        }
        T_ASSORTMENT allGroup = new T_ASSORTMENT();
        {
            allGroup.N_ID = "NULL";
            allGroup.N_NAME = Global.getResourceString(R.string.node_name_all_group);
        }
        DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);
        // The all-groups entry goes first among the database assortments, so it stays reachable
        // when the priority fallback in updateNomenList searches for "NULL".
        assortmentArray.add(0, allGroup);
        //если настройки позволяют, добавляем ассортимент последнего заказа
        {
            if (Global.preferences.getBoolean("last_order", true)) {
                T_ASSORTMENT last = new T_ASSORTMENT();
                last.N_ID = "LAST";
                last.N_NAME = Global.getResourceString(R.string.node_name_last_order);
                assortmentArray.add(last);
            }
        }
        // Priority takes index 0 and so becomes the initial selection. In that case the address
        // default assortment is not moved.
        if (priority != null) {
            //добавляем ассортимент приоритета на первое место
            assortmentArray.add(0, priority);
        } else if (!Global.isEmpty(address.N_DEFAULT_ASSORTMENT)) {
            // The loop breaks right after remove and add, so iteration does not continue over the
            // list it just changed.
            for (T_ASSORTMENT node : assortmentArray) {
                if (address.N_DEFAULT_ASSORTMENT.equals(node.N_ID)) {
                    assortmentArray.remove(node);
                    assortmentArray.add(0, node);
                    break;
                }
            }
        }
    }

    /**
     * проверка на бан загрузки
     *
     * @return выдаём бул, по которому решаем что делать дальше
     */
    private boolean checkBans() {
        //если установлен контроль документирования складских остатков, пропускаем только с документом сторчек
        if (purchaseTitle == null && Global.preferences.getBoolean("control_of_store_check", false)
            && !Global.preferences.getBoolean("storecheck_in_order", false) && !DataBaseHelper.getInstance().perDayHaveStorececk(address.N_ID, Calendar.getInstance().getTimeInMillis())) {

            // A new order under store-check control needs a store-check document for this address
            // today, unless store checks are entered inside the order.
            Global.showToast(R.string.toast_storecheck_nofound);
            return false;
        }

        //проверяем если нет ни одного контракта, запрещаем создавать документ
        if (contractArray.isEmpty()) {
            // Refuses orders when the address has no contracts, since spinnerSetDefaults and
            // SaveOrder expect a selected contract.
            Global.playError();
            Global.log(R.string.log_contract_not_found, true);
            return false;
        }

        //проверяем если нет ни одного типа цен запрещаем создавать документ
        if (priceNameArray.size() == 0) {
            Global.playError();
            Global.log(R.string.log_price_type_not_found, true);
            return false;
        }

        System.out.println(DataBaseHelper.getInstance().get_DEBT_SUM_FOR_CLIENT(parent.N_PARENTID));
        //запрет ордеров при задолженности клиента выше максимальной
        if (parent.N_MAX_DEBT > 0f) {
            if (DataBaseHelper.getInstance().get_DEBT_SUM_FOR_CLIENT(parent.N_PARENTID) > parent.N_MAX_DEBT) {
                Global.playError();
                Global.showToast(getString(R.string.exceeded_maximum_debt) + ": " + Global.sumFormat(parent.N_MAX_DEBT));
                return false;
            }
        }
        return true;
    }

    /**
     * проверка на отсутствие локации
     *
     * @return возвращает бул для дальшейшего действия
     */
    private boolean checkOrderWihtNoLocation() {
        //если стоит настройка запрета оформления документов, на нет географических координатах в адресе
        //запрещаем открывать документы
        if (purchaseTitle == null &&
                Global.preferences.getBoolean("disable_ordering_without_location", false)
                && address.N_LAT == 0f) {
            // Only new orders are blocked, and only when the address latitude is 0. The dialog
            // offers to set coordinates. Whatever the answer, its callback finishes this screen,
            // so onCreate just returns without finishing.
            new QuestionDialog(this, R.string.toast_disable_ordering_without_location,
                    (dialogInterface, i) -> {
                        if (i == DialogInterface.BUTTON_POSITIVE) {
                            Intent setLocation = null;
                            // Global.getUsesMapId() picks one of two coordinate screens. Any other
                            // value opens nothing and the screen only closes.
                            switch (Global.getUsesMapId()) {
                                case 0:
                                    setLocation = new Intent(PurchaseView.this, ClientSetCoordsViewYandex.class);
                                    break;
                                case 1:
                                    setLocation = new Intent(PurchaseView.this, ClientSetCoordsViewGoogle.class);
                                    break;
                            }
                            if (setLocation != null) {
                                Bundle setLocationBundle = new Bundle();
                                setLocationBundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(parent));
                                setLocationBundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(address));
                                setLocation.putExtras(setLocationBundle);
                                startActivity(setLocation);
                            }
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
     * переводит окно в режим только просмотра
     */
    private void setOnlyView() {
        // Sets the view-only flag and locks the header controls. Row clicks still select rows, but
        // the dialer is not opened, and save is refused.
        isOnlyView = true;
        priceNameSpinner.setEnabled(false);
        contractSpinner.setEnabled(false);
        delaySpinner.setEnabled(false);
        assortmentSpinner.setEnabled(false);
        commentView.setEnabled(false);
        clientChangeButton.setVisibility(View.GONE);
    }

    /**
     * заполнение окна по данным существующего документа
     */
    private void fillUpNewOnBasis() {

        // Java's && binds tighter than ||, so this reads as uploaded, or approved, or (check-print
        // control and a non-empty check number). Any of the three makes the document view-only.
        if (purchaseTitle.N_UPLOAD
                || purchaseTitle.N_APPROVED
                || Global.preferences.getBoolean("control_check_print", false)
                && !isEmpty(purchaseTitle.N_CHECK_NUMBER)) {
            setOnlyView();
        }

        // The delay list is rebuilt from the title's own contract. If that contract is not in
        // contractArray, only the fact entry remains.
        delayArray.clear();
        //находим текущий контракт
        T_CONTRACT c = null;
        for (T_CONTRACT contract : contractArray) {
            if (!isEmpty(purchaseTitle.N_CONTRACTID) && contract.N_ID.equals(purchaseTitle.N_CONTRACTID)) {
                c = contract;
                break;
            }
        }
        //на основании этого заполняем список отсрочек
        if (c != null && c.N_DAY_OF_DELAY > 0) {
            delayArray.add(new O_DELAY("1", Global.getResourceString(R.string.node_name_delay)));
        }
        delayArray.add(new O_DELAY("0", Global.getResourceString(R.string.node_name_fact)));

        //заполняем коментарий
        if (!isEmpty(purchaseTitle.N_COMMENT)) {
            commentView.setText(purchaseTitle.N_COMMENT);
        }
        //заполняем дату отгрузки
        timeShipmentDate = purchaseTitle.N_SHIPMENT_DATE;
        // A stored shipment date of 0 leaves the button with its default text.
        if (timeShipmentDate != 0) {
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(timeShipmentDate));
        }
    }

    /**
     * создание нового документа заказа
     */
    private boolean createNewOrder() {
        // Starts a new document with a fresh UUID. For a copy, fillUpNewOnBasis has already filled
        // the comment and shipment date from the source, and only the title object is replaced, so
        // the copy is saved as a separate document.
        isNewOrder = true;

        purchaseTitle = new T_PURCHASE_TITLE();
        purchaseTitle.N_CREATE_DATE = System.currentTimeMillis();
        purchaseTitle.N_ID = UUID.randomUUID().toString();
        purchaseTitle.N_DATE = System.currentTimeMillis();
        purchaseTitle.N_CLIENTID = address.N_ID;
        purchaseTitle.N_PARENTID = address.N_PARENTID;

        // Defaults to the first warehouse, or null when the list is empty. setupSpinners later
        // shows this warehouse, and SaveOrder reads the spinner.
        purchaseTitle.N_WAREHOUSE_ID = warehouseArray.size() > 0 ? warehouseArray.get(0).N_ID : null;

        // Returns false only when price control is on and no default price type is found; onCreate
        // then closes the screen.
        return spinnerSetDefaults();
    }

    /* установка типа цены по умолчанию */
    private boolean setDefaultPrice(T_CONTRACT contract) {
        /* тип цены берём из контракта, иначе из адреса */
        String defaultPriceId;
        // The contract's price type wins over the address default. If neither matches a loaded
        // price type, price control refuses the order; otherwise the first price type is used.
        // checkBans has already refused an empty price list in onCreate.
        if (!isEmpty(contract.N_PRICEID)) {
            defaultPriceId = contract.N_PRICEID;
        } else {
            defaultPriceId = address.N_DEFAULT_PRICEID;
        }
        T_PRICE_NAME priceName = null;
        if (!isEmpty(defaultPriceId)) {
            for (T_PRICE_NAME node : priceNameArray) {
                if (node.N_ID.equals(defaultPriceId)) {
                    priceName = node;
                    break;
                }
            }
        }

        if (priceName == null) {
            if (Global.preferences.getBoolean("control_of_price", false)) {
                Global.log(R.string.log_price_type_not_found, true);
                return false;
            } else {
                priceName = priceNameArray.get(0);
            }
        }
        // Only the title is updated here. Callers move the spinner themselves when they need it to
        // follow.
        purchaseTitle.N_PRICEID = priceName.N_ID;
        return true;
    }

    /**
     * Used for new orders and after a client change. It picks the address's default contract, else
     * the first contract, else a new contract, then sets price type, contract id, delay flag and
     * form on the title and rebuilds the delay list.
     */
    private boolean spinnerSetDefaults() {
        /* заполняем спинеры данными из полученного контракта */
        T_CONTRACT contract = null;
        if (!isEmpty(address.N_DEFAULT_CONTRACTID)) {
            for (T_CONTRACT node : contractArray) {
                if (node.N_ID.equals(address.N_DEFAULT_CONTRACTID)) {
                    contract = node;
                    break;
                }
            }
        }

        /* если не удалось найти контракт по ID, выбираем первый в списке */
        if (contract == null) {
            if (contractArray.size() > 0) {
                contract = contractArray.get(0);
            } else {
                // With no contracts at all, a new contract named "Default" with form id "2" is
                // inserted into the database under the client's parent id. It is not added to
                // contractArray.
                contract = new T_CONTRACT();
                contract.N_ID = UUID.randomUUID().toString();
                contract.N_NAME = "Default";
                contract.N_FORM = "2";
                contract.N_FORMID = "2";
                contract.N_PARENTID = parent.N_PARENTID;
                DataBaseHelper.getInstance().insertValues(contract);
            }
        }
        /* проверка срока завершения контракта */
        notityContractExpiried(contract);
        //установка типа цен по умолчанию
        if (!setDefaultPrice(contract)) {
            return false;
        }
        purchaseTitle.N_CONTRACTID = contract.N_ID;
        // A contract with positive delay days defaults the order to delay. For example, 14 days
        // gives N_DELAY true, and fillDelayBasisForm then offers the delay entry first.
        purchaseTitle.N_DELAY = contract.N_DAY_OF_DELAY > 0;
        purchaseTitle.N_FORMID = contract.N_FORMID;

        /* заполняем массивы доступных типов отсрочки */
        fillDelayBasisForm(contract);
        return true;
    }

    /**
     * Создание окна заказа
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before setContentView, or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.purchase_view);

        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViews();
        extractBundle();
        // Without a client and address nothing below can run, so the screen closes straight after
        // extractBundle.
        if (parent == null || address == null) {
            Global.playError();
            Global.log(R.string.log_error_bundle, true);
            finish();
            return;
        }
        setClassToBundle(address);
        variablesInit();
        // The lists must be loaded before checkBans, which refuses empty contract and price lists.
        fillArraysFromDatabase();
        setupSearch();
        if (!checkBans()) {
            finish();
            return;
        }
        // No finish here: the location dialog's callback finishes the screen after the user
        // answers.
        if (!checkOrderWihtNoLocation()) {
            return;
        }

        slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpen());
        slidingDrawer.setOnDrawerCloseListener(new OnDrawerClose());

        if (Global.preferences.getBoolean("control_of_price", false)) {
            //если стоит опция что бы запретить менять тип цены, блокируем спиннер
            priceNameSpinner.setEnabled(false);
        }

        if (isFunnyDays()) {
            //в особые дни показываем праздничную ручку панели
            ((ImageView) (findViewById(R.id.handle_tail)))
                    .setImageResource(R.drawable.ic_sliding_drawer_handle_funny);
        }

        PackageManager packageManager = this.getPackageManager();
        // With manual barcode entry the scanner button is always shown. Otherwise it appears only
        // on devices with a camera that has autofocus.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
        } else {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
                    && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
                findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
            }
        }
        // Both adapters wrap the field lists directly. Later code changes those lists in place and
        // calls notifyDataSetChanged, so the lists must never be reassigned.
        lwAdapter = new LwAdapter(this, nomenArray);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener(new OnClickListItem());
        lw.setItemsCanFocus(true);

        slidingLwAdapter = new LwAdapterSlidingDrawer(this, nomenSlidingArray);
        slidingLw.setAdapter(slidingLwAdapter);
        // Both lists share OnClickListItem, which uses the drawer state to decide which list the
        // position refers to.
        slidingLw.setOnItemClickListener(new OnClickListItem());

        // An existing title fills the screen first. Then a missing title, or a copy, gets a new
        // title, so a copy keeps the source's comment and shipment date under a new id.
        if (purchaseTitle != null) {
            fillUpNewOnBasis();
        }
        if ((purchaseTitle == null || copy) && !createNewOrder()) {
            finish();
            return;
        }

        //Если в настройках стоит опция отображать последний комент документа и поле ввода коментария оставлено пустым заполняем поле последним введённым комментарием
        if (commentView.getText().length() == 0 && Global.preferences.getBoolean("previous_note", false)) {
            // The previous comment is only a grey hint. mLastComment stays set until the field is
            // tapped, so it is neither saved nor marks the order modified.
            T_PURCHASE_TITLE lastPurchaseTitle = DataBaseHelper.getInstance().getLastPurchaseTitle(purchaseTitle);
            if (lastPurchaseTitle != null) {
                mLastComment = lastPurchaseTitle.N_COMMENT;
                commentView.setText(mLastComment);
                commentView.setTextColor(Color.GRAY);
                commentView.setSelection(0);	//курсор в начало
            }
        }

        // Assortment and spinners are set up only now because setupSpinners reads the final
        // title's price, warehouse, contract and delay.
        setupAssortment();
        setupSpinners();
        setClientInfo();
        // The same value 13 goes to setObject, setupHistory and the O_DOCUMENT type in
        // openPDFView.
        super.setObject(13, purchaseTitle.N_ID);
        if (address != null) {
            super.setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
        }

        //подключаем листенер для определения изменения коментария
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

        boolean permission;
        {
            // If the permission check throws, permission is assumed granted and the location code
            // below runs anyway.
            try {
                permission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Exception e) {
                e.printStackTrace();
                permission = true;
            }
        }
        //если сервис не активный узнаем адресс устройства класическим способом
        if (!TrackService.locationActually()) {
            if (permission) {
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // A last known network fix is used only when it already lies inside the address
                // circle. Otherwise fresh updates are requested, and the listener takes the first
                // one.
                Location lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                //сначала смотрим если последнее пеленгование было
                if (lastLocation != null
                        && Global.pointInCircle(lastLocation.getLatitude(), lastLocation.getLongitude(),
                        address.N_LAT, address.N_LNG, lastLocation.getAccuracy())) {
                    wifiLAT = lastLocation.getLatitude();
                    wifiLNG = lastLocation.getLongitude();
                    wifiACC = lastLocation.getAccuracy();
                } else {
                    try {
                        // Removing first keeps the listener from being registered twice for the
                        // same provider.
                        lm.removeUpdates(locationListener);
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                        //если включена настройка "отключить оформление заказов с диванчика"
                        //запрашиваем позицию GPS сигнала
                        if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false)) {
                            // GPS is added only under the couch option, where the position must be
                            // checked against the address.
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                        }
                    } catch (Exception e) {
                        Global.log(R.string.log_network_provider_not_respond, false);
                        Global.log(e);
                    }
                }
            }
        } else {
            // TrackService's static coordinates are copied once here and not refreshed later.
            wifiLAT = TrackService.infoLAT;
            wifiLNG = TrackService.infoLNG;
            wifiACC = TrackService.infoACC;
        }

        //если включена настройка "отключить оформление заказов с диванчика"
        if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false) && wifiLAT == 0) {


            // Shown only when no coordinates are known and the couch option is on. The timer below
            // closes the screen if a fix does not arrive within GEO_WAIT.
            geoWait = new PopupWait(this, 1);
            geoWait.setImage(R.drawable.ic_satellite);
            geoWait.showFrontOf(lw);

            // The task runs on the timer's own thread, so finish is posted to the main looper. A
            // fix arriving first cancels the timer in the listener.
            geoTimer = new Timer("GeoTimer");
            geoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    geoWait.dismiss();
                    if (wifiLAT == 0d) {
                        new Handler(getMainLooper()).post(() -> {
                            Global.showToast(R.string.toast_location_unknown);
                            finish();
                        });

                    }
                }
            }, GEO_WAIT);

        } else if (Global.preferences.getBoolean("disable_ordering_on_the_couch", false)) {
            // Coordinates are already known here, from the last location or TrackService, and must
            // lie inside the address circle, otherwise the screen closes.
            if (!Global.pointInCircle(wifiLAT, wifiLNG, address.N_LAT, address.N_LNG, wifiACC)) {
                Global.log(R.string.log_take_order_not_from_location, true);
                finish();
            }
        }
        // The first load is posted so it runs after the view is laid out. It passes false, while
        // later reloads pass true. Both flags go into get_PURCHASE_VIEW_NOMENCLATURE together with
        // whether the document already exists.
        lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(false), updaterRunning));

        Button date = (Button) findViewById(R.id.document_date);
        date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(purchaseTitle.N_DATE));
        //если стоит запрет менять дату документа, кнопка блокируется
        if (!Global.preferences.getBoolean("change_the_document_date", false)) {
            date.setEnabled(false);
        }
        // Start of the time that SaveOrder adds to N_PERIOD.
        openDate = System.currentTimeMillis();

        setupFloatActionButton();

        setupDynamicFields(T_PURCHASE_TITLE.class, purchaseTitle.N_ID, address.N_ID);

        setupHistory(address, 13, purchaseTitle.N_ID);
    }

    private void setClientInfo() {
        // Fills the client header. The third line joins object, client type, logistics id and
        // contact with spaces, then trims. For example, object "Shop", an empty type, logistics
        // "L1" and no contact gives "Shop L1".
        clientName.setText(parent.N_NAME.trim());

        clientAddress.setText(isEmpty(address.N_ADDRESS)
                ? getResourceString(R.string.text_address_empty)
                : address.N_ADDRESS.trim());

        String objectInfo = "";
        if (!isEmpty(address.N_OBJECT)) {
            objectInfo += address.N_OBJECT;
        }
        if (!isEmpty(address.N_CLIENTTYPEID)) {
            objectInfo += " " + address.N_CLIENTTYPEID;
        }
        if (!isEmpty(address.N_LOGISTICID)) {
            objectInfo += " " + address.N_LOGISTICID;
        }
        objectInfo += " " + (!isEmpty(address.N_CONTACT) ? address.N_CONTACT.trim() : "");
        clientObject.setText(objectInfo.trim());
    }

    /**
     * Removes a group and every open group below it from openGroupArray. For example, with A, its
     * child B and B's child C all open, closing A removes C inside the recursive call for B, then
     * B, then A.
     */
    private void closeOpenGrops(O_NOMENCLATURE nomenclature) {
        //получаем следующий уровень наследования
        ArrayList<O_NOMENCLATURE> child = new ArrayList<>();
        int size = openGroupArray.size();
        for (int i = 0; i < size; i++) {
            O_NOMENCLATURE tree = openGroupArray.get(i);
            String parentID = tree.N_PARENTID;
            if (parentID != null && parentID.equals(nomenclature.N_ID)) {
                child.add(tree);
                // The recursive call has removed entries from openGroupArray, so the size is
                // re-read and the index reset before scanning on.
                closeOpenGrops(tree);
                size = openGroupArray.size();
                i = 0;
            }
        }
        //удаляем из массива элемент
        for (O_NOMENCLATURE tree : child) {
            openGroupArray.remove(tree);
        }

        openGroupArray.remove(nomenclature);
    }

    /* считаем сумму внутри группы */
    private void getSumForGroup(O_NOMENCLATURE nomenclature) {
        //получаем следующий уровень наследования
        for (O_NOMENCLATURE tree : nomenSQLArray) {
            String parentID = tree.N_PARENTID;
            if (parentID != null && parentID.equals(nomenclature.N_ID)) {
                if (tree.N_ISGROUP) {
                    getSumForGroup(tree);
                } else {
                    group_sum_number += tree.N_SUM;
                    // Store checks are divided by the row factor, matching how getView shows a
                    // single row's store check.
                    group_sum_storecheck += (tree.N_STORECHECK / tree.N_FACTOR);
                }
            }
        }
    }

    /**
     * Если установлена опция показывать информацию о сроках окончания действия контракта,
     * то в случае достижения или приближения  к сроку окончания контракта выводит соответствующее сообщение.
     *
     * @param selectedContract вошедший в проверку контракт
     */
    private void notityContractExpiried(final T_CONTRACT selectedContract) {
        // Warns only when alert_contract is on and the contract has a termination date above 0. A
        // past date shows the expired toast and plays the alert. A date within the next
        // 1000*60*60*24*7 = 604800000 ms, seven days, shows the soon-to-end toast.
        if (Global.preferences.getBoolean("alert_contract", false)) {
            if (selectedContract.N_DAY_OF_TERMINATION > 0L) {
                if (selectedContract.N_DAY_OF_TERMINATION < System.currentTimeMillis()) {
                    Global.showToast(R.string.warning_contract_expiried, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(selectedContract.N_DAY_OF_TERMINATION));
                    //тревожный сигнал
                    Global.playAlert();
                } else if (selectedContract.N_DAY_OF_TERMINATION < System.currentTimeMillis() + (1000L * 60L * 60L * 24L * 7L)) {
                    Global.showToast(R.string.warning_contract_soon_to_end, new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(selectedContract.N_DAY_OF_TERMINATION));
                }
            }
        }
    }

    /**
     * Rebuilds the delay list in place for delayAdapter. The delay entry "1" is offered when the
     * contract has delay days or the title already has N_DELAY, and the fact entry "0" is always
     * last. OnContractChange sets N_DELAY from the new contract just before calling, so on a
     * contract switch only the contract decides.
     */
    private void fillDelayBasisForm(T_CONTRACT c) {
        delayArray.clear();

        if (c.N_DAY_OF_DELAY > 0 || purchaseTitle.N_DELAY) {
            O_DELAY orderBasis = new O_DELAY();
            orderBasis.N_ID = "1";
            orderBasis.N_NAME = Global.getResourceString(R.string.node_name_delay);
            delayArray.add(orderBasis);
        }
        O_DELAY factOder = new O_DELAY();
        factOder.N_ID = "0";
        factOder.N_NAME = Global.getResourceString(R.string.node_name_fact);
        delayArray.add(factOder);
    }

    /**
     * Обработчик клика по строке списка, создаем и передаём бандл для окна ввода количества.
     */
    private class OnClickListItem implements AdapterView.OnItemClickListener {

        /**
         * Handles clicks from both lists and direct calls from the scan, search and hierarchy
         * results, which pass null views and rely only on pos and the drawer state. Group rows
         * toggle in hierarchy mode; item rows open the dialer.
         */
        @Override
        public void onItemClick(AdapterView<?> arg0, View convertView, int pos, long l) {

            // Any click marks the order modified, including a group toggle or a click in view-only
            // mode.
            isModified = true;

            if (headerView.getVisibility() == View.VISIBLE) {
                onClickButtonHeader(null);
            }
            O_NOMENCLATURE nomen;
            Bundle bundle = new Bundle();
            // The drawer state decides whether pos indexes nomenArray or nomenSlidingArray. The
            // VIEW_NUMBER result relies on that state being unchanged.
            if (!slidingDrawer.isOpened()) {
                if (pos >= nomenArray.size() || pos < 0) {
                    return;
                }

                nomen = nomenArray.get(pos);

                // Outside hierarchy mode a group click only clears the selection and refreshes the
                // list.
                if (nomen.N_ISGROUP) {
                    if (controlHierarchy) {
                        if (isGroupOpen(nomen)) {
                            closeOpenGrops(nomen);
                        } else {
                            openGroupArray.add(nomen);
                        }
                    }
                    selectedItem = -1;
                    updateNomenList();
                    return;
                }

                Global.selectConvertView(selectedItem, pos, lw, false);
            } else {
                if (pos >= nomenSlidingArray.size() || pos < 0) {
                    return;
                }

                nomen = nomenSlidingArray.get(pos);
                Global.selectConvertView(selectedItem, pos, slidingLw, false);
            }

            // The selection moves before the view-only check, so the row is highlighted even
            // though the dialer is refused.
            selectedItem = pos;

            if (isOnlyView) {
                Global.showToast(R.string.toast_is_only_view);
                return;
            }


            // The bundle gives the dialer the row, the address's default unit and the client id.
            // The edit flags below are added only when the matching control preference is off.
            bundle.putInt("editType", 5);
            {
                bundle.putString("N_DEFAULT_UNITID", address.N_DEFAULT_UNITID);
                bundle.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(nomen));
                bundle.putString("clientID", address.N_ID);
            }

            //если диалог не открыт, дополняем бандл и показываем его
            if (selectedItem != -1 && !dialerDialog.isShowing()) {

                if (!Global.preferences.getBoolean("control_price_change", true)) {
                    bundle.putBoolean("needPriceEdit", true);
                }
                if (!Global.preferences.getBoolean("control_discount", true)) {
                    bundle.putBoolean("needDiscountEdit", true);
                }

                dialerDialog.setBundle(bundle);
                // Cancelling only redraws both lists, since the dialog may have shown intermediate
                // values.
                dialerDialog.setOnCancelListener(dialog -> {
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                });
                // OK is routed through onActivityResult with VIEW_NUMBER, which writes the values
                // into the row at selectedItem.
                dialerDialog.setOnOklistener(data -> onActivityResult(VIEW_NUMBER, Activity.RESULT_OK, data));

                // With per-row price types, the dialer starts from the row's own price type,
                // falling back to the type selected in the header.
                if (Global.preferences.getBoolean("different_types_of_prices_for_rows", false)) {
                    dialerDialog.setAddressId(address.N_ID);
                    String defaultPriceId;
                    if (Global.isEmpty(nomen.N_PRICE_ID)) {
                        T_PRICE_NAME selectedPrice = (T_PRICE_NAME) priceNameSpinner.getSelectedItem();
                        defaultPriceId = selectedPrice != null ? selectedPrice.N_ID : null;
                    } else {
                        defaultPriceId = nomen.N_PRICE_ID;
                    }
                    dialerDialog.setDefaultPriceId(defaultPriceId);
                }
                // The dialog is shown only after prepare has called back.
                dialerDialog.prepare(PurchaseView.this, () -> dialerDialog.show());
            }
        }

    }

    /**
     * Класс адаптера для обновления спиннера отсрочки
     */
    private class OnDelayChange implements AdapterView.OnItemSelectedListener {

        /**
         * Only marks the order modified; SaveOrder reads the delay spinner itself at save time.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int k, long arg3) {
            isModified = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    }

    /**
     * Класс адаптера обрабатывает изменения спинера контрактов.
     */
    private class OnContractChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int k, long arg3) {
            // Reads the contract from the spinner, not from k, then copies form, id and delay flag
            // into the title and rebuilds the delay list for the new contract.
            T_CONTRACT c = (T_CONTRACT) contractSpinner.getSelectedItem();
            //проверка срока завершения контракта
            notityContractExpiried(c);
            isModified = true;
            purchaseTitle.N_FORMID = c.N_FORMID;
            purchaseTitle.N_CONTRACTID = c.N_ID;
            purchaseTitle.N_DELAY = c.N_DAY_OF_DELAY > 0;
            //заполняем массивы доступных типов отсрочки
            fillDelayBasisForm(c);
            //Обновляем список доступных отсрочек
            delayAdapter.notifyDataSetChanged();

            //если свойство контракта ДЕФОЛТОВЫЙ ТИП ЦЕНЫ установлено выбираем этот тип
            if (!Global.isEmpty(c.N_PRICEID) && !TextUtils.equals(((T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID, c.N_PRICEID)) {
                // When the contract has its own price type and it differs from the current one,
                // the price spinner is moved. OnPriceChange then reloads the rows at the new
                // prices.
                for (T_PRICE_NAME priceNode : priceNameArray) {
                    if (TextUtils.equals(priceNode.N_ID, c.N_PRICEID)) {
                        priceNameSpinner.setSelection(priceNameArray.indexOf(priceNode));
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class OnAssortmentChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View v, int i, long l) {

            // The flag is raised while updateNomenList runs, so a selection made during that run,
            // such as the priority fallback to all groups, is ignored here. updateNomenList also
            // reads the flag to scroll to the top and clears it itself.
            if (assortmentChanged) {
                return;
            }
            selectedItem = -1;
            openGroupArray.clear();
            assortmentChanged = true;
            updateNomenList();
            assortmentChanged = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * Класс адаптера обрабатывает список выбора типов цены.
     */
    private class OnPriceChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int k, long arg3) {
            // k indexes priceNameArray directly because the spinner adapter wraps that list. The
            // reload keeps entered quantities and refetches prices for rows without a manual or
            // per-row price.
            isModified = true;
            purchaseTitle.N_PRICEID = priceNameArray.get(k).N_ID;
            Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /* класс для описания слайдыжа (SWIPE) строки в листе номенклатуры */
    private class SwipeController implements SwipeLayout.OnBracingMove {

        /**
         * One controller per bound row, so a swipe always changes the row it was created for.
         */
        private final O_NOMENCLATURE item;

        public SwipeController(O_NOMENCLATURE item) {
            super();
            this.item = item;
        }

        @Override
        public void onBracingMove(SwipeLayout swipe, SwipeLayout.Pos state) {

            // если установлен контроль упаковок, значение 1 заменяем на значение упаковки
            boolean controlOfPackaging = Global.preferences.getBoolean("control_of_packaging", false) && item.N_PACKING != 0;

            // The step is 1, or the packing size when packaging control is on and the row has
            // packing. For example, with packing 12 a right swipe from 0 gives 12, and a left
            // swipe from 5 gives -7, which is clamped to 0.
            float value = 1;
            if (item.N_PACKING > 0 && controlOfPackaging) {
                value = item.N_PACKING;
            }

            if (state == SwipeLayout.Pos.CLOSE_LEFT) {
                item.N_NUMBER -= value;
                //значение не должно уходить ниже нуля
                if (item.N_NUMBER < 0f) {
                    item.N_NUMBER = 0f;
                }
            } else if (state == SwipeLayout.Pos.CLOSE_RIGHT) {
                item.N_NUMBER += value;
            }
            // Row sum is gross minus the percentage discount. For example, 3 units at 10 with 5%
            // gives 30 - 1.5 = 28.5. totalSumOrder then recomputes every row and the header
            // totals.
            item.N_SUM = (item.N_NUMBER * item.N_PRICE) - ((item.N_NUMBER * item.N_PRICE) * item.N_DISCOUNT_PERCENT / 100);
            lwAdapter.notifyDataSetChanged();
            totalSumOrder();
            isModified = true;
        }
    }

    /**
     * Адаптер списка продуктов в основном экране закашки.
     */
    private class LwAdapter extends ArrayAdapter<O_NOMENCLATURE> {
        /**
         * Setting snapshots, reread by onSettingChange so that getView does not query preferences
         * for every row.
         */
        private float smallFontSize, largeFontSize;
        private float minimumBalance;
        private boolean fastInput, barcodeInTitle, storecheckInOrder, hierarchyGroupAmount;
        private boolean codeInTitle;

        public LwAdapter(Context context, ArrayList<O_NOMENCLATURE> objects) {
            super(context, 0, objects);
            onSettingChange();
        }

        public void onSettingChange() {
            hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
            barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
            codeInTitle = Global.isCodeInTitle();
            storecheckInOrder = Global.preferences.getBoolean("storecheck_in_order", false);
            // The stored large font is converted with pxToDp, and the small font is always 3
            // smaller.
            largeFontSize = Global.pxToDp((int) Global.preferences.getFloat("large_font_value",
                    PurchaseView.this.getResources().getDimension(R.dimen.upper_text)));
            smallFontSize = largeFontSize - 3;
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            fastInput = Global.preferences.getBoolean("fast_input", true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Binds one row of the main list. Groups and items use the same layout with different
            // parts hidden, so every branch resets what the other branch may have set on a
            // recycled view.
            final O_NOMENCLATURE item = getItem(position);
            ViewHolder holder;
            // если холдер пустой, создаем
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(getContext(), R.layout.purchase_view_list_item, null);


                // The inflated root must be a SwipeLayout; both branches below cast the row view
                // to it.
                SwipeLayout swipeLayout = ((SwipeLayout) view);
                swipeLayout.setAutoCloseRight(true);
                swipeLayout.setAutoCloseLeft(true);

                holder.nomenLayout = (LinearLayout) view.findViewById(R.id.order_selection_list_item_layout);
                holder.nomenNumberLayout = (LinearLayout) view.findViewById(R.id.order_selection_list_item_number_layout);
                holder.nomenName = (TextView) view.findViewById(R.id.order_selection_list_item_name);
                holder.nomenNumber = (TextView) view.findViewById(R.id.order_selection_list_item_number);
                holder.nomenStorecheck = (TextView) view.findViewById(R.id.order_selection_list_item_storecheck);
                holder.nomenBalance = (TextView) view.findViewById(R.id.order_selection_list_item_balance);
                holder.nomenPacking = (TextView) view.findViewById(R.id.order_selection_list_item_packing);
                holder.nomenPrice = (TextView) view.findViewById(R.id.order_selection_list_item_price);
                holder.lastOrder = (TextView) view.findViewById(R.id.order_selection_list_item_last_order);
                holder.nomenBottomLayout = (LinearLayout) view.findViewById(R.id.order_selection_list_item_bottom_layout);
                holder.unitName = (TextView) view.findViewById(R.id.basic_unit);
                holder.discountImage = (ImageView) view.findViewById(R.id.discount_image);
                holder.discountText = (TextView) view.findViewById(R.id.discount_text);
                holder.showcaseLayout = (LinearLayout) view.findViewById(R.id.showcase_layout);
                holder.showcase = (TextView) view.findViewById(R.id.showcase_textview);
                holder.packingLayout = (LinearLayout) view.findViewById(R.id.packing_layout);
                holder.lastOrderLayout = (LinearLayout) view.findViewById(R.id.lastorder_layout);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.characteristicView = (TextView) view.findViewById(R.id.characteristic);
                holder.substrateLayout = (RelativeLayout) view.findViewById(R.id.substrate);
                holder.commentView = (TextView) view.findViewById(R.id.comment_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A recycled view without a holder tag is returned unchanged.
            if (holder == null) {
                return view;
            }

            // The click listener is reset on every bind so the captured position matches the row
            // now shown.
            view.setOnClickListener(view1 -> new OnClickListItem().onItemClick(lw, view1, position, 0));

            // Characteristic and row price type are joined and trimmed. For example, "Red" and
            // "Retail" give "Red Retail", and a lone price type " Retail" becomes "Retail".
            if (Global.isEmpty(item.N_CHARACTER_NAME) && Global.isEmpty(item.N_PRICE_NAME)) {
                holder.characteristicView.setVisibility(View.GONE);
            } else {
                holder.characteristicView.setVisibility(View.VISIBLE);
                String s = "";
                if (!Global.isEmpty(item.N_CHARACTER_NAME)) {
                    s += item.N_CHARACTER_NAME;
                }
                if (!Global.isEmpty(item.N_PRICE_NAME)) {
                    s += " " + item.N_PRICE_NAME;
                }
                holder.characteristicView.setText(s.trim());
            }

            String name = getNomenName(item, codeInTitle);

            // если включена настройка штрих-кода в заголовке, добавляем в имя продукта
            if (barcodeInTitle && !item.N_ISGROUP) {
                if (!Global.isEmpty(item.N_BARCODE)) {
                    name += " " + item.N_BARCODE;
                }
            }

            //если мы в режиме поиска красим текст поиска
            if (Global.isEmpty(mFilter)) {
                holder.nomenName.setText(name);
            } else {
                SpannableString ss = new SpannableString(name);

                // Only the first case-insensitive occurrence of the whole filter is highlighted. A
                // fragment filter such as "milk 1l" against "Milk fat 1l" has no whole match, so
                // the row is shown without highlight.
                int i = name.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
                if (i != -1) {
                    ss.setSpan(new ForegroundColorSpan(0xFF0000FF), i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new StyleSpan(Typeface.BOLD), i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.nomenName.setText(ss);
            }
            // Sizes are applied on every bind because onSettingChange can change them while views
            // are recycled.
            holder.nomenName.setTextSize(largeFontSize);
            holder.nomenBalance.setTextSize(smallFontSize);
            holder.nomenPacking.setTextSize(smallFontSize);
            holder.nomenPrice.setTextSize(smallFontSize);
            holder.showcase.setTextSize(smallFontSize);
            holder.lastOrder.setTextSize(smallFontSize);
            holder.characteristicView.setTextSize(smallFontSize);
            holder.commentView.setTextSize(smallFontSize);

            // Resets the two-line minimum that a hierarchy group may have left on this recycled
            // view.
            holder.nomenName.setMinLines(1);


            // если это группа
            if (item.N_ISGROUP) {
                ((SwipeLayout) view).setCanOpen(false);
                // A group row hides the image, backing layout, comment and bottom line, and cannot
                // be swiped.
                holder.nomenLayout.setMinimumHeight(0);
                holder.nomenStorecheck.setVisibility(View.GONE);
                holder.image.setVisibility(View.GONE);
                holder.substrateLayout.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.GONE);
                holder.nomenName.setTypeface(null, Typeface.BOLD);
                //устанавливаем цвета каждой строке если задано
                if (item.N_BG_COLOR > 0) {
                    // Colours are stored without alpha. OR-ing 0xFF000000 makes them opaque, so
                    // 0x336699 becomes 0xFF336699, and 0 means no colour.
                    holder.nomenName.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
                } else {
                    holder.nomenName.setBackgroundColor(0);
                }
                if (item.N_TEXT_COLOR > 0) {
                    holder.nomenName.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
                } else {
                    holder.nomenName.setTextColor(Color.WHITE);
                }

                holder.nomenNumber.setBackgroundColor(0);
                holder.nomenBottomLayout.setVisibility(View.GONE);
                // если включен режим отображения групп в виде иерархии
                if (controlHierarchy) {
                    // In hierarchy mode a group shows totals for all its leaves when
                    // hierarchy_group_amount is on, at the cost of a scan of nomenSQLArray per
                    // group row bound.
                    holder.nomenName.setMinLines(2);
                    holder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    holder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                    holder.unitName.setVisibility(View.VISIBLE);
                    holder.nomenNumberLayout.setVisibility(View.VISIBLE);

                    // getSumForGroup only adds, so the shared accumulators are zeroed before each
                    // group.
                    group_sum_number = 0;
                    group_sum_storecheck = 0;
                    /* если необходимо складываем значения по всей группе */
                    if (hierarchyGroupAmount) {
                        getSumForGroup(item);
                        String s = sumFormat(group_sum_number);
                        holder.nomenNumber.setText(s);
                        holder.nomenStorecheck.setText(sumFormat(group_sum_storecheck));
                    } else {
                        holder.nomenNumber.setText("");
                        holder.nomenStorecheck.setText("");
                    }
                    holder.nomenName.setSingleLine(false);
                    holder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    holder.nomenNumber.setTextColor(Color.WHITE);
                    holder.nomenStorecheck.setTypeface(null, Typeface.BOLD);
                    holder.unitName.setText("");

                    // если группа открыта
                    if (isGroupOpen(item)) {
                        // Three background colours: open group, group whose direct parent is open,
                        // and closed group.
                        holder.nomenLayout.setBackgroundColor(Global.getOpenGroupColor());
                        // если родитель группы в открытом состоянии красим в другой цвет
                    } else if (isParentOpen(item)) {
                        holder.nomenLayout.setBackgroundColor(Global.getOpenChildColor());
                        // закрытые группы красим в третий цвет
                    } else {
                        holder.nomenLayout.setBackgroundColor(Global.getClosedGroupColor());

                    }
                    // если не иерархия просто отмечаем группы
                } else {
                    // Without hierarchy a group is only a coloured header with no quantity column.
                    holder.unitName.setVisibility(View.GONE);
                    holder.nomenNumberLayout.setVisibility(View.GONE);
                    holder.nomenLayout.setBackgroundColor(Global.getOpenGroupColor());
                }
                ((SwipeLayout) view).setBracingListener(null);

            }
            // если это не группа
            else {
                // Item rows can be swiped only with fast input, and the controller is attached at
                // the end of this branch.
                SwipeLayout si = (SwipeLayout) view;
                //свайп строки разрешён только при быстром вводе
                si.setCanOpen(fastInput);
                // The dark grey behind the white row shows through while the row is swiped.
                holder.nomenLayout.setBackgroundColor(Color.WHITE);
                holder.substrateLayout.setVisibility(View.VISIBLE);
                view.setBackgroundColor(Color.DKGRAY);
                //если установлена опция заносить остатки на складе в заказ
                if (storecheckInOrder) {
                    holder.nomenStorecheck.setVisibility(View.VISIBLE);
                } else {
                    holder.nomenStorecheck.setVisibility(View.GONE);
                }

                holder.nomenName.setTypeface(null, Typeface.NORMAL);
                holder.nomenNumberLayout.setVisibility(View.VISIBLE);
                holder.nomenBottomLayout.setVisibility(View.VISIBLE);
                holder.nomenName.setSingleLine(false);
                holder.nomenName.setMaxLines(3);
                holder.nomenName.setTextColor(Color.BLACK);
                holder.unitName.setVisibility(View.VISIBLE);
                // A factor of 1 means the base unit is selected. Any other factor shows the chosen
                // unit's name in bold.
                if (item.N_FACTOR == 1f) {
                    holder.unitName.setText(item.N_BASIC_UNIT_NAME);
                    holder.unitName.setTypeface(null, Typeface.NORMAL);
                } else {
                    holder.unitName.setText(item.N_UNIT_NAME);
                    holder.unitName.setTypeface(null, Typeface.BOLD);
                }

                //если имеется скидка показываем её
                if (item.N_DISCOUNT_PERCENT != 0f) {
                    holder.discountImage.setVisibility(View.VISIBLE);
                    holder.discountText.setVisibility(View.VISIBLE);
                    holder.discountText.setText(formatDiscount(item.N_DISCOUNT_PERCENT) + "%");
                } else {
                    holder.discountImage.setVisibility(View.GONE);
                    holder.discountText.setVisibility(View.GONE);
                }
                //если имеется шоукейс устанавливаем значение в видимое поле
                if (item.N_SHOWCASE > 0f) {
                    holder.showcaseLayout.setVisibility(View.VISIBLE);
                    // The showcase value is shown as N_SHOWCASE times N_FACTOR, unlike balance and
                    // quantity, which are divided.
                    String s = sumFormat(item.N_SHOWCASE * item.N_FACTOR);
                    holder.showcase.setText(s);
                } else {
                    holder.showcaseLayout.setVisibility(View.GONE);
                }
                //передаём остатки
                holder.nomenBalance.setText(sumFormat(item.N_BALANCE / item.N_FACTOR));
                // The raw base-unit balance is compared with minimum_balance. For example, with a
                // minimum of 5, a balance of 3 is shown in red.
                if (item.N_BALANCE < minimumBalance) {
                    holder.nomenBalance.setTextColor(Color.RED);
                } else {
                    holder.nomenBalance.setTextColor(Color.BLACK);
                }
                if (item.N_PACKING > 0f) {
                    holder.packingLayout.setVisibility(View.VISIBLE);
                    holder.nomenPacking.setText(sumFormat(item.N_PACKING / item.N_FACTOR));
                } else {
                    holder.packingLayout.setVisibility(View.GONE);
                }
                //при контроле упаковок выделяем упаковку жирным
                if (control_of_packaging && item.N_PACKING > 1f) {
                    // Bold packing marks rows whose packing size will drive swipe steps under
                    // packaging control.
                    holder.nomenPacking.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.nomenPacking.setTypeface(null, Typeface.NORMAL);
                }
                //подсвечиваем количество, если оно заказано
                if (item.N_NUMBER > 0f) {
                    // Ordered rows get a bold quantity with a yellow glow; the else branch clears
                    // both for recycled views.
                    holder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    holder.nomenNumber.setShadowLayer(3, 0, 0, Color.YELLOW);
                } else {
                    holder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    holder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                }

                //если имеется коментарий показываем его
                if (Global.isEmpty(item.N_COMMENT)) {
                    holder.commentView.setVisibility(View.GONE);
                } else {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(item.N_COMMENT);
                }

                holder.nomenNumber.setTextColor(Color.BLACK);
                holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);
                //если имеется скидка и она не ноль, передаем значение в поле цены
                if (item.N_DISCOUNT_PERCENT != 0) {
                    // Unit price after discount, in the selected unit. For example, price 10,
                    // factor 6 and 10% discount gives 60 - 6 = 54, shown in blue.
                    holder.nomenPrice.setText(sumFormat((item.N_PRICE * item.N_FACTOR)
                            - ((item.N_PRICE * item.N_FACTOR)
                            * item.N_DISCOUNT_PERCENT / 100)));
                    holder.nomenPrice.setTextColor(Color.BLUE);
                } else {
                    holder.nomenPrice.setText(sumFormat(item.N_PRICE * item.N_FACTOR));
                    holder.nomenPrice.setTextColor(Color.BLACK);
                }
                //если цена была изменена вручную, красим её красным
                if (item.N_MANUAL_PRICE) {
                    // A manual price turns red, overriding the blue discount colour set just
                    // above.
                    holder.nomenPrice.setTextColor(Color.RED);
                }
                // Quantities are stored in base units and shown in the selected unit. For example,
                // N_NUMBER 24 with factor 12 shows 2.
                holder.nomenNumber.setText(sumFormat(item.N_NUMBER / item.N_FACTOR));
                holder.nomenStorecheck.setText(sumFormat(item.N_STORECHECK / item.N_FACTOR));
                if (item.N_LASTORDER > 0) {
                    holder.lastOrderLayout.setVisibility(View.VISIBLE);
                    holder.lastOrder.setText(Global.sumFormat(item.N_LASTORDER / item.N_FACTOR));
                } else {
                    holder.lastOrderLayout.setVisibility(View.GONE);
                }
                //если продукт учитывается в выделении продаж
                if (allocateSales != 0 && item.N_ALL_SALES != 0f) {
                    // Sales allocation takes precedence over the row's own text colour. The
                    // standard check below can still paint the name red.
                    holder.nomenName.setTextColor(Color.BLUE);
                } else if (item.N_TEXT_COLOR > 0) {
                    holder.nomenName.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
                } else {
                    holder.nomenName.setTextColor(Color.BLACK);
                }
                //если для строки задан цвет фона, применяем его
                if (item.N_BG_COLOR > 0) {
                    holder.nomenName.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
                } else {
                    holder.nomenName.setBackgroundColor(0);
                }

                //подсветка выбранной строки
                if (selectedItem != -1) {
                    // Highlights only the selected position, and every other row is reset to white
                    // because views are recycled.
                    if (position == selectedItem) {
                        holder.nomenLayout.setBackgroundColor(0xFFAAAEFE);
                    } else {
                        holder.nomenLayout.setBackgroundColor(Color.WHITE);
                    }
                } else {
                    holder.nomenLayout.setBackgroundColor(Color.WHITE);
                }

                // A row belonging to a standard entry that is not yet complete in nomenSQLArray is
                // painted red. Every standard entry is tested for every bound row.
                if (nomenStandart != null) {
                    for (O_STANDART n : nomenStandart) {
                        if (n.isNomenInStandart(item) && !n.ifSKUComplected(nomenSQLArray)) {
                            holder.nomenName.setTextColor(Color.RED);
                        }
                    }
                }

                // Thumbnails are found by file name, row id plus ".pic", in the set collected
                // during the last reload.
                String thumName = item.N_ID + ".pic";
                // Stored so that ThumbnailTask can skip decoding when this holder has been rebound
                // to another row.
                holder.position = position;

                if (!thumbnailsSet.contains(thumName)) {
                    holder.image.setVisibility(View.GONE);
                    holder.thumbnailFileName = "";
                } else {
                    holder.thumbnailFileName = thumName;
                    // With show_thumbnails on, the bitmap is decoded in the background; otherwise
                    // a generic icon marks that an image exists.
                    if (Global.preferences.getBoolean("show_thumbnails", false)) {
                        Global.executeAsyncTask(new ThumbnailTask(holder, position), false);
                    } else {
                        holder.image.setImageResource(R.drawable.ic_thumbnails);
                    }
                    // The tag holds the full picture path, and onClickThumbnail opens the preview
                    // at that image.
                    holder.image.setTag(Global.picturesDirectory + item.N_ID + ".pic");
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setClickable(true);
                    holder.image.setOnClickListener(v -> onClickThumbnail(v));
                }

                ((SwipeLayout) view).setBracingListener(new SwipeController(item));

            }
            return view;
        }
    }

    /**
     * Адаптер списка продуктов в панели разворота.
     */
    private class LwAdapterSlidingDrawer extends ArrayAdapter<O_NOMENCLATURE> {
        /**
         * The drawer's own font, balance and store-check settings, reread by onSettingChange.
         */
        private float smallFontSize, largeFontSize;
        private float minimumBalance;
        private boolean storecheckInOrder;

        public LwAdapterSlidingDrawer(Context context, ArrayList<O_NOMENCLATURE> objects) {
            super(context, 0, objects);
            onSettingChange();
        }

        // настройка адаптера.
        public void onSettingChange() {
            storecheckInOrder = Global.preferences.getBoolean("storecheck_in_order", false);
            minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
            // One smaller than the main list. If the result falls below 10, 16 is used instead:
            // for example 9 - 1 = 8 becomes 16, and the small font is then 13.
            largeFontSize = Global.pxToDp(
                    (int) Global.preferences.getFloat("large_font_value", PurchaseView.this.getResources().getDimension(R.dimen.upper_text))
            ) - 1;
            if (largeFontSize < 10f) {
                largeFontSize = 16;
            }
            smallFontSize = largeFontSize - 3;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Binds one ordered row in the drawer. It shows the name with unit, quantity, price,
            // sum, discount, comment and balance.
            final O_NOMENCLATURE item = getItem(position);
            ViewHolderSlidingDriwer holder;
            // если холдер пустой, создаем
            if (view == null) {
                holder = new ViewHolderSlidingDriwer();
                view = View.inflate(getContext(), R.layout.purchase_view_list_item_slider, null);
                holder.nomenLayout = (LinearLayout) view.findViewById(R.id.order_selection_list_item_slider_layout);
                holder.nomenName = (TextView) view.findViewById(R.id.order_selection_list_item_slider_name);
                holder.nomenNumber = (TextView) view.findViewById(R.id.order_selection_list_item_slider_number);
                holder.nomenStorecheck = (TextView) view.findViewById(R.id.order_selection_list_item_slider_storecheck);
                holder.nomenSum = (TextView) view.findViewById(R.id.order_selection_list_item_slider_sum);
                holder.nomenPrice = (TextView) view.findViewById(R.id.order_selection_list_item_slider_price);
                holder.discountText = (TextView) view.findViewById(R.id.slider_discount);
                holder.discountPrice = (TextView) view.findViewById(R.id.discount_price);
                holder.balanceView = (TextView) view.findViewById(R.id.text_balance);
                holder.characteristicView = (TextView) view.findViewById(R.id.characteristic);
                holder.commentView = (TextView) view.findViewById(R.id.comment_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolderSlidingDriwer) view.getTag();
            }

            //характеристика и тип цены строки
            if (Global.isEmpty(item.N_CHARACTER_NAME) && Global.isEmpty(item.N_PRICE_NAME)) {
                holder.characteristicView.setVisibility(View.GONE);
            } else {
                holder.characteristicView.setVisibility(View.VISIBLE);
                String s = "";
                if (!Global.isEmpty(item.N_CHARACTER_NAME)) {
                    s += item.N_CHARACTER_NAME;
                }
                if (!Global.isEmpty(item.N_PRICE_NAME)) {
                    s += " " + item.N_PRICE_NAME;
                }
                holder.characteristicView.setText(s.trim());
            }

            // The preference only sets the starting visibility; further down it is overridden by
            // whether the row has a store-check value.
            if (storecheckInOrder) {
                holder.nomenStorecheck.setVisibility(View.VISIBLE);
            } else {
                holder.nomenStorecheck.setVisibility(View.GONE);
            }
            //выбираем название единицы измерения
            String unit;
            if (item.N_FACTOR == 1f) {
                unit = item.N_BASIC_UNIT_NAME;
            } else {
                unit = item.N_UNIT_NAME;
            }

            if (Global.isEmpty(unit)) {
                holder.nomenName.setText(item.N_NAME);
                holder.nomenName.setTextSize(largeFontSize);
            } else {
                // The unit goes in parentheses after the name, for example "Juice (box)".
                holder.nomenName.setText(item.N_NAME + " (" + unit + ")");
                holder.nomenName.setTextSize(largeFontSize);
            }
            //окрашивание фона и теста если этого требуют настройки
            if (item.N_BG_COLOR > 0) {
                holder.nomenName.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
            } else {
                holder.nomenName.setBackgroundColor(0);
            }
            if (item.N_TEXT_COLOR > 0) {
                holder.nomenName.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
            } else {
                holder.nomenName.setTextColor(Color.BLACK);
            }

            //добавдяем количество, цену, сумму строки
            holder.nomenNumber.setTextColor(Color.BLACK);
            holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);
            holder.nomenNumber.setText(sumFormat(item.N_NUMBER / item.N_FACTOR));
            holder.nomenPrice.setText(sumFormat(item.N_PRICE * item.N_FACTOR));

            // A zero row sum falls back to quantity times price without discount, for example 4 ×
            // 2.5 = 10.
            if (item.N_SUM == 0f) {
                holder.nomenSum.setText(sumFormat(item.N_NUMBER * item.N_PRICE));
            } else {
                holder.nomenSum.setText(sumFormat(item.N_SUM));
            }
            //показываем сторчек, если он есть
            if (item.N_STORECHECK > 0f) {
                // Rows with a store-check value show it even when storecheck_in_order is off.
                holder.nomenStorecheck.setVisibility(View.VISIBLE);
                holder.nomenStorecheck.setText(sumFormat(item.N_STORECHECK / item.N_FACTOR));
            } else {
                holder.nomenStorecheck.setVisibility(View.GONE);
            }
            //подсветка выбранной строки
            if (selectedItem != -1) {
                if (position == selectedItem) {
                    holder.nomenLayout.setBackgroundColor(0xFFAAAEFE);
                } else {
                    holder.nomenLayout.setBackgroundColor(Color.WHITE);
                }
            } else {
                holder.nomenLayout.setBackgroundColor(Color.WHITE);
            }
            //если имеется скидка показываем её и цену со скидкой
            if (item.N_DISCOUNT_PERCENT != 0f) {
                holder.discountText.setVisibility(View.VISIBLE);
                holder.discountText.setText(formatDiscount(item.N_DISCOUNT_PERCENT) + "%");
                holder.discountPrice.setVisibility(View.VISIBLE);
                // Same discounted unit price as the main list, shown next to the discount
                // percentage.
                holder.discountPrice.setText(sumFormat((item.N_PRICE * item.N_FACTOR)
                        - ((item.N_PRICE * item.N_FACTOR)
                        * item.N_DISCOUNT_PERCENT / 100)));
            } else {
                holder.discountText.setVisibility(View.GONE);
                holder.discountPrice.setVisibility(View.GONE);
            }

            if (item.N_MANUAL_PRICE) {
                holder.nomenPrice.setTextColor(Color.RED);
            } else {
                holder.nomenPrice.setTextColor(Color.BLACK);
            }


            if (Global.isEmpty(item.N_COMMENT)) {
                holder.commentView.setVisibility(View.GONE);
            } else {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(item.N_COMMENT);
            }

            //остаток
            holder.balanceView.setText(sumFormat(item.N_BALANCE / item.N_FACTOR));
            holder.balanceView.setTextSize(smallFontSize);
            if (item.N_BALANCE < minimumBalance) {
                holder.balanceView.setTextColor(Color.RED);
            } else {
                holder.balanceView.setTextColor(Color.BLACK);
            }

            return view;
        }
    }

    /**
     * Cached views for one drawer row, stored as the row view's tag.
     */
    public static class ViewHolderSlidingDriwer {
        LinearLayout nomenLayout;
        TextView nomenName, nomenNumber, nomenStorecheck, nomenPrice, nomenSum;
        TextView discountText;
        TextView discountPrice;
        TextView balanceView;
        TextView characteristicView;
        TextView commentView;
    }

    /**
     * Cached views for one main-list row. thumbnailFileName is empty when the row has no image,
     * and position records the row the holder was last bound to.
     */
    public static class ViewHolder {
        LinearLayout nomenLayout, nomenNumberLayout, nomenBottomLayout, packingLayout, showcaseLayout, lastOrderLayout;
        TextView nomenName, nomenNumber, nomenStorecheck, nomenBalance, nomenPacking;
        TextView nomenPrice, lastOrder;
        TextView unitName;
        ImageView discountImage;
        TextView discountText, showcase;
        ImageView image;
        TextView characteristicView, commentView;
        RelativeLayout substrateLayout;
        String thumbnailFileName;
        int position;
    }

    /**
     * Writes the order. Totals and the comment are read on the main thread, the title fields are
     * set and saved in the background, and the result dialog is shown on completion.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveOrder extends AsyncTask<Void, Void, Void> {
        /**
         * The rows are chosen by getNomenToSave before the task starts; an empty list still saves
         * a title without rows.
         */
        private final ArrayList<O_NOMENCLATURE> nomenToSave;
        private PopupWait pw;
        /**
         * Stays "" while a grey previous comment is shown, so that comment is not saved.
         */
        private String notes = "";
        private boolean failed;

        public SaveOrder(ArrayList<O_NOMENCLATURE> nomenToSave) {
            this.nomenToSave = nomenToSave;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.log(R.string.log_start_save_document, false);
            // Totals are recomputed first so that totalSum, written below, matches the rows being
            // saved.
            totalSumOrder();

            if (mLastComment == null) {
                notes = commentView.getText().toString();
            }
            pw = new PopupWait(getApplicationContext());
            pw.showFrontOf(lw);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SaveOrder");

            purchaseTitle.N_PARENTID = address.N_PARENTID;
            purchaseTitle.N_CLIENTID = address.N_ID;
            purchaseTitle.N_COMMENT = notes;
            // Keeps the user's chosen date and fills it only when it is 0.
            if (purchaseTitle.N_DATE == 0) {
                purchaseTitle.N_DATE = System.currentTimeMillis();
            }
            purchaseTitle.N_SAVE_DATE = System.currentTimeMillis();
            purchaseTitle.N_SHIPMENT_DATE = timeShipmentDate;
            purchaseTitle.N_PRICEID = ((T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID;
            // The form id is overwritten only when the selected contract has one; otherwise the
            // form set by the contract defaults stays.
            if (((T_CONTRACT) contractSpinner.getSelectedItem()).N_FORMID != null) {
                purchaseTitle.N_FORMID = ((T_CONTRACT) contractSpinner.getSelectedItem()).N_FORMID;
            }
            // The delay spinner's id "1" means delay, anything else means fact.
            purchaseTitle.N_DELAY = ((O_DELAY) delaySpinner.getSelectedItem()).N_ID.equals("1");
            // Every save marks the document not uploaded.
            purchaseTitle.N_UPLOAD = false;
            purchaseTitle.N_WAREHOUSE_ID = ((T_WAREHOUSE) warehouseSpinner.getSelectedItem()).N_ID;
            purchaseTitle.N_LAT = wifiLAT;
            purchaseTitle.N_LNG = wifiLNG;
            // Adds the milliseconds since openDate to the period already stored on the title.
            purchaseTitle.N_PERIOD += System.currentTimeMillis() - openDate;
            // The geo address is looked up only when coordinates exist and the title has none yet.
            if (purchaseTitle.N_LAT != 0d && Global.isEmpty(purchaseTitle.N_GEOADDRESS)) {
                purchaseTitle.N_GEOADDRESS = Global.getAdress(purchaseTitle.N_LAT, purchaseTitle.N_LNG);
            }
            purchaseTitle.N_SUM = totalSum;
            purchaseTitle.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
            // Dynamic fields are saved and isNewOrder is cleared only after the database save
            // succeeds, so cancel and back stop deleting this document's photos from then on.
            if (DataBaseHelper.getInstance().save_PURCHASE(purchaseTitle, nomenToSave)) {
                saveDynamicFields();
                Global.log(R.string.log_end_save_document, "PURCHASE", false);
                isNewOrder = false;
            } else
                failed = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void feed) {
            // A failed save keeps the screen open with its data and shows a database error.
            if (failed) {
                pw.dismiss();
                Global.alert(PurchaseView.this, R.string.log_db_error_save_data);
                return;
            }
            taskExecute();
            pw.dismiss();
            // With ask_at_closing on, the user is offered to close the screen after a successful
            // save.
            if (Global.preferences.getBoolean("ask_at_closing", true) && !isFinishing()) {
                QuestionDialog qd = new QuestionDialog(PurchaseView.this, R.string.close_document, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                });
                qd.show();
            }
        }
    }

    /**
     * Returns rows that have a quantity or a store check, so a row with only a store check is also
     * saved. The title's discount flag is raised when any returned row has a non-zero discount.
     */
    private ArrayList<O_NOMENCLATURE> getNomenToSave() {
        ArrayList<O_NOMENCLATURE> nomenToSave = new ArrayList<>();
        for (O_NOMENCLATURE item : nomenSQLArray) {
            if (item.N_NUMBER > 0 || item.N_STORECHECK > 0) {
                nomenToSave.add(item);
                if (!purchaseTitle.N_HAVE_DISCOUNT && item.N_DISCOUNT_PERCENT != 0f) {
                    purchaseTitle.N_HAVE_DISCOUNT = true;
                }
            }
        }
        return nomenToSave;
    }

    /**
     * Runs the checks in order: view-only, store check for new orders, priority blocking, required
     * dynamic fields, then empty-order confirmation. The first failing check stops the save with a
     * toast.
     */
    public void onClickButtonSave(View view) {
        if (isOnlyView) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }

		/* если установлен контроль документирования складских остатков,
         * в противном случае пропускаем
		 */
        if (isNewOrder && Global.preferences.getBoolean("control_of_store_check", false)) {
            // A store check entered in any row is enough. Otherwise the database must hold a store
            // check for this address on the document date.
            boolean foundStoreCheck = false;

            for (O_NOMENCLATURE nomen : nomenSQLArray) {
                if (nomen.N_STORECHECK > 0) {
                    foundStoreCheck = true;
                    break;
                }
            }

            if (!foundStoreCheck && !DataBaseHelper.getInstance().perDayHaveStorececk(address.N_ID, purchaseTitle.N_DATE)) {
                Global.showToast(R.string.toast_storecheck_nofound);
                return;
            }
        }
        /*
         * при блокировке приоритета непустой документ должен содержать приоритетный товар
         */

        if (Global.preferences.getBoolean("blocking_priority", false)
                && priorityArray != null) {

            // Only an order with a positive total must contain a priority row, so an empty order
            // can still be saved.
            if (totalSum > 0) {
                boolean allow = false;
                for (O_NOMENCLATURE nomen : priorityArray) {
                    if (nomen.N_NUMBER > 0) {
                        allow = true;
                        break;
                    }
                }
                if (!allow) {
                    Global.showToast(R.string.toast_bloking_priority);
                    return;
                }
            }
        }

        //проверяем обязательные динамические поля
        if (!checkRequiredDynamic()) {
            return;
        }

        final ArrayList<O_NOMENCLATURE> nomenToSave = getNomenToSave();
        // An order with no rows is saved only after confirmation.
        if (nomenToSave.size() == 0) {
            QuestionDialog qd = new QuestionDialog(this, R.string.alert_blank_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Global.executeAsyncTask(new SaveOrder(nomenToSave), false);
                }
            });
            qd.show();
        } else {
            Global.executeAsyncTask(new SaveOrder(nomenToSave), false);
        }
    }

    /**
     * In view-only mode cancel closes at once; otherwise it asks first.
     */
    public void onClickButtonCancel(View view) {
        if (isOnlyView) {
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            return;
        }

        QuestionDialog qd = new QuestionDialog(this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // A new order that was never saved loses the photos attached to its id.
                if (purchaseTitle != null && isNewOrder) {
                    DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(purchaseTitle.N_ID);
                }

                finish();
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });
        qd.show();
    }

    /**
     * Opens RouteView in select mode; the chosen client returns under VIEW_CLIENT_CHANGE.
     */
    public void onClickChangeClient(View view) {
        QuestionDialog qd = new QuestionDialog(this, R.string.text_change_client, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent selectClient = new Intent(PurchaseView.this, RouteView.class);
                selectClient.putExtra("select_mode", true);
                startActivityForResult(selectClient, VIEW_CLIENT_CHANGE);
            }
        });
        qd.show();
    }

    /**
     * Builds the shared Global.copyBuffer that HierachlyView reads. Without hierarchy it holds the
     * visible list. With hierarchy it holds the full row set filtered by balance and assortment,
     * with empty groups removed.
     */
    @Override
    public void onClickSelectorHierachly(View view) {
        String assortID = ((T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        Global.copyBuffer = new ArrayList<>();
        if (!controlHierarchy) {
            Global.copyBuffer.addAll(nomenArray);
        } else {
            boolean controlBalance = Global.preferences.getBoolean("control_balance", false);
            for (O_NOMENCLATURE nomen : nomenSQLArray) {
                // Read as (balance control and an item with balance ≤ 0) or (a specific assortment
                // the row does not belong to), because && binds tighter than ||.
                if (controlBalance && !nomen.N_ISGROUP && nomen.N_BALANCE <= 0
                        || !"NULL".equals(assortID) && !assortID.equals(nomen.N_ASSORTMENTID)) {
                    continue;
                }
                Global.copyBuffer.add(nomen);
            }
            deleteEmptyGroup(Global.copyBuffer);
        }
        Intent hierarchy = new Intent(this, HierachlyView.class);
        hierarchy.putExtra("showInfo", true);
        startActivityForResult(hierarchy, VIEW_HIERACLY);
    }

    @Override
    public void onClickSelectorBarCode(View view) {
        // Manual entry searches the loaded rows within the selected assortment; otherwise the
        // scanner is started and its result comes back through onQRCodeAccepter.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String assortID = ((T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(this, nomenSQLArray, assortID);
        } else {
            Global.startBarCodeSearch(this);
        }
    }

    /**
     * Fills the static SearchView.array with item rows, groups skipped, each with a balance and
     * price line. Results come back under request code 769.
     */
    @Override
    public void onClickSearch(View view) {
        boolean barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
        boolean codeInTitle = Global.isCodeInTitle();
        String assortID = ((T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        SearchView.array = new ArrayList<>();
        for (O_NOMENCLATURE nomen : nomenSQLArray) {
            if (nomen.N_ISGROUP) {
                continue;
            }
            String name = getNomenName(nomen, codeInTitle);
            String character = "";
            String barcode = barcodeInTitle && !isEmpty(nomen.N_BARCODE) ? " " + nomen.N_BARCODE : "";
            if (!isEmpty(nomen.N_CHARACTER_NAME)) {
                character = " " + nomen.N_CHARACTER_NAME;
            }
            String info = getResourceString(R.string.text_balance) + nomen.N_BALANCE + "  "
                    + getResourceString(R.string.text_price) + currency(nomen.N_PRICE);
            SearchView.O_SEARCH_ITEM searchItem = new SearchView.O_SEARCH_ITEM(nomen.N_ID, name + character + barcode, info);
            searchItem.N_TEXT_COLOR = nomen.N_TEXT_COLOR;
            searchItem.N_BG_COLOR = nomen.N_BG_COLOR;
            // For PRIORITY, a row is listed when its id occurs in the address's priority string.
            // Other rows fall to the next test, where "PRIORITY" matches no assortment id, so they
            // are skipped.
            if (assortID.equals("PRIORITY")) {
                if (address.N_PRIORITY != null && address.N_PRIORITY.contains(nomen.N_ID)) {
                    SearchView.array.add(searchItem);
                    continue;
                }
            }
            if (!assortID.equals("NULL") && !assortID.equals(nomen.N_ASSORTMENTID)) {
                continue;
            }
            SearchView.array.add(searchItem);
        }
        // Sorted by display name so the search list is alphabetical.
        Collections.sort(SearchView.array, (item1, item2) -> item1.N_NAME.compareTo(item2.N_NAME));
        Intent search = new Intent(this, SearchView.class);
        search.putExtra("image_id", R.drawable.ic_search_nomen);
        startActivityForResult(search, 769);
    }

    public void onClickPDFView(View view) {
        openPDFView();
    }

    /**
     * формирует документ из заказанных позиций и открывает его печатную форму
     */
    private void openPDFView() {
        // Puts the ordered rows into Global.copyBuffer and opens the print view. A row with a zero
        // sum gets it computed and rounded to 2 decimals, for example 3 × 1.333 = 3.999 gives 4.0.
        Global.copyBuffer = new ArrayList<>();
        for (O_NOMENCLATURE nomen : nomenSQLArray) {
            if (nomen.N_NUMBER > 0f) {
                if (nomen.N_SUM == 0f) {
                    nomen.N_SUM = (float) Global.round((nomen.N_NUMBER * nomen.N_PRICE)
                            - ((nomen.N_NUMBER * nomen.N_PRICE)
                            * nomen.N_DISCOUNT_PERCENT / 100), 2);
                }
                Global.copyBuffer.add(nomen);
            }
        }
        O_DOCUMENT document = new O_DOCUMENT();
        document.N_ID = purchaseTitle.N_ID;
        // Uses the same document type value as the other 13 calls in onCreate.
        document.N_DOCUMENT_TYPE = 13;
        document.N_CONTRACTID = ((T_CONTRACT) contractSpinner.getSelectedItem()).N_ID;
        document.N_CLIENTID = address.N_ID;
        document.N_DATE = System.currentTimeMillis();
        document.N_SUM = totalSum;
        // The text is taken as shown, so a grey previous comment still in the field appears on the
        // form.
        document.N_COMMENT = commentView.getText().toString();
        // API 21 and above use PDFRender, and older versions use PDFViewer.
        Intent pdf = new Intent(this, Build.VERSION.SDK_INT >= 21 ? PDFRender.class : PDFViewer.class);
        pdf.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));
        startActivity(pdf);
    }

    /**
     * открывает просмотр изображений номенклатуры
     *
     * @param view
     */
    public void onClickThumbnail(View view) {
        // Opens the preview at the tapped picture and passes every readable row picture so the
        // user can page through them.
        String path = (String) view.getTag();
        if (!Global.isEmpty(path)) {
            Intent thumPreview = new Intent(PurchaseView.this, ImagePreviewView.class);
            ArrayList<String> list = new ArrayList<>();
            for (O_NOMENCLATURE node : nomenSQLArray) {
                String pic = Global.picturesDirectory + node.N_ID + ".pic";
                if (new File(pic).canRead()) {
                    list.add(pic);
                }
            }
            thumPreview.putStringArrayListExtra("N_PATHS", list);
            thumPreview.putExtra("N_PATH", path);
            startActivity(thumPreview);
        }
    }

    private class OnWarehouseChange implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
            // A warehouse change sets the title's warehouse, may switch the assortment and price
            // type, and reloads rows.
            T_WAREHOUSE warehouse = warehouseArray.get(index);
            if (warehouse == null) {
                //если склад не найден, прекращаем выполнение слушателя
                return;
            }
            purchaseTitle.N_WAREHOUSE_ID = warehouse.N_ID;
            // A warehouse's own assortment is selected without animation. If it has none while
            // another warehouse does, the all-groups entry is selected; if no warehouse has one,
            // the assortment stays.
            if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                for (T_ASSORTMENT ass : assortmentArray) {
                    if (warehouse.N_ASSORTMENTID.equals(ass.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(ass), false);
                        break;
                    }
                }
            } else {
                for (T_WAREHOUSE ware : warehouseArray) {
                    if (Global.isEmpty(ware.N_ASSORTMENTID)) {
                        continue;
                    }
                    for (T_ASSORTMENT ass : assortmentArray) {
                        if ("NULL".equals(ass.N_ID)) {
                            assortmentSpinner.setSelection(assortmentArray.indexOf(ass), false);
                            break;
                        }
                    }
                }
            }

            // The warehouse's price type goes into the title. If the spinner must move, the method
            // returns, and OnPriceChange does the reload; otherwise it falls through to the reload
            // at the end.
            if (!Global.isEmpty(warehouse.N_PRICEID)) {
                for (T_PRICE_NAME price : priceNameArray) {
                    if (price.N_ID.equalsIgnoreCase(warehouse.N_PRICEID)) {
                        purchaseTitle.N_PRICEID = warehouse.N_PRICEID;
                        int position = priceNameArray.indexOf(price);
                        if (position != priceNameSpinner.getSelectedItemPosition()) {
                            priceNameSpinner.setSelection(position, false);
                            return;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                // The current warehouse has no price type but another one does, so the contract
                // default is reapplied, using the same move-or-reload rule. Only the first such
                // warehouse is used.
                for (T_WAREHOUSE ware : warehouseArray) {
                    if (!Global.isEmpty(ware.N_PRICEID)) {
                        T_CONTRACT contract = (T_CONTRACT) contractSpinner.getSelectedItem();
                        if (contract != null) {
                            setDefaultPrice(contract);
                            for (T_PRICE_NAME price : priceNameArray) {
                                if (price.N_ID.equals(purchaseTitle.N_PRICEID)) {
                                    int position = priceNameArray.indexOf(price);
                                    if (position != priceNameSpinner.getSelectedItemPosition()) {
                                        priceNameSpinner.setSelection(position, false);
                                        return;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // Posted so the reload starts after the spinner changes above have been applied.
            lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    public void onClickSetShipmentDate(View view) {
        // An empty shipment date starts the picker at today.
        if (timeShipmentDate == 0L) {
            timeShipmentDate = System.currentTimeMillis();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeShipmentDate);

        ModernDatePickerDialog dialog = new ModernDatePickerDialog(this, new OnDataSet(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private class OnDataSet implements ModernDatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The chosen day at local midnight becomes the shipment date that SaveOrder writes.
            Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            timeShipmentDate = calendar.getTimeInMillis();
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(calendar.getTime()));
        }

    }

    /**
     * очистка даты отгрузки
     *
     * @param view
     */
    public void onClickClearShipmentDate(View view) {
        // 0 means no shipment date; the button shows the default text again.
        timeShipmentDate = 0;
        shipmentDate.setText(getResourceString(R.string.text_by_default));
    }

    /**
     * The picker starts at the document date. The chosen day keeps the current time of day: for
     * example, 5 March picked at 14:32:10 stores 5 March 14:32:10.
     */
    public void onClickSetDate(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(purchaseTitle.N_DATE);
        ModernDatePickerDialog dialog = new ModernDatePickerDialog(this,
                (view1, year, monthOfYear, dayOfMonth) -> {
                    isModified = true;
                    Calendar now = Calendar.getInstance();
                    Calendar date = new GregorianCalendar(year, monthOfYear, dayOfMonth,
                            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
                    purchaseTitle.N_DATE = date.getTimeInMillis();
                    ((Button) findViewById(R.id.document_date)).setText(
                            new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(purchaseTitle.N_DATE));
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * загрузка номенклатуры из базы с сохранением уже введённых значений
     */
    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLNomen extends AsyncTask<Void, Void, Boolean> {
        /**
         * False only for the first load from onCreate and when the allocation setting changes.
         * Other reloads pass true.
         */
        private final boolean manual;
        /**
         * Rows of the previous load that carry user input, keyed by id, used to copy that input
         * into the new rows. The copy step later refills it from the copy buffer.
         */
        private final HashMap<String, O_NOMENCLATURE> hm = new HashMap<>();
        private final ArrayList<O_NOMENCLATURE> array = new ArrayList<>();
        private PopupWait pw;

        public UpdateSQLNomen(boolean manual) {
            this.manual = manual;
        }

        @Override
        protected void onPreExecute() {
            // Set before the popup appears and cleared only in onPostExecute.
            updaterRunning = true;
            super.onPreExecute();
            pw = new PopupWait(getApplicationContext());
            pw.showFrontOf(lw);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName("UpdateSQLNomen");

            HashMap<String, O_NOMENCLATURE> parentHm = new HashMap<>();

            // Keeps rows that have a quantity, a store check, a non-base unit or their own price
            // type. For rows with their own price type, their parent group is remembered too.
            for (O_NOMENCLATURE item : nomenSQLArray) {
                if (item.N_NUMBER != 0 || item.N_STORECHECK != 0
                    || item.N_FACTOR != 1f || !Global.isEmpty(item.N_PRICE_ID)) {
                    hm.put(item.N_ID, item);
                }

                if (!Global.isEmpty(item.N_PRICE_ID)) {
                    O_NOMENCLATURE parent = Global.getNomenclatureFromID(item.N_PARENTID, nomenSQLArray);
                    if (parent != null) {
                        parentHm.put(item.N_PARENTID, parent);
                    }
                }
            }

            // Loads a fresh row list for the title into a separate array, so nomenSQLArray stays
            // unchanged until onPostExecute.
            DataBaseHelper.getInstance().get_PURCHASE_VIEW_NOMENCLATURE(
                purchaseTitle,
                array,
                manual,
                !isNewOrder
            );

            if (Global.preferences.getBoolean("option_sort_hierarchy", false)) {
                DataBaseHelper.getInstance().sort_HIERARCHY(array);
            }

            // Rows whose id occurs in the address's exceptions string are removed.
            if (!Global.isEmpty(address.N_EXCEPTIONS)) {
                ArrayList<O_NOMENCLATURE> tmpArray = new ArrayList<>();
                for (O_NOMENCLATURE nomen : array) {
                    if (address.N_EXCEPTIONS.contains(nomen.N_ID)) {
                        tmpArray.add(nomen);
                    }
                }
                array.removeAll(tmpArray);
            }

            // Restores entered values on the new rows by id.
            if (hm.size() != 0) {
                for (O_NOMENCLATURE nomen : array) {
                    O_NOMENCLATURE ex = hm.get(nomen.N_ID);
                    if (ex != null) {
                        nomen.N_NUMBER = ex.N_NUMBER;
                        nomen.N_STORECHECK = ex.N_STORECHECK;
                        nomen.N_UNIT_ID = ex.N_UNIT_ID;
                        nomen.N_UNIT_NAME = ex.N_UNIT_NAME;
                        nomen.N_FACTOR = ex.N_FACTOR;
                        nomen.N_MANUAL_PRICE = ex.N_MANUAL_PRICE;
                        nomen.N_PRICE_ID = ex.N_PRICE_ID;
                        nomen.N_PRICE_NAME = ex.N_PRICE_NAME;

                        // A price is kept only when it was manual or came from a per-row price
                        // type. For example, 5 units at a list price of 10 stay 5 units at the new
                        // list price of 12, while a manual price of 9 stays 9.
                        if (nomen.N_MANUAL_PRICE || !isEmpty(nomen.N_PRICE_ID)) {
                            nomen.N_PRICE = ex.N_PRICE;
                        }
                    }
                }

                // Rows with their own price type that the new load lacks are put back. Inserting
                // at the parent's index places the row just before its group. Without that group
                // in the new list, the remembered parent and then the row are appended.
                for (String key : hm.keySet()) {
                    O_NOMENCLATURE item = hm.get(key);

                    if (!Global.isEmpty(item.N_PRICE_ID)
                        && Global.getNomenclatureFromID(key, array) == null) {
                        O_NOMENCLATURE parent = Global.getNomenclatureFromID(item.N_PARENTID, array);
                        if (parent != null) {
                            array.add(array.indexOf(parent), item);
                        } else {
                            parent = parentHm.get(item.N_PARENTID);
                            if (parent != null) {
                                array.add(parent);
                            }
                            array.add(item);
                        }
                    }
                }
            }

            // The standard is read once per screen here. An empty result is stored as null, which
            // hides the SKU layout.
            if (Global.preferences.getBoolean("representation", false)
                    && nomenStandart == null) {
                String identifier = DataBaseHelper.getInstance().get_STANDART_ID(address.N_LOGISTICID, address.N_CLIENTTYPEID);
                if (identifier != null) {
                    nomenStandart = new ArrayList<>();
                    DataBaseHelper.getInstance().get_STANDART_SKU(identifier, nomenStandart);
                    if (nomenStandart.size() == 0) {
                        nomenStandart = null;
                    }

                }
            }

            File thumbs = new File(Global.thumbnailDirectory);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            // Collects thumbnail file names so that getView does not have to touch the file system
            // for each row.
            if (thumbs.isDirectory()) {
                String[] ls = thumbs.list();
                if (ls != null) {
                    thumbnailsSet.addAll(Arrays.asList(ls));
                }
            }

            // For a copy, quantities, units and factors from the source rows are put on the new
            // rows, and sums are recomputed at the new prices. The buffer is then emptied and set
            // to null, so it is used only once.
            if (copy && Global.copyBuffer != null) {
                hm.clear();

                for (O_NOMENCLATURE nomen : Global.copyBuffer) {
                    hm.put(nomen.N_ID, nomen);
                }
                for (O_NOMENCLATURE nomen : array) {
                    O_NOMENCLATURE ex = hm.get(nomen.N_ID);
                    if (ex != null) {
                        nomen.N_NUMBER = ex.N_NUMBER;
                        nomen.N_UNIT_ID = ex.N_UNIT_ID;
                        nomen.N_UNIT_NAME = ex.N_UNIT_NAME;
                        nomen.N_FACTOR = ex.N_FACTOR;
                        nomen.N_SUM = (nomen.N_NUMBER * nomen.N_PRICE)
                                - ((nomen.N_NUMBER * nomen.N_PRICE)
                                * nomen.N_DISCOUNT_PERCENT / 100);
                    }
                }
                Global.copyBuffer.clear();
                Global.copyBuffer = null;
            }
            if (Global.preferences.getBoolean("do_not_show_zero_balances", false)) {
                Global.clearZeroBalance(array);
            }

            // Empty groups are removed after every filter above, so a group whose items were all
            // dropped disappears.
            deleteEmptyGroup(array);
            testNomenFactor(array);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // nomenSQLArray is refilled on the main thread; the list object stays the same for
            // every holder of it.
            hm.clear();
            nomenSQLArray.clear();
            nomenSQLArray.addAll(array);
            if (nomenStandart == null) {
                skuLayout.setVisibility(View.GONE);
            } else {
                skuLayout.setVisibility(View.VISIBLE);
            }
            updateNomenList();
            totalSumOrder();
            // After a copy the order counts as modified, and the drawer opens to show the copied
            // rows.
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
     * Decodes one row thumbnail off the main thread. The holder is held weakly so the task does
     * not keep a recycled row alive.
     */
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ViewHolder> holderReference;
        private final int position;
        private final BitmapFactory.Options options;
        private Bitmap bitmap;

        public ThumbnailTask(ViewHolder holder, int position) {
            holderReference = new WeakReference<>(holder);
            this.position = position;

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("ThumbnailTask");
            ViewHolder holder = holderReference.get();
            // If the holder has been rebound to another row since the task was created, the decode
            // is skipped.
            if (holder.position == position) {
                bitmap = BitmapFactory.decodeFile(Global.thumbnailDirectory + holder.thumbnailFileName, options);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // A null bitmap hides the image. A decoded one is shown with its full-size path as the
            // tag for onClickThumbnail.
            ViewHolder holder = holderReference.get();
            if (holder != null) {
                if (bitmap != null) {
                    holder.image.setImageBitmap(bitmap);
                    holder.image.setVisibility(View.VISIBLE);
                    holder.image.setTag(Global.picturesDirectory + holder.thumbnailFileName);
                    bitmap = null;
                } else {
                    holder.image.setVisibility(View.GONE);
                }
            }
            super.onPostExecute(params);
        }
    }

    /**
     * открытие нижней панели: показываем реквизиты и заказанные позиции
     */
    private class OnDrawerOpen implements HalfSlidingDrawer.OnDrawerOpenListener {

        @Override
        public void onDrawerOpened() {
            // Copies the selected contract, delay and price names into the drawer header.
            T_CONTRACT c = (T_CONTRACT) contractSpinner.getSelectedItem();
            if (c != null) {
                contractInfo.setText(c.N_NAME);
            }

            O_DELAY delayNode = (O_DELAY) delaySpinner.getSelectedItem();
            if (delayNode != null) {
                delayInfo.setText(delayNode.N_NAME);
            }

            T_PRICE_NAME priceNode = (T_PRICE_NAME) priceNameSpinner.getSelectedItem();
            if (priceNode != null) {
                priceInfo.setText(priceNode.N_NAME);
            }

            // The main list's selection is saved and cleared, because drawer positions index a
            // different list.
            restoreSelect = selectedItem;
            selectedItem = -1;

            // Rebuilt on every open from the rows that have a quantity or a store check, the same
            // rule getNomenToSave uses.
            nomenSlidingArray.clear();
            for (O_NOMENCLATURE nomen : nomenSQLArray) {
                if (nomen.N_NUMBER > 0 || nomen.N_STORECHECK > 0) {
                    nomenSlidingArray.add(nomen);
                }
            }
            slidingLwAdapter.notifyDataSetChanged();
            floatingMenu.setVisibility(View.GONE);
        }

    }

    /**
     * закрытие нижней панели: восстанавливаем выделение основного списка
     */
    private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {

        @Override
        public void onDrawerClosed() {
            // Restores the main list's selection and redraws it, since drawer edits may have
            // changed its rows.
            selectedItem = restoreSelect;
            lwAdapter.notifyDataSetChanged();
            if (Global.preferences.getBoolean("show_sliding_panel", true)) {
                floatingMenu.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Uses List.contains, so membership depends on O_NOMENCLATURE.equals.
     */
    private boolean isGroupOpen(O_NOMENCLATURE nomenclature) {

        return openGroupArray.contains(nomenclature);
    }

    /**
     * проверка открыты ли родительские группы
     *
     * @param nomenclature item
     * @return открыта/закрыта
     */
    private boolean isParentOpen(O_NOMENCLATURE nomenclature) {
        // Checks only the direct parent, not higher ancestors.
        for (O_NOMENCLATURE nomen : openGroupArray) {
            if (nomen.N_ID.equals(nomenclature.N_PARENTID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * проверка содержиться ли валбранный объект в одной из открытых групп
     *
     * @param nomenclature item
     * @return бул ответ
     */
    private boolean openGroupContains(O_NOMENCLATURE nomenclature) {
        // Callers must pass a row whose N_PARENTID is not null; updateNomenList checks that before
        // calling.
        for (O_NOMENCLATURE node : openGroupArray) {
            if (nomenclature.N_PARENTID.equals(node.N_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With priority blocking on and a priority set loaded, the assortment spinner is locked until
     * some priority row has a quantity. For example, three priority rows all at 0 disable it, and
     * setting one to 2 enables it. In every other case it is enabled.
     */
    private void blockingPriority() {
        if (Global.preferences.getBoolean("blocking_priority", false)) {
            if (priorityArray != null) {
                for (O_NOMENCLATURE nomen : priorityArray) {
                    if (nomen.N_NUMBER > 0) {
                        if (!assortmentSpinner.isEnabled()) {
                            assortmentSpinner.setEnabled(true);
                        }
                        return;
                    }
                }
                assortmentSpinner.setEnabled(false);
                return;
            }
        }
        if (!assortmentSpinner.isEnabled()) {
            assortmentSpinner.setEnabled(true);
        }
    }

    /**
     * обновляет отображаемый список номенклатуры по фильтру, ассортименту и иерархии
     */
    @Override
    protected void updateNomenList() {
        // Rebuilds nomenArray from nomenSQLArray in this order: text filter, LAST, balance
        // control, priority or assortment, then empty-group removal, hierarchy collapse, list
        // refresh and priority locking.
        nomenArray.clear();

        // With nothing loaded, the list is just cleared.
        if (nomenSQLArray.size() == 0) {
            lwAdapter.notifyDataSetChanged();
            return;
        }

        String assortID = ((T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        boolean controlBalance = Global.preferences.getBoolean("control_balance", false);
        boolean allGroup = assortID.equals("NULL");
        boolean priority = assortID.equals("PRIORITY");
        boolean last = assortID.equals("LAST");

        boolean searchFragments = Global.preferences.getBoolean("search_fragments", true);
        boolean codeInTitle = Global.isCodeInTitle();
        for (O_NOMENCLATURE tmpN : nomenSQLArray) {
            // While filtering, groups are hidden so only matching items show.
            if (mFilter != null && !mFilter.isEmpty()) {
                if (tmpN.N_ISGROUP) {
                    continue;
                }
                String name = Global.getNomenName(tmpN, codeInTitle);
                // Every space-separated fragment must occur in the name plus barcode. For example,
                // "mil 1l" keeps "Milk 1l" with count 2 of 2, while "mil 2l" gives 1 of 2 and is
                // skipped.
                if (searchFragments) {
                    String barcode = "";
                    if (tmpN.N_BARCODE != null) {
                        barcode = " " + tmpN.N_BARCODE;
                    }

                    name = (name + barcode).toLowerCase();
                    String[] fragments = mFilter.toLowerCase().split(" ");
                    int count = 0;
                    for (String fragment : fragments) {
                        if (name.contains(fragment)) {
                            count++;
                        }
                    }
                    if (count == 0 || count != fragments.length) {
                        continue;
                    }
                } else {
                    // Without fragments, the whole filter must occur in the name or in the
                    // barcode.
                    String barcode = tmpN.N_BARCODE != null
                            ? tmpN.N_BARCODE
                            : "";
                    if (!name.toLowerCase().contains(mFilter.toLowerCase())
                            && !barcode.toLowerCase().contains(mFilter.toLowerCase())) {
                        continue;
                    }
                }
            }

            // LAST keeps only items with a last-order quantity. Groups pass, and empty ones are
            // removed further down.
            if (last && !tmpN.N_ISGROUP && tmpN.N_LASTORDER == 0f) {
                continue;
            }

            // если стоит контроль остатков, пропускаем продукт с нулевым остатком
            if (!tmpN.N_ISGROUP && controlBalance && tmpN.N_BALANCE <= 0 && tmpN.N_NUMBER == 0 && tmpN.N_STORECHECK == 0) {
                // Rows already ordered or store-checked stay visible even with a zero balance.
                continue;
            }

            // Priority shows only items from the top list or the address's priority string, never
            // groups, and skips the assortment test.
            if (priority) {
                if (!tmpN.N_ISGROUP) {
                    if (tmpN.N_TOP_LIST
                            || address.N_PRIORITY != null && address.N_PRIORITY.contains(tmpN.N_ID)) {
                        nomenArray.add(tmpN);
                    }
                }
                continue;
            }

            // если установлен "все группы" или у номенклатуры выбранный ассортимент
            if (allGroup || assortID.equals(tmpN.N_ASSORTMENTID) || assortID.equals("LAST")) {
                nomenArray.add(tmpN);
            }
        }
        /* если в приоритете ничего не нашлось, переключаем ассортимент на "ВСЕ ГРУППЫ" */
        if (priority) {
            // An empty priority result switches the spinner to all groups, and the assortment
            // listener then rebuilds the list.
            if (nomenArray.size() == 0) {
                int index = -1;
                for (T_ASSORTMENT node : assortmentArray) {
                    if (node.N_ID.equals("NULL")) {
                        index = assortmentArray.indexOf(node);
                        break;
                    }
                }
                if (index != -1) {
                    assortmentSpinner.setSelection(index);
                }
            } else if (priorityArray == null) {
                // The first non-empty priority result is kept as priorityArray for
                // blockingPriority and the save check.
                priorityArray = new ArrayList<>();
                priorityArray.addAll(nomenArray);
            }
        }

        // Groups are pruned for LAST and when there are several warehouses; otherwise empty groups
        // were already removed during the reload.
        if (assortID.equals("LAST") || warehouseArray.size() > 1) {
            deleteEmptyGroup(nomenArray); //удаляем пустые группы
        }

        /* если мы в режиме отображения иерархии
         * и номенклатуры нашлись
         * то фильтруем номера соответствующие
         * нужной группе */
        if (controlHierarchy && !priority && nomenArray.size() > 0) {
            // Hierarchy collapse keeps the first row, top-level rows whose parent id is null or
            // "null", and rows inside open groups; nothing is removed while a filter is active.
            // For example, child B of closed top group A is hidden until A is opened.
            ArrayList<O_NOMENCLATURE> deleteALL = new ArrayList<>();
            O_NOMENCLATURE firstRecord = nomenArray.get(0);
            for (O_NOMENCLATURE deleteMe : nomenArray) {
                if (deleteMe.N_PARENTID != null
                        && !deleteMe.N_PARENTID.equalsIgnoreCase("null")
                        && !deleteMe.equals(firstRecord)
                        && !openGroupContains(deleteMe)
                        && isEmpty(mFilter)) {
                    deleteALL.add(deleteMe);
                }
            }
            nomenArray.removeAll(deleteALL);
        }

        lwAdapter.notifyDataSetChanged();
        // Jumps to the top only after an assortment change, so other refreshes keep the scroll
        // position.
        if (selectedItem == -1 && nomenArray.size() > 0 && assortmentChanged) {
            lw.setSelection(0);
        }
        assortmentChanged = false;

        blockingPriority();
    }

    /**
     * отсканированный код обрабатывается как результат поиска по штрихкоду
     */
    @Override
    protected void onQRCodeAccepter(String result) {
        // A scanned code is routed into the barcode branch of onActivityResult, as if the barcode
        // screen had returned it.
        super.onQRCodeAccepter(result);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("barcode", result);
        intent.putExtras(bundle);
        onActivityResult(556930356, Activity.RESULT_OK, intent);
    }

    /**
     * обработка результатов вызванных окон
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches results by request code and then always calls super.onActivityResult, except
        // after a failed client change.
        boolean doBreak;

        Bundle bundle;
        switch (requestCode) {
            case 556930356:
                if (resultCode == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    String barCode = bundle.getString("barcode");
                    O_NOMENCLATURE item = null;
                    int position = -1;
                    // The barcode is first looked up in the visible list.
                    for (O_NOMENCLATURE node : nomenArray) {
                        if (TextUtils.equals(node.N_BARCODE, barCode)) {
                            position = nomenArray.indexOf(node);
                            item = node;
                            break;
                        }
                    }
                    // In hierarchy mode a hidden row is found in the full set, and its ancestor
                    // groups are opened so updateNomenList shows it. The walk stops at a null or
                    // "null" parent, or after 12 levels. For example, with row parent B, B's
                    // parent A and A's parent null, it opens B, then A, then stops.
                    if (controlHierarchy && position == -1) {
                        for (O_NOMENCLATURE node : nomenSQLArray) {
                            if (!TextUtils.equals(node.N_BARCODE, barCode)) {
                                continue;
                            }
                            String id = node.N_PARENTID;
                            doBreak = false;
                            int r = 12; // максимальное количество ветвей вверх для поиска, предотвращение бесконечности
                            while (true) {
                                if (id == null || id.equals("null") || r-- <= 0) {
                                    break;
                                }
                                for (O_NOMENCLATURE findNode : nomenSQLArray) {
                                    if (findNode.N_ISGROUP && id.equals(findNode.N_ID)) {
                                        id = findNode.N_PARENTID;
                                        if (!openGroupArray.contains(findNode)) {
                                            openGroupArray.add(findNode);
                                        }
                                        if (id == null) {
                                            doBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if (doBreak) {
                                    break;
                                }
                            }
                            updateNomenList();
                            item = node;
                            position = nomenArray.indexOf(node);
                            break;
                        }
                    }

                    // Also reached when the row exists but is still filtered out after the groups
                    // are opened.
                    if (position == -1) {
                        Global.showToast(R.string.toast_not_found);
                        break;
                    }
                    // выделяем найденную позицию и прокручиваем к ней

                    selectedItem = position;
                    // Redraws the list so the found row is highlighted.
                    lwAdapter.notifyDataSetChanged();

                    // By default each scan adds 1 base unit to the row, so scanning the same code
                    // three times gives 3. With the keyboard option the dialer opens instead.
                    if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
                        item.N_NUMBER += 1f;
                        isModified = true;
                        totalSumOrder();

                    }
                    // Posted so that focus and scrolling happen after the list has redrawn.
                    lw.post(() -> {
                        lw.requestFocusFromTouch();
                        lw.setSelection(selectedItem);
                        if (Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
                            new OnClickListItem().onItemClick(null, null, selectedItem, 0);
                        }
                    });

                }
                break;
            case VIEW_NUMBER:

                // Writes the dialer's values into the selected row of the list the drawer state
                // points to; that state must be the same as at click time.
                if (resultCode == Activity.RESULT_OK && selectedItem != -1) { //применяем введённые значения к строке
                    bundle = data.getExtras();
                    float number = bundle.getFloat("numberFloat");
                    float storecheck = bundle.getFloat("storecheckFloat");
                    String unit_id = bundle.getString("N_UNIT_ID");
                    String unit_name = bundle.getString("N_UNIT_NAME");
                    float factor = bundle.getFloat("N_FACTOR");
                    float price = bundle.getFloat("N_PRICE");
                    long made = bundle.getLong("N_MADE");
                    float discount = bundle.getFloat("N_DISCOUNT_PERCENT");
                    String priceId = bundle.getString("N_PRICE_ID");
                    String priceName = bundle.getString("N_PRICE_NAME");
                    String comment = bundle.getString("N_COMMENT");
                    boolean manualPrice = bundle.getBoolean("manualPrice");

                    O_NOMENCLATURE nomen;

                    if (slidingDrawer.isOpened()) {
                        nomen = nomenSlidingArray.get(selectedItem);
                    } else {
                        nomen = nomenArray.get(selectedItem);
                    }

                    nomen.N_DISCOUNT_PERCENT = discount;
                    nomen.N_FACTOR = factor;
                    nomen.N_MANUAL_PRICE = manualPrice;
                    nomen.N_MADE = made;
                    nomen.N_NUMBER = number;
                    // This sum uses the price that N_PRICE held before it is replaced further
                    // down. totalSumOrder, called after the assignments, recomputes every row's
                    // sum with the new price.
                    nomen.N_SUM = (nomen.N_NUMBER * nomen.N_PRICE)
                            - ((nomen.N_NUMBER * nomen.N_PRICE)
                            * nomen.N_DISCOUNT_PERCENT / 100);
                    nomen.N_STORECHECK = storecheck;
                    nomen.N_UNIT_ID = unit_id;
                    nomen.N_UNIT_NAME = unit_name;
                    nomen.N_PRICE = price;
                    nomen.N_PRICE_ID = priceId;
                    nomen.N_PRICE_NAME = priceName;
                    nomen.N_COMMENT = comment;
                    lwAdapter.notifyDataSetChanged();
                    slidingLwAdapter.notifyDataSetChanged();
                    totalSumOrder();
                    // A quantity on a priority row may unlock the assortment spinner.
                    blockingPriority();
                }

                // Reopens the search after a row picked from search has been edited.
                if (openSearchBox) {
                    onClickSearch(null);
                }

                break;
            case VIEW_CLIENT_CHANGE:
                // Replaces the address and client, reloads their price types and contracts,
                // reapplies the contract defaults, restores the spinner selections from the title
                // and reloads the rows with manual set to true.
                if (resultCode == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    address = (O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(O_ADDRESS.class, bundle.getBundle("address"));
                    parent = (O_CLIENT) DataBaseHelper.getInstance().bungleToClass(O_CLIENT.class, bundle.getBundle("parent"));

                    if (parent == null || address == null) {
                        Global.playError();
                        Global.log(R.string.log_error_bundle, true);
                        return;
                    }
                    setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));

                    setClassToBundle(address);
                    setClientInfo();

                    isModified = true;

                    DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, address.N_ID, null);
                    if (priceNameArray.isEmpty()) {
                        DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);
                    }
                    DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
                    // Its false result, no price type under price control, is not acted on here.
                    spinnerSetDefaults();
                    priceNameAdapter.notifyDataSetChanged();
                    contractAdapter.notifyDataSetChanged();
                    delayAdapter.notifyDataSetChanged();

                    for (T_PRICE_NAME priceName : priceNameArray) {
                        if (priceName.N_ID.equalsIgnoreCase(purchaseTitle.N_PRICEID)) {
                            priceNameSpinner.setSelection(priceNameArray.indexOf(priceName));
                            break;
                        }
                    }

                    for (T_CONTRACT contract : contractArray) {
                        if (contract.N_ID.equalsIgnoreCase(purchaseTitle.N_CONTRACTID)) {
                            contractSpinner.setSelection(contractArray.indexOf(contract));
                            break;
                        }
                    }

                    for (O_DELAY delayItem : delayArray) {
                        if (delayItem.N_ID.equals(purchaseTitle.N_DELAY ? "1" : "0")) {
                            delaySpinner.setSelection(delayArray.indexOf(delayItem));
                            break;
                        }
                    }

                    Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning);
                }
                break;
            case VIEW_HIERACLY:
                // The hierarchy screen returns an N_ID. The row is found, ancestor groups are
                // opened if needed, and the dialer opens for it.
                if (resultCode == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    String id = bundle.getString("N_ID");

                    int position = -1;
                    for (O_NOMENCLATURE node : nomenArray) {
                        if (TextUtils.equals(node.N_ID, id)) {
                            position = nomenArray.indexOf(node);
                            break;
                        }
                    }
                    if (controlHierarchy && position == -1) {
                        for (O_NOMENCLATURE node : nomenSQLArray) {
                            if (!TextUtils.equals(node.N_ID, id)) {
                                continue;
                            }
                            String parentId = node.N_PARENTID;
                            doBreak = false;
                            int r = 12; // максимальное количество ветвей вверх для поиска, предотвращение бесконечности
                            while (true) {
                                if (parentId == null || parentId.equals("null") || r-- <= 0) {
                                    break;
                                }
                                for (O_NOMENCLATURE findNode : nomenSQLArray) {
                                    if (findNode.N_ISGROUP && parentId.equals(findNode.N_ID)) {
                                        parentId = findNode.N_PARENTID;
                                        if (!openGroupArray.contains(findNode)) {
                                            openGroupArray.add(findNode);
                                        }
                                        if (parentId == null) {
                                            doBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if (doBreak) {
                                    break;
                                }
                            }
                            updateNomenList();
                            position = nomenArray.indexOf(node);
                            break;
                        }
                    }

                    if (position != -1) {
                        Global.selectConvertView(selectedItem, position, lw, true);
                        selectedItem = position;
                        new OnClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                }
                break;

            case 769:
                // Same lookup as for the hierarchy result. With dont_remove_search on, the search
                // reopens after the dialer closes.
                if (resultCode == Activity.RESULT_OK) {
                    bundle = data.getExtras();
                    String id = bundle.getString("N_ID");

                    int position = -1;
                    for (O_NOMENCLATURE node : nomenArray) {
                        if (TextUtils.equals(node.N_ID, id)) {
                            position = nomenArray.indexOf(node);
                            break;
                        }
                    }
                    if (controlHierarchy && position == -1) {
                        for (O_NOMENCLATURE node : nomenSQLArray) {
                            if (!TextUtils.equals(node.N_ID, id)) {
                                continue;
                            }
                            String parentId = node.N_PARENTID;
                            doBreak = false;
                            int r = 12; // максимальное количество ветвей вверх для поиска, предотвращение бесконечности
                            while (true) {
                                if (parentId == null || r-- <= 0) {
                                    break;
                                }
                                for (O_NOMENCLATURE findNode : nomenSQLArray) {
                                    if (findNode.N_ISGROUP && parentId.equals(findNode.N_ID)) {
                                        parentId = findNode.N_PARENTID;
                                        if (!openGroupArray.contains(findNode)) {
                                            openGroupArray.add(findNode);
                                        }
                                        if (parentId == null) {
                                            doBreak = true;
                                            break;
                                        }
                                    }
                                }
                                if (doBreak) {
                                    break;
                                }
                            }
                            updateNomenList();
                            position = nomenArray.indexOf(node);
                            break;
                        }
                    }

                    if (position != -1) {
                        Global.selectConvertView(selectedItem, position, lw, true);
                        selectedItem = position;

                        if (Global.preferences.getBoolean("dont_remove_search", false)) {
                            openSearchBox = true;
                        }
                        new OnClickListItem().onItemClick(null, null, selectedItem, 0);
                    }
                } else {
                    // A cancelled search stops the reopen loop.
                    openSearchBox = false;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // пересчитываем сумму заказов
    @SuppressLint("SetTextI18n")
    private void totalSumOrder() {

        // Recomputes every row sum, the total and the discount total from nomenSQLArray, then
        // updates both total labels and the SKU counter. For example, price 20, 5 units and 10%
        // give a gross of 100, a discount of 10 and a row sum of 90.
        totalSum = 0f;
        // высчитываем скидки
        float discountSum = 0;
        for (O_NOMENCLATURE node : nomenSQLArray) {

            float price = node.N_PRICE;
            float number = node.N_NUMBER;
            float discount = node.N_DISCOUNT_PERCENT;

            node.N_SUM = (price * number) - ((price * number) * discount / 100f);
            discountSum += ((price * number) * discount / 100f);
            totalSum += node.N_SUM;
        }

        // The assignment inside the call stores the total on the title before it is formatted.
        String sumFormat = currency(purchaseTitle.N_SUM = totalSum);

        View mainDiscountLayout = findViewById(R.id.discount_layout);
        View slidingDiscountLayout = findViewById(R.id.discount_sliding_layout);

        purchaseTitle.N_DISCOUNT_SUM = discountSum;
        // Both discount blocks are hidden when the total discount is 0.
        if (discountSum != 0f) {
            discountSumText.setText(formatDiscount(discountSum));
            discountSlidingText.setText(formatDiscount(discountSum));
            mainDiscountLayout.setVisibility(View.VISIBLE);
            slidingDiscountLayout.setVisibility(View.VISIBLE);
        } else {
            mainDiscountLayout.setVisibility(View.GONE);
            slidingDiscountLayout.setVisibility(View.GONE);
        }

        totalSumText.setText(sumFormat);
        totalSumSlidingText.setText(sumFormat);

        // если задан стандарт, считаем общее и выполненное количество SKU
        if (nomenStandart != null) {
            // sort counts the SKUs of completed standard entries, and SKU counts all of them. For
            // example, entries worth 2 and 3 with only the first complete show "5/2" in black, and
            // green once all are complete.
            int sort = 0;
            int SKU = 0;
            // перебираем стандарт, большое тормозное количество циклов
            for (O_STANDART node : nomenStandart) {
                SKU += node.N_SKU;
                // если позиция стандарта выполнена, увеличиваем счётчик
                if (node.ifSKUComplected(nomenSQLArray)) {
                    sort += node.N_SKU;
                }
            }

            totalSKU.setText(SKU + "/" + sort);

            if (SKU == sort) {
                totalSKU.setTextColor(Color.GREEN);
            } else {
                totalSKU.setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Reapplies changed preferences: groups collapse, adapters reread their settings, price
     * locking is updated, the standard is reloaded, and rows are either reloaded or only
     * refiltered.
     */
    @Override
    protected void onSettingChange() {

        openGroupArray.clear();
        controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
        lwAdapter.onSettingChange();
        slidingLwAdapter.onSettingChange();
        priceNameSpinner.setEnabled(!Global.preferences.getBoolean("control_of_price", false));

        {
            // если включено представительство формируем массив элементов стандарта
            if (Global.preferences.getBoolean("representation", false)) {
                // Unlike the reload, this rereads the standard every time, and an empty result
                // stays an empty list rather than null.
                String identifier = DataBaseHelper.getInstance().get_STANDART_ID(address.N_LOGISTICID, address.N_CLIENTTYPEID);

                if (identifier != null) {
                    nomenStandart = new ArrayList<>();
                    DataBaseHelper.getInstance().get_STANDART_SKU(identifier, nomenStandart);
                }
            } else {
                nomenStandart = null;
            }

            // если стандарта нет
            if (nomenStandart == null) {
                // вырубаем функцию представительства
                skuLayout.setVisibility(View.GONE);
            } else {
                skuLayout.setVisibility(View.VISIBLE);
                totalSumOrder();
            }

            /* если изменилась настройка выделения продаж, перечитываем номенклатуру */
            int tmpAllocate = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
            boolean chanded = tmpAllocate != allocateSales;
            allocateSales = tmpAllocate;
            if (chanded) {
                Global.executeAsyncTask(new UpdateSQLNomen(false), updaterRunning);
            } else {
                updateNomenList();
            }
        }
    }

    /**
     * при выходе с несохранёнными изменениями открываем панель сохранения
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With unsaved changes, back opens the drawer, where save and cancel are, and consumes the
        // key. Otherwise a new order's photos are deleted and the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isModified && !isOnlyView) {
                slidingDrawer.animateOpen();
                return true;
            }
            if (purchaseTitle != null && isNewOrder) {
                DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(purchaseTitle.N_ID);
            }
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies quantities from the chosen history rows onto matching non-group rows by id in the
     * first runnable. The list refresh and totals are in the runnable handed to execute.
     */
    @Override
    protected void onHistorySelected(final ArrayList<O_NOMENCLATURE> newHistoryItems) {
        new QueryExecutor(getWindow().getDecorView(), new Runnable() {
            @Override
            public void run() {
                for (O_NOMENCLATURE n : newHistoryItems) {
                    for (O_NOMENCLATURE nomen : nomenSQLArray) {
                        if (!nomen.N_ISGROUP && TextUtils.equals(nomen.N_ID, n.N_ID)) {
                            nomen.N_NUMBER = n.N_NUMBER;
                        }
                    }
                }
            }
        }).execute(new Runnable() {

            @Override
            public void run() {
                updateNomenList();
                totalSumOrder();
            }
        });
    }
}
