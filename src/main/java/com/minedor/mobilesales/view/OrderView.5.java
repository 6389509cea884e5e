package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.MultiSelectionDialog;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.ScrollListView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {
    
    private ImageView mDiscountButton;
    private DiscountController mDiscountController;
    private ArrayList<Tables.T_DISCOUNT_ORDER> mDiscountSumOrderArray;
    private Tables.T_ORDER_TITLE orderTitle;
    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
    private Spinner assortmentSpinner;

    private ScrollListView lw;

    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    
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

    private class DiscountController implements View.OnClickListener {

        private Tables.T_DISCOUNT_ORDER lastDiscount;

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
                            setDiscount(Global.parseFloat(record.N_NAME));
                            break;
                        }
                    }

                }
            });
            dialog.show();
        }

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

        private float getOrderSum() {
            float orderSum = 0;
            for (Tables.O_NOMENCLATURE nomenclature : nomenSQLArray) {
                orderSum += nomenclature.N_PRICE * nomenclature.N_NUMBER;
            }
            return orderSum;
        }

        // last discount in the list whose sum limit the current order reaches
        private Tables.T_DISCOUNT_ORDER getMinimumDiscountLimit() {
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

    private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {
        private boolean isMultiplySelection;
        private SimpleDateFormat lastOrderDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
        private float largeFontSize;
        private float smallFontSize;
        private boolean hierarchyGroupAmount;
        private boolean barcodeInTitle;
        private boolean codeInTitle;
        private boolean storecheckInOrder;
        private float minimumBalance;
        private boolean fastInput;
        private boolean showLastOrderDate;

        
        
        public LwAdapter(Context context,ArrayList<Tables.O_NOMENCLATURE> lines) {
            super(context, 0, lines);
            onSettingChange();
        }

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
    }
}
