/*
 * Lists the returnable items of the client whose id arrives in the "N_ID" extra, reloading them
 * into debtsArray on every resume. Tapping a row stores it in tempItem and opens a context menu
 * for it. Choosing the return entry starts ReturnView. It passes the client, its address and a
 * copy flag as extras, and puts a single item built from the row in Global.copyBuffer. onKeyDown
 * returns false for every key.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.util.ArrayList;

@SuppressLint("SimpleDateFormat")
public class ClientReturnableView extends Activity {

    private static final int IDM_OPEN = 101;
 	private static final int IDM_CHANCEL = 103;
	private ArrayList<Tables.O_NOMEN_CLIENT> debtsArray = null;
	private LwAdapter lwAdapter = null;
	private Tables.O_NOMEN_CLIENT tempItem;
	private String mClientID;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fills the shared Global.preferences from the named preferences file when nothing has set
		// it yet, before the rest of setup runs.
		if(Global.preferences==null) {
			SharedPreferences preferences = getSharedPreferences("com.minedor.mobilesales_preferences", MODE_PRIVATE);
			Global.preferences = preferences;
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.client_returnable_view);

		// Extras must be present; only a missing "N_ID" string ends the activity early.
		mClientID = getIntent().getExtras().getString("N_ID");
		if (mClientID == null)  {
			ClientReturnableView.this.finish();
			return;
		}

		ListView mLvdebtsList = findViewById(R.id.debts_list);
		debtsArray = new ArrayList<>();
		lwAdapter = new ClientReturnableView.LwAdapter();
		mLvdebtsList.setAdapter(lwAdapter);
	}

	@Override
	protected void onResume(){
		super.onResume();
		DataBaseHelper.getInstance().get_RETURNABLE(mClientID, debtsArray);
		lwAdapter.notifyDataSetChanged();
	}

	private class LwAdapter extends BaseAdapter {
		private final boolean codeInTitle;

		public LwAdapter() {
			// Read once when the adapter is created, so a changed setting shows only after the
			// activity is created again.
			codeInTitle=Global.isCodeInTitle();
		}

		@Override
		public int getCount() {
			return debtsArray.size();
		}

		@Override
		public Object getItem(int position) {
			return debtsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from hashCode, so two rows may share an id.
			return debtsArray.get(position).hashCode();
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Tables.O_NOMEN_CLIENT returnable = debtsArray.get(position);
			ViewHolder holder;
			View rowView=convertView;
			if (rowView==null){
				holder = new ViewHolder();
				rowView=View.inflate(ClientReturnableView.this, R.layout.client_returnable_view_list_item, null);
				holder.nameView=(TextView)rowView.findViewById(R.id.name_view);
				holder.unitView=(TextView)rowView.findViewById(R.id.unit_view);
				holder.sumView=(TextView)rowView.findViewById(R.id.sum_view);
				holder.numberView=(TextView)rowView.findViewById(R.id.number_view);
				rowView.setTag(holder);
			}
			holder=(ViewHolder)rowView.getTag();

			if(codeInTitle)
				holder.nameView.setText(returnable.N_ID+" "+returnable.N_NOMEN_NAME);
			else
				holder.nameView.setText(returnable.N_NOMEN_NAME);
			holder.unitView.setText(returnable.N_UNIT_NAME);
			holder.sumView.setText(Global.sumFormat(returnable.N_SUM));
			holder.numberView.setText(Global.intFormat(returnable.N_NUMBER));

			// A new listener is attached on each bind so it captures this row's item; the view is
			// registered for a context menu just before opening it.
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tempItem = returnable;
					registerForContextMenu(v);
					openContextMenu(v);
				}
			});
			return rowView;
		}
	}

	private static class ViewHolder{
		public TextView nameView;
		public TextView unitView;
		public TextView numberView;
		public TextView sumView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is only filled after a row tap has set tempItem.
		if (tempItem != null) {
			menu.add(0, IDM_OPEN, 0, Global.getResourceString(R.string.return_name));
			menu.add(0, IDM_CHANCEL, 0, Global.getResourceString(R.string.num_chancel));
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only the open entry has a branch; the cancel entry simply falls through to the default
		// handling.
		if (item.getItemId() == IDM_OPEN) {
			Intent intent = new Intent(ClientReturnableView.this, ReturnView.class);
			Bundle parent = new Bundle();
			Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(mClientID);
			Tables.O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(mClientID);
			parent.putBundle("parent", DataBaseHelper.getInstance().classToBungle(client));
			parent.putBundle("address", DataBaseHelper.getInstance().classToBungle(address));
			parent.putBoolean("copy", true);
			// Global.copyBuffer is replaced with a one-item list before ReturnView starts with
			// "copy" set to true.
			Global.copyBuffer = new ArrayList<>();
			Tables.O_NOMENCLATURE nom = new Tables.O_NOMENCLATURE();
			nom.N_ID = tempItem.N_NOMEN_ID;
			nom.N_NUMBER = tempItem.N_NUMBER;
			// Unit price is sum / count rounded to 2 places, e.g. sum 25.00 over 4 gives 6.25. A
			// count of zero or less skips the division and leaves N_PRICE unset.
			if (nom.N_NUMBER >0) {
				nom.N_PRICE = (float)Global.round(tempItem.N_SUM / tempItem.N_NUMBER,2);
			}
			Global.copyBuffer.add(nom);
			intent.putExtras(parent);
			startActivity(intent);
		}
		return super.onContextItemSelected(item);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
