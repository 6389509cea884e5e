package com.minedor.mobilesales.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_NOMENCLATURE;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;

// Журнал номенклатуры: список товаров, из которого NomenclatureEdit добавляет и изменяет товар
public class NomenclatureJournal extends ActivityBack {
    private final static int REQ_EDIT_NOMENCLATURE = 0x1002;

    private final ArrayList<O_NOMENCLATURE> mNomenclatureArray = new ArrayList<>();
    private ListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.nomenclature_journal);

        ((TextView) findViewById(R.id.title)).setText(R.string.button_nomenclature);

        ListView listView = findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.text_view_empty));
        listView.setAdapter(mListAdapter = new ListAdapter());

        // Изменить товар
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            O_NOMENCLATURE item = mNomenclatureArray.get(i);
            if (item.N_ISGROUP) return;

            T_NOMENCLATURE nomenclature = DataBaseHelper.getInstance().getItem(T_NOMENCLATURE.class, item.N_ID);
            if (nomenclature != null) {
                Intent intent = new Intent(this, NomenclatureEdit.class);
                intent.putExtras(DataBaseHelper.getInstance().classToBungle(nomenclature));
                startActivityForResult(intent, REQ_EDIT_NOMENCLATURE);
            }
        });

        // Добавить товар
        findViewById(R.id.add_button).setOnClickListener(view ->
                startActivityForResult(new Intent(this, NomenclatureEdit.class), REQ_EDIT_NOMENCLATURE));

        updateData();
    }

    private void updateData() {
        DataBaseHelper.getInstance().get_NOMENCALURE_JOURNAL(mNomenclatureArray);
        mListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_EDIT_NOMENCLATURE && resultCode == RESULT_OK) {
            updateData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class ListAdapter extends ArrayAdapter<O_NOMENCLATURE> {
        private final boolean codeInTitle = Global.isCodeInTitle();

        public ListAdapter() {
            super(NomenclatureJournal.this, 0, mNomenclatureArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            O_NOMENCLATURE item = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.nomenclature_journal_list_item, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.name_view);
                holder.descriptionView = convertView.findViewById(R.id.description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.nameView.setText(Global.getNomenName(item, codeInTitle));

            if (item.N_ISGROUP) {
                convertView.setBackgroundColor(Global.getOpenGroupColor());
                holder.nameView.setTypeface(null, Typeface.BOLD);
                holder.nameView.setTextColor(Color.WHITE);
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder.nameView.setTypeface(null, Typeface.NORMAL);
                // Новые и измененные, еще не отправленные товары - синим
                holder.nameView.setTextColor(item.N_NEW || item.N_CHANGED ? Color.BLUE : Color.BLACK);
                holder.descriptionView.setVisibility(View.VISIBLE);

                StringBuilder description = new StringBuilder();
                description.append(Global.sumFormat(item.N_BALANCE));
                if (!Global.isEmpty(item.N_BASIC_UNIT_NAME))
                    description.append(" ").append(item.N_BASIC_UNIT_NAME);
                if (!Global.isEmpty(item.N_BARCODE))
                    description.append("  ").append(item.N_BARCODE);
                holder.descriptionView.setText(description.toString());
            }
            return convertView;
        }

        private class ViewHolder {
            TextView nameView;
            TextView descriptionView;
        }
    }
}
