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

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    private ScrollListView lw;
    private ListView slidingLw;
    private Tables.O_CLIENT parent;
    private Tables.O_ADDRESS address;

    private TextView clientName, clientAddress, clientObject;

    private TextView delayInfo, priceInfo, contractInfo;
    private LinearLayout skuLayout;
    private Button shipmentDate;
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
    private Set<String> thumbnailsSet;
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
    private Spinner warehouseSpinner;
    private ArrayList<Tables.O_DELAY> delayArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray, priorityArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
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
    private String mLastComment;

    private boolean control_of_packaging;
    private boolean controlHierarchy;
    private boolean isNewOrder;

    public static boolean updaterRunning;
    private boolean assortmentChanged;

    private DiscountController mDiscountController;
    private ArrayList<Tables.T_DISCOUNT_ORDER> mDiscountSumOrderArray;

    private static final int IMAGE_PREVIEW = 18953285;
    private static final int VIEW_HIERACLY = 51523875;
    private static final int VIEW_NUMBER = 305210130;
    private static final int VIEW_CLIENT_CHANGE = 305271636;

    private Tables.T_ORDER_TITLE orderTitle;
    private Tables.T_ASSORTMENT selectedAssortment;

    private float totalSum;
    private float group_sum_number;
    private float group_sum_storecheck;

    private int selectedItem = -1;
    private int restoreSelect = -1;

    private LocationManager lm;
    private boolean copy;
    private double wifiLAT;
    private double wifiLNG;
    private float wifiACC;
    private long openDate;
    private PopupWait geoWait;
    private boolean openSearchBox;
    private Timer geoTimer;
    private static final int GEO_WAIT = 30000;
    private Tables.O_NOMENCLATURE restoreItemSelection;

    private int allocateSales;

    private final LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            lm.removeUpdates(locationListener);
            if (location != null && wifiLAT == 0) {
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
    private int lastAssortmentIndex;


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

        if (!Global.preferences.getBoolean("show_sliding_panel", true))
            floatingMenu.setVisibility(View.GONE);

        totalSKU = findViewById(R.id.order_view_total_sku);
        skuLayout = findViewById(R.id.sku_layout);

        commentView = findViewById(R.id.order_view_comment);
        commentView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentView.setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // the first tap clears the comment shown from the previous order
        commentView.setOnClickListener(view -> {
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
        allocateSales = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
        mDiscountController = new DiscountController();
    }

    public void setupSpinners() {
        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(this, warehouseArray);
        warehouseSpinner.setAdapter(adapter);
        warehouseSpinner.postDelayed(() -> warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange()), 50);

        if (warehouseArray.size() == 1) {
            warehouseSpinner.setVisibility(View.GONE);
        }

        priceNameAdapter = new ItemSpinnerAdapter(this, priceNameArray);
        OnPriceChange onPriceChange = new OnPriceChange();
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

        for (Tables.O_DELAY o : delayArray) {
            if (o.N_ID.equals(orderTitle.N_DELAY ? "1" : "0")) {
                delaySpinner.setSelection(delayArray.indexOf(o));
                break;
            }
        }

        if (Global.preferences.getBoolean("control_of_price", false)) {
            priceNameSpinner.setEnabled(false);
        }
    }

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

    private void fillArraysFromDatabase() {
        DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);
        DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, address.N_ID, null);
        if (priceNameArray.isEmpty())
            DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);

        manualPriceArray = DataBaseHelper.getInstance().get_MANUAL_PRICE_LIST(address.N_ID);

        if (address.N_PARENTID != null)
            DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
    }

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
                    assortmentArray.remove(ass);
                    assortmentArray.add(0, ass);
                    break;
                }
            }
        }
    }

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

    private void setOnlyView() {
        isOnlyView = true;
        priceNameSpinner.setEnabled(false);
        contractSpinner.setEnabled(false);
        delaySpinner.setEnabled(false);
        assortmentSpinner.setEnabled(false);
        commentView.setEnabled(false);
        clientChangeButton.setVisibility(View.GONE);
    }

    private class OnDelayChange implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            isModified = true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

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

}
