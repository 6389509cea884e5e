/*
 * Lists the home screen buttons stored in the database and lets the user hide or show each one and
 * pick its colour. onCreate loads the rows with getDragViews and gives them to LwAdapter. Each
 * edit changes the row object in that list and saves it at once with save_DragView, so database
 * and screen stay in step without reloading.
 */
package com.minedor.mobilesales.preference;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityBack;

import java.util.ArrayList;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class IconSettingsView extends ActivityBack
{
    /**
     * Caches one row's child views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder
    {
        ImageView iconView;
        TextView nameView;
        LinearLayout color1View;
        LinearLayout color2View;
        ImageView checkedView;
    }

    private static class LwAdapter extends ArrayAdapter<Tables.T_DRAG_VIEWS>
    {
        public LwAdapter(Context context, ArrayList<Tables.T_DRAG_VIEWS> data)
        {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // adapter's default.
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final Tables.T_DRAG_VIEWS row = getItem(position);
            ViewHolder holder;
            View view;
            if(convertView==null)
            {
                holder = new ViewHolder();
                view = View.inflate(getContext(), R.layout.icon_settings_view_list_item, null);
                holder.iconView = view.findViewById(R.id.icon);
                holder.nameView =  view.findViewById(R.id.name);
                holder.color1View =  view.findViewById(R.id.color1);
                holder.color2View =  view.findViewById(R.id.color2);
                holder.checkedView =  view.findViewById(R.id.checked);
                view.setTag(holder);
            }else
            {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // The colour swatches carry the icon view as their tag, so the picker callback can
            // repaint the icon background starting from the swatch it was opened on.
            holder.color1View.setTag(holder.iconView);
            holder.color2View.setTag(holder.iconView);

            // icon by home button id
            int iconId = 0;
            // 261 and 296 share one drawable; an id with no case keeps iconId at 0, which clears
            // the image instead of leaving the one from a recycled row.
            switch (row.N_BUTTON_ID)
            {
                case 257: iconId = R.drawable.ic_home_route; break;
                case 258: iconId = R.drawable.ic_home_order; break;
                case 259: iconId = R.drawable.ic_home_price; break;
                case 260: iconId = R.drawable.ic_home_debts; break;
                case 261:
                case 296: iconId = R.drawable.ic_home_cash_order; break;
                case 262: iconId = R.drawable.ic_home_balance; break;
                case 263: iconId = R.drawable.ic_home_storecheck; break;
                case 264: iconId = R.drawable.ic_home_return; break;
                case 265: iconId = R.drawable.ic_home_sales; break;
                case 272: iconId = R.drawable.ic_home_calc; break;
                case 273: iconId = R.drawable.ic_home_map; break;
                case 274: iconId = R.drawable.ic_home_exchange; break;
                case 275: iconId = R.drawable.ic_home_settings; break;
                case 276: iconId = R.drawable.ic_home_journal; break;
                case 277: iconId = R.drawable.ic_home_messages; break;
                case 278: iconId = R.drawable.ic_home_dynamic; break;
                case 279: iconId = R.drawable.ic_home_search; break;
                case 280: iconId = R.drawable.ic_home_photos; break;
                case 281: iconId = R.drawable.ic_home_archive; break;
                case 288: iconId = R.drawable.ic_home_external; break;
                case 289: iconId = R.drawable.ic_smile_0; break;
                case 290: iconId = R.drawable.ic_home_question; break;
                case 291: iconId = R.drawable.ic_home_task; break;
                case 292: iconId = R.drawable.ic_home_support; break;
                case 293: iconId = R.drawable.ic_home_inventory; break;
                case 294: iconId = R.drawable.ic_home_nomenclature; break;
                case 295: iconId = R.drawable.ic_home_purshase; break;
                case 297: iconId = R.drawable.ic_home_phone_call; break;
                case 298: iconId = R.drawable.ic_home_upload; break;
                case 299: iconId = R.drawable.ic_home_returnable; break;
            }
            holder.iconView.setImageResource(iconId);
            holder.nameView.setText(Global.isEmpty(row.N_DESCRIPTION) ? "" : row.N_DESCRIPTION);
            // Both gradient colours are N_COLOR1, so the icon background is a solid fill of that
            // colour.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{row.N_COLOR1, row.N_COLOR1});
            gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gd.setGradientRadius(Global.dpToPx(32));
            holder.iconView.setBackground(gd);
            // Only N_COLOR1 feeds the icon background; N_COLOR2 is only shown in its swatch and
            // has no picker here.
            holder.color1View.setBackgroundColor(row.N_COLOR1);
            holder.color2View.setBackgroundColor(row.N_COLOR2);

            // The image shows the inverse of N_HIDDEN: checked means the button is visible.
            holder.checkedView.setImageResource(row.N_HIDDEN ? R.drawable.ic_unchecked : R.drawable.ic_checked);
            // Listeners are set again on every bind, so a recycled view always acts on the row now
            // at its position, captured as row.
            holder.checkedView.setOnClickListener((View v)->
            {
                row.N_HIDDEN = !row.N_HIDDEN;
                DataBaseHelper.getInstance().save_DragView(row);
                ((ImageView)v).setImageResource(row.N_HIDDEN ? R.drawable.ic_unchecked : R.drawable.ic_checked);
            });

            // the settings button can't be hidden
            if(row.N_BUTTON_ID==275)
                holder.checkedView.setVisibility(View.INVISIBLE);
            else
                holder.checkedView.setVisibility(View.VISIBLE);

            // The picker opens with the current colour; on change it saves the row and repaints
            // the swatch and, through the tag set above, the icon background with a drawable built
            // as in getView.
            holder.color1View.setOnClickListener((View v)->
            {
                ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(), row.N_COLOR1);
                colorPickerDialog.setOnColorChangedListener((int color)->
                {
                    row.N_COLOR1 = color;
                    DataBaseHelper.getInstance().save_DragView(row);

                    v.setBackgroundColor(color);
                    GradientDrawable gd_ = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{row.N_COLOR1, row.N_COLOR1});
                    gd_.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    gd_.setGradientRadius(Global.dpToPx(32));
                    ((View)v.getTag()).setBackgroundDrawable(gd_);
                });
                colorPickerDialog.show();
            });

            return view;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The title feature is requested before the content view is set, as the framework
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.icon_settings_view);
        Global.setThemeColor(getWindow().getDecorView());

        // The same list backs the adapter, so the in-place edits made in getView are what the list
        // shows.
        ArrayList<Tables.T_DRAG_VIEWS> list = DataBaseHelper.getInstance().getDragViews();
        ((ListView)findViewById(R.id.list)).setAdapter(new LwAdapter(this, list));
        ((TextView)findViewById(R.id.title)).setText(R.string.header_settings);
    }
}
