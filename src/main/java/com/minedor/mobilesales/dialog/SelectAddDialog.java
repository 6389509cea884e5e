/*
 * Shows a full-screen list of items where the entry with an empty N_ID works as an "add" row
 * instead of a selectable choice. Tapping that row opens a QuestionDialog for a name, and
 * confirming appends a new item just before the add row. Tapping any other row passes the item to
 * the OnSelectListener and closes the dialog. Each row's delete button only reports the item
 * through onDelete, and the caller can then call deleteItem to take it out of the list. The list
 * is the caller's own object, shared with the adapter, so every change here is also visible to the
 * caller.
 */
package com.minedor.mobilesales.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.SquareImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("all")
public class SelectAddDialog extends Dialog {

    /**
     * This is the caller's list, not a copy, and the ArrayAdapter wraps the same object, so
     * insertions and removals here change the caller's data and appear after notifyDataSetChanged.
     */
    private final ArrayList<Tables.O_BASE_INFO_TYPE> mArray;
    /**
     * Assigned only in onCreate, so deleteItem needs the dialog to have been created (shown once)
     * before it is called.
     */
    private LwAdapter mListAdapter;
    private OnSelectListener mOnSelectListener;

    public SelectAddDialog(Context context, ArrayList<Tables.O_BASE_INFO_TYPE> array) {
        super(context);
        mArray = array;
    }

    public void setOnItemSelectListener(OnSelectListener listener) {
        mOnSelectListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window has no title, no background drawable and no dimming, and it fills the screen,
        // so the layout alone decides what the user sees.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_add_dialog_view);
        getWindow().setBackgroundDrawable(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ListView listView = findViewById(R.id.list);
        Button button = findViewById(R.id.button_cancel);
        Global.setThemeColor(button);
        button.setOnClickListener(v -> { dismiss(); });

        listView.setAdapter(mListAdapter = new LwAdapter(getContext(), mArray));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Tables.O_BASE_INFO_TYPE item = mArray.get(position);
            // An item with an empty N_ID is the add row, so tapping it asks for a name rather than
            // selecting anything.
            if(Global.isEmpty(item.N_ID)) {
                QuestionDialog questionDialog = new QuestionDialog(getContext(), R.string.hint_name, (dialog1, which) -> {
                    // -1 is DialogInterface.BUTTON_POSITIVE, so other buttons add nothing, and
                    // neither does a confirmed empty name.
                    if (which == -1) {
                        String m_name = ((QuestionDialog) dialog1).getInputText();
                        if (!Global.isEmpty(m_name)) {
                            Tables.O_BASE_INFO_TYPE add_item = new Tables.O_BASE_INFO_TYPE(UUID.randomUUID().toString(), m_name);
                            add_item.N_NEW = true;
                            // Inserting at size - 1 keeps the add row last: with [A, B, add] the
                            // new item goes to index 2 and the add row moves to 3.
                            mArray.add(mArray.size() - 1, add_item);
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                questionDialog.setInputMode(true);
                questionDialog.show();
            } else {
                // The listener is optional, and the dialog closes after a selection whether or not
                // one is set.
                if (mOnSelectListener != null) mOnSelectListener.onSelect(item);
                dismiss();
            }
        });
    }

    /**
     * Finds the first item with the same N_ID, using a null-tolerant comparison, and removes it
     * from the shared list, then refreshes the list view.
     */
    public void deleteItem(Tables.O_BASE_INFO_TYPE item)
    {
        for(Tables.O_BASE_INFO_TYPE temp : mArray)
        {
            if (TextUtils.equals(temp.N_ID, item.N_ID))
            {
                // The break is required because changing the list inside a for-each loop would
                // make the next iteration throw ConcurrentModificationException, so only the first
                // match is removed.
                mArray.remove(temp);
                mListAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void show() {

       // Unwraps at most one ContextThemeWrapper layer to find the owning activity and does not
       // show the dialog while that activity is finishing. Any other kind of context always shows.
       Activity act = null;
        if (getContext() instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) getContext()).getBaseContext() instanceof Activity)
        {
            act = (Activity) ((ContextThemeWrapper) getContext()).getBaseContext();
        } else if (getContext() instanceof Activity)
        {
            act = (Activity) getContext();
        }
        if (act != null && act.isFinishing())
            return;

        super.show();
    }

    private class LwAdapter extends ArrayAdapter<Tables.O_BASE_INFO_TYPE> {
        public LwAdapter(Context context, List<Tables.O_BASE_INFO_TYPE> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tables.O_BASE_INFO_TYPE item = getItem(position);
            ViewHolder holder;
            if(convertView == null)
            {
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.selection_add_dialog_item, null);
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.iconView = (SquareImageView)convertView.findViewById(R.id.icon);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_line_button);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // The add row gets the add icon, no label and no delete button, so it cannot be
            // reported for deletion.
            if (Global.isEmpty(item.N_ID))
            {
                holder.iconView.setImageResource(R.drawable.ic_add_red);
                holder.deleteButton.setVisibility(View.GONE);
                holder.nameView.setText(null);
            }
            else {
                holder.iconView.setImageResource(R.drawable.ic_item);
                holder.nameView.setText(item.N_NAME);
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            // The listener is set again on every bind because rows are recycled, and it captures
            // this position's item. Removal is left to the listener, for example through
            // deleteItem.
            holder.deleteButton.setOnClickListener(v -> {
                if(mOnSelectListener != null) mOnSelectListener.onDelete(item);
            });

            return convertView;
        }

        private class ViewHolder
        {
            TextView nameView;
            SquareImageView iconView;
            ImageButton deleteButton;
        }
    }

    /**
     * onSelect receives a tapped item that has an id, and onDelete receives the item whose delete
     * button was pressed.
     */
    public interface OnSelectListener
    {
        void onSelect(Tables.O_BASE_INFO_TYPE type);
        void onDelete(Tables.O_BASE_INFO_TYPE type);
    }
}
