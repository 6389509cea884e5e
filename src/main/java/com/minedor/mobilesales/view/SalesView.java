package com.minedor.mobilesales.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * Sales: the goods and groups ordered in a period with their number, sum and client count; a tap on a product
 * shows its clients. With "selected_client" (an O_ADDRESS bundle) in the intent only that client's orders count.
 */
public class SalesView extends ActivityBack {
    // client, logistic, client type, price: the filters of DataBaseHelper.destructSelect
    private final String[] mSelect = new String[4];
    private final ArrayList<Tables.O_NOMENCLATURE> mNomen = new ArrayList<>();
    private final ArrayList<Tables.O_CLIENT_NOMENCATURE> mClients = new ArrayList<>();
    private final ArrayList<Object> mRows = new ArrayList<>();
    private final HashSet<String> mOpened = new HashSet<>();
    private SalesAdapter mAdapter;
    private TextView mTotalView;
    private TextView mClientsView;
    private int mPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.button_sales));
        Bundle client = getIntent().getBundleExtra("selected_client");
        if (client != null)
            mSelect[0] = DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, client).N_ID;

        mTotalView = findViewById(R.id.total_sum);
        mClientsView = findViewById(R.id.total_clients);
        ListView listView = findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.text_view_empty));
        mAdapter = new SalesAdapter(this, mRows);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object row = mRows.get(position);
            if (row instanceof Tables.O_NOMENCLATURE && !((Tables.O_NOMENCLATURE) row).N_ISGROUP) {
                String nomenId = ((Tables.O_NOMENCLATURE) row).N_ID;
                if (!mOpened.remove(nomenId))
                    mOpened.add(nomenId);
                updateRows();
            }
        });

        String[] periods = {Global.getResourceString(R.string.text_today), Global.getResourceString(R.string.text_week),
                Global.getResourceString(R.string.text_month), Global.getResourceString(R.string.text_all)};
        Spinner periodSpinner = findViewById(R.id.group_spinner);
        periodSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, periods));
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mPeriod = position;
                updateData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateData();
    }

    private long periodStart() {
        Calendar calendar = Calendar.getInstance();
        switch (mPeriod) {
            case 0:
                return calendar.getTimeInMillis();
            case 1:
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                return calendar.getTimeInMillis();
            case 2:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTimeInMillis();
            default:
                return 0;
        }
    }

    private void updateData() {
        long begin = periodStart();
        long end = System.currentTimeMillis();
        DataBaseHelper db = DataBaseHelper.getInstance();
        db.get_SALES_VIEW_NOMENCLATURE(mNomen, begin, end, mSelect);
        Global.deleteEmptyGroup(mNomen);
        db.get_SALES_VIEW_CLIENT_NOMENCLAURE(mClients, begin, end, mSelect);
        float total = 0;
        for (Tables.O_NOMENCLATURE n : mNomen)
            if (!n.N_ISGROUP)
                total += n.N_SUM;
        mTotalView.setText(Global.sumFormat(total));
        mClientsView.setText(clientCount(db.get_DISTINCT_CLIENT_COUNT(begin, end, mSelect, null)));
        updateRows();
    }

    /** The goods and groups, each opened product followed by its clients. */
    private void updateRows() {
        mRows.clear();
        for (Tables.O_NOMENCLATURE n : mNomen) {
            mRows.add(n);
            if (mOpened.contains(n.N_ID))
                for (Tables.O_CLIENT_NOMENCATURE c : mClients)
                    if (n.N_ID.equals(c.N_NOMENID))
                        mRows.add(c);
        }
        mAdapter.notifyDataSetChanged();
    }

    private static String clientCount(int count) {
        return Global.getResourceString(R.string.text_client_count) + " " + count;
    }

    private static class SalesAdapter extends ArrayAdapter<Object> {

        SalesAdapter(Context context, List<Object> rows) {
            super(context, 0, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(getContext(), R.layout.sales_view_list_item, null);
            Object row = getItem(position);
            TextView name = convertView.findViewById(R.id.name_view);
            TextView address = convertView.findViewById(R.id.address_view);
            TextView number = convertView.findViewById(R.id.number_view);
            TextView sum = convertView.findViewById(R.id.sum_view);
            if (row instanceof Tables.O_NOMENCLATURE) {
                Tables.O_NOMENCLATURE n = (Tables.O_NOMENCLATURE) row;
                convertView.setBackgroundColor(n.N_ISGROUP ? Global.getOpenGroupColor() : Color.TRANSPARENT);
                name.setText(Global.getNomenName(n, Global.isCodeInTitle()));
                address.setText(clientCount(n.N_CLIENT_COUNT));
                number.setText(Global.intFormat(n.N_NUMBER));
                sum.setText(Global.sumFormat(n.N_SUM));
            } else {
                Tables.O_CLIENT_NOMENCATURE c = (Tables.O_CLIENT_NOMENCATURE) row;
                convertView.setBackgroundColor(Global.getOpenChildColor());
                name.setText(c.N_NAME);
                address.setText(c.N_ADDRESS);
                number.setText(Global.intFormat(c.N_NUMBER));
                sum.setText(Global.sumFormat(c.N_SUM));
            }
            return convertView;
        }
    }
}
