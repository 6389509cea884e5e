/*
 * Lets the user pick a nomenclature row from a tree browsed one level at a time, and returns that
 * row's N_ID as the activity result. onCreate copies the rows from Global.copyBuffer. UpdateNomen
 * then optionally sorts them off the UI thread and fills nomenArray with the root level. Tapping a
 * group (onClickItem) rebuilds nomenArray as the chain of opened groups in openGroup, followed by
 * the children of the deepest one. Tapping an item, or a group's select image (onSelectGroup),
 * ends the activity with that row's N_ID. LwAdapter renders nomenArray directly, so every change
 * to it is followed by notifyDataSetChanged.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;

import java.util.ArrayList;

public class HierachlyView extends Activity {

    /**
     * Read from the "showInfo" intent extra; when true, item rows also show unit, balance, packing
     * and price.
     */
    private boolean showInfo;

    private ListView lw = null;
    private LwAdapter lwAdapter = null;
    /**
     * Rows currently shown and the list the adapter is bound to; it is cleared and refilled in
     * place rather than replaced, so the adapter keeps seeing the same list.
     */
    private ArrayList<O_NOMENCLATURE> nomenArray;
    /**
     * Every row of the tree, copied from Global.copyBuffer; getHierarchy filters it by parent to
     * build each visible level.
     */
    private ArrayList<O_NOMENCLATURE> sqlNomenArray;
    /**
     * Path of opened groups from the root down, in the order they were opened; it is shown at the
     * top of the list and drives the folder icons and colours.
     */
    private ArrayList<O_NOMENCLATURE> openGroup = new ArrayList<>();
    private ImageView waitImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, otherwise the platform throws when the feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.hierachly_view);
        super.onCreate(savedInstanceState);

        lw = findViewById(R.id.select_order_view_list);
        waitImage = findViewById(R.id.wait_image);

        findViewById(R.id.header_holder).setBackgroundColor(Global.getThemeColor());

        nomenArray = new ArrayList<>();
        sqlNomenArray = new ArrayList<>();
        openGroup = new ArrayList<>();

        // The buffer's rows are copied into a new list, and Global.copyBuffer is only set to null
        // once the list is built successfully, so after a failure it keeps its rows.
        if (Global.copyBuffer != null)
            sqlNomenArray.addAll(Global.copyBuffer);

        showInfo = getIntent().getBooleanExtra("showInfo", false);

        Global.executeAsyncTask(new UpdateNomen(), false);

    }

    @SuppressLint("StaticFieldLeak")
    private class UpdateNomen extends AsyncTask<Void, Void, Void> {
        /**
         * Value of option_sort_hierarchy; when true the rows are used in their buffered order,
         * with no sort, no empty-group removal and no spinner.
         */
        boolean sortHierarhy;

        @Override
        protected void onPreExecute() {
            // Global.preferences must be loaded before LwAdapter is built in onPostExecute,
            // because the adapter's field initialisers read it.
            if (Global.preferences == null)
                Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);

            sortHierarhy = Global.preferences.getBoolean("option_sort_hierarchy", false);

            if (sortHierarhy) {
                waitImage.setVisibility(View.GONE);
            } else {
                // Endless spin of the wait image about its own centre, one turn per 2.5 s, shown
                // while the background sort runs.
                RotateAnimation rotate = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(2500);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setRepeatCount(Animation.INFINITE);
                waitImage.startAnimation(rotate);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!sortHierarhy) {
                // Runs off the UI thread and changes sqlNomenArray in place; nothing else reads it
                // until onPostExecute.
                DataBaseHelper.getInstance().sort_HIERARCHY(sqlNomenArray);
                Global.deleteEmptyGroup(sqlNomenArray);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!sortHierarhy) {
                waitImage.clearAnimation();
                waitImage.setVisibility(View.GONE);
            }
            // There are two ways to fail: no rows at all, or rows with none at the root (null
            // parent). Either one ends the activity with a toast and no result.
            if (sqlNomenArray.isEmpty()) {
                Global.showToast(R.string.toast_hierarchy_buid_failed);
                finish();
            } else {
                getHierarchy(null);
                if (nomenArray.isEmpty()) {
                    Global.showToast(R.string.toast_hierarchy_buid_failed);
                    finish();
                } else {
                    lwAdapter = new LwAdapter(HierachlyView.this, nomenArray);
                    lw.setAdapter(lwAdapter);
                    lw.setOnItemClickListener(new onClickItem());
                    Global.copyBuffer = null;
                }
            }
            super.onPostExecute(aVoid);
        }
    }

    private class onClickItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A group click navigates instead of returning; nomenArray is rebuilt as the open path
            // followed by one level of children.
            O_NOMENCLATURE nom = nomenArray.get(position);
            if (nom.N_ISGROUP) {
                nomenArray.clear();
                // Tapping an already-open group closes it and every group opened below it.
                // Example: with path [A, B], tapping B truncates the path to [A] and lists A's
                // children; tapping A empties the path, and getHierarchy(null) lists the roots.
                if (openGroup.contains(nom)) {
                    int start = openGroup.indexOf(nom);
                    int end = openGroup.size() - 1;
                    if (end >= start) openGroup.subList(start, end + 1).clear();
                    nomenArray.addAll(openGroup);
                    getHierarchy(nom.N_PARENTID);
                } else {
                    // Every closed group on screen is a child of the last open group (or a root
                    // when the path is empty), so appending keeps openGroup a root-to-leaf path.
                    openGroup.add(nom);
                    nomenArray.addAll(openGroup);
                    getHierarchy(nom.N_ID);
                }
                lwAdapter.notifyDataSetChanged();

            } else {
                // A non-group row returns its N_ID under the "N_ID" extra and closes the activity.
                setResult(RESULT_OK, new Intent().putExtra("N_ID", nomenArray.get(position).N_ID));
                finish();
            }
        }
    }

    /**
     * Appends, without clearing, every row of sqlNomenArray whose N_PARENTID equals id, keeping
     * sqlNomenArray's order. A null id selects rows whose parent is null, and a non-null id never
     * matches a null parent. Callers clear nomenArray first when they need a fresh list.
     */
    private void getHierarchy(String id) {
        //  Добавляемые объекты в массив UI
        for (O_NOMENCLATURE nom : sqlNomenArray) {
            if ((id != null || nom.N_PARENTID != null) &&
                    (nom.N_PARENTID == null || !nom.N_PARENTID.equals(id))) continue;
            nomenArray.add(nom);
        }
    }


    public void onSelectGroup(View v) {
        // The tag is the adapter position that getView stored on the row's select-group image, so
        // this returns that row's N_ID, whether it is a group or an item.
        setResult(RESULT_OK, new Intent().putExtra("N_ID", nomenArray.get((Integer) v.getTag()).N_ID));
        finish();
    }

    private boolean isGroupOpen(O_NOMENCLATURE nom) {
        return openGroup.contains(nom);
    }

    /**
     * True when group's parent is on the open path, meaning the row is a child of an opened group;
     * each open group's N_ID must be non-null for the equals call.
     */
    private boolean isParentOpen(O_NOMENCLATURE group) {
        for (O_NOMENCLATURE nom : openGroup) {
            if (nom.N_ID.equals(group.N_PARENTID)) {
                return true;
            }
        }
        return false;
    }


    private static class ViewHolder {
        public LinearLayout orderViewLayout;
        public TextView orderViewName, balanceView, priceView, packingView, unitView;
        public ImageView orderViewImage, selectGroupImage;
        public LinearLayout packingHolder;
        public LinearLayout infoHolder;
    }

    private class LwAdapter extends ArrayAdapter<O_NOMENCLATURE> {
        /**
         * Read once when the adapter is built, so a changed setting only shows in a newly built
         * adapter.
         */
        private final int minimumBalance = Global.parseInt(Global.preferences.getString("minimum_balance", "0"));
        private final boolean codeInTitle = Global.isCodeInTitle();

        public LwAdapter(Context context, ArrayList<O_NOMENCLATURE> array) {
            super(context, 0, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            O_NOMENCLATURE nom = getItem(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.hierachly_view_list_item, null);
                viewHolder.orderViewLayout = convertView.findViewById(R.id.select_order_list_item_layout);
                viewHolder.orderViewName = convertView.findViewById(R.id.select_order_list_item_name);
                viewHolder.orderViewImage = convertView.findViewById(R.id.select_order_list_item_image);
                viewHolder.selectGroupImage = convertView.findViewById(R.id.select_group_image);
                viewHolder.balanceView = convertView.findViewById(R.id.text_balance);
                viewHolder.priceView = convertView.findViewById(R.id.text_price);
                viewHolder.packingView = convertView.findViewById(R.id.text_packing);
                viewHolder.unitView = convertView.findViewById(R.id.text_unit);
                viewHolder.packingHolder = convertView.findViewById(R.id.packing_holder);
                viewHolder.infoHolder = convertView.findViewById(R.id.info_holder);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every branch below sets visibility, icons and colours, because a recycled
            // convertView still carries the previous row's state.
            if (nom.N_ISGROUP) {
                viewHolder.infoHolder.setVisibility(View.GONE);
                viewHolder.selectGroupImage.setImageResource(R.drawable.ic_select_group);
                viewHolder.orderViewName.setTextColor(Color.WHITE);
                // Open groups are the path rows at the top; the path's root gets the parent-folder
                // icon and deeper ones the open-folder icon.
                if (isGroupOpen(nom)) {
                    if (Global.isEmpty(nom.N_PARENTID))
                        viewHolder.orderViewImage.setImageResource(R.drawable.ic_parent_folder);
                    else
                        viewHolder.orderViewImage.setImageResource(R.drawable.ic_open_folder);
                    viewHolder.orderViewLayout.setBackgroundColor(Global.getOpenGroupColor());
                } else {
                    viewHolder.orderViewImage.setImageResource(R.drawable.ic_closed_folder);
                    if (isParentOpen(nom))
                        viewHolder.orderViewLayout.setBackgroundColor(Global.getOpenChildColor());
                    else
                        viewHolder.orderViewLayout.setBackgroundColor(Global.getClosedGroupColor());
                }
            } else {

                if (showInfo) {
                    viewHolder.infoHolder.setVisibility(View.VISIBLE);
                    if (nom.N_FACTOR == 1) {
                        viewHolder.unitView.setText(nom.N_BASIC_UNIT_NAME);
                        viewHolder.unitView.setTypeface(null, Typeface.NORMAL);
                    } else {
                        viewHolder.unitView.setText(nom.N_UNIT_NAME);
                        viewHolder.unitView.setTypeface(null, Typeface.BOLD);
                    }

                    // Quantities are stored in base units and shown in the row's unit: a balance
                    // of 24 with N_FACTOR 6 shows 4. The red threshold compares the undivided
                    // balance with minimumBalance.
                    viewHolder.balanceView.setText(Global.sumFormat(nom.N_BALANCE / nom.N_FACTOR));

                    if (nom.N_BALANCE < minimumBalance)
                        viewHolder.balanceView.setTextColor(Color.RED);
                    else
                        viewHolder.balanceView.setTextColor(Color.BLACK);

                    if (nom.N_PACKING > 0) {
                        viewHolder.packingHolder.setVisibility(View.VISIBLE);
                        viewHolder.packingView.setText(Global.sumFormat(nom.N_PACKING / nom.N_FACTOR));
                    } else viewHolder.packingHolder.setVisibility(View.GONE);

                    if (nom.N_MANUAL_PRICE) {
                        viewHolder.priceView.setTextColor(Color.RED);
                    }
                    // Price is per base unit, scaled by the factor and then reduced by the
                    // percentage: N_PRICE 10, N_FACTOR 6 and a discount of 5 give 60 - 3 = 57.
                    if (nom.N_DISCOUNT_PERCENT != 0) {
                        viewHolder.priceView.setText(Global.sumFormat(nom.N_PRICE * nom.N_FACTOR - ((nom.N_PRICE * nom.N_FACTOR) * nom.N_DISCOUNT_PERCENT) / 100));
                        viewHolder.priceView.setTextColor(Color.BLUE);
                    } else {
                        viewHolder.priceView.setText(Global.sumFormat(nom.N_PRICE * nom.N_FACTOR));
                        viewHolder.priceView.setTextColor(Color.BLACK);
                    }
                } else viewHolder.infoHolder.setVisibility(View.GONE);


                viewHolder.selectGroupImage.setImageResource(R.drawable.ic_select_group_black);
                viewHolder.orderViewName.setTextColor(Color.BLACK);
                viewHolder.orderViewImage.setImageResource(R.drawable.ic_item);
                viewHolder.orderViewLayout.setBackgroundColor(Color.WHITE);
            }

            viewHolder.orderViewName.setText(Global.getNomenName(nom, codeInTitle));

            // Lets onSelectGroup find this row's position from the tapped image.
            viewHolder.selectGroupImage.setTag(position);

            return convertView;
        }
    }

}
