package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.database.Tables.O_DELAY;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_CONTRACT;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.database.Tables.T_WAREHOUSE;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.MinedorCheckBox;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.PopupWait;
import com.minedor.utils.ScrollListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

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

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {
    // Checking if the nomenclature is updated
    public static boolean updaterRunning = false;
    private Set<String> thumbnailsSet;
    private DiscountController mDiscountController;
    private float totalSum;
    private double wifiLAT, wifiLNG;
    private int selectedItem = -1;//ListView
    private ItemSpinnerAdapter delayAdapter;
    private LinearLayout skuLayout;
    private ScrollListView lw; // Nomenclature list
    private Tables.O_ADDRESS address; //Customer
    private String mLastComment;
    private Tables.T_ORDER_TITLE orderTitle; //Order title
    private Spinner priceNameSpinner, contractSpinner, warehouseSpinner, delaySpinner;
    private EditText commentView, mCashSum;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray; // Nomenclature
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray; // Price names
    private ArrayList<Tables.T_DISCOUNT_ORDER> mDiscountSumOrderArray; // Order sum discounts
    private ArrayList<Tables.O_STANDART> nomenStandart;
    private long timeShipmentDate, openDate;
    private Button shipmentDate;
    private MinedorCheckBox mCashCheckBox;
    private boolean copy, isNewOrder;

    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLNomen extends AsyncTask<Void, Void, Boolean> {
        private PopupWait pw;
        private final HashMap<String, O_NOMENCLATURE> hm = new HashMap<>();
        private final ArrayList<O_NOMENCLATURE> array = new ArrayList<>();
        private final boolean manual;
        public UpdateSQLNomen(boolean m) { manual = m; }
        @Override
        protected void onPreExecute() {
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
            for (O_NOMENCLATURE nomenclature : nomenSQLArray) {
                if (nomenclature.N_NUMBER != 0 || nomenclature.N_STORECHECK != 0 || nomenclature.N_FACTOR != 1 || !isEmpty(nomenclature.N_PRICE_ID))
                    hm.put(nomenclature.N_ID, nomenclature);
                if (!isEmpty(nomenclature.N_PRICE_ID)) {
                    O_NOMENCLATURE parent = getNomenclatureFromID(nomenclature.N_PARENTID, nomenSQLArray);
                    if (parent != null) map.put(nomenclature.N_PARENTID, parent);
                }
            }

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
                        if (nm.N_MANUAL_PRICE || !isEmpty(nm.N_PRICE_ID))
                            nomen.N_PRICE = nm.N_PRICE;
                    }
                }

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
            deleteEmptyGroup(array);
            testNomenFactor(array);
            return true;
        }
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            hm.clear();
            nomenSQLArray.clear();
            nomenSQLArray.addAll(array);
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

    @SuppressLint("StaticFieldLeak")
    private class SaveOrder extends AsyncTask<Void, Void, Void> {
        private String comment = "";
        private final ArrayList<O_NOMENCLATURE> nomenToSave;
        private Global.Callback callback;
        private PopupWait pw;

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
            if (mLastComment == null)
                comment = commentView.getText().toString();
            pw = new PopupWait(getApplicationContext());
            pw.showFrontOf(lw);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SaveOrder");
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
            orderTitle.N_PERIOD += (System.currentTimeMillis() - openDate);
            if (orderTitle.N_LAT != 0 && isEmpty(orderTitle.N_GEOADDRESS))
                orderTitle.N_GEOADDRESS = getAdress(orderTitle.N_LAT, orderTitle.N_LNG);
            orderTitle.N_SHIPPED = mCashCheckBox.isChecked();
            orderTitle.N_CASH_SUM = parseFloat(mCashSum.getText().toString());

            if (!TextUtils.isEmpty(orderTitle.N_CASH_ID))
                DataBaseHelper.getInstance().delete_CASH_ORDER(orderTitle.N_CASH_ID);

            orderTitle.N_SUM = totalSum;
            orderTitle.N_MESSAGE_NUMBER = get_MESSAGE_NUMBER();
            if (DataBaseHelper.getInstance().save_ORDER(orderTitle, nomenToSave)) {

                saveDynamicFields();

                Global.log(R.string.log_end_save_document, "ORDER", false);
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
            }
            isNewOrder = false;
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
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

    private class OnDelayChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            isModified = true;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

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
            if (Global.preferences.getBoolean("discount_order", true) && DataBaseHelper.getInstance().haveFormDiscount())
                executeAsyncTask(new ContractDiscountUpdater(), false);
            if (!isEmpty(contract.N_PRICEID) && !TextUtils.equals(((T_PRICE_NAME) priceNameSpinner.getSelectedItem()).N_ID, contract.N_PRICEID)) {
                for (T_PRICE_NAME priceName : priceNameArray)
                    if (TextUtils.equals(priceName.N_ID, contract.N_PRICEID))
                        priceNameSpinner.setSelection(priceNameArray.indexOf(priceName));
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }

    private class OnDataSet implements ModernDatePickerDialog.OnDateSetListener {
        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            GregorianCalendar gr = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            timeShipmentDate = gr.getTimeInMillis();
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(gr.getTime()));
        }
    }
}
