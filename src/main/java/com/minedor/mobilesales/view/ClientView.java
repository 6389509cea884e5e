/*
 * Shows a client card whose six tabs are separate activities run inside this one through a
 * LocalActivityManager. The tabs are address, contract, debts, returnable, orders and photos.
 * Every tab activity gets a copy of this activity's extras, which carry the "parent" client
 * bundle. The header shows the client name and debt totals, and each tab switch updates the title
 * and tab colors. Lifecycle calls are forwarded to the manager. New clients get a delete button
 * that removes the client after confirmation.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.ActivityBack;

public class ClientView extends ActivityBack{
	/**
	 * Hosts the embedded tab activities; it must receive dispatchCreate before tabHost.setup and
	 * the pause/resume calls below.
	 */
	private final LocalActivityManager mlam= new LocalActivityManager(this, true);
	private TabHost tabHost;
	private TextView tabName;
	private TextView clientName;
	private Tables.O_CLIENT parent;

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_view);
		((TextView)findViewById(R.id.title)).setText(R.string.header_client);

		
		parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("parent"));
		// Finishes with the reverse slide and returns before any tab is built.
		if(parent==null) {
			ClientView.this.finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			return;
		}		
		tabHost = findViewById(R.id.client_detail_tabhost);
		// The manager has to be created before setup(mlam), because tab content intents are
		// started through it.
		mlam.dispatchCreate(savedInstanceState);
		tabHost.setup(mlam);
		tabName = findViewById(R.id.client_detail_tab_name);
		clientName = findViewById(R.id.client_detal_client_name);
		TextView debts = findViewById(R.id.client_detail_debts);
		TextView debtsOverdue = findViewById(R.id.client_detail_debts_overdue);
		View deleteClientButton = findViewById(R.id.delete_client_button);

		// The delete button is made visible only for clients the database reports as new;
		// otherwise the layout's own visibility stays.
		if (DataBaseHelper.getInstance().isClientNew(parent.N_PARENTID))
			deleteClientButton.setVisibility(View.VISIBLE);
		
		// Every tab follows the same pattern: an image-only indicator and a content intent
		// carrying this activity's extras. That is where ClientPhotosView finds "parent" and
		// ClientReturnableView finds "N_ID".
		TabSpec tab1 = tabHost.newTabSpec("address");
		LinearLayout v = (LinearLayout) View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_tab_address);
		tab1.setIndicator(v);
		Intent intent = new Intent(this, ClientAddressView.class);
		intent.putExtras(getIntent().getExtras());
		tab1.setContent(intent);
		tabHost.addTab(tab1);

		TabSpec tab2 = tabHost.newTabSpec("contract");;
		v=(LinearLayout)View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_tab_contract);
		tab2.setIndicator(v);
		intent = new Intent(this, ClientContractView.class);
		intent.putExtras(getIntent().getExtras());
		tab2.setContent(intent);
		tabHost.addTab(tab2);

		TabSpec tab3 = tabHost.newTabSpec("debts");;
		v=(LinearLayout)View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_tab_debts);
		tab3.setIndicator(v);
		intent = new Intent(this, ClientDebtsView.class);
		intent.putExtras(getIntent().getExtras());
		tab3.setContent(intent);
		tabHost.addTab(tab3);

		// Added before tab4, so the screen order is address, contract, debts, returnable,
		// document, photos; the listener matches these tag strings, not the variable names.
		TabSpec tab6 = tabHost.newTabSpec("returnable");;
		v=(LinearLayout)View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_returntable_black);
		tab6.setIndicator(v);
		intent = new Intent(this, ClientReturnableView.class);
		intent.putExtras(getIntent().getExtras());
		tab6.setContent(intent);
		tabHost.addTab(tab6);

		TabSpec tab4 = tabHost.newTabSpec("document");;
		v=(LinearLayout)View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_tab_order);
		tab4.setIndicator(v);
		intent = new Intent(this, ClientOrdersView.class);
		intent.putExtras(getIntent().getExtras());
		tab4.setContent(intent);
		tabHost.addTab(tab4);

		TabSpec tab5 = tabHost.newTabSpec("photos");;
		v=(LinearLayout)View.inflate(this, R.layout.indicator_tab_view, null);
		v.findViewById(R.id.text_view).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.image_view)).setImageResource(R.drawable.ic_tab_photos);
		tab5.setIndicator(v);
		intent = new Intent(this, ClientPhotosView.class);
		intent.putExtras(getIntent().getExtras());
		tab5.setContent(intent);
		tabHost.addTab(tab5);


		tabHost.setOnTabChangedListener(new OnTabChange());

		Global.setTabColor(tabHost);

		// The address tab is current right after setup, so its title is set here directly.
		tabName.setText(R.string.tab_adresses);
		clientName.setText(parent.N_NAME);
		// A sum of exactly 0 shows the no-debts text and blanks the overdue line. Otherwise both
		// totals are shown with currency formatting.
		if (parent.N_SUM == 0) {
			debts.setText(R.string.name_no_debts);
			debtsOverdue.setText("");
		} else {
			debts.setText(Global.getResourceString(R.string.name_debts) + " " + Global.currency(parent.N_SUM));
			debtsOverdue.setText(Global.getResourceString(R.string.name_overdue) + " " + Global.currency(parent.N_SUM_OVERDUE));
		}
	}
	
	private class OnTabChange implements TabHost.OnTabChangeListener{

		@Override
		public void onTabChanged(String tabId) {
			// Colors are re-applied on each switch so the newly selected tab is highlighted.
			Global.setTabColor(tabHost);
			if(tabId.equals("address")){
				tabName.setText(R.string.tab_adresses);
			}
			if(tabId.equals("contract")){
				tabName.setText(R.string.tab_contract);
			}
			if(tabId.equals("debts")){
				tabName.setText(R.string.tab_debts);
			}
			if(tabId.equals("document")){
				tabName.setText(R.string.tab_document);
			}
			if(tabId.equals("returnable")){
				tabName.setText(R.string.returnable);
			}
			if(tabId.equals("photos")){
				tabName.setText(R.string.tab_photos);
				// Asks for camera permission on entering the photos tab; the result is ignored
				// here, and ClientPhotosView checks again before capturing.
				PermissionHelper.checkCameraPermission(ClientView.this, result -> {});
			}
		}

	}
	@Override
	protected void onPause() {
		// Passes whether this activity is finishing on to the manager along with the pause.
		mlam.dispatchPause(this.isFinishing());
		super.onPause();
	}
	@Override
	protected void onResume(){
		super.onResume();
		mlam.dispatchResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 776 the name is reloaded from the database by parent id and redrawn in
		// the header.
		if(requestCode==776){
			parent.N_NAME=DataBaseHelper.getInstance().get_CLIENT_FOR_PARENT_ID(parent.N_PARENTID).N_NAME;
			clientName.setText(parent.N_NAME);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickDeleteClient(View v){
		// Only the positive button deletes the client, then closes the card with the reverse
		// slide.
		new QuestionDialog(this, R.string.alert_dialog_delete_client, (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				DataBaseHelper.getInstance().deleteClient(parent.N_PARENTID);
				ClientView.this.finish();
				ClientView.this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			}
		}).show();
	}
}
