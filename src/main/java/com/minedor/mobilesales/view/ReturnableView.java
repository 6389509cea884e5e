/*
 * Shows clients that have returnable goods as an expandable list. Each group is a client, and its
 * children are the nomenclature lines stored for that client in mMainHasp. The map is reloaded on
 * every resume, after which the adapter is refreshed and the debt total is recomputed. Tapping a
 * line records the client and the line, then opens a context menu whose return entry packs the
 * client, its address and a one-line copy buffer for ReturnView. A search screen, started with
 * request code 0x301, returns a client id that is mapped back to a group position and scrolled to
 * with a short highlight.
 */
package com.minedor.mobilesales.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.database.Tables.O_ADDRESS;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.O_NOMEN_CLIENT;
import com.minedor.mobilesales.database.Tables.T_CLIENT;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.mobilesales.search.SearchView.O_SEARCH_ITEM;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.AnimatedExpandableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class ReturnableView extends ActivityBack {

    /**
     * Context menu item ids. onContextItemSelected acts on IDM_OPEN and passes every item on to
     * the superclass afterwards.
     */
    private final static int IDM_OPEN = 101;
    private final static int IDM_CHANCEL = 103;
    /**
     * Clients mapped to their lines. LinkedHashMap keeps insertion order, and that order gives
     * each group its position both in the adapter and in the search lookup.
     */
    private LinkedHashMap<T_CLIENT, ArrayList<O_NOMEN_CLIENT>> mMainHasp;
    private ListAdapter mListAdapter;
    private AnimatedExpandableListView mListView;
    /**
     * Set together when a child row is clicked and read by the context menu code. A non-null
     * mSelectedNomen is what lets the menu get items.
     */
    private Tables.T_CLIENT mSelectedClient;
    private Tables.O_NOMEN_CLIENT mSelectedNomen;
    private TextView mSumView;

    @Override
    protected void onCreate(Bundle arg0) {
        // Window features have to be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(arg0);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.returnable_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.returnable).toUpperCase());
        mMainHasp = new LinkedHashMap<>();
        mListView = (AnimatedExpandableListView) findViewById(R.id.list_view);
        // The empty view is shown in place of the list while mMainHasp has no clients.
        mListView.setEmptyView(findViewById(R.id.text_view_empty));
        mListAdapter = new ListAdapter();
        mListView.setAdapter(mListAdapter);

        // Returning true consumes the click, so the list's own instant expand and collapse are
        // replaced by the animated versions.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (parent.isGroupExpanded(groupPosition)) {
                    mListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    mListView.expandGroupWithAnimation(groupPosition);
                }

                return true;
            }
        });
        mSumView = (TextView) findViewById(R.id.sum_view);

    }

    /**
     * The first runnable fills mMainHasp through the database helper, and the second runnable,
     * handed to execute, refreshes the list, totals the debts and wires the search button. The map
     * is the same instance the adapter reads, so the adapter shows whatever the helper put into
     * it.
     */
    private void updateData() {
        QueryExecutor qe = new QueryExecutor(this, new Runnable() {

            @Override
            public void run() {
                DataBaseHelper.getInstance().get_RETURNABLE_CLIENT(mMainHasp);
            }
        });
        qe.execute(new Runnable() {

            @Override
            public void run() {
                mListAdapter.notifyDataSetChanged();
                // The total is the sum of N_MAX_DEBT over all clients. For example, 120.5 and 79.5
                // give 200, which Global.sumFormat then formats; with no clients it stays 0.
                float sum = 0;
                Set<T_CLIENT> set = mMainHasp.keySet();
                Iterator<T_CLIENT> i = set.iterator();
                while (i.hasNext()) {
                    T_CLIENT item = (T_CLIENT) i.next();
                    sum += item.N_MAX_DEBT;
                }
                mSumView.setText(Global.sumFormat(sum));

                findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SearchView reads its items from this static list, so the list is rebuilt
                        // from the current clients before each launch, with "T_CLIENT" passed for
                        // every item.
                        SearchView.array = new ArrayList<O_SEARCH_ITEM>();
                        for (T_CLIENT p : mMainHasp.keySet()) {
                            SearchView.array.add(new O_SEARCH_ITEM(p.N_ID, p.N_NAME, p.N_ADDRESS, "T_CLIENT"));
                        }
                        Intent intent = new Intent(ReturnableView.this, SearchView.class);
                        intent.putExtra("image_id", R.drawable.ic_search_client);
                        // 0x301 is the request code that onActivityResult checks to recognise the
                        // result of this search.
                        startActivityForResult(intent, 0x301);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here refreshes the data each time the screen comes back to the front,
        // including after ReturnView closes.
        updateData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Nothing is added until a child row has been clicked, so a menu opened before that has no
        // items.
        if (mSelectedNomen != null) {
            menu.add(0, IDM_OPEN, 0, Global.getResourceString(R.string.return_name));
            menu.add(0, IDM_CHANCEL, 0, Global.getResourceString(R.string.num_chancel));
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case IDM_OPEN:

                Intent i = new Intent(ReturnableView.this, ReturnView.class);
                Bundle b = new Bundle();
                // The client and its address are looked up by id and turned into bundles for
                // ReturnView, with "copy" set to true beside them.
                O_CLIENT oClient = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(mSelectedClient.N_ID);
                O_ADDRESS oAddress = DataBaseHelper.getInstance().get_ADRESSES(mSelectedClient.N_ID);
                b.putBundle("parent", DataBaseHelper.getInstance().classToBungle(oClient));
                b.putBundle("address", DataBaseHelper.getInstance().classToBungle(oAddress));
                b.putBoolean("copy", true);
                // Global.copyBuffer is replaced rather than appended to, so it holds only the
                // selected line when ReturnView starts.
                Global.copyBuffer = new ArrayList<>();
                O_NOMENCLATURE n = new O_NOMENCLATURE();
                n.N_ID = mSelectedNomen.N_NOMEN_ID;
                n.N_NUMBER = mSelectedNomen.N_NUMBER;
                // The unit price is the line sum divided by its count, rounded to two places: a
                // sum of 100 with a number of 3 gives 33.33. A count of zero or less skips the
                // division and leaves N_PRICE at the new object's default.
                if (n.N_NUMBER > 0) {
                    n.N_PRICE = (float) Global.round(mSelectedNomen.N_SUM
                            / n.N_NUMBER, 2);
                }
                Global.copyBuffer.add(n);
                i.putExtras(b);
                startActivity(i);
                break;
        }
        // Reached for every item, including IDM_OPEN after its break.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful search result that carries extras is handled; anything else goes
        // straight to the superclass.
        if (requestCode == 0x301 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            final String ID = data.getExtras().getString("N_ID");
            int selectedGroup = -1;

            // The group index is found by id in keySet order, the same order getGroup uses, so
            // index i here is group i in the list. If no client matches, selectedGroup stays -1
            // and the list is left as it is.
            ArrayList<T_CLIENT> list = new ArrayList<>(mMainHasp.keySet());
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(list.get(i).N_ID, ID)) {
                    selectedGroup = i;
                    break;
                }
            }
            if (selectedGroup != -1) {
                final int finalSelectedGroup = selectedGroup;
                // With every group collapsed, each group takes one flat row, so the group index
                // also serves as the row position for setSelection and getViewByPosition below.
                for (int i = 0; i < mMainHasp.keySet().size(); i++) {
                    mListView.collapseGroup(i);
                }
                // The steps are chained by delays: 300 ms after collapsing, the list scrolls to
                // the group; 50 ms later the name is tinted; 200 ms after that it turns white
                // again and the group expands with animation.
                mListView.postDelayed(new Runnable() {
                    public void run() {
                        mListView.setSelection(finalSelectedGroup);
                        mListView.postDelayed(new Runnable() {
                            public void run() {
                                View view = Global.getViewByPosition(finalSelectedGroup, mListView);
                                // The row may not be laid out yet. A missing row or name view
                                // skips both the highlight and the expansion.
                                if (view != null) {
                                    final TextView coloredView = (TextView) view.findViewById(R.id.name_view);
                                    if (coloredView != null) {
                                        coloredView.setTextColor(0xFFAAAEFE);
                                        coloredView.postDelayed(new Runnable() {
                                            public void run() {
                                                coloredView.setTextColor(Color.WHITE);
                                                mListView.expandGroupWithAnimation(finalSelectedGroup);
                                            }
                                        }, 200);
                                    }
                                }
                            }
                        }, 50);
                    }
                }, 300);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads mMainHasp directly. Each group lookup copies keySet into a new list, so a lookup costs
     * time in proportion to the number of clients.
     */
    private class ListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        /**
         * Read once when the adapter is built in onCreate, so a change to this setting shows only
         * in a newly created activity.
         */
        private final boolean codeInTitle = Global.isCodeInTitle();

        @Override
        public int getGroupCount() {
            return mMainHasp.keySet().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return new ArrayList<>(mMainHasp.keySet()).get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            T_CLIENT parent = new ArrayList<>(mMainHasp.keySet()).get(groupPosition);
            return mMainHasp.get(parent).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are just positions; hasStableIds returning false tells the list not to rely on
            // them across data changes.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (long) groupPosition * childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final T_CLIENT group = (T_CLIENT) getGroup(groupPosition);

            GroupViewHolder holder = null;
            // A row is inflated only when no recycled view is passed in; otherwise its holder
            // comes from the tag. Every field must therefore be set again on each call.
            if (convertView == null) {
                holder = new GroupViewHolder();
                convertView = View.inflate(ReturnableView.this, R.layout.returntable_list_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_view);
                holder.addressView = (TextView) convertView.findViewById(R.id.address_view);
                holder.objectView = (TextView) convertView.findViewById(R.id.object_view);
                holder.sumView = (TextView) convertView.findViewById(R.id.sum_view);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            holder.nameView.setText(group.N_NAME);
            holder.addressView.setText(group.N_ADDRESS);
            // Visibility is set in both branches because a recycled row may still carry the other
            // state.
            if (TextUtils.isEmpty(group.N_OBJECT)) {
                holder.objectView.setVisibility(View.GONE);
            } else {
                holder.objectView.setVisibility(View.VISIBLE);
                holder.objectView.setText(group.N_OBJECT);
            }
            holder.sumView.setText(Global.sumFormat(group.N_MAX_DEBT));
            return convertView;
        }

        @Override
        public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final O_NOMEN_CLIENT item = (O_NOMEN_CLIENT) getChild(groupPosition, childPosition);
            final T_CLIENT client = (T_CLIENT) getGroup(groupPosition);
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = View.inflate(ReturnableView.this, R.layout.client_returnable_view_list_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.name_view);
                holder.unitView = (TextView) convertView.findViewById(R.id.unit_view);
                holder.numberView = (TextView) convertView.findViewById(R.id.number_view);
                holder.sumView = (TextView) convertView.findViewById(R.id.sum_view);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            // When the setting is on, the line's N_ID is put in front of the nomenclature name,
            // separated by a space.
            if (codeInTitle) {
                holder.nameView.setText(item.N_ID + " " + item.N_NOMEN_NAME);
            } else {
                holder.nameView.setText(item.N_NOMEN_NAME);
            }
            holder.unitView.setText(item.N_UNIT_NAME);
            holder.sumView.setText(Global.sumFormat(item.N_SUM));
            holder.numberView.setText(Global.intFormat(item.N_NUMBER));
            // A new listener is attached on each bind, so a recycled row always refers to the item
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mSelectedClient = client;
                    mSelectedNomen = item;
                    // Registering on each click lets openContextMenu go through
                    // onCreateContextMenu, which by now sees mSelectedNomen set.
                    ReturnableView.this.registerForContextMenu(v);
                    ReturnableView.this.openContextMenu(v);
                }
            });
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // Uses the same keySet order as getGroup, so the count matches the children that
            // getChild returns for this position.
            T_CLIENT client = new ArrayList<>(mMainHasp.keySet()).get(groupPosition);
            return mMainHasp.get(client).size();
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        private class ItemViewHolder {
            public TextView nameView;
            public TextView unitView;
            public TextView numberView;
            public TextView sumView;
        }

        private class GroupViewHolder {
            public TextView nameView;
            public TextView addressView;
            public TextView objectView;
            public TextView sumView;
        }

    }
}
