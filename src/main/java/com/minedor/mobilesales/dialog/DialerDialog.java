/*
 * Implements a modal keypad dialog for editing one nomenclature item's quantities (order,
 * storecheck, return or inventory), price, discount, unit, best-before date and comment. The
 * caller sets the bundle (plus optional address id, default price id and listener) and may call
 * prepare to load units and price names before showing. onCreate binds views and routes every
 * keypad button to one OnClickNumber. onStart reads preferences and the bundle, picks a layout by
 * editType, converts stored quantities into the selected unit and fills the spinners. On save,
 * values are converted back to base units and returned in an Intent to OnDialerOk; the static
 * dialogIsOpen flag is shared by all instances.
 */
package com.minedor.mobilesales.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.photos.controller.ImagePreviewView;
import com.minedor.utils.HistoryView;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.SimpleTextWatcher;
import com.minedor.wheelpicker.WheelPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DialerDialog extends Dialog
{
	/**
	 * Shared across every instance: set in onCreate, cleared in dismiss and onStop, and checked in
	 * onCreate before it is set.
	 */
	public static boolean dialogIsOpen;
	/**
	 * Holds the four operator key labels, added in onStart; OnClickNumber uses membership in this
	 * list to tell operator keys from other keys.
	 */
	private final ArrayList<String> calc        = new ArrayList<>();
	/**
	 * When true, the next digit replaces the focused text instead of appending to it. It is set
	 * after a focus change or a calculation and cleared once a digit is typed.
	 */
	private       boolean           rewrite     = true;
	private       LinearLayout      bbdHolder, priceHolder;
	private       LinearLayout      bbdLayout, discountLayout, priceLayout;
	private       LinearLayout      storecheckLayout, orderLayout, historyButton, commentHolder;
	/**
	 * Left operand and running result of the keypad calculator; 0 means no operand is stored yet.
	 */
	private       float             storeNumber;
	/**
	 * Label of the pending calculator operator, or null when none is pending. testNumber skips the
	 * balance cap while this is set.
	 */
	private       String            lastOperation;
	/**
	 * Working copy of the focused field's text during key handling; onStart also reuses it to
	 * format the initial quantities.
	 */
	private       String            numberString = "";
	private       TextView          priceView, priceText, discountView, discountText, balanceView;
	private       TextView          storecheckText, numberText, orderView;
	private       TextView          bbdText, nomenName;
	private       TextView          lastOrder, packingView;
	private       Button            buttonOk, addPacking;
	private       TextView          focusView;
	private       Bundle            bundle;
	private       Spinner           unitSpinner;
	/**
	 * The item being edited, changed in place: onStart divides its quantities by the unit factor,
	 * and the price spinner overwrites N_PRICE.
	 */
	private       Tables.O_NOMENCLATURE           nomenclature;
	/**
	 * Adapter data for the unit spinner. Index 0 is always the synthetic basic unit with N_ID
	 * "ALL", which onStart inserts after loading.
	 */
	private ArrayList<Tables.T_UNITS>             unitsNameArray  = new ArrayList<>();
	/**
	 * Unit rows carrying N_UNIT_ID and N_FACTOR; getFactor looks the selected unit up here.
	 */
	private final ArrayList<Tables.T_NOMEN_UNITS> nomenUnitArray  = new ArrayList<>();
	private final ArrayList<Tables.T_PRICE_NAME>  priceNameArray  = new ArrayList<>();
	private boolean    control_price_change;
	private HistoryView historyView;
	private String      clientID;
	private EditText    commentView;
	private boolean manualPrice;
	private OnStorecheckChange onStorecheckChange;
	private boolean   control_balance;
	private boolean   control_discount;
	private OnDialerOk listener;
	private Spinner reasonSpinner;
	private final ArrayList<Tables.T_RETURN_REASON> reasonArray    = new ArrayList<>();
	private       WheelPicker                       dayPicker;
	private       WheelPicker                       mounthPicker;
	private       WheelPicker                       yearPicker;
	private       List<String>                      dayList;
	private       List<String>                      mounthList;
	private       List<String>                      yearList;
	/**
	 * Best-before date in milliseconds, or 0 when no date is chosen.
	 */
	private       long                              bbdDate;
	/**
	 * Reset in onStart and set by the first key pressed while the order field has focus; after
	 * that, OnStorecheckChange only overwrites the order while it reads 0.
	 */
	private       boolean                           manualOrderChange;
	private       Spinner                           priceSpinner;
	private       String                            defaultPriceId;
	private       String                            addressId;

	public void setOnOklistener(OnDialerOk listener) {
		this.listener = listener;
	}

	public DialerDialog(Context context) {
		super(context);
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setAddressId(String addressId){
		this.addressId = addressId;
	}

	public void setDefaultPriceId(String defaultPriceId){
		this.defaultPriceId = defaultPriceId;
	}

	/**
	 * Runs on every show. Its steps go in this order: read the lock preferences, load the item
	 * (unless prepare did), lay out views for editType, load and attach units, convert quantities
	 * to the chosen unit, fill texts, draw focus, set up the date wheels, then set up the price
	 * spinner. Any early return leaves the later steps undone.
	 */
	@Override
	@SuppressLint({"SetTextI18n", "DefaultLocale"})
	protected void onStart() {
		super.onStart();
		// Each control_* flag set to true locks its field. For price and discount, a false value
		// attaches a click listener that lets the keypad edit the field.
		manualPrice = false;
		commentView.setText("");
		control_price_change = Global.preferences.getBoolean("control_price_change", true);
		control_discount = Global.preferences.getBoolean("control_discount", true);
		control_balance = Global.preferences.getBoolean("control_balance", false);
		// The resulting flag also decides in onChangeFocusView whether the discount field is drawn
		// as a pressable button.
		if (!control_discount)
			control_discount = bundle.getBoolean("disable_discount", false);//если отключено в настройке,а нам в интенте включили
		if (!control_price_change)
			priceLayout.setOnClickListener(new OnClickPriceLayout());
		else
			priceLayout.setOnClickListener(null);
		if (!control_discount)
			discountLayout.setOnClickListener(new OnClickDiscountLayout());
		else
			discountLayout.setOnClickListener(null);

		// After prepare() the item and lists are already loaded; otherwise the item is rebuilt
		// from the nested "O_NOMENCLATURE" bundle.
		if(!isPrepered)
			nomenclature = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().bungleToClass(Tables.O_NOMENCLATURE.class, bundle.getBundle("O_NOMENCLATURE"));

		// A bundle without a readable item closes the dialog before any view is filled.
		if(nomenclature == null){
			Global.log("Error: bad nomenclature", false);
			dismiss();
			return;
		}

		clientID = bundle.getString("clientID");
		// On the first show the unit spinner has no adapter yet, so getSelectedUnit falls back to
		// the basic unit and the history gets factor 1.
		if(clientID != null)
			historyView.setData(nomenclature.N_ID, clientID, getFactor(), historyButton);
		// Bundle.getInt returns 0 for a missing key, which selects TWO_VIEWS.
		editType = bundle.getInt("editType");
		String N_DEFAULT_UNITID = bundle.getString("N_DEFAULT_UNITID");
		// The thumbnail file is the item id plus ".pic". Tapping it opens the same name from the
		// full pictures directory; if decoding returns null, the thumbnail is not shown.
		final String picName = nomenclature.N_ID + ".pic";
		final ImageView thumbnail = findViewById(R.id.thumbnail);
		Bitmap bitmap = BitmapFactory.decodeFile(Global.thumbnailDirectory + picName, Global.getJPEGBitmapOption());
		if (bitmap != null) {
			thumbnail.setImageBitmap(bitmap);
			thumbnail.setVisibility(View.VISIBLE);
			thumbnail.setOnClickListener(v -> {
						Intent intent = new Intent(getContext(), ImagePreviewView.class);
						intent.putExtra("N_PATH", Global.picturesDirectory + picName);
						getContext().startActivity(intent);
					}
			);
		}
		// A non-empty character name is appended in parentheses, e.g. "Milk" and "1L" give "Milk
		// (1L)".
		nomenName.setText(nomenclature.N_NAME + (Global.isEmpty(nomenclature.N_CHARACTER_NAME) ? "" : " (" + nomenclature.N_CHARACTER_NAME + ")"));

		TextView choice_dial_version_view_storecheck_textview = findViewById(R.id.choice_dial_version_view_storecheck_textview);
		if (Global.isCommentNomenclature()) {
			commentHolder.setVisibility(View.VISIBLE);
			commentView.setText(nomenclature.N_COMMENT);
		}
		else
			commentHolder.setVisibility(View.GONE);
		// editType chooses which fields are visible, which one takes keypad focus and whether the
		// balance cap applies.
		switch (editType) {
			// Order and storecheck are shown together. The storecheck watcher, which suggests an
			// order, is removed first so the same instance is never attached twice across shows.
			// It is re-added only when the item has both an old storecheck and a last order above
			// zero.
			case TWO_VIEWS: {
				bbdLayout.setVisibility(View.GONE);
				if (Global.preferences.getBoolean("storecheck_in_order", false)) {
					storecheckLayout.setVisibility(View.VISIBLE);
					choice_dial_version_view_storecheck_textview.setText(Global.getResourceString(R.string.name_storecheck));
					if (nomenclature.N_OLD_STORECHECK > 0 && nomenclature.N_LASTORDER > 0) {
						storecheckText.removeTextChangedListener(onStorecheckChange);
						storecheckText.addTextChangedListener(onStorecheckChange);
					}
					else
						storecheckText.removeTextChangedListener(onStorecheckChange);

					if (Global.preferences.getBoolean("storecheck_bbd", false)) {
						bbdLayout.setVisibility(View.VISIBLE);
						bbdLayout.setOnClickListener(new BddController());
						// With the date field also visible, storecheck and order share the width
						// in a one-third to two-thirds ratio.
						storecheckLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3333f));
						orderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6666f));
					}
				}
				else
					storecheckLayout.setVisibility(View.GONE);
				focusView = numberText;
				control_balance = Global.preferences.getBoolean("control_balance", false);
				break;
			}

			// Plain order entry, which is also the fallback for any unknown editType value.
			case ONLY_ORDER:
			default: {
				focusView = numberText;
				break;
			}

			// visibleCount starts at 1 for the storecheck field and adds the optional order and
			// date fields. The width weights are applied only when all three are visible.
			case ONLY_STORECHECK: {
				int visibleCount = 1;
				if (Global.preferences.getBoolean("storecheck_cut_price", false))
				{ orderLayout.setVisibility(View.VISIBLE);
					visibleCount++;
					// Here the order field shows the showcase price (see setSumOrder). N_NUMBER is
					// set to showcase price times the factor twice: 10 and 2 give 40, which the
					// unit conversion below divides to 20 when a non-basic unit id is stored.
					nomenclature.N_NUMBER = nomenclature.N_SHOWCASE_PRICE * nomenclature.N_FACTOR* nomenclature.N_FACTOR;
				}
				else
					orderLayout.setVisibility(View.GONE);
				if (Global.preferences.getBoolean("storecheck_bbd", false))
				{
					bbdLayout.setVisibility(View.VISIBLE);
					visibleCount++;
					bbdLayout.setOnClickListener(new BddController());
				}
				else
					bbdLayout.setVisibility(View.GONE);
				if (visibleCount > 2) {
					storecheckLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.3333f));
					orderLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6666f));
				}
				priceLayout.setVisibility(View.INVISIBLE);
				discountLayout.setVisibility(View.INVISIBLE);
				focusView = storecheckText;
				break;
			}

			// Return reasons are read from the database, and a "no reason" entry with N_ID "ALL"
			// is put at index 0 so the spinner always has a selection.
			case ONLY_RETURN: {
				bbdHolder.setVisibility(View.GONE);
				bbdLayout.setVisibility(View.GONE);
				DataBaseHelper.getInstance().get_RETURN_REASON(reasonArray);
				Tables.T_RETURN_REASON all = new Tables.T_RETURN_REASON();
				all.N_ID = "ALL";
				all.N_NAME = Global.getResourceString(R.string.text_no_reason);
				reasonArray.add(0, all);
				ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getContext(), reasonArray);
				reasonSpinner.setAdapter(adapter);
				// Only price visibility depends on this check; the discount field is hidden for
				// every return.
				if (!Global.isReturnPriceEnabled())
					priceLayout.setVisibility(View.INVISIBLE);
					discountLayout.setVisibility(View.INVISIBLE);
				//если причин может быть несколько, показываем выбор и выделяем причину номенклатуры
				if (!Global.preferences.getBoolean("one_reason_return", true)) {
					// With multiple reasons allowed, the spinner preselects the item's stored
					// reason; an unknown reason id leaves the default selection.
					reasonSpinner.setVisibility(View.VISIBLE);
					if(!Global.isEmpty(nomenclature.N_REASON_ID))
						for (Tables.T_RETURN_REASON return_reason : reasonArray)
							if (return_reason.N_ID.equals(nomenclature.N_REASON_ID)) {
								reasonSpinner.setSelection(reasonArray.indexOf(return_reason));
								break;
							}
				}
				orderLayout.setVisibility(View.GONE);
				choice_dial_version_view_storecheck_textview.setText(Global.getResourceString(R.string.text_return));
				// The return amount arrives in N_NUMBER and is edited in the storecheck field. The
				// previous storecheck moves into N_BALANCE, which testNumber then uses as the cap
				// when disable_returns_without_base is on.
				nomenclature.N_BALANCE = nomenclature.N_STORECHECK;
				nomenclature.N_STORECHECK = nomenclature.N_NUMBER;
				nomenclature.N_NUMBER = 0;
				focusView = storecheckText;
				control_balance = Global.preferences.getBoolean("disable_returns_without_base", false);
				break;
			}

			// Inventory also edits its amount in the storecheck field, relabelled as balance.
			// Price, discount and order are hidden.
			case ONLY_INVENTORY: {
				if (Global.preferences.getBoolean("storecheck_bbd", false)) {
					bbdLayout.setVisibility(View.VISIBLE);
					bbdLayout.setOnClickListener(new BddController());
				}
				else
					bbdLayout.setVisibility(View.GONE);
				priceLayout.setVisibility(View.INVISIBLE);
				discountLayout.setVisibility(View.INVISIBLE);
				orderLayout.setVisibility(View.GONE);
				choice_dial_version_view_storecheck_textview.setText(Global.getResourceString(R.string.text_balance_caps));
				nomenclature.N_STORECHECK = nomenclature.N_NUMBER;
				nomenclature.N_NUMBER = 0;
				focusView = storecheckText;
				break;
			}

			// Purchases never apply the balance cap.
			case ONLY_PURSHASE: {
				bbdLayout.setVisibility(View.GONE);
				storecheckLayout.setVisibility(View.GONE);
				discountLayout.setVisibility(View.INVISIBLE);
				focusView = numberText;
				control_balance = false;
				break;
			}
		}
		// Without prepare(), units are loaded on a single-thread executor, but future.get() blocks
		// the calling thread until that finishes. A failure is only printed, and the dialog goes
		// on with whatever loaded.
		if(!isPrepered) {
			Future<Void> future = Executors.newSingleThreadExecutor().submit(() -> {
				DataBaseHelper.getInstance().get_NOMEN_UNITS(nomenclature.N_ID, nomenUnitArray);
				unitsNameArray.clear();
				if (nomenUnitArray.size() > 0)
					unitsNameArray = DataBaseHelper.getInstance().get_UNITS_FILTERED(nomenUnitArray, nomenclature.N_BASIC_UNIT_NAME);
				return null;
			});
			try {
				future.get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A fresh basic-unit entry is put at index 0 on every start. Its "ALL" id makes getFactor
		// return 1.
		Tables.T_UNITS basic = new Tables.T_UNITS();
		basic.N_ID = "ALL";
		basic.N_NAME = Global.isEmpty(nomenclature.N_BASIC_UNIT_NAME) ? Global.getResourceString(R.string.text_basic_unit) : nomenclature.N_BASIC_UNIT_NAME;
		unitsNameArray.add(0, basic);
		ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getContext(), unitsNameArray);
		unitSpinner.setAdapter(adapter);
		//Если юнит в списке один, то нельзя ничего менять
		if (unitsNameArray.size() < 2) {
			// Editable spinners get the same shape_funk background as the other editable fields.
			unitSpinner.setEnabled(false);
			unitSpinner.setBackgroundResource(R.drawable.shape_rounded);
		}
		else {
			unitSpinner.setBackgroundResource(R.drawable.shape_funk);
			unitSpinner.setEnabled(true);
		}
		// A zero factor would make the conversion below divide by zero, so the dialog closes
		// instead.
		if(nomenclature.N_FACTOR == 0) {
			Global.log(R.string.log_bad_factor, true);
			dismiss();
			return;
		}
		// Worked example: N_NUMBER 12 with N_FACTOR 6 is shown as 2 in the selected unit. The save
		// path multiplies it back by getFactor.
		if (nomenclature.N_FACTOR != 1 && !Global.isEmpty(nomenclature.N_UNIT_ID)) {//Если у номенклатуры уже стоит не базовая единица (например переключили в заказе)
			setSelectedUnit(nomenclature.N_UNIT_ID);
			nomenclature.N_NUMBER /= nomenclature.N_FACTOR;
			nomenclature.N_STORECHECK /= nomenclature.N_FACTOR;
		}
		else if (!Global.isEmpty(N_DEFAULT_UNITID) && nomenclature.N_NUMBER == 0 && nomenclature.N_STORECHECK == 0) {// Новая позиция
			// Both quantities are zero here, so selecting the default unit needs no conversion.
			setSelectedUnit(N_DEFAULT_UNITID);
		}

		// Whole values drop the ".0": 5.0 shows as "5", while 2.5 stays "2.5".
		if (nomenclature.N_NUMBER == (int) nomenclature.N_NUMBER)
			numberString = String.valueOf((int) nomenclature.N_NUMBER);
		else
			numberString = String.valueOf(nomenclature.N_NUMBER);
		numberText.setText(numberString);
		if (nomenclature.N_STORECHECK == (int) nomenclature.N_STORECHECK)
			numberString = String.valueOf((int) nomenclature.N_STORECHECK);
		else
			numberString = String.valueOf(nomenclature.N_STORECHECK);
		storecheckText.setText(numberString);
		discountView.setText(Global.sumFormat(nomenclature.N_DISCOUNT_PERCENT));
		// When the spinner reports its selection, OnUnitChange fills last order, balance, packing
		// and price in the chosen unit.
		unitSpinner.setOnItemSelectedListener(new OnUnitChange());
		calc.add(getContext().getResources().getString(R.string.num_plus));
		calc.add(getContext().getResources().getString(R.string.num_minus));
		calc.add(getContext().getResources().getString(R.string.num_multy));
		calc.add(getContext().getResources().getString(R.string.num_devide));
		// The order sum and the focus highlight are drawn only after all field texts are set,
		// because both read them.
		setSumOrder();
		onChangeFocusView();
		manualOrderChange = false;
		// The wheels are built once (dayPicker stays non-null) and reused on later shows. The year
		// list holds ten entries, counting down from the current year.
		if (Global.preferences.getBoolean("storecheck_bbd", false)) {//спинеры для установки даты
			if(dayPicker == null) {
				WhellController whellController = new WhellController();

				dayPicker = findViewById(R.id.day_wheel);
				dayPicker.setOnItemSelectedListener(whellController);
				mounthPicker = findViewById(R.id.mounht_wheel);
				mounthPicker.setOnItemSelectedListener(whellController);
				yearPicker = findViewById(R.id.year_wheel);
				yearPicker.setOnItemSelectedListener(whellController);

				dayList = new ArrayList<>();
				for (int i = 1; i < 32; i++)
					dayList.add(String.format("%02d", i));
				mounthList = new ArrayList<>();
				for (int i = 1; i < 13; i++)
					mounthList.add(String.format("%02d", i));
				yearList = new ArrayList<>();
				int start = Calendar.getInstance().get(Calendar.YEAR);
				for (int i = start; i > start - 10; i--)
					yearList.add(String.valueOf(i));

				dayPicker.setData(dayList);
				mounthPicker.setData(mounthList);
				yearPicker.setData(yearList);
			}
			// Wheel positions follow the list layout: day d is index d-1, and Calendar.MONTH is
			// already 0-based, so it matches "01" at index 0. A year outside the list leaves the
			// year wheel where it was.
			if (nomenclature.N_MADE > 0)
			{
				Calendar bbd = Calendar.getInstance();
				bbd.setTimeInMillis(nomenclature.N_MADE);
				dayPicker.setSelectedItemPosition(bbd.get(Calendar.DAY_OF_MONTH) - 1);
				mounthPicker.setSelectedItemPosition(bbd.get(Calendar.MONTH));
				for(String year : yearList)
					if(Integer.parseInt(year) == (bbd.get(Calendar.YEAR))) {
						yearPicker.setSelectedItemPosition(yearList.indexOf(year));
						break;
					}
					bbdDate = nomenclature.N_MADE;
					bbdText.setText(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(bbdDate));
				}
				else
				{
					// Without a date, all wheels go to their first entries (01, 01, current year)
					// and bbdDate becomes 0.
					dayPicker.setSelectedItemPosition(0);
					mounthPicker.setSelectedItemPosition(0);
					yearPicker.setSelectedItemPosition(0);
					bbdText.setText("--.--.--");
					bbdDate = 0;
				}
		}
		// Without both ids the price spinner is hidden and setup ends here.
		if(addressId == null || defaultPriceId == null){
			priceHolder.setVisibility(View.GONE);
			return;
		}
		// Price names allowed for this address and item are preferred; if there are none, the
		// address's limited list is used.
		if(!isPrepered) {
			DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, addressId, nomenclature.N_ID);
			if(priceNameArray.isEmpty())
				DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, addressId);
		}

		ItemSpinnerAdapter adapterPrice = new ItemSpinnerAdapter(getContext(), priceNameArray);
		priceSpinner.setAdapter(adapterPrice);
		// The listener is detached while the default price name is selected without animation, and
		// it is attached only after a 50 ms delay, so that setting the default does not itself
		// reload the price.
		priceSpinner.setOnItemSelectedListener(null);
		for (Tables.T_PRICE_NAME tPriceName : priceNameArray)
			if(TextUtils.equals(tPriceName.N_ID, defaultPriceId)) {
				priceSpinner.setSelection(priceNameArray.indexOf(tPriceName), false);
				break;
			}
		priceSpinner.postDelayed(() ->{
			priceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// A user-chosen price name loads that item's price from the database, stores
					// it in N_PRICE and shows it, then recalculates the order sum.
					Tables.T_PRICE_NAME tPriceName = (Tables.T_PRICE_NAME) priceSpinner.getSelectedItem();
					if(tPriceName != null){
						float price = DataBaseHelper.getInstance().get_PRICE_FOR_PRICENAME(nomenclature.N_ID, tPriceName.N_ID);
						nomenclature.N_PRICE = price;
						priceView.setText(Global.sumFormat(price));
					}
					setSumOrder();
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {}
			});
		}, 50);
	}

	/**
	 * Set by prepare's loading task and cleared in dismiss, so data loaded by prepare is used for
	 * one show only.
	 */
	private boolean isPrepered;
	/**
	 * setBundle, and setAddressId and setDefaultPriceId if prices are needed, must come before
	 * this call because the loading reads them. The caller's runnable, typically the one that
	 * shows the dialog, runs after loading unless the activity is finishing.
	 */
	public void prepare(Activity activity, Runnable runnable){
		nomenclature = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().bungleToClass(Tables.O_NOMENCLATURE.class, bundle.getBundle("O_NOMENCLATURE"));
		new QueryExecutor(activity.getWindow().getDecorView(), () -> {
			DataBaseHelper.getInstance().get_NOMEN_UNITS(nomenclature.N_ID, nomenUnitArray);
			unitsNameArray.clear();
			if (nomenUnitArray.size() > 0) {
				// The filter receives a copy, leaving nomenUnitArray, which getFactor reads, as
				// loaded.
				ArrayList<Tables.T_NOMEN_UNITS> copy = new ArrayList<>(nomenUnitArray);
				unitsNameArray = DataBaseHelper.getInstance().get_UNITS_FILTERED(copy, nomenclature.N_BASIC_UNIT_NAME);
			}
			if(addressId != null && defaultPriceId != null) {
				DataBaseHelper.getInstance().get_ALLOWED_PRICE_NAME(priceNameArray, addressId, nomenclature.N_ID);
				if(priceNameArray.isEmpty())
					DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, addressId);
			}
			isPrepered = true;
		}).execute(()-> {
			if(!activity.isFinishing())
				runnable.run();
		});
	}

	//определяет вижу ли я сейчас в диалоге то или иное значение
	private boolean isInputView() {
		// True only for the fields the balance cap covers: the order field in TWO_VIEWS, or the
		// storecheck field in ONLY_RETURN.
		return (editType == 0 && focusView == numberText) || (editType == ONLY_RETURN && focusView == storecheckText);
	}

	//определяет вижу ли я сейчас в диалоге то или иное значение
	private boolean isDiscountView() {
		// Used by testDiscount so the maximum-discount cap applies only while the discount field
		// has focus.
		return focusView == discountView;
	}

	/**
	 * requestWindowFeature must run before setContentView, so it comes first. option_choice_dial
	 * picks one of two layouts, and both must contain every id looked up below.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setDimAmount(0.5f);
		// A dialog already flagged open is dismissed, then the flag is set again for this one.
		if(dialogIsOpen) dismiss();//Если открыт, то закрываем
		dialogIsOpen = true;
		if (!Global.preferences.getBoolean("option_choice_dial", false))
			setContentView(R.layout.dialer_view_version);
		else
			setContentView(R.layout.dialer_view);
		bbdHolder = findViewById(R.id.wheel_holder);
		// Wires every button inside the keypad layout to a single OnClickNumber.
		setListener(findViewById(R.id.number_layout));
		commentHolder = findViewById(R.id.comment_holder);
		commentView = findViewById(R.id.comment_view);
		buttonOk = findViewById(R.id.button_ok);
		unitSpinner = findViewById(R.id.unit_spinner);
		reasonSpinner = findViewById(R.id.reason_spinner);
		historyView = findViewById(R.id.history_view);
		historyButton = findViewById(R.id.history_button);
		numberText = findViewById(R.id.choice_dial_version_view_number);
		storecheckText = findViewById(R.id.choice_dial_version_view_storecheck);
		orderView = findViewById(R.id.choice_dial_version_view_order_textview);
		orderLayout = findViewById(R.id.choice_dial_version_view_order_layout);
		orderLayout.setOnClickListener(new OnClickOrderLayout());
		storecheckLayout = findViewById(R.id.storechek_layout);
		storecheckLayout.setOnClickListener(new OnClickStorechekLayout());
		priceSpinner = findViewById(R.id.price_spinner);
		priceHolder =  findViewById(R.id.price_holder);
		bbdLayout = findViewById(R.id.bbd_holder);
		bbdText = findViewById(R.id.bbd_text);
		nomenName = findViewById(R.id.choice_dial_version_view_nomen_name);
		lastOrder = findViewById(R.id.choice_dial_version_view_last_order);
		balanceView = findViewById(R.id.choice_dial_version_view_balance);
		packingView = findViewById(R.id.choice_dial_version_view_packing);
		priceView = findViewById(R.id.choice_dial_version_view_price);
		discountView = findViewById(R.id.choice_dial_version_view_discount);
		priceText = findViewById(R.id.price_text);
		discountText = findViewById(R.id.discount_text);
		priceLayout = findViewById(R.id.price_layout);
		discountLayout = findViewById(R.id.discount_layout);
		addPacking = findViewById(R.id.choice_dial_version_view_add_packing);
		// Created once so onStart can remove and re-add the same watcher instance.
		onStorecheckChange = new OnStorecheckChange(storecheckText);
		// A long press on minus negates the focused value: 5 becomes "-5" and 2.5 becomes the
		// sumFormat of -2.5, while 0 is left as it is.
		findViewById(R.id.minus).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				float value = Global.parseFloat(((TextView) focusView).getText().toString());
				if (value != 0) {
					if (value == (int) value)
						((TextView) focusView).setText(((int) (-value))+"");
					else
						((TextView) focusView).setText(Global.sumFormat(-value));
				}
				return true;
			}
		});
	}
	/**
	 * Chosen in onStart from the bundle's "editType", which is one of the constants below.
	 */
	private int editType = 0;
	public static final int TWO_VIEWS  = 0;
	public static final int ONLY_ORDER       = 1;
	public static final int ONLY_STORECHECK       = 2;
	public static final int ONLY_RETURN       = 3;
	public static final int ONLY_INVENTORY       = 4;
	public static final int ONLY_PURSHASE       = 5;

	//Устанавливаем слушатель на все нопки на экране диалога и их чилдренов
	private void setListener(LinearLayout linearLayout) {
		// Walks the layout recursively: each Button and ImageButton gets the same listener, nested
		// LinearLayouts are descended into, and other views are skipped. Each key's tag carries
		// its value.
		OnClickNumber onClickNumber = new OnClickNumber();
		for (int i = 0; i < linearLayout.getChildCount(); i++) {
			View child = linearLayout.getChildAt(i);
			if(child instanceof Button) {
				((Button)child).setOnClickListener(onClickNumber);
			}
			else if(child instanceof ImageButton)
				((ImageButton)child).setOnClickListener(onClickNumber);
			else if(child instanceof LinearLayout)
				setListener((LinearLayout)child);
		}
		// The date wheel's OK button goes through OnClickNumber with its own tag, and the clear
		// button resets the date.
		Button ok = findViewById(R.id.wheel_ok);
		Global.setThemeColor(ok);
		Button clear = findViewById(R.id.wheel_clear);
		Global.setThemeColor(clear);
		ok.setOnClickListener(onClickNumber);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				// Clearing sets bbdDate back to 0, so a storecheck saved without a date sends
				// N_MADE 0.
				bbdDate = 0;
				bbdText.setText("--.--.--");
				dayPicker.setSelectedItemPosition(0);
				mounthPicker.setSelectedItemPosition(0);
				yearPicker.setSelectedItemPosition(0);
			}
		});
	}


	/**
	 * Recomputes the label under the order field from the displayed texts, so any unparsable text
	 * counts as 0. In ONLY_STORECHECK it shows the showcase price per selected unit instead.
	 * Example: 3 at price 50 with 10% discount gives 150 - 15 = 135.
	 */
	private void setSumOrder() {
		if (editType == ONLY_STORECHECK) {
			orderView.setText(Global.getResourceString(R.string.text_showcase_price) + Global.currency(nomenclature.N_SHOWCASE / getFactor()));
			return;
		}

		float price = getFloat(priceView.getText().toString());
		float number = getFloat(numberText.getText().toString());
		float discount = getFloat(discountView.getText().toString());
		float sumOrder = number * price;
		if (discount != 0) {
			sumOrder = sumOrder - ((discount * sumOrder) / 100);
		}
		orderView.setText(Global.getResourceString(R.string.order_name) + ": " + Global.currency(sumOrder));
	}

	/**
	 * Float.valueOf failures, null included, fall back to 0.
	 */
	private float getFloat(String number) {
		try { return Float.valueOf(number); } catch (Exception ex) {}
		return 0;
	}

	/**
	 * Runs one calculator step. With no pending operator it returns false. When no operand is
	 * stored, the current text becomes the operand and OK turns into "="; otherwise the pending
	 * operation is applied. Example: 12, "+", 3, OK stores 12, then yields 15 and returns true.
	 */
	private boolean processNumber() {
		if (lastOperation == null) {
			return false;
		}
		if (storeNumber == 0) {
			storeNumber = Float.valueOf(numberString);
			buttonOk.setText("=");
		}
		else {
			// Division by zero leaves the result at 0.
			float number = 0;
			if (lastOperation.equals(getContext().getResources().getString(R.string.num_plus))) {
				number = storeNumber + getFloat(numberString);
			}
			if (lastOperation.equals(getContext().getResources().getString(R.string.num_minus))) {
				number = storeNumber - getFloat(numberString);
			}
			if (lastOperation.equals(getContext().getResources().getString(R.string.num_multy))) {
				number = storeNumber * getFloat(numberString);
			}
			if (lastOperation.equals(getContext().getResources().getString(R.string.num_devide))) {
				float del = getFloat(numberString);
				if(del != 0) number = storeNumber / del;
			}
			// The result passes through Global.round(…, 3) and becomes the new stored operand, so
			// further operator presses keep chaining.
			number = (float) Global.round(number, 3);
			storeNumber = number;
			if (number == (int) number) {
				numberString = (int) number + "";
			}
			else
				numberString = number + "";
			// lastOperation is still set here, so testNumber's balance cap does not apply and only
			// the discount cap can.
			numberString = testNumber(numberString);
			numberString = testDiscount(numberString);
			focusView.setText(numberString);
			rewrite = true;
			setSumOrder();
			return true;
		}
		rewrite = true;
		return false;
	}

	//ограничение numberString максимальной скидкой
	private String testDiscount(String number) {
		// Compares absolute values, and only while the maximum is non-zero: with a maximum of 15,
		// both 20 and -20 become the formatted 15.
		if(isDiscountView())
			if (nomenclature.N_DISCOUNT_MAX_PERCENT != 0 && Math.abs(Global.parseFloat(number)) > Math.abs(nomenclature.N_DISCOUNT_MAX_PERCENT)) {
				number = Global.sumFormat(nomenclature.N_DISCOUNT_MAX_PERCENT);
				Global.showToast(R.string.maximum_number_exceeded);
			}
		return number;
	}
	//ограничение numberString остатком
	private String testNumber(String number) {
		// Caps the typed value at N_BALANCE only on isInputView fields, with control_balance on
		// and no operator pending. Example: balance 7 and typed 10 give "7" plus a toast.
		if (isInputView()
				&& control_balance
				&& lastOperation == null
				&& Global.parseFloat(number) > nomenclature.N_BALANCE
				&& isInputView()) {
			if (nomenclature.N_BALANCE == (int) nomenclature.N_BALANCE)
				number = String.valueOf((int) nomenclature.N_BALANCE);
			else
				number = nomenclature.N_BALANCE + "";
			Global.showToast(R.string.maximum_number_exceeded);
		}
		return number;
	}

	/**
	 * Every field is first drawn unfocused, and unlocked price and discount are drawn as buttons;
	 * only then is the focused one painted white. The date wheel is hidden. rewrite is set so the
	 * next digit starts a fresh value.
	 */
	@SuppressLint("NonConstantResourceId")
	private void onChangeFocusView() {
		bbdHolder.setVisibility(View.GONE);
		bbdLayout.setBackgroundColor(0xFFAAAEFE);
		storecheckLayout.setBackgroundColor(0xFFAAAEFE);
		orderLayout.setBackgroundColor(0xFFAAAEFE);
		//в зависимости от настроек рисуем кнопки
		if (!control_discount) {
			discountLayout.setBackgroundResource(R.drawable.shape_funk);
			discountView.setTextColor(Color.WHITE);
			discountText.setTextColor(Color.WHITE);
		}
		if (!control_price_change) {
			priceLayout.setBackgroundResource(R.drawable.shape_funk);
			priceView.setTextColor(Color.WHITE);
			priceText.setTextColor(Color.WHITE);
		}
		switch (focusView.getId()) {
			case R.id.choice_dial_version_view_price:
				priceLayout.setBackgroundResource(0);
				priceLayout.setBackgroundColor(0xffffffff);
				priceView.setTextColor(Color.BLACK);
				priceText.setTextColor(Color.BLACK);
				break;
			case R.id.choice_dial_version_view_discount:
				discountLayout.setBackgroundResource(0);
				discountLayout.setBackgroundColor(0xffffffff);
				discountView.setTextColor(Color.BLACK);
				discountText.setTextColor(Color.BLACK);
				break;
			case R.id.choice_dial_version_view_number:
				orderLayout.setBackgroundColor(0xffffffff);
				break;
			case R.id.choice_dial_version_view_storecheck:
				storecheckLayout.setBackgroundColor(0xffffffff);
				break;
		}
		rewrite = true;
	}

	/**
	 * The basic unit "ALL" and any unit without a matching row give 1; otherwise the row's
	 * N_FACTOR is used, e.g. 12 for a box of twelve.
	 */
	private float getFactor() {
		String id_unit = getSelectedUnit().N_ID;
		float factor = 1;
		if (id_unit.equals("ALL")) return factor;
		for (Tables.T_NOMEN_UNITS units : nomenUnitArray) {
			if (units.N_UNIT_ID.equals(id_unit)) {
				factor = units.N_FACTOR;
				return factor;
			}
		}
		return factor;
	}

	/**
	 * An id not present in the list selects index 0, the basic unit.
	 */
	private void setSelectedUnit(String N_ID) {
		int selected = 0;
		for (int i = 0; i < unitsNameArray.size(); i++) {
			if (unitsNameArray.get(i).N_ID.equals(N_ID)) {
				selected = i;
				break;
			}
		}
		unitSpinner.setSelection(selected);
	}

	//возвращает выбранную сейчас единицу измерения
	private Tables.T_UNITS getSelectedUnit() {
		Tables.T_UNITS ret = (Tables.T_UNITS) unitSpinner.getSelectedItem();
		if(ret==null) {
			ret = new Tables.T_UNITS();
			ret.N_ID   = "ALL";
			ret.N_NAME = Global.isEmpty(nomenclature.N_BASIC_UNIT_NAME) ? Global.getResourceString(R.string.text_basic_unit) : nomenclature.N_BASIC_UNIT_NAME;
		}
		return ret;
	}

	//возвращает выбранную сейчас причину возврата
	private Tables.T_RETURN_REASON getSelectedReason() {
		// The reason spinner gets an adapter only in ONLY_RETURN, and the save path reads it only
		// for returns.
		return (Tables.T_RETURN_REASON) reasonSpinner.getSelectedItem();
	}

	@Override
	public void dismiss() {
		// Clearing isPrepered makes the next show load its data again unless prepare runs once
		// more.
		dialogIsOpen = false;
		isPrepered = false;
		super.dismiss();
	}

	@Override
	protected void onStop() {
		dialogIsOpen = false;
		super.onStop();
	}

	/**
	 * Receives the result Intent on save, before the dialog dismisses itself.
	 */
	public interface OnDialerOk {
		void onClick(Intent intent);
	}

	/**
	 * Shows the item's base-unit values in the chosen unit: last order, balance and packing are
	 * divided by the factor, and the price is multiplied by it. Example: factor 12, price 5 and
	 * balance 24 show 60 and 2.
	 */
	private class OnUnitChange implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			float f = getFactor();
			lastOrder.setText(String.valueOf(Global.round(nomenclature.N_LASTORDER / f, 3)));
			balanceView.setText(String.valueOf(Global.round(nomenclature.N_BALANCE / f, 3)));
			float round = (float) Global.round(nomenclature.N_PACKING / f, 3);
			packingView.setText(Global.sumFormat(nomenclature.N_PACKING / f));
			priceView.setText(Global.sumFormat(nomenclature.N_PRICE * f));

			// The packing button adds one pack in the chosen unit; its tag holds that step and its
			// label is "+step". With no packing size it adds 1. Longer labels get smaller text,
			// e.g. "+12.5" (5 characters) gets size 22.
			String title = "+1";
			addPacking.setTag(1);
			addPacking.setTextSize(30);

			if (round != 0) {
				addPacking.setTag(round);
				title = round == (int) round ? "+" + (int) round : "+" + round;
				if (title.length() >= 6)
					addPacking.setTextSize(16);
				else if (title.length() >= 5)
					addPacking.setTextSize(22);
				else if (title.length() >= 4)
					addPacking.setTextSize(24);
			}
			addPacking.setText(title);
			setSumOrder();
			// The history view is refreshed so it also shows quantities in the chosen unit.
			if(clientID!=null)
				historyView.setData(nomenclature.N_ID, clientID, f, historyButton);
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {

		}
	}

	/**
	 * Attached only when price change is not locked, so the keypad can then edit the price.
	 */
	private class OnClickPriceLayout implements View.OnClickListener {
		@Override public void onClick(View v) {
			focusView = priceView;
			onChangeFocusView();
		}
	}

	/**
	 * Attached only when discount is not locked.
	 */
	private class OnClickDiscountLayout implements View.OnClickListener {
		@Override public void onClick(View v) {
			focusView = discountView;
			onChangeFocusView();
		}
	}

	private class OnClickOrderLayout implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			focusView = numberText;
			onChangeFocusView();
		}
	}

	private class OnClickStorechekLayout implements View.OnClickListener {
		@Override public void onClick(View v) {
			focusView = storecheckText;
			onChangeFocusView();
		}
	}

	/**
	 * Handles every keypad key by the value in its tag. Operator keys, the "+" packing button,
	 * backspace, save and cancel each return early; digits and "." fall through to the append step
	 * at the end. The text being edited is always focusView.
	 */
	private class OnClickNumber implements View.OnClickListener
	{ @Override public void onClick(View v)
		{ boolean breakSave = false;
			String  number    = v.getTag().toString();
			// The first key pressed while the order field has focus marks the order as
			// hand-edited, which stops automatic order suggestions.
			if(!manualOrderChange)
			{ if(focusView.getId() == R.id.choice_dial_version_view_number)
					manualOrderChange = true;
			}
			numberString = focusView.getText().toString();
			// Switching to a different operator first completes the pending step if a number was
			// typed since (rewrite false). Repeating the same operator runs processNumber: 12,
			// "+", 3, "+" gives 15.
			if (calc.contains(number))
			{ if (lastOperation != null && !lastOperation.equals(number))
				{ if (!rewrite) processNumber();
					lastOperation = number;
					return;
				}
				lastOperation = number;
				processNumber();
				return;
			}
			else if(v instanceof Button && ((Button)v).getText().toString().contains("+"))
			{ float value;
				// Operator keys were handled above, so a button whose label contains "+" here adds
				// its tag to the current value, rounded to five decimals: 2 plus 0.5 gives "2.5".
				// Unparsable text is logged and ignored.
				try
				{ float old = Float.valueOf(numberString);
					value = Float.valueOf(number);
					value += old;
					value = Math.round(value * 100000f) / (float)100000;
					if (value == (int) value)
					{ number = String.valueOf((int) value);
						focusView.setText(String.valueOf((int) value));
					}
					else
						number = String.valueOf(value);
				}
				catch (Exception e) { Global.log(e);return; }
				number = testNumber(number);
				number = testDiscount(number);
				focusView.setText(number);
				setSumOrder();
				return;
			}
			else if (!number.equals(".") && !number.equals("<") && rewrite && !number.equals(Global.getResourceString(R.string.num_save)))
				numberString = "";
			// A digit pressed while rewrite is set has already cleared numberString above, so it
			// starts a new value; ".", "<" and save keep the text. A "." pressed on a lone "0"
			// gives "0." and continues editing.
			if (number.equals(".") && numberString.equals("0"))
			{
				focusView.setText("0.");
				rewrite = false;
				setSumOrder();
				return;
			}
			else if (number.equals("<"))
			{ //если нулевое значение, то при нажатию происходит выход из диалога
				// Backspace also drops any stored operand: "125" becomes "12", and a single "7"
				// becomes empty and is shown as "0" below.
				if (numberString.equals("0"))
					dismiss();
				number = "";
				storeNumber = 0;
				numberString = numberString.substring(0, numberString.length() - 1);
			}
			else if (number.equals(Global.getResourceString(R.string.num_save)))
			{ if (storeNumber != 0 && !TextUtils.isEmpty(lastOperation))
					breakSave = processNumber();
				// A pending calculation is finished first. If it produced a result, this press
				// only shows it and restores the OK label, and the next press saves.
				if (breakSave)
				{ breakSave = false;
					lastOperation = null;
					storeNumber = 0;
					buttonOk.setText("OK");
					return;
				}
				// Quantities are sent in base units: 2 boxes at factor 12 give 24.
				float storecheckFloat = (float) Global.round(getFloat(storecheckText.getText().toString()) * getFactor(), 3);
				// In storecheck mode with dates enabled, a positive storecheck cannot be saved
				// without a date or with a date at or after the current moment.
				if(editType == ONLY_STORECHECK && (Global.preferences.getBoolean("storecheck_bbd", false))  && (bbdDate == 0 || bbdDate >= System.currentTimeMillis()) && storecheckFloat > 0){
					Global.log(R.string.alert_need_bbd, true);
					return;
				}
				float numberFloat = (float) Global.round(getFloat(numberText.getText().toString()) * getFactor(), 3);
				// With packaging control, a quantity that is not whole packs is rounded to the
				// nearest pack count: packing 6 and quantity 10 give 1.67 packs, which becomes 2
				// packs, i.e. 12.
				boolean controlPackaging = Global.preferences.getBoolean("control_of_packaging", false) && nomenclature.N_PACKING != 0;
				if (editType != ONLY_STORECHECK && controlPackaging)
				{ float packCount = numberFloat / nomenclature.N_PACKING;
					if ((int) packCount != packCount)
					{ Global.showToast(Global.getResourceString(R.string.toast_control_packaging));
						numberFloat = Math.round(packCount) * nomenclature.N_PACKING;
					}
				}
				Intent intent = new Intent();
				intent.putExtra("N_COMMENT", commentView.getText().toString());
				intent.putExtra("numberFloat", numberFloat);
				Tables.T_PRICE_NAME pr = (Tables.T_PRICE_NAME) priceSpinner.getSelectedItem();
				if(pr != null) {
					intent.putExtra("N_PRICE_ID", pr.N_ID);
					intent.putExtra("N_PRICE_NAME", pr.N_NAME);
				}
				intent.putExtra("storecheckFloat", storecheckFloat);
				intent.putExtra("N_FACTOR", getFactor());
				intent.putExtra("N_UNIT_NAME", getSelectedUnit().N_NAME);
				intent.putExtra("N_UNIT_ID", getSelectedUnit().N_ID);
				// An empty storecheck always sends N_MADE 0, whatever date is chosen.
				if(storecheckFloat == 0)
					intent.putExtra("N_MADE", (long) 0);
				else
					intent.putExtra("N_MADE", bbdDate);
				// Example: a shown price of 60 at factor 12 is 5 per base unit. Once manualPrice
				// becomes true it stays true until the next onStart.
				float price = getFloat(priceView.getText().toString());
				float specifiedPrice = price / getFactor(); //цена с единицы измерения диалога
				if(!manualPrice)
					manualPrice = specifiedPrice != nomenclature.N_PRICE || nomenclature.N_MANUAL_PRICE;//Если насильно изменена или подтверждена то она изминена
				intent.putExtra("manualPrice", manualPrice);
				intent.putExtra("N_PRICE", getFloat(priceView.getText().toString()) / getFactor()); //цена за базовую ед
				intent.putExtra("N_DISCOUNT_PERCENT", getFloat(discountView.getText().toString()));
				// A reason is sent only for a return with a positive amount.
				if(editType == ONLY_RETURN){
					if(storecheckFloat > 0) {
						intent.putExtra("N_REASON_ID", getSelectedReason().N_ID);
						intent.putExtra("N_REASON_NAME", getSelectedReason().N_NAME);
					}
				}
				if(listener != null)
					listener.onClick(intent);
				dismiss();
				return;
			}
			else if (number.equals(Global.getResourceString(R.string.num_chancel)))
			{ dismiss();
				return;
			}
			else if (numberString.equals("0"))
				numberString = "";
			// A value left empty, e.g. after backspace, is shown as "0".
			if (TextUtils.isEmpty(number) && TextUtils.isEmpty(numberString))
				number = "0";
			// A second "." is ignored: "1.5" stays "1.5". Other keys append, then both caps are
			// applied.
			if (!number.equals(".") || !numberString.contains("."))
			{ number = numberString + number;
				number = testNumber(number);
				number = testDiscount(number);
				focusView.setText(number);
			}
			setSumOrder();
			rewrite = false;
		}
	}

	/**
	 * Opens the date wheels and highlights the date field without changing focusView, so the
	 * keypad still edits the previous field.
	 */
	private class BddController implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			bbdHolder.setVisibility(View.VISIBLE);
			bbdLayout.setBackgroundColor(0xffffffff);
			orderLayout.setBackgroundColor(0xFFAAAEFE);
			storecheckLayout.setBackgroundColor(0xFFAAAEFE);
		}
	}

	/**
	 * Builds the date from the three wheels, keeping today's time of day. Calendar is lenient by
	 * default, so an impossible day such as 31 in a 30-day month rolls into the next month.
	 */
	private class WhellController implements WheelPicker.OnItemSelectedListener{

		@Override
		public void onItemSelected(WheelPicker picker, Object data, int position) {
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayList.get(dayPicker.getCurrentItemPosition())));
			calendar.set(Calendar.MONTH, (Integer.parseInt(mounthList.get(mounthPicker.getCurrentItemPosition()))-1));
			calendar.set(Calendar.YEAR, Integer.parseInt(yearList.get(yearPicker.getCurrentItemPosition())));
			bbdText.setText(new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(calendar.getTimeInMillis()));
			bbdDate = calendar.getTimeInMillis();
		}
	}
	/**
	 * Attached in TWO_VIEWS only for items with both an old storecheck and a last order, and
	 * suggests an order quantity from the typed storecheck.
	 */
	private class OnStorecheckChange extends SimpleTextWatcher<View> { public OnStorecheckChange(TextView textView) { super(textView); }
		@SuppressLint("SetTextI18n")
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { float value = getFloat(s.toString());
			// While the order is not hand-edited or still reads 0, order = (old storecheck + last
			// order) × 1.5 − storecheck, floored at 0. Example: 10 and 20 with storecheck 15 give
			// 45 − 15 = 30, and storecheck 50 gives 0.
			if(value > 0 && (!manualOrderChange || getFloat(numberText.getText().toString()) == 0)){
				float numberFloat = (nomenclature.N_OLD_STORECHECK + nomenclature.N_LASTORDER) * 1.5f - value;
				numberText.setText("" + (numberFloat > 0 ?  Global.round(numberFloat, 0) : 0));
			}
			super.onTextChanged(s, start, before, count);
		}
	}
}
