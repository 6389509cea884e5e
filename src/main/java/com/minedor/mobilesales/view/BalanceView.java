/*
 * Shows stock balances of nomenclature items, filtered by unit, warehouse, assortment group and
 * search text. A background NomenListUpdater loads the full list from the database into
 * nomenSQLArray, and updateNomenList filters that into nomenArray, which LwAdapter draws. Changing
 * a spinner reloads from the database, while search text and assortment changes only refilter the
 * cached list. The search, hierarchy and barcode screens are opened for a result, and the id or
 * barcode they return selects and scrolls to a row. The PDF action hands the current filtered rows
 * over through Global.copyBuffer.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.MultiSelectView;
import com.minedor.utils.PopupWait;
import com.minedor.utils.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BalanceView extends ActivityBack {

   private ListView lw;
   private LwAdapter lwAdapter;
   /**
    * Unfiltered result of the last load. It is replaced only in onPostExecute on the UI thread.
    */
   private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
   /**
    * Filtered rows. This same list instance is given to LwAdapter, so it is cleared and refilled
    * in place and then followed by notifyDataSetChanged.
    */
   private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
   private Spinner unitSpinner;
   private Spinner warehouseSpinner;
   /**
    * Set true in onPreExecute and false in onPostExecute, and passed to Global.executeAsyncTask
    * each time a load is started.
    */
   private boolean updaterRunning;
   private EditText mSearchText;
   private ImageButton mClearSearch;
   /**
    * Null or empty means no text filtering. It is also read by the adapter to highlight matches.
    */
   private String mFilter;
   private MultiSelectView mAssortmentView;
   /**
    * Request code used for the hierarchy screen and matched in onActivityResult.
    */
   private static final int VIEW_HIERACLY = 51523875;
   /**
    * Index into nomenArray of the highlighted row, or -1 for none. LwAdapter compares each row
    * position against it.
    */
   private int selectedItem = -1;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Window features have to be requested before setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
      setContentView(R.layout.balance_view);

      ((TextView)findViewById(R.id.title)).setText(R.string.header_balance);

      unitSpinner = (Spinner)findViewById(R.id.unit_spinner);
      ArrayList<Tables.T_UNITS> unitArray = new ArrayList<>();
      DataBaseHelper.getInstance().get_UNITS(unitArray);
      // Inserted at position 0 so the spinner starts on it, with the basic-unit label. Its N_ID
      // "ALL" is what the query receives as unitId.
      unitArray.add(0, new Tables.T_UNITS("ALL", Global.getResourceString(R.string.text_basic_unit)));
      ItemSpinnerAdapter unitAdapter = new ItemSpinnerAdapter(this, unitArray);
      unitSpinner.setAdapter(unitAdapter);

      warehouseSpinner = (Spinner)findViewById(R.id.warehouse_spinner);
      ArrayList<Tables.T_WAREHOUSE> warehouseArray = new ArrayList<>();
      DataBaseHelper.getInstance().get_BALANCE_WAREHOUSE(warehouseArray);
      ItemSpinnerAdapter warehouseAdapter = new ItemSpinnerAdapter(this, warehouseArray);
      warehouseSpinner.setAdapter(warehouseAdapter);

      // The hidden spinner still holds the only warehouse, and the loader reads the selection from
      // it.
      if(warehouseArray.size() == 1)
         warehouseSpinner.setVisibility(View.GONE);

      lw = (ListView)findViewById(R.id.balance_view_list);
      mAssortmentView = findViewById(R.id.assortment_view);

      nomenSQLArray = new ArrayList<>();
      nomenArray = new ArrayList<>();
      lwAdapter = new LwAdapter(this, nomenArray);
      lw.setAdapter(lwAdapter);
      lw.setEmptyView(findViewById(R.id.text_view_empty));
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

      //init group assortment selector
      mAssortmentView.setItems(DataBaseHelper.getInstance().get_ASSORTMENT_BASE_TYPE());
      mAssortmentView.setEmptyText(R.string.node_name_all_group);
      // Changing the assortment selection only refilters the cached list and does not query the
      // database again.
      mAssortmentView.setOnSelectListener(selectedGroups -> updateNomenList());

      // init search text view & button
      mSearchText = (EditText)findViewById(R.id.search);
      mClearSearch = (ImageButton)findViewById(R.id.clear_button);

      setupSearch();

      // Both spinner listeners and the first load are set up in a block posted to the list view,
      // so they run after the current layout pass.
      lw.post(() ->
      {
         unitSpinner.setOnItemSelectedListener(new OnUnitChange());
         warehouseSpinner.setOnItemSelectedListener(new OnWarehouseChange());
         Global.executeAsyncTask(new NomenListUpdater(), updaterRunning);
      });
   }

   private void setupSearch() {
      // Each edit refilters the cached list at once, with no database access.
      mSearchText.addTextChangedListener(new SimpleTextWatcher<EditText>(mSearchText) {
         @Override
         public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            mFilter = s.toString();
            updateNomenList();
         }
      });

      // setText(null) also fires afterTextChanged, which sets mFilter to "" and refilters again.
      // Null and empty both mean no filter.
      mClearSearch.setOnClickListener(view -> {
         mFilter = null;
         mSearchText.setText(null);
         updateNomenList();
      });
   }

   /**
    * HierachlyView receives the current filtered rows through the shared Global.copyBuffer. Its
    * N_ID result is handled under VIEW_HIERACLY.
    */
   public void onClickSelectorHierachly(View v) {
      Global.copyBuffer = new ArrayList<>();
      Global.copyBuffer.addAll(nomenArray);
      Intent intent = new Intent(this, HierachlyView.class);
      startActivityForResult(intent, VIEW_HIERACLY);
   }

   public void onClickSelectorBarCode(View v) {
      // The preference defaults to true. The manual search gets the filtered rows and the selected
      // assortment ids.
      boolean manual_barcode = Global.preferences.getBoolean("manual_barcode", true);
      if(manual_barcode) {
         Global.startSearchManualBarcode(this, nomenArray, mAssortmentView.getSelectedIds());
      } else {
         Global.startBarCodeSearch(this);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results without extras are ignored, whatever their request code.
      if(data != null && data.getExtras() != null) {
         switch (requestCode) {
            // 769 is the request code used by onClickSearch. A null N_ID is skipped because equals
            // is called on each item's N_ID.
            case 769:
               if(resultCode == Activity.RESULT_OK) {
                  String nomenId = data.getExtras().getString("N_ID");
                  if(nomenId != null) {
                     for(int i = 0;i < nomenArray.size() ;i ++) {
                        if(nomenArray.get(i).N_ID.equals(nomenId)) {
                           selectedItem = i;
                           Global.selectConvertView(selectedItem, lw);
                           break;
                        }
                     }
                  }
               }
               break;
            // TextUtils.equals accepts null on either side. If nothing matches, selectedItem keeps
            // its previous value.
            case VIEW_HIERACLY:
               if(resultCode == Activity.RESULT_OK) {
                  String nomenId = data.getExtras().getString("N_ID");
                  for(Tables.O_NOMENCLATURE nomen : nomenArray) {
                     if(TextUtils.equals(nomen.N_ID, nomenId)) {
                        selectedItem = nomenArray.indexOf(nomen);
                        break;
                     }
                  }
                  if(selectedItem != -1) {
                     Global.selectConvertView(selectedItem, lw);
                  }
               }
               break;
            // selectedItem is reset first, so a barcode with no match shows a toast instead of
            // reselecting an old row. Only the first item with an equal N_BARCODE is chosen.
            case 556930356:
               if(resultCode == Activity.RESULT_OK) {
                  String barcode = data.getExtras().getString("barcode");
                  selectedItem = -1;
                  for(Tables.O_NOMENCLATURE nomen : nomenArray) {
                     if(TextUtils.equals(nomen.N_BARCODE, barcode)) {
                        selectedItem = nomenArray.indexOf(nomen);
                        break;
                     }
                  }
                  if(selectedItem != -1) {
                     Global.selectConvertView(selectedItem, lw);
                  }
                  else
                     Global.showToast(R.string.toast_not_found);
               }
            break;
         }
      }
   }

   /**
    * Fills SearchView's static list with the non-group rows currently shown, each optionally
    * suffixed with its barcode. The list is sorted by N_NAME with String.compareTo, which is
    * case-sensitive: "apple" sorts after "Banana". The chosen id comes back under 769.
    */
   public void onClickSearch(View v) {
      SearchView.array = new ArrayList<>();
      boolean barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
      boolean groupInTitle = Global.isCodeInTitle();
      for(Tables.O_NOMENCLATURE nomen : nomenArray) {
         if(!nomen.N_ISGROUP) {
            String title = Global.getNomenName(nomen, groupInTitle);
            String code = "";
            if (barcodeInTitle) {
               code = !Global.isEmpty(nomen.N_BARCODE) ? " " + nomen.N_BARCODE : "";
            }
            SearchView.array.add(new SearchView.O_SEARCH_ITEM(nomen.N_ID, title + code, ""));
         }
      }
      Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));
      Intent intent = new Intent(this, SearchView.class);
      intent.putExtra("image_id", R.drawable.ic_search_nomen);
      startActivityForResult(intent, 769);
   }

   @SuppressLint("StaticFieldLeak")
   private class NomenListUpdater extends AsyncTask<Void, Void, Void> {
      private PopupWait pw;
      private final ArrayList<Tables.O_NOMENCLATURE> array = new ArrayList<>();

      @Override
      protected void onPreExecute() {
         updaterRunning = true;
         pw = new PopupWait(getApplicationContext());
         pw.showFrontOf(lw);
      }

      @Override
      protected Void doInBackground(Void... params) {
         Thread.currentThread().setName("UpdateSQLNomen");

         // The spinner selections are read on the background thread, and the query fills array
         // directly.
         String unitId = ((Tables.T_UNITS)unitSpinner.getSelectedItem()).N_ID;
         String warehouseId = ((Tables.T_WAREHOUSE)warehouseSpinner.getSelectedItem()).N_ID;
         DataBaseHelper.getInstance().get_BALANCE_VIEW_NOMENCLATURE(
                 "NULL", unitId, warehouseId, array);

         //сортировка по иерархии
         if(Global.preferences.getBoolean("option_sort_hierarchy", false)) {
            // deleteEmptyGroup runs last, after the optional hierarchy sort and zero-balance
            // removal, so it sees the already trimmed list.
            DataBaseHelper.getInstance().sort_HIERARCHY(array);
         }
         //убираем нулевые остатки
         if(Global.preferences.getBoolean("do_not_show_zero_balances", false))
            Global.clearZeroBalance(array);
         Global.deleteEmptyGroup(array);
         return null;
      }

      @Override
      protected void onPostExecute(Void result) {
         // The swap happens on the UI thread, so updateNomenList never sees a half-filled list.
         nomenSQLArray.clear();
         nomenSQLArray.addAll(array);
         updateNomenList();
         lwAdapter.notifyDataSetChanged();

         pw.dismiss();

         super.onPostExecute(result);
         updaterRunning = false;
      }
   }

   private class OnUnitChange implements AdapterView.OnItemSelectedListener {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Every unit selection starts a new reload, passing along the current updaterRunning
         // value.
         Global.executeAsyncTask(new NomenListUpdater(), updaterRunning);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }

   private class OnWarehouseChange implements AdapterView.OnItemSelectedListener {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         // Every warehouse selection starts a new reload, just as a unit change does.
         Global.executeAsyncTask(new NomenListUpdater(), updaterRunning);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
   }

   private void updateNomenList() {
      // An empty cache empties the shown list and skips all filter work.
      if(nomenSQLArray.size() == 0) {
         nomenArray.clear();
         lwAdapter.notifyDataSetChanged();
         return;
      }

      List<String> selected = mAssortmentView.getSelectedIds();

      boolean isSearchFragments = Global.preferences.getBoolean("search_fragments", true);
      boolean codeGroup = Global.isCodeInTitle();

      nomenArray.clear();
      for (Tables.O_NOMENCLATURE item : nomenSQLArray) {
         // While filter text is set, group rows are always dropped and only items are tested.
         if (mFilter != null && !mFilter.isEmpty()) { // search text
            if (!item.N_ISGROUP) {
               String name = Global.getNomenName(item, codeGroup);
               String barcode = "";

               // In fragment mode, the filter is split on single spaces and every word must occur
               // in the lowercased name plus " " plus the barcode. For example, "Milk 1l" gives
               // the words "milk" and "1l": "Milk 1L 2.5%" keeps both and is shown, while "Milk
               // 0.5L" lacks "1l" and is skipped. Doubled spaces create empty words, which match
               // any text.
               if(isSearchFragments) {
                  if(item.N_BARCODE != null) barcode += " " + item.N_BARCODE;
                  String itemText = (name.toLowerCase() + barcode);

                  String[] words = mFilter.toLowerCase().split(" ");
                  int matchCount = 0;

                  for(String word : words) {
                     if(itemText.contains(word)) matchCount += 1;
                  }

                  // A filter made only of spaces splits into zero words, so matchCount is 0 and
                  // every item is hidden.
                  if(matchCount == 0 || matchCount != words.length) continue;
               }

               else {
                  // Without fragment mode, the whole filter must occur as one piece in either the
                  // name or the barcode, case-insensitively.
                  barcode = item.N_BARCODE != null ? item.N_BARCODE : "";

                  if(!name.toLowerCase().contains(mFilter.toLowerCase()) &&
                     !barcode.toLowerCase().contains(mFilter.toLowerCase()))
                     continue;
               }
            } else {
               continue;
            }
         }

         // An empty selection means all groups. Otherwise rows, group rows included when no text
         // filter is set, must have an N_ASSORTMENTID that is in the selection.
         if (!selected.isEmpty() && (!selected.contains(item.N_ASSORTMENTID))) {
            continue;
         }

         nomenArray.add(item);
      }

      lwAdapter.notifyDataSetChanged();
   }

   public void onClickPDFView(View v) {
      // Builds a transient document describing the report. It holds the warehouse name in
      // N_OBJECT, the unit name in N_BASIS_NUMBER and the fixed id "balance". The rows themselves
      // travel through Global.copyBuffer.
      Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
      document.N_DOCUMENT_TYPE = 6; // balance
      document.N_DATE = System.currentTimeMillis();
      Tables.T_WAREHOUSE warehouse = (Tables.T_WAREHOUSE)warehouseSpinner.getSelectedItem();
      document.N_OBJECT = warehouse.N_NAME;
      Tables.T_UNITS unit = (Tables.T_UNITS)unitSpinner.getSelectedItem();
      document.N_BASIS_NUMBER = unit.N_NAME;
      document.N_ID = "balance";

      Global.copyBuffer = new ArrayList<>();
      Global.copyBuffer.addAll(nomenArray);

      // PDFRender is used on Lollipop and later, and PDFViewer on older systems.
      Intent intent = new Intent(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              ? PDFRender.class : PDFViewer.class);
      intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));
      startActivity(intent);
   }

   /**
    * Holds the child views of one row. It is stored as the row's tag so recycled rows skip
    * findViewById.
    */
   public static class ViewHolder {
      LinearLayout nomenLayout;
      TextView nomenName;
      TextView nomenBalance;
      TextView nomenPacking;
      LinearLayout packingLayout;
      LinearLayout priceLayout;
      TextView priceView;
   }

   /**
    * Preferences are read once, in the constructor, so settings changed later apply the next time
    * the screen is created.
    */
   private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {

      private final boolean barcodeInTitle;
      private final boolean codeGroup;
      private final int minimumBalance;
      private float largeFontSize, smallFontSize;

      public LwAdapter(Context context, ArrayList<Tables.O_NOMENCLATURE> list) {
         super(context, 0, list);

         barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
         codeGroup = Global.isCodeInTitle();
         // Items whose balance is below this parsed value get a red balance text.
         minimumBalance = Global.parseInt(Global.preferences.getString("minimum_balance", "0"));

         // The large font size comes from the preference, or from the upper_text dimension when
         // none is set, converted by Global.pxToDp. Any result under 10 is replaced by 16. The
         // small size is always 3 less: a computed 8 becomes 16 and 13.
         largeFontSize =  Global.pxToDp(
                 (int) Global.preferences.getFloat("large_font_value",
                         getResources().getDimension(R.dimen.upper_text)));
         smallFontSize = largeFontSize - 3;

         if(largeFontSize < 10) {
            largeFontSize = 16;
            smallFontSize = largeFontSize - 3;
         }
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

         Tables.O_NOMENCLATURE nomen = getItem(position);
         ViewHolder viewHolder;

         if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), R.layout.balance_view_list_item, null);
            viewHolder.nomenLayout = convertView.findViewById(R.id.balance_view_list_item_layout);
            viewHolder.nomenName = convertView.findViewById(R.id.balance_view_list_item_name);
            viewHolder.nomenBalance = convertView.findViewById(R.id.balance_view_list_item_balance);
            viewHolder.nomenPacking = convertView.findViewById(R.id.balance_view_list_item_packing);
            viewHolder.packingLayout = convertView.findViewById(R.id.packing_layout);
            viewHolder.priceLayout = convertView.findViewById(R.id.sum_holder);
            viewHolder.priceView = convertView.findViewById(R.id.balance_view_sum);

            // Text sizes are constant, so they are set only when a row is inflated.
            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.nomenPacking.setTextSize(smallFontSize);
            viewHolder.priceView.setTextSize(smallFontSize);

            convertView.setTag(viewHolder);
         }
         else {
            viewHolder = (ViewHolder) convertView.getTag();
         }

         String name = Global.getNomenName(nomen, codeGroup);
         if(barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)) {
            name += " " + nomen.N_BARCODE;
         }
         // Highlights the first case-insensitive occurrence of the whole filter in the shown name.
         // For "Green Tea" with filter "tea", index is 6 and the span covers 6 to 9. Words that
         // match only separately leave the name plain.
         if (Global.isEmpty(mFilter)) {
            viewHolder.nomenName.setText(name);
         }
         else {
            SpannableString spannableString = new SpannableString(name);
            int index = name.toLowerCase(Locale.getDefault())
                    .indexOf(mFilter.toLowerCase());

            if (index != -1) {
               ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
               spannableString.setSpan(colorSpan, index, (index + mFilter.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
               StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
               spannableString.setSpan(boldSpan, index, (index + mFilter.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            viewHolder.nomenName.setText(spannableString);
         }

         viewHolder.nomenBalance.setText(Global.sumFormat(nomen.N_BALANCE));

         // Rows are recycled between groups and items, so each branch resets visibility, typeface,
         // single-line mode and colours. The group branch returns early, so the selection
         // highlight and price are never applied to groups.
         if(nomen.N_ISGROUP) {
            viewHolder.nomenBalance.setVisibility(View.GONE);
            viewHolder.packingLayout.setVisibility(View.GONE);
            viewHolder.priceLayout.setVisibility(View.GONE);
            viewHolder.nomenName.setSingleLine();

            if(nomen.N_BG_COLOR > 0) {
               // The stored colour has no alpha, and the OR makes it opaque: 0x336699 becomes
               // 0xFF336699. A value of 0 or less leaves the name background transparent.
               viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
            }
            else viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);

            if(nomen.N_TEXT_COLOR > 0) {
               viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
            }
            else viewHolder.nomenName.setTextColor(Color.WHITE);

            viewHolder.nomenName.setTypeface(null, Typeface.BOLD);
            convertView.setBackgroundColor(Global.getOpenGroupColor());
            return convertView;
         }
         else {
            viewHolder.nomenPacking.setText(Global.sumFormat(nomen.N_PACKING));

            viewHolder.nomenName.setTypeface(null, Typeface.NORMAL);
            viewHolder.nomenBalance.setVisibility(View.VISIBLE);
            viewHolder.packingLayout.setVisibility(View.VISIBLE);
            viewHolder.nomenName.setSingleLine(false);

            if (nomen.N_BG_COLOR > 0) {
               viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
            } else viewHolder.nomenName.setBackgroundColor(Color.TRANSPARENT);

            if (nomen.N_TEXT_COLOR > 0) {
               viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
            } else
               viewHolder.nomenName.setTextColor(Color.BLACK);

            // Compared against the preference parsed in the constructor. For example, with 5, a
            // balance of 3 shows red.
            if(nomen.N_BALANCE < minimumBalance) {
               viewHolder.nomenBalance.setTextColor(Color.RED);
            }
            else viewHolder.nomenBalance.setTextColor(Color.BLACK);

            // Non-selected rows are set to transparent explicitly, so a recycled view does not
            // keep the highlight.
            if (position == selectedItem) {
               convertView.setBackgroundColor(0xFFAAAEFE);
            } else {
               convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // The price row is shown only for a positive price and hidden otherwise, which also
            // clears it on recycled views.
            if (nomen.N_PRICE > 0) {
               viewHolder.priceLayout.setVisibility(View.VISIBLE);
               viewHolder.priceView.setText(Global.sumFormat(nomen.N_PRICE));
            } else {
               viewHolder.priceLayout.setVisibility(View.GONE);
            }
            return convertView;
         }
      }
   }
}
