/*
 * Lists one client's orders and gives each row two actions. A tap on a row opens a full-screen
 * list of the order's lines, whose buttons open the order or show it as a PDF. A tap on the option
 * button opens a menu to open or delete the order. onResume clears documentsArray, refills it from
 * the database and refreshes the adapter, which holds the same list. Both tap handlers store the
 * row position in currentPosition, which the menu handlers, the delete callback and the dialog
 * listeners read later.
 */
package com.minedor.mobilesales.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.pdf.PDFRender;
import com.minedor.mobilesales.pdf.PDFViewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ClientOrdersView extends Activity {
	private ArrayList<Tables.T_ORDER_TITLE> documentsArray = null;
	private LwAdapter lwAdapter = null;
	private static final int IDM_OPEN = 101;
	private static final int IDM_DELETE = 102;
	private static final int IDM_CHANCEL = 103;
	private Tables.O_CLIENT parent = null;
	/**
	 * Stays -1 until a tap; every action handler indexes documentsArray with it.
	 */
	private int currentPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_orders_view);

		// The activity finishes when the client cannot be rebuilt, so parent is never null later.
		parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("parent"));
		if (parent == null) {
			finish();
			return;
		}

		ListView lv = (ListView) findViewById(R.id.documents_list);
		documentsArray = new ArrayList<>();
		lwAdapter = new LwAdapter(this, documentsArray);
		lv.setAdapter(lwAdapter);
	}

	@Override
	protected void onResume() {
		// Cleared first, so the list holds only the rows that get_ORDERS adds on this pass.
		documentsArray.clear();
		DataBaseHelper.getInstance().get_ORDERS(parent.N_PARENTID, documentsArray);
		lwAdapter.notifyDataSetChanged();
		super.onResume();
	}

	public void onClickItem(View view) {

		ListDialog<Tables.O_BASE_INFO_TYPE> listDialog;
		// The option button (third child) carries the row position as its tag
		currentPosition = (Integer) ((ViewGroup) view).getChildAt(2).getTag();
		Tables.T_ORDER_TITLE order = documentsArray.get(currentPosition);

		ArrayList<Tables.O_BASE_INFO_TYPE> listItems = new ArrayList<>();
		ArrayList<Tables.O_NOMENCLATURE> pList = new ArrayList<>();
		// Loads the order's lines into pList, keyed by the order's N_ID.
		DataBaseHelper.getInstance().get_FAST_VIEW_NOMENCLATURE(order.N_ID, pList, 0);
		for (Tables.O_NOMENCLATURE i : pList) {
			// Each line becomes an entry made of its name, its unit name plus the sum times the
			// factor, and its number as text. For example, N_SUM 10 and N_FACTOR 3 show the
			// currency form of 30 after the unit name, while N_SUM 0 shows the unit name alone.
			listItems.add(new Tables.O_BASE_INFO_TYPE(i.N_NAME,
					i.N_UNIT_NAME +
							((i.N_SUM == 0) ? "" : (" " + Global.currency(i.N_SUM * i.N_FACTOR))),
					i.N_NUMBER + "")
			);
		}
		listDialog = new ListDialog<>(this, listItems, 3, false);
		listDialog.setNumberValue();
		listDialog.setFullScreen();
		// OK opens the order through OnFastViewClickOpen, and the second button shows it as a PDF;
		// both read currentPosition when pressed.
		listDialog.setOnOkListener(new OnFastViewClickOpen());
		listDialog.setOnSecondButtonListener(new onClickPDFView());
		listDialog.setComment(order.N_COMMENT);
		listDialog.show();
	}

	public void onClick(View view) {
		// The tag is the position that getView stored on the option button.
		currentPosition = (Integer) view.getTag();
		registerForContextMenu(view);
		openContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, IDM_OPEN, 0, R.string.name_open);
		// Delete is offered only for orders that have not been uploaded.
		if (!documentsArray.get(currentPosition).N_UPLOAD)
			menu.add(0, IDM_DELETE, 0, R.string.name_delete);
		menu.add(0, IDM_CHANCEL, 0, R.string.num_chancel);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case IDM_OPEN: {
				Tables.T_ORDER_TITLE menuItem = documentsArray.get(currentPosition);
				Tables.O_ADDRESS address = null;
				ArrayList<Tables.O_ADDRESS> addressesArray = new ArrayList<>();
				// The order opens only when the client has exactly one address; with none or
				// several, break leaves the switch and nothing opens.
				DataBaseHelper.getInstance().get_ADRESSES(menuItem.N_CLIENTID, addressesArray);
				if (addressesArray.size() == 1)
					address = addressesArray.get(0);
				else
					break;

				Bundle addressBungle = DataBaseHelper.getInstance().classToBungle(address);
				Bundle parentBungle = DataBaseHelper.getInstance().classToBungle(parent);
				Bundle orderTitleBungle = DataBaseHelper.getInstance().classToBungle(menuItem);
				if (addressBungle == null || parentBungle == null)
					break;

				// OrderView starts only when Global.testPROVIDERS returns true; otherwise the
				// action ends silently.
				if (Global.testPROVIDERS(this)) {
					Bundle extras = new Bundle();
					extras.putBundle("address", addressBungle);
					extras.putBundle("parent", parentBungle);
					extras.putBundle("orderTitle", orderTitleBungle);
					Intent intent = new Intent(this, OrderView.class);
					intent.putExtras(extras);
					startActivity(intent);
				}
			}
			break;
			case IDM_DELETE: {
				new QuestionDialog(this, R.string.alert_dialog_delete_order, (dialog, which) -> {
					if (which == Dialog.BUTTON_POSITIVE) {
						// The list is not reloaded here: the row is removed from the in-memory
						// list and the adapter is refreshed.
						Tables.T_ORDER_TITLE menuItem = documentsArray.get(currentPosition);
						DataBaseHelper.getInstance().delete_ORDER(menuItem);
						// currentPosition is an int, so this calls remove(int) and removes by
						// index, not by object.
						documentsArray.remove(currentPosition);
						lwAdapter.notifyDataSetChanged();
					}
				}).show();
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private static class ViewHolder {
		public TextView documentsUpperText, documentsUpperText2, documentsBottomText1, documentsBottomText2;
		public ImageView documentsOptionButton;
	}

	/**
	 * Static, unlike the debts adapter, so it reaches the data only through the list passed to its
	 * constructor.
	 */
	private static class LwAdapter extends BaseAdapter {
		private final GregorianCalendar cal = new GregorianCalendar();
		private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
		private final ArrayList<Tables.T_ORDER_TITLE> documentsArray;
		private final LayoutInflater li;

		public LwAdapter(Context context, ArrayList<Tables.T_ORDER_TITLE> documentsArray) {
			if (documentsArray != null)
				this.documentsArray = documentsArray;
			else
				this.documentsArray = new ArrayList<>();
			li = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return this.documentsArray.size();
		}

		@Override
		public Object getItem(int position) {
			return this.documentsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return this.documentsArray.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentGroup) {
			Tables.T_ORDER_TITLE title = this.documentsArray.get(position);
			ViewHolder dataHolder;
			if (convertView == null) {
				dataHolder = new ViewHolder();
				convertView = li.inflate(R.layout.client_orders_view_list_item, parentGroup, false);
				dataHolder.documentsUpperText = (TextView) convertView.findViewById(R.id.documents_list_uppertext);
				dataHolder.documentsUpperText2 = (TextView) convertView.findViewById(R.id.documents_list_uppertext2);
				dataHolder.documentsBottomText1 = (TextView) convertView.findViewById(R.id.documents_list_bottomtext1);
				dataHolder.documentsBottomText2 = (TextView) convertView.findViewById(R.id.documents_list_bottomtext2);
				dataHolder.documentsOptionButton = (ImageView) convertView.findViewById(R.id.documents_option_bt);
				convertView.setTag(dataHolder);
			} else {
				dataHolder = (ViewHolder) convertView.getTag();
			}
			String name = Global.getResourceString(R.string.order_name) + " ";
			// A null form id is stored back as "2". "2", in any letter case, shows the f2 name,
			// and any other id shows the f1 name.
			if (title.N_FORMID == null)
				title.N_FORMID = "2";
			name += Global.getResourceString(title.N_FORMID.equalsIgnoreCase("2") ? R.string.node_name_f2 : R.string.node_name_f1);
			dataHolder.documentsUpperText.setText(name + " " + Global.currency(title.N_SUM));
			cal.setTimeInMillis(title.N_DATE);
			name = sdf.format(cal.getTime());
			dataHolder.documentsUpperText2.setText(name);

			name = Global.getResourceString(title.N_DELAY ? R.string.node_name_delay : R.string.node_name_fact);
			dataHolder.documentsBottomText1.setText(name);

			// Shows uploaded or confirmed, but an approved order shows the received text instead,
			// with N_BB_NUMBER appended when it is not empty.
			name = Global.getResourceString(title.N_UPLOAD ? R.string.name_upload : R.string.name_confirmed);
			if (title.N_APPROVED) {
				name = Global.getResourceString(R.string.name_received);
				if (!Global.isEmpty(title.N_BB_NUMBER))
					name += title.N_BB_NUMBER;
			}
			dataHolder.documentsBottomText2.setText(name);
			// onClick reads this tag directly; onClickItem reads it through the row's third child.
			dataHolder.documentsOptionButton.setTag(position);
			return convertView;
		}
	}

	/**
	 * Opens PDFRender on API 21 or later and PDFViewer below that, passing the order under the
	 * "document" extra.
	 */
	private class onClickPDFView implements ListDialog.OnSecondButtonListener {

		@Override
		public void onSecondButton() {
			Tables.T_ORDER_TITLE title = documentsArray.get(currentPosition);
			Intent intent = new Intent(ClientOrdersView.this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? PDFRender.class : PDFViewer.class);
			intent.putExtra("document", DataBaseHelper.getInstance().classToBungle(title));
			ClientOrdersView.this.startActivity(intent);
		}
	}

	/**
	 * Looks up the client by the order's N_CLIENTID and gets one address through the single-result
	 * get_ADRESSES overload. It then opens OrderView without the address-count and testPROVIDERS
	 * checks that the menu path makes.
	 */
	private class OnFastViewClickOpen implements ListDialog.OnOkListener {
		@Override
		public void onOk() {
			Tables.T_ORDER_TITLE title = documentsArray.get(currentPosition);
			Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(title.N_CLIENTID);
			Tables.O_ADDRESS addres = DataBaseHelper.getInstance().get_ADRESSES(title.N_CLIENTID);
			Intent intent = new Intent();
			intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(addres));
			intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
			intent.setClass(ClientOrdersView.this, OrderView.class);
			intent.putExtra("orderTitle", DataBaseHelper.getInstance().classToBungle(title));
			ClientOrdersView.this.startActivity(intent);
		}
	}
}
