package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.dialog.ListDialog;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.ScrollListView;
import com.minedor.utils.SwipeLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    private float group_sum_number;
    private float group_sum_storecheck;

    private ArrayList<Tables.O_STANDART> nomenStandart;
    private int allocateSales;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    private Set<String> thumbnailsSet;
    private boolean controlHierarchy;
    private boolean control_of_packaging;
    private Tables.T_ASSORTMENT selectedAssortment;
    private Spinner assortmentSpinner;

    private ArrayList<Tables.O_NOMENCLATURE> nomenArray;
    private ScrollListView lw;
    private EditText commentView;
    private LwAdapter lwAdapter;
    private int selectedItem = -1;
    private Tables.O_NOMENCLATURE restoreItemSelection;
    private int lastAssortmentIndex;

    private class LwAdapter extends ArrayAdapter<Tables.O_NOMENCLATURE> {
        private float smallFontSize;
        private float largeFontSize;
        private float minimumBalance;
        private boolean fastInput;
        private boolean isMultiplySelection;
        private boolean storecheckInOrder;
        private boolean hierarchyGroupAmount;
        private boolean codeInTitle;
        private boolean barcodeInTitle;
        private boolean showLastOrderDate;
        private SimpleDateFormat lastOrderDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final ViewHolder viewHolder;
            final Tables.O_NOMENCLATURE nomen = getItem(position);

            if (v == null) {
                viewHolder = new ViewHolder();
                v = View.inflate(getContext(), R.layout.order_view_list_item, null);
                ((SwipeLayout) v).setAutoCloseRight(true);
                ((SwipeLayout) v).setAutoCloseLeft(true);

                viewHolder.nomenLayout = v.findViewById(R.id.order_selection_list_item_layout);
                viewHolder.nomenNumberLayout = v.findViewById(R.id.order_selection_list_item_number_layout);

                viewHolder.nomenName = v.findViewById(R.id.order_selection_list_item_name);
                viewHolder.nomenNumber = v.findViewById(R.id.order_selection_list_item_number);
                viewHolder.nomenStorecheck = v.findViewById(R.id.order_selection_list_item_storecheck);
                viewHolder.nomenBalance = v.findViewById(R.id.order_selection_list_item_balance);
                viewHolder.nomenPacking = v.findViewById(R.id.order_selection_list_item_packing);
                viewHolder.nomenPrice = v.findViewById(R.id.order_selection_list_item_price);
                viewHolder.lastOrder = v.findViewById(R.id.order_selection_list_item_last_order);

                viewHolder.nomenBottomLayout = v.findViewById(R.id.order_selection_list_item_bottom_layout);
                viewHolder.unitName = v.findViewById(R.id.basic_unit);

                viewHolder.discountImage = v.findViewById(R.id.discount_image);
                viewHolder.discountText = v.findViewById(R.id.discount_text);

                viewHolder.showcaseLayout = v.findViewById(R.id.showcase_layout);

                viewHolder.showcase = v.findViewById(R.id.showcase_textview);

                viewHolder.packingLayout = v.findViewById(R.id.packing_layout);
                viewHolder.lastOrderLayout = v.findViewById(R.id.lastorder_layout);
                viewHolder.image = v.findViewById(R.id.image);
                viewHolder.characteristicView = v.findViewById(R.id.characteristic);
                viewHolder.substrateLayout = v.findViewById(R.id.substrate);
                viewHolder.commentView = v.findViewById(R.id.comment_view);
                viewHolder.lastReturnLayout = v.findViewById(R.id.lastreturn_layout);
                viewHolder.lastReturn = v.findViewById(R.id.order_selection_list_item_last_return);
                viewHolder.lastOrderDate = v.findViewById(R.id.last_order_date);
                viewHolder.lastReturnDate = v.findViewById(R.id.last_return_date);
                viewHolder.setButton = v.findViewById(R.id.set_button);
                viewHolder.checkView = v.findViewById(R.id.check_view);
                viewHolder.typeView = v.findViewById(R.id.type_view);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }
            if (viewHolder == null) return v;
            if (fastInput) {
                v.setOnClickListener(v1 -> {
                    OnClickListItem listItem = new OnClickListItem();
                    listItem.onItemClick(lw, v1, position, 0);
                });
            }
            if (nomen != null && Global.isEmpty(nomen.N_CHARACTER_NAME) && Global.isEmpty(nomen.N_PRICE_NAME)) {
                viewHolder.characteristicView.setVisibility(View.GONE);
            } else {
                viewHolder.characteristicView.setVisibility(View.VISIBLE);

                String characteristicName = "";
                if (!Global.isEmpty(nomen.N_CHARACTER_NAME))
                    characteristicName = nomen.N_CHARACTER_NAME;

                if (!Global.isEmpty(nomen.N_PRICE_NAME))
                    characteristicName += " " + nomen.N_PRICE_NAME;
                viewHolder.characteristicView.setText(characteristicName.trim());
            }

            String title = Global.getNomenName(nomen, codeInTitle);
            if (barcodeInTitle && !nomen.N_ISGROUP && !Global.isEmpty(nomen.N_BARCODE)) {
                title += " " + nomen.N_BARCODE;
            }
            if (Global.isEmpty(mFilter))
                viewHolder.nomenName.setText(title);
            else {
                SpannableString string = new SpannableString(title);
                int i = title.toLowerCase(Locale.getDefault()).indexOf(mFilter.toLowerCase());
                if (i != -1) {
                    string.setSpan(new ForegroundColorSpan(Color.BLUE), i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                    string.setSpan(boldSpan, i, i + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                viewHolder.nomenName.setText(string);
            }

            viewHolder.nomenName.setTextSize(largeFontSize);
            viewHolder.nomenBalance.setTextSize(smallFontSize);
            viewHolder.nomenPacking.setTextSize(smallFontSize);
            viewHolder.nomenPrice.setTextSize(smallFontSize);

            viewHolder.showcase.setTextSize(smallFontSize);
            viewHolder.lastOrder.setTextSize(smallFontSize);
            viewHolder.lastReturn.setTextSize(smallFontSize);
            viewHolder.characteristicView.setTextSize(smallFontSize);
            viewHolder.commentView.setTextSize(smallFontSize);
            viewHolder.lastOrderDate.setTextSize(smallFontSize - 4f);

            viewHolder.nomenName.setMinLines(1);

            if (isMultiplySelection) {
                viewHolder.checkView.setVisibility(View.VISIBLE);
                viewHolder.checkView.setImageResource(nomen.N_CHECKED ? R.drawable.ic_checked : R.drawable.ic_unchecked);
                viewHolder.checkView.setOnClickListener(v1 -> {
                    setChecked(nomen, !nomen.N_CHECKED);
                    notifyDataSetChanged();
                });
            } else {
                viewHolder.checkView.setVisibility(View.GONE);
                viewHolder.checkView.setOnClickListener(null);
            }

            if (nomen.N_ISGROUP) {
                ((SwipeLayout) v).setCanOpen(false);
                viewHolder.nomenLayout.setMinimumHeight(0);
                viewHolder.nomenStorecheck.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.GONE);
                viewHolder.substrateLayout.setVisibility(View.GONE);
                viewHolder.commentView.setVisibility(View.GONE);
                viewHolder.setButton.setVisibility(View.GONE);
                viewHolder.typeView.setVisibility(View.GONE);

                viewHolder.nomenName.setTypeface(null, Typeface.BOLD);

                if (nomen.N_BG_COLOR > 0) {
                    viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setBackgroundColor(0x00000000);
                }

                if (nomen.N_TEXT_COLOR > 0) {
                    viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setTextColor(Color.WHITE);
                }
                viewHolder.nomenNumber.setBackgroundColor(0x00000000);
                viewHolder.nomenBottomLayout.setVisibility(View.GONE);
                if (controlHierarchy) {
                    viewHolder.nomenName.setMinLines(2);
                    viewHolder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                    viewHolder.unitName.setVisibility(View.VISIBLE);
                    viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                    group_sum_number = group_sum_storecheck = 0f;
                    if (hierarchyGroupAmount) {
                        getSumForGroup(nomen);
                        String text = Global.sumFormat(group_sum_number);
                        viewHolder.nomenNumber.setText(text);
                        text = Global.sumFormat(group_sum_storecheck);
                        viewHolder.nomenStorecheck.setText(text);
                    } else {
                        viewHolder.nomenNumber.setText("");
                        viewHolder.nomenStorecheck.setText("");
                    }
                    viewHolder.nomenName.setSingleLine(false);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setTextColor(Color.WHITE);
                    viewHolder.nomenStorecheck.setTypeface(null, Typeface.BOLD);
                    viewHolder.unitName.setText("");

                    if (isGroupOpen(nomen)) {
                        int color = Global.getOpenGroupColor();
                        viewHolder.nomenLayout.setBackgroundColor(color);
                    } else if (isParentOpen(nomen)) {
                        viewHolder.nomenLayout.setBackgroundColor(Global.getOpenChildColor());
                    } else {
                        int color = Global.getClosedGroupColor();
                        viewHolder.nomenLayout.setBackgroundColor(color);
                    }
                } else {
                    viewHolder.unitName.setVisibility(View.GONE);
                    viewHolder.nomenNumberLayout.setVisibility(View.GONE);
                    viewHolder.nomenLayout.setBackgroundColor(Global.getOpenGroupColor());
                }

                ((SwipeLayout) v).setBracingListener(null);

                return v;
            } else {
                ((SwipeLayout) v).setCanOpen(fastInput);

                viewHolder.nomenLayout.setBackgroundColor(Color.WHITE);
                viewHolder.substrateLayout.setVisibility(View.VISIBLE);
                v.setBackgroundColor(0xFF444444);

                if (storecheckInOrder) {
                    viewHolder.nomenStorecheck.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.nomenStorecheck.setVisibility(View.GONE);
                }

                viewHolder.nomenName.setTypeface(null, Typeface.NORMAL);
                viewHolder.nomenNumberLayout.setVisibility(View.VISIBLE);
                viewHolder.nomenBottomLayout.setVisibility(View.VISIBLE);

                viewHolder.nomenName.setSingleLine(false);
                viewHolder.nomenName.setMaxLines(5);
                viewHolder.nomenName.setTextColor(Color.BLACK);
                viewHolder.unitName.setVisibility(View.VISIBLE);

                if (nomen.N_HAS_SET) {
                    viewHolder.setButton.setVisibility(View.VISIBLE);
                    if (selectedAssortment != null && selectedAssortment.N_ID.startsWith("SET ")) {
                        // leave the set assortment and reselect the item it was opened from
                        viewHolder.setButton.setImageResource(R.drawable.button_back_gray);
                        viewHolder.setButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                assortmentSpinner.setSelection(lastAssortmentIndex);
                                if (restoreItemSelection != null) {
                                    lw.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            int index = -1;
                                            for (int i = 0; i < nomenArray.size(); i++) {
                                                Tables.O_NOMENCLATURE item = nomenArray.get(i);
                                                if (TextUtils.equals(item.N_ID, restoreItemSelection.N_ID)) {
                                                    index = i;
                                                    break;
                                                }
                                            }
                                            if (index != -1) {
                                                Global.selectConvertView(index, lw);
                                            }
                                            restoreItemSelection = null;
                                        }
                                    }, 100);

                                }
                            }
                        });
                    } else {
                        viewHolder.setButton.setImageResource(R.drawable.button_set);
                        viewHolder.setButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastAssortmentIndex = assortmentSpinner.getSelectedItemPosition();
                                restoreItemSelection = nomen;
                                ArrayList<Tables.T_NOMEN_SET> assortment = Tables.T_NOMEN_SET.fromNomenclature(nomen);
                                if (assortment.size() == 1) {
                                    updateSetAssortment(assortment.get(0));
                                } else {
                                    ListDialog<Tables.T_NOMEN_SET> dialog = new ListDialog<>(OrderView.this, assortment, 2, false);
                                    dialog.setCanSelectItem();
                                    dialog.setOnListItemSelectListener(new ListDialog.OnListItemSelectedListener() {
                                        @Override
                                        public void onItemSelect(Object item) {
                                            Tables.T_NOMEN_SET nomenSet = (Tables.T_NOMEN_SET) item;
                                            updateSetAssortment(nomenSet);
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });
                    }
                } else {
                    viewHolder.setButton.setVisibility(View.GONE);
                    viewHolder.setButton.setOnClickListener(null);
                }
                if (nomen.N_FACTOR == 1) {
                    viewHolder.unitName.setText(nomen.N_BASIC_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.NORMAL);
                } else {
                    viewHolder.unitName.setText(nomen.N_UNIT_NAME);
                    viewHolder.unitName.setTypeface(null, Typeface.BOLD);
                }
                if (nomen.N_DISCOUNT_PERCENT != 0) {
                    viewHolder.discountImage.setVisibility(View.VISIBLE);
                    viewHolder.discountText.setVisibility(View.VISIBLE);
                    viewHolder.discountText.setText(Global.formatDiscount(nomen.N_DISCOUNT_PERCENT) + "%");
                } else {
                    viewHolder.discountImage.setVisibility(View.GONE);
                    viewHolder.discountText.setVisibility(View.GONE);
                }
                if (nomen.N_SHOWCASE > 0) {
                    viewHolder.showcaseLayout.setVisibility(View.VISIBLE);
                    viewHolder.showcase.setText(Global.sumFormat(nomen.N_SHOWCASE * nomen.N_FACTOR));
                } else {
                    viewHolder.showcaseLayout.setVisibility(View.GONE);
                }
                viewHolder.nomenBalance.setText(Global.sumFormat(nomen.N_BALANCE / nomen.N_FACTOR));
                if (nomen.N_BALANCE < minimumBalance)
                    viewHolder.nomenBalance.setTextColor(Color.RED);
                else {
                    viewHolder.nomenBalance.setTextColor(Color.BLACK);
                }
                if (nomen.N_PACKING > 0) {
                    viewHolder.packingLayout.setVisibility(View.VISIBLE);
                    viewHolder.nomenPacking.setText(Global.sumFormat(nomen.N_PACKING / nomen.N_FACTOR));
                } else {
                    viewHolder.packingLayout.setVisibility(View.GONE);
                }
                if (control_of_packaging && nomen.N_PACKING > 1)
                    viewHolder.nomenPacking.setTypeface(null, Typeface.BOLD);
                else
                    viewHolder.nomenPacking.setTypeface(null, Typeface.NORMAL);
                if (nomen.N_NUMBER > 0) {
                    viewHolder.nomenNumber.setTypeface(null, Typeface.BOLD);
                    viewHolder.nomenNumber.setShadowLayer(3, 0, 0, Color.YELLOW);
                } else {
                    viewHolder.nomenNumber.setShadowLayer(0, 0, 0, 0);
                    viewHolder.nomenNumber.setTypeface(null, Typeface.NORMAL);
                }
                if (Global.isEmpty(nomen.N_COMMENT))
                    viewHolder.commentView.setVisibility(View.GONE);
                else {
                    viewHolder.commentView.setVisibility(View.VISIBLE);
                    viewHolder.commentView.setText(nomen.N_COMMENT);
                }
                if (nomen.isReturnable()) {
                    viewHolder.typeView.setVisibility(View.VISIBLE);
                    viewHolder.typeView.setText(R.string.returnable);
                } else {
                    viewHolder.typeView.setVisibility(View.GONE);
                }
                viewHolder.nomenNumber.setTextColor(Color.BLACK);
                viewHolder.nomenStorecheck.setTypeface(null, Typeface.NORMAL);

                if (nomen.N_DISCOUNT_PERCENT != 0) {
                    viewHolder.nomenPrice.setText(Global.sumFormat(nomen.N_PRICE * nomen.N_FACTOR - (nomen.N_PRICE * nomen.N_FACTOR * nomen.N_DISCOUNT_PERCENT / 100)));
                    viewHolder.nomenPrice.setTextColor(Color.BLUE);
                } else {
                    viewHolder.nomenPrice.setText(Global.sumFormat(nomen.N_PRICE * nomen.N_FACTOR));
                    viewHolder.nomenPrice.setTextColor(Color.BLACK);
                }
                if (nomen.N_MANUAL_PRICE)
                    viewHolder.nomenPrice.setTextColor(Color.RED);
                viewHolder.nomenNumber.setText(Global.sumFormat(nomen.N_NUMBER / nomen.N_FACTOR));
                viewHolder.nomenStorecheck.setText(Global.sumFormat(nomen.N_STORECHECK / nomen.N_FACTOR));
                if (nomen.N_LASTORDER > 0) {
                    viewHolder.lastOrderLayout.setVisibility(View.VISIBLE);
                    if (showLastOrderDate) {
                        viewHolder.lastOrderDate.setVisibility(View.VISIBLE);
                        viewHolder.lastOrderDate.setText(lastOrderDateFormat.format(nomen.N_LAST_ORDER_DATE));
                    } else {
                        viewHolder.lastOrderDate.setVisibility(View.GONE);
                    }
                    viewHolder.lastOrder.setText(Global.sumFormat(nomen.N_LASTORDER / nomen.N_FACTOR));
                } else
                    viewHolder.lastOrderLayout.setVisibility(View.GONE);

                if (nomen.N_LASTRETURN > 0) {
                    viewHolder.lastReturnLayout.setVisibility(View.VISIBLE);
                    viewHolder.lastReturn.setText(Global.sumFormat(nomen.N_LASTRETURN / nomen.N_FACTOR));
                    if (showLastOrderDate) {
                        viewHolder.lastReturnDate.setVisibility(View.VISIBLE);
                        viewHolder.lastReturnDate.setText(lastOrderDateFormat.format(nomen.N_LAST_RETURN_DATE));
                    } else {
                        viewHolder.lastReturnDate.setVisibility(View.GONE);
                    }
                } else
                    viewHolder.lastReturnLayout.setVisibility(View.GONE);

                if ((allocateSales != 0) && nomen.N_ALL_SALES != 0) {
                    viewHolder.nomenName.setTextColor(Color.BLUE);
                } else {
                    if (nomen.N_TEXT_COLOR > 0) {
                        viewHolder.nomenName.setTextColor(nomen.N_TEXT_COLOR | 0xff000000);
                    } else {
                        viewHolder.nomenName.setTextColor(Color.BLACK);
                    }
                }
                if (nomen.N_BG_COLOR > 0) {
                    viewHolder.nomenName.setBackgroundColor(nomen.N_BG_COLOR | 0xff000000);
                } else {
                    viewHolder.nomenName.setBackgroundColor(0x00000000);
                }

                if (selectedItem != -1 && position == selectedItem) {
                    viewHolder.nomenLayout.setBackgroundColor(0xffaaaefe);
                } else {
                    viewHolder.nomenLayout.setBackgroundColor(Color.WHITE);
                }
                if (nomenStandart != null)
                    for (Tables.O_STANDART standart : nomenStandart) {
                        if (standart.isNomenInStandart(nomen)) {
                            if (!standart.ifSKUComplected(nomenSQLArray)) {
                                viewHolder.nomenName.setTextColor(Color.RED);
                            }
                        }
                    }

                viewHolder.position = position;

                String thumbnailName = nomen.N_ID + ".pic";
                if (thumbnailsSet.contains(thumbnailName)) {
                    viewHolder.thumbnailFileName = thumbnailName;
                    if (Global.preferences.getBoolean("show_thumbnails", false)) {
                        Global.executeAsyncTask(new ThumbnailTask(viewHolder, lwAdapter, position), false);
                    } else {
                        viewHolder.image.setImageResource(R.drawable.ic_thumbnails);
                    }
                    viewHolder.image.setTag(nomen);
                    viewHolder.image.setVisibility(View.VISIBLE);
                    viewHolder.image.setClickable(true);
                    viewHolder.image.setOnClickListener(v1 -> onClickThumbnail(v1));
                } else {
                    viewHolder.image.setVisibility(View.GONE);
                    viewHolder.thumbnailFileName = "";

                }

                ((SwipeLayout) v).setBracingListener(new SwipeController(nomen));
            }
            return v;
        }
    }

    public static class ViewHolder {
        LinearLayout nomenLayout;
        LinearLayout nomenNumberLayout;
        TextView nomenName;
        TextView nomenNumber;
        TextView nomenStorecheck;
        TextView nomenBalance;
        TextView nomenPacking;
        TextView nomenPrice;
        TextView lastOrder;
        LinearLayout nomenBottomLayout;
        LinearLayout showcaseLayout;
        TextView unitName;
        ImageView discountImage;
        TextView discountText;
        TextView showcase;
        LinearLayout packingLayout;
        LinearLayout lastOrderLayout;
        ImageView image;
        TextView characteristicView;
        RelativeLayout substrateLayout;
        TextView commentView;
        LinearLayout lastReturnLayout;
        TextView lastReturn;
        int position;
        TextView lastOrderDate;
        TextView lastReturnDate;
        ImageView setButton;
        ImageView checkView;
        TextView typeView;
        String thumbnailFileName;
    }
}
