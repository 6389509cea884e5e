/*
 * Shows debts grouped by client in an expandable list and lets the user open, pay, refund, return
 * or delete the linked documents. FillDebts loads raw debt rows from DataBaseHelper on a
 * background thread into sql_debtsArray. updateClientList then builds three things from those
 * rows: one header per parent ID, the visible rows in debtsArray, and the cash entries of expanded
 * clients in cashHash. LwAdapter renders debtsArray, toggles expansion through openClient and
 * opens a context menu on debt and cash rows, and onContextItemSelected then starts other
 * activities. Client search goes through SearchView and returns in onActivityResult, which
 * highlights and expands the chosen client.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_ADDRESS;
import com.minedor.mobilesales.database.Tables.O_ALL_DEBTS;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.T_CASH_WARRANTS;
import com.minedor.mobilesales.database.Tables.T_ORDER_TITLE;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

@SuppressLint("SimpleDateFormat")
public class AllDebtsView extends ActivityBack {
    // /////////////////////////////////////////////////////////////
    // ////// Private Variable
    // /////////////////////////////////////////////////////////////
    private ListView lw = null;
    /**
     * Header rows, one per distinct parent ID, each a copy of that client's first loaded row with
     * N_TYPE set to "client". updateClientList rebuilds it, and the search and onActivityResult
     * read it to find names and list positions.
     */
    private ArrayList<O_ALL_DEBTS> clientArray = null;
    /**
     * Rows the adapter shows: each header, followed by its debt rows when the client is expanded.
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<O_ALL_DEBTS> debtsArray = null;
    /**
     * Unfiltered rows from the last load. A debt with several cash entries appears once per entry,
     * all with the same N_BASE_ID, and the sum and grouping code relies on that.
     */
    private ArrayList<O_ALL_DEBTS> sql_debtsArray = null;
    /**
     * Parent IDs of expanded clients. Lookups go through isOpenGroupContaints, where a null entry
     * never matches.
     */
    private ArrayList<String> openClient = null;
    /**
     * Maps a form ID to a label appended to debt and cash titles. Form IDs not in the map get an
     * empty label.
     */
    private HashMap<String, String> formMap;
    private LwAdapter lwAdapter = null;
    private TextView clientsAllSum;
    private TextView clientsAllSumOverdue;
    /**
     * Client passed in the extras. Its group starts expanded and it is handed to the debt query;
     * it stays null when the activity starts without extras.
     */
    private O_CLIENT parent = null;
    /**
     * Row the last context menu was opened for: a debt row, a cash entry or a header.
     * onContextItemSelected acts on it.
     */
    private O_ALL_DEBTS selectedItem;
    /**
     * Parent ID chosen in the search screen. getView highlights that header and clears this field
     * once it expands the group.
     */
    private String selectedClient;
    /**
     * Set to false before the search starts, so that returning from it skips a reload. onResume
     * then sets it back to true for later resumes.
     */
    private boolean needUpdate = true;


    /**
     * Cash entries of expanded clients, keyed by parent ID concatenated with base ID; for example
     * "12" and "A7" give "12A7". getOrdersForClientItem refills it during each updateClientList,
     * and getView reads it.
     */
    private final HashMap<String, ArrayList<O_ALL_DEBTS>> cashHash = new HashMap<>();

    // /////////////////////////////////////////////////////////////
    // ////// Override Functions
    // /////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView; here it also comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        setContentView(R.layout.all_debts_view);
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(R.string.header_all_debts);

        debtsArray = new ArrayList<>();
        sql_debtsArray = new ArrayList<>();
        clientArray = new ArrayList<>();

        formMap = new HashMap<>();
        formMap.put("1", Global.getResourceString(R.string.node_name_f1));
        formMap.put("2", Global.getResourceString(R.string.node_name_f2));

        openClient = new ArrayList<String>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Converts the nested "parent" bundle back into an O_CLIENT and pre-expands that
            // client's group by putting its N_PARENTID in openClient.
            parent = (O_CLIENT) DataBaseHelper.getInstance().bungleToClass(O_CLIENT.class,
                    bundle.getBundle("parent"));
            O_CLIENT client = parent;
            openClient.add(client.N_PARENTID);
        }

        clientsAllSum = findViewById(R.id.all_debts_all_sum);
        clientsAllSumOverdue = findViewById(R.id.all_debts_all_sum_overdue);

        lw = findViewById(R.id.all_debts_list);
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        // The adapter is bound to debtsArray itself, so later changes become visible only after
        // notifyDataSetChanged.
        lwAdapter = new LwAdapter(this, debtsArray);
        lw.setAdapter(lwAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needUpdate) {
            // Posting to the list defers the load until the list has been laid out. The task
            // reloads from the database and rebuilds every row, so changes saved in activities
            // started from here show up after returning.
            lw.post(() -> Global.executeAsyncTask(new FillDebts(), false));
        } else {
            // Only the resume right after a search skips the reload; the flag is re-armed here for
            // the next one.
            needUpdate = true;
        }
    }


    /**
     * Renders header rows and debt rows from one item layout, showing one of two sections
     * depending on N_TYPE.
     */
    private class LwAdapter extends ArrayAdapter<O_ALL_DEBTS> {
        /**
         * Formats the debt date as day.month.year. Cash entries use their own format that adds
         * hours and minutes.
         */
        @SuppressLint("SimpleDateFormat")
        private final SimpleDateFormat DateFormat = new SimpleDateFormat(
                "dd.MM.yyyy");

        public LwAdapter(Context context, ArrayList<O_ALL_DEBTS> array) {
            super(context, 0, array);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads debtsArray directly instead of calling getItem; both refer to the same list.
            final O_ALL_DEBTS debts = debtsArray.get(position);
            ViewHolder holder;
            // Row views are recycled, so each branch below sets the visibility and text of every
            // view it uses; otherwise values from a previous row would remain.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.all_debts_view_list_item, null);

                holder.clientNameLayout = convertView.findViewById(R.id.debts_list_layout_client_name);
                holder.clientNameTextView = convertView.findViewById(R.id.debts_list_client_name);
                holder.clientDebtsSum = convertView.findViewById(R.id.debts_list_client_debts_sum);
                holder.clientDebtsSumOverdue = convertView.findViewById(R.id.debts_list_client_debts_sum_overdue);
                holder.clientDocumentsCount = convertView.findViewById(R.id.debts_list_client_documents_count);
                holder.debtsLayout = convertView.findViewById(R.id.debts_list_debts_layout);
                holder.debtsUpperText = convertView.findViewById(R.id.debts_list_uppertext);
                holder.debtsUpperText2 = convertView.findViewById(R.id.debts_list_uppertext2);
                holder.debtsBottomText1 = convertView.findViewById(R.id.debts_list_bottomtext1);
                holder.debtsBottomText2 = convertView.findViewById(R.id.debts_list_bottomtext2);
                holder.clientNameHolder = convertView.findViewById(R.id.client_name_holder);
                holder.addressView = convertView.findViewById(R.id.debts_list_address);
                holder.dayOfdelay = convertView.findViewById(R.id.debts_list_day_of_delay);
                holder.commentView = convertView.findViewById(R.id.comment_view);
                holder.debtsOverdueHolder = convertView.findViewById(R.id.debts_overdue_holder);
                holder.debtsCashOrderLayout = convertView.findViewById(R.id.debts_list_cash_order_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.clientNameLayout.setTag(position);
            // Header row: shows the client's totals and toggles expansion on click.
            if (TextUtils.equals(debts.N_TYPE, "client")) {
                holder.clientNameLayout.setVisibility(View.VISIBLE);
                holder.clientNameLayout.setOnClickListener(v -> {
                    // A click adds or removes the client's ID in openClient and rebuilds
                    // debtsArray, which inserts or drops the client's debt rows below this header.
                    String open = isOpenGroupContaints(debts.N_PARENTID);
                    if (open == null) {
                        openClient.add(debts.N_PARENTID);
                    } else {
                        openClient.remove(open);
                    }
                    updateClientList();
                    lwAdapter.notifyDataSetChanged();
                });

                holder.debtsLayout.setVisibility(View.GONE);
                holder.debtsCashOrderLayout.setVisibility(View.GONE);
                holder.clientNameTextView.setText(debts.N_PARENT_NAME);
                // zero days of delay means payment in fact
                if (debts.N_DAY_OF_DELAY == 0) {
                    holder.dayOfdelay.setText(R.string.in_fact);
                } else {
                    holder.dayOfdelay.setText(getString(R.string.day_of_delay,debts.N_DAY_OF_DELAY));
                }

                // Totals are recomputed from sql_debtsArray every time a header row is bound.
                O_PARENTSUM post = getSumForParentID(debts.N_PARENTID);
                holder.clientDebtsSum.setText(Global.sumFormat(post.N_SUM));
                // The overdue amount appears only when both it and the net sum are positive. For
                // example, a net sum of 50 with 20 overdue shows 20, while a net sum of -10 hides
                // it.
                if (post.N_SUM_OVERDUE > 0 && post.N_SUM > 0) {
                    holder.debtsOverdueHolder.setVisibility(View.VISIBLE);
                    holder.clientDebtsSumOverdue.setText(Global.sumFormat(
                            (!(post.N_SUM <= 0))
                                    ? post.N_SUM_OVERDUE : 0));
                } else {
                    holder.debtsOverdueHolder.setVisibility(View.GONE);
                }
                holder.clientDocumentsCount.setText(String.valueOf(post.N_DOCUMENT_COUNT));
                // A header chosen in search gets the highlight colour. Half a second later its
                // group is expanded, selectedClient is cleared and the list is rebuilt, so later
                // binds show the normal background.
                if (debts.N_PARENTID != null && debts.N_PARENTID.equals(selectedClient)) {
                    holder.clientNameHolder.setBackgroundColor(0xffaaaefe);
                    holder.clientNameHolder.postDelayed(() -> {
                        String open = isOpenGroupContaints(selectedClient);
                        if (open == null) {
                            openClient.add(selectedClient);
                        }
                        selectedClient = null;
                        updateClientList();
                        notifyDataSetChanged();
                    }, 500);
                } else {
                    holder.clientNameHolder.setBackgroundColor(0xff444444);
                }
            } else {
                // Debt row: a click stores it as selectedItem and opens the context menu. The view
                // is registered first so that openContextMenu has a menu to show for it.
                holder.clientNameLayout.setVisibility(View.GONE);
                holder.debtsLayout.setVisibility(View.VISIBLE);
                holder.debtsLayout
                        .setOnClickListener(v -> {
                            selectedItem = debts;
                            registerForContextMenu(v);
                            openContextMenu(v);
                        });

                // Form label appended after the row's title; unknown form IDs give an empty string
                // instead of "null".
                String pref = formMap.get(debts.N_FORMID);
                if (pref == null) {
                    pref = "";
                }
                String upperText;
                // Rows with no type or type "ALL" show only the without-basis label. All other
                // rows also show number and date, sum and overdue sum.
                if (debts.N_TYPE == null || "ALL".equals(debts.N_TYPE)) {
                    upperText = Global.getResourceString(R.string.text_without_basis);
                    holder.debtsUpperText2.setVisibility(View.GONE);
                    holder.debtsBottomText2.setVisibility(View.GONE);
                    holder.debtsBottomText1.setVisibility(View.GONE);
                } else {
                    upperText = debts.N_TYPE;
                    holder.debtsUpperText2.setVisibility(View.VISIBLE);
                    holder.debtsBottomText1.setVisibility(View.VISIBLE);
                    holder.debtsBottomText2.setVisibility(View.VISIBLE);
                    // The number gets the № prefix only when present; number 15 gives "№15"
                    // followed by the date.
                    holder.debtsUpperText2.setText("" + (Global.isEmpty(debts.N_NUMBER) ? "" : "№" + debts.N_NUMBER) + " " + DateFormat.format(debts.N_DATE));
                    holder.debtsBottomText2.setText(Global.sumFormat(debts.N_SUM_OVERDUE));
                    holder.debtsBottomText1.setText(Global.sumFormat(debts.N_SUM));
                }
                holder.debtsUpperText.setText(upperText + " " + pref);

                if (Global.isEmpty(debts.N_ADDRESS)) {
                    holder.addressView.setVisibility(View.GONE);
                } else {
                    holder.addressView.setVisibility(View.VISIBLE);
                    holder.addressView.setText(debts.N_ADDRESS);
                }
                if (Global.isEmpty(debts.N_COMMENT)) {
                    holder.commentView.setVisibility(View.GONE);
                } else {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(debts.N_COMMENT);
                }


                // This map holds entries only for expanded clients, because getOrdersForClientItem
                // fills it. The key of parent ID plus base ID links the entries to this debt.
                ArrayList<O_ALL_DEBTS> debtsCash = cashHash.get(debts.N_PARENTID + debts.N_BASE_ID);
                if (debtsCash != null && debtsCash.size() > 0) {
                    holder.debtsCashOrderLayout.setVisibility(View.VISIBLE);
                    // Nested views are removed first because the recycled row may still hold cash
                    // entries of another debt.
                    holder.debtsCashOrderLayout.removeAllViews();

                    // Sorts the shared cashHash list in place by cash date, oldest first, before
                    // the nested views are built.
                    Collections.sort(debtsCash, (o1, o2) -> Long.compare(o1.N_CASH_DATE, o2.N_CASH_DATE));

                    for (O_ALL_DEBTS main : debtsCash) {
                        LinearLayout debtsCash1 = (LinearLayout) View.inflate(AllDebtsView.this, R.layout.all_debts_view_cash_item, null);
                        // A click on a cash entry selects the entry itself. Its nonzero N_CASH_SUM
                        // routes onContextItemSelected to the cash branch.
                        debtsCash1.setOnClickListener(v -> {
                            selectedItem = main;
                            registerForContextMenu(v);
                            openContextMenu(v);
                        });

                        TextView sum = debtsCash1.findViewById(R.id.debts_list_cash_order_sum);
                        TextView cashOrderTextView = debtsCash1.findViewById(R.id.debts_list_cash_order_title);
                        TextView cashComment = debtsCash1.findViewById(R.id.debts_list_cash_comment);
                        ImageView type = debtsCash1.findViewById(R.id.cash_order);
                        TextView basis = debtsCash1.findViewById(R.id.debts_list_cash_order_basis);
                        String prefCash1 = formMap.get(main.N_CASH_FORMID);
                        if (prefCash1 == null) {
                            prefCash1 = "";
                        }
                        cashOrderTextView.setText(main.N_CASH_TYPE + " " + prefCash1
                                + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(main.N_CASH_DATE));
                        sum.setText(Global.sumFormat(main.N_CASH_SUM));
                        if (Global.isEmpty(main.N_CASH_COMMENT)) {
                            cashComment.setVisibility(View.GONE);
                        } else {
                            cashComment.setVisibility(View.VISIBLE);
                            cashComment.setText(main.N_CASH_COMMENT);
                        }

                        // Negative cash sums get the debt icon; all others get the cash-order
                        // icon.
                        if (main.N_CASH_SUM < 0) {
                            type.setImageResource(R.drawable.ic_debts);
                        } else {
                            type.setImageResource(R.drawable.ic_cash_order);
                        }
                        // Entries with no debt number, or on the "ALL" base, say there is no
                        // basis; all others name the debt number.
                        if (TextUtils.isEmpty(main.N_DEBT_NUMBER) || "ALL".equals(main.N_BASE_ID)) {
                            basis.setText(R.string.text_no_basis);
                        } else {
                            basis.setText(Global.getResourceString(R.string.text_for)
                                    + " " + main.N_DEBT_NUMBER);
                        }
                        holder.debtsCashOrderLayout.addView(debtsCash1);
                    }
                } else {
                    // Clearing leftovers from a recycled row keeps another debt's cash entries
                    // from showing.
                    holder.debtsCashOrderLayout.setVisibility(View.GONE);
                    holder.debtsCashOrderLayout.removeAllViews();
                }
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views so that recycled rows skip repeated findViewById lookups.
     */
    private static class ViewHolder {
        public LinearLayout clientNameHolder;
        public LinearLayout clientNameLayout;
        public TextView clientNameTextView;
        public TextView clientDebtsSum;
        public TextView clientDebtsSumOverdue;
        public TextView clientDocumentsCount;
        public LinearLayout debtsLayout;
        public TextView debtsUpperText;
        public TextView debtsUpperText2;
        public TextView debtsBottomText1;
        public TextView debtsBottomText2;
        public TextView addressView;
        public TextView dayOfdelay;
        public TextView commentView;
        public LinearLayout debtsCashOrderLayout;
        public ImageView cashOrder;
        private ViewGroup debtsOverdueHolder;
    }

    /**
     * Rebuilds clientArray, debtsArray and cashHash from sql_debtsArray and refreshes both totals.
     * Callers must call notifyDataSetChanged afterwards.
     */
    private void updateClientList() {
        debtsArray.clear();
        clientArray.clear();
        cashHash.clear();
        // The only_uncovered_debts preference defaults to true. When it is on, clients whose net
        // sum is exactly zero are skipped and the row filter below applies.
        boolean onlyUncovered = Global.preferences.getBoolean("only_uncovered_debts", true);

        float clientAllSum = 0;
        float clientAllSumOverdue = 0;
        // First pass: one header per parent ID, in order of first appearance. For example, rows
        // for parents P, Q and P yield headers P and Q.
        for (O_ALL_DEBTS debts : sql_debtsArray) {
            if (!isClientPresent(debts)) {
                O_PARENTSUM sum = getSumForParentID(debts.N_PARENTID);
                if (!(onlyUncovered && sum.N_SUM == 0)) {
                    // The grand total adds every shown client's net sum, including negative ones.
                    // Overdue is added only for clients whose net sum is positive.
                    clientAllSum = clientAllSum + sum.N_SUM;
                    if (sum.N_SUM > 0) {
                        clientAllSumOverdue = clientAllSumOverdue + sum.N_SUM_OVERDUE;
                    }
                    // A copy is used so that setting N_TYPE to "client" leaves the loaded row
                    // unchanged.
                    O_ALL_DEBTS client = (O_ALL_DEBTS) DataBaseHelper.getInstance().copyObject(debts);
                    client.N_TYPE = "client";
                    clientArray.add(client);
                }
            }
        }

        // Second pass: each header, then the rows of expanded clients. getOrdersForClientItem also
        // refills cashHash for those clients only.
        for (O_ALL_DEBTS client : clientArray) {
            debtsArray.add(client);
            String open = isOpenGroupContaints(client.N_PARENTID);
            if (open != null) {
                ArrayList<O_ALL_DEBTS> array = getOrdersForClientItem(client);
                for (O_ALL_DEBTS sql : array) {
                    // With the filter on, a row stays if its sum minus its cash sum is nonzero or
                    // its cash is not uploaded. For example, N_SUM 0 and N_CASH_SUM 0 with the
                    // cash uploaded is hidden, while N_SUM 100 stays.
                    boolean show = !onlyUncovered
                            || (sql.N_SUM - sql.N_CASH_SUM != 0 || !sql.N_CASH_UPLOAD);
                    if (show) {
                        debtsArray.add(sql);
                    }
                }
            }
        }
        clientsAllSum.setText(Global.currency(clientAllSum));
        clientsAllSumOverdue.setText(Global.currency(clientAllSumOverdue));
    }

    /**
     * Net totals for one parent. Debt and overdue sums are added once per distinct N_BASE_ID,
     * because each cash entry repeats its debt's row. Only for standalone users is each row's cash
     * sum subtracted.
     */
    private O_PARENTSUM getSumForParentID(String parentID) {
        final boolean isStandalone = Global.isStandaloneUser();
        O_PARENTSUM res = new O_PARENTSUM();
        HashSet<String> orders = new HashSet<>();
        for (O_ALL_DEBTS sync : sql_debtsArray) {
            if (TextUtils.equals(sync.N_PARENTID, parentID)) {
                if (!orders.contains(sync.N_BASE_ID)) {
                    res.N_SUM += sync.N_SUM;
                    res.N_SUM_OVERDUE += sync.N_SUM_OVERDUE;
                }
                orders.add(sync.N_BASE_ID);
                res.N_SUM -= (isStandalone) ? sync.N_CASH_SUM : 0;
            }
        }
        // If overdue exceeds the net sum it is set to the net sum; otherwise a non-positive net
        // sum zeroes it. For example, two standalone rows on base X with sum 100, overdue 30 and
        // cash 40 and 50 give 100-40-50 = 10, overdue 10 and a count of 1.
        if (res.N_SUM_OVERDUE > res.N_SUM) {
            res.N_SUM_OVERDUE = res.N_SUM;
        } else if (res.N_SUM <= 0) {
            res.N_SUM_OVERDUE = 0;
        }
        // The count is of distinct base IDs, so a debt with several cash entries counts once.
        res.N_DOCUMENT_COUNT = orders.size();
        return res;
    }

    /**
     * Returns one client's debt rows sorted by N_DATE, oldest first. As a side effect it stores
     * that client's cash entries in cashHash.
     */
    private ArrayList<O_ALL_DEBTS> getOrdersForClientItem(O_ALL_DEBTS debts) {
        ArrayList<O_ALL_DEBTS> array = new ArrayList<>();
        for (O_ALL_DEBTS sql : sql_debtsArray) {
            if (TextUtils.equals(sql.N_PARENTID, debts.N_PARENTID)) {
                // A row with a cash sum is a cash entry, and all entries sharing a key go into one
                // cashHash list. The first entry for a key also adds a copy with N_CASH_SUM zeroed
                // to represent the debt, so the debt appears once however many payments it has.
                if (sql.N_CASH_SUM != 0) {
                    ArrayList<O_ALL_DEBTS> cash = cashHash.get(sql.N_PARENTID + sql.N_BASE_ID);
                    if (cash == null) {
                        cash = new ArrayList<>();
                        O_ALL_DEBTS debtsCash = (O_ALL_DEBTS) DataBaseHelper.getInstance().copyObject(sql);
                        debtsCash.N_CASH_SUM = 0;
                        array.add(debtsCash);
                    }
                    cash.add(sql);
                    cashHash.put(sql.N_PARENTID + sql.N_BASE_ID, cash);
                } else {
                    // Rows on the "ALL" base that carry no cash are left out.
                    if (!"ALL".equals(sql.N_BASE_ID)) {
                        array.add(sql);
                    }
                }
            }
        }
        Collections.sort(array, (o1, o2) -> Long.compare(o1.N_DATE, o2.N_DATE));
        return array;
    }

    /**
     * Linear scan of clientArray by parent ID; a header with a null ID never matches.
     */
    private boolean isClientPresent(O_ALL_DEBTS debts) {
        for (O_ALL_DEBTS client : clientArray) {
            if (client.N_PARENTID != null
                    && client.N_PARENTID.equals(debts.N_PARENTID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the matching stored ID, which callers pass to remove, or null when the client is
     * collapsed.
     */
    private String isOpenGroupContaints(String newId) {
        for (String open : openClient) {
            if (open != null && open.equals(newId)) {
                return open;
            }
        }
        return null;
    }

    /**
     * Builds the menu from selectedItem, set by the click that opened it, and from the clicked
     * view's ID. Debt rows and views with ID debts_cash_holder get different items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (selectedItem != null) {
            int layoutId = v.getId();
            if (R.id.debts_list_debts_layout == layoutId) {
                // Open is offered only when the base ID names an existing order or purchase.
                if (!"ALL".equalsIgnoreCase(selectedItem.N_BASE_ID) && (DataBaseHelper.getInstance().get_ORDER_TITLE(selectedItem.N_BASE_ID) != null || DataBaseHelper.getInstance().get_PURCHASE_TITLE(selectedItem.N_BASE_ID) != null)) {
                    menu.add(0, IDM_OPEN, 0, R.string.button_search);
                }
                // A positive sum offers a cash order, a negative one a cash warrant, and zero
                // neither.
                if (selectedItem.N_SUM > 0) {
                    menu.add(0, IDM_CASH_ORDER, 0, R.string.name_cash_order);
                } else if (selectedItem.N_SUM < 0) {
                    menu.add(0, IDM_WARRANT, 0, R.string.title_cash_warrant);
                }
                // Return is offered only for debts based on an existing order.
                if (selectedItem.N_BASE_ID != null && !"ALL".equalsIgnoreCase(selectedItem.N_BASE_ID) && DataBaseHelper.getInstance().get_ORDER_TITLE(selectedItem.N_BASE_ID) != null) {
                    menu.add(0, IDM_RETURN, 0, R.string.return_name_long);
                }
                menu.add(0, IDM_CHANCEL, 0, R.string.num_chancel);
            } else if (R.id.debts_cash_holder == layoutId) {
                menu.add(0, IDM_OPEN, 0, R.string.button_search);
                // Delete is offered only while the cash entry is not uploaded.
                if (!selectedItem.N_CASH_UPLOAD) {
                    menu.add(0, IDM_DELETE, 0, R.string.delete);
                }
                menu.add(0, IDM_CHANCEL, 0, R.string.num_chancel);

            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Menu item IDs. IDM_OPEN leads to different documents depending on whether selectedItem is a
     * debt or a cash entry.
     */
    private static final int IDM_CASH_ORDER = 101;
    private static final int IDM_DELETE = 102;
    private static final int IDM_CHANCEL = 103;
    private static final int IDM_RETURN = 104;
    private static final int IDM_WARRANT = 105;
    private static final int IDM_OPEN = 106;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Bundle bundle = null;
        Intent intent = null;
        if (selectedItem != null) {
            // A zero N_CASH_SUM marks a debt row, including the copies made by
            // getOrdersForClientItem; a nonzero one marks a cash entry.
            if (selectedItem.N_CASH_SUM == 0) {
                switch (item.getItemId()) {
                    case IDM_CASH_ORDER:
                        intent = new Intent(this, CashOrderView.class);
                        bundle = new Bundle();
                        // The whole debt row is passed as a bundle under "T_DEBTS".
                        bundle.putBundle("T_DEBTS", DataBaseHelper.getInstance().classToBungle(selectedItem));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case IDM_WARRANT:
                        intent = new Intent(this, CashWarrantView.class);
                        bundle = new Bundle();
                        bundle.putBundle("T_DEBTS", DataBaseHelper.getInstance().classToBungle(selectedItem));
                        // The warrant whose ID equals the debt's base ID is looked up and passed
                        // as well, under "T_CASH_ORDERS".
                        T_CASH_WARRANTS warrants = DataBaseHelper.getInstance().get_CASH_WARRANT_FOR_ID(selectedItem.N_BASE_ID);
                        bundle.putBundle("T_CASH_ORDERS", DataBaseHelper.getInstance().classToBungle(warrants));
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    case IDM_RETURN:
                        // The return screen needs the order's client and address, both looked up
                        // through the client ID on the order title.
                        T_ORDER_TITLE title = DataBaseHelper.getInstance().get_ORDER_TITLE(selectedItem.N_BASE_ID);
                        O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(title.N_CLIENTID);
                        O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(title.N_CLIENTID);
                        Bundle addr = DataBaseHelper.getInstance().classToBungle(address);
                        Bundle cli = DataBaseHelper.getInstance().classToBungle(client);
                        Bundle parent = new Bundle();
                        parent.putBundle("address", addr);
                        parent.putBundle("parent", cli);
                        parent.putString("baseId", title.N_ID);
                        intent = new Intent(this, ReturnView.class);
                        intent.putExtras(parent);
                        startActivity(intent);
                        break;
                    case IDM_OPEN:
                        bundle = new Bundle();
                        bundle.putLong("timeInMillis", selectedItem.N_DATE);
                        bundle.putString("N_ID", selectedItem.N_BASE_ID);
                        // DOCUMENT_TYPE is 0 when the base is an order and 13 when it is a
                        // purchase; when it is neither, the key is omitted.
                        if (DataBaseHelper.getInstance().get_ORDER_TITLE(selectedItem.N_BASE_ID) != null) {
                            bundle.putInt("DOCUMENT_TYPE", 0);
                        } else if (DataBaseHelper.getInstance().get_PURCHASE_TITLE(selectedItem.N_BASE_ID) != null) {
                            bundle.putInt("DOCUMENT_TYPE", 13);
                        }
                        intent = new Intent(this, DocumentsDayView.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                }

            } else {
                switch (item.getItemId()) {
                    case IDM_DELETE:
                        (new QuestionDialog(this, R.string.alert_dialog_delete_document, (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                DataBaseHelper.getInstance().delete_CASH_ORDER(selectedItem.N_CASH_ID);
                                DataBaseHelper.getInstance().delete_CASH_WARRANT(selectedItem.N_CASH_ID);
                                DataBaseHelper.getInstance().delete_RETURN(selectedItem.N_CASH_ID);
                                Global.executeAsyncTask(new FillDebts(), false);
                            }
                        })).show();
                        break;
                    case IDM_OPEN:
                        bundle = new Bundle();
                        bundle.putLong("timeInMillis", selectedItem.N_CASH_DATE);
                        bundle.putString("N_ID", selectedItem.N_CASH_ID);
                        // DOCUMENT_TYPE depends on which lookup finds the cash ID: 1 for a cash
                        // order, 14 for a warrant, 2 for a return. If none finds it, the key is
                        // omitted.
                        if (DataBaseHelper.getInstance().get_CASH_ORDER_FOR_ID(selectedItem.N_CASH_ID) != null) {
                            bundle.putInt("DOCUMENT_TYPE", 1);
                        } else if (DataBaseHelper.getInstance().get_CASH_WARRANT_FOR_ID(selectedItem.N_CASH_ID) != null) {
                            bundle.putInt("DOCUMENT_TYPE", 14);
                        } else if (DataBaseHelper.getInstance().get_RETURN_TITLE(selectedItem.N_CASH_ID) != null) {
                            bundle.putInt("DOCUMENT_TYPE", 2);
                        }
                        intent = new Intent(this, DocumentsDayView.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                }
            }
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Fills the static SearchView.array with one item per header, carrying the ID, the name and a
     * text of document count and net sum. It sorts the items by name and opens the search for a
     * result under request code 769.
     */
    public void onClickSearch(View v) {
        SearchView.array = new ArrayList<>();
        for (O_ALL_DEBTS client : clientArray) {
            O_PARENTSUM sum = getSumForParentID(client.N_PARENTID);
            String text = Global.getResourceString(R.string.text_documents) + " " + sum.N_DOCUMENT_COUNT + " "
                    + Global.getResourceString(R.string.name_debts) + " " + Global.sumFormat(sum.N_SUM);
            SearchView.array.add(new SearchView.O_SEARCH_ITEM(client.N_PARENTID, client.N_PARENT_NAME, text));
        }
        Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));

        needUpdate = false;
        Intent intent = new Intent(this, SearchView.class);
        intent.putExtra("image_id", R.drawable.ic_search_client);
        startActivityForResult(intent, 769);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For a chosen client, the matching header becomes the selection and the list scrolls to
        // it. The rebind highlights it, and getView expands it after a delay.
        if (requestCode == 769) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                selectedClient = extras.getString("N_ID");
                if (selectedClient != null) {
                    for (int i = 0; i < clientArray.size(); i++) {
                        O_ALL_DEBTS client = clientArray.get(i);
                        if (client.N_PARENTID != null
                                && client.N_PARENTID.equals(selectedClient)) {
                            selectedItem = client;
                            int position = i;
                            // Selection is posted so that it runs after the pending layout pass.
                            lw.post(() -> {
                                lw.requestFocusFromTouch();
                                lw.setSelection(position);
                            });
                            lwAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Per-client totals produced by getSumForParentID: net sum, overdue sum and count of distinct
     * base IDs.
     */
    private static class O_PARENTSUM {
        float N_SUM = 0f;
        float N_SUM_OVERDUE = 0f;
        int N_DOCUMENT_COUNT = 0;
    }

    /**
     * Loads debts off the main thread into its own list and copies them into sql_debtsArray only
     * on the main thread, so rendering does not read a list that is still being filled.
     */
    @SuppressLint("StaticFieldLeak")
    private class FillDebts extends AsyncTask<Void, Void, Void> {

        private final ArrayList<O_ALL_DEBTS> array = new ArrayList<>();
        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            pw = new PopupWait(AllDebtsView.this);
            // A wait popup covers the list until onPostExecute dismisses it.
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("FillDebts");
            // Passes parent, which is null when the activity started without extras.
            DataBaseHelper.getInstance().get_ALL_DEBTS(array, parent);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Replaces the contents in place, then rebuilds the derived lists before the adapter
            // is notified.
            sql_debtsArray.clear();
            sql_debtsArray.addAll(array);
            updateClientList();
            lwAdapter.notifyDataSetChanged();
            pw.dismiss();
            super.onPostExecute(result);
        }
    }
}
