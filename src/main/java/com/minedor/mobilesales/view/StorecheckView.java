/*
 * Screen for entering or editing a store check for one client address: per-item counts, showcase
 * prices, made dates and comments, saved as a title plus item rows. On creation it either builds a
 * new title (new id, or a copy of another document) or loads an existing one. UpdateSQLNomen then
 * loads the full item set into nomenSQLArray in the background. updateNomenList filters that set
 * by assortment, search text and opened hierarchy groups into nomenArray, which LwAdapter draws,
 * while the sliding drawer lists only items holding values. Edits arrive through onActivityResult
 * and change the shared item objects in place, and SaveStorecheck writes every item with a count
 * or price together with the title.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.QueryExecutor;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.HalfSlidingDrawer;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.NetwokLocationHelper;
import com.minedor.utils.PopupWait;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class StorecheckView extends ActivityPanel {

	/**
	 * Request code for the quantity dialer result; onClickListItem also feeds the dialer's OK
	 * result straight into onActivityResult with this code.
	 */
	private final static int VIEW_NUMBER = 305210130;
	/**
	 * Request code for the result of HierachlyView, opened from onClickSelectorHierachly.
	 */
	private final static int VIEW_HIERACLY = 51523875;

	private Tables.O_ADDRESS address;
	private Tables.O_CLIENT parent;
	private Tables.T_STORECHECK_TITLE storecheckTitle;
	/**
	 * Spinner entries: assortments from the database, plus the synthetic "NULL" (all) entry and an
	 * optional "PRIORITY" entry added in onCreate.
	 */
	private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
	/**
	 * Rows currently shown in the main list, rebuilt from nomenSQLArray by updateNomenList.
	 * selectedItem indexes this list while the drawer is closed.
	 */
	private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
	/**
	 * Every loaded item and group, including extra made-date rows. Counts are kept on these
	 * objects, and save, PDF, search and history all read them from here.
	 */
	private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
	/**
	 * Rows shown in the sliding drawer, refilled on each drawer open with the items that have a
	 * count, showcase price or made date.
	 */
	private ArrayList<Tables.O_NOMENCLATURE> nomenSlidingArray;
	/**
	 * Groups the user has expanded in hierarchy mode. Children of these groups pass the hierarchy
	 * filter in updateNomenList.
	 */
	private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;
	private ListView lw;
	private Spinner assortmentSpinner;
	private TextView clientName, clientAddress, clientObject, commentView;
	private LwAdapter lwAdapter, slidingLwAdapter;
	/**
	 * Index of the highlighted row in nomenArray, or in nomenSlidingArray while the drawer is
	 * open; -1 means none.
	 */
	private int selectedItem = -1;
	/**
	 * Holds selectedItem while the drawer is open, so that closing the drawer can put it back.
	 */
	private int restoreSelect = -1;
	/**
	 * Accumulator filled by getSumForGroup; callers must zero it before each group.
	 */
	private float group_sum_number;
	/**
	 * isNew is true until a successful save; copy stays true until the first load has applied the
	 * copied amounts; assortmentChanged is true only during a spinner-triggered rebuild, so that
	 * the list then scrolls to the top.
	 */
	private boolean controlHierarchy, isNew, copy,updaterRinning,assortmentChanged;
	/**
	 * Time this screen opened; each save adds the time elapsed since then to the title's N_PERIOD.
	 */
	private long openDate;
	/**
	 * Created only for a new or copied document, so only those take a network location on save.
	 */
	private NetwokLocationHelper mNetworkLocationHelper;
	private FloatingActionsMenu floatingMenu;

	/**
	 * When set, the search screen is reopened after the dialer returns, so the user can enter
	 * several items in a row.
	 */
	private boolean openSearchBox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		setContentView(R.layout.storecheck_view);
		super.onCreate(savedInstanceState);
		PackageManager pm = getPackageManager();
		// The scan button is shown when manual barcode entry is enabled, or otherwise only when
		// the device has a camera with autofocus.
		if (Global.preferences.getBoolean("manual_barcode", true)) {
			findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
		} else {
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS))
				findViewById(R.id.barcode_scanner_button).setVisibility(View.VISIBLE);
		}
		controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
		commentView = (TextView) findViewById(R.id.order_view_comment);
		clientName = findViewById(R.id.storecheck_view_client_name);
		clientAddress = findViewById(R.id.storecheck_view_client_address);
		clientObject = findViewById(R.id.storecheck_view_client_object);
		assortmentSpinner = findViewById(R.id.storecheck_view_assort_spinner);
		slidingDrawer = (HalfSlidingDrawer) findViewById(R.id.half_drawer);
		lw = findViewById(R.id.storecheck_view_selection_list);
		ListView lwSlide = findViewById(R.id.storecheck_view_sliding_list);
		floatingMenu = findViewById(R.id.floating_menu);

		if(!Global.preferences.getBoolean("show_sliding_panel",true))floatingMenu.setVisibility(View.GONE);

		Bundle data = getIntent().getExtras();
		// Any "copy" extra makes this a new document, seeded with amounts that UpdateSQLNomen
		// takes from Global.copyBuffer.
		copy = data.containsKey("copy");
		storecheckTitle = DataBaseHelper.getInstance().bungleToClass(Tables.T_STORECHECK_TITLE.class, data.getBundle("title"));
		// A missing title, or copy mode, creates a fresh title with a random id and both dates set
		// to now. Marking it modified makes Back open the drawer instead of leaving silently.
		if (storecheckTitle == null || copy) {
			address = DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, data.getBundle("address"));
			parent = DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, data.getBundle("parent"));
			storecheckTitle = new Tables.T_STORECHECK_TITLE();
			storecheckTitle.N_ID = UUID.randomUUID().toString();
			storecheckTitle.N_DATE = System.currentTimeMillis();
			storecheckTitle.N_CREATE_DATE = System.currentTimeMillis();
			storecheckTitle.N_CLIENTID = address.N_ID;
			storecheckTitle.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
			mNetworkLocationHelper = new NetwokLocationHelper(getApplicationContext());
			isNew = true;
			isModified = true;
		} else {
			// Existing document: client and address are looked up by the title's N_CLIENTID
			// instead of being read from the intent.
			address = DataBaseHelper.getInstance().get_ADRESSES(storecheckTitle.N_CLIENTID);
			parent = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(storecheckTitle.N_CLIENTID);
			if (!Global.isEmpty(storecheckTitle.N_COMMENT))
				commentView.setText(storecheckTitle.N_COMMENT);
		}
		super.setClassToBundle(address);
		super.setObject(3, storecheckTitle.N_ID);
		if (address != null)
			super.setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
		clientName.setText(parent.N_NAME);
		clientAddress.setText(address.N_ADDRESS);
		clientObject.setText(address.N_OBJECT);

		slidingDrawer.setOnDrawerOpenListener(new OnDrawerOpen());
		slidingDrawer.setOnDrawerCloseListener(new OnDrawerClose());

		assortmentArray = new ArrayList<>();
		nomenArray = new ArrayList<>();
		nomenSQLArray = new ArrayList<>();
		nomenSlidingArray = new ArrayList<>();
		openGroupArray = new ArrayList<>();

		// The "PRIORITY" pseudo-assortment exists only when the address has a priority list.
		Tables.T_ASSORTMENT assPriority = null;
		if (!Global.isEmpty(address.N_PRIORITY)) {
			assPriority = new Tables.T_ASSORTMENT();
			assPriority.N_ID = "PRIORITY";
			assPriority.N_NAME = Global.getResourceString(R.string.node_name_priority);
		}

		Tables.T_ASSORTMENT assAll = new Tables.T_ASSORTMENT();
		assAll.N_ID = "NULL";
		assAll.N_NAME = Global.getResourceString(R.string.node_name_all_group);

		DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);
		// Insertion at index 0 places "All" first, and then Priority ahead of it when present.
		// Without Priority, the address default assortment is moved to the front instead, so the
		// spinner's initial selection (index 0) is that default.
		assortmentArray.add(0, assAll);
		if (assPriority != null)
			assortmentArray.add(0, assPriority);
		else if (!Global.isEmpty(address.N_DEFAULT_ASSORTMENT))
			for (Tables.T_ASSORTMENT item : assortmentArray) {
				if (address.N_DEFAULT_ASSORTMENT.equals(item.N_ID)) {
					assortmentArray.remove(item);
					assortmentArray.add(0, item);
					// Leaving the loop right after changing the list avoids the
					// ConcurrentModificationException the for-each iterator would throw on its
					// next step.
					break;
				}
			}
		ItemSpinnerAdapter assortAdapter = new ItemSpinnerAdapter(this, assortmentArray);
		assortmentSpinner.setAdapter(assortAdapter);
		assortmentSpinner.setOnItemSelectedListener(new OnAssortmentChange());

		lwAdapter = new LwAdapter(this, nomenArray);
		lw.setAdapter(lwAdapter);
		lw.setOnItemClickListener(new onClickListItem());

		slidingLwAdapter = new LwAdapter(this, nomenSlidingArray);
		lwSlide.setAdapter(slidingLwAdapter);
		lwSlide.setOnItemClickListener(new onClickListItem());

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The document is read-only once uploaded or approved, or when check-print control is on
		// and a check number was already issued. In that case the comment field is disabled and no
		// change listener is attached.
		if (storecheckTitle.N_UPLOAD || storecheckTitle.N_APPROVED
				|| (Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(storecheckTitle.N_CHECK_NUMBER))) {
			commentView.setEnabled(false);
			isOnlyView = true;
		} else {
			commentView.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Any typing in the comment counts as an unsaved change for Back and Cancel
					// handling.
					isModified = true;
				}
			});
		}

		// The load is posted to the list so it starts after layout, when the wait popup can be
		// shown in front of lw.
		lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(),updaterRinning));

		Button but = (Button) findViewById(R.id.document_date);
		SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		but.setText(postFormater.format(storecheckTitle.N_DATE));

		// The date button is enabled only when the preference allows changing the document date.
		if (!Global.preferences.getBoolean("change_the_document_date", false))
			but.setEnabled(false);

		openDate = System.currentTimeMillis();

		setupSearch();
		setupFloatActionButton();
		setupDynamicFields(Tables.T_STORECHECK_TITLE.class, storecheckTitle.N_ID, address.N_ID);
		setupHistory(address, 3, storecheckTitle.N_ID);
	}

	private void setClientInfo() {
		// Rebuilds the header after a client change. Object, client type, logistic id and contact
		// are joined with single spaces, and each empty part is left out except the contact, which
		// always adds a space.
		clientName.setText(parent.N_NAME);
		clientAddress.setText(Global.isEmpty(address.N_ADDRESS) ? Global.getResourceString(R.string.text_address_empty) : address.N_ADDRESS);
		String info = Global.isEmpty(address.N_OBJECT) ? "" : address.N_OBJECT;
		if (!Global.isEmpty(address.N_CLIENTTYPEID))
			info += " " + address.N_CLIENTTYPEID;
		if (!Global.isEmpty(address.N_LOGISTICID))
			info += " " + address.N_LOGISTICID;
		info += " " + (!Global.isEmpty(address.N_CONTACT) ? address.N_CONTACT : "");
		clientObject.setText(info);
	}

	public void onClickChangeClient(View v) {
		// On confirmation the saved record of this document is deleted (unless it is an unsaved
		// copy) before RouteView opens in select mode; the pick returns through request code 774.
		new QuestionDialog(this, R.string.text_change_client, (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (!copy) {
					DataBaseHelper.getInstance().delete_STORECHECK(storecheckTitle);
				}
				Intent intent = new Intent(StorecheckView.this, RouteView.class);
				intent.putExtra("select_mode", true);
				startActivityForResult(intent, 774);
			}
		}).show();
	}

	public void onClickSetDate(View v) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(storecheckTitle.N_DATE);
		ModernDatePickerDialog dialog = new ModernDatePickerDialog(this,
				(view, year, monthOfYear, dayOfMonth) -> {
					isModified = true;
					Calendar calendarExit = Calendar.getInstance();
					// Keeps the picked day but takes the current hour, minute and second, so the
					// stored timestamp is the chosen date at the present time of day.
					Calendar calendarEnter = new GregorianCalendar(year, monthOfYear, dayOfMonth, calendarExit.get(Calendar.HOUR_OF_DAY),
							calendarExit.get(Calendar.MINUTE), calendarExit.get(Calendar.SECOND));
					storecheckTitle.N_DATE = calendarEnter.getTimeInMillis();
					Button but = (Button) findViewById(R.id.document_date);
					SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
					but.setText(postFormater.format(storecheckTitle.N_DATE));
				}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	/**
	 * Recursively adds the counts of every non-group descendant of group, each in display units
	 * (count / factor), to group_sum_number. Example: children with counts 10 (factor 5) and 3
	 * (factor 1) give 2 + 3 = 5.
	 */
	private void getSumForGroup(Tables.O_NOMENCLATURE group) {
		for (Tables.O_NOMENCLATURE item : nomenSQLArray) {
			if (item.N_PARENTID != null && item.N_PARENTID.equals(group.N_ID)) {
				if (item.N_ISGROUP)
					getSumForGroup(item);
				else {
					group_sum_number += (item.N_STORECHECK / item.N_FACTOR);
				}
			}
		}
	}

	/**
	 * Uses list equality, so it matches only the same group object that was added to
	 * openGroupArray (unless the item class overrides equals).
	 */
	private boolean isGroupOpen(Tables.O_NOMENCLATURE group) {
		return openGroupArray.contains(group);
	}

	/**
	 * True when the group's direct parent is expanded; getView uses it to tint child groups.
	 */
	private boolean isParentOpen(Tables.O_NOMENCLATURE currentGroup) {
		String parentID = currentGroup.N_PARENTID;
		for (Tables.O_NOMENCLATURE nomen : openGroupArray) {
			if (nomen.N_ID.equals(parentID))
				return true;
		}
		return false;
	}

	/**
	 * Same test as isParentOpen but safe for a null parent id; updateNomenList uses it to keep
	 * children of expanded groups.
	 */
	private boolean openGroupContains(Tables.O_NOMENCLATURE group) {
		for (Tables.O_NOMENCLATURE openGroup : openGroupArray) {
			if (group.N_PARENTID != null && group.N_PARENTID.equals(openGroup.N_ID))
				return true;
		}
		return false;
	}

	/**
	 * Collapses group and all of its open descendants. The recursive call removes each open
	 * subgroup's own open subgroups, so the list size is read again after it.
	 */
	private void closeOpenGrops(Tables.O_NOMENCLATURE group) {
		ArrayList<Tables.O_NOMENCLATURE> buffer = new ArrayList<>();
		int openSize = openGroupArray.size();
		for (int i = 0; i < openSize; ++i) {
			Tables.O_NOMENCLATURE parent = openGroupArray.get(i);
			if (parent.N_PARENTID != null && parent.N_PARENTID.equals(group.N_ID)) {
				buffer.add(parent);
				closeOpenGrops(parent);
				openSize = openGroupArray.size();
				i = 0;
			}
		}
		for (Tables.O_NOMENCLATURE item : buffer)
			openGroupArray.remove(item);
		openGroupArray.remove(group);
	}

	// Opens the chain of parent groups (at most 12 levels) so that the item becomes visible.
	private void getParentsForNomen(Tables.O_NOMENCLATURE nomen) {
		int depth = 12;
		String parentId = nomen.N_PARENTID;
		while (parentId != null && !parentId.equals("null") && depth > 0) {
			depth--;
			for (Tables.O_NOMENCLATURE group : nomenSQLArray) {
				if (!group.N_ISGROUP || !parentId.equals(group.N_ID))
					continue;
				parentId = group.N_PARENTID;
				if (!openGroupArray.contains(group))
					openGroupArray.add(group);
				if (parentId == null)
					break;
			}
		}
	}

	@Override
	protected void updateNomenList() {
		nomenArray.clear();
		int O_SIZE = nomenSQLArray.size();
		if (O_SIZE == 0) {
			lwAdapter.notifyDataSetChanged();
			return;
		}
		Tables.O_NOMENCLATURE nomen;
		String assortID = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
		boolean assAll = assortID.equals("NULL");
		boolean assPriority = assortID.equals("PRIORITY");
		boolean assLast = assortID.equals("LAST");
		boolean fragments = Global.preferences.getBoolean("search_fragments", true);
		boolean codeInTitle = Global.isCodeInTitle();
		for (int i = 0; i < O_SIZE; i++) {
			nomen = nomenSQLArray.get(i);
			// With a search filter, groups are dropped and only items are matched.
			if (mFilter != null && !mFilter.isEmpty()) {
				if (nomen.N_ISGROUP) continue;
				String name = Global.getNomenName(nomen, codeInTitle);
				// Fragment mode splits the filter on single spaces and keeps an item only if every
				// part occurs in its lower-cased name plus barcode. Example: "milk 1l" matches
				// "Milk 1L bottle" but not "Milk 2L". An empty part from a double space always
				// matches.
				if (fragments) {
					String select_name = (name + (nomen.N_BARCODE == null ? "" : " " + nomen.N_BARCODE)).toLowerCase();
					String[] mParts = mFilter.toLowerCase().split(" ");
					int matches = 0;
					for (String mPart : mParts) if (select_name.contains(mPart)) matches++;
					if (matches == 0) continue;
					else if (matches != mParts.length) continue;
				} else {
					// Plain mode keeps the item when the whole filter occurs in its name or,
					// failing that, in its barcode.
					if (!name.toLowerCase().contains(mFilter.toLowerCase())) {
						if (nomen.N_BARCODE == null) continue;
						else if (!nomen.N_BARCODE.toLowerCase().contains(mFilter.toLowerCase())) continue;
					}
				}
			}
			// Priority view: only items flagged N_TOP_LIST or whose id occurs in the address
			// priority string; groups are never shown.
			if (assPriority) {
				if (nomen.N_ISGROUP) continue;
				if (nomen.N_TOP_LIST || (address.N_PRIORITY != null && address.N_PRIORITY.contains(nomen.N_ID)))
					nomenArray.add(nomen);
			} else if (assAll || assortID.equals(nomen.N_ASSORTMENTID) || assLast)
				nomenArray.add(nomen);
		}

		// Hierarchy mode without a search keeps top-level rows (parent null or "null"), the first
		// row, and children of expanded groups. Every other row with a parent is removed after the
		// loop, not during it.
		if (controlHierarchy && !assortID.equals("PRIORITY") && nomenArray.size() > 0) {
			ArrayList<Tables.O_NOMENCLATURE> deletedArray = new ArrayList<>();
			Tables.O_NOMENCLATURE selectNomen = nomenArray.get(0);
			for (Tables.O_NOMENCLATURE nomenItem : nomenArray) {
				if (nomenItem.N_PARENTID != null && !nomenItem.N_PARENTID.equalsIgnoreCase("null")
						&& !nomenItem.equals(selectNomen) && !openGroupContains(nomenItem) && Global.isEmpty(mFilter)) {
					deletedArray.add(nomenItem);
				}
			}
			for (Tables.O_NOMENCLATURE nomenItem : deletedArray)
				nomenArray.remove(nomenItem);
		}

		// An empty Priority view switches the spinner to "All". The spinner's selection listener
		// then clears state and rebuilds the list.
		if (assPriority && nomenArray.size() == 0) {
			int allIndex = -1;
			for (Tables.T_ASSORTMENT assItem : assortmentArray) {
				if (assItem.N_ID.equals("NULL")) {
					allIndex = assortmentArray.indexOf(assItem);
					break;
				}
			}
			if (allIndex != -1) {
				assortmentSpinner.setSelection(allIndex);
			}
		}

		// The "LAST" view takes every item, so groups left without children are removed
		// afterwards.
		if (assLast)
			Global.deleteEmptyGroup(nomenArray);

		lwAdapter.notifyDataSetChanged();
		// Only a spinner-triggered rebuild with nothing selected scrolls back to the first row.
		if (selectedItem == -1 && nomenArray.size() > 0 && assortmentChanged)
			lw.setSelection(0);
	}

	/**
	 * More than one row with this id means the item was split into made-date rows.
	 */
	private boolean hasDoubles(String element) {
		int count = 0;
		for (Tables.O_NOMENCLATURE item : nomenSQLArray)
			if (item.N_ID.equals(element)) count++;
		return count > 1;
	}

	/**
	 * Returns the first row in nomenSQLArray with this id, or null.
	 */
	private Tables.O_NOMENCLATURE findItemForId(String id) {
		for (Tables.O_NOMENCLATURE item : nomenSQLArray)
			if (item.N_ID.equals(id)) return item;
		return null;
	}

    @Override
    protected void onQRCodeAccepter(String qrcode) {
        // A scanned QR code goes down the same path as a barcode scan, through a synthetic result
        // intent.
        super.onQRCodeAccepter(qrcode);
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("barcode", qrcode);
        resultIntent.putExtras(bundle);
        onActivityResult(556930356, RESULT_OK, resultIntent);
    }

	@Override
	protected void onDestroy() {
		// Stops the location updates a new document started, so they do not continue after the
		// screen is gone.
		if (mNetworkLocationHelper != null)
			mNetworkLocationHelper.removeUpdates();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Tables.O_NOMENCLATURE findItem = null;
		switch (requestCode) {
			// Client picked in RouteView: the title moves to the new address. Item amounts are
			// kept, and the document is marked modified.
			case 774:
				if (resultCode == RESULT_OK) {
					Bundle extras = intent.getExtras();
					address = DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, extras.getBundle("address"));
					parent = DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, extras.getBundle("parent"));
					storecheckTitle.N_CLIENTID = address.N_ID;
					super.setClassToBundle(address);
					setClientInfo();
					isModified = true;

				}
				break;
			// Search result: the row with that id is found in the visible list. In hierarchy mode
			// a hidden item's parent groups are opened and the list rebuilt first, then the row is
			// selected and the dialer opened as if it were tapped.
			case 769:
				if (resultCode == RESULT_OK) {
					String id = intent.getExtras().getString("N_ID");
					int index = -1;
					for (Tables.O_NOMENCLATURE nomen : nomenArray) {
						if (TextUtils.equals(nomen.N_ID, id)) {
							index = nomenArray.indexOf(nomen);
							break;
						}
					}
					// Only hierarchy mode can hide an item behind closed groups, so only then is
					// the full set searched.
					if (index == -1 && controlHierarchy) {
						for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
							if (TextUtils.equals(nomen.N_ID, id)) {
								getParentsForNomen(nomen);
								updateNomenList();
								index = nomenArray.indexOf(nomen);
								break;
							}
						}
					}
					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						if (Global.preferences.getBoolean("dont_remove_search", false))
							openSearchBox = true;
						new onClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				} else openSearchBox = false;
				break;
			case VIEW_NUMBER:
				// Dialer result, applied to the drawer list or the main list depending on which
				// one the selection indexes.
				if (resultCode == RESULT_OK && selectedItem != -1) {
					float number = intent.getExtras().getFloat("storecheckFloat");
					float price = intent.getExtras().getFloat("numberFloat");
					String unitID = intent.getExtras().getString("N_UNIT_ID");
					String unitName = intent.getExtras().getString("N_UNIT_NAME");
					float factor = intent.getExtras().getFloat("N_FACTOR");
					long made = intent.getExtras().getLong("N_MADE");
					String comment = intent.getExtras().getString("N_COMMENT");
					Tables.O_NOMENCLATURE selectNomen;
					if (slidingDrawer.isOpened()) selectNomen = nomenSlidingArray.get(selectedItem);
					else selectNomen = nomenArray.get(selectedItem);

					selectNomen.N_STORECHECK = number;
					selectNomen.N_UNIT_ID = unitID;
					selectNomen.N_UNIT_NAME = unitName;
					selectNomen.N_COMMENT = comment;
					// The returned price is divided by the factor twice. Example: price 120 with
					// factor 2 is stored as 30, and getView shows N_SHOWCASE_PRICE * factor = 60.
					selectNomen.N_SHOWCASE_PRICE = price / factor / factor;
					// Made-date rows are split or merged only from the main list, not from the
					// drawer.
					if (!slidingDrawer.isOpened()) {
						// A made date set on an item that had none adds a copy with zero count
						// right after it, so another batch with a different date can be entered.
						// The copy also goes into nomenSQLArray, so it is saved and searched.
						if (selectNomen.N_MADE == 0 && made > 0) {
							Tables.O_NOMENCLATURE copy = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().copyObject(selectNomen);
							copy.N_STORECHECK = 0;
							if (selectedItem == nomenArray.size() - 1)
								nomenArray.add(copy);
							else
								nomenArray.add(selectedItem + 1, copy);
							nomenSQLArray.add(copy);
						} else if (selectNomen.N_MADE > 0 && made == 0) {
							if (hasDoubles(selectNomen.N_ID)) {
								nomenArray.remove(selectNomen);
								nomenSQLArray.remove(selectNomen);
								Tables.O_NOMENCLATURE first = findItemForId(selectNomen.N_ID);
								first.N_STORECHECK = selectNomen.N_STORECHECK;
								first.N_SHOWCASE_PRICE = selectNomen.N_SHOWCASE_PRICE;
								first.N_UNIT_ID = selectNomen.N_UNIT_ID;
								first.N_UNIT_NAME = selectNomen.N_UNIT_NAME;
							}
						}
					}
					// The made date is written last, because the branches above compare the old
					// N_MADE with the new value.
					selectNomen.N_MADE = made;
					lwAdapter.notifyDataSetChanged();
					slidingLwAdapter.notifyDataSetChanged();
				}
				if (openSearchBox)onClickSearch(null);
				break;
			// Barcode scan: the first visible row with that barcode is used, and in hierarchy mode
			// the full set is searched with its groups opened.
			case 556930356:
				if (resultCode == RESULT_OK) {
					String code = intent.getExtras().getString("barcode");
					int index = -1;
					for (Tables.O_NOMENCLATURE tempNomenItem : nomenArray) {
						if (TextUtils.equals(tempNomenItem.N_BARCODE, code)) {
							index = nomenArray.indexOf(tempNomenItem);
							findItem = tempNomenItem;
							break;
						}
					}
					if (controlHierarchy && index == -1) {
						for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
							if (TextUtils.equals(nomen.N_BARCODE, code)) {
								getParentsForNomen(nomen);
								updateNomenList();
								index = nomenArray.indexOf(nomen);
								findItem = nomen;
								break;
							}
						}
					}
					if (index != -1) {
						selectedItem = index;
						// Without the number-keyboard option, each scan adds one to the count;
						// with it, the dialer opens on the row instead.
						if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
							if (findItem != null) {
								findItem.N_STORECHECK += 1;
								isModified = true;
							}
						}

						// Posted so the refresh, focus and scroll run after the current result
						// handling finishes.
						lw.post(() -> {
							lwAdapter.notifyDataSetChanged();
							lw.requestFocusFromTouch();
							lw.setSelection(selectedItem);
							if (Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
								new onClickListItem().onItemClick(null, null, selectedItem, 0);
							}
						});

					} else Global.showToast(R.string.toast_not_found);

				}
				break;
			// Same handling as the search result, without the option to reopen search.
			case VIEW_HIERACLY:
				if (resultCode == RESULT_OK) {
					String id = intent.getExtras().getString("N_ID");
					int index = -1;
					for (Tables.O_NOMENCLATURE nomen : nomenArray) {
						if (TextUtils.equals(nomen.N_ID, id)) {
							index = nomenArray.indexOf(nomen);
							break;
						}
					}
					if (index == -1 && controlHierarchy) {
						for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
							if (TextUtils.equals(nomen.N_ID, id)) {
								getParentsForNomen(nomen);
								updateNomenList();
								index = nomenArray.indexOf(nomen);
								break;
							}
						}
					}
					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						new onClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onClickSelectorHierachly(View V) {
		// HierachlyView reads its items from the shared Global.copyBuffer. Outside hierarchy mode
		// it gets the visible rows. In hierarchy mode it gets every loaded row of the selected
		// assortment (or all), with empty groups removed, because nomenArray then holds only the
		// expanded part.
		String selID=((Tables.T_ASSORTMENT)assortmentSpinner.getSelectedItem()).N_ID;
		Global.copyBuffer = new ArrayList<>();
		if (!controlHierarchy)
			Global.copyBuffer.addAll(nomenArray);
		else {
			for (Tables.O_NOMENCLATURE item : nomenSQLArray) {
				if ("NULL".equals(selID) || selID.equals(item.N_ASSORTMENTID)) {
					Global.copyBuffer.add(item);
				}
			}
			Global.deleteEmptyGroup(Global.copyBuffer);
		}
		startActivityForResult(new Intent(StorecheckView.this, HierachlyView.class), VIEW_HIERACLY);
	}

	@Override
	public void onClickSelectorBarCode(View V) {
		// Manual mode searches nomenSQLArray inside the selected assortment. Otherwise the camera
		// scanner starts, and its result comes back on the barcode path.
		if (Global.preferences.getBoolean("manual_barcode", true)) {
			String selID = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
			Global.startSearchManualBarcode(this, nomenSQLArray, selID);
		} else
			Global.startBarCodeSearch(StorecheckView.this);
	}

	public void onClickButtonSave(View v) {
		// A read-only document is never saved; the user gets a toast instead.
		if (isOnlyView) {
			Global.showToast(R.string.toast_is_only_view);
			return;
		}
		// Required dynamic fields must be filled before saving.
		if (!checkRequiredDynamic()) return;
		Global.executeAsyncTask(new SaveStorecheck(), false);
	}

	public void onClickButtonCancel(View v) {
		if (isOnlyView) {
			finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		} else {
			new QuestionDialog(this, R.string.alert_dialog_cancel_order, (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Cancelling a new document deletes the photos attached to its id, since no
					// saved record will reference them.
					if (isNew) DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(storecheckTitle.N_ID);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				}
			}).show();
		}
	}

	@Override
	protected void onSettingChange() {
		// Expansion state is reset because the hierarchy setting may have changed. Adapter flags
		// are reread before the list is rebuilt.
		openGroupArray.clear();
		controlHierarchy = Global.preferences.getBoolean("control_hierarchy", false);
		lwAdapter.setBarcodeInTitle();
		lwAdapter.setHierarchyGroupAmount();
		lwAdapter.setStorecheckCutPrice();
		slidingLwAdapter.setStorecheckCutPrice();
		updateNomenList();
	}

	public void onClickPDFView(View v) {
		// With check-print control on and no check number yet, printing asks for confirmation. On
		// yes the document becomes read-only, gets a check number, and is saved before the PDF
		// opens through the save callback.
		if (Global.preferences.getBoolean("control_check_print", false) && Global.isEmpty(storecheckTitle.N_CHECK_NUMBER)) {
			new QuestionDialog(this, R.string.dialog_print_warning, (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					isOnlyView = true;
					if (isNew || Global.isEmpty(storecheckTitle.N_CHECK_NUMBER)) {
						storecheckTitle.N_CHECK_NUMBER = Global.getCheckNumber(System.currentTimeMillis(), 0);
						Global.executeAsyncTask(new SaveStorecheck(result -> openPDFView()), false);
					}else openPDFView();
				}
			}).show();
		} else openPDFView();
	}

	private void openPDFView() {
		// The PDF screen gets the counted items through the shared Global.copyBuffer and the
		// document header as a bundle.
		Global.copyBuffer = new ArrayList<>();
		for (Tables.O_NOMENCLATURE item : nomenSQLArray) {
			if (item.N_STORECHECK > 0) {
				Global.copyBuffer.add(item);
			}

		}
		Tables.O_DOCUMENT document = new Tables.O_DOCUMENT();
		document.N_ID = storecheckTitle.N_ID;
		document.N_DOCUMENT_TYPE = 3;
		document.N_CLIENTID = address.N_ID;
		document.N_DATE = System.currentTimeMillis();
		document.N_COMMENT = commentView.getText().toString();
		// PDFRender is used from Lollipop (API 21) on, and PDFViewer below it.
		Intent intent = new Intent(StorecheckView.this,
				android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? PDFRender.class
						: PDFViewer.class);
		intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(document));
		startActivity(intent);
	}

	@Override
	public void onClickSearch(View V) {
		// Fills the static SearchView.array with non-group items of the selected assortment, or of
		// the address priority list, sorted by name. The picked id returns with request code 769.
		boolean barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
		boolean codeInTitle = Global.isCodeInTitle();
		String assID = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;
		boolean assAll = assID.equals("NULL");
		boolean assPriority = assID.equals("PRIORITY");
		SearchView.array = new ArrayList<>();
		for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
			if (nomen.N_ISGROUP)
				continue;
			String name = Global.getNomenName(nomen, codeInTitle);
			String barcode = barcodeInTitle && !Global.isEmpty(nomen.N_BARCODE) ? " " + nomen.N_BARCODE : "";

			SearchView.O_SEARCH_ITEM item = new SearchView.O_SEARCH_ITEM(nomen.N_ID, name + barcode, "");
			item.N_TEXT_COLOR = nomen.N_TEXT_COLOR;
			item.N_BG_COLOR = nomen.N_BG_COLOR;
			if (assPriority && address.N_PRIORITY != null && address.N_PRIORITY.contains(nomen.N_ID))
				SearchView.array.add(item);
			else if (assAll || assID.equals(nomen.N_ASSORTMENTID))
				SearchView.array.add(item);
		}
		Collections.sort(SearchView.array, (o1, o2) -> o1.N_NAME.compareTo(o2.N_NAME));
		Intent intent = new Intent(StorecheckView.this, SearchView.class);
		intent.putExtra("image_id", R.drawable.ic_search_nomen);
		startActivityForResult(intent, 769);
	}

	private class OnAssortmentChange implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Changing the assortment clears the selection and collapses every group.
			// assortmentChanged is true only during this rebuild, so the list then scrolls to the
			// top.
			selectedItem = -1;
			openGroupArray.clear();
			assortmentChanged=true;
			updateNomenList();
			assortmentChanged=false;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	private class onClickListItem implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Tables.O_NOMENCLATURE nomen;
			if (!slidingDrawer.isOpened())
				nomen = nomenArray.get(position);
			else nomen = nomenSlidingArray.get(position);
			if (nomen.N_ISGROUP) {
				if (controlHierarchy && !slidingDrawer.isOpened()) {
					if (isGroupOpen(nomen))
						closeOpenGrops(nomen);
					else openGroupArray.add(nomen);
				}
				selectedItem = -1;
				updateNomenList();
				return;
			}
			// The selection is moved before the read-only check, so a read-only document still
			// highlights the tapped row.
			Global.selectConvertView(selectedItem, position, lw, false);
			selectedItem = position;
			if (isOnlyView) {
				Global.showToast(R.string.toast_is_only_view);
				return;
			}
			isModified = true;
			if (headerView.getVisibility() == View.VISIBLE)
				onClickButtonHeader(null);

			// Easy mode toggles the count between 0 and 1 without a dialog. The cast binds before
			// ^, so 0 becomes 1, 1 becomes 0, and 3 becomes 2.
			if (Global.preferences.getBoolean("easy_storecheck", false)) {
				nomen.N_STORECHECK = (byte) (int) nomen.N_STORECHECK ^ 1;
				lwAdapter.notifyDataSetChanged();
			} else {
				Bundle data;
				data = new Bundle();
				// The dialer gets the item, edit type 2 and the client id. Its OK result is routed
				// to the VIEW_NUMBER branch of onActivityResult.
				data.putBundle("O_NOMENCLATURE", DataBaseHelper.getInstance().classToBungle(nomen));
				data.putInt("editType", 2);
				data.putString("clientID", address.N_ID);
				// A dialer already on screen is left alone, so double taps do not rebind it.
				if (!dialerDialog.isShowing()) {
					dialerDialog.setBundle(data);
					dialerDialog.setOnCancelListener(dialog -> {
						lwAdapter.notifyDataSetChanged();
						slidingLwAdapter.notifyDataSetChanged();
					});
					dialerDialog.setOnOklistener(intent -> onActivityResult(VIEW_NUMBER, RESULT_OK, intent));
					dialerDialog.prepare(StorecheckView.this, () -> dialerDialog.show());
				}
			}
		}

	}

	private class OnDrawerOpen implements HalfSlidingDrawer.OnDrawerOpenListener {

		@Override
		public void onDrawerOpened() {
			restoreSelect = selectedItem;
			selectedItem = -1;
			nomenSlidingArray.clear();
			for(Tables.O_NOMENCLATURE nomen:nomenSQLArray){
				if (nomen.N_STORECHECK>0
				||nomen.N_SHOWCASE_PRICE>0
				||nomen.N_MADE>0)
					nomenSlidingArray.add(nomen);
			}
			slidingLwAdapter.notifyDataSetChanged();
			floatingMenu.setVisibility(View.GONE);
		}

	}

	private class OnDrawerClose implements HalfSlidingDrawer.OnDrawerCloseListener {

		@Override
		public void onDrawerClosed() {
			// The main-list selection comes back; the floating menu reappears only if the
			// sliding-panel preference allows it.
			selectedItem = restoreSelect;
			lwAdapter.notifyDataSetChanged();
			if(Global.preferences.getBoolean("show_sliding_panel",true))floatingMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws both the main list and the drawer list from the same item objects. Group rows and item
	 * rows share recycled views, so each branch sets every visibility, font and colour it relies
	 * on.
	 */
	private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {

		private float largeFontSize,smallFontSize;
		private boolean  storecheckCutPrice;
		private boolean barcodeInTitle,codeInTitle,hierarchyGroupAmount;
		private final Drawable checkedBitmap = getResources().getDrawable(R.drawable.ic_checked);
		private final Drawable uncheckedBitmap = getResources().getDrawable(R.drawable.ic_unchecked);
		private final SimpleDateFormat dateFormat= new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

		public LwAdapter(Context context, ArrayList<Tables.O_NOMENCLATURE> objects) {
			super(context, 0, objects);
			// Fixed 50x50 bounds are needed because setCompoundDrawables uses the drawable's
			// bounds as they are.
			checkedBitmap.setBounds(0, 0, 50, 50);
			uncheckedBitmap.setBounds(0, 0, 50, 50);
			barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
			codeInTitle = Global.isCodeInTitle();
			hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
			setStorecheckCutPrice();
		}

		/**
		 * Easy mode always hides the cut price. A stored large font below 10 falls back to 16, and
		 * the small font is 3 less (e.g. 16 gives 13).
		 */
		public void setStorecheckCutPrice() {
			storecheckCutPrice=Global.preferences.getBoolean("storecheck_cut_price", false);
			if (Global.preferences.getBoolean("easy_storecheck", false))
				storecheckCutPrice = false;
			largeFontSize=Global.pxToDp((int) Global.preferences.getFloat("large_font_value", getResources().getDimension(R.dimen.upper_text)));
			if(largeFontSize<10)largeFontSize=16;
			smallFontSize=largeFontSize-3;
		}

		public void setBarcodeInTitle() {
			barcodeInTitle = Global.preferences.getBoolean("barcode_title", false);
			codeInTitle = Global.isCodeInTitle();
		}

		public void setHierarchyGroupAmount() {
			hierarchyGroupAmount = Global.preferences.getBoolean("hierarchy_group_amount", false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View rowView = convertView;
			Tables.O_NOMENCLATURE nomen = getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				rowView = View.inflate(StorecheckView.this, R.layout.storecheck_view_list_item, null);
				holder.nomenLayout = (LinearLayout) rowView.findViewById(R.id.storecheck_view_list_item_layout);
				holder.nomenNumberLayout = (LinearLayout) rowView.findViewById(R.id.storecheck_view_list_item_number_layout);
				holder.nomenName = (TextView) rowView.findViewById(R.id.storecheck_view_list_item_name);
				holder.nomenStorecheck = (TextView) rowView.findViewById(R.id.storecheck_view_list_item_storecheck);
				holder.nomenBalance = (TextView) rowView.findViewById(R.id.storecheck_view_list_item_balance);
				holder.nomenPacking = (TextView) rowView.findViewById(R.id.storecheck_view_list_item_packing);
				holder.lastOrder = (TextView) rowView.findViewById(R.id.storecheck_view_list_item_last_order);
				holder.nomenBottomLayout = (LinearLayout) rowView.findViewById(R.id.storecheck_view_list_item_bottom_layout);
				holder.unitName = (TextView) rowView.findViewById(R.id.basic_unit);
				holder.showcaseLayout = (LinearLayout) rowView.findViewById(R.id.showcase_layout);
				holder.showcase = (TextView) rowView.findViewById(R.id.showcase_textview);
				holder.showcasePrice = (TextView) rowView.findViewById(R.id.showcase_price);
				holder.madeDate = (TextView) rowView.findViewById(R.id.made_date);
				holder.characteristicView = (TextView) rowView.findViewById(R.id.characteristic);
				holder.commentView = (TextView) rowView.findViewById(R.id.comment_view);
				rowView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			String name = Global.getNomenName(nomen, codeInTitle);
			if (barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)) name += " " + nomen.N_BARCODE;
			// With a search filter, only the first occurrence of the whole filter in the name is
			// painted blue and bold. A fragment search whose parts are not adjacent finds no match
			// and shows the name plain.
			if (Global.isEmpty(mFilter))
				holder.nomenName.setText(name);
			else {
				SpannableString styledString = new SpannableString(name);
				int st = name.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
				if (st != -1) {
					styledString.setSpan(new ForegroundColorSpan(Color.BLUE), st, st + mFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledString.setSpan(new StyleSpan(Typeface.BOLD), st, st + mFilter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				holder.nomenName.setText(styledString);
			}
			holder.nomenName.setTextSize(largeFontSize);

			holder.nomenBalance.setTextSize(smallFontSize);
			holder.showcase.setTextSize(smallFontSize);
			holder.nomenPacking.setTextSize(smallFontSize);
			holder.lastOrder.setTextSize(smallFontSize);
			holder.nomenPacking.setTextSize(smallFontSize);
			holder.characteristicView.setTextSize(smallFontSize);
			if (Global.isEmpty(nomen.N_CHARACTER_NAME)) {
				holder.characteristicView.setVisibility(View.GONE);
			} else {
				holder.characteristicView.setVisibility(View.VISIBLE);
				holder.characteristicView.setText(nomen.N_CHARACTER_NAME);
			}
			holder.nomenName.setMinLines(1);
			if (nomen.N_ISGROUP) {
				holder.commentView.setVisibility(View.GONE);
				holder.nomenName.setTypeface(null, Typeface.BOLD);
				holder.nomenBottomLayout.setVisibility(View.GONE);
				holder.nomenName.setSingleLine();
				holder.unitName.setText("");
				holder.showcasePrice.setVisibility(View.GONE);

				// Colours of 0 or below mean none. Others are forced fully opaque by OR-ing the
				// alpha byte, e.g. 0x00FF00 becomes 0xFF00FF00.
				if (nomen.N_BG_COLOR > 0)
					holder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
				else holder.nomenName.setBackgroundColor(0);
				if (nomen.N_TEXT_COLOR > 0)
					holder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
				else holder.nomenName.setTextColor(0xFFFFFFFF);

				// In hierarchy mode a group row shows the total of its descendants' counts when
				// that option is on, and is tinted as open, child of open, or closed.
				if (controlHierarchy) {
					group_sum_number = 0;
					if (hierarchyGroupAmount) {
						getSumForGroup(nomen);
						holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);
						holder.nomenStorecheck.setShadowLayer(0, 0, 0, 0);
						holder.nomenStorecheck.setText(Global.sumFormat(group_sum_number));
					} else holder.nomenStorecheck.setText("");
					holder.nomenName.setSingleLine(false);
					holder.nomenName.setMinLines(2);
					holder.nomenStorecheck.setTypeface(null, Typeface.BOLD);
					holder.nomenStorecheck.setTextColor(0xFFFFFFFF);
					if (isGroupOpen(nomen))
						rowView.setBackgroundColor(Global.getOpenGroupColor());
					else if (isParentOpen(nomen))
						rowView.setBackgroundColor(Global.getOpenChildColor());
					else rowView.setBackgroundColor(Global.getClosedGroupColor());
				} else {
					holder.unitName.setVisibility(View.GONE);
					holder.nomenNumberLayout.setVisibility(View.GONE);
					holder.nomenName.setSingleLine(true);
					rowView.setBackgroundColor(Global.getOpenGroupColor());
				}
				// Group rows return here, so none of the item fields below are filled for them.
				return rowView;
			}
			// Balance, packing, last order and count are shown divided by the unit factor;
			// showcase and cut price are multiplied by it.
			holder.nomenBalance.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
			holder.nomenPacking.setText(Global.sumFormat(nomen.N_PACKING / nomen.N_FACTOR));
			holder.lastOrder.setText(Global.sumFormat(nomen.N_LASTORDER / nomen.N_FACTOR));
			holder.nomenStorecheck.setTextColor(0xFF000000);
			holder.nomenName.setTypeface(null, Typeface.NORMAL);
			holder.unitName.setVisibility(View.VISIBLE);
			holder.nomenNumberLayout.setVisibility(View.VISIBLE);
			holder.nomenBottomLayout.setVisibility(View.VISIBLE);
			holder.nomenName.setSingleLine(false);
			holder.nomenName.setMinLines(2);
			if (nomen.N_MADE > 0) {
				holder.madeDate.setVisibility(View.VISIBLE);
				holder.madeDate.setText(dateFormat.format(nomen.N_MADE));
			} else holder.madeDate.setVisibility(View.GONE);


			if (nomen.N_BG_COLOR > 0)
				holder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xFF000000);
			else holder.nomenName.setBackgroundColor(0);
			if (nomen.N_TEXT_COLOR > 0)
				holder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xFF000000);
			else holder.nomenName.setTextColor(0xFF000000);

			// Easy mode replaces the number with a checked or unchecked icon; otherwise the icon
			// is cleared so a recycled row does not keep it.
			if (Global.preferences.getBoolean("easy_storecheck", false)) {
				holder.nomenStorecheck.setTextColor(Color.TRANSPARENT);
				holder.nomenStorecheck.setText("");
				if (nomen.N_STORECHECK > 0)
					holder.nomenStorecheck.setCompoundDrawables(null, null, checkedBitmap, null);
				else holder.nomenStorecheck.setCompoundDrawables(null, null, uncheckedBitmap, null);
			} else {
				holder.nomenStorecheck.setTextColor(0xFF000000);
				holder.nomenStorecheck.setText(Global.sumFormat(nomen.N_STORECHECK / nomen.N_FACTOR));
				holder.nomenStorecheck.setCompoundDrawables(null, null, null, null);
			}

			// Factor 1 means the basic unit, shown in normal type; any other unit name is bold.
			if (nomen.N_FACTOR == 1) {
				holder.unitName.setText(nomen.N_BASIC_UNIT_NAME);
				holder.unitName.setTypeface(null, Typeface.NORMAL);
			} else {
				holder.unitName.setText(nomen.N_UNIT_NAME);
				holder.unitName.setTypeface(null, Typeface.BOLD);
			}
			if (nomen.N_STORECHECK != 0) {
				holder.nomenStorecheck.setTypeface(null, Typeface.BOLD);
				holder.nomenStorecheck.setShadowLayer(3, 0, 0, 0xFFFFFF00);
			} else {
				holder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);
				holder.nomenStorecheck.setShadowLayer(0, 0, 0, 0);
			}
			if (nomen.N_SHOWCASE > 0) {
				holder.showcaseLayout.setVisibility(View.VISIBLE);
				holder.showcase.setText(Global.sumFormat(nomen.N_SHOWCASE * nomen.N_FACTOR));
			} else holder.showcaseLayout.setVisibility(View.GONE);
			if (Global.isEmpty(nomen.N_COMMENT)) {
				holder.commentView.setVisibility(View.GONE);
			} else {
				holder.commentView.setVisibility(View.VISIBLE);
				holder.commentView.setText(nomen.N_COMMENT);
			}
			if (storecheckCutPrice) {
				holder.showcasePrice.setVisibility(View.VISIBLE);
				holder.showcasePrice.setText(Global.sumFormat(nomen.N_SHOWCASE_PRICE * nomen.N_FACTOR));
			} else holder.showcasePrice.setVisibility(View.GONE);
			// Only the row at selectedItem is tinted. The index applies to whichever list this
			// adapter serves.
			if (selectedItem != -1 && position == selectedItem)
				holder.nomenLayout.setBackgroundColor(0xFFAAAEFE);
			else holder.nomenLayout.setBackgroundColor(0xFFFFFFFF);
			return rowView;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class UpdateSQLNomen extends AsyncTask<Void, Void, Void> {
		private PopupWait difPW;
		private final ArrayList<Tables.O_NOMENCLATURE> array = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			// Set before the load starts and cleared in onPostExecute, so the flag covers the
			// whole reload.
			updaterRinning=true;
			super.onPreExecute();
			difPW = new PopupWait(StorecheckView.this);
			difPW.showFrontOf(lw);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setName("UpdateSQLNomen");
			// Snapshot of the amounts entered so far, keyed by item id, so a reload does not lose
			// them. On the first load the list is empty and nothing is carried over.
			HashMap<String, Tables.O_NOMENCLATURE> store = new HashMap<>();
			for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
				if (nomen.N_STORECHECK == 0) continue;
				store.put(nomen.N_ID, nomen);
			}

			DataBaseHelper.getInstance().get_STORECHECK_VIEW_NOMENCLATURE(storecheckTitle, array);

			if (Global.preferences.getBoolean("option_sort_hierarchy", false))
				DataBaseHelper.getInstance().sort_HIERARCHY(array);

			Global.deleteEmptyGroup(array);
			if (store.size() != 0) {
				for (Tables.O_NOMENCLATURE nomen : array) {
					Tables.O_NOMENCLATURE temp = store.get(nomen.N_ID);
					if (temp != null) {
						nomen.N_STORECHECK = temp.N_STORECHECK;
						nomen.N_SHOWCASE_PRICE = temp.N_SHOWCASE_PRICE;
						nomen.N_MADE = temp.N_MADE;
					}
				}
			}
			// Copy mode: amounts of the source document come from Global.copyBuffer, with N_NUMBER
			// used as the count. The buffer is cleared and nulled, so it is applied only once.
			if(copy&&Global.copyBuffer!=null){
				HashMap<String, Tables.O_NOMENCLATURE> copyDB = new HashMap<>();
				for (Tables.O_NOMENCLATURE nomen : Global.copyBuffer) {
					copyDB.put(nomen.N_ID, nomen);
				}

				for (Tables.O_NOMENCLATURE nomen : array) {
					Tables.O_NOMENCLATURE temp = copyDB.get(nomen.N_ID);
					if (temp != null) {
						nomen.N_STORECHECK = temp.N_NUMBER;
						nomen.N_UNIT_ID = temp.N_UNIT_ID;
						nomen.N_UNIT_NAME = temp.N_UNIT_NAME;
						nomen.N_FACTOR=temp.N_FACTOR;
						nomen.N_MADE = temp.N_MADE;
					}
				}
				copyDB.clear();
				Global.copyBuffer.clear();
				Global.copyBuffer=null;
			}

			// Each item with a made date gets an empty row (zero count, no date) right after it,
			// for entering another batch. The map is keyed by id, so one empty row is added per
			// item id.
			HashMap<String, Tables.O_NOMENCLATURE> map = new HashMap<>();
			for (Tables.O_NOMENCLATURE nomen : array) {
				if (nomen.N_MADE > 0) {
					map.put(nomen.N_ID, nomen);
				}
			}
			for (String id : map.keySet()){
				Tables.O_NOMENCLATURE item = map.get(id);
				Tables.O_NOMENCLATURE copy = (Tables.O_NOMENCLATURE) DataBaseHelper.getInstance().copyObject(item);
				copy.N_STORECHECK = 0;
				copy.N_MADE = 0;
				int index = array.indexOf(item);
				if (index < array.size() - 1)
					array.add(index + 1, copy);
				else array.add(copy);
			}

				Global.testNomenFactor(array);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			difPW.dismiss();
			// The list is replaced only here, on the UI thread, and then the view is rebuilt.
			nomenSQLArray.clear();
			nomenSQLArray.addAll(array);
			// A copy opens the drawer to show the copied amounts and counts as unsaved. copy is
			// cleared so later reloads skip the copy step.
			if(copy){
				isModified=true;
				slidingDrawer.open();
				copy=false;
			}
			updateNomenList();
			updaterRinning=false;
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class SaveStorecheck extends AsyncTask<Void, Void, Void> {
		private PopupWait pw;
		private Global.Callback callback;
		private boolean failed;

		public SaveStorecheck() {

		}

		public SaveStorecheck(Global.Callback callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			Global.log(R.string.log_start_save_document, false);
			pw = new PopupWait(StorecheckView.this);
			pw.showFrontOf(lw);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			Thread.currentThread().setName("SaveStorecheck");
			ArrayList<Tables.O_NOMENCLATURE> insertArray = new ArrayList<>();
			for (Tables.O_NOMENCLATURE item : nomenSQLArray) {
				// Only rows with a count or showcase price are saved. Made-date placeholder rows
				// with zero values are therefore left out.
				if (item.N_STORECHECK > 0 || item.N_SHOWCASE_PRICE > 0)
					insertArray.add(item);
			}
			storecheckTitle.N_COMMENT = commentView.getText().toString();
			if (storecheckTitle.N_DATE == 0)
				storecheckTitle.N_DATE = System.currentTimeMillis();
			storecheckTitle.N_SAVE_DATE = System.currentTimeMillis();
			// Time spent on this screen accumulates across saves.
			storecheckTitle.N_PERIOD += System.currentTimeMillis() - openDate;

			// With location control on and the tracking service running, the first save takes the
			// service's last fix if it is non-zero. Otherwise a new document takes its network
			// location and stops those updates.
			if (Global.preferences.getBoolean("control_of_location", false)&& TrackService.serviceRunning && storecheckTitle.N_LAT==0) {
				if (TrackService.lastLAT != 0 && TrackService.lastLNG != 0) {
					storecheckTitle.N_LAT = TrackService.lastLAT;
					storecheckTitle.N_LNG = TrackService.lastLNG;
				}
			} else if (mNetworkLocationHelper != null) {
				storecheckTitle.N_LAT = mNetworkLocationHelper.getLat();
				storecheckTitle.N_LNG = mNetworkLocationHelper.getLng();
				mNetworkLocationHelper.removeUpdates();
			}
			// The street address is looked up once, when coordinates exist and none was stored
			// yet.
			if (storecheckTitle.N_LAT != 0 && Global.isEmpty(storecheckTitle.N_GEOADDRESS)) {
				storecheckTitle.N_GEOADDRESS = Global.getAdress(storecheckTitle.N_LAT, storecheckTitle.N_LNG);
			}

			if (DataBaseHelper.getInstance().save_STORECHECK(storecheckTitle, insertArray)) {
				saveDynamicFields();
				Global.log(R.string.log_end_save_document, "STORECHECK", false);
				// After a successful save the document is no longer new, so Cancel or Back will
				// not delete its photos.
				isNew = false;
			} else
				failed = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// On a database failure the popup closes and an alert is shown; the screen stays open
			// with its data.
			if (failed) {
				pw.dismiss();
				Global.alert(StorecheckView.this, R.string.log_db_error_save_data);
				return;
			}
			taskExecute();
			pw.dismiss();
			// Without a callback the screen closes, first asking when "ask_at_closing" is set.
			// With one, the callback runs and the screen stays open.
			if (callback == null) {
				if (Global.preferences.getBoolean("ask_at_closing", true) && !StorecheckView.this.isFinishing()) {
					new QuestionDialog(StorecheckView.this, R.string.close_document, (dialog, which) -> {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							finish();
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
						}
					}).show();
				} else {
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				}
			} else {
				callback.onResult(null);
			}
		}
	}

	/**
	 * Holds one list row's views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		LinearLayout nomenLayout;
		LinearLayout nomenNumberLayout;
		LinearLayout nomenBottomLayout;
		LinearLayout showcaseLayout;
		TextView nomenName;
		TextView nomenStorecheck;
		TextView nomenBalance;
		TextView nomenPacking;
		TextView lastOrder;
		TextView unitName;
		TextView showcase;
		TextView showcasePrice;
		TextView madeDate;
		TextView characteristicView;
		TextView commentView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case android.view.KeyEvent.KEYCODE_BACK:
				// Back leaves at once when nothing changed or the document is read-only, deleting
				// a new document's photos. With unsaved changes it opens the drawer of entered
				// items and consumes the key instead.
				if (!isModified || isOnlyView) {
					if (storecheckTitle != null && isNew)
						DataBaseHelper.getInstance().delete_PHOTO_FILE_BY_ATTACH_ID(storecheckTitle.N_ID);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				} else {
					slidingDrawer.animateOpen();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onHistorySelected(final ArrayList<Tables.O_NOMENCLATURE> history) {
		new QueryExecutor(getWindow().getDecorView(), new Runnable() {
			@Override
			public void run() {
				for (Tables.O_NOMENCLATURE historyItem : history) {
					for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
						if (nomen.N_ISGROUP)
							continue;
						if (TextUtils.equals(nomen.N_ID, historyItem.N_ID)) {
							nomen.N_STORECHECK = historyItem.N_NUMBER;
						}
					}
				}
			}
		}).execute(new Runnable() {
			@Override
			public void run() {
				updateNomenList();
			}
		});
	}

}
