package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.PopupWait;
import com.minedor.utils.ScrollListView;
import com.minedor.utils.SwipeLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

    private ScrollListView lw;
    private LwAdapter lwAdapter;
    private Spinner priceNameSpinner, contractSpinner, assortmentSpinner;

    private int selectedItem = -1;

    private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
    private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
    private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
    private Tables.T_ORDER_TITLE orderTitle;

    // Массив открытых типов номенклатур
    private ArrayList<Tables.O_NOMENCLATURE> openGroupArray;

    private ArrayList<Tables.T_ASSORTMENT> assortmentArray;

    // Выбранный ассортимент
    private Tables.T_ASSORTMENT selectedAssortment;

    private boolean assortmentChanged;

    private DiscountController mDiscountController;

    private class OnAssortmentChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (assortmentChanged)
                return;
            selectedItem = -1;
            openGroupArray.clear();
            selectedAssortment = assortmentArray.get(position);
            assortmentChanged = true;
            updateNomenList();
            assortmentChanged = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class OnWarehouseChange implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Tables.T_WAREHOUSE warehouse = warehouseArray.get(position);
            if (warehouse == null)
                return;
            orderTitle.N_WAREHOUSE_ID = warehouse.N_ID;

            // Склад может задавать свой ассортимент
            if (!Global.isEmpty(warehouse.N_ASSORTMENTID)) {
                for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                    if (warehouse.N_ASSORTMENTID.equals(assortment.N_ID)) {
                        assortmentSpinner.setSelection(assortmentArray.indexOf(assortment), false);
                        break;
                    }
                }
            } else {
                for (Tables.T_WAREHOUSE other : warehouseArray) {
                    if (!Global.isEmpty(other.N_ASSORTMENTID)) {
                        for (Tables.T_ASSORTMENT assortment : assortmentArray) {
                            if ("NULL".equalsIgnoreCase(assortment.N_ID)) {
                                assortmentSpinner.setSelection(assortmentArray.indexOf(assortment), false);
                                break;
                            }
                        }
                    }
                }
            }

            // Склад может задавать свой тип цен
            if (!Global.isEmpty(warehouse.N_PRICEID)) {
                for (Tables.T_PRICE_NAME name : priceNameArray) {
                    if (name.N_ID.equalsIgnoreCase(warehouse.N_PRICEID)) {
                        orderTitle.N_PRICEID = warehouse.N_PRICEID;
                        int index = priceNameArray.indexOf(name);
                        if (index != priceNameSpinner.getSelectedItemPosition()) {
                            priceNameSpinner.setSelection(index, false);
                            return;
                        }
                        break;
                    }
                }
            } else {
                for (Tables.T_WAREHOUSE other : warehouseArray) {
                    if (!Global.isEmpty(other.N_PRICEID)) {
                        Tables.T_CONTRACT contract = (Tables.T_CONTRACT) contractSpinner.getSelectedItem();
                        if (contract != null) {
                            setDefaultPrice(contract);
                            for (Tables.T_PRICE_NAME name : priceNameArray) {
                                if (name.N_ID.equals(orderTitle.N_PRICEID)) {
                                    int index = priceNameArray.indexOf(name);
                                    if (index != priceNameSpinner.getSelectedItemPosition()) {
                                        priceNameSpinner.setSelection(index, false);
                                        return;
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            lw.post(() -> Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning, new Void[0]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    public static class ViewHolder {
        int position;
        ImageView image;
        TextView nomenName, characteristicView, nomenPrice, nomenNumber, nomenStorecheck, commentView;
        ImageView setButton, checkView, discountImage;
        TextView nomenBalance, nomenPacking, unitName;
        LinearLayout packingLayout;
        LinearLayout nomenNumberLayout, nomenBottomLayout;
        LinearLayout nomenLayout;
        RelativeLayout substrateLayout;
        TextView discountText;
        String thumbnailFileName;
        LinearLayout lastOrderLayout, lastReturnLayout;
        TextView lastOrder, lastReturn;
        TextView lastOrderDate, lastReturnDate;
        TextView typeView;
        TextView showcase;
        LinearLayout showcaseLayout;
    }

    public static class ViewHolderSlidingDriwer {
        TextView nomenName, characteristicView, nomenPrice, nomenNumber, nomenStorecheck, nomenSum, commentView;
        TextView balanceView, profitView;
        TextView typeView, profitTitle, discountText;
        TextView discountPrice;
        LinearLayout nomenLayout;
    }

    private class SwipeController implements SwipeLayout.OnBracingMove {
        private final Tables.O_NOMENCLATURE item;

        public SwipeController(Tables.O_NOMENCLATURE item) {
            this.item = item;
        }

        @Override
        public void onBracingMove(SwipeLayout swipe, SwipeLayout.Pos pos) {
            boolean step = Global.preferences.getBoolean("control_of_packaging", false) && item.N_PACKING != 0;
            float packing = 1;
            if (item.N_PACKING > 0 && step)
                packing = item.N_PACKING;
            if (pos == SwipeLayout.Pos.CLOSE_LEFT) {
                item.N_NUMBER -= packing;
                if (item.N_NUMBER < 0)
                    item.N_NUMBER = 0;
                if (Global.isMultiplySelection() && item.N_CHECKED) {
                    for (Tables.O_NOMENCLATURE elementSQL : nomenSQLArray) {
                        if (!elementSQL.equals(item) && !elementSQL.N_ISGROUP) {
                            if (elementSQL.N_CHECKED) {
                                elementSQL.N_NUMBER -= packing;
                                if (elementSQL.N_NUMBER < 0)
                                    elementSQL.N_NUMBER = 0;
                                elementSQL.N_SUM = elementSQL.N_NUMBER * elementSQL.N_PRICE
                                        - elementSQL.N_NUMBER * elementSQL.N_PRICE * elementSQL.N_DISCOUNT_PERCENT / 100;
                                elementSQL.N_CHECKED = false;
                            }
                        } else
                            elementSQL.N_CHECKED = false;
                    }
                }
            } else if (pos == SwipeLayout.Pos.CLOSE_RIGHT) {
                item.N_NUMBER += packing;
                if (Global.isMultiplySelection() && item.N_CHECKED) {
                    for (Tables.O_NOMENCLATURE elementSQL : nomenSQLArray) {
                        if (!elementSQL.equals(item) && !elementSQL.N_ISGROUP) {
                            if (elementSQL.N_CHECKED) {
                                elementSQL.N_NUMBER += packing;
                                if (elementSQL.N_NUMBER < 0)
                                    elementSQL.N_NUMBER = 0;
                                elementSQL.N_SUM = elementSQL.N_NUMBER * elementSQL.N_PRICE
                                        - elementSQL.N_NUMBER * elementSQL.N_PRICE * elementSQL.N_DISCOUNT_PERCENT / 100;
                                elementSQL.N_CHECKED = false;
                            }
                        } else
                            elementSQL.N_CHECKED = false;
                    }
                }

            }
            item.N_SUM = item.N_NUMBER * item.N_PRICE - item.N_NUMBER * item.N_PRICE * item.N_DISCOUNT_PERCENT / 100;
            lwAdapter.notifyDataSetChanged();
            mDiscountController.checkOrderDiscount(true);
            totalSumOrder();
            blockingPriority();
            isModified = true;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ContractDiscountUpdater extends AsyncTask<Void, Void, Void> {
        private PopupWait pw;

        @Override
        protected void onPreExecute() {
            pw = new PopupWait(OrderView.this);
            pw.showFrontOf(lw);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HashMap<String, Float> tmpHash = DataBaseHelper.getInstance().get_ORDER_DISCOUNT(orderTitle);
            for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
                nomen.N_DISCOUNT_PERCENT = tmpHash == null ? 0f : tmpHash.get(nomen.N_ID) == null ? 0f : tmpHash.get(nomen.N_ID);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            pw.dismiss();
            updateNomenList();
            totalSumOrder();
            super.onPostExecute(resultado);
        }
    }


    public static boolean updaterRunning;


    @SuppressLint("StaticFieldLeak")
    private static class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ViewHolder> holderReference;
        private final int position;
        private final BitmapFactory.Options options;
        private Bitmap bitmap;
        private LwAdapter lwAdapter;

        public ThumbnailTask(ViewHolder holder, LwAdapter adapter, int position) {
            holderReference = new WeakReference<>(holder);
            this.position = position;
            lwAdapter = adapter;
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Thread.currentThread().setName("ThumbnailTask");

            ViewHolder holder = holderReference.get();
            if (holder != null && holder.position == position) {
                bitmap = BitmapFactory.decodeFile(Global.thumbnailDirectory + holder.thumbnailFileName, options);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            ViewHolder holder = holderReference.get();
            if (holder != null) {
                //Если в момент начала обработки и в момент после обработки ViewHolder
                //соответствует одному и тому же положению
                if (bitmap != null && holder.position == position) {


                    holder.image.setImageBitmap(bitmap);
                    holder.image.setVisibility(View.VISIBLE);
                    try {
                        Tables.O_NOMENCLATURE nom = (Tables.O_NOMENCLATURE) lwAdapter.getItem(position);
                        holder.image.setTag(nom);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }


                    bitmap = null;

                } else
                    holder.image.setVisibility(View.GONE);
            }

            super.onPostExecute(resultado);
        }
    }
}
