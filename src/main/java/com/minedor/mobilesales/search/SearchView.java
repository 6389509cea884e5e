/*
 * Shows a full-screen list of items handed in through the static array, narrows it as the user
 * types, and returns the chosen item's id and table name to the caller as the activity result. The
 * caller must fill array before starting the activity, because onCreate finishes at once with a
 * toast when it is null or empty. Each text change stores the query in searchString and runs
 * LwAdapter's filter, whose results replace the adapter's list, while getView reads searchString
 * again to bold the matched text. When ads are enabled a banner is loaded after a short delay; if
 * it fails, a fallback ad view is shown and a retry runs every 30 seconds until the activity is
 * destroyed.
 */
package com.minedor.mobilesales.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.ad.AdUtils;
import com.minedor.mobilesales.ad.MinedorAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchView extends Activity {

    /**
     * Input list shared through a static field, filled by the caller before launch. ArrayAdapter
     * keeps the list it is given as its backing store, so the filter's clear() and addAll()
     * rewrite this same list, and it then mirrors the rows on screen.
     */
    public static ArrayList<O_SEARCH_ITEM> array;

    private EditText searchEditText;
    /**
     * Last raw text from the search box, set on every change and read by getView to find the span
     * to bold.
     */
    private String searchString;
    private LwAdapter lwAdapter;
    /**
     * Icon for rows without a table name, taken from the "image_id" extra; 0 means the default
     * search icon.
     */
    private int imageID;
    /**
     * discriptionGone hides every description line. fragmentSearch true lets each query word match
     * anywhere, while false makes the first word match only at the start of the text.
     */
    private boolean discriptionGone, fragmentSearch=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        setContentView(R.layout.search_view);
        super.onCreate(savedInstanceState);

        findViewById(R.id.header).setBackgroundColor(Global.getThemeColor());
        ListView listView = findViewById(R.id.list_view);

        searchEditText = findViewById(R.id.search_edit_text);
        // Posted so the keyboard is requested only after the field is attached to the window.
        searchEditText.post(() -> Global.showSoftInput(searchEditText));

        // Without preferences the default of fragment matching stays in force.
        if(Global.preferences!=null)
            fragmentSearch = Global.preferences.getBoolean("search_fragments", true);
        imageID = getIntent().getIntExtra("image_id", 0);
        int inputType = getIntent().getIntExtra("inputType", 0);

        // An inputType of 0 means the extra was absent, so the layout's own input type is kept.
        if(inputType!=0)
            searchEditText.setInputType(inputType);

        if(array!=null && !array.isEmpty()){
            // Only the first item is checked: if it has no description, descriptions are hidden
            // for all rows, even rows that have one.
            if(TextUtils.isEmpty(array.get(0).N_DISCRIPTION))
                discriptionGone = true;

            lwAdapter = new LwAdapter(this, R.layout.search_view_list_item, array);
            listView.setAdapter(lwAdapter);
            listView.setOnItemClickListener(new onClickListItem());

            // The text watcher is added only when there is data, so typing never reaches a null
            // adapter.
            searchEditText.addTextChangedListener(new onSearchTextChange());

            mMinedorAd = findViewById(R.id.minedorAd);
            LinearLayout adBanner = findViewById(R.id.admob_banner);
            // The banner is shown only when ads are not disabled, the layout has the banner
            // container, and SHOW_AD is set.
            if(!Global.disableAd)
                if(adBanner!=null) {
                    if(Global.SHOW_AD) {
                        adBanner.setVisibility(View.VISIBLE);
                        loadAd();
                    }
                }
        }
        else{
            Global.showToast(R.string.toast_no_search_data);
            finish();
        }
    }

    @Override
    protected void onPause() {

            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard that onCreate opened, so it does not stay up over the next
            // screen.
            mgr.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending 30-second ad retry, so loadAd cannot run after the activity is gone.
        mRetryHandler.removeCallbacksAndMessages(null);
        if(mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the reverse of the opening slide, which is set in onCreate.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClickCancel(View v){
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * One searchable row: N_NAME and N_DISCRIPTION are matched by the filter, while N_ID and
     * N_TABLE_NAME are returned to the caller. The colors default to 0, which getView treats as no
     * color.
     */
    public static class O_SEARCH_ITEM {
        public final String N_ID;
        public final String N_NAME;
        public final String N_DISCRIPTION;
        public final String N_TABLE_NAME;
        public int N_TEXT_COLOR;
        public int N_BG_COLOR;

        public O_SEARCH_ITEM() {
            this.N_ID = "";
            this.N_NAME = "";
            this.N_DISCRIPTION = "";
            this.N_TABLE_NAME = "";
        }

        public O_SEARCH_ITEM(String N_ID, String N_NAME, String N_DISCRIPTION) {
            this.N_ID = N_ID;
            this.N_NAME = N_NAME;
            this.N_DISCRIPTION = N_DISCRIPTION;
            this.N_TABLE_NAME = "";
        }

        public O_SEARCH_ITEM(String N_ID, String N_NAME, String N_DISCRIPTION, String N_TABLE_NAME) {
            this.N_ID = N_ID;
            this.N_NAME = N_NAME;
            this.N_DISCRIPTION = N_DISCRIPTION;
            this.N_TABLE_NAME = N_TABLE_NAME;
        }
    }

    private class LwAdapter extends ArrayAdapter<O_SEARCH_ITEM>{

        private final ArrayList<O_SEARCH_ITEM> allArray;
        private final LayoutInflater Inflater;

        public LwAdapter(Context context, int resource, List<O_SEARCH_ITEM> array) {
            super(context, resource, array);
            // A private copy of the full list, needed because the backing list is cleared on every
            // filter pass; each pass starts again from this copy.
            this.allArray = new ArrayList<>(array);
            Inflater = LayoutInflater.from(context);
        }

        @Override
        public Filter getFilter() {
            return new lwFilter();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final O_SEARCH_ITEM item = getItem(position);
            ViewHolder viewHolder;
            SpannableString nameString = null,  discriptionString = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = Inflater.inflate(R.layout.search_view_list_item, parent, false);
                viewHolder.nameView = convertView.findViewById(R.id.name_view);
                viewHolder.discriptionView = convertView.findViewById(R.id.discription_view);
                viewHolder.image = convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Bolds only the first match of the whole query. For example, searchString "mil" and
            // name "Milk" give index 0 in "milk", so characters 0 to 3 are bold.
            if(!TextUtils.isEmpty(searchString)){
                if(item.N_NAME!=null){
                    int startIndex = item.N_NAME.toLowerCase(Locale.getDefault()).indexOf(searchString);
                    if(startIndex!=-1) {
                        nameString = new SpannableString(item.N_NAME);
                        nameString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, (startIndex+searchString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            if(!TextUtils.isEmpty(searchString)){
                if(item.N_DISCRIPTION!=null) {
                    int startIndex = item.N_DISCRIPTION.toLowerCase(Locale.getDefault()).indexOf(searchString);
                    if(startIndex!=-1) {
                        discriptionString = new SpannableString(item.N_DISCRIPTION);
                        discriptionString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, (startIndex+ searchString.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            if (nameString == null)
                viewHolder.nameView.setText(item.N_NAME);
            else
                viewHolder.nameView.setText(nameString);

            // Only positive values count. The OR forces full opacity, so 0x00AA00 is drawn as
            // 0xFF00AA00. A value with its top bit already set is negative and falls back to the
            // default.
            if (item.N_BG_COLOR > 0)
                viewHolder.nameView.setBackgroundColor(item.N_BG_COLOR | 0xFF000000);
            else
                viewHolder.nameView.setBackgroundColor(Color.TRANSPARENT);

            if (item.N_TEXT_COLOR > 0)
                viewHolder.nameView.setTextColor(item.N_TEXT_COLOR | 0xFF000000);
            else
                viewHolder.nameView.setTextColor(Color.BLACK);

            // Both branches set the visibility again, because recycled row views may have been
            // left in either state.
            if(!discriptionGone){
                if(discriptionString==null)
                    viewHolder.discriptionView.setText(item.N_DISCRIPTION);
                else
                    viewHolder.discriptionView.setText(discriptionString);

                viewHolder.discriptionView.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.discriptionView.setVisibility(View.GONE);

            int imageResID;

            // Rows tied to a table get that table's icon. Other rows use the icon from the intent,
            // and when the chosen id is 0 the generic search icon is used.
            if (Global.isEmpty(item.N_TABLE_NAME))
                imageResID = imageID;
            else
                imageResID = getImageForTable(item.N_TABLE_NAME);

            if (imageResID != 0)
                viewHolder.image.setImageResource(imageResID);
            else
                viewHolder.image.setImageResource(R.drawable.ic_search_item);

            // Every row is reset to its background here, so a recycled view never keeps an old
            // color.
            if(position==-1)
                convertView.setBackgroundColor(0xFFAAAEFE);
            else
                convertView.setBackgroundColor(Color.WHITE);

            return convertView;
        }

        private class ViewHolder{
            public TextView nameView;
            public TextView discriptionView;
            public ImageView image;
        }

        private class lwFilter extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults result = new FilterResults();
                // Filter runs performFiltering on a worker thread, so this method reads only
                // allArray and its arguments and leaves the adapter alone.
                String filterString = constraint.toString().toLowerCase(Locale.getDefault());
                // An empty query restores the full copy, so deleting the search text shows every
                // item again.
                if (filterString.length() == 0) {
                    result.values = allArray;
                    result.count = allArray.size();
                }
                else {
                    ArrayList<O_SEARCH_ITEM> mArrayList = new ArrayList<>();
                    for (O_SEARCH_ITEM item : allArray) {
                        // Prefix mode applies only when fragment search is off and the item has no
                        // table name; all other items use the word-anywhere branch.
                        if(!fragmentSearch && Global.isEmpty(item.N_TABLE_NAME)) {
                            // first word must match the start of the text, the rest anywhere
                            String fullname = item.N_NAME.toLowerCase(Locale.getDefault());
                            if (!TextUtils.isEmpty(item.N_DISCRIPTION))
                                fullname = fullname + " " + item.N_DISCRIPTION.toLowerCase(Locale.getDefault());

                            // For example, with the query "mil wh" and the item "Milk" / "white",
                            // fullname is "milk white". "mil" starts it and "wh" occurs in it, so
                            // matching reaches 2 of 2 and the item is kept, while "ilk" would fail
                            // the prefix test.
                            String[] textArray = filterString.split(" ");

                            int matching = 0;

                            for (int i = 0; i < textArray.length; i++)
                                if (i != 0 ? fullname.contains(textArray[i]) : fullname.startsWith(textArray[i]))
                                    if (!mArrayList.contains(item))
                                        matching++;

                            // An item is added only when every word in the query matched. A double
                            // space splits into an empty word, which matches any text.
                            if (matching != 0 && matching == textArray.length)
                                mArrayList.add(item);
                        }else{
                            String fullname = item.N_NAME.toLowerCase(Locale.getDefault());
                            if (!TextUtils.isEmpty(item.N_DISCRIPTION))
                                fullname = fullname + " " + item.N_DISCRIPTION.toLowerCase(Locale.getDefault());

                            String[] textArray = filterString.split(" ");

                            int matching = 0;

                            // Same all-words rule, but every word may appear anywhere, so "ilk"
                            // matches "Milk".
                            for (String aTextArray : textArray)
                                if (fullname.contains(aTextArray))
                                    if (!mArrayList.contains(item))
                                        matching++;

                            if (matching != 0 && matching == textArray.length)
                                    mArrayList.add(item);
                        }
                    }

                    result.values = mArrayList;
                    result.count = mArrayList.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // publishResults runs on the UI thread, and clear() followed by addAll() replaces
                // the shown rows and notifies the list.
                if (results != null && results.values != null) {
                    clear();
                    //noinspection unchecked
                    addAll((ArrayList<O_SEARCH_ITEM>) results.values);
                }
            }
        }
    }

    /**
     * Maps a source table name to its row icon. Unknown or null names return 0, which getView
     * turns into the generic icon.
     */
    public static int getImageForTable(String tableName){
        if("T_ORDER_TITLE".equals(tableName))
            return R.drawable.ic_search_order;
        if("T_RETURN_TITLE".equals(tableName))
            return R.drawable.ic_search_return;
        if("T_CASH_ORDERS".equals(tableName))
            return R.drawable.ic_search_cash_order;
        if("T_CASH_WARRANTS".equals(tableName))
            return R.drawable.ic_search_cash_order;
        if("T_STORECHECK_TITLE".equals(tableName))
            return R.drawable.ic_search_storechek;
        if("T_CLIENT".equals(tableName))
            return R.drawable.ic_search_client;
        if("T_NOMENCLATURE".equals(tableName))
            return R.drawable.ic_search_answer;
        if("T_ANSWER_TITLE".equals(tableName))
            return R.drawable.ic_search_answer;
        if("T_INVENTORY_TITLE".equals(tableName))
            return R.drawable.ic_search_answer;
        if("T_PURCHASE_TITLE".equals(tableName))
            return R.drawable.ic_search_return;
        if("T_TASK_EXECUTION".equals(tableName))
            return R.drawable.ic_search_answer;
        return 0;
    }

    public class onSearchTextChange implements TextWatcher{

        @Override
        public void afterTextChanged(Editable s){}

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            // Stored before filtering starts, so rows drawn after the asynchronous filter finishes
            // bold the current text.
            searchString = s.toString();
            lwAdapter.getFilter().filter(s);
        }
    }

    private class onClickListItem implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Because array mirrors the adapter's current rows, position indexes the row that was
            // tapped. An out-of-range position finishes without a result, so the caller sees
            // RESULT_CANCELED.
            if(array.size() > position && array.get(position) !=null ) {
                Intent intent = new Intent();
                intent.putExtra("N_ID", array.get(position).N_ID);
                intent.putExtra("N_TABLE_NAME", array.get(position).N_TABLE_NAME);
                setResult(RESULT_OK, intent);
            }

            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    private AdView mAdView;
    private FrameLayout mAdViewHolder;
    private final AdRefreshListener mAdListener = new AdRefreshListener();
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    private void loadAd(){
        // Delayed 33 ms so the holder has been laid out before AdUtils sizes the ad from it.
        getWindow().getDecorView().postDelayed(() -> {
            // The AdView is created and added only on the first call. Later calls, including
            // retries, reuse it and just send a new request.
            if(mAdViewHolder==null) {
                mAdViewHolder = findViewById(R.id.adview_holder);
                mAdView = new AdView(SearchView.this);
                mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

                mAdViewHolder.addView(mAdView);
                AdSize adSize = AdUtils.getAdSize(SearchView.this, mAdViewHolder);
                // The ad size is set before the first load, which AdMob requires.
                mAdView.setAdSize(adSize);
            }

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(mAdListener);
        },33);
    }

    private class AdRefreshListener extends AdListener {

        public AdRefreshListener(){
            super();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            AdUtils.setAdLoadError(false);
            if(mAdView != null)
                mAdView.setVisibility(View.VISIBLE);

            // A loaded AdMob banner replaces the fallback ad view.
            mMinedorAd.setVisibility(View.GONE);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            super.onAdFailedToLoad(error);
            AdUtils.setAdLoadError(true);

            if(mAdView!=null)
                mAdView.setVisibility(View.GONE);
            mMinedorAd.setVisibility(View.VISIBLE);
            // After a failure the fallback ad stays visible and a new load is tried in 30 seconds,
            // repeating until one succeeds or onDestroy clears the handler.
            mRetryHandler.postDelayed(() -> loadAd(), 30_000);
        }
    }

    /**
     * Fallback ad view, looked up in onCreate only when there is data, which is also the only case
     * in which loadAd and this listener run.
     */
    private MinedorAd mMinedorAd;
}
