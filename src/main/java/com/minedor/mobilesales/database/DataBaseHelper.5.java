package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables.T_ANSWER_TITLE;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_CASH_WARRANTS;
import com.minedor.mobilesales.database.Tables.T_COORDS;
import com.minedor.mobilesales.database.Tables.T_DRAG_VIEWS;
import com.minedor.mobilesales.database.Tables.T_STORECHECK_TITLE;
import java.util.ArrayList;

@SuppressLint("Range")
public class DataBaseHelper {
    
    private ArrayList<T_DRAG_VIEWS> getStandartDragView(){
        ArrayList<T_DRAG_VIEWS> arrayList = new ArrayList<>();
        int N_THEME_COLOR = Global.getThemeColor();
        arrayList.add(new T_DRAG_VIEWS(257, 0, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_route)));
        arrayList.add(new T_DRAG_VIEWS(258, 1, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_orders)));
        arrayList.add(new T_DRAG_VIEWS(259, 2, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_price)));
        arrayList.add(new T_DRAG_VIEWS(260, 3, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_debts)));
        arrayList.add(new T_DRAG_VIEWS(261, 4, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_cash_order)));
        arrayList.add(new T_DRAG_VIEWS(262, 5, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_balance)));
        arrayList.add(new T_DRAG_VIEWS(263, 6, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_storecheck)));
        arrayList.add(new T_DRAG_VIEWS(264, 7, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_return)));
        arrayList.add(new T_DRAG_VIEWS(265, 8, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_sales)));

        arrayList.add(new T_DRAG_VIEWS(272, 9, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_calc)));
        arrayList.add(new T_DRAG_VIEWS(273, 10, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_map)));
        arrayList.add(new T_DRAG_VIEWS(274, 11, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_exchange)));
        arrayList.add(new T_DRAG_VIEWS(275, 12, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_settings)));
        arrayList.add(new T_DRAG_VIEWS(276, 13, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_journal)));
        arrayList.add(new T_DRAG_VIEWS(277, 14, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_messages)));
        arrayList.add(new T_DRAG_VIEWS(278, 15, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_dynamic)));
        arrayList.add(new T_DRAG_VIEWS(279, 16, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_search)));
        arrayList.add(new T_DRAG_VIEWS(280, 17, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_photos)));
        arrayList.add(new T_DRAG_VIEWS(281, 18, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_archive)));
        arrayList.add(new T_DRAG_VIEWS(288, 18, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_reports)));
        arrayList.add(new T_DRAG_VIEWS(289, 19, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_admob)));

        arrayList.add(new T_DRAG_VIEWS(290, 20, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_questionnaire)));
        arrayList.add(new T_DRAG_VIEWS(291, 21, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_task)));

        arrayList.add(new T_DRAG_VIEWS(292, 22, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_support)));
        arrayList.add(new T_DRAG_VIEWS(293, 23, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_inventary)));
        arrayList.add(new T_DRAG_VIEWS(294, 24, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_nomenclature)));
        arrayList.add(new T_DRAG_VIEWS(295, 25, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_purchase)));
        arrayList.add(new T_DRAG_VIEWS(296, 26, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.cash_warrants_short)));

        arrayList.add(new T_DRAG_VIEWS(297, 27, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.phone_call)));
        arrayList.add(new T_DRAG_VIEWS(298, 28, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.text_upload)));
        arrayList.add(new T_DRAG_VIEWS(299, 29, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.returnable)));
        return arrayList;
    }
    public ArrayList<T_DRAG_VIEWS> getDragViews(){
        ArrayList<T_DRAG_VIEWS> thisRadViews = (ArrayList<T_DRAG_VIEWS>) getTable(T_DRAG_VIEWS.class, T_DRAG_VIEWS.class,
                "N_BUTTON_ID <> -1", "N_ORDER", false);
        ArrayList<T_DRAG_VIEWS> standart = getStandartDragView();
        int cl_standart_size = standart.size();
        if (thisRadViews == null) {
            thisRadViews = new ArrayList<>();
        }
        if (thisRadViews.size() == 0) {
            thisRadViews.addAll(standart);
            for (T_DRAG_VIEWS o : thisRadViews) {
                insertValues(o);
            }
        } else if (thisRadViews.size() != cl_standart_size) {
            for (T_DRAG_VIEWS view : standart) {
                if (!viewPresent(view.N_BUTTON_ID, thisRadViews)) {
                    thisRadViews.add(view);
                    insertValues(view);
                }
            }
        }

        if (Global.disableAd) {
            for (T_DRAG_VIEWS o : thisRadViews) {
                if (o.N_BUTTON_ID == 289) {
                    thisRadViews.remove(o);
                    break;
                }
            }
        }

        // the settings button can never be hidden
        for (T_DRAG_VIEWS o : thisRadViews) {
            if (o.N_BUTTON_ID == 275) {
                o.N_HIDDEN = false;
                break;
            }
        }
        return thisRadViews;
    }
    private boolean viewPresent(int N_BUTTON_ID, ArrayList<T_DRAG_VIEWS> views) {
        for (T_DRAG_VIEWS view : views)
            if (view.N_BUTTON_ID == N_BUTTON_ID)
                return true;
        return false;
    }

    public void setAllApproved() {
        ArrayList<String> updates = new ArrayList<>();
        Class<?> [] aClasses = Tables.class.getDeclaredClasses();
        for (Class<?> cl : aClasses) {
            String N_NAME = cl.getSimpleName();
            if (N_NAME.startsWith("T_")) {
                try {
                    cl.getField("N_APPROVED");
                } catch (Exception ignored) {continue;}

                StringBuilder update = new StringBuilder();
                update.append("UPDATE "); update.append(N_NAME); update.append(" SET N_APPROVED = 1");
                try {
                    cl.getField("N_NEW");
                    update.append(", N_NEW = 0");
                } catch (Exception ignored) {}
                try {
                    cl.getField("N_CHANGED");
                    update.append(", N_CHANGED = 0");
                } catch (Exception ignored) {}
                try {
                    cl.getField("N_UPLOAD");
                    update.append(", N_UPLOAD = 1");
                } catch (Exception ignored) {}
                updates.add(update.toString());
            }
        }
        DataBaseHelper.getInstance().beginTransaction();
        for (String sql : updates)
            execSimpleQueryFast(sql);
        DataBaseHelper.getInstance().endTransaction();
    }
    public void update_CASH_ORDER_APPROVED() {
        execSimpleQuery("UPDATE T_CASH_ORDERS SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_CASH_ORDERS  WHERE T_APPROVED_CASH_ORDERS.N_ID = T_CASH_ORDERS.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CASH_ORDERS WHERE T_APPROVED_CASH_ORDERS.N_ID = T_CASH_ORDERS.N_ID)", true);
        clearTable("T_APPROVED_CASH_ORDERS", false);
    }
    public void update_CASH_WARRANT_APPROVED() {
        execSimpleQuery("UPDATE T_CASH_WARRANTS SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_CASH_WARRANTS  WHERE T_APPROVED_CASH_WARRANTS.N_ID = T_CASH_WARRANTS.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CASH_WARRANTS WHERE T_APPROVED_CASH_WARRANTS.N_ID = T_CASH_WARRANTS.N_ID)", true);
        clearTable("T_APPROVED_CASH_WARRANTS", false);
    }
    public void update_ORDER_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_ORDER_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_ORDERS  WHERE T_APPROVED_ORDERS.N_ID = T_ORDER_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_ORDERS WHERE T_APPROVED_ORDERS.N_ID = T_ORDER_TITLE.N_ID)", true);
        clearTable("T_APPROVED_ORDERS", false);
    }
    public void update_PURCHASE_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_PURCHASE_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_PURCHASES  WHERE T_APPROVED_PURCHASES.N_ID = T_PURCHASE_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_PURCHASES WHERE T_APPROVED_PURCHASES.N_ID = T_PURCHASE_TITLE.N_ID)", true);
        clearTable("T_APPROVED_PURCHASES", false);
    }
    public void update_RETURN_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_RETURN_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_RETURNS  WHERE T_APPROVED_RETURNS.N_ID = T_RETURN_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_RETURNS WHERE T_APPROVED_RETURNS.N_ID = T_RETURN_TITLE.N_ID)", true);
        clearTable("T_APPROVED_RETURNS", false);
    }
    public void update_INVENTORY_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_INVENTORY_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_INVENTORY  WHERE T_APPROVED_INVENTORY.N_ID = T_INVENTORY_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_INVENTORY WHERE T_APPROVED_INVENTORY.N_ID = T_INVENTORY_TITLE.N_ID)", true);
        clearTable("T_APPROVED_INVENTORY", false);
    }
    public void update_ANSWER_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_ANSWER_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_ANSWERS  WHERE T_APPROVED_ANSWERS.N_ID = T_ANSWER_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_ANSWERS WHERE T_APPROVED_ANSWERS.N_ID = T_ANSWER_TITLE.N_ID)", true);
        clearTable("T_APPROVED_ANSWERS", false);
    }
    public void update_TASK_EXECUTION_APPROVED() {
        execSimpleQuery("UPDATE T_TASK_EXECUTION SET N_UPLOAD = 1, N_APPROVED =1 " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_TASK_EXECUTION WHERE T_APPROVED_TASK_EXECUTION.N_ID = T_TASK_EXECUTION.N_ID)", true);
        clearTable("T_APPROVED_TASK_EXECUTION", false);
    }
    public void update_CLIENT_APPROVED() {
        execSimpleQuery("UPDATE T_CLIENT SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CLIENT.N_ID)", true);
        execSimpleQuery("UPDATE T_CLIENT SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CLIENT.N_PARENTID)", true);
        execSimpleQuery("UPDATE T_CONTRACT SET N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CONTRACT.N_PARENTID)", true);
        clearTable("T_APPROVED_CLIENTS", false);
    }
    public void update_NOMENCLATURE_APPROVED() {
        execSimpleQuery("UPDATE T_NOMENCLATURE SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_NOMENCLATURE WHERE T_APPROVED_NOMENCLATURE.N_ID = T_NOMENCLATURE.N_ID)", true);
        clearTable("T_APPROVED_NOMENCLATURE", false);
    }
    public void update_PHOTO_APPROVED() {
        execSimpleQuery("UPDATE T_PHOTO_FILE SET N_UPLOAD = 1, N_APPROVED = 1 " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_PHOTOS WHERE T_APPROVED_PHOTOS.N_ID = T_PHOTO_FILE.N_ID)", true);
        clearTable("T_APPROVED_PHOTOS", false);
    }
    public void update_STORECHECK_APPROVED() {
        execSimpleQuery("UPDATE T_STORECHECK_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_STORECHECK  WHERE T_APPROVED_STORECHECK.N_ID = T_STORECHECK_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_STORECHECK WHERE T_APPROVED_STORECHECK.N_ID = T_STORECHECK_TITLE.N_ID)", true);
        clearTable("T_APPROVED_STORECHECK", false);
    }

    public void get_STORECHECK_TITLE_FOR_UPLOAD(ArrayList<T_STORECHECK_TITLE> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_STORECHECK_TITLE> myArray = (ArrayList<T_STORECHECK_TITLE>)getTable(T_STORECHECK_TITLE.class, T_STORECHECK_TITLE.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_ANSWER_TITLE_FOR_UPLOAD(ArrayList<T_ANSWER_TITLE> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_ANSWER_TITLE> myArray = (ArrayList<T_ANSWER_TITLE>)getTable(T_ANSWER_TITLE.class, T_ANSWER_TITLE.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_CASH_ORDERS_FOR_UPLOAD(ArrayList<T_CASH_ORDERS> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_CASH_ORDERS> myArray = (ArrayList<T_CASH_ORDERS>)getTable(T_CASH_ORDERS.class, T_CASH_ORDERS.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_CASH_WARRANTS_FOR_UPLOAD(ArrayList<T_CASH_WARRANTS> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_CASH_WARRANTS> myArray = (ArrayList<T_CASH_WARRANTS>)getTable(T_CASH_WARRANTS.class, T_CASH_WARRANTS.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_COORDS_FOR_UPLOAD(ArrayList<T_COORDS> coords) {
        coords.clear();
        long LAST_TIME_COORDS = Global.get_LAST_TIME_COORDS();
        ArrayList<T_COORDS> myArray = (ArrayList<T_COORDS>)getTable(T_COORDS.class, T_COORDS.class, "N_DATE > " + LAST_TIME_COORDS, "N_DATE", false);
        if (myArray != null) coords.addAll(myArray);
    }
    public void get_COORDS_FOR_GPS_INFO(ArrayList<T_COORDS> coords) {
        coords.clear();
        ArrayList<T_COORDS> arrayListdup = new ArrayList<>();
        getTable("SELECT * FROM T_COORDS ORDER BY N_DATE DESC LIMIT 10", T_COORDS.class, arrayListdup, false);
        for(int i = arrayListdup.size()-1; i>=0; i--) {
            coords.add(arrayListdup.get(i));
        }
    }
    public boolean isOrderPresentInDemo() {
        String datecond;

        datecond = String.valueOf(Global.beginOfDay(System.currentTimeMillis()));

        Cursor c = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_DATE > " + datecond +
                " UNION SELECT N_ID FROM T_RETURN_TITLE WHERE N_DATE > " + datecond + " LIMIT 1", false);
        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else if (c != null) {
            c.close();
        }
        return false;
    }
    public void get_COORDS_FOR_MAP(ArrayList<T_COORDS> coords, long date) {
        coords.clear();
        Cursor c = execCursorQuery("SELECT * FROM T_COORDS WHERE N_LNG <> 0 AND N_LAT <> 0 AND N_ACC < 150 AND N_DATE BETWEEN " +
                Global.beginOfDay(date) + " AND " +
                Global.endOfDay(date) + " ORDER BY N_DATE", false);
        if (c == null) return;
        double last_lat = 0, last_lng = 0;

        c.moveToFirst();

        boolean firstFlag = true;

        while (!c.isAfterLast()) {
            if (firstFlag) {
                firstFlag = false;
                last_lat = c.getDouble(c.getColumnIndex("N_LAT"));
                last_lng = c.getDouble(c.getColumnIndex("N_LNG"));
                long timestamp = c.getLong(c.getColumnIndex("N_DATE"));

                T_COORDS coord = new T_COORDS();
                coord.N_LAT = last_lat;
                coord.N_LNG = last_lng;
                coord.N_DATE = timestamp;
                coords.add(coord);
                c.moveToNext();
            }

            if (c.isAfterLast()) break;

            double lat = c.getDouble(c.getColumnIndex("N_LAT"));
            double lng = c.getDouble(c.getColumnIndex("N_LNG"));
            long timestamp = c.getLong(c.getColumnIndex("N_DATE"));
            double dist = distanseBetweenCoords(last_lat, last_lng, lat, lng);
            // skip points that barely moved; big jumps move the reference point but are not drawn
            if (dist > 10) {
                last_lat = lat;
                last_lng = lng;
                if (dist < 1500) {
                    T_COORDS coord = new T_COORDS();
                    coord.N_LAT = lat;
                    coord.N_LNG = lng;
                    coord.N_DATE = timestamp;
                    coords.add(coord);
                }
            }
            c.moveToNext();
        }
        c.close();
    }
}
