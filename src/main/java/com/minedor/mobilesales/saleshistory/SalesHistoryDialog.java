/*
 * Shows a dialog that lists earlier documents of one type for a client or warehouse. Each document
 * expands into its line items, and the user can tick items to hand back. After construction and
 * the optional setters, onCreate builds the window and list, then updateData loads the document
 * titles newest first, plus their lines, into mDocumentMap, which the inner adapter reads for
 * every row. Tick state lives on the loaded items' N_CHECKED fields, which the group boxes, item
 * boxes and the OK button all share. The static isHistoryAvailable runs a one-row query against
 * the same title table, so a caller can skip opening the dialog when it would show nothing.
 */
package com.minedor.mobilesales.saleshistory;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.AsyncExecutor;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.AnimatedExpandableListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The list is filled only after onCreate, so call the setters below before the dialog is first
 * shown: onCreate and updateData read their fields at that point.
 */
@SuppressWarnings("WeakerAccess")
public class SalesHistoryDialog extends Dialog
{

    /**
     * Receives the ticked items when OK is pressed; if it stays null, OK just closes the dialog.
     */
    private OnSelectListener mListener;
    /**
     * Client or warehouse whose documents are listed: its N_ID filters the title query and its
     * N_NAME becomes the dialog title.
     */
    private final Tables    .O_BASE_INFO_TYPE mSelection;
    /**
     * Picks the table pair to read: 0 orders, 2 returns, 3 store checks, 12 inventories, 13
     * purchases. Any other value loads nothing, and the dialog then closes itself.
     */
    private final int  mDocumentType;
    /**
     * When true, the OK button and every checkbox are hidden, leaving a read-only list.
     */
    private boolean isOnlyView = false;
    /**
     * Documents in newest-first order, each mapped to its lines; the LinkedHashMap keeps that
     * order, so group positions follow it. Created in onCreate and refilled by updateData.
     */
    private LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>> mDocumentMap;
    private AnimatedExpandableListView mListView;
    private ListAdapter mListAdapter;
    /**
     * Id of the document being edited, excluded from the queries so the history never lists it.
     */
    private String mCurrentDocumentId;

    public SalesHistoryDialog(Context context, Tables.O_BASE_INFO_TYPE selection, int documentType)
    {
        super(context, R.style.SlideDialogTopDown);
        mSelection    = selection;
        mDocumentType = documentType;

    }

    /**
     * A null address throws NullPointerException here, because its fields are read before
     * delegating to the other constructor.
     */
    public SalesHistoryDialog(Context context, Tables.O_ADDRESS cntrahent, int documentType)
    {
        this(context, new Tables.O_BASE_INFO_TYPE(cntrahent.N_ID, cntrahent.N_NAME), documentType);
    }

    @SuppressWarnings("WeakerAccess")
    public interface OnSelectListener
    {
        /**
         * Gets the ticked lines across all documents, in group order then line order; the list may
         * be empty.
         */
        void onSelect(ArrayList<Tables.O_NOMENCLATURE> docs);
    }

    public void setOnSelectListener(OnSelectListener listener)
    {
        mListener = listener;
    }

    public void setOnlyView(boolean onlyView)
    {
        isOnlyView = onlyView;
    }

