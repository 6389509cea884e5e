package com.minedor.mobilesales.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.datepicker.ModernDatePickerDialog;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.utils.ActivityBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The documents of one type for one day. Extras: "DOCUMENT_TYPE" (the codes of DataBaseHelper.get_ORDERS_PER_DAY:
 * 0 orders, 1 cash orders, 2 returns, 3 stock checks, 4 questionnaires, 10 tasks, 12 inventories, 13 purchases,
 * 14 cash warrants), "timeInMillis" (the day, today by default), "N_ID" (a document opened at once) and, for tasks,
 * "selectedBaseInfoId" (a task opened at once).
 * A tap opens a document in its editor, a long tap deletes one not yet uploaded, the add button makes a new one.
 */
public class DocumentsDayView extends ActivityBack {

    private static final int SELECT_CLIENT = 773;

    private final ArrayList<Tables.O_DOCUMENT> documentsArray = new ArrayList<>();
    private LwAdapter lwAdapter;
    private Button dateButton;
    private int documentType;
    private long timeInMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents_day_view);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        documentType = extras.getInt("DOCUMENT_TYPE", 0);
        timeInMillis = extras.getLong("timeInMillis", System.currentTimeMillis());

        ((TextView) findViewById(R.id.title)).setText(getTitle(documentType));
        dateButton = findViewById(R.id.document_date);
        ListView lw = findViewById(R.id.documents_list);
        lw.setEmptyView(findViewById(R.id.text_view_empty));
        lwAdapter = new LwAdapter(this, documentsArray);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener((parent, view, position, id) -> openDocument(documentsArray.get(position)));
        lw.setOnItemLongClickListener((parent, view, position, id) -> {
            deleteDocument(documentsArray.get(position));
            return true;
        });

        fillDocuments();

        String documentId = extras.getString("N_ID");
        if (documentId != null)
            for (Tables.O_DOCUMENT document : documentsArray)
                if (documentId.equals(document.N_ID)) {
                    openDocument(document);
                    break;
                }

        String taskId = extras.getString("selectedBaseInfoId");
        if (taskId != null && documentType == 10) {
            Tables.T_TASK task = DataBaseHelper.getInstance().get_CUSTOM_TASK(taskId);
            if (task != null)
                startActivity(new Intent(this, TaskView.class).putExtra("task", DataBaseHelper.getInstance().classToBungle(task)));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        fillDocuments();
    }

    private static int getTitle(int documentType) {
        switch (documentType) {
            case 1:
                return R.string.button_cash_order;
            case 2:
                return R.string.button_return;
            case 3:
                return R.string.button_storecheck;
            case 4:
                return R.string.button_questionnaire;
            case 10:
                return R.string.button_task;
            case 12:
                return R.string.button_inventary;
            case 13:
                return R.string.button_purchase;
            case 14:
                return R.string.title_cash_warrant;
            default:
                return R.string.button_orders;
        }
    }

    private void fillDocuments() {
        DataBaseHelper.getInstance().get_ORDERS_PER_DAY(timeInMillis, timeInMillis, documentsArray, documentType);
        dateButton.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(timeInMillis));
        lwAdapter.notifyDataSetChanged();
    }

    public void onClickSetDate(View view) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        new ModernDatePickerDialog(this, (dialog, year, month, day) -> {
            timeInMillis = new GregorianCalendar(year, month, day).getTimeInMillis();
            fillDocuments();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    public void onClickAdd(View view) {
        if (documentType == 10)
            startActivity(new Intent(this, TaskView.class));
        else if (documentType == 12)
            startActivity(new Intent(this, InventoryView.class));
        else
            startActivityForResult(new Intent(this, RouteView.class).putExtra("select_mode", true), SELECT_CLIENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_CLIENT && resultCode == RESULT_OK && data != null) {
            Tables.O_ADDRESS address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, data.getBundleExtra("address"));
            Tables.O_CLIENT parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, data.getBundleExtra("parent"));
            if (address != null && parent != null)
                RouteView.newDocument(this, documentType, address, parent);
        }
    }

    private void openDocument(Tables.O_DOCUMENT document) {
        if (documentType == 10) {
            // a done task opens the document that was made for it
            if (!Global.isEmpty(document.N_OBJECT_ID))
                openDocument(document.N_OBJECT_TYPE, document.N_OBJECT_ID);
        } else
            openDocument(documentType, document.N_ID);
    }

    private void openDocument(int type, String id) {
        DataBaseHelper db = DataBaseHelper.getInstance();
        Intent intent;
        String clientId = null;
        switch (type) {
            case 0:
                Tables.T_ORDER_TITLE order = db.get_ORDER_TITLE(id);
                if (order == null) return;
                intent = new Intent(this, OrderView.class).putExtra("orderTitle", db.classToBungle(order));
                clientId = order.N_CLIENTID;
                break;
            case 2:
                Tables.T_RETURN_TITLE returnTitle = db.get_RETURN_TITLE(id);
                if (returnTitle == null) return;
                intent = new Intent(this, ReturnView.class).putExtra("returnTitle", db.classToBungle(returnTitle));
                clientId = returnTitle.N_CLIENTID;
                break;
            case 13:
                Tables.T_PURCHASE_TITLE purchase = db.get_PURCHASE_TITLE(id);
                if (purchase == null) return;
                intent = new Intent(this, PurchaseView.class).putExtra("orderTitle", db.classToBungle(purchase));
                clientId = purchase.N_CLIENTID;
                break;
            case 3:
                intent = new Intent(this, StorecheckView.class).putExtra("title", db.classToBungle(db.get_STORECHECK_TITLE(id)));
                break;
            case 4:
                intent = new Intent(this, QuestionView.class).putExtra("title", db.classToBungle(db.get_O_QUESTION_TITLE(id)));
                break;
            case 12:
                intent = new Intent(this, InventoryView.class).putExtra("inventoryTitle", db.classToBungle(db.get_INVENTORY_TITLE(id)));
                break;
            case 1:
                Tables.T_CASH_ORDERS cashOrder = db.get_CASH_ORDER_FOR_ID(id);
                if (cashOrder == null) return;
                intent = new Intent(this, CashOrderView.class).putExtra("T_CASH_ORDERS", db.classToBungle(cashOrder))
                        .putExtra("parent", db.classToBungle(new Tables.O_CLIENT(db.get_CLIENT_FOR_PARENT_ID(cashOrder.N_PARENTID))));
                break;
            case 14:
                Tables.T_CASH_WARRANTS cashWarrant = db.get_CASH_WARRANT_FOR_ID(id);
                if (cashWarrant == null) return;
                intent = new Intent(this, CashWarrantView.class).putExtra("T_CASH_ORDERS", db.classToBungle(cashWarrant))
                        .putExtra("parent", db.classToBungle(new Tables.O_CLIENT(db.get_CLIENT_FOR_PARENT_ID(cashWarrant.N_PARENTID))));
                break;
            default:
                return;
        }
        if (clientId != null) {
            Tables.O_ADDRESS address = db.get_ADRESSES(clientId);
            Tables.O_CLIENT parent = db.get_OCLIENT_FOR_ID(clientId);
            if (address == null || parent == null) {
                Global.showToast(R.string.text_address_empty);
                return;
            }
            intent.putExtra("address", db.classToBungle(address)).putExtra("parent", db.classToBungle(parent));
        }
        startActivity(intent);
    }

    private void deleteDocument(final Tables.O_DOCUMENT document) {
        if (document.N_UPLOAD) {
            Global.showToast(R.string.toast_is_only_view);
            return;
        }
        new QuestionDialog(this, R.string.alert_dialog_delete_document, (dialog, which) -> {
            if (which != DialogInterface.BUTTON_POSITIVE)
                return;
            DataBaseHelper db = DataBaseHelper.getInstance();
            switch (documentType) {
                case 0:
                    db.delete_ORDER(document);
                    break;
                case 1:
                    db.delete_CASH_ORDER(document.N_ID);
                    break;
                case 2:
                    db.delete_RETURN(document);
                    break;
                case 3:
                    Tables.T_STORECHECK_TITLE storecheck = db.get_STORECHECK_TITLE(document.N_ID);
                    if (storecheck != null)
                        db.delete_STORECHECK(storecheck);
                    break;
                case 4:
                    db.delete_ANSWER(document.N_ID);
                    break;
                case 10:
                    db.delete_TASK_EXECUTION_FOR_ID(document.N_ID);
                    break;
                case 12:
                    db.delete_INVENTORY(document);
                    break;
                case 13:
                    db.delete_PURCHASE(document);
                    break;
                case 14:
                    db.delete_CASH_WARRANT(document.N_ID);
                    break;
            }
            fillDocuments();
        }).show();
    }

    private static class LwAdapter extends ArrayAdapter<Tables.O_DOCUMENT> {
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        public LwAdapter(Context context, ArrayList<Tables.O_DOCUMENT> documents) {
            super(context, 0, documents);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null)
                v = View.inflate(getContext(), R.layout.documents_day_view_list_item, null);
            Tables.O_DOCUMENT document = getItem(position);
            String name = Global.isEmpty(document.N_NAME) ? document.N_PARENTNAME : document.N_NAME + " " + document.N_PARENTNAME;
            ((TextView) v.findViewById(R.id.documents_list_uppertext)).setText(name);
            String address = Global.isEmpty(document.N_ADDRESS) ? "" : document.N_ADDRESS;
            if (!Global.isEmpty(document.O_DYNAMIC_FIELDS_DESCTIPRION))
                address += " " + document.O_DYNAMIC_FIELDS_DESCTIPRION;
            ((TextView) v.findViewById(R.id.documents_list_uppertext2)).setText(address.trim());
            ((TextView) v.findViewById(R.id.documents_list_bottomtext1)).setText(timeFormat.format(document.N_DATE)
                    + (document.N_SUM != 0 ? "  " + Global.currency(document.N_SUM) : ""));
            int status = document.N_APPROVED ? R.string.name_received : document.N_UPLOAD ? R.string.name_upload : R.string.name_confirmed;
            ((TextView) v.findViewById(R.id.documents_list_bottomtext2)).setText(status);
            return v;
        }
    }
}
