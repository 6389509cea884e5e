package com.minedor.mobilesales.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of items to look at or to pick from. Each row shows the item's public fields
 * N_NAME, then N_DESCRIPTION (fieldCount >= 2), then N_VALUE (fieldCount >= 3), with an icon
 * (setImageResourceId, or the item's own N_IMAGE_ID).
 * A tap on a row hands the item to the OnListItemSelectedListener; after setCanSelectItem()
 * the tap only marks the row and the OK button hands it over.
 */
@SuppressWarnings("all")
public class ListDialog<T> extends Dialog {

    public interface OnListItemSelectedListener {
        void onItemSelect(Object item);
    }

    public interface OnOkListener {
        void onOk();
    }

    public interface OnSecondButtonListener {
        void onSecondButton();
    }

    private final ArrayList<T> mItems;
    private final int mFieldCount;
    private final boolean mSingleLine;
    private int mImageResourceId;
    private boolean mNumberValue;
    private boolean mFullScreen;
    private boolean mCanSelectItem;
    private String mComment;
    private int mSelectedPosition = -1;
    private Button mButtonOk;
    private OnListItemSelectedListener mOnListItemSelectedListener;
    private OnOkListener mOnOkListener;
    private OnSecondButtonListener mOnSecondButtonListener;

    public ListDialog(Context context, ArrayList<T> items, int fieldCount, boolean singleLine) {
        super(context);
        mItems = items;
        mFieldCount = fieldCount;
        mSingleLine = singleLine;
    }

    public void setImageResourceId(int imageResourceId) {
        mImageResourceId = imageResourceId;
    }

    /** The N_VALUE column holds a number: show it without a useless ".0", in bold. */
    public void setNumberValue() {
        mNumberValue = true;
    }

    public void setFullScreen() {
        mFullScreen = true;
    }

    /** A tap marks the row; the OK button confirms the choice. */
    public void setCanSelectItem() {
        mCanSelectItem = true;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setOnListItemSelectListener(OnListItemSelectedListener listener) {
        mOnListItemSelectedListener = listener;
    }

    public void setOnOkListener(OnOkListener listener) {
        mOnOkListener = listener;
    }

    public void setOnSecondButtonListener(OnSecondButtonListener listener) {
        mOnSecondButtonListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_dialog_view);

        TextView commentView = findViewById(R.id.comment_view);
        if (!TextUtils.isEmpty(mComment)) {
            commentView.setText(mComment);
            commentView.setVisibility(View.VISIBLE);
        }

        final ListView listView = findViewById(R.id.list);
        listView.setAdapter(new LwAdapter(getContext(), mItems));
        if (mCanSelectItem) {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (mCanSelectItem) {
                mSelectedPosition = position;
                listView.setItemChecked(position, true);
                mButtonOk.setEnabled(true);
            } else if (mOnListItemSelectedListener != null) {
                mOnListItemSelectedListener.onItemSelect(mItems.get(position));
                dismiss();
            }
        });

        mButtonOk = findViewById(R.id.button_ok);
        Global.setThemeColor(mButtonOk);
        if (mCanSelectItem || mOnOkListener != null) {
            mButtonOk.setVisibility(View.VISIBLE);
            mButtonOk.setEnabled(!mCanSelectItem);
        }
        mButtonOk.setOnClickListener(v -> {
            if (mCanSelectItem && mSelectedPosition >= 0 && mOnListItemSelectedListener != null) {
                mOnListItemSelectedListener.onItemSelect(mItems.get(mSelectedPosition));
            }
            if (mOnOkListener != null) {
                mOnOkListener.onOk();
            }
            dismiss();
        });

        Button buttonSecond = findViewById(R.id.neutral_button);
        Global.setThemeColor(buttonSecond);
        if (mOnSecondButtonListener != null) {
            buttonSecond.setVisibility(View.VISIBLE);
        }
        buttonSecond.setOnClickListener(v -> {
            if (mOnSecondButtonListener != null) {
                mOnSecondButtonListener.onSecondButton();
            }
            dismiss();
        });

        Button buttonCancel = findViewById(R.id.button_cancel);
        Global.setThemeColor(buttonCancel);
        buttonCancel.setOnClickListener(v -> cancel());
    }

    @Override
    public void show() {
        super.show();
        if (mFullScreen) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    private static Object getField(Object item, String name) {
        try {
            Field field = item.getClass().getField(name);
            return field.get(item);
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatNumber(String value) {
        try {
            float number = Float.parseFloat(value);
            return number == (int) number ? String.valueOf((int) number) : String.valueOf(number);
        } catch (Exception e) {
            return value;
        }
    }

    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView descriptionView;
        TextView valueView;
    }

    private class LwAdapter extends ArrayAdapter<T> {

        public LwAdapter(Context context, List<T> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T item = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.list_dialog_item, null);
                holder = new ViewHolder();
                holder.iconView = convertView.findViewById(R.id.icon);
                holder.nameView = convertView.findViewById(R.id.name);
                holder.descriptionView = convertView.findViewById(R.id.description);
                holder.valueView = convertView.findViewById(R.id.value);
                holder.nameView.setSingleLine(mSingleLine);
                holder.descriptionView.setSingleLine(mSingleLine);
                if (mSingleLine) {
                    holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
                    holder.descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int imageId = mImageResourceId;
            if (imageId == 0) {
                Object image = getField(item, "N_IMAGE_ID");
                if (image instanceof Integer) {
                    imageId = (Integer) image;
                }
            }
            if (imageId != 0) {
                holder.iconView.setImageResource(imageId);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }

            Object name = getField(item, "N_NAME");
            holder.nameView.setText(name == null ? String.valueOf(item) : name.toString());

            Object description = mFieldCount >= 2 ? getField(item, "N_DESCRIPTION") : null;
            if (description != null && !TextUtils.isEmpty(description.toString())) {
                holder.descriptionView.setText(description.toString());
                holder.descriptionView.setVisibility(View.VISIBLE);
            } else {
                holder.descriptionView.setVisibility(View.GONE);
            }

            Object value = mFieldCount >= 3 ? getField(item, "N_VALUE") : null;
            if (value != null && !TextUtils.isEmpty(value.toString())) {
                holder.valueView.setText(mNumberValue ? formatNumber(value.toString()) : value.toString());
                holder.valueView.setTypeface(null, mNumberValue ? Typeface.BOLD : Typeface.NORMAL);
                holder.valueView.setVisibility(View.VISIBLE);
            } else {
                holder.valueView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
