package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.HalfSlidingDrawer;
import com.minedor.utils.ScrollListView;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import java.util.ArrayList;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {
    private boolean controlHierarchy;

    private ScrollListView lw;
    private ListView slidingLw;
    private FloatingActionsMenu floatingMenu;

    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;

    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
    private ArrayList<Tables.T_MANUAL_PRICE> manualPriceArray;

    private Tables.O_ADDRESS address;
    public static boolean updaterRunning;
    private int selectedItem = -1;
    private int restoreSelect = -1;

    private Spinner priceNameSpinner;
    private TextView priceInfo;

    private LwAdapter lwAdapter;
    private LwAdapterSlidingDrawer slidingLwAdapter;

    private EditText commentView;
    private Spinner contractSpinner;
    private TextView contractInfo;
    private Spinner delaySpinner;
    private TextView delayInfo;

    private Tables.T_ORDER_TITLE orderTitle;

    private class OnClickListItem implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int index, long id) {
            isModified = true;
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
            editElement.putBoolean("disable_discount", orderTitle.N_DISCOUNT_PERCENT != 0);
            editElement.putString("clientID", address.N_ID);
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
                dialerDialog.setOnOklistener(data -> onActivityResult(305210130, Activity.RESULT_OK, data));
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

    private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {
        @Override
        public void onDrawerClosed() {
            selectedItem = restoreSelect;
            lwAdapter.notifyDataSetChanged();
            if (Global.preferences.getBoolean("show_sliding_panel", true))
                floatingMenu.setVisibility(View.VISIBLE);
        }
    }

    private class OnPriceChange implements AdapterView.OnItemSelectedListener, View.OnClickListener {
        @Override
        public void onClick(View view) {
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
}
