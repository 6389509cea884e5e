/*
 * Lists the local records that are waiting for upload or already confirmed, and lets the user
 * approve or remove them before leaving. On every resume a background task reads orders,
 * purchases, returns, inventories, store checks, questionnaires, cash orders, photos, clients,
 * task executions, cash warrants and nomenclature from DataBaseHelper. Each record becomes an
 * E_UPLOAD row, which is shown through an ArrayAdapter. Approving a row writes its id into that
 * type's approved table at once and sets isChanged. Removals and marker resets are only queued in
 * sets. When the user leaves with changes, a dialog either applies the queued work in approved()
 * or undoes the approvals in discard().
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.minedor.utils.SwipeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends ActivityBack and overrides its onHeaderEvent and onKeyDown, so that leaving the screen
 * with pending changes always goes through the save dialog.
 */
public class UploadJournal extends ActivityBack {

    /**
     * Backed by mDisplayArray. Its notifyDataSetChanged override also relabels the clear button
     * from the size of mMainArray.
     */
    private ListAdapter mListAdapter;
    /**
     * Every loaded row. Approval, the clear button and hasMarkRemove all read this list.
     */
    private ArrayList<Tables.E_UPLOAD> mMainArray;
    /**
     * The list the adapter renders. It is filled from the same temp list as mMainArray, and each
     * removal is applied to both lists, so the two hold the same rows.
     */
    private ArrayList<Tables.E_UPLOAD> mDisplayArray;
    private ListView mListView;
    /**
     * Simple names of the approved tables that markUpload inserted into. It is a set, so discard
     * clears each table once no matter how many rows were approved.
     */
    private Set<String> mApprovedTables;

    /**
     * UPDATE statements that reset N_REMOVE_MARKER to 0 for approved rows that carried the marker.
     * They are only executed in approved(). The set collapses duplicate statements for the same
     * row.
     */
    private Set<String> mUndeleteSet;
    /**
     * Rows with a remove marker that the user dropped with the delete button. The database is
     * touched for them only in approved(), and only for client and nomenclature rows.
     */
    private Set<Tables.E_UPLOAD> mDeleteSet;
    private Button mDeleteButton;

