package com.minedor.mobilesales.preference;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the setting groups; a tap opens PreferenceView for that group ("option_group" in the intent).
 */
public class PreferenceGroupView extends ActivityBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference_group_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_settings));

        // the groups that PreferenceView knows (N_ID selects its preference screen)
        ArrayList<Tables.O_OPTION_GROUP> groups = new ArrayList<>();
        groups.add(group(1, "Main", "Connection, exchange and maps", R.drawable.ic_home_settings));
        groups.add(group(3, "Exchange", "Server folders and exchange options", R.drawable.ic_home_exchange));
        groups.add(group(259, "Documents", "Orders, returns and other documents", R.drawable.ic_home_journal));
        groups.add(group(258, "Interface", "Screens, colors and lists", R.drawable.ic_option_group_background));
        groups.add(group(260, "Pictures", "Pictures of the goods", R.drawable.ic_option_group_load_picture));
        groups.add(group(16, "Print", "Printer and printed forms", R.drawable.ic_print_black_bt));
        groups.add(group(4, "Messages", "Messages server", R.drawable.ic_home_messages));
        groups.add(group(2, "Control", "Location control and restrictions", R.drawable.ic_enable_gps));

        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new GroupAdapter(this, groups));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, PreferenceView.class);
            intent.putExtra("option_group", DataBaseHelper.getInstance().classToBungle(groups.get(position)));
            startActivityForResult(intent, 775);
        });
    }

    private static Tables.O_OPTION_GROUP group(int id, String title, String description, int image) {
        Tables.O_OPTION_GROUP group = new Tables.O_OPTION_GROUP();
        group.N_ID = id;
        group.N_TITLE = title;
        group.N_DESCRIPTION = description;
        group.N_IMAGE_ID = image;
        return group;
    }

    private static class GroupAdapter extends ArrayAdapter<Tables.O_OPTION_GROUP> {

        GroupAdapter(Context context, List<Tables.O_OPTION_GROUP> groups) {
            super(context, 0, groups);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(getContext(), R.layout.preference_group_list_item, null);
            Tables.O_OPTION_GROUP group = getItem(position);
            ((ImageView) convertView.findViewById(R.id.image)).setImageResource(group.N_IMAGE_ID);
            ((TextView) convertView.findViewById(R.id.name)).setText(group.N_TITLE);
            ((TextView) convertView.findViewById(R.id.description)).setText(group.N_DESCRIPTION);
            return convertView;
        }
    }
}
