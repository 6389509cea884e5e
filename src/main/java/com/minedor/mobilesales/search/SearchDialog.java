/*
 * Shows a full-screen search dialog over search records loaded for one table, filters them as the
 * user types, and reports the tapped record to a listener. Records go through QueryExecutor into
 * the static SearchView.array. Once that list has content, the adapter, click handler and text
 * watcher are attached, so typing has no effect before data arrives. The adapter keeps a full copy
 * for filtering and rewrites the shared list with each result, which lets the click handler read
 * the tapped record from SearchView.array by its visible position. When ads are enabled, a banner
 * is loaded and retried 30 seconds after each failure, with the MinedorAd view shown in its place
 * meanwhile.
 */
package com.minedor.mobilesales.search;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchDialog extends Dialog {

    /**
     * Receives the id, table name and name of the tapped record, taken from the shared list at the
     * clicked position.
     */
    public interface OnSelectItemListener{
        void onSelect(String _id, String _table, String name);
    }

    private ListView lw;
    private LwAdapter lwAdapter;
    private OnSelectItemListener mOnSelectListener;
    /**
     * Icon for records whose table name is empty. Zero falls back to the generic search icon in
     * getView.
     */
    private int imageID;
    private String searchString;
    /**
     * Set once in updateData from the first record only: if that record has no description,
     * description views are hidden for every row.
     */
    private boolean discriptionGone;
    /**
     * When false, records without a table name must have their first search word match the start
     * of their text (see lwFilter). It is read from preferences in onCreate and defaults to true.
     */
    private boolean fragmentSearch = true;
    private EditText searchEditText;
    /**
     * Zero means keep the input type from the layout. Any other value is applied in onCreate, so
     * setInputType must be called before the dialog is shown.
     */
    private int inputType;
    private String mTableName;
    private FrameLayout mAdViewHolder;
    private AdView mAdView;
    private final AdRefreshListener mAdListener = new AdRefreshListener();
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    private MinedorAd mMinedorAd;

    public SearchDialog(Context context, String tableName, OnSelectItemListener onSelectListener) {
        super(context, R.style.SlideDialogTopDown);
        mOnSelectListener = onSelectListener;
        mTableName = tableName;
        // SearchView.array is static and shared. It is created here if missing so get_SEARCH
        // always has a list to fill.
        if (SearchView.array == null) SearchView.array = new ArrayList<>();
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    /**
     * The first runnable fills the shared list for mTableName. The runnable passed to execute
     * checks the result and wires up the UI. With no data, a toast is shown and the dialog closes
     * before any listeners are attached.
     */
    public void updateData(){
        new QueryExecutor (getWindow().getDecorView(), new Runnable() {
            @Override public void run() {
                DataBaseHelper.getInstance().get_SEARCH(SearchView.array, mTableName);
            }
        }).execute(new Runnable() { @Override public void run() {
            if (SearchView.array == null || SearchView.array.isEmpty()){
                Global.showToast(R.string.toast_no_search_data);
                dismiss();
                return;
            }

            if(TextUtils.isEmpty(SearchView.array.get(0).N_DISCRIPTION))discriptionGone = true;
            lwAdapter = new LwAdapter(getContext(), R.layout.search_view_list_item, SearchView.array);
            lw.setAdapter(lwAdapter);
            lw.setOnItemClickListener(new onClickListItem());
            searchEditText.addTextChangedListener(new onSearchTextChange());
            // mMinedorAd is looked up before loadAd, because AdRefreshListener toggles it without
            // a null check.
            mMinedorAd = findViewById(R.id.minedorAd);
            LinearLayout movie_detail_banner = findViewById(R.id.admob_banner);
            if (!Global.disableAd && movie_detail_banner!= null && Global.SHOW_AD) {
                movie_detail_banner.setVisibility(View.VISIBLE);
                loadAd();
            }
        }});
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView adds content. That is why
        // both calls come before super.onCreate here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.search_dialog);
        super.onCreate(savedInstanceState);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        findViewById(R.id.header).setBackgroundColor(Global.getThemeColor());
        lw = findViewById(R.id.list_view);
        searchEditText = findViewById(R.id.search_edit_text);
        // Posted so the keyboard is requested once the field is attached and can take focus.
        searchEditText.post(() -> Global.showSoftInput(searchEditText));
        if (Global.preferences != null) fragmentSearch =  Global.preferences.getBoolean("search_fragments", true);
        if(inputType != 0) searchEditText.setInputType(inputType);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            dismiss();
        }});
        // Called last because its completion code uses lw and searchEditText, which are assigned
        // above.
        updateData();
    }

    @Override
    public void dismiss() {
        // Hides the keyboard and cancels pending ad retries before closing, so a retry scheduled
        // by onAdFailedToLoad cannot run after dismissal.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        mRetryHandler.removeCallbacksAndMessages(null);
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through dismiss so the keyboard and retry cleanup above also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built on SearchView.array itself, so clear and addAll in publishResults change that shared
     * list. allArray is a separate copy, so every filter pass starts from the full record set.
     */
    private class LwAdapter extends ArrayAdapter<SearchView.O_SEARCH_ITEM> {
        private final ArrayList<SearchView.O_SEARCH_ITEM> allArray;
        private final LayoutInflater li;

        public LwAdapter(Context context, int textViewResourceId, List<SearchView.O_SEARCH_ITEM> objects) {
            super(context, textViewResourceId, objects);
            allArray = new ArrayList<>(objects);
            li = LayoutInflater.from(context);
        }

        @NonNull @Override
        public Filter getFilter() {
            return new lwFilter();
        }

        @Override
        @NonNull public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            SearchView.O_SEARCH_ITEM item = getItem(position);

            ViewHolder viewHolder;
            View view;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = li.inflate(R.layout.search_view_list_item, parent, false);
                viewHolder.nameView = view.findViewById(R.id.name_view);
                viewHolder.discriptionView = view.findViewById(R.id.discription_view);
                viewHolder.image = view.findViewById(R.id.image);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SpannableString nameString = null;
            if(!TextUtils.isEmpty(searchString) && item.N_NAME != null) {
                // The offset is found in the lowercased name and applied to the original, so the
                // span relies on lowercasing keeping the string length.
                int indexOfNameFromItem = item.N_NAME.toLowerCase(Locale.getDefault()).indexOf(searchString);
                if (indexOfNameFromItem != -1) {
                    nameString = new SpannableString(item.N_NAME);
                    nameString.setSpan(new StyleSpan(Typeface.BOLD), indexOfNameFromItem, indexOfNameFromItem + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            SpannableString discriptionString = null;
            if(!TextUtils.isEmpty(searchString) && item.N_DISCRIPTION != null) {
                int indexOfDiscriptionFromItem = item.N_DISCRIPTION.toLowerCase(Locale.getDefault()).indexOf(searchString);
                if (indexOfDiscriptionFromItem != -1) {
                    discriptionString = new SpannableString(item.N_DISCRIPTION);
                    discriptionString.setSpan(new StyleSpan(Typeface.BOLD), indexOfDiscriptionFromItem, indexOfDiscriptionFromItem + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if(nameString == null) viewHolder.nameView.setText(item.N_NAME);
            else viewHolder.nameView.setText(nameString);
            // Only positive values are used. Alpha is forced to opaque, so 0x123456 becomes
            // 0xff123456. Zero or negative gives a transparent background here and black text
            // below.
            if (item.N_BG_COLOR > 0) viewHolder.nameView.setBackgroundColor(0xff000000 | ( 0x00ffffff & item.N_BG_COLOR));
            else viewHolder.nameView.setBackgroundColor(0);
            if (item.N_TEXT_COLOR > 0) viewHolder.nameView.setTextColor(0xff000000 | ( 0x00ffffff & item.N_TEXT_COLOR));
            else viewHolder.nameView.setTextColor(0xff000000);
            if(!discriptionGone) {
                if (discriptionString == null)
                    viewHolder.discriptionView.setText(item.N_DISCRIPTION);
                else viewHolder.discriptionView.setText(discriptionString);
                viewHolder.discriptionView.setVisibility(View.VISIBLE);
            }else viewHolder.discriptionView.setVisibility(View.GONE);

            int imageID = 0;
            // A record with a table name gets that table's icon from getImageForTable. Otherwise
            // the dialog-wide imageID is used, and zero from either falls back to ic_search_item.
            if (Global.isEmpty(item.N_TABLE_NAME)) imageID = SearchDialog.this.imageID;
            else imageID = getImageForTable(item.N_TABLE_NAME);
            if(imageID != 0) viewHolder.image.setImageResource(imageID);
            else viewHolder.image.setImageResource(R.drawable.ic_search_item);

            if (position == -1) view.setBackgroundColor(0xffaaaefe);
            else view.setBackgroundColor(Color.WHITE);
            return view;
        }

        private class lwFilter extends Filter {
            /**
             * An empty query returns the full copy. Otherwise the lowercased query is split on
             * single spaces, and an item is kept only when every word matched, checked against
             * name plus space plus description.
             */
            @Override protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    String cs = constraint.toString().toLowerCase(Locale.getDefault());

                    if (cs.length() == 0) {
                        filterResults.values = allArray;
                        filterResults.count = allArray.size();
                        return filterResults;
                    }

                    ArrayList<SearchView.O_SEARCH_ITEM> arrayList = new ArrayList<>();
                    for (SearchView.O_SEARCH_ITEM item: allArray) {
                        int count = 0;
                        if(!fragmentSearch && Global.isEmpty(item.N_TABLE_NAME)) {
                            // Without fragment search the first word has to match the start of the text
                            String nameAndDiscription = item.N_NAME.toLowerCase(Locale.getDefault());
                            if (!TextUtils.isEmpty(item.N_DISCRIPTION))
                                nameAndDiscription += " " + item.N_DISCRIPTION.toLowerCase(Locale.getDefault());
                            String[] searchstr = cs.split(" ");
                            for (String s :searchstr) {
                                // Only the first word that matches is tested with startsWith,
                                // because count is still zero until it does. Take text "abc xcd".
                                // Query "ab cd" counts 2 of 2 and is kept. With "cd ab", "cd"
                                // fails startsWith, then "ab" passes it, giving 1 of 3? No: 1 of
                                // 2, so the item is dropped.
                                if (count == 0 ? nameAndDiscription.startsWith(s) && !arrayList.contains(item)
                                        : nameAndDiscription.contains(s) && !arrayList.contains(item)) count++;
                            }
                            if(count != 0 && count == searchstr.length) arrayList.add(item);
                        }else {
                            String nameAndDiscription = item.N_NAME.toLowerCase(Locale.getDefault());
                            if (!TextUtils.isEmpty(item.N_DISCRIPTION))
                                nameAndDiscription += " " + item.N_DISCRIPTION.toLowerCase(Locale.getDefault());
                            // Each word may match anywhere. A double space yields an empty word,
                            // which contains always matches. Trailing spaces are dropped by split.
                            String[] searchstr = cs.split(" ");
                            for (String s :searchstr) {
                                if(nameAndDiscription.contains(s) && !arrayList.contains(item)) count++;
                            }
                            if(count != 0 && count == searchstr.length) arrayList.add(item);
                        }
                        }

                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                return filterResults;
            }

            /**
             * Replacing the adapter contents also replaces SearchView.array, which keeps click
             * positions aligned with the filtered rows.
             */
            @Override protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results == null || results.values == null) return;
                clear();
                addAll((ArrayList<SearchView.O_SEARCH_ITEM>)results.values);
            }
        }
    }

    public class onSearchTextChange implements TextWatcher {
        /**
         * searchString is set before filtering starts, so rows drawn for the new results are
         * highlighted with the same text. Filter.filter runs the matching off the UI thread and
         * publishes later.
         */
        @Override public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            searchString = cs.toString().toLowerCase(Locale.getDefault());
            lwAdapter.getFilter().filter(cs);
        }

        @Override public void afterTextChanged(Editable arg0) {}
        @Override public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    }

    private static class ViewHolder {
        public TextView nameView;
        public TextView discriptionView;
        public ImageView image;
    }

    private class onClickListItem implements AdapterView.OnItemClickListener {
        /**
         * The position indexes the shared list, which holds the currently filtered rows. The
         * dialog closes even if the index is out of range and no selection is reported.
         */
        @Override public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (SearchView.array.size() > position && SearchView.array.get(position) != null) {
                mOnSelectListener.onSelect(SearchView.array.get(position).N_ID, SearchView.array.get(position).N_TABLE_NAME, SearchView.array.get(position).N_NAME);
            }
            dismiss();
        }
    }

    private class AdRefreshListener extends AdListener {
        /**
         * A loaded banner replaces the MinedorAd view and clears the shared error flag in AdUtils.
         */
        @Override public void onAdLoaded() {
            super.onAdLoaded();
            AdUtils.setAdLoadError(false);
            if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
            mMinedorAd.setVisibility(View.GONE);
        }

        @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            AdUtils.setAdLoadError(true);
            if (mAdView != null) mAdView.setVisibility(View.GONE);
            mMinedorAd.setVisibility(View.VISIBLE);
            // Retries loadAd every 30000 ms for as long as loads fail. The callbacks are removed
            // in dismiss.
            mRetryHandler.postDelayed(SearchDialog.this::loadAd, 30000);
        }
    }

    /**
     * Maps a record's table name to its list icon. Unknown or null names give 0, which getView
     * treats as "use the default".
     */
    public static int getImageForTable(String tableName){
        if ("T_ORDER_TITLE".equals(tableName))
            return R.drawable.ic_search_order;
        if("T_RETURN_TITLE".equals(tableName))
            return R.drawable.ic_search_return;
        if("T_CASH_ORDERS".equals(tableName))
            return R.drawable.ic_search_cash_order;
        if("T_CASH_WARRANTS".equals(tableName))
            return R.drawable.ic_search_cash_order;
        if("T_STORECHECK_TITLE".equals(tableName))
            return R.drawable.ic_search_storechek;
        if ("T_CLIENT".equals(tableName))
            return R.drawable.ic_search_client;
        if ("T_NOMENCLATURE".equals(tableName))
            return R.drawable.ic_search_answer;
        if ("T_ANSWER_TITLE".equals(tableName))
            return R.drawable.ic_search_answer;
        if ("T_INVENTORY_TITLE".equals(tableName))
            return R.drawable.ic_search_answer;
        if ("T_PURCHASE_TITLE".equals(tableName))
            return R.drawable.ic_search_return;
            if ("T_TASK_EXECUTION".equals(tableName))
                return R.drawable.ic_search_answer;
            return 0;
    }

    private void loadAd() {
        // The load runs 33 ms later on the decor view. The AdView is created once, on the first
        // call, and later calls, such as retries, reuse it. The listener is attached on every
        // call, so the shared AdRefreshListener handles each request's outcome.
        getWindow().getDecorView().postDelayed(() -> {
            if (mAdViewHolder == null) {
                mAdViewHolder = findViewById(R.id.adview_holder);
                mAdView = new AdView(getContext());
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdViewHolder.addView(mAdView);
                // The ad size is computed only after the AdView is added to its holder, so AdUtils
                // can measure that holder.
                AdSize adSize = AdUtils.getAdSize(this, mAdViewHolder);
                mAdView.setAdSize(adSize);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(mAdListener);
        }, 33);
    }

}
