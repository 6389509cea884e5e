package com.minedor.mobilesales.view;

import android.content.Context;
import android.database.Cursor;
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
import java.util.List;

/**
 * Sales: the orders of a period summed by customer (count and sum), with the total.
 * With "selected_client" (an O_ADDRESS bundle) in the intent only that customer's orders are shown.
 */
public class SalesView extends ActivityBack {
    private static final String[] PERIODS = {"Today", "Week", "Month", "All"};

    private Tables.O_ADDRESS mSelectedClient;
    private final ArrayList<Tables.O_ADDRESS> mSales = new ArrayList<>();
    private SalesAdapter mAdapter;
    private TextView mTotalView;
    private int mPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.button_sales));
        if (getIntent().getExtras() != null)
            mSelectedClient = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, getIntent().getExtras().getBundle("selected_client"));

        mTotalView = findViewById(R.id.total_sum);
        ListView listView = findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.text_view_empty));
        mAdapter = new SalesAdapter(this, mSales);
        listView.setAdapter(mAdapter);

        Spinner periodSpinner = findViewById(R.id.group_spinner);
        periodSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, PERIODS));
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
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (mPeriod) {
            case 0:
                return calendar.getTimeInMillis();
            case 1:
                calendar.add(Calendar.DAY_OF_MONTH, -6);
                return calendar.getTimeInMillis();
            case 2:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                return calendar.getTimeInMillis();
            default:
                return 0;
        }
    }

    private void updateData() {
        mSales.clear();
        String where = " WHERE IFNULL(o.N_REMOVE_MARKER, 0) = 0 AND o.N_DATE >= " + periodStart();
        if (mSelectedClient != null && mSelectedClient.N_ID != null)
            where += " AND o.N_CLIENTID = " + DataBaseHelper.getInstance().quotesSQL(mSelectedClient.N_ID);
        Cursor cursor = DataBaseHelper.getInstance().execCursorQuery("SELECT o.N_CLIENTID, IFNULL(c.N_NAME, ''), IFNULL(c.N_ADDRESS, ''), COUNT(o.N_ID), SUM(o.N_SUM)" +
                " FROM T_ORDER_TITLE AS o LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + where +
                " GROUP BY o.N_CLIENTID ORDER BY SUM(o.N_SUM) DESC", false);
        float total = 0;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Tables.O_ADDRESS sale = new Tables.O_ADDRESS();
                sale.N_ID = cursor.getString(0);
                sale.N_NAME = cursor.getString(1);
                sale.N_ADDRESS = cursor.getString(2);
                sale.N_ORDER_COUNT = cursor.getInt(3);
                sale.N_ORDER_SUM = cursor.getFloat(4);
                total += sale.N_ORDER_SUM;
                mSales.add(sale);
            }
            cursor.close();
        }
        mAdapter.notifyDataSetChanged();
        mTotalView.setText(Global.sumFormat(total));
    }

    private static class SalesAdapter extends ArrayAdapter<Tables.O_ADDRESS> {

        SalesAdapter(Context context, List<Tables.O_ADDRESS> sales) {
            super(context, 0, sales);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(getContext(), R.layout.sales_view_list_item, null);
            Tables.O_ADDRESS sale = getItem(position);
            ((TextView) convertView.findViewById(R.id.name_view)).setText(sale.N_NAME);
            ((TextView) convertView.findViewById(R.id.address_view)).setText(sale.N_ADDRESS);
            ((TextView) convertView.findViewById(R.id.number_view)).setText(String.valueOf(sale.N_ORDER_COUNT));
            ((TextView) convertView.findViewById(R.id.sum_view)).setText(Global.sumFormat(sale.N_ORDER_SUM));
            return convertView;
        }
    }
}
