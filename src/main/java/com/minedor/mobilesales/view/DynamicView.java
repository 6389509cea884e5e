/*
 * Shows sales dynamics per nomenclature item over four weeks as a table, a line plot and a filter
 * tab, with two value sets per item (N_WEEKn and N_WEEKnO). UpdateSQLArray loads rows on a
 * background thread using the filters from constructSelect. It fills each group row with the
 * totals of its leaf descendants through getSumForGroup, then replaces nomenSQLArray on the UI
 * thread. updateNomenArray narrows that list by the chosen assortment into nomenArray, which backs
 * LwAdapter, and updatePlot sums the same filtered leaves for the graph. Search, hierarchy and
 * barcode pickers return through onActivityResult, which scrolls the list to the matching row of
 * nomenArray.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.ItemSpinnerMultySelect;
import com.minedor.utils.PopupWait;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DynamicView extends ActivityBack {
    /**
     * Request code for the hierarchy picker, shared by onClickSelectorHierachly and the matching
     * branch of onActivityResult.
     */
    private final static int VIEW_HIERACLY = 51523875;
    /**
     * Full result of the last load, with group totals already filled in; it is replaced only in
     * onPostExecute.
     */
    private final ArrayList<Tables.O_WEEK_NOMENCLATURE> nomenSQLArray = new ArrayList<>();
    /**
     * Subset of nomenSQLArray for the chosen assortment. The adapter holds this same list object,
     * so it is cleared and refilled in place rather than reassigned, and every position used in
     * onActivityResult indexes into it.
     */
    private final ArrayList<Tables.O_WEEK_NOMENCLATURE> nomenArray = new ArrayList<>();
    private Spinner assortmentSpinner;
    private TabHost tabHost;
    private ListView lw;
    /**
     * Scratch accumulators written by getSumForGroup. Each group in doInBackground zeroes them
     * before the call and reads them after, so they carry no meaning between groups.
     */
    private int groupWeek1;
    private int groupWeek2;
    private int groupWeek3;
    private int groupWeek4;
    private int groupWeek1o;
    private int groupWeek2o;
    private int groupWeek3o;
    private int groupWeek4o;
    private XYPlot plot;
    private LwAdapter lwAdapter;
    private PopupWait pw;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute; it is passed to
     * Global.executeAsyncTask with each new load.
     */
    private boolean updaterRunning;
    private Spinner customerCategory = null;
    private Spinner customerPrice = null;

    private Spinner customerLogistic;
    private ItemSpinnerMultySelect<Tables.O_LOGISTIC> customersLogisticAdapter;
    private TextView customerView;
    private ItemSpinnerMultySelect<Tables.T_PRICE_NAME> customersPriceAdapter;
    private ItemSpinnerMultySelect<Tables.O_CLIENTTYPE> customersCategoryAdapter;
    /**
     * An N_ID of "ALL" means no customer filter; constructSelect turns it into null.
     */
    private Tables.O_ADDRESS selectedAddress = new Tables.O_ADDRESS();

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.dynamic_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_dynamic));
        pw = new PopupWait(View.inflate(this, R.layout.pw_wait_window, null));

        assortmentSpinner = findViewById(R.id.view_assortment_spinner);
        ArrayList<Tables.T_ASSORTMENT> ta = new ArrayList<>();
        DataBaseHelper.getInstance().get_ASSORTMENT(ta);
        // Placeholder first item with N_ID "NULL". updateNomenArray treats that id as keep every
        // row, so position 0 means all assortment groups and the spinner is never empty.
        Tables.T_ASSORTMENT ntmp = new Tables.T_ASSORTMENT();
        ntmp.N_ID = "NULL";
        ntmp.N_NAME = Global.getResourceString(R.string.node_name_all_group);
        ta.add(0, ntmp);
        ItemSpinnerAdapter assortmentAdapter = new ItemSpinnerAdapter(this, ta);
        assortmentSpinner.setAdapter(assortmentAdapter);

        customerView = findViewById(R.id.customers);
        customerCategory = findViewById(R.id.customers_category);
        customerLogistic = findViewById(R.id.customers_logistic);
        customerPrice = findViewById(R.id.customers_price);

        tabHost = findViewById(android.R.id.tabhost);
        tabHost.setup();
        View tab1View = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
        tab1View.findViewById(R.id.image_view).setVisibility(View.GONE);
        TabHost.TabSpec tab1Spec = tabHost.newTabSpec("SalesTable");
        tab1Spec.setContent(R.id.tab1);
        TextView tab1View_title = (TextView) tab1View.findViewById(R.id.text_view);
        tab1View_title.setText(Global.getResourceString(R.string.text_sales));
        tab1Spec.setIndicator(tab1View);
        tabHost.addTab(tab1Spec);

        View tab2View = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
        tab2View.findViewById(R.id.image_view).setVisibility(View.GONE);
        TabHost.TabSpec tab2Spec = tabHost.newTabSpec("SalesGraph");
        tab2Spec.setContent(R.id.tab2);
        TextView tab2View_title = (TextView) tab2View.findViewById(R.id.text_view);
        tab2View_title.setText(Global.getResourceString(R.string.text_graph));
        tab2Spec.setIndicator(tab2View);
        tabHost.addTab(tab2Spec);

        View tab3View = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
        tab3View.findViewById(R.id.image_view).setVisibility(View.GONE);
        TabHost.TabSpec tab3Spec = tabHost.newTabSpec("SalesSelection");
        tab3Spec.setContent(R.id.tab3);
        TextView tab3View_title = (TextView) tab3View.findViewById(R.id.text_view);
        tab3View_title.setText(Global.getResourceString(R.string.text_selection));
        tab3Spec.setIndicator(tab3View);
        tabHost.addTab(tab3Spec);

        tabHost.setOnTabChangedListener(new OnTabChange());
        Global.setTabColor(tabHost);

        final ArrayList<Tables.T_PRICE_NAME> priceList = new ArrayList<>();
        final ArrayList<Tables.O_CLIENTTYPE> categoryList = new ArrayList<>();
        final ArrayList<Tables.O_LOGISTIC> logisticList = new ArrayList<>();
        DataBaseHelper.getInstance().get_LOGISTIC(logisticList);
        // Each filter list gets an "ALL" entry at position 0; constructSelect maps a selection of
        // "ALL" to null, and onClickClearSelect resets the spinners to this position.
        logisticList.add(0, new Tables.O_LOGISTIC("ALL", Global.getResourceString(R.string.text_all)));
        DataBaseHelper.getInstance().get_CLIENTTYPE(categoryList);
        categoryList.add(0, new Tables.O_CLIENTTYPE("ALL", Global.getResourceString(R.string.text_all)));
        DataBaseHelper.getInstance().get_PRICE_NAME(priceList);
        priceList.add(0, new Tables.T_PRICE_NAME("ALL", Global.getResourceString(R.string.text_all)));

        Bundle bundle;
        // When started with a "selected_client" bundle, the screen starts filtered to that
        // customer. Otherwise it uses the "ALL" sentinel with an empty address, so the label reads
        // just the localized all text.
        if (getIntent().getExtras() != null) {
            bundle = getIntent().getExtras().getBundle("selected_client");
            selectedAddress = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle);
            Global.showToast(selectedAddress.N_NAME);
        } else {
            selectedAddress.N_ID = "ALL";
            selectedAddress.N_NAME = Global.getResourceString(R.string.text_all);
            selectedAddress.N_ADDRESS = "";
        }
        customerView.setText(String.format("%s%s", selectedAddress.N_NAME, selectedAddress.N_ADDRESS));

        customersLogisticAdapter = new ItemSpinnerMultySelect<>(this, android.R.layout.simple_dropdown_item_1line, logisticList, Tables.O_LOGISTIC.class);
        customerLogistic.setAdapter(customersLogisticAdapter);

        customersCategoryAdapter = new ItemSpinnerMultySelect<>(this, android.R.layout.simple_dropdown_item_1line, categoryList, Tables.O_CLIENTTYPE.class);
        customerCategory.setAdapter(customersCategoryAdapter);

        customersPriceAdapter = new ItemSpinnerMultySelect<>(this, android.R.layout.simple_dropdown_item_1line, priceList, Tables.T_PRICE_NAME.class);
        customerPrice.setAdapter(customersPriceAdapter);

        plot = findViewById(R.id.XYPlot);
        plot.setDomainLabel(Global.getResourceString(R.string.text_week));
        plot.setRangeLabel(Global.getResourceString(R.string.name_number));
        plot.setRangeValueFormat(new DecimalFormat("0"));
        plot.getGraphWidget().setPaddingRight(20);
        plot.getGraphWidget().setPaddingTop(10);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plot.setTitle("");
        // Initial range step; updatePlot replaces it whenever the largest total is at least 10.
        plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, 100);
        // Four domain subdivisions, matching the four x values 1 to 4 that updatePlot plots.
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 4);
        plot.setDomainValueFormat(new Format() {
            private static final long serialVersionUID = 1L;

            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                if (object != null) {
                    // Labels run backwards: x=1 gets text_week4 and x=4 gets text_week1, because
                    // updatePlot places the N_WEEK4 total at x=1 and the N_WEEK1 total at x=4. Any
                    // other rounded value gets an empty label.
                    int index = Math.round(((Number) object).floatValue());
                    if (index == 1) {
                        return new StringBuffer(Global.getResourceString(R.string.text_week4));
                    }
                    if (index == 2) {
                        return new StringBuffer(Global.getResourceString(R.string.text_week3));
                    }
                    if (index == 3) {
                        return new StringBuffer(Global.getResourceString(R.string.text_week2));
                    }
                    if (index == 4) {
                        return new StringBuffer(Global.getResourceString(R.string.text_week1));
                    }
                }
                return new StringBuffer();
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // Only formatting is used for axis labels, so parsing returns null.
                return null;
            }
        });
        plot.setTicksPerRangeLabel(3);

        // Opens RouteView in select mode; the picked address comes back under request code 773 and
        // is handled in onActivityResult.
        customerView.setOnClickListener(v -> {
            Intent intent = new Intent(this, RouteView.class);
            intent.putExtra("select_mode", true);
            startActivityForResult(intent, 773);
        });

        lw = findViewById(R.id.view_list);
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        lwAdapter = new LwAdapter(this, nomenArray);
        lw.setAdapter(lwAdapter);

        // Posted to the list view's message queue, so the assortment listener is attached and the
        // first load is started after onCreate has returned.
        lw.post(() -> {
            assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange());
            Global.executeAsyncTask(new UpdateSQLArray(), updaterRunning);
        });
    }

    private void updateNomenArray() {
        // Relies on the spinner always having a selected item, which the "NULL" placeholder at
        // position 0 provides.
        String selectedAssortment = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
        nomenArray.clear();
        for (Tables.O_WEEK_NOMENCLATURE n : nomenSQLArray) {
            // Example: with an assortment whose N_ID is "A5" selected, only rows whose
            // N_ASSORTMENTID is "A5" are kept, group rows included only if they carry that id too.
            if (selectedAssortment.equals("NULL") || selectedAssortment.equals(n.N_ASSORTMENTID)) {
                nomenArray.add(n);
            }
        }
        // The adapter wraps nomenArray itself, so notifying is enough to redraw the table.
        lwAdapter.notifyDataSetChanged();
    }

    private void updatePlot() {
        // Both series share the x values 1 to 4; the same array backs xDomain and yDomain.
        Number[] domainLabels = {1, 2, 3, 4};
        List<Number> xDomain = Arrays.asList(domainLabels);
        List<Number> yDomain = Arrays.asList(domainLabels);
        int mVal = 0;

        int day1 = 0;
        int day2 = 0;
        int day3 = 0;
        int day4 = 0;
        int day1o = 0;
        int day2o = 0;
        int day3o = 0;
        int day4o = 0;

        for (Tables.O_WEEK_NOMENCLATURE od : nomenArray) {
            // Group rows already hold the totals of their leaves, so only leaf rows are added;
            // counting groups too would inflate the sums.
            if (od.N_ISGROUP) {
                continue;
            }
            day1 += od.N_WEEK1;
            day2 += od.N_WEEK2;
            day3 += od.N_WEEK3;
            day4 += od.N_WEEK4;

            day1o += od.N_WEEK1O;
            day2o += od.N_WEEK2O;
            day3o += od.N_WEEK3O;
            day4o += od.N_WEEK4O;
            // mVal ends as the largest running value seen across all eight sums, and it sets the y
            // scale below.
            mVal = Math.max(day4o, Math.max(day3o, Math.max(day2o, Math.max(day1o, Math.max(day4, Math.max(day3, Math.max(day2, Math.max(day1, mVal))))))));
        }
        // Reversed so that the N_WEEK4 total sits at x=1, matching the reversed domain labels set
        // in onCreate.
        List<Number> yRange = Arrays.asList(day4, day3, day2, day1);
        List<Number> yRangeO = Arrays.asList(day4o, day3o, day2o, day1o);

        SimpleXYSeries series1 = new SimpleXYSeries(xDomain, yRange, Global.getResourceString(R.string.text_sales));
        SimpleXYSeries series2 = new SimpleXYSeries(yDomain, yRangeO, Global.getResourceString(R.string.button_balance));

        // Leaves 50% headroom above the highest total. Example: mVal 80 gives an upper bound of
        // 120 and a step of 8. For mVal below 10, integer division gives 0, so the previous step
        // is kept.
        plot.setRangeUpperBoundary(mVal * 1.5, BoundaryMode.FIXED);
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        if (mVal / 10 > 0) {
            plot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, mVal / 10);
        }

        plot.getGraphWidget().setGridPaddingLeft(30);
        plot.getGraphWidget().setGridPaddingRight(30);

        // Old series are removed before the new pair is added, so repeated refreshes do not stack
        // lines.
        plot.clear();
        plot.redraw();
        plot.addSeries(series1, new LineAndPointFormatter(Color.WHITE, Color.BLUE, Color.argb(100, 0, 255, 0), new PointLabelFormatter(Color.BLACK)));
        plot.addSeries(series2, new LineAndPointFormatter(Color.WHITE, Color.MAGENTA, Color.argb(100, 0, 0, 255), new PointLabelFormatter(Color.BLACK)));
    }

    /**
     * Adds the week values of every leaf below od, at any depth, into the groupWeek fields. Nested
     * groups are descended into rather than counted, so a group's own stored totals never enter
     * the sum. The caller must zero the fields first. Each nested group adds another full pass
     * over the list.
     */
    private void getSumForGroup(Tables.O_WEEK_NOMENCLATURE od, ArrayList<Tables.O_WEEK_NOMENCLATURE> nomen) {
        for (Tables.O_WEEK_NOMENCLATURE n : nomen) {
            // Rows with a null parent never match, so they are only reached as roots from the
            // caller.
            if (n.N_PARENTID != null && n.N_PARENTID.equals(od.N_ID)) {
                if (n.N_ISGROUP) {
                    getSumForGroup(n, nomen);
                } else {
                    groupWeek1 += n.N_WEEK1;
                    groupWeek2 += n.N_WEEK2;
                    groupWeek3 += n.N_WEEK3;
                    groupWeek4 += n.N_WEEK4;
                    groupWeek1o += n.N_WEEK1O;
                    groupWeek2o += n.N_WEEK2O;
                    groupWeek3o += n.N_WEEK3O;
                    groupWeek4o += n.N_WEEK4O;
                }
            }
        }
    }

    private String[] constructSelect() {
        // Filter slots in fixed order: customer id, logistic names, category names, then price
        // ids. A null slot means no filter for that slot.
        String[] array = new String[4];
        if (selectedAddress.N_ID != null && !selectedAddress.N_ID.equals("ALL")) {
            array[0] = selectedAddress.N_ID;
        } else {
            array[0] = null;
        }

        String names = customersLogisticAdapter.getSelectedNames();
        if (names.equals("ALL")) {
            array[1] = null;
        } else {
            array[1] = names;
        }

        names = customersCategoryAdapter.getSelectedNames();
        if (names.equals("ALL")) {
            array[2] = null;
        } else {
            array[2] = names;
        }

        // Price filtering passes ids, while logistic and category pass names.
        names = customersPriceAdapter.getSelectedIds();
        if (names.equals("ALL")) {
            array[3] = null;
        } else {
            array[3] = names;
        }

        return array;
    }

    @SuppressLint("NonConstantResourceId")
    public void onClickClearSelect(View v) {
        String allName = Global.getResourceString(R.string.text_all);
        // Each clear button resets both the adapter's multi-selection and the spinner to the "ALL"
        // entry at position 0; the customer button restores the "ALL" sentinel. None of them
        // reloads; onClickGenerateReport does that.
        switch (v.getId()) {
            case R.id.clear_customers_logistic:
                customersLogisticAdapter.clearSelection();
                customerLogistic.setSelection(0);
                break;
            case R.id.clear_customers_category:
                customersCategoryAdapter.clearSelection();
                customerCategory.setSelection(0);
                break;
            case R.id.clear_customers_price:
                customersPriceAdapter.clearSelection();
                customerPrice.setSelection(0);
                break;
            case R.id.clear_customers:
                selectedAddress.N_NAME = allName;
                selectedAddress.N_ID = "ALL";
                selectedAddress.N_ADDRESS = "";
                customerView.setText(selectedAddress.N_NAME);
                break;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 556930356:
                if (resultCode == RESULT_OK) {
                    // Barcode result: the first row in the shown list whose N_BARCODE equals the
                    // returned code is selected. TextUtils.equals also counts two nulls as equal.
                    String barcode = data.getExtras().getString("barcode");
                    int index = -1;
                    for (Tables.O_NOMENCLATURE o : nomenArray) {
                        if (TextUtils.equals(o.N_BARCODE, barcode)) {
                            index = nomenArray.indexOf(o);
                            break;
                        }
                    }
                    if (index != -1) {
                        Global.selectConvertView(index, lw);
                    } else {
                        Global.showToast(R.string.toast_not_found);
                    }
                }
                break;
            case 769:
                if (resultCode == RESULT_OK) {
                    // Result of onClickSearch. The search list was built from all assortments, so
                    // an item outside the current assortment is not found here and nothing
                    // happens, not even a toast.
                    String id = data.getExtras().getString("N_ID");
                    int index = -1;
                    if (id != null) {
                        // positions refer to the list shown in lw
                        for (Tables.O_NOMENCLATURE od : nomenArray) {
                            if (od.N_ID.equals(id)) {
                                index = nomenArray.indexOf(od);
                                break;
                            }
                        }
                    }
                    if (index != -1) {
                        Global.selectConvertView(index, lw);
                    }
                }
                break;

            case VIEW_HIERACLY:
                if (resultCode == RESULT_OK) {
                    // Result of the hierarchy picker; the id is matched against the shown rows,
                    // and a toast appears when none matches.
                    String id = data.getExtras().getString("N_ID");
                    int index = -1;
                    for (Tables.O_WEEK_NOMENCLATURE od : nomenArray) {
                        if (TextUtils.equals(od.N_ID, id)) {
                            index = nomenArray.indexOf(od);
                            break;
                        }
                    }
                    if (index != -1) {
                        Global.selectConvertView(index, lw);
                    } else {
                        Global.showToast(R.string.toast_not_found);
                    }
                }
                break;

            case 773:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras().getBundle("address");
                    // Replaces the whole address object, which constructSelect reads on the next
                    // load; the label joins name and address with a space.
                    selectedAddress = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, bundle);
                    customerView.setText(selectedAddress.N_NAME + " " + selectedAddress.N_ADDRESS);
                }
                break;
        }
    }

    public void onClickGenerateReport(View v) {
        // Switches back to the table tab and reloads with the filters as currently set on the
        // selection tab.
        tabHost.setCurrentTab(0);
        Global.executeAsyncTask(new UpdateSQLArray(), updaterRunning);
    }

    public void onClickSelectorHierachly(View v) {
        // HierachlyView reads its rows from Global.copyBuffer. A fresh list is set each time, so
        // it holds the currently filtered rows.
        Global.copyBuffer = new ArrayList<>();
        Global.copyBuffer.addAll(nomenArray);
        startActivityForResult(new Intent(this, HierachlyView.class), VIEW_HIERACLY);
    }

    public void onClickSelectorBarCode(View v) {
        // The "manual_barcode" preference, default true, chooses between manual entry over the
        // shown rows and a scanner.
        if (Global.preferences.getBoolean("manual_barcode", true)) {
            String selectedAssortment = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
            Global.startSearchManualBarcode(this, nomenArray, selectedAssortment);
        } else {
            Global.startBarCodeSearch(this);
        }
    }

    public void onClickSearch(View v) {
        // Search items come from nomenSQLArray, so they include every loaded leaf regardless of
        // the assortment filter, sorted by display name.
        SearchView.array = new ArrayList<>();
        boolean codeInTitle = Global.isCodeInTitle();
        for (Tables.O_NOMENCLATURE o : nomenSQLArray) {
            if (o.N_ISGROUP) {
                continue;
            }
            String name = Global.getNomenName(o, codeInTitle);
            SearchView.array.add(new SearchView.O_SEARCH_ITEM(o.N_ID, name, ""));
        }
        Collections.sort(SearchView.array, (lhs, rhs) -> lhs.N_NAME.compareTo(rhs.N_NAME));
        Intent intent = new Intent(this, SearchView.class);
        intent.putExtra("image_id", R.drawable.ic_search_nomen);
        startActivityForResult(intent, 769);
    }

    /**
     * Changing the assortment only refilters and replots the loaded data; it never queries the
     * database.
     */
    private class OnAssortmentChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            updateNomenArray();
            updatePlot();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class OnTabChange implements TabHost.OnTabChangeListener {
        @Override
        public void onTabChanged(String tabId) {
            // Tab colours are reapplied on every switch.
            Global.setTabColor(tabHost);
        }
    }

    private static class LwAdapter extends ArrayAdapter<Tables.O_WEEK_NOMENCLATURE> {
        private final Context context;
        /**
         * Read once when the adapter is created, so a changed setting shows only on a new adapter.
         */
        private boolean codeInTitle = Global.isCodeInTitle();

        public LwAdapter(Context context, ArrayList<Tables.O_WEEK_NOMENCLATURE> d) {
            super(context, 0, d);
            this.context = context;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View view, ViewGroup parent) {

            Tables.O_WEEK_NOMENCLATURE rec = getItem(position);
            ViewHolder holder;

            // View holder: child views are looked up once per inflated row and reused through the
            // tag.
            if (null == view) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.dynamic_view_list_item, null);
                holder.name = (TextView) view.findViewById(R.id.name);
                holder.week1 = (TextView) view.findViewById(R.id.week1);
                holder.week2 = (TextView) view.findViewById(R.id.week2);
                holder.week3 = (TextView) view.findViewById(R.id.week3);
                holder.week4 = (TextView) view.findViewById(R.id.week4);
                holder.week1o = (TextView) view.findViewById(R.id.week1o);
                holder.week2o = (TextView) view.findViewById(R.id.week2o);
                holder.week3o = (TextView) view.findViewById(R.id.week3o);
                holder.week4o = (TextView) view.findViewById(R.id.week4o);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Recycled rows can come from either kind, so both branches set every colour they
            // touch. Only the name and the four N_WEEKn columns change colour; the N_WEEKnO
            // columns keep their layout colour.
            if (rec.N_ISGROUP) {
                view.setBackgroundColor(Global.getOpenGroupColor());
                holder.name.setTextColor(Color.WHITE);
                holder.week1.setTextColor(Color.WHITE);
                holder.week2.setTextColor(Color.WHITE);
                holder.week3.setTextColor(Color.WHITE);
                holder.week4.setTextColor(Color.WHITE);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
                holder.name.setTextColor(Color.BLACK);
                holder.week1.setTextColor(Color.BLACK);
                holder.week2.setTextColor(Color.BLACK);
                holder.week3.setTextColor(Color.BLACK);
                holder.week4.setTextColor(Color.BLACK);
            }
            if (codeInTitle) {
                holder.name.setText(rec.N_ID + " " + rec.N_NAME);
            } else {
                holder.name.setText(rec.N_NAME);
            }
            // The int cast shows each value as a whole number, dropping any fraction.
            holder.week1.setText("" + (int) rec.N_WEEK1);
            holder.week2.setText("" + (int) rec.N_WEEK2);
            holder.week3.setText("" + (int) rec.N_WEEK3);
            holder.week4.setText("" + (int) rec.N_WEEK4);

            holder.week1o.setText("" + (int) rec.N_WEEK1O);
            holder.week2o.setText("" + (int) rec.N_WEEK2O);
            holder.week3o.setText("" + (int) rec.N_WEEK3O);
            holder.week4o.setText("" + (int) rec.N_WEEK4O);
            return view;
        }

        // Класс Для хранения элементов по выточеным в память
        private static class ViewHolder {
            public TextView name;
            public TextView week1;
            public TextView week2;
            public TextView week3;
            public TextView week4;
            public TextView week1o;
            public TextView week2o;
            public TextView week3o;
            public TextView week4o;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateSQLArray extends AsyncTask<Void, Void, Void> {
        /**
         * Filled on the background thread and handed over only in onPostExecute, so nomenSQLArray
         * is modified only on the UI thread.
         */
        private final ArrayList<Tables.O_WEEK_NOMENCLATURE> tmpNomen = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            updaterRunning = true;
            // Wait popup anchored to the list; it is dismissed in onPostExecute.
            pw.showAtLocation(lw, Gravity.CENTER, 0, 0);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName("UpdateSQLNomen");
            DataBaseHelper.getInstance().get_DYNAMIC_VIEW_NOMENCLATURE(tmpNomen, constructSelect());
            // Empty groups are removed before the totals are computed.
            Global.deleteEmptyGroup(tmpNomen);

            for (Tables.O_WEEK_NOMENCLATURE ne : tmpNomen) {
                // Row order does not matter here: getSumForGroup reads only leaf values, so a
                // group's totals do not depend on whether its nested groups were filled first.
                if (ne.N_ISGROUP) {
                    groupWeek1 = 0;
                    groupWeek2 = 0;
                    groupWeek3 = 0;
                    groupWeek4 = 0;
                    groupWeek1o = 0;
                    groupWeek2o = 0;
                    groupWeek3o = 0;
                    groupWeek4o = 0;
                    getSumForGroup(ne, tmpNomen);
                    ne.N_WEEK1 = groupWeek1;
                    ne.N_WEEK2 = groupWeek2;
                    ne.N_WEEK3 = groupWeek3;
                    ne.N_WEEK4 = groupWeek4;
                    ne.N_WEEK1O = groupWeek1o;
                    ne.N_WEEK2O = groupWeek2o;
                    ne.N_WEEK3O = groupWeek3o;
                    ne.N_WEEK4O = groupWeek4o;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Replacement, refiltering and replotting all run on the UI thread, so the table and
            // the graph update together from the same data.
            nomenSQLArray.clear();
            nomenSQLArray.addAll(tmpNomen);
            pw.dismiss();
            updateNomenArray();
            updatePlot();

            super.onPostExecute(v);
            updaterRunning = false;
        }
    }
}
