/*
 * Shows a client's delivery addresses as a list and lets the user open an address's details or
 * start an order, return, store check, cash order or questionnaire for it. onCreate reads the
 * client from the launching intent's "parent" bundle, and onResume refills the same list the
 * adapter wraps, so the rows are reloaded each time the screen comes back. The selected row is
 * held in selectedItem, a list position. It is seeded once from the optional "N_ID" extra while
 * rows are bound, and set again by either click handler before it redraws the list. Before the
 * action menu opens, a task dialog must report all of that address's tasks done.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.mobilesales.dialog.SelectionDialog;
import com.minedor.mobilesales.dialog.TaskDialog;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The addressArray instance is created once and kept for the activity's life; the adapter holds
 * it, so later reloads must fill it rather than replace it.
 */
public class ClientAddressView extends Activity {
    private ArrayList<Tables.O_ADDRESS> addressArray = null;
    private LwAdapter lwAdapter = null;
    private Tables.O_CLIENT parent = null;
    private String selectedId;
    private int selectedItem = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.client_address_view);
        super.onCreate(savedInstanceState);
        DataBaseHelper db = DataBaseHelper.getInstance();
        // Throws if the activity was started without extras. A "parent" bundle that gives no
        // client only closes the screen.
        Bundle extras = (Objects.requireNonNull(getIntent().getExtras()));

        parent = (Tables.O_CLIENT) db.bungleToClass(Tables.O_CLIENT.class, extras.getBundle("parent"));
        if (parent == null) {
            finish();
            return;
        }
        // The address id to highlight when its row is first bound; getView clears it after the
        // first match.
        selectedId = getIntent().getExtras().getString("N_ID");
        ListView listView = findViewById(R.id.addresses_list);
        addressArray = new ArrayList<>();
        lwAdapter = new LwAdapter(this, addressArray);
        listView.setAdapter(lwAdapter);
    }

    @Override
    protected void onResume() {

        // Fills the list the adapter already holds, chosen by the client's N_DAY_OF_WEEK and
        // N_PARENTID. The adapter is then told the data changed so the rows redraw.
        DataBaseHelper.getInstance().get_ADDRESSES(parent.N_DAY_OF_WEEK, parent.N_PARENTID, addressArray);
        lwAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Caches a row's child views on the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        public TextView addressUpperText;
        public TextView addressBottomText1;
        public TextView addressBottomText2;
        public TextView addressBottomText3;
        public TextView addressBottomText4;
        public ImageView addressHasCoords;
        public ImageView addressOrderButton;
        public TextView addressAdvanced;
    }


    /**
     * The resource id 0 passed to super is never used, because getView inflates its own row
     * layout.
     */
    private class LwAdapter extends ArrayAdapter<Tables.O_ADDRESS> {

        public LwAdapter(Context context, ArrayList<Tables.O_ADDRESS> users) {
            super(context, 0, users);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Tables.O_ADDRESS object = getItem(position);
            ViewHolder viewHolder;
            View rowView;
            // A new row is inflated and its views cached only when the list has no recycled view
            // to hand over.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                rowView = View.inflate(getContext(), R.layout.client_address_view_list_item, null);
                viewHolder.addressUpperText = (TextView) rowView.findViewById(R.id.address_list_uppertext);
                viewHolder.addressBottomText1 = (TextView) rowView.findViewById(R.id.address_list_bottomtext1);
                viewHolder.addressBottomText2 = (TextView) rowView.findViewById(R.id.address_list_bottomtext2);
                viewHolder.addressBottomText3 = (TextView) rowView.findViewById(R.id.address_list_bottomtext3);
                viewHolder.addressBottomText4 = (TextView) rowView.findViewById(R.id.address_list_bottomtext4);
                viewHolder.addressOrderButton = (ImageView) rowView.findViewById(R.id.address_order_bt);
                viewHolder.addressHasCoords = (ImageView) rowView.findViewById(R.id.address_has_coords);
                viewHolder.addressAdvanced = (TextView) rowView.findViewById(R.id.advanced);

                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }
            viewHolder.addressUpperText.setText(Global.isEmpty(object.N_ADDRESS) ? Global.getResourceString(R.string.text_address_empty) : object.N_ADDRESS);
            // Joins the non-empty object, contact, phone and email fields with single spaces, so
            // no stray space appears. For example, an empty object and contact "A" with phone "1"
            // give "A 1" after the leading space.
            String str = (Global.isEmpty(object.N_OBJECT) ? "" : object.N_OBJECT) +
                    (Global.isEmpty(object.N_CONTACT) ? "" : " " + object.N_CONTACT) +
                    (Global.isEmpty(object.N_PHONE) ? "" : " " + object.N_PHONE) +
                    (Global.isEmpty(object.N_EMAIL) ? "" : " " + object.N_EMAIL);
            viewHolder.addressBottomText1.setText(str);
            viewHolder.addressBottomText2.setText(object.N_LOGISTICID);
            viewHolder.addressBottomText3.setText(Global.getResourceString(R.string.name_orders) + object.N_ORDER_COUNT);
            viewHolder.addressBottomText4.setText(Global.getResourceString(R.string.name_orders_sum) + Global.currency(object.N_ORDER_SUM));
            // Stores the row position on the order button; both click handlers read it back to
            // find the address.
            viewHolder.addressOrderButton.setTag(position);

            // Rows with at least one order show their order count and sum in bold. Rows with none
            // reset to normal, because a recycled row may still be bold.
            if (object.N_ORDER_COUNT > 0) {
                viewHolder.addressBottomText3.setTypeface(null, Typeface.BOLD);
                viewHolder.addressBottomText4.setTypeface(null, Typeface.BOLD);
            } else {
                viewHolder.addressBottomText3.setTypeface(null, Typeface.NORMAL);
                viewHolder.addressBottomText4.setTypeface(null, Typeface.NORMAL);
            }
            if (Global.isEmpty(object.N_ADVANCED)) viewHolder.addressAdvanced.setVisibility(View.GONE);
            else {
                viewHolder.addressAdvanced.setVisibility(View.VISIBLE);
                viewHolder.addressAdvanced.setText(object.N_ADVANCED);
            }

            // The coordinates icon shows only when both latitude and longitude are non-zero, so a
            // point with one zero coordinate shows no icon.
            if (object.N_LAT != 0f && object.N_LNG != 0f)
                viewHolder.addressHasCoords.setVisibility(View.VISIBLE);
            else
                viewHolder.addressHasCoords.setVisibility(View.GONE);

            // The first row bound whose id matches the requested one becomes the selection.
            // Clearing selectedId means later rebinds keep whatever selection the user made since.
            if (!Global.isEmpty(selectedId) && selectedId.equals(object.N_ID)) {
                selectedItem = position;
                selectedId = null;
            }
            // Each bind sets the background either way, so a recycled row never keeps an old
            // highlight.
            if (position == selectedItem) rowView.setBackgroundColor(0xFFAAAEFE);
            else rowView.setBackgroundColor(Color.WHITE);
            return rowView;
        }

    }

    /**
     * Finds the row's position through the tag set on the order button inside the clicked view. If
     * that lookup fails, it logs the error and does nothing. Otherwise it highlights the row and
     * opens AddressDetailView with the client and that address.
     */
    public void onClickAddressItem(View view) {

        Bundle bundle;
        int num;
        Intent intent = new Intent(this, AddressDetailView.class);

        try {
            num = (int) view.findViewById(R.id.address_order_bt).getTag();
        } catch (Exception ex) {
            Global.log(ex);
            return;
        }
        selectedItem = num;
        lwAdapter.notifyDataSetChanged();
        bundle = new Bundle();
        bundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(parent));
        bundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(addressArray.get(num)));
        intent.putExtras(bundle);
        // The detail screen is started through the hosting parent activity with request code 776,
        // not from this activity itself.
        getParent().startActivityForResult(intent, 776);
    }

    /**
     * Builds the five action entries for one address. Their codes 1 to 5 are the cases handled in
     * onActionContextMenu.onItemSelected.
     */
    private ArrayList<Tables.O_BASE_INFO_TYPE> getContextMenuArray(Tables.O_ADDRESS address) {

        ArrayList<Tables.O_BASE_INFO_TYPE> arr = new ArrayList<>();
        arr.add(new Tables.O_BASE_INFO_TYPE(address, 1, Global.getResourceString(R.string.action_order), R.drawable.ic_order_select));
        arr.add(new Tables.O_BASE_INFO_TYPE(address, 2, Global.getResourceString(R.string.action_return), R.drawable.ic_return_select));
        arr.add(new Tables.O_BASE_INFO_TYPE(address, 3, Global.getResourceString(R.string.action_storecheck), R.drawable.ic_storecheck_select));
        arr.add(new Tables.O_BASE_INFO_TYPE(address, 4, Global.getResourceString(R.string.action_cash_order), R.drawable.ic_cash_order_select));
        arr.add(new Tables.O_BASE_INFO_TYPE(address, 5, Global.getResourceString(R.string.action_question), R.drawable.ic_question_select));

        return arr;
    }

    /**
     * Returns false, after showing the task dialog, when the dialog reports unfinished tasks for
     * the address. Returns true otherwise.
     */
    private boolean isTaskExecutionDone(String addressId) {
        TaskDialog dlg = new TaskDialog(this, addressId);
        if (dlg.isNotTasksDone()){
            dlg.show();
            return false;
        }
        return true;
    }

    /**
     * Reads the row position from the order button's tag and highlights that row first, even if
     * the task check then stops the action menu from opening.
     */
    public void onClickFastOrder(View view) {

        selectedItem = (int) view.getTag();
        lwAdapter.notifyDataSetChanged();
        if (!isTaskExecutionDone(addressArray.get(selectedItem).N_ID))
            return;
        SelectionDialog dlg = new SelectionDialog(this, getContextMenuArray(addressArray.get(selectedItem)));
        dlg.setOnItemSelectListener(new onActionContextMenu());
        dlg.show();
    }

    private class onActionContextMenu implements SelectionDialog.OnItemSelected {

        @Override
        public void onItemSelected(Tables.O_BASE_INFO_TYPE act) {
            // The client is looked up by the address's id, not taken from the parent loaded in
            // onCreate.
            Tables.O_ADDRESS address = (Tables.O_ADDRESS) act.N_OBJECT;
            Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(address.N_ID);
            Intent intent;
            switch (act.N_ACTION) {
                case 1:
                    intent = new Intent(ClientAddressView.this, OrderView.class);
                    intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                    intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(ClientAddressView.this, ReturnView.class);
                    intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                    intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                    startActivity(intent);
                    break;
                case 3:
                    intent = new Intent(ClientAddressView.this, StorecheckView.class);
                    intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                    intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                    startActivity(intent);
                    break;
                // A cash order passes only the client, not the address.
                case 4:
                    intent = new Intent(ClientAddressView.this, CashOrderView.class);
                    intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                    startActivity(intent);
                    break;
                case 5:
                    ArrayList<Tables.O_QUESTION_TITLE> arr = new ArrayList<>();
                    DataBaseHelper.getInstance().get_CURRENT_QUESTION_ARRAY(arr);
                    if (arr.size() == 0) {
                        Global.showToast(R.string.text_no_content);
                    } else {
                        // Each questionnaire title gets the address text, the client's name and
                        // the address id before it is handed on.
                        for (Tables.O_QUESTION_TITLE title : arr) {
                            title.N_ADDRESS = address.N_ADDRESS;
                            title.N_PARENTNAME = client.N_NAME;
                            title.N_CLIENTID = address.N_ID;
                        }
                        // A single questionnaire opens directly; more than one opens a list
                        // dialog, and the chosen title opens QuestionView.
                        if (arr.size()==1){
                            intent = new Intent(ClientAddressView.this, QuestionView.class);
                            intent.putExtra("title", DataBaseHelper.getInstance().classToBungle(arr.get(0)));
                            startActivity(intent);
                        } else {
                            ListDialog<Tables.O_QUESTION_TITLE> dialog = new ListDialog<>(arr.size() == 1 ? ClientAddressView.this : ClientAddressView.this, arr, 2, false);
                            dialog.setImageResourceId(R.drawable.ic_questions_black);
                            dialog.setOnListItemSelectListener(tag -> {
                                Intent intent1 = new Intent(ClientAddressView.this, QuestionView.class);
                                intent1.putExtra("title", DataBaseHelper.getInstance().classToBungle(tag));
                                startActivity(intent1);
                            });
                            dialog.show();
                        }
                    }
                    break;
                default:
                    // Reached only if an action code outside 1 to 5 is passed in;
                    // getContextMenuArray produces only those codes.
                    throw new IllegalStateException("Unexpected value: " + act.N_ACTION);
            }
        }
    }


    /**
     * Returns false for every key without calling the superclass, so this activity reports no key
     * as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

}
