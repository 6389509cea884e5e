/*
 * Shows a grid-like picker of items with icons and names, laid out as a list whose rows each hold
 * up to three cells. The constructor splits the items into groups of three, and the adapter fills
 * one inflated row layout per group, hiding the cells it does not need. Tapping a cell sends its
 * item, kept in the cell's tag, to the OnItemSelected listener and closes the dialog. On larger
 * screens, show() narrows the window after it has been created.
 */
package com.minedor.mobilesales.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.SquareImageView;
import com.minedor.utils.SquareLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class SelectionDialog extends Dialog {

    public interface OnItemSelected
    {
        void onItemSelected(Tables.O_BASE_INFO_TYPE item);
    }

    private OnItemSelected listener;
    public void setOnItemSelectListener(OnItemSelected listener)
    {
        this.listener = listener;
    }

    /**
     * Built in the constructor from the grouped rows and attached to the ListView in onCreate.
     */
    private final LwAdapter lwAdapter;

    public SelectionDialog(Context context, ArrayList<Tables.O_BASE_INFO_TYPE> items) {
        super(context);
        // Splits the items into rows by list position: indices 0 to 2 form the first row, 3 to 5
        // the next, and so on. For example, 7 items give rows of 3, 3 and 1, and an empty list
        // gives no rows.
        ArrayList<ArrayList<Tables.O_BASE_INFO_TYPE>> rows = new ArrayList<>();
        ArrayList<Tables.O_BASE_INFO_TYPE> currentRow = null;
        for(Tables.O_BASE_INFO_TYPE item : items)
        {
            if(items.indexOf(item) % 3 == 0)
            {
                currentRow = new ArrayList<>();
                rows.add(currentRow);
            }
            currentRow.add(item);
        }
        lwAdapter = new LwAdapter(context, rows);
    }

    @Override
    public void show() {
        super.show();
        // Only when the smaller screen side is above 320 does the width become that side minus one
        // eighth, for example 720 gives 720 - 90 = 630, while the height wraps the content. This
        // runs after super.show(), so onCreate has already set up the window.
        int screen_min = Math.min(Global.getScreenWidth(), Global.getScreenHeight());
        if(screen_min > 320) {
            int INSET = screen_min / 8;
            getWindow().setLayout(screen_min - INSET, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.selection_dialog_view);

        View cancelButton = findViewById(R.id.button_cancel);
        Global.setDrawableThemeColor(cancelButton);
        cancelButton.setOnClickListener(v -> { dismiss(); });

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(lwAdapter);
    }


    /**
     * Each list entry is one row of up to three items, drawn into a single inflated horizontal
     * layout.
     */
    private class LwAdapter extends ArrayAdapter<ArrayList<Tables.O_BASE_INFO_TYPE>>
    {
        public LwAdapter(Context context, List<ArrayList<Tables.O_BASE_INFO_TYPE>> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<Tables.O_BASE_INFO_TYPE> items = getItem(position);
            if (convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.selection_dialog_item, null);
            }

            LinearLayout layout = (LinearLayout) convertView;

            // Hides every cell first, so a recycled row that showed three items shows only as many
            // as the current row holds.
            for(int i = 0; i < layout.getChildCount(); i++)
            {
                layout.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            for(Tables.O_BASE_INFO_TYPE item : items)
            {
                // The item's index within its row selects the cell, so the row layout needs at
                // least three LinearLayout children, each with a SquareLayout whose first child is
                // the icon and second is the label.
                LinearLayout linearLayout = (LinearLayout)layout.getChildAt(items.indexOf(item));
                linearLayout.setVisibility(View.VISIBLE);
                SquareLayout squareLayout = (SquareLayout)linearLayout.getChildAt(0);
                SquareImageView iconView = (SquareImageView)squareLayout.getChildAt(0);
                TextView textView = (TextView)squareLayout.getChildAt(1);
                iconView.setImageResource(item.N_IMAGE_ID);
                textView.setText(item.N_NAME);
                // The item is stored in the tag, so the click handler reads whichever item the
                // cell currently shows, even after recycling.
                squareLayout.setTag(item);
                squareLayout.setOnClickListener(view -> {
                    if(SelectionDialog.this.listener != null)
                    {
                        SelectionDialog.this.listener.onItemSelected((Tables.O_BASE_INFO_TYPE) view.getTag());
                    }
                    SelectionDialog.this.dismiss();
                });

                // The resource must be a StateListDrawable whose first two states are
                // GradientDrawables: the first is painted dark grey and the second in the theme
                // colour before it becomes the cell background.
                Drawable stateDrawable1 = getContext().getResources().getDrawable(R.drawable.shape_rounded_20);
                StateListDrawable stateListDrawable1 = (StateListDrawable)stateDrawable1;
                DrawableContainer.DrawableContainerState containerState1 = (DrawableContainer.DrawableContainerState) stateListDrawable1.getConstantState();
                GradientDrawable d1 = (GradientDrawable) (containerState1.getChildren()[0]);
                d1.setColor(Color.DKGRAY);
                GradientDrawable d2 = (GradientDrawable) (containerState1.getChildren()[1]);
                d2.setColor(Global.getThemeColor());

                squareLayout.setBackgroundDrawable(stateDrawable1);
            }

            return convertView;
        }
    }
}
