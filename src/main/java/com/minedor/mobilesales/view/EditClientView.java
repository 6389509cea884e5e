/*
 * Android screen for creating a client address or editing an existing one, writing the result
 * through DataBaseHelper. onCreate loads the price, logistic, client type and assortment lists
 * into spinners that show a placeholder label until a value is chosen. If the intent carries
 * extras, the screen switches to edit mode and fills its fields from the bundled address and
 * client. Visit days are kept as a 21-character string, three characters per day, held in the day
 * views' tags. Saving goes onClickButtonSave, then a confirmation, then saveClient. The map picker
 * (request 777) and client picker (request 773) feed back through onActivityResult.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.dialog.SelectAddDialog;
import com.minedor.mobilesales.map.google.ClientSetCoordsViewGoogle;
import com.minedor.mobilesales.map.yandex.ClientSetCoordsViewYandex;
import com.minedor.mobilesales.permission.PermissionHelper;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class EditClientView extends ActivityBack {
	/**
	 * Set only when the activity starts with extras. saveClient then reuses addressItem's id and
	 * sort order and deletes the old address row before inserting.
	 */
	private boolean editMode;
	private EditText nameEditText;
	private Spinner priceSpinner;
	private EditText addressEditText;
	private EditText contactEditText;
	private Spinner logisticSpinner;
	private Spinner clientTypeSpinner;
	private Spinner assortmentSpinner;

	/**
	 * Lookup lists backing the four spinners. Each list's index matches its spinner position,
	 * which setClientInfo relies on when it selects a stored value.
	 */
	private ArrayList<Tables.T_PRICE_NAME> priceArray;
	private ArrayList<Tables.O_LOGISTIC> logisticArray;
	private ArrayList<Tables.O_CLIENTTYPE> clientTypeArray;
	private ArrayList<Tables.T_ASSORTMENT> assortmentArray;

	/**
	 * Filled from the form by isNotInfoFilled and read by saveClient, so isNotInfoFilled must run
	 * before the client is built.
	 */
	private String name;
	private String logistic;
	private String clientType;
	private String assortmentId;

	private String address;
	private String contact;
	private String priceId;
	private String object;

	private EditText objectEditText;

	/**
	 * addressItem receives the coordinates from the map picker. parentItem supplies the parent id
	 * and holds the group name picked in GroupController.
	 */
	private Tables.O_ADDRESS addressItem;
	private Tables.O_CLIENT parentItem;

	private EditText advancedEditText;
	private EditText phoneEditText;
	private EditText mMaxumumDebtEditText;
	private EditText emailEditText;
	/**
	 * Both dialogs are kept so that opening a new one first dismisses the one already showing.
	 */
	private SelectAddDialog mAddDialog;
    private TextView mGroupView;
    private QuestionDialog mDialog;

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView inflates the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_client_view);
		Global.setThemeColor(getWindow().getDecorView());

		((TextView) findViewById(R.id.title)).setText(R.string.header_new_client);

		mGroupView = (TextView) findViewById(R.id.group_view);
        mGroupView.setOnClickListener(new GroupController());

		priceArray = new ArrayList<>();
		DataBaseHelper.getInstance().get_PRICE_NAME(priceArray);

		logisticArray = new ArrayList<>();
		DataBaseHelper.getInstance().get_LOGISTIC(logisticArray);

		// An empty table still gets one "EMPTY" entry, so the spinner always has something to show
		// and to save.
		if (logisticArray.size() == 0)
			logisticArray.add(new Tables.O_LOGISTIC("EMPTY", Global.getResourceString(R.string.text_empty)));

		clientTypeArray = new ArrayList<>();
		DataBaseHelper.getInstance().get_CLIENTTYPE(clientTypeArray);

		if (clientTypeArray.size() == 0)
			clientTypeArray.add(new Tables.O_CLIENTTYPE("EMPTY", Global.getResourceString(R.string.text_empty)));

		assortmentArray = new ArrayList<>();
		// A synthetic "all groups" entry whose id is the literal string "NULL". It is inserted at
		// index 0 after the database load, so it always comes first and its "NULL" id is what gets
		// saved if it is chosen.
		Tables.T_ASSORTMENT assortmentManName = new Tables.T_ASSORTMENT();
		assortmentManName.N_ID = "NULL";
		assortmentManName.N_NAME = Global.getResourceString(R.string.node_name_all_group);

		DataBaseHelper.getInstance().get_ASSORTMENT(assortmentArray);

		assortmentArray.add(0, assortmentManName);

		priceSpinner = (Spinner) findViewById(R.id.spinner_price);
		logisticSpinner = (Spinner) findViewById(R.id.spinner_logistic);
		clientTypeSpinner = (Spinner) findViewById(R.id.spinner_kategory);
		assortmentSpinner = (Spinner) findViewById(R.id.spinner_assortment);

		nameEditText = (EditText) findViewById(R.id.text_name);
		emailEditText = (EditText) findViewById(R.id.text_email);
		phoneEditText = (EditText) findViewById(R.id.text_phone);
		advancedEditText = (EditText) findViewById(R.id.text_advanced);
		mMaxumumDebtEditText = (EditText) findViewById(R.id.text_maxumum_debt);

		ImageButton changeButton = (ImageButton) findViewById(R.id.change_client_button);

		addressEditText = (EditText) findViewById(R.id.text_address);
		objectEditText = (EditText) findViewById(R.id.text_object);
		contactEditText = (EditText) findViewById(R.id.text_contact);

		// Each adapter starts in placeholder mode: the closed spinner shows the label passed last,
		// and getItem returns "" until setFake(false) or the first opening of the dropdown.
		priceSpinner.setAdapter(new ItemSpinnerAdapter(this, android.R.layout.simple_dropdown_item_1line, priceArray, Tables.T_PRICE_NAME.class,
				Global.getResourceString(R.string.text_price_type)));
		logisticSpinner.setAdapter(new ItemSpinnerAdapter(this, android.R.layout.simple_dropdown_item_1line, logisticArray, Tables.O_LOGISTIC.class,
				Global.getResourceString(R.string.text_logistic_type)));
		clientTypeSpinner.setAdapter(new ItemSpinnerAdapter(this, android.R.layout.simple_dropdown_item_1line, clientTypeArray, Tables.O_CLIENTTYPE.class,
				Global.getResourceString(R.string.text_client_type)));
		assortmentSpinner.setAdapter(new ItemSpinnerAdapter(this, android.R.layout.simple_dropdown_item_1line, assortmentArray, Tables.T_ASSORTMENT.class,
				Global.getResourceString(R.string.node_name_all_group)));

		Bundle extras = getIntent().getExtras();

		// The mere presence of extras means edit mode. The "address" and "client" bundles are
		// turned back into table objects before the fields are filled.
		if (extras != null) {
			addressItem = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, extras.getBundle("address"));
			parentItem = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, extras.getBundle("client"));
			editMode = true;
			setClientInfo();
			changeButton.setVisibility(View.GONE);

			// With this preference, text fields are locked only when they already hold a value, so
			// blank ones can still be filled. Max debt, the spinners and the group view are always
			// locked. The day checkboxes are locked only when the address has a days string.
			if (Global.preferences.getBoolean("disable_edit_client", false)) {
				if (!Global.isEmpty(nameEditText.getText().toString())) {
					nameEditText.setEnabled(false);
				}

				if (!Global.isEmpty(addressEditText.getText().toString())) {
					addressEditText.setEnabled(false);
					findViewById(R.id.geo_button).setVisibility(View.GONE);
				}

				if (!Global.isEmpty(objectEditText.getText().toString())) {
					objectEditText.setEnabled(false);
				}

				if (!Global.isEmpty(contactEditText.getText().toString())) {
					contactEditText.setEnabled(false);
				}

				if (!Global.isEmpty(emailEditText.getText().toString())) {
					emailEditText.setEnabled(false);
				}

				if (!Global.isEmpty(phoneEditText.getText().toString())) {
					phoneEditText.setEnabled(false);
				}

				if (!Global.isEmpty(advancedEditText.getText().toString())) {
					advancedEditText.setEnabled(false);
				}

				mMaxumumDebtEditText.setEnabled(false);

				priceSpinner.setEnabled(false);
				logisticSpinner.setEnabled(false);
				clientTypeSpinner.setEnabled(false);
                mGroupView.setEnabled(false);
				assortmentSpinner.setEnabled(false);

				if (!Global.isEmpty(addressItem.N_DAYS_OF_WEEK)) {
					findViewById(R.id.check_mo).setEnabled(false);
					findViewById(R.id.check_tu).setEnabled(false);
					findViewById(R.id.check_we).setEnabled(false);
					findViewById(R.id.check_th).setEnabled(false);
					findViewById(R.id.check_fr).setEnabled(false);
					findViewById(R.id.check_sa).setEnabled(false);
					findViewById(R.id.check_su).setEnabled(false);
				}
			}
		} else {
			addressItem = new Tables.O_ADDRESS();
			parentItem = new Tables.O_CLIENT();
			// Twenty-one zeros means all seven three-character day slots are off.
			addressItem.N_DAYS_OF_WEEK = "000000000000000000000";
		}

		// Runs in both modes, so every day view gets a tag even for a new client.
		processDayOnWeek(addressItem.N_DAYS_OF_WEEK);
	}

	/**
	 * Splits the string into seven three-character slots in Monday-to-Sunday view order, and
	 * stores each slot as its view's tag so getDayOfWeek can rebuild the exact code. A slot counts
	 * as on unless it is "000". For example, "001000000000000000000" checks only Monday, with tag
	 * "001". A null string or one shorter than 21 falls back to all off, and characters past the
	 * 21st are ignored.
	 */
	private void processDayOnWeek(String N_DAYS_OF_WEEK) {
		if (N_DAYS_OF_WEEK == null || N_DAYS_OF_WEEK.length() < 21)
			N_DAYS_OF_WEEK = "000000000000000000000";

		final int days_id_view[] = new int[] { R.id.check_mo, R.id.check_tu, R.id.check_we, R.id.check_th, R.id.check_fr, R.id.check_sa, R.id.check_su };

		for (int day_id = 0; day_id < 21; day_id += 3) {
			String day = N_DAYS_OF_WEEK.substring(day_id, day_id + 3);
			boolean isOn = !day.equals("000");

			ImageView iv = (ImageView) findViewById(days_id_view[day_id / 3]);

			iv.setImageResource(isOn ? R.drawable.ic_checked : R.drawable.ic_unchecked);
			iv.setTag(day);
		}
	}

	/**
	 * Concatenates the seven tags in view order. A view with no tag contributes "000", so the
	 * result is always 21 characters.
	 */
	private String getDayOfWeek() {
		final int days_id_view[] = new int[] { R.id.check_mo, R.id.check_tu, R.id.check_we, R.id.check_th, R.id.check_fr, R.id.check_sa, R.id.check_su };

		StringBuilder sb = new StringBuilder();

		for (int id_view : days_id_view) {
			ImageView iv = (ImageView) findViewById(id_view);
			String day = (String) iv.getTag();
			if (day == null)
				day = "000";

			sb.append(day);
		}

		return sb.toString();
	}

	// адрес по шиороте и долготе
	@SuppressLint("StaticFieldLeak") private void setAddressGeocode(final double lat, final double lng) {
		PermissionHelper.checkLocationPermission(this, new PermissionHelper.Callback() {
			@Override
			public void completion(int result) {
				if (result == 0) {
					new AsyncTask<Void, Void, String>() {

						// The wait popup is shown by posting to the decor view and is dismissed in
						// onPostExecute whether or not an address came back.
						private final PopupWait pw = new PopupWait(View.inflate(EditClientView.this, R.layout.pw_wait_window, null));

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							final View decorView = getWindow().getDecorView();
							decorView.post(() -> pw.showFrontOf(decorView));
						}

						@Override
						protected String doInBackground(Void... params) {
							Thread.currentThread().setName("GetAddress");
							return Global.getAdress(lat, lng);
						}

						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// A null or empty result leaves both the field and the address member
							// unchanged.
							if (!Global.isEmpty(result)) {
								address = result;
								addressEditText.setText(address);
							}
							pw.dismiss();
						}
					}.execute();
				} else {
					Global.showToast(R.string.requires_permission);
				}
			}
		});
	}

	/**
	 * Map id 0 opens the Yandex picker and 1 the Google picker. The current client and address go
	 * along as bundles, and the chosen coordinates come back under request 777.
	 */
	public void onClickGetAddressGeo(View v) {
		Intent intent = null;
		switch (Global.getUsesMapId()) {
			case 0:
				intent = new Intent(this, ClientSetCoordsViewYandex.class);
				break;
			case 1:
				intent = new Intent(this, ClientSetCoordsViewGoogle.class);
				break;
		}

		Bundle bundle = new Bundle();
		bundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(parentItem));
		bundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(addressItem));

		intent.putExtras(bundle);
		startActivityForResult(intent, 777);
	}

	/**
	 * Copies the form into the members and returns true when name, address or price id is empty. A
	 * spinner still in placeholder mode yields "" from getSelectedItem, so the instanceof test
	 * fails and the member keeps its previous value. For a new client whose price was never
	 * picked, priceId stays null and the check fails.
	 */
	private boolean isNotInfoFilled() {
		name = nameEditText.getText().toString();
		address = addressEditText.getText().toString();
		contact = contactEditText.getText().toString();
		object = objectEditText.getText().toString();

		if (logisticSpinner.getSelectedItem() instanceof Tables.O_LOGISTIC)
			logistic = ((Tables.O_LOGISTIC) logisticSpinner.getSelectedItem()).N_NAME;

		if (clientTypeSpinner.getSelectedItem() instanceof Tables.O_CLIENTTYPE)
			clientType = ((Tables.O_CLIENTTYPE) clientTypeSpinner.getSelectedItem()).N_NAME;

		if (priceSpinner.getSelectedItem() instanceof Tables.T_PRICE_NAME)
			priceId = ((Tables.T_PRICE_NAME) priceSpinner.getSelectedItem()).N_ID;

		if (assortmentSpinner.getSelectedItem() instanceof Tables.T_ASSORTMENT)
			assortmentId = ((Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem()).N_ID;

		return Global.isEmpty(name) || Global.isEmpty(address) || Global.isEmpty(priceId);
	}

	// сохраняем создаваемого клиента
	private void saveClient() {
		// Validated again because this method is reached from a dialog callback and relies on the
		// members that isNotInfoFilled fills.
		if (isNotInfoFilled()) {
			new QuestionDialog(this, R.string.alert_dialog_info_not_filled, null, R.string.yes).show();
			return;
		}

		Tables.T_CLIENT client = new Tables.T_CLIENT();

		// Editing keeps the existing id, day string and sort order. A new client gets a random
		// UUID and is flagged as new.
		if (editMode) {
			client.N_ID = addressItem.N_ID;
			client.N_DAYS_OF_WEEK = addressItem.N_DAYS_OF_WEEK;
			client.N_SORTORDER = addressItem.N_SORTORDER;
		} else {
			client.N_ID = UUID.randomUUID().toString();
			client.N_NEW = true;
			client.N_SORTORDER = "0";

			GregorianCalendar cal = new GregorianCalendar();
			// Calendar numbers Sunday as 1 through Saturday as 7; subtracting one and turning 0
			// into 7 gives Monday 1 through Sunday 7. On a Wednesday, 4 becomes 3, "##3" becomes
			// "001" and the remaining markers become "000", giving "000000001000000000000".
			int number_week_day = cal.get(GregorianCalendar.DAY_OF_WEEK) - 1;
			if (number_week_day == 0)
				number_week_day = 7;

			String DAYS_OF_WEEK = "##1##2##3##4##5##6##7";

			DAYS_OF_WEEK = DAYS_OF_WEEK.replace("##" + number_week_day, "001");

			for (int i = 1; i <= 7; i++) {
				DAYS_OF_WEEK = DAYS_OF_WEEK.replace("##" + i, "000");
			}

			client.N_DAYS_OF_WEEK = DAYS_OF_WEEK;
		}

		// With no parent id, the client becomes its own parent. A default contract with zero
		// delay, form id "2" and a "no number" label is inserted right away under that parent.
		if (Global.isEmpty(parentItem.N_PARENTID)) {
			client.N_PARENTID = client.N_ID;

			Tables.T_CONTRACT contract = new Tables.T_CONTRACT();
			contract.N_DAY_OF_TERMINATION = contract.N_DAY_OF_CONTRACT = System.currentTimeMillis();
			contract.N_DAY_OF_DELAY = 0;
			contract.N_FORM = Global.getResourceString(R.string.node_name_f2);
			contract.N_FORMID = "2";
			contract.N_ID = UUID.randomUUID().toString();
			contract.N_PARENTID = client.N_PARENTID;
			contract.N_NUMBER = Global.getResourceString(R.string.text_no_number);
			contract.N_CHANGED = true;

			DataBaseHelper.getInstance().insertValues(contract);
		} else {
			client.N_PARENTID = parentItem.N_PARENTID;
		}

		client.N_CLIENTTYPEID = clientType;
		client.N_ADDRESS = address;
		client.N_CONTACT = contact;
		client.N_LOGISTICID = logistic;
		client.N_DEFAULT_PRICEID = priceId;
		client.N_DEFAULT_ASSORTMENT = assortmentId;
		client.N_NAME = name;
		client.N_OBJECT = object;
		client.N_CHANGED = true;
		client.N_LAT = addressItem.N_LAT;
		client.N_LNG = addressItem.N_LNG;
		// The stored day flags come from the checkbox tags, so the visit days the user toggled are
		// what gets saved.
		client.N_DAYS_OF_WEEK = getDayOfWeek();
		client.N_PHONE = phoneEditText.getText().toString();
		client.N_EMAIL = emailEditText.getText().toString();
		client.N_ADVANCED = advancedEditText.getText().toString();
		client.N_GROUP_NAME = parentItem.N_GROUP_NAME;
		// Maximum debt is parsed from free text by Global.parseFloat.
		client.N_MAX_DEBT = Global.parseFloat(mMaxumumDebtEditText.getText().toString());

		// In edit mode the existing address row is deleted by id first, then the client is
		// inserted again with that same id.
		if (editMode)
			DataBaseHelper.getInstance().deleteAddressOnly(addressItem.N_ID);

		DataBaseHelper.getInstance().insertValues(client);

		Intent intent = new Intent();
		// The caller receives the parent id of the saved client, which for a new top-level client
		// is the client's own id.
		intent.putExtra("N_PARENTID", client.N_PARENTID);
		setResult(RESULT_OK, intent);

		finish();
		this.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	/**
	 * The back key goes through the same path as the cancel button, so unsaved input triggers the
	 * same confirmation.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickButtonCancel(null);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

    /**
     * Opens a dialog listing client groups. Picking one stores its name on parentItem, and an
     * entry with a null id clears the group. Deleting asks for confirmation, then removes the
     * group from the dialog list and the database and clears the current group.
     */
    private class GroupController implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Any dialog left open from a previous tap is dismissed so that only one group dialog
            // exists.
            if (mAddDialog != null && mAddDialog.isShowing()) {
                mAddDialog.dismiss();
                mAddDialog = null;
            }


            mAddDialog = new SelectAddDialog(EditClientView.this,
                    DataBaseHelper.getInstance().getClientGroups());
            mAddDialog.setOnItemSelectListener(new SelectAddDialog.OnSelectListener() {
                @Override
                public void onSelect(Tables.O_BASE_INFO_TYPE type) {

                    if (type.N_ID != null) {
                        parentItem.N_GROUP_NAME = type.N_NAME;
                        mGroupView.setText(type.N_NAME);
                    } else {
                        parentItem.N_GROUP_NAME = null;
                        mGroupView.setText(null);
                    }
                }

                @Override
                public void onDelete(final Tables.O_BASE_INFO_TYPE type) {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }

                    // The confirmation callback captures the dialog being shown, so the item is
                    // removed from the list the user is looking at.
                    mDialog = new QuestionDialog(EditClientView.this, R.string.alert_dialog_delete_item, (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mAddDialog.deleteItem(type);
                            DataBaseHelper.getInstance().deleteClientGroup(type.N_NAME);
                            parentItem.N_GROUP_NAME = null;
                            mGroupView.setText(null);
                        }
                    });
                    mDialog.show();
                }
            });
            mAddDialog.show();
        }
    }

	/**
	 * Validates before asking for confirmation; saveClient checks again after the user confirms.
	 */
	public void onClickButtonSave(View v) {
		if (isNotInfoFilled()) {
			new QuestionDialog(this, R.string.alert_dialog_info_not_filled, null, R.string.yes).show();
			return;
		}

		new QuestionDialog(this, R.string.alert_dialog_save_new_client, (dialog, which) -> {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					saveClient();
					break;
				default:
					break;
			}
		}).show();

	}

	public void onClickButtonCancel(View v) {
		// Confirmation is asked only when a name has been typed; an empty name closes the screen
		// at once.
		if (!Global.isEmpty(nameEditText.getText())) {
			new QuestionDialog(this, R.string.alert_dialog_cancel_edit, (dialog, which) -> {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
						break;
					default:
						break;
				}
			}).show();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
		}
	}

	/**
	 * After confirmation, opens RouteView in single-selection mode; the chosen client comes back
	 * under request 773.
	 */
	public void onClickChangeClient(View v) {
		new QuestionDialog(this, R.string.text_select_client, (dialog, which) -> {
			switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(this, RouteView.class);
                intent.putExtra("select_mode", true);
                intent.putExtra("first_only", true);
                startActivityForResult(intent, 773);
                break;
        }
		}).show();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Replaces both items with the picked client's "address" and "parent" bundles and refills
		// the form. Note that the key here is "parent", whereas onCreate reads "client".
		case 773:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				addressItem = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, extras.getBundle("address"));
				parentItem = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, extras.getBundle("parent"));
				setClientInfo();
			}
			break;

		case 777:
			if (resultCode == RESULT_OK) {
				Tables.O_CLIENT_UPDATE client_update = (Tables.O_CLIENT_UPDATE) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT_UPDATE.class,
						data.getExtras());

				// The coordinates are narrowed to float to match the address fields, and the
				// address text is then looked up from the original double values.
				addressItem.N_LAT = (float) client_update.N_LAT;
				addressItem.N_LNG = (float) client_update.N_LNG;

				setAddressGeocode(client_update.N_LAT, client_update.N_LNG);
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does nothing until both items exist. Address and object are filled only in edit mode, so
	 * picking another client for a new entry keeps what was typed there.
	 */
	private void setClientInfo() {
		if (parentItem == null || addressItem == null) return;

		nameEditText.setText(parentItem.N_NAME);
		contactEditText.setText(Global.isEmpty(addressItem.N_CONTACT) ? "" : addressItem.N_CONTACT);
		phoneEditText.setText(Global.isEmpty(addressItem.N_PHONE) ? "" : addressItem.N_PHONE);
		emailEditText.setText(Global.isEmpty(addressItem.N_EMAIL) ? "" : addressItem.N_EMAIL);
		advancedEditText.setText(Global.isEmpty(addressItem.N_ADVANCED) ? "" : addressItem.N_ADVANCED);
		mMaxumumDebtEditText.setText(Global.sumFormat(parentItem.N_MAX_DEBT));

		if (editMode) {
			addressEditText.setText(Global.isEmpty(addressItem.N_ADDRESS) ? "" : addressItem.N_ADDRESS);
			objectEditText.setText(Global.isEmpty(addressItem.N_OBJECT) ? "" : addressItem.N_OBJECT);
		}

		// Logistic and client type are matched by name, which is also what isNotInfoFilled stores
		// for them. The first match turns off the placeholder and selects that row; with no match,
		// the spinner stays in placeholder mode.
		for (int i = 0; i < logisticArray.size(); i++)
			if (logisticArray.get(i).N_NAME.equals(addressItem.N_LOGISTICID)) {
				((ItemSpinnerAdapter) logisticSpinner.getAdapter()).setFake(false);
				logisticSpinner.setSelection(i, true);
				break;
			}

		// Price is matched by id, so this requires every price entry to have a non-null N_ID.
		for (int i = 0; i < priceArray.size(); i++)
			if (priceArray.get(i).N_ID.equals(addressItem.N_DEFAULT_PRICEID)) {
				((ItemSpinnerAdapter) priceSpinner.getAdapter()).setFake(false);
				priceSpinner.setSelection(i, true);
				break;
			}

		for (int i = 0; i < clientTypeArray.size(); i++)
			if (clientTypeArray.get(i).N_NAME.equals(addressItem.N_CLIENTTYPEID)) {
				((ItemSpinnerAdapter) clientTypeSpinner.getAdapter()).setFake(false);
				clientTypeSpinner.setSelection(i, true);
				break;
			}
		
		// TextUtils.equals treats two nulls as equal and does not throw on a null id.
		for (int i = 0; i < assortmentArray.size(); i++)
			if (TextUtils.equals(assortmentArray.get(i).N_ID, addressItem.N_DEFAULT_ASSORTMENT)) {
				((ItemSpinnerAdapter) assortmentSpinner.getAdapter()).setFake(false);
				assortmentSpinner.setSelection(i, true);
				break;
			}

        if (!Global.isEmpty(parentItem.N_GROUP_NAME))
            mGroupView.setText(parentItem.N_GROUP_NAME);
	}

	/**
	 * Spinner adapter with a placeholder mode. While showFake is set, getItem returns "" and the
	 * closed view shows the label. Names and ids are read by reflection from the public N_NAME and
	 * N_ID fields of the given class; a failure is logged and the text is left blank.
	 */
	private class ItemSpinnerAdapter extends ArrayAdapter<Object> {

		private boolean showFake = true;
		private final Class<?> type;
		private final String fake;

		public ItemSpinnerAdapter(Context context, int textViewResourceId, List<?> objects, Class<?> type, String fake) {
			// The caller's list is used directly as the adapter's data, so it is cast to List of
			// Object.
			super(context, textViewResourceId, (List<Object>) objects);
			this.type = type;
			this.fake = fake;
		}

		@Override
		public Object getItem(int position) {
			if (showFake) return "";
			return super.getItem(position);
		}

		public void setFake(boolean value) {
			showFake = value;
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused.
			TextView textView = new TextView(getApplicationContext());

			Object item = super.getItem(position);

			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(18);
			textView.setSingleLine();

			if (showFake)
				textView.setText(fake);
			else {
				try {
					textView.setText((String) type.getField("N_NAME").get(item));
				} catch (Exception e) {
					Global.log(e);
				}
			}
			return textView;
		}

		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Opening the dropdown turns the placeholder off for good. After that, even if the
			// user dismisses it, the current position (index 0 at first) counts as selected.
			if (showFake) {
				showFake = false;
				notifyDataSetChanged();
			}

			LinearLayout linearLayout = new LinearLayout(getApplicationContext());
			TextView textView = new TextView(getApplicationContext());
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(18);

			Object item = super.getItem(position);

			textView.setPadding(5, 10, 0, 10);
			try {
				textView.setText((String) type.getField("N_NAME").get(item));
				// The row's tag holds the entry's N_ID, read the same reflective way as the name.
				textView.setTag(type.getField("N_ID").get(item));
			} catch (Exception e) {
				Global.log(e);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			// The 8dp margin is converted to pixels for the current screen density.
			int margin = (int) Global.dpToPx(8);

			params.setMargins(margin, margin, margin, margin);

			textView.setLayoutParams(params);
			linearLayout.addView(textView);

			return linearLayout;
		}
	}

	/**
	 * After confirmation, the address is marked as removed by id and the screen closes without
	 * setting a result.
	 */
	public void onClickDelete(View v) {

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }

        mDialog = new QuestionDialog(this, R.string.alert_dialog_delete_item, (dialog, which) -> {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					DataBaseHelper.getInstance().markRemoveAddress(addressItem.N_ID);
					finish();
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
					break;
				default:
					break;
			}
		});
        mDialog.show();
	}

	/**
	 * Toggles a day: "000" or no tag becomes "001" and checked, and any other tag becomes "000". A
	 * stored "010" counts as on, but tapping twice turns it into "001" rather than restoring
	 * "010".
	 */
	public void onCheckWeekDay(View v) {
		String tag = (String) v.getTag();
		if (tag == null)
			tag = "000";

		boolean isOn = tag.equals("000");

		ImageView iv = (ImageView) v;
		iv.setImageResource(isOn ? R.drawable.ic_checked : R.drawable.ic_unchecked);
		v.setTag(isOn ? "001" : "000");
	}
}
