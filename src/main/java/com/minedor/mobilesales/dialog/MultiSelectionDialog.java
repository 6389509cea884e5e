/*
 * Shows a checklist dialog over a caller-supplied list of Tables.O_BASE_INFO_TYPE items and
 * reports the chosen ones through OnSelectListener. Selection state lives on the items themselves.
 * Row taps flip each item's flag, LwAdapter draws check icons from that flag, and the OK handler
 * collects every flagged item into a new list. In one-selection mode the OK button is hidden, and
 * a tap clears the other flags and then triggers OK itself after a short delay.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionDialog extends Dialog{
    private String mTitle;
    private TextView mTitleView;
    private LwAdapter lwAdapter;
    /**
     * Kept by reference, not copied, so flags toggled here remain on the caller's objects. Cancel
     * dismisses without resetting them.
     */
    private final ArrayList<Tables.O_BASE_INFO_TYPE> array;
    private boolean mOneSelection;

    public MultiSelectionDialog(Context context, ArrayList<Tables.O_BASE_INFO_TYPE> array) {
        super(context);
        this.array = array;
    }

    public void setSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    private OnSelectListener onSelectListener;

    public interface OnSelectListener{
        void onSelect(ArrayList<Tables.O_BASE_INFO_TYPE> array);
    }

    /**
     * Must be called before the first show, because onCreate reads it to hide OK and the item
     * listener reads it on every tap.
     */
    public void setOneSelection(boolean oneSelection) {
        this.mOneSelection = oneSelection;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.multi_selection_dialog_view);
        mTitleView = (TextView) findViewById(R.id.title_view);
        // mTitle is read only here in onCreate, so either setTitle overload must be called before
        // the dialog is first shown to have any effect.
        if(!TextUtils.isEmpty(mTitle)) {
            mTitleView.setVisibility(View.VISIBLE);
            mTitleView.setText(mTitle);
        }
        final ListView lw = (ListView) findViewById(R.id.list);
        final Button buttonOk = (Button) findViewById(R.id.button_ok);
        if (mOneSelection) {
            buttonOk.setVisibility(View.GONE);
        }
        Global.setThemeColor(buttonOk);
        // Builds a fresh list, in the list's order, from all items whose flag is set. An empty
        // list is still delivered, and the listener runs before dismiss.
        buttonOk.setOnClickListener(view -> {
            ArrayList<Tables.O_BASE_INFO_TYPE> result = new ArrayList<>();
            for (Tables.O_BASE_INFO_TYPE pmTypes: array) {
                if(pmTypes.isSelected()) {
                    result.add(pmTypes);
                }
            }
            if(onSelectListener != null) {
                onSelectListener.onSelect(result);
            }
            dismiss();
        });
        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        Global.setThemeColor(buttonCancel);
        buttonCancel.setOnClickListener(view -> dismiss());
        lwAdapter = new LwAdapter(getContext(), array);
        lw.setAdapter(lwAdapter);
        lw.setOnItemClickListener((adapterView, view, i, l) -> {
            Tables.O_BASE_INFO_TYPE pmTypes = array.get(i);
            // Toggles first, then in one-selection mode clears every other item, so at most one
            // stays selected. Tapping the already selected item leaves none selected, and the
            // automatic OK then reports an empty list.
            pmTypes.setSelected(!pmTypes.isSelected());
            if (mOneSelection) {
                for (Tables.O_BASE_INFO_TYPE iter: array) {
                    if(iter != pmTypes) {
                        iter.N_SELECTED = false;
                    }
                }
            }
            lwAdapter.notifyDataSetChanged();
            if (mOneSelection) {
                // The 200 ms delay lets the refreshed check icon be drawn before the click on the
                // hidden OK button reports the choice and dismisses.
                buttonOk.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buttonOk.performClick();
                    }
                }, 200);

            }
        });

    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitle(int resId) {
        mTitle = Global.getResourceString(resId);
    }


    /**
     * Finds the owning Activity, either directly or behind a ContextThemeWrapper, and silently
     * skips showing when that activity is finishing. For any other context it shows normally.
     */
    @Override
    public void show() {
        Activity activity = null;
        if (getContext() instanceof ContextThemeWrapper && ((ContextThemeWrapper) getContext()).getBaseContext() instanceof Activity) {
            activity = (Activity) ((ContextThemeWrapper) getContext()).getBaseContext();
        } else if (getContext() instanceof Activity) {
            activity = ((Activity) getContext());
        }
        if (activity != null && activity.isFinishing()) return;
        super.show();
    }

    private static class ViewHolder {
        TextView nameView;
        SquareImageView iconView;
    }
    private static class LwAdapter extends ArrayAdapter<Tables.O_BASE_INFO_TYPE> {

        public LwAdapter(Context context, List<Tables.O_BASE_INFO_TYPE> objects) {
            // Resource ids are 0 because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            Tables.O_BASE_INFO_TYPE ob = getItem(position);
            // Recycled rows reuse the ViewHolder stored in their tag, so the findViewById lookups
            // run once per inflated row.
            if(convertView == null) {
                vh = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.multi_selection_dialog_item, null);
                vh.nameView = (TextView) convertView.findViewById(R.id.name);
                vh.iconView = (SquareImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.nameView.setText(ob.N_NAME);
            if(ob.isSelected()) {
                vh.iconView.setImageResource(R.drawable.ic_checked);
            } else {
                vh.iconView.setImageResource(R.drawable.ic_unchecked);
            }
            return convertView;
        }
    }
}
