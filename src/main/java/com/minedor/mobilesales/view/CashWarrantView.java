/*
 * An Android activity for entering or viewing a cash warrant: a sum typed on an on-screen keypad
 * that can also do simple arithmetic, tied to a contract and optionally to a debt chosen from two
 * spinners. onCreate rebuilds the debt, existing warrant, client and task from intent bundles,
 * fills both spinners through DataBaseHelper, preselects entries and the starting sum, and creates
 * a new warrant record when none was passed in. Every keypad button goes to onClickNumber, which
 * edits numberString and hands operator keys to processNumber. On save it fills the warrant fields
 * and runs SaveCashOrder, which adds location and timing off the UI thread, stores the record and
 * closes the screen.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.NetwokLocationHelper;
import com.minedor.utils.PopupWait;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

@SuppressWarnings({"unchecked","ConstantConditions","rawtypes"})
public class CashWarrantView extends Activity{
	// Shows the current sum; onClickNumber reads it back into numberString before handling each
	// key, so the two stay in step.
	private TextView numberText;
	private String numberString = "";
	// Operator labels loaded from resources in onCreate; a key whose tag is in this list is
	// treated as an operator, not as a digit.
	private final ArrayList<String> calc = new ArrayList<>();
	// First operand of a pending operation; 0 means nothing is stored, so processNumber cannot
	// tell a stored zero from no operand.
	private float storeNumber;
	private String lastOperation;
	// When true, the next digit key replaces the displayed value instead of appending to it.
	private boolean rewrite;
	private Button buttonOk;
	private Spinner contractSpinner;
	private Tables.O_TASK task;
    private ArrayList<Tables.T_CONTRACT> contractArray;
	private String parentId;
    private TextView commentView;
	private NetwokLocationHelper mNetworkLocationHelper;
    private long openDate;
    private Tables.T_CASH_WARRANTS cashOrder;
    // Set for an uploaded or approved warrant, or one with a check number while
    // control_check_print is on; it blocks all keypad input.
    private boolean onlyView;
	private Spinner debtsSpinner;
	private ArrayList<Tables.O_DEBTS_SPINNER> debtsArray;
	private Tables.T_DEBTS debts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cash_warrant_view);

		// Each object is rebuilt from its own bundle extra and may be null; the null checks below
		// pick the mode: an existing warrant, a payment against a debt, or a new warrant for a
		// client.
		debts = (Tables.T_DEBTS)DataBaseHelper.getInstance().bungleToClass(Tables.T_DEBTS.class,getIntent().getExtras().getBundle("T_DEBTS"));
		if(debts!=null){
		    // Only the debt passed in is made positive here; a stored debt found at the lookup
		    // below replaces this object unchanged.
		    debts.N_SUM = Math.abs(debts.N_SUM);
		}
		cashOrder = (Tables.T_CASH_WARRANTS)DataBaseHelper.getInstance().bungleToClass(Tables.T_CASH_WARRANTS.class,getIntent().getExtras().getBundle("T_CASH_ORDERS"));
		Tables.O_CLIENT parent =(Tables.O_CLIENT)DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class,getIntent().getExtras().getBundle("parent"));

        task =(Tables.O_TASK)DataBaseHelper.getInstance().bungleToClass(Tables.O_TASK.class,getIntent().getExtras().getBundle("task"));

        buttonOk = (Button)findViewById(R.id.button_ok);
        commentView = (TextView)findViewById(R.id.comment);
        TextView clientName = (TextView)findViewById(R.id.client_name);

        if (parent!=null){
            ((TextView)findViewById(R.id.client_name)).setText(parent.N_NAME);
		}else {
		    clientName.setVisibility(View.GONE);
        }

        calc.add(getResources().getString(R.string.num_plus));
        calc.add(getResources().getString(R.string.num_minus));
        calc.add(getResources().getString(R.string.num_multy));
        calc.add(getResources().getString(R.string.num_devide));

        // parentId comes from the existing warrant, else the debt, else the client, and selects
        // which contracts and debts the spinners load.
        if (cashOrder !=null){
        	parentId = cashOrder.N_PARENTID;
            if (cashOrder.N_UPLOAD || cashOrder.N_APPROVED) {
                onlyView = true;
            }
            else if (Global.preferences.getBoolean("control_check_print", false)&&!Global.isEmpty(cashOrder.N_CHECK_NUMBER)) {
                onlyView = true;
            }
        }else {
        	if (debts!=null){
        	    parentId = debts.N_PARENTID;
            }else {
                parentId = parent.N_PARENTID;
            }
        }

        numberText = (TextView)findViewById(R.id.cash_order_view_number);
        contractSpinner = (Spinner)findViewById(R.id.contract_spinner);

        contractArray  = new ArrayList<>();
		DataBaseHelper.getInstance().get_CONTRACT(parentId,contractArray);
		ItemSpinnerAdapter pca = new ItemSpinnerAdapter(this,contractArray);
		contractSpinner.setAdapter(pca);

        debtsArray  = new ArrayList<>();

        DataBaseHelper.getInstance().get_DEBTS_FOR_SPINNER_WARRANT(debtsArray,parentId);
        final ItemSpinnerAdapter dsa = new ItemSpinnerAdapter(this,debtsArray);
        debtsSpinner = (Spinner)findViewById(R.id.debts_spinner);
        debtsSpinner.setAdapter(dsa);

        if(debts!=null) {

            // Missing ids get fallbacks: N_BASE_ID takes N_NUMBER and N_FORMID takes "2"; N_FORMID
            // is later matched against contracts.
            if (debts.N_BASE_ID==null){
                debts.N_BASE_ID = debts.N_NUMBER;
            }

            if (debts.N_FORMID == null){
                debts.N_FORMID = "2";
            }

            // The stored record for this base id is preferred; if none is found, the passed-in
            // debt is kept.
            Tables.T_DEBTS foundDebt = DataBaseHelper.getInstance().get_DEBT_FOR_NUMBER(debts.N_BASE_ID);
            if (foundDebt != null) {
                debts = foundDebt;
            }

            // The spinner entry is matched on either the debt number or its base id; with no
            // match, an entry built from the purchase title is inserted at the top of the list.
            boolean seted = false;
            for (Tables.O_DEBTS_SPINNER ds : debtsArray) {
                if (TextUtils.equals(ds.N_ID, debts.N_NUMBER) || TextUtils.equals(ds.N_ID, debts.N_BASE_ID)) {
                    debtsSpinner.setSelection(debtsArray.indexOf(ds));
                    seted = true;
                    break;
                }
            }
            if (!seted) {
                Tables.T_PURCHASE_TITLE purchase = DataBaseHelper.getInstance().get_PURCHASE_TITLE(debts.N_BASE_ID);
                if (purchase != null) {
                    Tables.O_DEBTS_SPINNER ds = new Tables.O_DEBTS_SPINNER();
                    ds.N_BASE_ID = debts.N_BASE_ID;
                    // The label uses N_BB_NUMBER, or the "new" string when that number is empty.
                    ds.N_ID = Global.isEmpty(purchase.N_BB_NUMBER) ? getString(R.string.text_new) : purchase.N_BB_NUMBER;
                    ds.N_NAME = getString(R.string.order_name) + " №" + ds.N_ID;
                    debtsArray.add(0, ds);
                    dsa.notifyDataSetChanged();
                }
            }
        }
        // The listener is added through post, so it is registered only when the decor view runs
        // its queue, after onCreate has returned.
        getWindow().getDecorView().post(() -> debtsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The debt is reloaded by the chosen entry's N_ID, and the contract spinner
                // follows the contract of that debt's order title.
                debts = DataBaseHelper.getInstance().get_DEBT_FOR_NUMBER(debtsArray.get(position).N_ID);
                if (debts!=null){
                    // A typed amount is kept: only when the display parses to 0 (for example "0"
                    // or unparsable text) is it replaced by the negated debt sum.
                    if (getFloat(numberString)==0) {
                        numberString = Global.sumFormat(-debts.N_SUM);
                        numberText.setText(numberString);
                    }
                }

                if (debts!=null&&!Global.isEmpty(debts.N_BASE_ID)){
                    Tables.T_ORDER_TITLE title = DataBaseHelper.getInstance().get_ORDER_TITLE(debts.N_BASE_ID);
                    if (title!=null) {
                        for (Tables.T_CONTRACT contract : contractArray) {
                            if (contract.N_ID.equals(title.N_CONTRACTID)) {
                                contractSpinner.setSelection(contractArray.indexOf(contract));
                                break;
                            }
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));

        // New warrant: contract from the debt's order title, then the first contract with the
        // debt's N_FORMID, then the first contract in the list. Existing warrant: its
        // N_CONTRACTID, then its N_FORMID.
        Tables.T_CONTRACT contract=null;

        if (cashOrder ==null){
        	if (debts!=null){

        	    if (!Global.isEmpty(debts.N_BASE_ID)){

                    Tables.T_ORDER_TITLE title = DataBaseHelper.getInstance().get_ORDER_TITLE(debts.N_BASE_ID);
                    if (title!=null&&!Global.isEmpty(title.N_CONTRACTID)){
                        contract = getContract(title.N_CONTRACTID);
                    }
                }


        	    if (contract==null) {
                    for (Tables.T_CONTRACT cont : contractArray) {
                        if (cont.N_FORMID.equals(debts.N_FORMID)) {
                            contract = cont;
                            break;
                        }
                    }
                }
        	}
            if(contract==null){
                if(contractArray.size()>0){
                    contract=contractArray.get(0);
                }
            }

            if (debts!=null){
                numberString = Global.sumFormat(-debts.N_SUM);
            }else {
                numberString="0";
            }
        }else {
            contract = getContract(cashOrder.N_CONTRACTID);
            if(contract==null){
                for(Tables.T_CONTRACT cont:contractArray){
                    if(cont.N_FORMID.equals(cashOrder.N_FORMID)){
                        contract = cont;
                        break;
                    }
                }
            }
            numberString = Global.sumFormat(cashOrder.N_SUM);
        }

        // The chosen contract is located in the adapter list by N_ID to get its position.
        if (contract!=null) {
            for (Tables.T_CONTRACT cont : contractArray) {

                if (contract.N_ID.equals(cont.N_ID)) {
                    contractSpinner.setSelection(contractArray.indexOf(cont));
                    break;
                }
            }
        }

        // A prefilled sum sets rewrite, so the first digit typed replaces it instead of appending.
        if(numberString.length()>0){
        	rewrite = true;
        }

        numberText.setText(numberString);
        if (cashOrder ==null) {
            // A new record gets a random UUID id, the current time as both date and creation date,
            // and a message number. Only new warrants create the network location helper.
            cashOrder = new Tables.T_CASH_WARRANTS();
            cashOrder.N_ID = UUID.randomUUID().toString();
            cashOrder.N_DATE = System.currentTimeMillis();
            cashOrder.N_CREATE_DATE = System.currentTimeMillis();
            cashOrder.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
            mNetworkLocationHelper = new NetwokLocationHelper(getApplicationContext());
        }else {
            if (!Global.isEmpty(cashOrder.N_COMMENT)){
                commentView.setText(cashOrder.N_COMMENT);
            }
            // When editing a warrant that has a base id but no debt, its order title is added at
            // the top of the debt spinner.
            if (debts==null&&cashOrder.N_BASE_ID!=null){
                Tables.T_ORDER_TITLE title = DataBaseHelper.getInstance().get_ORDER_TITLE(cashOrder.N_BASE_ID);
                if (title != null) {
                    Tables.O_DEBTS_SPINNER ds = new Tables.O_DEBTS_SPINNER();
                    ds.N_BASE_ID = cashOrder.N_BASE_ID;
                    ds.N_ID = Global.isEmpty(title.N_BB_NUMBER) ? getString(R.string.text_new) : title.N_BB_NUMBER;
                    ds.N_NAME = getString(R.string.order_name) + " №" + ds.N_ID;
                    debtsArray.add(0, ds);
                    dsa.notifyDataSetChanged();
                }
            }
        }

        Button documentDate = (Button)findViewById(R.id.document_date);
        documentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cashOrder.N_DATE));
        // The date button stays enabled only when the change_the_document_date preference is set.
        if (!Global.preferences.getBoolean("change_the_document_date",false)){
            documentDate.setEnabled(false);
        }

        // Saving adds the time elapsed since this point to N_PERIOD.
        openDate =System.currentTimeMillis();

    }

    @Override
    protected void onDestroy() {
        // Location updates are stopped here as well as after saving, because the screen can close
        // without a save.
        if (mNetworkLocationHelper != null)
            mNetworkLocationHelper.removeUpdates();
        super.onDestroy();
    }

	@SuppressWarnings("deprecation")
    public void onClickSetDate(View view) {				
		// The picker opens on the warrant's date. The chosen day is joined with the current time
		// of day; picking 5 March at 14:30:10 stores 5 March 14:30:10 in local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(cashOrder.N_DATE);
		ModernDatePickerDialog dpd = new ModernDatePickerDialog( this,
                (view1, year, monthOfYear, dayOfMonth) -> {
                    Calendar c = Calendar.getInstance();
                    Calendar mCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
                    cashOrder.N_DATE = mCalendar.getTimeInMillis();
                    ((Button)findViewById(R.id.document_date)).setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cashOrder.N_DATE));
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		dpd.show();
	}

    // Linear search of the loaded contracts by N_ID; returns null when none matches, including for
    // a null id.
    private Tables.T_CONTRACT getContract(String id) {
        for(Tables.T_CONTRACT contract:contractArray){
            if (contract.N_ID.equals(id)){
                return contract;
            }
        }
        return null;
    }

    // Any parse failure gives 0, so bad text acts as a zero operand and as an empty sum in the
    // debt listener.
    private float getFloat(String string){
		float number;
		   try{number = Float.parseFloat(string);}catch (Exception e){number=0;}
	 return number;
	}

	// Works in two phases. The first call, with no stored operand, stores the display and relabels
	// OK as "="; a later call combines the stored value with the display. Example: 12, "+", 3, "="
	// stores 12, then shows 15.
	private void processNumber() {

		if (lastOperation==null){
			return;
		}

		// A first operand of 0 stays "not stored", so the next call stores again instead of
		// calculating.
		if(storeNumber==0){
			storeNumber = Global.parseFloat(numberString);
			buttonOk.setText("=");
			rewrite = true;
		}else {
			float result=0;
			if(lastOperation.equals(getResources().getString(R.string.num_plus))){
				result = storeNumber+ getFloat(numberString);
			}
			if(lastOperation.equals(getResources().getString(R.string.num_minus))){
				result = storeNumber - getFloat(numberString);
			}
			if(lastOperation.equals(getResources().getString(R.string.num_multy))){
				result = storeNumber * getFloat(numberString);
			}
			if(lastOperation.equals(getResources().getString(R.string.num_devide))){
				float d = getFloat(numberString);
				// Division by zero leaves the result at 0.
				if (d!=0) {
					result = storeNumber / d;
				}
			}
			result = (float)Global.round(result,2);
			// Results are rounded to 2 places, and whole values drop the decimal part: 7/2 shows
			// "3.5", 6/2 shows "3".
			if (result==(int)result){
				numberString = ((int)result)+"";
			}else {
				numberString = result+"";
			}
			numberText.setText(numberString);
			rewrite =true;
		}
	}

	@SuppressLint("SetTextI18n")
    public void onClickNumber(View view){
		if (onlyView){
            Global.showToast(R.string.toast_is_only_view);
            return;
        }

		String number = view.getTag().toString();
        numberString = numberText.getText().toString();
		if (calc.contains(number)){
			// Switching to a different operator drops the stored operand, so the next
			// processNumber stores the display instead of combining.
			if (lastOperation!=null&&!lastOperation.equals(number)){
				storeNumber=0;
			}
			lastOperation = number;

			processNumber();
			return;
		}

		// With rewrite set, any key except ".", "<" or save clears the value before appending.
		if (!(number.equals(".")||number.equals("<"))&&rewrite&&!number.equals(Global.getResourceString(R.string.num_save))){
			numberString ="";
		}


		// Only the display is set to "0."; numberString catches up when the next key reads it
		// back.
		if (number.equals(".")&&numberString.equals("0")){
			numberText.setText("0.");
			rewrite = false;
			return;
		}

		// Backspace on "0" closes the screen; otherwise it clears the stored operand and removes
		// one character. An emptied value is shown as "0" by the check below.
		if (number.equals("<")) {
			if (numberString.equals("0")) {
				finish();
			}
			storeNumber =0;
			numberString=numberString.substring(0,numberString.length()-1);
			number ="";
		}else  if(number.equals(Global.getResourceString(R.string.num_save))){
			// Save pressed during a pending operation acts as "=": it computes, resets and
			// restores the OK label without saving.
			if(storeNumber!=0&&!Global.isEmpty(lastOperation)){
				processNumber();
				lastOperation =null;
				storeNumber = 0;
				buttonOk.setText("OK");
				return;
			}

			// The shown value is rounded to 2 places; a zero sum closes the screen without saving.
			float num = Global.parseFloat(numberText.getText().toString());
			num = (float) Global.round(num,2);
			if (num==0){
				finish();
				return;
			}


				final Tables.T_CONTRACT contractt = (Tables.T_CONTRACT) contractSpinner.getSelectedItem();
			if (contractt!=null){
				cashOrder.N_FORMID = contractt.N_FORMID;
				cashOrder.N_CONTRACTID = contractt.N_ID;
			}

			cashOrder.N_PARENTID = parentId;
			// Without a debt, base id, debt type and debt number are all set to "ALL".
			if(debts!=null){
				cashOrder.N_BASE_ID = debts.N_BASE_ID;
				cashOrder.N_DEBT_NUMBER = debts.N_NUMBER;
				cashOrder.N_DEBT_TYPE = debts.N_TYPE;
			}else {
			    cashOrder.N_BASE_ID = "ALL";
				cashOrder.N_DEBT_TYPE = "ALL";
				cashOrder.N_DEBT_NUMBER = "ALL";
			}

            cashOrder.N_SUM = num;
			// The task is marked with this warrant's id before the asynchronous save starts.
			if (task!=null){
                DataBaseHelper.getInstance().set_TASK_EXECUTE(task,1,cashOrder.N_ID);
            }

            Global.executeAsyncTask(new SaveCashOrder(), false);
			return;
		}else if(number.equals(Global.getResourceString(R.string.num_chancel))){
			finish();
			return;
		}else {
			// A leading "0" is dropped, so pressing "5" on "0" gives "5" and not "05".
			if(numberString.equals("0")){
				numberString="";
			}
		}
		if (Global.isEmpty(number)&&Global.isEmpty(numberString)){
			number = "0";
		}

		// A second "." is ignored when the value already has one.
		if (!(number.equals(".")&&numberString.contains("."))){
			numberText.setText(numberString +number);
		}
		rewrite = false;
	}

    @SuppressLint("StaticFieldLeak")
    private class SaveCashOrder extends AsyncTask<Void, Void, Void> {

        private PopupWait pw;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Global.log(R.string.log_start_save_document,false);
            pw = new PopupWait(CashWarrantView.this);
            pw.showFrontOf(getWindow().getDecorView());
            cashOrder.N_COMMENT = commentView.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("SaveCashOrder");
            // The TrackService fix is used when control_of_location is on and the service runs,
            // and only if both coordinates are non-zero. Otherwise the network helper supplies
            // them, and it exists only for new warrants.
            if (Global.preferences.getBoolean("control_of_location",false) && TrackService.serviceRunning){
                if (TrackService.lastLAT!=0&&TrackService.lastLNG!=0){
                cashOrder.N_LAT = TrackService.lastLAT;
                cashOrder.N_LNG = TrackService.lastLNG;
                }
            }else if (mNetworkLocationHelper!=null) {
                cashOrder.N_LAT = mNetworkLocationHelper.getLat();
                cashOrder.N_LNG = mNetworkLocationHelper.getLng();
                mNetworkLocationHelper.removeUpdates();
            }

            // An address is looked up only once there is a latitude and none is stored yet.
            if(cashOrder.N_LAT!=0&&Global.isEmpty(cashOrder.N_GEOADDRESS)){
                cashOrder.N_GEOADDRESS = Global.getAdress(cashOrder.N_LAT,cashOrder.N_LNG);
            }

            if (cashOrder.N_DATE==0)
                cashOrder.N_DATE = System.currentTimeMillis();
            // Time on screen accumulates across edits: 60000 ms already stored plus 90 s on this
            // screen gives 150000.
            cashOrder.N_PERIOD += (System.currentTimeMillis()-openDate);
            cashOrder.N_SAVE_DATE = System.currentTimeMillis();
            DataBaseHelper.getInstance().save_CASH_WARRANT(cashOrder);
            Global.log(R.string.log_end_save_document,"CASH ORDER",false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pw.dismiss();
            finish();
        }
    }

}
