package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.utils.ActivityPanel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    private ArrayList<Tables.O_STANDART> nomenStandart;
    private ArrayList<Tables.O_NOMENCLATURE> priorityArray;

    private float totalSum;
    private boolean isNewOrder;
    private Spinner assortmentSpinner, priceNameSpinner, contractSpinner;

    private int allocateSales;
    private boolean controlHierarchy;

    private Tables.O_ADDRESS address;
    private Tables.T_ORDER_TITLE orderTitle;

    private EditText commentView;
    private LwAdapter lwAdapter;
    private LwAdapterSlidingDrawer slidingLwAdapter;
    private TextView discountSumText, totalSumText, discountSlidingText, totalSumSlidingText, totalSKU;
    private LinearLayout skuLayout, mProfitHolder;
    private TextView mProfitPercentView, mProfitView;

    private Button shipmentDate;
    private long timeShipmentDate;
    public static boolean updaterRunning;
    private int selectedItem = -1;

    private void totalSumOrder() {
        totalSum = 0.0f;
        float totalDiscount = 0.0f;
        float tempSum = 0.0f;
        float costSum = 0.0f;

        for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
            if (nomenclature.N_PROFIT != -1000.0f) {
                tempSum += nomenclature.N_PRICE * nomenclature.N_NUMBER;
                costSum += (nomenclature.N_PRICE - nomenclature.N_PROFIT) * nomenclature.N_NUMBER;
            }
            nomenclature.N_SUM = nomenclature.N_PRICE * nomenclature.N_NUMBER - nomenclature.N_PRICE * nomenclature.N_NUMBER * nomenclature.N_DISCOUNT_PERCENT / 100;
            totalDiscount += nomenclature.N_PRICE * nomenclature.N_NUMBER * nomenclature.N_DISCOUNT_PERCENT / 100;

            if (!nomenclature.isReturnable())
                totalSum += nomenclature.N_SUM;
        }
        orderTitle.N_SUM = totalSum;
        String sumAsText = Global.currency(totalSum);

        View view = findViewById(R.id.discount_layout);
        View viewSliding = findViewById(R.id.discount_sliding_layout);

        if (totalDiscount != 0) {
            discountSumText.setText(Global.formatDiscount(totalDiscount));
            discountSlidingText.setText(Global.formatDiscount(totalDiscount));
            view.setVisibility(View.VISIBLE);
            viewSliding.setVisibility(View.VISIBLE);
            orderTitle.N_DISCOUNT_SUM = totalDiscount;
        } else {
            view.setVisibility(View.GONE);
            viewSliding.setVisibility(View.GONE);
        }
        totalSumText.setText(sumAsText);
        totalSumSlidingText.setText(sumAsText);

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
        startActivityForResult(intent, 51523875);
    }

    @Override
    public void onClickSelectorBarCode(View view) {
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String assName = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(this, nomenSQLArray, assName);
        } else
            Global.startBarCodeSearch(this);
    }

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
        if (!isOnlyView) {
            new QuestionDialog(OrderView.this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (orderTitle != null)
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

    public void onClickChangeClient(View view) {
        new QuestionDialog(OrderView.this, R.string.text_change_client, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(OrderView.this, RouteView.class);
                intent.putExtra("select_mode", true);
                startActivityForResult(intent, 305271636);
            }
        }).show();
    }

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

    private class OnDataSet implements ModernDatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(ModernDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            Calendar _calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
            timeShipmentDate = _calendar.getTimeInMillis();
            shipmentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(_calendar.getTime()));
        }

    }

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

    public void onClickClearShipmentDate(View view) {
        timeShipmentDate = 0;
        shipmentDate.setText(Global.getResourceString(R.string.text_by_default));
    }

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

        Intent intent = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PDFRender.class : PDFViewer.class);
        intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));
        startActivity(intent);
    }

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
                if (priceType == null)
                    return;

                intent.putExtra("N_PRICEID", priceType.N_ID);
                intent.putExtra("nomenclatureId", nomenclature.N_ID);
                ImagePreviewView.tempArray = sortArray;
            }
            startActivityForResult(intent, 18953285);
        }
    }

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

}
