/*
 * Shows one client's debts as a list, and lets the user open or delete a cash order attached to a
 * debt. onCreate rebuilds the client from the "parent" bundle extra, and onResume asks the
 * database to fill the shared debtsArray and then refreshes the adapter. A tap on a row stores its
 * position in selectedItem before the context menu opens. The adapter uses that position to
 * highlight the row, and the menu handlers use it to pick the debt, so the tap must come before
 * any menu action.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.database.Tables.O_DEBTS;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_DEBTS;
import com.minedor.mobilesales.dialog.QuestionDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The adapter builds SimpleDateFormat instances without a locale, which this annotation allows.
 */
@SuppressLint("SimpleDateFormat")
public class ClientDebtsView extends Activity {

	/**
	 * The adapter keeps this same list object, so filling it here and calling notifyDataSetChanged
	 * is what changes the rows on screen.
	 */
	private ArrayList<O_DEBTS> debtsArray = null;
	private LwAdapter lwAdapter = null;
	private static final int IDM_OPEN = 101;
	private static final int IDM_DELETE = 102;
	/**
	 * No case in onContextItemSelected handles this id, so choosing it only closes the menu.
	 */
	private static final int IDM_CHANCEL = 103;
	private Tables.O_CLIENT parent = null;
	/**
	 * Stays -1 until the first tap; the menu handlers and the delete callback use it as an index
	 * into debtsArray.
	 */
	private int selectedItem = -1;
	/**
	 * Maps form ids "1" and "2" to display names; for any other id get returns null, and getView
	 * shows "" instead.
	 */
	private HashMap<String, String> formMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Loads the preferences only when nothing else has set Global.preferences yet.
		if (Global.preferences == null)
			Global.preferences = getSharedPreferences("com.minedor.mobilesales_preferences", 0);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_debts_view);
		// If the client cannot be rebuilt from the extras, the activity finishes and returns, so
		// later methods never see a null parent.
		parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("parent"));
		if (parent == null) {
			finish();
			return;
		}
		formMap = new HashMap<String, String>();
		formMap.put("1", Global.getResourceString(R.string.node_name_f1));
		formMap.put("2", Global.getResourceString(R.string.node_name_f2));
		ListView lv = (ListView) findViewById(R.id.debts_list);
		debtsArray = new ArrayList<O_DEBTS>();
		lv.setAdapter(lwAdapter = new LwAdapter(this, debtsArray));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs when the user returns from CashOrderView and when the delete callback
		// calls it, so each of these reloads the list.
		DataBaseHelper.getInstance().get_DEBTS(parent.N_PARENTID, debtsArray);
		lwAdapter.notifyDataSetChanged();
	}

	public void onClickDebtsItem(View view) {
		// The tag is the row position that getView stored on debtsLayout; the redraw then paints
		// that row with the highlight colour.
		selectedItem = (Integer) view.getTag();
		lwAdapter.notifyDataSetChanged();
		registerForContextMenu(view);
		openContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		O_DEBTS debt = debtsArray.get(selectedItem);
		menu.add(0, IDM_OPEN, 0, Global.getResourceString(R.string.name_cash_order));
		// Delete is offered only when the debt has a nonzero cash sum and its cash order has not
		// been uploaded.
		if (debt.N_CASH_SUM != 0 && !debt.N_CASH_UPLOAD)
			menu.add(0, IDM_DELETE, 0, Global.getResourceString(R.string.name_delete));
		menu.add(0, IDM_CHANCEL, 0, Global.getResourceString(R.string.num_chancel));
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case IDM_OPEN: {
				Intent intent = new Intent(this, CashOrderView.class);
				Bundle extras = new Bundle();
				// Assigning O_DEBTS to T_DEBTS needs no cast, so O_DEBTS is a T_DEBTS; its cash
				// order is then looked up by N_BASE_ID.
				T_DEBTS debt = debtsArray.get(selectedItem);
				extras.putBundle("T_DEBTS", DataBaseHelper.getInstance().classToBungle(debt));
				T_CASH_ORDERS cashOrder = DataBaseHelper.getInstance().get_CASH_ORDER(debt.N_BASE_ID);
				extras.putBundle("T_CASH_ORDERS", DataBaseHelper.getInstance().classToBungle(cashOrder));
				intent.putExtras(extras);
				startActivity(intent);
			}
			break;
			case IDM_DELETE: {
				new QuestionDialog(this, R.string.alert_dialog_delete_cash_order, (dialog, which) -> {
					if (which == Dialog.BUTTON_POSITIVE) {
						// selectedItem is read when the user confirms, not when the menu opened.
						// After the cash order is deleted by N_CASH_ID, onResume reloads the list.
						O_DEBTS debt = debtsArray.get(selectedItem);
						DataBaseHelper.getInstance().delete_CASH_ORDER(debt.N_CASH_ID);
						onResume();
					}
				}).show();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key press as unhandled and skips the Activity's own key handling.
		return false;
	}

	/**
	 * Caches the child views of one row view, so findViewById runs only when a row is first
	 * inflated.
	 */
	private static class ViewHolder {
		public LinearLayout debtsLayout, debtsCashOrderLayout;
		public TextView debtsUpperText, debtsUpperText2, debtsBottomText1, debtsBottomText2;
		public TextView debtsCashOrderTitle, debtsCashOrderSum, debtsCashOrderUpload;

	}

	/**
	 * A non-static inner class, so it reads formMap and selectedItem directly from the activity.
	 */
	private class LwAdapter extends BaseAdapter {
		/**
		 * These are reused by every getView call; the cash-order part builds its own calendar and
		 * format.
		 */
		private final GregorianCalendar cal = new GregorianCalendar();
		private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		private final ArrayList<O_DEBTS> debtsArray;
		private final LayoutInflater li;

		public LwAdapter(Context context, ArrayList<O_DEBTS> debtsArray) {
			if (debtsArray != null)
				this.debtsArray = debtsArray;
			else
				this.debtsArray = new ArrayList<>();
			li = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.debtsArray.size();
		}

		@Override
		public Object getItem(int position) {
			return this.debtsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return this.debtsArray.get(position).hashCode();
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parentGroup) {
			O_DEBTS debt = this.debtsArray.get(position);
			ViewHolder dataHolder;
			if (convertView == null) {
				dataHolder = new ViewHolder();
				convertView = li.inflate(R.layout.client_debts_view_list_item, parentGroup, false);
				dataHolder.debtsLayout = (LinearLayout) convertView.findViewById(R.id.debts_list_debts_layout);
				dataHolder.debtsUpperText = (TextView) convertView.findViewById(R.id.debts_list_uppertext);
				dataHolder.debtsUpperText2 = (TextView) convertView.findViewById(R.id.debts_list_uppertext2);
				dataHolder.debtsBottomText1 = (TextView) convertView.findViewById(R.id.debts_list_bottomtext1);
				dataHolder.debtsBottomText2 = (TextView) convertView.findViewById(R.id.debts_list_bottomtext2);

				dataHolder.debtsCashOrderLayout = (LinearLayout) convertView.findViewById(R.id.debts_list_cash_order_layout);
				dataHolder.debtsCashOrderSum = (TextView) convertView.findViewById(R.id.debts_list_cash_order_sum);
				dataHolder.debtsCashOrderTitle = (TextView) convertView.findViewById(R.id.debts_list_cash_order_title);
				dataHolder.debtsCashOrderUpload = (TextView) convertView.findViewById(R.id.debts_list_cash_comment);

				convertView.setTag(dataHolder);
			} else {
				dataHolder = (ViewHolder) convertView.getTag();
			}
			// onClickDebtsItem reads this tag back as the row position.
			dataHolder.debtsLayout.setTag(position);

			String formid = formMap.get(debt.N_FORMID);
			if (formid == null)
				formid = "";
			// An empty type is stored back into the debt as "ALL", and "ALL" is shown with the
			// no-basis text.
			if (Global.isEmpty(debt.N_TYPE))
				debt.N_TYPE = "ALL";
			String text = (debt.N_TYPE.equals("ALL")) ? Global.getResourceString(R.string.text_without_basis) : debt.N_TYPE;
			dataHolder.debtsUpperText.setText(text + " " + formid);

			cal.setTimeInMillis(debt.N_DATE);
			String check = sdf.format(cal.getTime());
			// A null number is stored back as "", so the contains check below always has a string
			// to search.
			if (debt.N_NUMBER == null)
				debt.N_NUMBER = "";
			// The date is appended only when the document number does not already contain it
			if (!debt.N_NUMBER.contains(check))
				dataHolder.debtsUpperText2.setText("\u2116" + debt.N_NUMBER + " " + sdf.format(cal.getTime()));
			else
				dataHolder.debtsUpperText2.setText("\u2116" + debt.N_NUMBER);
			text = Global.getResourceString(R.string.name_debts_doc) + " " + Global.currency(debt.N_SUM);
			dataHolder.debtsBottomText1.setText(text);
			text = Global.getResourceString(R.string.name_overdue) + " " + Global.currency(debt.N_SUM_OVERDUE);
			dataHolder.debtsBottomText2.setText(text);

			// Each row's colour is set on every pass because row views are reused; otherwise a
			// reused view could keep the highlight from another position.
			if (position == selectedItem)
				convertView.setBackgroundColor(0xffAAAEFE);
			else
				convertView.setBackgroundColor(0xffFFFFFF);

			// A zero cash sum hides the cash section; the same zero test keeps Delete out of the
			// menu.
			if (debt.N_CASH_SUM == 0)
				dataHolder.debtsCashOrderLayout.setVisibility(View.GONE);
			else {
				dataHolder.debtsCashOrderLayout.setVisibility(View.VISIBLE);
				formid = formMap.get(debt.N_CASH_FORMID);
				if (formid == null)
					formid = "";

				// This local calendar hides the field of the same name; the cash order's date is
				// shown with hours and minutes.
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(debt.N_CASH_DATE);
				dataHolder.debtsCashOrderTitle.setText(Global.getResourceString(R.string.text_cash_order) + " " + formid + " " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(cal.getTime()));
				dataHolder.debtsCashOrderSum.setText(Global.currency(debt.N_CASH_SUM));
				dataHolder.debtsCashOrderUpload.setText(debt.N_CASH_UPLOAD ? Global.getResourceString(R.string.name_upload) : Global.getResourceString(R.string.name_noupload));
			}
			return convertView;
		}
	}
}
