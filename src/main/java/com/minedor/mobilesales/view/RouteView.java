package com.minedor.mobilesales.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.mobilesales.dialog.SelectionDialog;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The route of a day: the clients whose days of the week (T_CLIENT.N_DAYS_OF_WEEK) hold the chosen day
 * (or all clients), with the addresses of the client picked.
 * With extra "select_mode" the address picked goes back to the caller (RESULT_OK, bundles "address" and "parent");
 * "first_only" takes the client's first address without asking. Otherwise a new document is made for the address.
 * Extra "timeInMillis" chooses the day (today by default).
 */
public class RouteView extends ActivityBack {

    private static final int SORT_CLIENTS = 1;
    private final ArrayList<Tables.O_CLIENT> clientArray = new ArrayList<>();
    private final ArrayList<Tables.O_CLIENT> clientSQLArray = new ArrayList<>();
    private final ArrayList<Tables.O_BASE_INFO_TYPE> dayArray = new ArrayList<>();
    private LwAdapter lwAdapter;
    private boolean selectMode, firstOnly;
    private long routeDate;
    private int dayOfWeek;
    private String mFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_view);

        selectMode = getIntent().getBooleanExtra("select_mode", false);
        firstOnly = getIntent().getBooleanExtra("first_only", false);
        routeDate = getIntent().getLongExtra("timeInMillis", System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(routeDate);
        // 1 is Monday ... 7 is Sunday, as in N_DAYS_OF_WEEK; 0 means every client
        dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

        ((TextView) findViewById(R.id.title)).setText(selectMode ? R.string.text_select_client : R.string.button_route);

        int[] days = {R.string.text_all, R.string.text_day_monday, R.string.text_day_tuesday, R.string.text_day_wednesday,
                R.string.text_day_thursday, R.string.text_day_friday, R.string.text_day_saturday, R.string.text_day_sunday};
        for (int i = 0; i < days.length; i++) {
            Tables.O_BASE_INFO_TYPE day = new Tables.O_BASE_INFO_TYPE();
            day.N_ID = String.valueOf(i);
            day.N_NAME = Global.getResourceString(days[i]);
            dayArray.add(day);
        }
        Spinner daySpinner = findViewById(R.id.day_spinner);
        daySpinner.setAdapter(new ItemSpinnerAdapter(this, dayArray));
        daySpinner.setSelection(dayOfWeek);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != dayOfWeek) {
                    dayOfWeek = position;
                    fillClients();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new SimpleTextWatcher<EditText>(search) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                mFilter = s.toString().toLowerCase();
                filterClients();
            }
        });

        ListView lw = findViewById(R.id.list_view);
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        lwAdapter = new LwAdapter(this, clientArray);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener((parent, view, position, id) -> onClientSelected(clientArray.get(position)));

        fillClients();
    }

    /** The sort button: the order of the clients of the day shown (none for every client). */
    public void onClickButtonSort(View view) {
        if (dayOfWeek > 0)
            startActivityForResult(new Intent(this, SortClientView.class).putExtra("dayOfWeek", dayOfWeek), SORT_CLIENTS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SORT_CLIENTS)
            fillClients();
    }

    private void fillClients() {
        DataBaseHelper.getInstance().get_CLIENTS_FOR_DAY_OF_WEEK(dayOfWeek, clientSQLArray, routeDate, null);
        filterClients();
    }

    private void filterClients() {
        clientArray.clear();
        for (Tables.O_CLIENT client : clientSQLArray) {
            if (Global.isEmpty(mFilter) || (client.N_NAME != null && client.N_NAME.toLowerCase().contains(mFilter)))
                clientArray.add(client);
        }
        lwAdapter.notifyDataSetChanged();
    }

    private void onClientSelected(final Tables.O_CLIENT client) {
        ArrayList<Tables.O_ADDRESS> addresses = new ArrayList<>();
        DataBaseHelper.getInstance().get_ALL_ADDRESSES(dayOfWeek, addresses, client.N_PARENTID, routeDate);
        if (addresses.isEmpty())
            DataBaseHelper.getInstance().get_ALL_ADDRESSES(0, addresses, client.N_PARENTID, routeDate);
        if (addresses.isEmpty()) {
            Global.showToast(R.string.text_address_empty);
            return;
        }
        if (addresses.size() == 1 || firstOnly) {
            onAddressSelected(addresses.get(0), client);
            return;
        }
        ArrayList<Tables.O_BASE_INFO_TYPE> items = new ArrayList<>();
        for (Tables.O_ADDRESS address : addresses)
            items.add(new Tables.O_BASE_INFO_TYPE(address, Global.isEmpty(address.N_ADDRESS) ? address.N_NAME : address.N_ADDRESS,
                    address.N_OBJECT, R.drawable.ic_search_client));
        ListDialog<Tables.O_BASE_INFO_TYPE> dialog = new ListDialog<>(this, items, 2, false);
        dialog.setOnListItemSelectListener(item -> onAddressSelected((Tables.O_ADDRESS) ((Tables.O_BASE_INFO_TYPE) item).N_OBJECT, client));
        dialog.show();
    }

    private void onAddressSelected(final Tables.O_ADDRESS address, final Tables.O_CLIENT parent) {
        if (selectMode) {
            Intent intent = new Intent();
            intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
            intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(parent));
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        ArrayList<Tables.O_BASE_INFO_TYPE> actions = new ArrayList<>();
        actions.add(new Tables.O_BASE_INFO_TYPE(address, 0, Global.getResourceString(R.string.action_order), R.drawable.ic_order_select));
        actions.add(new Tables.O_BASE_INFO_TYPE(address, 2, Global.getResourceString(R.string.action_return), R.drawable.ic_return_select));
        actions.add(new Tables.O_BASE_INFO_TYPE(address, 3, Global.getResourceString(R.string.action_storecheck), R.drawable.ic_storecheck_select));
        actions.add(new Tables.O_BASE_INFO_TYPE(address, 1, Global.getResourceString(R.string.action_cash_order), R.drawable.ic_cash_order_select));
        actions.add(new Tables.O_BASE_INFO_TYPE(address, 4, Global.getResourceString(R.string.action_question), R.drawable.ic_question_select));
        SelectionDialog dialog = new SelectionDialog(this, actions);
        dialog.setOnItemSelectListener(item -> newDocument(RouteView.this, item.N_ACTION, address, parent));
        dialog.show();
    }

    /**
     * Opens the editor of a new document of the given type (codes of DataBaseHelper.get_ORDERS_PER_DAY)
     * for the address, with the extras the editor reads.
     */
    public static void newDocument(final Activity activity, int documentType, Tables.O_ADDRESS address, Tables.O_CLIENT parent) {
        Intent intent;
        switch (documentType) {
            case 0:
                intent = new Intent(activity, OrderView.class);
                break;
            case 2:
                intent = new Intent(activity, ReturnView.class);
                break;
            case 3:
                intent = new Intent(activity, StorecheckView.class);
                break;
            case 13:
                intent = new Intent(activity, PurchaseView.class);
                break;
            case 1:
                intent = new Intent(activity, CashOrderView.class);
                break;
            case 14:
                intent = new Intent(activity, CashWarrantView.class);
                break;
            case 4:
                ArrayList<Tables.O_QUESTION_TITLE> questions = new ArrayList<>();
                DataBaseHelper.getInstance().get_CURRENT_QUESTION_ARRAY(questions);
                if (questions.isEmpty()) {
                    Global.showToast(R.string.text_no_content);
                    return;
                }
                for (Tables.O_QUESTION_TITLE title : questions) {
                    title.N_ADDRESS = address.N_ADDRESS;
                    title.N_PARENTNAME = parent.N_NAME;
                    title.N_CLIENTID = address.N_ID;
                }
                if (questions.size() == 1) {
                    activity.startActivity(new Intent(activity, QuestionView.class)
                            .putExtra("title", DataBaseHelper.getInstance().classToBungle(questions.get(0))));
                } else {
                    ListDialog<Tables.O_QUESTION_TITLE> dialog = new ListDialog<>(activity, questions, 2, false);
                    dialog.setImageResourceId(R.drawable.ic_questions_black);
                    dialog.setOnListItemSelectListener(item -> activity.startActivity(new Intent(activity, QuestionView.class)
                            .putExtra("title", DataBaseHelper.getInstance().classToBungle(item))));
                    dialog.show();
                }
                return;
            default:
                return;
        }
        if (documentType != 1 && documentType != 14)
            intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
        intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(parent));
        if (Global.testPROVIDERS(activity))
            activity.startActivity(intent);
    }

    private static class LwAdapter extends ArrayAdapter<Tables.O_CLIENT> {

        public LwAdapter(Context context, ArrayList<Tables.O_CLIENT> clients) {
            super(context, 0, clients);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null)
                v = View.inflate(getContext(), R.layout.route_view_list_item, null);
            Tables.O_CLIENT client = getItem(position);
            ((TextView) v.findViewById(R.id.client_name)).setText(client.N_NAME);
            ((TextView) v.findViewById(R.id.text_description)).setText(Global.isEmpty(client.N_GROUP_NAME) ? "" : client.N_GROUP_NAME);
            TextView sum = v.findViewById(R.id.documents_list_bottomtext1);
            sum.setText(client.N_ORDER_COUNT > 0 ? client.N_ORDER_COUNT + " / " + Global.currency(client.N_ORDER_SUM) : "");
            TextView debt = v.findViewById(R.id.documents_list_bottomtext2);
            debt.setText(client.N_SUM != 0 ? Global.currency(client.N_SUM) : "");
            return v;
        }
    }
}