    public void setCurrentDocumentId(String currentDocumentId)
    {
        mCurrentDocumentId = currentDocumentId;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String sqlEscape(Object value)
    {
        // For example O'Hara becomes O''Hara; a null value becomes the text null, so a missing
        // current id excludes only an id spelled that way.
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Only a null selection from the first constructor reaches this; returning before
        // super.onCreate skips building any views.
        if    (mSelection == null)
        {
            super.dismiss();
            return;
        }

        // requestWindowFeature must run before any content is set, so it comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        // The transparent background lets the layout's own shape show, and a dim amount of 0.5
        // darkens the screen behind to half.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().addFlags(2);
        this.getWindow().setDimAmount(0.5F);

        // The window is stretched to full screen only after the content is set.
        setContentView(R.layout.dialog_sales_history);
        //noinspection ConstantConditions
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        //noinspection ConstantConditions
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mListView = (AnimatedExpandableListView) findViewById(R.id.list_view);
        // Map and adapter exist before updateData runs, so the list shows zero groups until the
        // data arrives.
        mDocumentMap = new LinkedHashMap<>();
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {

            @Override
            public boolean onGroupClick(
                final ExpandableListView parent, final View v,
                final int groupPosition, final long id)
            {
                if (parent.isGroupExpanded(groupPosition))
                {
                    mListView.collapseGroupWithAnimation(groupPosition);
                }
                else
                {
                    mListView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true consumes the click, so the list's own expand or collapse does not
                // run on top of the animated one.
                return true;
            }
        });

        ((TextView) findViewById(R.id.title_view)).setText(mSelection.N_NAME);
        // isOnlyView is read once here, so calling setOnlyView after the dialog is shown does not
        // change the OK button.
        if (!isOnlyView)
            findViewById(R.id.button_ok).setOnClickListener((view) -> {
                if (mListener != null)
                {
                    ArrayList<Tables.O_NOMENCLATURE> res = new ArrayList<>();
                    // Walks the documents in map order and each document's lines in line-number
                    // order, keeping only ticked lines.
                    for (Tables.O_DOCUMENT document : mDocumentMap.keySet()) {
                        for (Tables.O_NOMENCLATURE nom : mDocumentMap.get(document)) {
                            if (nom.N_CHECKED)
                                res.add(nom);
                        }
                    }
                    // Called even when nothing is ticked, with an empty list.
                    mListener.onSelect(res);
                }
                // Closes the dialog whether or not a listener is set.
                dismiss();
            });
        else findViewById(R.id.button_ok).setVisibility(View.GONE);

        findViewById(R.id.button_cancel).setOnClickListener((view) ->{
            dismiss();
        });


        updateData();
    }


    private void updateData()
    {
        // The Callable builds a fresh map from the database, and the ResultRunnable then copies it
        // into mDocumentMap, so the adapter never sees a half-built map.
        new AsyncExecutor<>(getWindow().getDecorView(), new Callable<LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>>>() {
            @Override
            public LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>> call() throws Exception {
                LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>> result = new LinkedHashMap<>();

                String documentQuery;
                // Inventories filter on N_WAREHOUSE_ID and the other types on N_CLIENTID; all
                // exclude the current document and sort newest first.
                switch (mDocumentType) {
                    case 0: // orders
                        documentQuery = "SELECT * FROM T_ORDER_TITLE WHERE N_CLIENTID = " + DataBaseHelper.getInstance().
                                quotesSQL(mSelection.N_ID) + " AND N_ID <> '"+sqlEscape(mCurrentDocumentId)+"' ORDER BY N_DATE DESC";
                        break;
                    case 2: // returns
                        documentQuery = "SELECT * FROM T_RETURN_TITLE WHERE N_CLIENTID = " + DataBaseHelper.getInstance().
                                quotesSQL(mSelection.N_ID) + " AND N_ID <> '"+sqlEscape(mCurrentDocumentId)+"' ORDER BY N_DATE DESC";
                        break;
                    case 3: // store checks
                        documentQuery = "SELECT * FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + DataBaseHelper.getInstance().
                                quotesSQL(mSelection.N_ID) + " AND N_ID <> '"+sqlEscape(mCurrentDocumentId)+"' ORDER BY N_DATE DESC";
                        break;
                    case 12: // inventories
                        documentQuery = "SELECT * FROM T_INVENTORY_TITLE WHERE N_WAREHOUSE_ID = " + DataBaseHelper.getInstance().
                                quotesSQL(mSelection.N_ID) + " AND N_ID <> '"+sqlEscape(mCurrentDocumentId)+"' ORDER BY N_DATE DESC";
                        break;
                    case 13: // purchases
                        documentQuery = "SELECT * FROM T_PURCHASE_TITLE WHERE N_CLIENTID = " + DataBaseHelper.getInstance().
                                quotesSQL(mSelection.N_ID) + " AND N_ID <> '"+sqlEscape(mCurrentDocumentId)+"' ORDER BY N_DATE DESC";
                        break;
                    default:
                        // An unsupported type yields an empty map, which makes the result step
                        // dismiss the dialog.
                        return result;
                }

                ArrayList<Tables.O_DOCUMENT> documents = new ArrayList<>();
                DataBaseHelper.getInstance().getTable(documentQuery, Tables.O_DOCUMENT.class, documents, false);

                // Runs one line query per document, so N documents cost N+1 queries.
                for (Tables.O_DOCUMENT document : documents) {

                    String itemQuery;
                    switch (mDocumentType) {
                        case 0:
                            // The nomenclature columns are listed after t.* under the names
                            // O_NOMENCLATURE reads; IFNULL turns a missing unit name into an empty
                            // string.
                            itemQuery = "SELECT t.*, n.N_ID AS N_ID, n.N_NAME AS N_NAME, n.N_BG_COLOR AS N_BG_COLOR, n.N_TEXT_COLOR AS N_TEXT_COLOR, "
                                + "IFNULL(n.N_BASIC_UNIT_NAME,'') AS N_BASIC_UNIT_NAME "
                                + " FROM T_ORDER_TABLE AS t INNER JOIN T_NOMENCLATURE AS n "
                                + " ON n.N_ID = t.N_NOMENID WHERE N_TITLEID = '" + sqlEscape(document.N_ID) + "' ORDER BY N_LINE_NUMBER";
                            break;
                        case 2:
                            itemQuery = "SELECT t.*, n.N_ID AS N_ID, n.N_NAME AS N_NAME, n.N_BG_COLOR AS N_BG_COLOR, n.N_TEXT_COLOR AS N_TEXT_COLOR, "
                                    + "IFNULL(n.N_BASIC_UNIT_NAME,'') AS N_BASIC_UNIT_NAME "
                                    + " FROM T_RETURN_TABLE AS t INNER JOIN T_NOMENCLATURE AS n "
                                    + " ON n.N_ID = t.N_NOMENID WHERE N_TITLEID = '" + sqlEscape(document.N_ID) + "' ORDER BY N_LINE_NUMBER";
                            break;
                        case 3:
                            // Store-check lines carry N_BALANCE, aliased as N_NUMBER so the item
                            // row shows it through the same field as other types.
                            itemQuery = "SELECT t.*, t.N_BALANCE AS N_NUMBER, n.N_ID AS N_ID, n.N_NAME AS N_NAME, n.N_BG_COLOR AS N_BG_COLOR, n.N_TEXT_COLOR AS N_TEXT_COLOR, "
                                    + " IFNULL(n.N_BASIC_UNIT_NAME,'') AS N_BASIC_UNIT_NAME "
                                    + " FROM T_STORECHECK_TABLE AS t INNER JOIN T_NOMENCLATURE AS n "
                                    + " ON n.N_ID = t.N_NOMENID WHERE N_TITLEID = '" + sqlEscape(document.N_ID) + "' ORDER BY N_LINE_NUMBER";
                            break;
                        case 12:
                            // Inventory lines carry N_FACT_NUMBER, aliased as N_NUMBER for the
                            // same reason.
                            itemQuery = "SELECT t.*, t.N_FACT_NUMBER AS N_NUMBER, n.N_ID AS N_ID, n.N_NAME AS N_NAME, n.N_BG_COLOR AS N_BG_COLOR, n.N_TEXT_COLOR AS N_TEXT_COLOR, "
                                    + " IFNULL(n.N_BASIC_UNIT_NAME,'') AS N_BASIC_UNIT_NAME "
                                    + " FROM T_INVENTORY_TABLE AS t INNER JOIN T_NOMENCLATURE AS n "
                                    + " ON n.N_ID = t.N_NOMENID WHERE N_TITLEID = '" + sqlEscape(document.N_ID) + "' ORDER BY N_LINE_NUMBER";
                            break;
                        case 13:
                            itemQuery = "SELECT t.*, n.N_ID AS N_ID, n.N_NAME AS N_NAME, n.N_BG_COLOR AS N_BG_COLOR, n.N_TEXT_COLOR AS N_TEXT_COLOR, "
                                    + "IFNULL(n.N_BASIC_UNIT_NAME,'') AS N_BASIC_UNIT_NAME "
                                    + " FROM T_PURCHASE_TABLE AS t INNER JOIN T_NOMENCLATURE AS n "
                                    + " ON n.N_ID = t.N_NOMENID WHERE N_TITLEID = '" + sqlEscape(document.N_ID) + "' ORDER BY N_LINE_NUMBER";
                            break;
                        default:
                            continue;
                    }

                    ArrayList<Tables.O_NOMENCLATURE> items = new ArrayList<>();
                    DataBaseHelper.getInstance().getTable(itemQuery, Tables.O_NOMENCLATURE.class, items, false);
                    // Documents with no lines are left out, so every group in the map has at least
                    // one child.
                    if (items.size() > 0)
                        result.put(document, items);
                }
                return result;
            }
        }).execute(new AsyncExecutor.ResultRunnable<LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>>>() {
            @Override
            public void run() {
                LinkedHashMap<Tables.O_DOCUMENT, ArrayList<Tables.O_NOMENCLATURE>> result = getResult();
                // With no document to show, the dialog closes instead of appearing empty.
                if( result.keySet().size() == 0 )
                    dismiss();
                else {
                    // Clearing first and then copying keeps the result's newest-first order.
                    mDocumentMap.clear();
                    for (Tables.O_DOCUMENT document : result.keySet()) {
                        mDocumentMap.put(document, result.get(document));
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reads mDocumentMap on every call and holds no copy, so notifyDataSetChanged is enough after
     * the map or N_CHECKED changes.
     */
    private class ListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter
    {

        private Set<View> test = new HashSet<>();

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, final ViewGroup parent) {
            final Tables.O_DOCUMENT document = (Tables.O_DOCUMENT) getGroup(groupPosition);

            GroupViewHolder holder;
            if (view == null) {
                holder = new GroupViewHolder();
                view = View.inflate(getContext(), R.layout.dialog_sales_history_group, null);
                holder.titleView = (TextView) view.findViewById(R.id.title_view);
                holder.sumView = (TextView) view.findViewById(R.id.sum_view);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (GroupViewHolder) view.getTag();
            }

            // Formats the month name in the device's default locale.
            holder.titleView.setText(new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).format(document.N_DATE));
            holder.sumView.setText(Global.currency(document.N_SUM));
            // INVISIBLE rather than GONE keeps the space, so zero-sum rows stay aligned with the
            // others.
            holder.sumView.setVisibility(document.N_SUM != 0F ? View.VISIBLE : View.INVISIBLE);

            // The group box is ticked only when each line is ticked: with three lines and two
            // ticked, it shows unticked.
            boolean allChecked = true;
            ArrayList<Tables.O_NOMENCLATURE> items = mDocumentMap.get(document);
            if (items != null)
                for (Tables.O_NOMENCLATURE item : items) {
                    if (!item.N_CHECKED) {
                        allChecked = false;
                        break;
                    }
                }
            // The old listener is removed before setChecked, so that a recycled view's listener,
            // possibly bound to another document, does not fire and overwrite that document's
            // lines.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(allChecked);

            // Hides the box's parent too, so no empty container remains in read-only mode.
            if (isOnlyView) {
                holder.checkBox.setVisibility(View.GONE);
                ((ViewGroup) holder.checkBox.getParent()).setVisibility(View.GONE);
            } else {

                // Ticking a group sets every line in it, then rebinds all rows so the child boxes
                // redraw to match.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ArrayList<Tables.O_NOMENCLATURE> items = mDocumentMap.get(document);
                        for (Tables.O_NOMENCLATURE item : items)
                            item.N_CHECKED = isChecked;
                        notifyDataSetChanged();
                    }
                });
            }
            return view;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            final Tables.O_NOMENCLATURE nomenclature = (Tables.O_NOMENCLATURE) getChild(groupPosition, childPosition);

            // A passed-in view is reused only if it has layout params with a height other than 1;
            // otherwise a fresh row is inflated.
            boolean createView = true;
            if (view != null && view.getLayoutParams() != null && view.getLayoutParams().height != 1) {
                createView = false;
            }

            ItemViewHolder holder;
            if (view == null || createView) {
                holder = new ItemViewHolder();
                view = View.inflate(getContext(), R.layout.dialog_sales_history_item, null);
                holder.titleView = (TextView) view.findViewById(R.id.title_view);
                holder.numberView = (TextView) view.findViewById(R.id.number_view);
                holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            holder.titleView.setText(nomenclature.N_NAME);
            // Appends the unit after a space only when one exists, so a line without a unit shows
            // the number alone.
            holder.numberView.setText(Global.intFormat(nomenclature.N_NUMBER) + (Global.isEmpty(nomenclature.N_BASIC_UNIT_NAME) ? "" : " " + nomenclature.N_BASIC_UNIT_NAME));

            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(nomenclature.N_CHECKED);
            // Changing one line rebinds all rows, so the group box is recomputed from its lines.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nomenclature.N_CHECKED = isChecked;
                    notifyDataSetChanged();
                }
            });

            if (isOnlyView) {
                holder.checkBox.setVisibility(View.GONE);
                ((ViewGroup) holder.checkBox.getParent()).setVisibility(View.GONE);
            }

            // A positive colour gets its alpha forced to opaque, so 0x336699 is drawn as
            // 0xFF336699. Zero or a negative value gives a transparent background here and black
            // text below.
            if (nomenclature.N_BG_COLOR > 0)
                holder.titleView.setBackgroundColor(0xFF000000 | nomenclature.N_BG_COLOR);
            else
                holder.titleView.setBackgroundColor(0);

            if (nomenclature.N_TEXT_COLOR > 0)
                holder.titleView.setTextColor(0xFF000000 | nomenclature.N_TEXT_COLOR);
            else
                holder.titleView.setTextColor(0xFF000000);

            return view;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Looks up the document key at this position, then counts its lines.
            return mDocumentMap.get(getGroup(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Maps a position to the key at that index in insertion order, so position 0 is the
            // newest document.
            return mDocumentMap.keySet().toArray()[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return mDocumentMap.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mDocumentMap.get(getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private class GroupViewHolder {
            public TextView titleView;
            public TextView sumView;
            public CheckBox checkBox;
        }

        private class ItemViewHolder {
            public TextView titleView;
            public TextView numberView;
            public CheckBox checkBox;
        }
    }



    /**
     * Checks without opening the dialog whether updateData would find at least one other document
     * title of this type. It does not check whether those documents have lines, which updateData
     * also requires.
     */
    public static boolean isHistoryAvailable(final Tables.O_BASE_INFO_TYPE cntrahent, int documentType, String currentDocument)
    {
        if (cntrahent == null)
            return false;

        String checkQuery;

        switch (documentType) {
            case 0:
                // This query quotes the id itself through sqlEscape and uses LIMIT 1, since only
                // the existence of a row matters.
                checkQuery = "SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = '" + sqlEscape(cntrahent.N_ID) + "' AND N_ID <> '"+sqlEscape(currentDocument)+"' LIMIT 1";
                break;
            case 2:
                checkQuery = "SELECT N_ID FROM T_RETURN_TITLE WHERE N_CLIENTID = '" + sqlEscape(cntrahent.N_ID) + "' AND N_ID <> '"+sqlEscape(currentDocument)+"' LIMIT 1";
                break;
            case 3:
                checkQuery = "SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = '" + sqlEscape(cntrahent.N_ID) + "' AND N_ID <> '"+sqlEscape(currentDocument)+"' LIMIT 1";
                break;
            case 12:
                checkQuery = "SELECT N_ID FROM T_INVENTORY_TITLE WHERE N_WAREHOUSE_ID = '" + sqlEscape(cntrahent.N_ID) + "' AND N_ID <> '"+sqlEscape(currentDocument)+"' LIMIT 1";
                break;
            case 13:
                checkQuery = "SELECT N_ID FROM T_PURCHASE_TITLE WHERE N_CLIENTID = '" + sqlEscape(cntrahent.N_ID) + "' AND N_ID <> '"+sqlEscape(currentDocument)+"' LIMIT 1";
                break;
            default:
                return false;
        }

        // A null cursor counts as no history.
        Cursor cursor = DataBaseHelper.getInstance().execCursorQuery(checkQuery, false);
        boolean hasDocuments = false;
        if (cursor != null) {
            // moveToFirst is true only when the query returned a row. The cursor is closed before
            // the result is returned.
            hasDocuments = cursor.moveToFirst();
            cursor.close();
        }
        return hasDocuments;
    }
}
