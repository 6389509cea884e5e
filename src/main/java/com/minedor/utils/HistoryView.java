/*
 * Shows one item's history for one client as a scrolling row of days, each day listing order,
 * storecheck, return and purchase quantities and prices. setData fills one SQL query with the two
 * ids, turns each result row into a DayItem, and records in four have* flags which kinds have any
 * positive quantity. The query work fills a local cache and the flags, and the step passed to
 * execute copies the cache into mMainArray, the list the adapter reads. constructContent inflates
 * the content once and later only refreshes it, and it sets the visibility of the view, the column
 * headers and the toggle button from the "history_enabled" preference. The flags are read both
 * there and in every row bind, so row columns and headers appear or disappear together.
 */
package com.minedor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Hidden until data arrives and the preference allows it, and laid out horizontally so the
 * inflated history content fills one row.
 */
public class HistoryView extends LinearLayout {
    private ArrayList<DayItem> mMainArray;
    /**
     * Each inner SELECT puts one kind of line into the same nine-column shape, with zeros in the
     * other kinds' columns, so the outer GROUP BY day can SUM quantities and MAX prices per day.
     * 'yyy' and 'xxx' are placeholders replaced in setData. The order join is INNER, while the
     * other three are LEFT, and for those lines day becomes NULL when the title does not match the
     * client, which the WHERE removes. UNION drops duplicate rows before grouping. The day text is
     * year-month-day-weekday with zero padding, so ORDER BY day is chronological.
     */
    private final String query = "SELECT " +
            "  day, " +
            " SUM(orderNumber) AS orderNumber, " +
            " SUM(storecheckNumber) AS storecheckNumber, " +
            "  SUM(returnNumber) AS returnNumber, " +
            "  SUM(purchaseNumber) AS purchaseNumber, MAX(orderPrice) AS orderPrice, MAX(storecheckPrice) AS storecheckPrice, MAX(returnPrice) AS returnPrice, MAX(purchasePrice) AS purchasePrice " +
            "FROM (" +
            "SELECT " +
            "  strftime('%Y-%m-%d-%w', tit.N_DATE / 1000, 'unixepoch', 'localtime') AS day, " +
            "  N_NOMENID AS nomenID, " +
            "  N_NUMBER AS orderNumber, " +
            " N_PRICE AS orderPrice, 0 AS storecheckPrice, 0 AS returnPrice, 0 AS purchasePrice, 0 AS storecheckNumber, " +
            " 0 AS returnNumber, " +
            " 0 AS purchaseNumber" +
            " FROM T_ORDER_TABLE AS tab INNER JOIN T_ORDER_TITLE AS tit ON tit.N_ID = tab.N_TITLEID AND tit.N_CLIENTID = 'yyy' " +
            " UNION " +
            " SELECT " +
            "  strftime('%Y-%m-%d-%w', tit.N_DATE / 1000, 'unixepoch', 'localtime') AS day, " +
            "  N_NOMENID AS nomenID, " +
            "  0 AS orderNumber, " +
            " 0 AS orderPrice, N_SHOWCASE_PRICE AS storecheckPrice, 0 AS returnPrice, 0 AS purchasePrice, N_BALANCE AS storecheckNumber, " +
            " 0 AS returnNumber, " +
            " 0 AS purchaseNumber" +
            " FROM T_STORECHECK_TABLE AS tab LEFT JOIN T_STORECHECK_TITLE AS tit ON tit.N_ID = tab.N_TITLEID AND tit.N_CLIENTID = 'yyy' " +
            " UNION " +
            " SELECT " +
            "  strftime('%Y-%m-%d-%w', tit.N_DATE / 1000, 'unixepoch', 'localtime') AS day, " +
            "  N_NOMENID AS nomenID, " +
            "  0 AS orderNumber, " +
            " 0 AS orderPrice, 0 AS storecheckPrice, 0 AS returnPrice, N_PRICE AS purchasePrice, 0 AS storecheckNumber, " +
            " 0 AS returnNumber, " +
            " N_NUMBER AS purchaseNumber " +
            "FROM T_PURCHASE_TABLE AS tab LEFT JOIN T_PURCHASE_TITLE AS tit ON tit.N_ID = tab.N_TITLEID AND tit.N_CLIENTID = 'yyy' " +
            " UNION " +
            " SELECT " +
            "  strftime('%Y-%m-%d-%w', tit.N_DATE / 1000, 'unixepoch', 'localtime') AS day, " +
            "  N_NOMENID AS nomenID, " +
            "  0 AS orderNumber, " +
            " 0 AS orderPrice, 0 AS storecheckPrice, N_PRICE AS returnPrice, 0 AS purchasePrice, 0 AS storecheckNumber, " +
            " N_NUMBER AS returnNumber, " +
            " 0 AS purchaseNumber" +
            " FROM T_RETURN_TABLE AS tab LEFT JOIN T_RETURN_TITLE AS tit ON tit.N_ID = tab.N_TITLEID AND tit.N_CLIENTID = 'yyy' " +
            ") " +
            " WHERE nomenID = 'xxx' AND day IS NOT NULL " +
            " GROUP BY day " +
            " ORDER BY day";
    private LinearLayout mHistoryContent;
    private RecyclerView mRecycledView;
    private RecycledAdapter mRecycledAdapter;
    private View mHistoryButton;
    private View mEmptyView;
    /**
     * Whether any loaded day has a positive quantity of that kind. All four are reset at the start
     * of each load.
     */
    private boolean haveOrder;
    private boolean havePurchase;
    private boolean haveStorecheck;
    private boolean haveReturn;
    private View orderHeader;
    private View purchaseHeader;
    private View returnHeader;
    private View storecheckHeader;

