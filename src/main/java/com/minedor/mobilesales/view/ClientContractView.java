/*
 * Lists the contracts of the client passed in the launching intent's "parent" bundle, one row per
 * contract, showing its name, its credit term and its start and end dates. The contracts are
 * loaded once in onCreate, by the client's N_PARENTID, into a list the adapter keeps. Unlike the
 * address screen, this list is not reloaded on resume. Each row reuses a recycled view through a
 * ViewHolder kept on the row's tag.
 */
package com.minedor.mobilesales.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ClientContractView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.client_contract_view);
        // A "parent" bundle that gives no client closes the screen before any list is built.
        Tables.O_CLIENT parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, getIntent().getExtras().getBundle("parent"));
        if (parent == null) {
            finish();
            return;
        }

        ListView listView = findViewById(R.id.contract_list);

        ArrayList<Tables.T_CONTRACT> contractArray = new ArrayList<>();

        DataBaseHelper.getInstance().get_CONTRACT(parent.N_PARENTID, contractArray);
        LwAdapter adapter = new LwAdapter(this, contractArray);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    private static class ViewHolder {
        public TextView contractUpperText;
        public TextView contractUpperText2;
        public TextView contractBottomText1;
        public TextView contractBottomText2;
    }

    /**
     * Keeps whichever list it is given; a null list becomes an empty one, so getCount returns 0
     * and no rows are drawn.
     */
    private static class LwAdapter extends BaseAdapter {

        /**
         * One formatter per adapter, using the device's default locale, formats the contract and
         * termination dates as day.month.year.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        private final ArrayList<Tables.T_CONTRACT> contractArray;
        private final LayoutInflater inflater;

        public LwAdapter(Context context, ArrayList<Tables.T_CONTRACT> obj) {
            if (obj != null)
                contractArray = obj;
            else
                contractArray = new ArrayList<>();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contractArray.size();
        }

        @Override
        public Object getItem(int position) {
            return contractArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the contract object's hashCode, so the ids are only as distinct as
            // those hash codes.
            return contractArray.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Tables.T_CONTRACT object = contractArray.get(position);
            ViewHolder viewHolder;
            View rowView;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                rowView = inflater.inflate(R.layout.client_contract_view_list_item, parent, false);
                viewHolder.contractUpperText = rowView.findViewById(R.id.contract_list_uppertext);
                viewHolder.contractUpperText2 = rowView.findViewById(R.id.contract_list_uppertext2);
                viewHolder.contractBottomText1 = rowView.findViewById(R.id.contract_list_bottomtext1);
                viewHolder.contractBottomText2 = rowView.findViewById(R.id.contract_list_bottomtext2);
                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }
            viewHolder.contractUpperText.setText(object.N_NAME);
            final String name_depth_of_credit = Global.getResourceString(R.string.name_depth_of_credit);
            // A delay of 0 days shows the no-credit text. Any other value shows the credit label,
            // the number and the days word, for example 30 gives "<label> 30 <days>".
            String str = object.N_DAY_OF_DELAY == 0 ? Global.getResourceString(R.string.contract_no_credit) : name_depth_of_credit + " " + object.N_DAY_OF_DELAY + " " + Global.getResourceString(R.string.name_days);
            viewHolder.contractUpperText2.setText(str);
            str = Global.getResourceString(R.string.day_of_contract);
            final String day_of_termination = Global.getResourceString(R.string.day_of_termination);

            // A negative date value shows the not-set text. Any other value, 0 included, is passed
            // to the formatter as a millisecond timestamp.
            String str2 = object.N_DAY_OF_CONTRACT < 0 ? str + Global.getResourceString(R.string.day_of_contract_not_set) : str + dateFormat.format(object.N_DAY_OF_CONTRACT);
            // The termination date follows the same rule, with a negative value meaning not set.
            str = object.N_DAY_OF_TERMINATION < 0 ? day_of_termination + Global.getResourceString(R.string.day_of_contract_not_set) : day_of_termination + dateFormat.format(object.N_DAY_OF_TERMINATION);

            viewHolder.contractBottomText1.setText(str2);
            viewHolder.contractBottomText2.setText(str);
            return rowView;
        }

    }
}
