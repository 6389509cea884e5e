/*
 * Lets the user reorder, add and remove the clients visited on one weekday, then writes the new
 * order into each client's N_DAYS_OF_WEEK string. A background task loads the clients and then
 * installs the drag-sort adapter and controller. The drop and remove callbacks edit the list
 * through the adapter and mark the screen as changed, and clients picked in SearchView are put at
 * the top. When the user leaves with changes, a question dialog decides whether saveClientOrder
 * runs before the activity finishes.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.T_CLIENT;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.PopupWait;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class SortClientView extends ActivityBack {

    /**
     * Backs lwAdapter directly, because ArrayAdapter works on the list it is given. Insertions and
     * removals made through the adapter change this list, and its order is what saveClientOrder
     * writes. It is null until FillClientList finishes.
     */
    private ArrayList<T_CLIENT> clientArray;
    /**
     * Clients swiped out of the list. On save, their slot for the current day is cleared unless
     * they were added back.
     */
    private ArrayList<T_CLIENT> deletedClientArray;
    private DragSortListView lw;
    private LwAdapter lwAdapter;
    private int currentDay;
    private boolean isChanged;
    private boolean updaterRunning;
    private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(final int from, final int to) {
            // A drop onto the same position is ignored, so it does not mark the list as changed.
            if (from != to) {
                T_CLIENT item = lwAdapter.getItem(from);
                lwAdapter.remove(item);
                lwAdapter.insert(item, to);
                isChanged = true;
            }
        }
    };
    private final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(final int which) {
            // The removed client is kept in deletedClientArray so that saveClientOrder can clear
            // its slot for this day.
            T_CLIENT item = lwAdapter.getItem(which);
            lwAdapter.remove(item);
            isChanged = true;
            deletedClientArray.add(item);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sort_client_view);

        // Defaults to 1, which selects the Monday name below and slot 0 when saving.
        currentDay = getIntent().getIntExtra("dayOfWeek", 1);
        ArrayList<String> listOfDays = new ArrayList<>();
        listOfDays.add(Global.getResourceString(R.string.text_day_monday));
        listOfDays.add(Global.getResourceString(R.string.text_day_tuesday));
        listOfDays.add(Global.getResourceString(R.string.text_day_wednesday));
        listOfDays.add(Global.getResourceString(R.string.text_day_thursday));
        listOfDays.add(Global.getResourceString(R.string.text_day_friday));
        listOfDays.add(Global.getResourceString(R.string.text_day_saturday));
        listOfDays.add(Global.getResourceString(R.string.text_day_sunday));
        // A value from 1 to 7 selects name currentDay - 1, so 3 gives the Wednesday name. Values
        // above 7 or below 0 fall back to Monday.
        int dayOfWeek = currentDay >= 0 && currentDay <= 7 ? currentDay - 1 : 0;
        ((TextView) findViewById(R.id.title)).setText(listOfDays.get(dayOfWeek));

        lw = (DragSortListView) findViewById(R.id.drag_list);
        // clientArray and lwAdapter are assigned only when this task finishes.
        Global.executeAsyncTask(new FillClientList(), updaterRunning);

        deletedClientArray = new ArrayList<>();
    }

    /**
     * Each day string holds seven three-digit slots, 21 characters in all, and a missing or
     * wrongly sized string starts from all zeros. The slot for the current day gets the client's
     * 1-based position padded to three digits, so the fifth client gets "005". The database is
     * written only when that slot differs from what is already stored.
     */
    private void saveClientOrder() {
        int dayOfWeek = currentDay - 1;
        for (int i = 0; i < clientArray.size(); i++) {
            T_CLIENT item = clientArray.get(i);
            String days = item.N_DAYS_OF_WEEK;
            if (days == null || days.length() != 21) {
                days = "000000000000000000000";
            }
            ArrayList<String> listOfDays = expandDays(days);
            String orderValue = String.format(Locale.getDefault(), "%03d", i + 1);
            if (!orderValue.equals(listOfDays.get(dayOfWeek))) {
                listOfDays.set(dayOfWeek, orderValue);
                DataBaseHelper.getInstance().set_T_CLIENT_DAYS_OF_WEEK(item.N_ID, compressDays(listOfDays));
            }
        }
        // A client that was removed and then added back through search is in both lists, and this
        // check keeps its new position from being overwritten with "000".
        for (T_CLIENT item : deletedClientArray) {
            if (isInClientArray(item.N_ID)) {
                continue;
            }
            String days = item.N_DAYS_OF_WEEK;
            if (days == null || days.length() != 21) {
                days = "000000000000000000000";
            }
            ArrayList<String> listOfDays = expandDays(days);
            listOfDays.set(dayOfWeek, "000");
            DataBaseHelper.getInstance().set_T_CLIENT_DAYS_OF_WEEK(item.N_ID, compressDays(listOfDays));
        }
    }

    private boolean isInClientArray(String id) {
        for (T_CLIENT kept : clientArray) {
            if (kept.N_ID.equals(id)) {
                return true;
            }
        }
        return false;
    }

    // Splits the days string into three-digit order slots, one per weekday
    private ArrayList<String> expandDays(String days) {
        // Callers pass 21 characters, which gives seven entries, with index 0 matching Monday as
        // in the title mapping.
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < days.length(); i += 3) {
            result.add(days.substring(i, i + 3));
        }
        return result;
    }

    /**
     * Undoes expandDays: joining the seven slots in order gives back a 21-character string.
     */
    private String compressDays(ArrayList<String> list) {
        StringBuilder result = new StringBuilder();
        for (String i : list) {
            result.append(i);
        }
        return result.toString();
    }

    /**
     * With no changes the screen simply closes. Otherwise the dialog saves only on the positive
     * button, but it finishes the activity on any button.
     */
    private void alertAndExit() {
        if (isChanged) {
            new QuestionDialog(this, R.string.alert_dialog_save_client_order, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    saveClientOrder();
                }
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }).show();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    public void onClickButtonSave(View view) {
        alertAndExit();
    }

    /**
     * Offers every client, sorted by name, through the static SearchView.array. The chosen id
     * comes back in onActivityResult under request code 0x301.
     */
    public void onClickButtonAdd(View view) {
        SearchView.array = new ArrayList<>();
        for (T_CLIENT p : DataBaseHelper.getInstance().get_ALL_T_CLIENT()) {
            SearchView.array.add(new SearchView.O_SEARCH_ITEM(p.N_ID, p.N_NAME, p.N_ADDRESS));
        }
        Collections.sort(SearchView.array, (lhs, rhs) -> lhs.N_NAME.compareTo(rhs.N_NAME));
        Intent intent = new Intent(SortClientView.this, SearchView.class);
        intent.putExtra("image_id", R.drawable.ic_search_client);
        startActivityForResult(intent, 0x301);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A client already in the list is only scrolled to. Otherwise it is loaded by id, put at
        // the top and marks the list as changed, so a save gives it position "001".
        if (requestCode == 0x301 && resultCode == RESULT_OK) {
            final String ID = data.getExtras().getString("N_ID");
            for (T_CLIENT item : clientArray) {
                if (item.N_ID.equals(ID)) {
                    lw.requestFocusFromTouch();
                    lw.setSelection(clientArray.indexOf(item));
                    return;
                }
            }
            isChanged = true;
            T_CLIENT item = DataBaseHelper.getInstance().get_CLIENT_FOR_ID(ID);
            // The client goes into clientArray directly rather than through the adapter, so
            // notifyDataSetChanged is needed for the list to show it.
            clientArray.add(0, item);
            lwAdapter.notifyDataSetChanged();
            lw.requestFocusFromTouch();
            lw.setSelection(clientArray.indexOf(item));

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through alertAndExit so unsaved changes prompt first. Returning true
        // stops the default back handling from closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            alertAndExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHeaderEvent(View v) {
        // Header actions are handed to Global only when there is nothing unsaved; otherwise the
        // save prompt comes first.
        if (isChanged) {
            alertAndExit();
        } else {
            Global.onHeaderEvent(this, v);
        }
    }

    /**
     * Closes without saving and without asking, even when isChanged is set.
     */
    public void onClickButtonCancel(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private static class ViewHolder {
        public TextView clientName;
        public TextView clientAddress;
    }

    private static class LwAdapter extends ArrayAdapter<T_CLIENT> {

        public LwAdapter(Context context, ArrayList<T_CLIENT> item) {
            super(context, 0, item);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T_CLIENT item = getItem(position);

            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.sort_client_view_list_item, null);
                holder.clientName = (TextView) convertView.findViewById(R.id.name);
                holder.clientAddress = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.clientName.setText(item.N_NAME);
            holder.clientAddress.setText(item.N_ADDRESS);

            return convertView;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class FillClientList extends AsyncTask<Void, Void, Void> {

        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            updaterRunning = true;
            pw = new PopupWait(SortClientView.this);
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("FillClient");
            // Runs off the main thread, as AsyncTask work does, and only reads from the database.
            // The list reaches the adapter in onPostExecute on the main thread.
            clientArray = DataBaseHelper.getInstance().get_T_CLIENT_FOR_DAY_OF_WEEK(currentDay);
            return null;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        protected void onPostExecute(Void result) {
            pw.dismiss();
            lwAdapter = new LwAdapter(SortClientView.this, clientArray);
            lw.setAdapter(lwAdapter);
            lw.setDropListener(onDrop);
            lw.setRemoveListener(onRemove);
            // The controller starts drags from the row's drag handle and turns on both sorting and
            // removal. It is installed as both the float view manager and the touch listener,
            // which is how touches on the list reach it.
            DragSortController controller = new DragSortController(lw);
            controller.setDragHandleId(R.id.drag_handle);
            controller.setRemoveEnabled(true);
            controller.setSortEnabled(true);
            controller.setDragInitMode(1);
            controller.setRemoveMode(2);
            controller.setBackgroundColor(0xFFF78810);
            lw.setFloatViewManager(controller);
            lw.setOnTouchListener(controller);
            lw.setDragEnabled(true);

            super.onPostExecute(result);
            updaterRunning = false;
        }
    }
}
