/*
 * Activity that shows a price list of stock items for the chosen price name and unit, narrowed by
 * assortment groups and search text. A change on either spinner starts UpdateSQLNomen, which loads
 * rows from DataBaseHelper off the UI thread and stores them in nomenSQLArray. updateNomenList
 * then copies the rows that pass the filters into nomenArray, the list LwAdapter draws, and
 * ThumbnailTask fills in row images. Other screens get nomenArray through Global.copyBuffer or
 * SearchView.array. Their results come back in onActivityResult, which scrolls the list to the
 * returned item.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.ViewGroup.LayoutParams;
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
import com.minedor.mobilesales.database.Tables.O_DOCUMENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.database.Tables.T_UNITS;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.MultiSelectView;
import com.minedor.utils.PopupWait;
import com.minedor.utils.SimpleTextWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class PriceView extends ActivityBack{

	private EditText mSearchText;
	private ImageButton mClearSearch;

	private MultiSelectView mAssortmentView;

	/**
	 * Current search text. Null or empty means no text filter; LwAdapter also uses it to highlight
	 * the match in each name.
	 */
	private String mFilter;
	/**
	 * Keyed by file name in the thumbnail directory (item id plus ".pic"). The background loader
	 * writes to it and the adapter reads it on the UI thread; shown code never clears it, so
	 * entries from earlier loads stay.
	 */
	private HashMap<String, Bitmap> thumbnailsMap;
	/**
	 * True from onPreExecute to onPostExecute of UpdateSQLNomen; passed to Global.executeAsyncTask
	 * on each spinner change.
	 */
	private boolean updaterRunning;
	
	private static final int VIEW_HIERACLY = 51523875;

	/**
	 * Filtered rows shown by the list. LwAdapter holds this same instance, so it is cleared and
	 * refilled in place and never reassigned.
	 */
	private ArrayList<O_NOMENCLATURE> nomenArray;
    /**
     * Unfiltered result of the last database load; filters are applied to it in memory.
     */
    private ArrayList<O_NOMENCLATURE> nomenSQLArray;
	private	LwAdapter lwAdapter;

	private ListView lw;
	
	private Spinner priceNameSpinner;
	private Spinner unitSpinner;
	
	/**
	 * Index in nomenArray of the row last located from an activity result, or -1 when none was
	 * found.
	 */
	private int selectedItem = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Must run before setContentView, which adds the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.price_view);

		TextView textTitle = (TextView) findViewById(R.id.title);
		textTitle.setText(Global.getResourceString(R.string.header_price));
		
		thumbnailsMap = new HashMap<>();
		
		mAssortmentView = (MultiSelectView)findViewById(R.id.assortment_view);
		unitSpinner = (Spinner)findViewById(R.id.unit_spinner);
		ArrayList<T_UNITS> unitsArray = new ArrayList<>();
		DataBaseHelper.getInstance().get_UNITS(unitsArray);
		// Extra "ALL" entry at position 0 makes the basic unit the default choice and keeps the
		// unit spinner from ever being empty.
		unitsArray.add(0, new T_UNITS("ALL", Global.getResourceString(R.string.text_basic_unit)));
		ItemSpinnerAdapter unitSpinnerAdapter = new ItemSpinnerAdapter(this, unitsArray);
		unitSpinner.setAdapter(unitSpinnerAdapter);
		
		priceNameSpinner = (Spinner)findViewById(R.id.price_view_price_name_spinner);
	
	
		lw = (ListView) findViewById(R.id.price_view_list);
		lw.setEmptyView(findViewById(R.id.text_view_empty));
		
		ArrayList<T_PRICE_NAME> priceNameArray = new ArrayList<>();
		nomenSQLArray = new ArrayList<>();
		nomenArray = new ArrayList<>();

		DataBaseHelper.getInstance().get_PRICE_NAME(priceNameArray);
		
		ItemSpinnerAdapter priceNameSpinnerAdapter = new ItemSpinnerAdapter(this, priceNameArray);
		priceNameSpinnerAdapter.setImageResourceId(R.drawable.ic_spinner_price);
		priceNameSpinner.setAdapter(priceNameSpinnerAdapter);

		// Changing groups only re-filters the loaded rows; it does not query the database again.
		mAssortmentView.setItems(DataBaseHelper.getInstance().get_ASSORTMENT_BASE_TYPE());
		mAssortmentView.setEmptyText(R.string.node_name_all_group);
		mAssortmentView.setOnSelectListener(items -> updateNomenList());
		
		lwAdapter = new LwAdapter(this, nomenArray);
		lw.setAdapter(lwAdapter);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mSearchText = findViewById(R.id.search);
		mClearSearch = findViewById(R.id.clear_button);

		setupSearch();
		
		// The unit listener is attached through a posted runnable, later than the price listener,
		// which starts the first load when the spinner reports its initial selection.
		lw.post(() -> unitSpinner.setOnItemSelectedListener(new OnUnitChange()));
		priceNameSpinner.setOnItemSelectedListener(new OnPriceChange());
	}

	private void setupSearch() {
		mSearchText.addTextChangedListener(new SimpleTextWatcher<EditText>(mSearchText) {

			@Override
			public void afterTextChanged(Editable editable) {
				super.afterTextChanged(editable);
				// Every edit re-filters the rows in memory.
				mFilter = editable.toString();
				updateNomenList();
			}
		});
		// setText(null) also fires afterTextChanged, which sets mFilter to "" and filters again.
		mClearSearch.setOnClickListener(view -> {
			mFilter = null;
			mSearchText.setText(null);
			updateNomenList();
		});


	}

	/**
	 * Rebuilds nomenArray from nomenSQLArray, keeping database order. Search text and selected
	 * groups must both pass for a row to be kept.
	 */
	private void updateNomenList() {
		// Nothing loaded yet: empty the shown list and skip reading the filters.
		if (nomenSQLArray.size() == 0) {
			nomenArray.clear();
			lwAdapter.notifyDataSetChanged();
			return;
		}

		final List<String> groupFilter = mAssortmentView.getSelectedIds();

		final boolean searchFragments = Global.preferences.getBoolean("search_fragments", true);
		final boolean codeInTitle = Global.isCodeInTitle();

		nomenArray.clear();
		for (O_NOMENCLATURE im : nomenSQLArray) {

			if (mFilter != null && !mFilter.isEmpty()) {
				if (!im.N_ISGROUP && !TextUtils.isEmpty(im.N_NAME)) {
					String name = Global.getNomenName(im, codeInTitle);

					boolean matched;
					if (searchFragments) {
						// every space-separated fragment must occur in the name or barcode
						int matches = 0;
						// Example: filter "red 10" against "Paint red 10l 4601234" splits into
						// ["red","10"]. Both are found, so matches = 2 = split.length and the row
						// is kept. Two spaces in a row yield an empty fragment, which every text
						// contains.
						String fragment = (name + (im.N_BARCODE == null ? "" : " " + im.N_BARCODE)).toLowerCase();
						String[] split = mFilter.toLowerCase().split(" ");
						for (String str : split) {
							if (fragment.contains(str)) {
								matches++;
							}
						}

						// A filter of spaces only splits into an empty array, giving 0 matches;
						// the non-zero check then rejects every row.
						matched = matches != 0 && matches == split.length;
					} else {
						// Without fragment search the whole filter must appear unbroken in the
						// name or in the barcode.
						String barcode = im.N_BARCODE == null ? "" : im.N_BARCODE;
						matched = name.toLowerCase().contains(mFilter.toLowerCase())
								|| barcode.toLowerCase().contains(mFilter.toLowerCase());
					}

					if (!matched) {
						continue;
					}
				} else {
					// While search text is set, group rows and rows with an empty name are always
					// dropped.
					continue;
				}
			}

			// An empty group selection means all groups pass.
			if (!groupFilter.isEmpty() && !groupFilter.contains(im.N_ASSORTMENTID)) {
				continue;
			}
			nomenArray.add(im);
		}

		lwAdapter.notifyDataSetChanged();
	}

	/**
	 * Hands the filtered rows to HierachlyView, which returns the chosen N_ID under VIEW_HIERACLY.
	 */
	public void onClickSelectorHierachly(View view) {
		Global.copyBuffer = new ArrayList<>();
		Global.copyBuffer.addAll(nomenArray);
		startActivityForResult(new Intent(this, HierachlyView.class), VIEW_HIERACLY);
	}

	public void onClickSelectorBarCode(View view) {
		// The preference picks manual entry, given the shown rows and selected groups, or the
		// camera scanner.
		if (Global.preferences.getBoolean("manual_barcode", true)) {
			Global.startSearchManualBarcode(this, nomenArray, mAssortmentView.getSelectedIds());
		} else {
			Global.startBarCodeSearch(this);
		}
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Each case looks up the returned key only in the filtered nomenArray, so an item hidden
		 // by the current filters is not found. Global.selectConvertView scrolls to the index
		 // found.
		 switch(requestCode){
		 case VIEW_HIERACLY: 
			 if (resultCode != RESULT_OK) return;
				// With RESULT_OK the intent is expected to carry extras.
				String N_ID = data.getExtras().getString("N_ID");
			 selectedItem = -1;
			 for(O_NOMENCLATURE loopNomen:nomenArray){
				 if(TextUtils.equals(loopNomen.N_ID, N_ID)){
					 selectedItem = nomenArray.indexOf(loopNomen);
					 break;
				 }
			}
			if(selectedItem != -1){
				Global.selectConvertView(selectedItem, lw);
			 }
			break;
			// Barcode result: the first row with an equal N_BARCODE wins, and a toast reports a
			// miss.
			case 556930356:
				if (resultCode != RESULT_OK) return;
				String barcode = data.getExtras().getString("barcode");
				selectedItem = -1;
				for (O_NOMENCLATURE loopNomen : nomenArray) {
					if (TextUtils.equals(loopNomen.N_BARCODE, barcode)) {
						selectedItem = nomenArray.indexOf(loopNomen);
						break;
					}
				}
				if (selectedItem != -1) {
					Global.selectConvertView(selectedItem, lw);
				} else {
					Global.showToast(R.string.toast_not_found);
				}
				break;
			// Result of the SearchView started by onClickSearch. On a miss selectedItem keeps its
			// old value, unlike the cases above.
			case 769: {
				if (resultCode != RESULT_OK) return;
				String selectedId = data.getExtras().getString("N_ID");
				if (selectedId != null) {
					for(int i=0;i<nomenArray.size();i++){
						if(nomenArray.get(i).N_ID.equals(selectedId)){
							selectedItem = i;
							Global.selectConvertView(i, lw);
							return;
						}
					}
				}
			}
			break;
		 }
	 }
	
		/**
		 * Builds SearchView.array from the shown non-group rows, with balance and price as the
		 * second line. The chosen N_ID comes back under request code 769.
		 */
		public void onClickSearch(View view) {
			boolean needAddBarcode = Global.preferences.getBoolean("barcode_title", false);
			boolean codeInTitle = Global.isCodeInTitle();
			SearchView.array = new ArrayList<>();
			for (O_NOMENCLATURE im : nomenArray) {
				if (im.N_ISGROUP) continue;

				String name = Global.getNomenName(im, codeInTitle);
				if (needAddBarcode && !Global.isEmpty(im.N_BARCODE)) {
					name += " " + im.N_BARCODE;
				}
				String description = Global.getResourceString(R.string.text_balance) + im.N_BALANCE + "  " + Global.getResourceString(R.string.text_price) + Global.currency(im.N_PRICE);
				SearchView.array.add(new SearchView.O_SEARCH_ITEM(im.N_ID, name, description));
			}
			
			// compareTo is case-sensitive, so uppercase names sort before lowercase ones.
			Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));
		Intent intent = new Intent(this, SearchView.class);
		intent.putExtra("image_id", R.drawable.ic_search_nomen);
		startActivityForResult(intent, 769);
		}
	
	
	/**
	 * The tag holds a full-size picture path, set by the adapter or ThumbnailTask only on rows
	 * that have a thumbnail.
	 */
	public void onClickThumbnail(View v){

		String picturePath = (String) v.getTag();

		if (!Global.isEmpty(picturePath)) {
			Intent intent = new Intent(this, ImagePreviewView.class);

			ArrayList<String> paths = new ArrayList<>();

			// Collects every readable picture of the shown rows so the preview can page through
			// them, opening at the tapped one.
			for (O_NOMENCLATURE im : nomenArray) {
				String temp = Global.picturesDirectory + im.N_ID + ".pic";
				if (new File(temp).canRead()) {
					paths.add(temp);
				}
			}
			intent.putStringArrayListExtra("N_PATHS", paths);
			intent.putExtra("N_PATH", picturePath);

			startActivity(intent);
		}
	}
	
	/**
	 * Describes the price list as an unsaved O_DOCUMENT (type 5, header taken from the spinners
	 * and the group text) and passes the rows through Global.copyBuffer.
	 */
	public void onClickPDFView(View view){
		T_PRICE_NAME selectedPriceName = (T_PRICE_NAME) priceNameSpinner.getSelectedItem();
		if(selectedPriceName != null){

			O_DOCUMENT currentDocument = new O_DOCUMENT();
			currentDocument.N_DOCUMENT_TYPE = 5;
			currentDocument.N_DATE = System.currentTimeMillis();
			currentDocument.N_OBJECT = selectedPriceName.N_NAME;
			currentDocument.N_COMMENT = mAssortmentView.getText();
			// The cast relies on the unit spinner always having a selection, which the "ALL" entry
			// provides.
			currentDocument.N_BASIS_NUMBER = ((T_UNITS)unitSpinner.getSelectedItem()).N_NAME;
			currentDocument.N_ID = "price";
			Global.copyBuffer = new ArrayList<>(); 
			Global.copyBuffer.addAll(nomenArray);

			// API level 21 and above uses PDFRender; older devices use PDFViewer.
			Intent intent = new Intent(this, Build.VERSION.SDK_INT >= 21 ? PDFRender.class : PDFViewer.class);
			Bundle data = DataBaseHelper.getInstance().classToBungle(currentDocument);
			intent.putExtra("document", data);
			startActivity(intent);
		}
	}
	
	/**
	 * Loads the rows for the selected price and unit. onPreExecute reads the spinners on the UI
	 * thread, and the ids stay "" when a spinner has no selection.
	 */
	@SuppressLint("StaticFieldLeak")
	private class UpdateSQLNomen extends AsyncTask<Void, Void, Void>{
		
		private String priceID = "";
		private String unitID = "";
		/**
		 * Results go into this task-only list and are swapped into nomenSQLArray in onPostExecute,
		 * so the UI thread never sees a half-filled list.
		 */
		private final ArrayList<O_NOMENCLATURE> array = new ArrayList<>();
		
		private PopupWait pw;
		
		@Override
		protected void onPreExecute() {
			updaterRunning = true;
			T_PRICE_NAME selectedPriceName = (T_PRICE_NAME) priceNameSpinner.getSelectedItem();
			T_UNITS selectedUnit = (T_UNITS) unitSpinner.getSelectedItem();
			
			if(selectedPriceName != null){
				priceID = selectedPriceName.N_ID;
			}
			if(selectedUnit != null){
				unitID = selectedUnit.N_ID;
			}
			
			super.onPreExecute();
			pw = new PopupWait(PriceView.this);
			pw.showFrontOf(lw);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("UpdateSQLNomen");

			DataBaseHelper.getInstance().get_PRICE_VIEW_NOMENCLATURE(priceID, unitID, array);
			// Order matters: groups left empty by the zero-balance filter are removed by
			// deleteEmptyGroup afterwards.
			if(Global.preferences.getBoolean("option_sort_hierarchy", false)) DataBaseHelper.getInstance().sort_HIERARCHY(array);
			if(Global.preferences.getBoolean("do_not_show_zero_balances", false)) Global.clearZeroBalance(array);
			Global.deleteEmptyGroup(array);

			File thumbDirectory = new File(Global.thumbnailDirectory);
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = false;
			// One small ALPHA_8 placeholder is decoded once and shared by all map entries; real
			// images come from ThumbnailTask.
			option.inPreferredConfig = Bitmap.Config.ALPHA_8;
			option.inDither = true;
			Bitmap dummy = BitmapFactory.decodeResource(getResources(), R.drawable.ic_thumbnails, option);
			 
			// a placeholder entry marks every item that has a thumbnail file
			if(thumbDirectory.isDirectory()){
				String[] files = thumbDirectory.list();
				if(files != null){
					for(String imID:files){
						thumbnailsMap.put(imID, dummy);
					}
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Swaps in the new rows, then re-applies the current search and group filters.
			pw.dismiss();
			nomenSQLArray.clear();
			nomenSQLArray.addAll(array);
			updateNomenList();
			updaterRunning = false;
		}
		
	}
	


	/**
	 * A new price name changes the query, so the rows are reloaded from the database.
	 */
	private class OnPriceChange implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

	}
	
	/**
	 * A new unit changes the query, so the rows are reloaded the same way as for a price change.
	 */
	private class OnUnitChange implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Global.executeAsyncTask(new UpdateSQLNomen(), updaterRunning);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

	}
	
	/**
	 * Decodes one row's thumbnail file off the UI thread. It decodes only if the holder still
	 * shows the position it was created for, since list rows are recycled while scrolling.
	 */
	private static class ThumbnailTask extends AsyncTask<Void, Void, Void>{
		private final ViewHolder holder;
		private final int position;
		private final BitmapFactory.Options options  = new BitmapFactory.Options();
		private Bitmap bitmap;

		public ThumbnailTask(ViewHolder holder, int position) {
			options.inJustDecodeBounds = false;
			// RGB_565 takes 2 bytes per pixel, against 4 for the default ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
			this.holder = holder;
			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Thread.currentThread().setName("ThumbnailTask");
			if(holder.position == position) bitmap = BitmapFactory.decodeFile(Global.thumbnailDirectory + holder.thumbnailFileName, options);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// bitmap is also null when the position check skipped decoding, so the image is hidden
			// then too. With an image, the price gets weight .43; without one, .86.
			if(bitmap != null){
				holder.image.setImageBitmap(bitmap);
				holder.image.setVisibility(View.VISIBLE);
				// onClickThumbnail reads this tag to open the full-size picture.
				holder.image.setTag(Global.picturesDirectory + holder.thumbnailFileName);

				LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, .43f);
				holder.nomenPrice.setLayoutParams(tempParams);

				bitmap = null;
			}else{
				holder.image.setVisibility(View.GONE);
				LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, .86f);
				holder.nomenPrice.setLayoutParams(tempParams);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Caches one row's child views. position is the row currently bound; ThumbnailTask reads it.
	 */
	public static class ViewHolder{
		LinearLayout nomenLayout;
		TextView nomenName,nomenPrice,nomenBalance,nomenPacking,nomenShowcase;
		String thumbnailFileName;
		ImageButton image;
		int position;
		LinearLayout priceHolder;
		LinearLayout packingLayout;
		LinearLayout showcaseLayout;
		LinearLayout nomenBottomLayout;
	}

	/**
	 * Reads display preferences once, when the adapter is built, and reads and writes the outer
	 * activity's fields.
	 */
	private class LwAdapter extends ArrayAdapter<O_NOMENCLATURE>{
		private final boolean barcodeInTitle;
		private float largeFontSize;
		private float smallFontSize;
		private final float minimumBalance;

		private final boolean codeInTitle = Global.isCodeInTitle();
		

		public LwAdapter(Context context, ArrayList<O_NOMENCLATURE> array) {
			super(context, 0, array);
			barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
			// The stored size goes through Global.pxToDp. If that gives 0, sizes fall back to 16
			// and 13; the small size is always 3 less than the large one.
			largeFontSize = Global.pxToDp((int)Global.preferences.getFloat("large_font_value", getResources().getDimension(R.dimen.upper_text)));
			smallFontSize = largeFontSize - 3;
			if(largeFontSize == 0){
				largeFontSize = 16;
				smallFontSize = largeFontSize - 3;
			}
			// Item balances below this value are drawn in red.
			minimumBalance = Global.parseFloat(Global.preferences.getString("minimum_balance", "0"));
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lwItem = convertView;
			ViewHolder holder;

			// Reads the outer nomenArray directly; it is the same list the adapter was built with.
			O_NOMENCLATURE nomen = nomenArray.get(position);

			if (lwItem == null){
				holder = new ViewHolder();

				lwItem = View.inflate(getContext(), R.layout.price_view_list_item, null);
				holder.nomenLayout = (LinearLayout) lwItem.findViewById(R.id.price_view_list_item_layout);
				holder.nomenName = (TextView) lwItem.findViewById(R.id.price_view_list_item_name);
				holder.nomenPrice = (TextView) lwItem.findViewById(R.id.price_view_list_item_price);
				holder.nomenBalance = (TextView) lwItem.findViewById(R.id.price_view_list_item_balance);
				holder.nomenPacking = (TextView) lwItem.findViewById(R.id.price_view_list_item_packing);
				holder.nomenShowcase = (TextView) lwItem.findViewById(R.id.price_view_list_item_showcase); 
				holder.nomenBottomLayout = (LinearLayout) lwItem.findViewById(R.id.price_view_list_item_bottom_layout);
				holder.image = (ImageButton)lwItem.findViewById(R.id.image);
				holder.packingLayout = (LinearLayout)lwItem.findViewById(R.id.packing_layout);
				holder.showcaseLayout = (LinearLayout)lwItem.findViewById(R.id.showcase_layout);
				holder.priceHolder = (LinearLayout)lwItem.findViewById(R.id.price_holder);

				holder.nomenName.setTextSize(largeFontSize);
				holder.nomenBalance.setTextSize(smallFontSize);
				holder.nomenShowcase.setTextSize(smallFontSize);
				holder.nomenPacking.setTextSize(smallFontSize);
				lwItem.setTag(holder);
			}else{
				holder = (ViewHolder) lwItem.getTag();
			}

			holder.position = position;
			
			String nomenName = Global.getNomenName(nomen, codeInTitle);
			
			if(barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)){
				nomenName = nomenName + " " + nomen.N_BARCODE;
			}

			// Highlights the first case-insensitive occurrence of the whole filter. Example: "Blue
			// Pen" with filter "pen" gives start 5, span 5 to 8. With fragment search a multi-word
			// filter that is not contiguous gets no highlight.
			if (Global.isEmpty(mFilter)) {
				holder.nomenName.setText(nomenName);
			} else {
				Spannable spannable = new SpannableString(nomenName);
				String tempCompare = spannable.toString().toLowerCase(Locale.getDefault());
				int start = tempCompare.indexOf(mFilter.toLowerCase());
				if (start != -1) {
					spannable.setSpan(new ForegroundColorSpan(Color.BLUE), start,
							start + mFilter.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new StyleSpan(Typeface.BOLD), start,
							start + mFilter.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.nomenName.setText(spannable);

			}
			// Balance and packing are divided by N_FACTOR, while showcase is multiplied by it.
			holder.nomenBalance.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
			
			if(nomen.N_PACKING > 0){
				holder.nomenPacking.setText(Global.sumFormat(nomen.N_PACKING / nomen.N_FACTOR));
				holder.packingLayout.setVisibility(View.VISIBLE);
			}else{
				holder.packingLayout.setVisibility(View.GONE);
			}
			holder.nomenPrice.setText(Global.sumFormat(nomen.N_PRICE));
			// Reset so a recycled holder does not keep the previous item's file name.
			holder.thumbnailFileName = "";
			
			// Group row: only the bold name is shown, at full weight. OR-ing with 0xFF000000 makes
			// a stored colour opaque, e.g. 0x00FF00 becomes 0xFF00FF00; zero or negative values
			// use the defaults.
			if(nomen.N_ISGROUP){
				holder.priceHolder.setVisibility(View.GONE);
				holder.image.setVisibility(View.GONE);
				holder.nomenPrice.setVisibility(View.GONE);
				holder.nomenBottomLayout.setVisibility(View.GONE);
				
				LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
				holder.nomenName.setLayoutParams(tempParams);
				holder.nomenName.setTypeface(null, Typeface.BOLD);

				if(nomen.N_BG_COLOR > 0){
					holder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
				}else{
					holder.nomenName.setBackgroundColor(Global.getOpenGroupColor());
				}
				if(nomen.N_TEXT_COLOR > 0){
					holder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
				}else{
					holder.nomenName.setTextColor(Color.WHITE);
				}
			}else{

				// Item rows reset everything a group row may have changed, since a recycled view
				// can come from either kind.
				holder.priceHolder.setVisibility(View.VISIBLE);
				holder.nomenName.setTypeface(null, Typeface.NORMAL);
				LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, .14f);
				holder.nomenName.setLayoutParams(tempParams);
				
				String thumbnailKey = nomen.N_ID + ".pic";
				holder.thumbnailFileName = thumbnailKey;
				// A placeholder entry means a thumbnail file existed at load time; with no entry
				// the image is hidden.
				Bitmap thumbBitmap = thumbnailsMap.get(thumbnailKey);
				if(thumbBitmap == null){
					holder.image.setVisibility(View.GONE);
				}else{
					holder.image.setImageBitmap(thumbBitmap);
					holder.image.setVisibility(View.VISIBLE);
					holder.image.setTag(Global.picturesDirectory + thumbnailKey);
				}

				holder.nomenPrice.setVisibility(View.VISIBLE);
				holder.nomenBottomLayout.setVisibility(View.VISIBLE);

				holder.nomenName.setSingleLine(false);
				
				if(nomen.N_BG_COLOR > 0){
					holder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
				}else{
					holder.nomenName.setBackgroundColor(Color.TRANSPARENT);
				}
				if(nomen.N_TEXT_COLOR > 0){
					holder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
				}else{
					holder.nomenName.setTextColor(Color.BLACK);
				}

				if(nomen.N_SHOWCASE > 0){
					holder.showcaseLayout.setVisibility(View.VISIBLE);
					holder.nomenShowcase.setText(Global.sumFormat(nomen.N_SHOWCASE * nomen.N_FACTOR));
				}else{
					holder.showcaseLayout.setVisibility(View.GONE);
				}
				
				// Starts one decode task for each bind while thumbnails are enabled.
				if(Global.preferences.getBoolean("show_thumbnails", false)){
					Global.executeAsyncTask(new ThumbnailTask(holder, position), false);
				}
				
				// Compares the raw N_BALANCE, not divided by N_FACTOR, with the minimum.
				if(nomen.N_BALANCE < minimumBalance){
					holder.nomenBalance.setTextColor(Color.RED);
				}else{
					holder.nomenBalance.setTextColor(Color.BLACK);
				}
				
			}
			
			return lwItem;
		}


	}
}