    public HistoryView(Context context) {
        super(context);
        init();
    }

    public HistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shared by both constructors. The view starts GONE and becomes visible only in
     * constructContent.
     */
    private void init() {
        mMainArray = new ArrayList<>();
        setOrientation(HORIZONTAL);
        setVisibility(View.GONE);
    }

    //Заполнение и настройка
    public void setData(String nomenID, String clientID, float factor, View historyButton) {
        // When history is globally off the button loses its background and nothing is queried, so
        // the view stays GONE.
        if (!Global.isHistoryViewEnabled()) {
            historyButton.setBackgroundResource(0);
            return;
        }
        // Filled by the query step and handed to the result step, so mMainArray is replaced only
        // in one place.
        final ArrayList<DayItem> cache = new ArrayList<>();
        mHistoryButton = historyButton;
        // The first Runnable does the database work. The one passed to execute below applies its
        // results to the views.
        QueryExecutor queryExecutor = new QueryExecutor(this, new Runnable() {
            @Override
            public void run() {
                // Reset so that flags from an earlier call to setData for another item do not
                // carry over.
                haveOrder = false;
                havePurchase = false;
                haveStorecheck = false;
                haveReturn = false;
                // ids are inserted as SQL string literals, so quotes are doubled
                Cursor cursor = DataBaseHelper.getInstance().execCursorQuery(query.replace("yyy", clientID.replace("'", "''")).replace("xxx", nomenID.replace("'", "''")), false);
                // A null cursor leaves the cache empty, which the result step treats like a day
                // with no rows: the view is hidden.
                if (cursor != null) {
                    Calendar calendar = Calendar.getInstance();
                    // Formats follow the device locale, giving short weekday and month names.
                    Format weekFormat = new SimpleDateFormat("EE", Locale.getDefault());
                    Format monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                    DayItem dayItem;
                    String[] ymdw;
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        dayItem = new DayItem();
                        // The day text splits into four parts. Only the first three are used,
                        // because the weekday is taken again from the calendar.
                        ymdw = cursor.getString(0).split("-");
                        calendar.set(Calendar.YEAR, Global.parseInt(ymdw[0]));
                        // Calendar months are zero-based, so a month part of "03" becomes index 2.
                        // The time of day is left from getInstance and does not affect the day,
                        // weekday or month shown.
                        calendar.set(Calendar.MONTH, Global.parseInt(ymdw[1]) - 1);
                        calendar.set(Calendar.DAY_OF_MONTH, Global.parseInt(ymdw[2]));
                        dayItem.day = calendar.get(Calendar.DAY_OF_MONTH);
                        dayItem.week = weekFormat.format(calendar.getTimeInMillis());
                        // Some locales put a dot after short month names. It is removed here.
                        dayItem.month = monthFormat.format(calendar.getTimeInMillis()).replace(".", "");
                        // Quantities are divided by factor to convert units, for example a summed
                        // 24 with factor 12 shows as 2. Prices are not divided. A factor of zero
                        // gives Infinity or NaN rather than an exception.
                        dayItem.orderNumber = cursor.getFloat(1) / factor;
                        dayItem.storecheckNumber = cursor.getFloat(2) / factor;
                        dayItem.returnNumber = cursor.getFloat(3) / factor;
                        dayItem.purchaseNumber = cursor.getFloat(4) / factor;
                        // These are the largest price of that kind seen on the day, not a total.
                        dayItem.orderPrice = cursor.getFloat(5);
                        dayItem.storecheckPrice = cursor.getFloat(6);
                        dayItem.returnPrice = cursor.getFloat(7);
                        dayItem.purchasePrice = cursor.getFloat(8);
                        // Each flag latches: once a day has a positive quantity it stays true for
                        // the rest of the loop. Zero or negative quantities never set it.
                        if (!haveReturn) {
                            haveReturn = dayItem.returnNumber > 0;
                        }
                        if (!haveOrder) {
                            haveOrder = dayItem.orderNumber > 0;
                        }
                        if (!haveStorecheck) {
                            haveStorecheck = dayItem.storecheckNumber > 0;
                        }
                        if (!havePurchase) {
                            havePurchase = dayItem.purchaseNumber > 0;
                        }
                        cache.add(dayItem);
                    }
                }
            }
        });
        // The result step runs after the query step and is the only place mMainArray and the
        // button listener change.
        queryExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMainArray.clear();
                mMainArray.addAll(cache);
                // With no rows the view is hidden and the button loses both its background and its
                // click handler.
                if (mMainArray.size() > 0) {
                    if (isHistoryEnabled()) {
                        constructContent();
                    } else {
                        // History is off here, so the button gets the header shape while the
                        // content stays uninflated.
                        mHistoryButton.setBackgroundResource(isHistoryEnabled() ? R.drawable.shape_funk_no_padding : R.drawable.shape_header_no_padding);
                    }
                    // Clicking flips the stored preference and rebuilds the content, which
                    // inflates it on the first click if history was off at load time.
                    mHistoryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setHistoryEnabled(!isHistoryEnabled());
                            constructContent();
                        }
                    });
                } else {
                    setVisibility(View.GONE);
                    mHistoryButton.setBackgroundResource(0);
                    mHistoryButton.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Stored in the shared preferences and defaulting to true, so the choice applies to every
     * HistoryView that reads it.
     */
    private boolean isHistoryEnabled() {
        return Global.preferences.getBoolean("history_enabled", true);
    }

    /**
     * apply writes asynchronously, but the in-memory value changes at once, so the following
     * constructContent already sees the new state.
     */
    private void setHistoryEnabled(boolean enabled) {
        SharedPreferences.Editor editor = Global.preferences.edit();
        editor.putBoolean("history_enabled", enabled);
        editor.apply();
    }

    private void constructContent() {
        // First call: inflate and wire everything. Later calls only tell the adapter that
        // mMainArray changed.
        if (mHistoryContent == null) {
            mHistoryContent = (LinearLayout) View.inflate(getContext(), R.layout.history_view, null);
            mHistoryContent.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(mHistoryContent);
            mRecycledView = mHistoryContent.findViewById(R.id.recycled_view);
            // This lookup and the header lookups search this view's tree, so they only work after
            // addView has attached mHistoryContent.
            mEmptyView = findViewById(R.id.text_view_empty);
            mRecycledAdapter = new RecycledAdapter();
            // The layout manager is cast to LinearLayoutManager in the next step, so the inflated
            // RecyclerView must already have one. stackFromEnd keeps the last, newest day at the
            // visible end.
            mRecycledView.setAdapter(mRecycledAdapter);
            ((LinearLayoutManager) mRecycledView.getLayoutManager()).setStackFromEnd(true);
            orderHeader = findViewById(R.id.order_view_header);
            returnHeader = findViewById(R.id.return_view_header);
            storecheckHeader = findViewById(R.id.storecheck_view_header);
            purchaseHeader = findViewById(R.id.purchase_view_header);
        } else {
            mRecycledAdapter.notifyDataSetChanged();
        }
        // Runs on every call, so toggling the preference shows or hides the whole view and
        // switches the button shape.
        setVisibility(isHistoryEnabled() ? View.VISIBLE : View.GONE);
        mHistoryButton.setBackgroundResource(isHistoryEnabled() ? R.drawable.shape_funk_no_padding : R.drawable.shape_header_no_padding);
        mEmptyView.setVisibility(mMainArray.size() > 0 ? View.GONE : View.VISIBLE);
        // Headers follow the same flags as each row's quantity holders, so a kind with no positive
        // quantity loses both its header and its column.
        orderHeader.setVisibility(haveOrder ? View.VISIBLE : View.GONE);
        returnHeader.setVisibility(haveReturn ? View.VISIBLE : View.GONE);
        storecheckHeader.setVisibility(haveStorecheck ? View.VISIBLE : View.GONE);
        purchaseHeader.setVisibility(havePurchase ? View.VISIBLE : View.GONE);
        // Scrolling is posted with a short delay so it runs after the adapter change is laid out,
        // moving to the newest day.
        mRecycledView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecycledView.smoothScrollToPosition(mMainArray.size());
            }
        }, 10);
    }

    /**
     * One grouped result row: quantities already divided by factor, prices as read, and the day of
     * month with localized weekday and month names.
     */
    private static class DayItem {
        public float orderNumber;
        public float purchaseNumber;
        public float storecheckNumber;
        public float returnNumber;
        public float orderPrice;
        public float storecheckPrice;
        public float returnPrice;
        public float purchasePrice;
        public int day;
        public String week;
        public String month;
    }

    /**
     * Binds mMainArray by position and reads the have* flags, so it must be notified after
     * mMainArray is replaced.
     */
    private class RecycledAdapter extends RecyclerView.Adapter<ViewHolder> {
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.history_view_line, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DayItem dayItem = mMainArray.get(position);
            holder.dateView.setText(dayItem.day + "");
            holder.weekView.setText(dayItem.week);
            holder.monthView.setText(dayItem.month);
            // A zero quantity shows as blank text rather than "0". Any other value goes through
            // Global.intFormat.
            holder.orderNumberView.setText(dayItem.orderNumber == 0 ? "" : Global.intFormat(dayItem.orderNumber));
            holder.storecheckNumberView.setText(dayItem.storecheckNumber == 0 ? "" : Global.intFormat(dayItem.storecheckNumber));
            holder.returnNumberView.setText(dayItem.returnNumber == 0 ? "" : Global.intFormat(dayItem.returnNumber));
            holder.purchaseNumberView.setText(dayItem.purchaseNumber == 0 ? "" : Global.intFormat(dayItem.purchaseNumber));
            // Both branches set visibility because recycled holders keep the state of the row they
            // showed before.
            if (dayItem.orderPrice == 0) {
                holder.orderPriceView.setVisibility(View.GONE);
            } else {
                holder.orderPriceView.setVisibility(View.VISIBLE);
                holder.orderPriceView.setText(Global.sumFormat(dayItem.orderPrice));
            }
            if (dayItem.storecheckPrice == 0) {
                holder.storecheckPriceView.setVisibility(View.GONE);
            } else {
                holder.storecheckPriceView.setVisibility(View.VISIBLE);
                holder.storecheckPriceView.setText(Global.sumFormat(dayItem.storecheckPrice));
            }
            if (dayItem.returnPrice == 0) {
                holder.returnPriceView.setVisibility(View.GONE);
            } else {
                holder.returnPriceView.setVisibility(View.VISIBLE);
                holder.returnPriceView.setText(Global.sumFormat(dayItem.returnPrice));
            }
            if (dayItem.purchasePrice == 0) {
                holder.purchasePriceView.setVisibility(View.GONE);
            } else {
                holder.purchasePriceView.setVisibility(View.VISIBLE);
                holder.purchasePriceView.setText(Global.sumFormat(dayItem.purchasePrice));
            }
            // Column holders follow the item-wide flags, not this day's values, so every row keeps
            // the same columns as the headers.
            holder.orderNumberHolder.setVisibility(haveOrder ? View.VISIBLE : View.GONE);
            holder.storecheckNumberHolder.setVisibility(haveStorecheck ? View.VISIBLE : View.GONE);
            holder.returnNumberHolder.setVisibility(haveReturn ? View.VISIBLE : View.GONE);
            holder.purchaseNumberHolder.setVisibility(havePurchase ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mMainArray.size();
        }

    }

    /**
     * Looks up each cell of a history row once when the holder is created, so binds only set text
     * and visibility.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView weekView;
        public TextView monthView;
        public TextView orderNumberView;
        public TextView storecheckNumberView;
        public TextView returnNumberView;
        public TextView purchaseNumberView;
        public LinearLayout orderNumberHolder;
        public LinearLayout storecheckNumberHolder;
        public LinearLayout returnNumberHolder;
        public LinearLayout purchaseNumberHolder;
        public TextView orderPriceView;
        public TextView storecheckPriceView;
        public TextView returnPriceView;
        public TextView purchasePriceView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date_view);
            weekView = itemView.findViewById(R.id.week_view);
            monthView = itemView.findViewById(R.id.month_view);
            orderNumberView = itemView.findViewById(R.id.order_number_view);
            storecheckNumberView = itemView.findViewById(R.id.storecheck_number_view);
            returnNumberView = itemView.findViewById(R.id.return_number_view);
            purchaseNumberView = itemView.findViewById(R.id.purchase_number_view);
            orderNumberHolder = itemView.findViewById(R.id.order_number_holder);
            storecheckNumberHolder = itemView.findViewById(R.id.storecheck_number_holder);
            returnNumberHolder = itemView.findViewById(R.id.return_number_holder);
            purchaseNumberHolder = itemView.findViewById(R.id.purchase_number_holder);
            orderPriceView = itemView.findViewById(R.id.order_price_view);
            storecheckPriceView = itemView.findViewById(R.id.storecheck_price_view);
            returnPriceView = itemView.findViewById(R.id.return_price_view);
            purchasePriceView = itemView.findViewById(R.id.purchase_price_view);
        }
    }
}
