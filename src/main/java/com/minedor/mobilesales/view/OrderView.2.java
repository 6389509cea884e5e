package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.MinedorCheckBox;
import com.minedor.utils.HalfSlidingDrawer;
import com.minedor.utils.PopupWait;
import com.minedor.utils.ScrollListView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    public static boolean updaterRunning = false;


    private Tables.O_CLIENT parent;
    private Tables.O_ADDRESS address;
    private EditText commentView;
    private Button shipmentDate;
    private ScrollListView lw;
    private LwAdapter lwAdapter;
    private ListView slidingLw;
    private LwAdapterSlidingDrawer slidingLwAdapter;

    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
    private ArrayList<Tables.O_DELAY> delayArray;
    private ArrayList<Tables.T_CONTRACT> contractArray;
    private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;

    private TextView clientName;
    private TextView clientAddress;
    private TextView clientObject;

    private Spinner priceNameSpinner;

    private Tables.T_ORDER_TITLE orderTitle;
    private boolean copy;
    private boolean isNewOrder;
    private long timeShipmentDate;
    private long openDate;
    private float wifiACC;
    private double wifiLAT;
    private double wifiLNG;
    private float group_sum_number;
    private float group_sum_storecheck;
    private String mLastComment;

    private MinedorCheckBox mCashCheckBox;
    private EditText mCashSum;
    private LinearLayout mCashHolder;

    private LocationManager lm;
    private Timer geoTimer;
    private PopupWait geoWait;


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

    private void fillUpNewOnBasis() {
        if (orderTitle.N_UPLOAD || orderTitle.N_APPROVED || (Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(orderTitle.N_CHECK_NUMBER))) {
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

    @Override
    protected void onCreate(Bundle savedInstance) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        setContentView(R.layout.order_view);
        super.onCreate(savedInstance);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViews();
        extractBundle();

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

        if (orderTitle != null) {
            fillUpNewOnBasis();
        }

        // An existing order is edited as is; a missing or copied one is created anew
        if ((orderTitle == null || copy) && !createNewOrder()) {
            finish();
            return;
        }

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

        if (!TrackService.locationActually()) {
            if (permission) {
                lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Location lastLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation == null || !Global.pointInCircle(lastLocation.getLatitude(), lastLocation.getLongitude(), address.N_LAT, address.N_LNG, lastLocation.getAccuracy())) {
                    try {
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

        lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(false), updaterRunning));

        Button but = findViewById(R.id.document_date);
        but.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(orderTitle.N_DATE));
        if (!Global.preferences.getBoolean("change_the_document_date", false)) {
            but.setEnabled(false);
        }

        openDate = System.currentTimeMillis();


        setupDynamicFields(Tables.T_ORDER_TITLE.class, orderTitle.N_ID, address.N_ID);

        setupHistory(address, 0, orderTitle.N_ID);
    }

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
}
