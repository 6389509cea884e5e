package com.minedor.mobilesales.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityBack;

// The details of one address of a client; opened from the client's card (ClientAddressView)
public class AddressDetailView extends ActivityBack {
    private static final int REQ_EDIT_ADDRESS = 0x1002;

    private Tables.O_CLIENT client;
    private Tables.O_ADDRESS address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_detail_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.header_client);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            client = DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, extras.getBundle("client"));
            address = DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, extras.getBundle("address"));
        }
        if (client == null || address == null) {
            finish();
            return;
        }
        showAddress();
    }

    private void showAddress() {
        ((TextView) findViewById(R.id.client_name)).setText(client.N_NAME);
        ((TextView) findViewById(R.id.client_address)).setText(Global.isEmpty(address.N_ADDRESS) ? Global.getResourceString(R.string.text_address_empty) : address.N_ADDRESS);
        setText(R.id.object_view, address.N_OBJECT);
        setText(R.id.text_contact, address.N_CONTACT);
        setText(R.id.text_phone, address.N_PHONE);
        setText(R.id.text_email, address.N_EMAIL);
        setText(R.id.text_advanced, address.N_ADVANCED);
        setText(R.id.price_name_view, Global.isEmpty(address.N_DEFAULT_PRICEID) ? null
                : Global.getResourceString(R.string.text_price) + ": " + DataBaseHelper.getInstance().get_PRICE_NAME_FOR_ID(address.N_DEFAULT_PRICEID));
        String type = (Global.isEmpty(address.N_CLIENTTYPEID) ? "" : address.N_CLIENTTYPEID)
                + (Global.isEmpty(address.N_LOGISTICID) ? "" : " " + address.N_LOGISTICID);
        setText(R.id.type_view, type.trim());
        setText(R.id.week_view, getVisitDays(address.N_DAYS_OF_WEEK));

        findViewById(R.id.address_has_coords).setVisibility(address.N_LAT != 0f && address.N_LNG != 0f ? View.VISIBLE : View.GONE);
        findViewById(R.id.phone_call).setVisibility(Global.isEmpty(address.N_PHONE) ? View.GONE : View.VISIBLE);
    }

    private void setText(int id, String text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(Global.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    // N_DAYS_OF_WEEK holds seven three-digit slots (Monday first); "000" means no visit on that day
    private String getVisitDays(String days) {
        if (days == null || days.length() < 21)
            return null;
        final int[] dayNames = new int[]{R.string.text_mo, R.string.text_tu, R.string.text_we, R.string.text_th, R.string.text_fr, R.string.text_sa, R.string.text_su};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if (!days.substring(i * 3, i * 3 + 3).equals("000")) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(Global.getResourceString(dayNames[i]));
            }
        }
        return sb.toString();
    }

    public void onClickPhoneCall(View v) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + address.N_PHONE));
        startActivity(callIntent);
    }

    public void onClickEdit(View v) {
        Bundle bundle = new Bundle();
        bundle.putBundle("client", DataBaseHelper.getInstance().classToBungle(client));
        bundle.putBundle("address", DataBaseHelper.getInstance().classToBungle(address));
        Intent intent = new Intent(this, EditClientView.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQ_EDIT_ADDRESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_EDIT_ADDRESS && resultCode == RESULT_OK) {
            Tables.O_ADDRESS saved = DataBaseHelper.getInstance().get_ADRESSES(address.N_ID);
            if (saved != null)
                address = saved;
            client.N_NAME = DataBaseHelper.getInstance().get_CLIENT_FOR_PARENT_ID(client.N_PARENTID).N_NAME;
            showAddress();
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