    /**
     * Set by markUpload and by a confirmed delete. While true, the back key and the header button
     * open the save dialog instead of leaving.
     */
    private boolean isChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.upload_journal);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.text_upload).toUpperCase());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mMainArray = new ArrayList<>();
        mDisplayArray = new ArrayList<>();
        mApprovedTables = new HashSet<>();
        mUndeleteSet = new HashSet<>();
        mDeleteSet = new HashSet<>();
        mListView = (ListView) findViewById(R.id.list_view);
        // The empty view also shows during loading, because updateData clears both lists before
        // the background read starts.
        mListView.setEmptyView(findViewById(R.id.text_view_empty));
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);
        // Row taps do nothing. The actions come from each row's swipe delete button and from the
        // two bottom buttons.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
        });
        // With rows present, asks to approve all of them. With none, the adapter has relabelled
        // the button as close, and it leaves the screen through the onHeaderEvent override.
        findViewById(R.id.button_clear).setOnClickListener(v -> {
            if(mMainArray.size() > 0) {
                new QuestionDialog(UploadJournal.this, R.string.delete_all_upload, (dialog, which) -> {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            // All the inserts from markUpload run inside one transaction. If any
                            // step throws, the exception is only logged, and the lists are left as
                            // they were without notifying the adapter.
                            DataBaseHelper.getInstance().beginTransaction();
                            for (Tables.E_UPLOAD main : mMainArray) {
                                markUpload(main);
                            }
                            DataBaseHelper.getInstance().endTransaction();
                            // The lists are cleared only after every row has been marked, so the
                            // view empties only on success.
                            mDisplayArray.clear();
                            mMainArray.clear();
                            mListAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            Global.writeLog(e.getMessage());
                        }
                    }
                }).show();
            } else {
                // Going through this class's override means the save dialog still appears if
                // isChanged was set earlier.
                onHeaderEvent(findViewById(R.id.back_button));
            }
        });

        mDeleteButton = (Button) findViewById(R.id.button_delete);
        // After confirmation, every row whose remove marker is set is moved into mDeleteSet and
        // dropped from both lists. Nothing is written to the database until approved(). Example:
        // with 5 rows of which 2 are marked, 3 rows remain and mDeleteSet holds 2.
        mDeleteButton.setOnClickListener(v -> new QuestionDialog(UploadJournal.this, R.string.delete_all_markremove_object, (dialog, which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                isChanged = true;
                for (Tables.E_UPLOAD main : mMainArray) {
                    if(main.N_REMOVE_MARKER)
                        mDeleteSet.add(main);
                }
                mMainArray.removeAll(mDeleteSet);
                mDisplayArray.removeAll(mDeleteSet);
                mListAdapter.notifyDataSetChanged();
            }
        }).show());
    }

    /**
     * Returns true on the first row in mMainArray with its remove marker set. This drives whether
     * the delete button is visible.
     */
    private boolean hasMarkRemove() {
        for (Tables.E_UPLOAD main : mMainArray) {
            if(main.N_REMOVE_MARKER)
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects the database each time the screen comes
        // back into view.
        updateData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @SuppressLint("StaticFieldLeak")
    private void updateData() {
        // Old rows are removed and the adapter is notified before loading, so stale entries are
        // not shown while the task runs.
        mMainArray.clear();
        mDisplayArray.clear();
        mListAdapter.notifyDataSetChanged();
        // The database reads run in doInBackground and fill temp. temp reaches the UI-bound lists
        // only in onPostExecute, on the main thread. Rows keep the order of the fetches below.
        new AsyncTask<Void, Void, Void>() {

            ArrayList<Tables.E_UPLOAD> temp;
            private PopupWait pw;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The wait popup covers the list for the whole load and is dismissed in
                // onPostExecute.
                pw = new PopupWait(getApplicationContext());
                pw.showFrontOf(mListView);
                // temp is created on the main thread before the background step starts appending
                // to it.
                temp = new ArrayList<>();
            }

            @Override
            protected Void doInBackground(Void... params) {

                // One list per source. Each get_ call on DataBaseHelper fills the list passed to
                // it.
                ArrayList<Tables.T_ORDER_TITLE> orderTitleArray = new ArrayList<>();
                ArrayList<Tables.T_RETURN_TITLE> returnTitleArray = new ArrayList<>();
                ArrayList<Tables.T_INVENTORY_TITLE> inventoryTitleArray = new ArrayList<>();
                ArrayList<Tables.T_STORECHECK_TITLE> storeCheckTitleArray = new ArrayList<>();
                ArrayList<Tables.T_ANSWER_TITLE> answerTitleArray = new ArrayList<>();
                ArrayList<Tables.T_PURCHASE_TITLE> purchaseTitleArray = new ArrayList<>();
                ArrayList<Tables.T_CASH_WARRANTS> cashWarrants = new ArrayList<>();
                ArrayList<Tables.T_PHOTO_FILE> photos = new ArrayList<>();
                ArrayList<Tables.T_CASH_ORDERS> cashOrders = new ArrayList<>();
                ArrayList<Tables.T_CLIENT> clients = new ArrayList<>();
                ArrayList<Tables.T_TASK_EXECUTION> task_execution = new ArrayList<>();
                ArrayList<Tables.T_NOMENCLATURE> nomenclature_array = new ArrayList<>();

                DataBaseHelper.getInstance().get_CASH_WARRANTS_FOR_UPLOAD(cashWarrants);
                DataBaseHelper.getInstance().get_NOMENCLATURE_UPDATES(nomenclature_array);
                // Every row records both its source table name and its approved table name, so
                // markUpload and getView can work on any row without knowing its type.
                for (Tables.T_NOMENCLATURE nomenclature : nomenclature_array) {
                    Tables.E_UPLOAD upload = new Tables.E_UPLOAD();
                    // The status is inverted compared with the document types: N_CHANGED true
                    // gives 0 (waiting for upload), false gives 1 (confirmed).
                    upload.N_STATUS = nomenclature.N_CHANGED ? 0 : 1;
                    upload.N_TITLE = Global.getResourceString(R.string.button_nomenclature);
                    upload.N_DESCRIPTION = nomenclature.N_NAME;
                    upload.N_ITEM_ID = nomenclature.N_ID;
                    upload.N_REMOVE_MARKER = nomenclature.N_REMOVE_MARKER;
                    upload.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_NOMENCLATURE.class.getSimpleName();
                    upload.N_TABLE_NAME = Tables.T_NOMENCLATURE.class.getSimpleName();
                    temp.add(upload);
                }
                // Order description: the client's name and address plus a newline, added only when
                // the lookup returns a non-null N_ID, then the short date and the formatted sum.
                // Example: with a client found it reads "Name Address\n<date> <sum>"; with none it
                // reads "<date> <sum>".
                DataBaseHelper.getInstance().get_ORDER_TITLE_FOR_UPLOAD(orderTitleArray);
                for (Tables.T_ORDER_TITLE title : orderTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(title.N_CLIENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    // N_UPLOAD true gives status 1, which getView shows in blue as confirmed.
                    // False gives 0, shown in red as waiting.
                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.order_name);
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE) + " " + Global.sumFormat(title.N_SUM);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_ORDERS.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_ORDER_TITLE.class.getSimpleName();
                    temp.add(main);
                }
                // Purchases are built the same way as orders: client prefix, date and sum.
                DataBaseHelper.getInstance().get_PURCHASE_TITLE_FOR_UPLOAD(purchaseTitleArray);
                for (Tables.T_PURCHASE_TITLE title : purchaseTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(title.N_CLIENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.purchase_name);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE) + " " + Global.sumFormat(title.N_SUM);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_PURCHASES.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_PURCHASE_TITLE.class.getSimpleName();
                    temp.add(main);
                }

                // Returns are built the same way as orders: client prefix, date and sum.
                DataBaseHelper.getInstance().get_RETURN_TITLE_FOR_UPLOAD(returnTitleArray);
                for (Tables.T_RETURN_TITLE title : returnTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(title.N_CLIENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.return_name);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE) + " " + Global.sumFormat(title.N_SUM);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_RETURNS.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_RETURN_TITLE.class.getSimpleName();
                    temp.add(main);
                }
                // Inventories have no client lookup, so the description is only the date.
                DataBaseHelper.getInstance().get_INVENTORY_TITLE_FOR_UPLOAD(inventoryTitleArray);
                for (Tables.T_INVENTORY_TITLE title : inventoryTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.inventory_name);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;

                    main.N_DESCRIPTION = "" + Global.dateToStringShort(title.N_DATE);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_INVENTORY.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_INVENTORY_TITLE.class.getSimpleName();
                    temp.add(main);
                }
                // Store checks get the client prefix and the date, but no sum.
                DataBaseHelper.getInstance().get_STORECHECK_TITLE_FOR_UPLOAD(storeCheckTitleArray);
                for (Tables.T_STORECHECK_TITLE title : storeCheckTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(title.N_CLIENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.storecheck_name_long);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_STORECHECK.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_STORECHECK_TITLE.class.getSimpleName();
                    temp.add(main);
                }
                // Questionnaires get the client prefix and the date, like store checks.
                DataBaseHelper.getInstance().get_ANSWER_TITLE_FOR_UPLOAD(answerTitleArray);
                for (Tables.T_ANSWER_TITLE title : answerTitleArray) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(title.N_CLIENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.text_questionnaire);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_ANSWERS.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_ANSWER_TITLE.class.getSimpleName();
                    temp.add(main);
                }
                // Cash orders find their client by N_PARENTID through get_CLIENT_FOR_PARENT_ID,
                // not by a client id.
                DataBaseHelper.getInstance().get_CASH_ORDERS_FOR_UPLOAD(cashOrders);
                for (Tables.T_CASH_ORDERS title : cashOrders) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";

                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_PARENT_ID(title.N_PARENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.cash_short);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_CASH_ORDERS.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_CASH_ORDERS.class.getSimpleName();
                    temp.add(main);
                }
                // Photos show only their date.
                DataBaseHelper.getInstance().get_PHOTOS_FOR_UPLOAD(photos);
                for (Tables.T_PHOTO_FILE file : photos) {
                    Tables.E_UPLOAD upload = new Tables.E_UPLOAD();
                    upload.N_STATUS = file.N_UPLOAD ? 1 : 0;
                    upload.N_TITLE = Global.getResourceString(R.string.tab_photos);
                    upload.N_REMOVE_MARKER = file.N_REMOVE_MARKER;
                    upload.N_DESCRIPTION = "" + Global.dateToStringShort(file.N_DATE);
                    upload.N_ITEM_ID = file.N_ID;
                    upload.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_PHOTOS.class.getSimpleName();
                    upload.N_TABLE_NAME = Tables.T_PHOTO_FILE.class.getSimpleName();
                    temp.add(upload);
                }

                // Client rows use the same inverted N_CHANGED status rule as nomenclature.
                DataBaseHelper.getInstance().get_CLIENT_UPDATES(clients);
                for (Tables.T_CLIENT client : clients) {
                    Tables.E_UPLOAD upload = new Tables.E_UPLOAD();
                    upload.N_STATUS = client.N_CHANGED ? 0 : 1;
                    upload.N_TITLE = Global.getResourceString(R.string.text_customer);
                    upload.N_REMOVE_MARKER = client.N_REMOVE_MARKER;
                    // Concatenating with "" always yields a String; a null name becomes the text
                    // "null".
                    upload.N_DESCRIPTION = "" + client.N_NAME;
                    upload.N_ITEM_ID = client.N_ID;
                    upload.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_CLIENTS.class.getSimpleName();
                    upload.N_TABLE_NAME = Tables.T_CLIENT.class.getSimpleName();
                    temp.add(upload);
                }

                // Task executions look up their client through N_CLIENT_ID.
                DataBaseHelper.getInstance().get_TASK_EXECUTION_FOR_UPLOAD(task_execution);
                for (Tables.T_TASK_EXECUTION execution : task_execution) {
                    Tables.E_UPLOAD upload = new Tables.E_UPLOAD();
                    String tempDescription = "";
                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(execution.N_CLIENT_ID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    upload.N_STATUS = execution.N_UPLOAD ? 1 : 0;
                    upload.N_TITLE = Global.getResourceString(R.string.button_task);
                    upload.N_REMOVE_MARKER = execution.N_REMOVE_MARKER;
                    upload.N_DESCRIPTION = tempDescription + Global.dateToStringShort(execution.N_DATE);
                    upload.N_ITEM_ID = execution.N_ID;
                    upload.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_TASK_EXECUTION.class.getSimpleName();
                    upload.N_TABLE_NAME = Tables.T_TASK_EXECUTION.class.getSimpleName();
                    temp.add(upload);
                }
                // Cash warrants, like cash orders, find their client by parent id.
                DataBaseHelper.getInstance().get_CASH_WARRANTS_FOR_UPLOAD(cashWarrants);
                for (Tables.T_CASH_WARRANTS title : cashWarrants) {
                    Tables.E_UPLOAD main = new Tables.E_UPLOAD();
                    String tempDescription = "";

                    Tables.T_CLIENT client = DataBaseHelper.getInstance().get_CLIENT_FOR_PARENT_ID(title.N_PARENTID);
                    if(client.N_ID != null)
                        tempDescription = client.N_NAME + " " + client.N_ADDRESS + "\n";

                    main.N_STATUS = title.N_UPLOAD ? 1 : 0;
                    main.N_TITLE = Global.getResourceString(R.string.cash_warrants_short);
                    main.N_REMOVE_MARKER = title.N_REMOVE_MARKER;
                    main.N_DESCRIPTION = tempDescription + Global.dateToStringShort(title.N_DATE);
                    main.N_ITEM_ID = title.N_ID;
                    main.N_APPROVED_TABLE_NAME = Tables.T_APPROVED_CASH_WARRANTS.class.getSimpleName();
                    main.N_TABLE_NAME = Tables.T_CASH_WARRANTS.class.getSimpleName();
                    temp.add(main);
                }
                // The result is Void; all output is passed through temp.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Both lists receive the same row objects, so a later remove of an item affects
                // the same entry in each.
                mMainArray.addAll(temp);
                mDisplayArray.addAll(temp);
                mListAdapter.notifyDataSetChanged();
                pw.dismiss();
                // The delete button is visible only when at least one loaded row carries a remove
                // marker.
                if(hasMarkRemove())
                    mDeleteButton.setVisibility(View.VISIBLE);
                else
                    mDeleteButton.setVisibility(View.GONE);
            }
        }.execute();
    }

    /**
     * Click listener for one row's swipe delete button. It approves that single row, then
     * collapses the row's view and removes the row from both lists.
     */
    private class DeleteController implements View.OnClickListener {
        private final View mView;
        private final Tables.E_UPLOAD mItem;

        public DeleteController(View view, Tables.E_UPLOAD mainItem) {
            mView = view;
            mItem = mainItem;
        }

        @Override
        public void onClick(View v) {
            markUpload(mItem);
            // Visibility is recomputed right after approval, while the item is still in
            // mMainArray.
            mDeleteButton.setVisibility(hasMarkRemove() ? View.VISIBLE : View.GONE);

            // The list removal is passed to Global.collapse as a callback rather than run
            // immediately.
            Global.collapse(mView, new Runnable() {
                @Override
                public void run() {
                    // Removal from both lists keeps mMainArray and mDisplayArray in step before
                    // the adapter redraws.
                    mDisplayArray.remove(mItem);
                    mMainArray.remove(mItem);
                    mListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Inserts the row id into its approved table immediately, which is why discard must clear
     * those tables again. For a marked row it only queues the marker reset for approved().
     * Example: an order with id 42 runs INSERT INTO T_APPROVED_ORDERS(N_ID) VALUES (42 passed
     * through quotesSQL). Both table names come from getSimpleName of Tables classes set during
     * the load.
     */
    private void markUpload(Tables.E_UPLOAD main) {
        String approvedString = "INSERT INTO " + main.N_APPROVED_TABLE_NAME + "(N_ID) VALUES (" + DataBaseHelper.getInstance().quotesSQL(main.N_ITEM_ID) + ")";
        DataBaseHelper.getInstance().execSimpleQueryFast(approvedString);

        String deleteMarkRemove = "UPDATE " + main.N_TABLE_NAME + " SET N_REMOVE_MARKER = 0 WHERE N_ID = " + DataBaseHelper.getInstance().quotesSQL(main.N_ITEM_ID);
        if(main.N_REMOVE_MARKER)
            mUndeleteSet.add(deleteMarkRemove);
        // Recording the table lets discard find every approved table that received an insert.
        mApprovedTables.add(main.N_APPROVED_TABLE_NAME);
        isChanged = true;
    }

    private class ListAdapter extends ArrayAdapter<Tables.E_UPLOAD> {

        public ListAdapter() {
            // The resource id is 0 because getView inflates its own layout. The adapter is given
            // mDisplayArray itself, so edits to that list appear after notifyDataSetChanged.
            super(UploadJournal.this, 0, mDisplayArray);
        }

        /**
         * Every list change goes through here, so the clear button reads close when mMainArray is
         * empty and clear otherwise.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if(mMainArray.size() == 0)
                ((Button)findViewById(R.id.button_clear)).setText(R.string.text_close);
            else
                ((Button)findViewById(R.id.button_clear)).setText(R.string.text_clear);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            final Tables.E_UPLOAD mainItem = getItem(position);

            // A recycled view that is GONE is not reused; a fresh item is inflated instead. Fresh
            // items have left swipe disabled and cache their child views in a ViewHolder tag.
            if (convertView == null || convertView.getVisibility() == View.GONE) {
                convertView = View.inflate(getContext(), R.layout.upload_list_item, null);
                ((SwipeLayout)convertView).setCanOpenLeft(false);
                mHolder = new ViewHolder();
                mHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                mHolder.descriptionView = (TextView) convertView.findViewById(R.id.description);
                mHolder.statusView = (TextView) convertView.findViewById(R.id.status_view);
                mHolder.imageView = (ImageButton) convertView.findViewById(R.id.image_view);
                mHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_button);
                convertView.setTag(mHolder);
            } else
                mHolder = (ViewHolder) convertView.getTag();

            ((SwipeLayout)convertView).closeBracingFast();
            mHolder.titleView.setText(mainItem.N_TITLE);
            mHolder.descriptionView.setText(mainItem.N_DESCRIPTION);
            // Status 0 shows as waiting for upload in red; any other value shows as confirmed in
            // blue.
            if(mainItem.N_STATUS == 0) {
                mHolder.statusView.setText(R.string.text_waiting_upload);
                mHolder.statusView.setTextColor(Color.RED);
            }
            else {
                mHolder.statusView.setText(R.string.name_confirmed);
                mHolder.statusView.setTextColor(Color.BLUE);
            }
            // Marked rows show the delete icon. Other rows use the icon SearchView gives for the
            // table, and a returned 0 falls back to the generic search icon.
            if(mainItem.N_REMOVE_MARKER) {
                mHolder.imageView.setImageResource(R.drawable.ic_delete);
            } else {
                int imageId = SearchView.getImageForTable(mainItem.N_TABLE_NAME);
                if (imageId != 0) mHolder.imageView.setImageResource(imageId);
                else mHolder.imageView.setImageResource(R.drawable.ic_search_item);
            }
            // A new listener is attached on each bind, so a recycled view always acts on the item
            // it currently shows.
            mHolder.deleteButton.setOnClickListener(new DeleteController(convertView, mainItem));

            return convertView;
        }

        /**
         * Caches the child views of one row so rebinding skips findViewById.
         */
        private class ViewHolder {
            public TextView descriptionView;
            public TextView titleView;
            public TextView statusView;
            public ImageButton imageView;
            public ImageButton deleteButton;
        }
    }

    /**
     * Positive runs approved(); any other result runs discard(). Either way the screen then leaves
     * through Global.onHeaderEvent, not through this class's override, which would open the dialog
     * again because isChanged is still set.
     */
    private void approvedAndExit() {
        new QuestionDialog(UploadJournal.this, R.string.save_changes, (dialog, which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE) {
                approved();
            } else {
                discard();
            }
            Global.onHeaderEvent(UploadJournal.this, findViewById(R.id.back_button));
        }).show();
    }

    /**
     * Calls each type's update_*_APPROVED helper. Then it runs the queued marker resets in one
     * transaction and the queued deletions in a second one.
     */
    private void approved() {
        DataBaseHelper.getInstance().update_CASH_ORDER_APPROVED();
        DataBaseHelper.getInstance().update_CASH_WARRANT_APPROVED();
        DataBaseHelper.getInstance().update_ORDER_TITLE_APPROVED();
        DataBaseHelper.getInstance().update_PURCHASE_TITLE_APPROVED();
        DataBaseHelper.getInstance().update_RETURN_TITLE_APPROVED();
        DataBaseHelper.getInstance().update_INVENTORY_TITLE_APPROVED();
        DataBaseHelper.getInstance().update_CLIENT_APPROVED();
        DataBaseHelper.getInstance().update_PHOTO_APPROVED();
        DataBaseHelper.getInstance().update_STORECHECK_APPROVED();
        DataBaseHelper.getInstance().update_ANSWER_TITLE_APPROVED();
        DataBaseHelper.getInstance().update_TASK_EXECUTION_APPROVED();
        DataBaseHelper.getInstance().update_NOMENCLATURE_APPROVED();
        // Each transaction is opened only when its set has entries.
        if(mUndeleteSet.size() > 0) {
            DataBaseHelper.getInstance().beginTransaction();
            for (String sql : mUndeleteSet) {
                DataBaseHelper.getInstance().execSimpleQueryFast(sql);
            }
            DataBaseHelper.getInstance().endTransaction();
        }
        if(mDeleteSet.size() > 0) {
            DataBaseHelper.getInstance().beginTransaction();
            for (Tables.E_UPLOAD upload : mDeleteSet) {
                // Only client and nomenclature rows lead to deletes here. Other rows in mDeleteSet
                // get no database change in this method.
                if(Tables.T_CLIENT.class.getSimpleName().equals(upload.N_TABLE_NAME)) {

                    Tables.T_CLIENT c = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(upload.N_ITEM_ID);
                    if(c != null) {
                        // the last address of a client removes the client as well
                        if (DataBaseHelper.getInstance().get_T_CLIENT_FOR_PARENT_ID(c.N_PARENTID).size() == 1) {
                            // Example: a client with addresses A and B loses only A. A client
                            // whose only address is removed is deleted as well, by its parent id.
                            DataBaseHelper.getInstance().deleteAddress(c.N_ID);
                            DataBaseHelper.getInstance().deleteClient(c.N_PARENTID);
                        } else {
                            DataBaseHelper.getInstance().deleteAddress(c.N_ID);
                        }
                    }
                } else if(Tables.T_NOMENCLATURE.class.getSimpleName().equals(upload.N_TABLE_NAME)) {
                    DataBaseHelper.getInstance().deleteNomenclature(upload.N_ITEM_ID);
                }
            }
            DataBaseHelper.getInstance().endTransaction();
        }
    }

    /**
     * Runs clearTable on each approved table that markUpload wrote into. mUndeleteSet and
     * mDeleteSet are left unapplied, so neither the marker resets nor the deletions reach the
     * database.
     */
    private void discard() {
        for (String tableName : mApprovedTables) {
            DataBaseHelper.getInstance().clearTable(tableName, false);
        }
    }

    /**
     * While isChanged is set, every key is consumed by returning true, and only Back opens the
     * save dialog. Otherwise the key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(isChanged) {
            if(keyCode == KeyEvent.KEYCODE_BACK)
                approvedAndExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies the same gate as the back key to the header's back action.
     */
    @Override
    public void onHeaderEvent(View view) {
        if(isChanged)
            approvedAndExit();
        else super.onHeaderEvent(view);
    }
}
