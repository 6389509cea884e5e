/*
 * Activity for entering or editing a cash payment for a client, tied to one of the client's
 * contracts and optionally to one debt, with a calculator-style keypad for the sum. onCreate turns
 * the intent's bundles into entities, derives the parent id and fills the contract and debt
 * spinners, then picks a starting contract and sum. Each keypad press goes through onClickNumber,
 * which edits the display text or hands arithmetic to processNumber; these share numberString,
 * rewrite, storeNumber and lastOperation. The save key starts SaveCashOrder, which copies the
 * screen state into cashOrder on the UI thread, adds location and timing in the background, writes
 * it to the database and closes the screen.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.O_DEBTS_SPINNER;
import com.minedor.mobilesales.database.Tables.O_TASK;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_CONTRACT;
import com.minedor.mobilesales.database.Tables.T_DEBTS;
import com.minedor.mobilesales.database.Tables.T_ORDER_TITLE;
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

import static com.minedor.mobilesales.Global.getAdress;
import static com.minedor.mobilesales.Global.getResourceString;
import static com.minedor.mobilesales.Global.isEmpty;
import static com.minedor.mobilesales.Global.log;
import static com.minedor.mobilesales.Global.parseFloat;
import static com.minedor.mobilesales.Global.round;
import static com.minedor.mobilesales.Global.sumFormat;

public class CashOrderView extends Activity {
    /**
     * Text of the sum being edited; onClickNumber reloads it from numberText on every press, so
     * the display is the real source.
     */
    private String numberString = "";
    private TextView numberText;
    /**
     * When true, the next digit replaces the displayed value instead of being appended; set
     * whenever a value is prefilled or computed.
     */
    private boolean rewrite;
    /**
     * Set for an existing order that is uploaded or approved, or that has a check number while
     * check-print control is on; every keypad press, save included, then only shows a toast.
     */
    private boolean onlyView;
    /**
     * Label of the pending arithmetic key, matched against calc; null when no operation is
     * pending.
     */
    private String lastOperation;
    /**
     * Left operand of the pending operation; 0 means nothing is stored, so a true 0 operand cannot
     * be told apart from none.
     */
    private float storeNumber;
    private ArrayList<T_CONTRACT> contractArray;

    private String parentId;

    private final ArrayList<String> calc = new ArrayList<>();
    /**
     * Created only for new orders, so edited orders never take a network location fix.
     */
    private NetwokLocationHelper mNetworkLocationHelper;
    private Spinner contractSpinner;
    private Spinner debtsSpinner;

    /**
     * Spinner items in the same order as debtsSpinner positions; the item listener indexes it by
     * position.
     */
    private ArrayList<O_DEBTS_SPINNER> debtsArray;
    private T_DEBTS debts;
    private T_CASH_ORDERS cashOrder;
    private Button buttonOk;
    private TextView commentView;

    /**
     * Time the screen finished building; SaveCashOrder adds the time since then to N_PERIOD.
     */
    private long openDate;

    private O_TASK task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cash_order_view);

        // The code treats each of these four entities as possibly null and branches on which are
        // present.
        debts = (T_DEBTS) DataBaseHelper.getInstance().bungleToClass(T_DEBTS.class, this.getIntent().getExtras().getBundle("T_DEBTS"));
        cashOrder = (T_CASH_ORDERS) DataBaseHelper.getInstance().bungleToClass(T_CASH_ORDERS.class, this.getIntent().getExtras().getBundle("T_CASH_ORDERS"));
        O_CLIENT client = (O_CLIENT) DataBaseHelper.getInstance().bungleToClass(O_CLIENT.class, this.getIntent().getExtras().getBundle("parent"));
        task = (O_TASK) DataBaseHelper.getInstance().bungleToClass(O_TASK.class, this.getIntent().getExtras().getBundle("task"));

        buttonOk = findViewById(R.id.button_ok);
        commentView = findViewById(R.id.comment);

        TextView clientNameView = findViewById(R.id.client_name);

        if (client != null)
            ((TextView) findViewById(R.id.client_name)).setText(client.N_NAME);
        else
            clientNameView.setVisibility(View.GONE);


        // Keypad tags equal to any of these four strings are treated as operators rather than
        // digits.
        calc.add(getResources().getString(R.string.num_plus));
        calc.add(getResources().getString(R.string.num_minus));
        calc.add(getResources().getString(R.string.num_multy));
        calc.add(getResources().getString(R.string.num_devide));


        // The parent id comes from the order, else from the debt, else from the client, so the
        // client must be present when neither of the other two is.
        if (cashOrder != null) {
            parentId = cashOrder.N_PARENTID;
            // && binds tighter than ||, so upload or approval alone locks the order, while the
            // check number only counts when the control_check_print preference is on.
            if (cashOrder.N_UPLOAD || cashOrder.N_APPROVED || Global.preferences.getBoolean("control_check_print", false) && !Global.isEmpty(cashOrder.N_CHECK_NUMBER))
                onlyView = true;
        } else if (debts != null)
            parentId = debts.N_PARENTID;
        else
            parentId = client.N_PARENTID;

        numberText = findViewById(R.id.cash_order_view_number);

        contractSpinner = findViewById(R.id.contract_spinner);
        contractArray = new ArrayList<>();
        DataBaseHelper.getInstance().get_CONTRACT(parentId, contractArray);

        ItemSpinnerAdapter contractAdapter = new ItemSpinnerAdapter(this, contractArray);
        contractSpinner.setAdapter(contractAdapter);

        debtsArray = new ArrayList<>();
        DataBaseHelper.getInstance().get_DEBTS_FOR_SPINNER(debtsArray, parentId);
        ItemSpinnerAdapter debtsAdapter = new ItemSpinnerAdapter(this, debtsArray);
        debtsSpinner = findViewById(R.id.debts_spinner);
        debtsSpinner.setAdapter(debtsAdapter);

        // A missing base id falls back to the debt number and a missing form id to "2"; both are
        // written into the debt and later copied onto the cash order at save.
        if (debts != null) {
            boolean add = true;

            if (debts.N_BASE_ID == null) debts.N_BASE_ID = debts.N_NUMBER;
            if (debts.N_FORMID == null) debts.N_FORMID = "2";

            // The debt matches a spinner entry by either its number or its base id; the first
            // match is selected.
            for (O_DEBTS_SPINNER orderTitle : debtsArray)
                if (TextUtils.equals(orderTitle.N_ID, debts.N_NUMBER) || TextUtils.equals(orderTitle.N_ID, debts.N_BASE_ID)) {
                    debtsSpinner.setSelection(debtsArray.indexOf(orderTitle));
                    add = false;
                    break;
                }

            // With no matching entry, one is built from the debt's order title and inserted at
            // position 0, labelled with the order's BB number or the "new" text when that is
            // empty.
            if (add) {
                T_ORDER_TITLE orderTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(debts.N_BASE_ID);
                if (orderTitle != null) {

                    O_DEBTS_SPINNER item = new O_DEBTS_SPINNER();
                    item.N_BASE_ID = debts.N_BASE_ID;
                    item.N_ID = Global.isEmpty(orderTitle.N_BB_NUMBER) ? getString(R.string.text_new) : orderTitle.N_BB_NUMBER;
                    item.N_NAME = getString(R.string.order_name) + " №" + item.N_ID;

                    debtsArray.add(0, item);
                    debtsAdapter.notifyDataSetChanged();
                }
            }
        }


        // The listener is posted to the decor view, so it is attached only after onCreate has
        // finished its own setSelection calls.
        getWindow().getDecorView().post(() -> debtsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item's N_ID is looked up as a debt number; if that yields null,
                // debts becomes null and the save records "ALL" for base, number and type.
                debts = DataBaseHelper.getInstance().get_DEBT_FOR_NUMBER(debtsArray.get(position).N_ID);
                if (debts != null) {
                    // The debt's sum is filled in only when the current text parses to 0 or not at
                    // all, so a sum already typed is kept.
                    if (getFloat(numberString) == 0) {
                        numberString = sumFormat(debts.N_SUM);
                        numberText.setText(numberString);
                    }
                }

                // The contract of the debt's base order is then selected, if it is in
                // contractArray.
                if (debts != null && !isEmpty(debts.N_BASE_ID)) {
                    T_ORDER_TITLE orderTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(debts.N_BASE_ID);
                    if (orderTitle != null)
                        for (T_CONTRACT contract : contractArray)
                            if (contract.N_ID.equals(orderTitle.N_CONTRACTID)) {
                                contractSpinner.setSelection(contractArray.indexOf(contract));
                                break;
                            }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }));

        T_CONTRACT c = null;

        // A new order takes its contract from the debt's order title, else the first contract
        // whose form id matches the debt, else the first contract; an existing order uses its own
        // contract id, else the first form-id match.
        if (cashOrder == null) {
            if (debts != null) {
                if (!Global.isEmpty(debts.N_BASE_ID)) {
                    T_ORDER_TITLE orderTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(debts.N_BASE_ID);

                    if (orderTitle != null && !Global.isEmpty(orderTitle.N_CONTRACTID))
                        c = getContract(orderTitle.N_CONTRACTID);
                }

                if (c == null)
                    for (T_CONTRACT contract : contractArray)
                        if (contract.N_FORMID.equals(debts.N_FORMID)) {
                            c = contract;
                            break;
                        }
            }


            // For example, with no debt and contracts [A, B], contract A is preselected and the
            // sum starts at "0".
            if (c == null && contractArray.size() > 0) c = contractArray.get(0);

            numberString = debts != null ? sumFormat(debts.N_SUM) : "0";
        } else {
            c = getContract(cashOrder.N_CONTRACTID);
            if (c == null)
                for (T_CONTRACT contract : contractArray)
                    if (contract.N_FORMID.equals(cashOrder.N_FORMID)) {
                        c = contract;
                        break;
                    }
            numberString = sumFormat(cashOrder.N_SUM);
        }

        if (c != null)
            for (T_CONTRACT contract : contractArray)
                if (c.N_ID.equals(contract.N_ID)) {
                    contractSpinner.setSelection(contractArray.indexOf(contract));
                    break;
                }

        // A prefilled sum sets rewrite, so the first digit typed replaces it rather than extending
        // it.
        if (numberString.length() > 0) rewrite = true;

        numberText.setText(numberString);


        // A new order gets a random UUID, the current time as document and creation date, and the
        // next message number.
        if (cashOrder == null) {
            cashOrder = new T_CASH_ORDERS();
            cashOrder.N_ID = UUID.randomUUID().toString();
            cashOrder.N_DATE = System.currentTimeMillis();
            cashOrder.N_CREATE_DATE = System.currentTimeMillis();
            cashOrder.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();

            mNetworkLocationHelper = new NetwokLocationHelper(this.getApplicationContext());
        } else {
            if (!Global.isEmpty(cashOrder.N_COMMENT)) commentView.setText(cashOrder.N_COMMENT);

            // An existing order without a debt still shows its base order, inserted at the top of
            // the debt spinner.
            if (debts == null && cashOrder.N_BASE_ID != null) {
                T_ORDER_TITLE orderTitle = DataBaseHelper.getInstance().get_ORDER_TITLE(cashOrder.N_BASE_ID);
                if (orderTitle != null) {

                    O_DEBTS_SPINNER item = new O_DEBTS_SPINNER();
                    item.N_BASE_ID = cashOrder.N_BASE_ID;
                    item.N_ID = Global.isEmpty(orderTitle.N_BB_NUMBER) ? getString(R.string.text_new) : orderTitle.N_BB_NUMBER;
                    item.N_NAME = getString(R.string.order_name) + " №" + item.N_ID;

                    debtsArray.add(0, item);
                    debtsAdapter.notifyDataSetChanged();
                }
            }
        }

        // Button setDate
        Button documentDate = findViewById(R.id.document_date);
        documentDate.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cashOrder.N_DATE));


        // The date button is disabled unless the change_the_document_date preference is on.
        if (!Global.preferences.getBoolean("change_the_document_date", false)) documentDate.setEnabled(false);


        openDate = System.currentTimeMillis();
    }


    @Override
    protected void onDestroy() {
        // Location updates run only while the helper exists, so they are stopped here when the
        // screen closes without saving.
        if (mNetworkLocationHelper != null)
            mNetworkLocationHelper.removeUpdates();
        super.onDestroy();
    }

    /**
     * The picker starts on the order's current date; the chosen day keeps the current time of day,
     * so picking 5 March at 14:30:12 stores 5 March 14:30:12.
     */
    public void onClickSetDate(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(cashOrder.N_DATE);

        ModernDatePickerDialog pickerDialog = new ModernDatePickerDialog(this,
                (view1, year, month, dayOfMonth) -> {
                    Calendar now = Calendar.getInstance();
                    Calendar cal = new GregorianCalendar(year, month, dayOfMonth,
                            now.get(Calendar.HOUR_OF_DAY),
                            now.get(Calendar.MINUTE),
                            now.get(Calendar.SECOND));

                    cashOrder.N_DATE = cal.getTimeInMillis();

                    ((Button) findViewById(R.id.document_date)).setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(cashOrder.N_DATE));
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        pickerDialog.show();
    }

    /**
     * Linear search of contractArray by id; returns null when the id is absent, including when
     * contractId is null.
     */
    private T_CONTRACT getContract(String contractId) {
        for (T_CONTRACT contract : contractArray)
            if (contract.N_ID.equals(contractId))
                return contract;

        return null;
    }

    /**
     * Any parse failure, null or text such as "abc", yields 0 instead of throwing.
     */
    private float getFloat(String value) {
        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The first call with no stored operand saves the display as the left operand and shows "=" on
     * the OK button; later calls apply lastOperation and keep the result as the new operand.
     */
    private void processNumber() {
        if (lastOperation == null) return;

        if (storeNumber == 0) {
            storeNumber = parseFloat(numberString);
            buttonOk.setText("=");
            rewrite = true;
            return;
        }

        float c = 0;

        if (lastOperation.equals(getResources().getString(R.string.num_plus)))
            c = storeNumber + getFloat(numberString);

        if (lastOperation.equals(getResources().getString(R.string.num_minus)))
            c = storeNumber - getFloat(numberString);

        if (lastOperation.equals(getResources().getString(R.string.num_multy)))
            c = storeNumber * getFloat(numberString);

        // Division by zero leaves c at 0 and shows "0".
        if (lastOperation.equals(getResources().getString(R.string.num_devide))) {
            float f = getFloat(numberString);
            if (f != 0)
                c = storeNumber / getFloat(numberString);
        }

        // Results are rounded to two places; for example 10 "/" 4 shows "2.5", and 3 "*" 2 gives
        // 6.0, shown as "6".
        c = (float) round(c, 2);
        storeNumber = c;
        if (c == (int) c) // whole number, show without point
            numberString = (int) c + "";
        else
            numberString = c + "";

        numberText.setText(numberString);
        rewrite = true;
    }

    @SuppressLint("SetTextI18n")
    public void onClickNumber(View view) {
        if (onlyView) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }

        // Each key's tag holds its label; the current display text is reloaded before it is
        // changed.
        String tag = view.getTag().toString();
        numberString = numberText.getText().toString();

        if (calc.contains(tag)) {
            // Switching to a different operator computes the pending one only if a number was
            // typed since; for example 10, "+", 5, "-" shows 15 with "-" pending.
            if (lastOperation != null && !lastOperation.equals(tag)) {
                if (!rewrite) processNumber();
                lastOperation = tag;
                return;
            }

            lastOperation = tag;

            processNumber();
            return;
        }

        // Under rewrite, any key other than ".", "<" or save starts a new number.
        if (!tag.equals(".") && !tag.equals("<") && rewrite && !tag.equals(getResourceString(R.string.num_save)))
            numberString = "";


        // A point typed on "0" shows "0." and turns rewrite off so the next digit is appended.
        if (tag.equals(".") && numberString.equals("0")) {
            numberText.setText("0.");
            rewrite = false;
            return;
        }


        // Backspace on "0" closes the screen, but the lines below still run: "0" becomes "", tag
        // stays empty, and "0" is shown.
        if (tag.equals("<")) {
            if (numberString.equals("0")) finish();
            storeNumber = 0;
            numberString = numberString.substring(0, numberString.length() - 1);
            tag = "";
        } else if (tag.equals(getResourceString(R.string.num_save))) {
            if (storeNumber != 0 && !Global.isEmpty(lastOperation)) {
                processNumber();
                lastOperation = null;
                storeNumber = 0;
                buttonOk.setText("OK");
                return;
            }
            Global.executeAsyncTask(new SaveCashOrder(), false);
            return;
        } else if (tag.equals(getResourceString(R.string.num_chancel))) {
            finish();
            return;
        } else if (numberString.equals("0"))
            numberString = "";

        // An empty display after backspace shows "0" instead of nothing.
        if (isEmpty(tag) && isEmpty(numberString)) tag = "0";

        // A second decimal point is ignored.
        if (!tag.equals(".") || !numberString.contains("."))
            numberText.setText(numberString + tag);

        rewrite = false;
    }

    /**
     * Inner AsyncTask, so it reads the activity's views and fields and closes the activity when it
     * finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class SaveCashOrder extends AsyncTask<Void, Void, Void> {
        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            log(R.string.log_start_save_document, false);

            pw = new PopupWait(CashOrderView.this);
            pw.showFrontOf(getWindow().getDecorView());

            // onPreExecute runs on the UI thread, so all view reads happen here rather than in
            // doInBackground.
            cashOrder.N_COMMENT = commentView.getText().toString();

            // A sum that rounds to 0 cancels the task and closes the screen without saving; a
            // cancelled AsyncTask does not run onPostExecute.
            float sum = (float) round(parseFloat(numberText.getText().toString()), 2);

            if (sum == 0) {
                cancel(true);
                finish();
                return;
            }

            // With no contract selected, the order keeps whatever form and contract ids it already
            // had.
            T_CONTRACT contract = (T_CONTRACT) contractSpinner.getSelectedItem();
            if (contract != null) {
                cashOrder.N_FORMID = contract.N_FORMID;
                cashOrder.N_CONTRACTID = contract.N_ID;
            }
            cashOrder.N_PARENTID = parentId;

            // Without a debt, the order is recorded against "ALL" for base, number and type.
            if (debts != null) {
                cashOrder.N_BASE_ID = debts.N_BASE_ID;
                cashOrder.N_DEBT_NUMBER = debts.N_NUMBER;
                cashOrder.N_DEBT_TYPE = debts.N_TYPE;
            } else {
                cashOrder.N_BASE_ID = "ALL";
                cashOrder.N_DEBT_TYPE = "ALL";
                cashOrder.N_DEBT_NUMBER = "ALL";
            }

            cashOrder.N_SUM = sum;

            // The linked task is marked executed with this order's id before the order itself is
            // written.
            if (task != null)
                DataBaseHelper.getInstance().set_TASK_EXECUTE(task, 1, cashOrder.N_ID);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("SaveCashOrder");


            // With location control on and the tracker running, the tracker's last fix is used
            // only if both coordinates are non-zero; otherwise a new order takes the network
            // helper's fix.
            if (Global.preferences.getBoolean("control_of_location", false) && TrackService.serviceRunning) {
                if (TrackService.lastLAT != 0 && TrackService.lastLNG != 0) {
                    cashOrder.N_LAT = TrackService.lastLAT;
                    cashOrder.N_LNG = TrackService.lastLNG;
                }
            } else if (mNetworkLocationHelper != null) {
                cashOrder.N_LAT = mNetworkLocationHelper.getLat();
                cashOrder.N_LNG = mNetworkLocationHelper.getLng();
                mNetworkLocationHelper.removeUpdates();
            }

            // The address is looked up only when a latitude exists and no address was stored, so
            // an edited order keeps its first address.
            if (cashOrder.N_LAT != 0 && isEmpty(cashOrder.N_GEOADDRESS))
                cashOrder.N_GEOADDRESS = getAdress(cashOrder.N_LAT, cashOrder.N_LNG);

            if (cashOrder.N_DATE == 0)
                cashOrder.N_DATE = System.currentTimeMillis();


            // N_PERIOD accumulates editing time across every open: each save adds the time since
            // this screen opened.
            cashOrder.N_PERIOD += System.currentTimeMillis() - openDate;

            cashOrder.N_SAVE_DATE = System.currentTimeMillis();

            DataBaseHelper.getInstance().save_CASH_ORDER(cashOrder);

            log(R.string.log_end_save_document, "CASH ORDER", false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The wait popup is dismissed and the screen closed only after the database write has
            // finished.
            pw.dismiss();
            finish();
        }

    }


}
