package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import java.util.ArrayList;

@SuppressLint("Range")
public class DataBaseHelper {

    public int getOrderBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_ORDER_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getOrderBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_ORDER_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPurchaseBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_PURCHASE_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPurchaseBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_PURCHASE_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getWarrantBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_CASH_WARRANTS WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getWarrantBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_CASH_WARRANTS WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getMessagesBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_MESSAGE_CLIENT WHERE N_NEW_MESSAGE = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getExternalBallon() {
        long time = System.currentTimeMillis();
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_EXTERNAL WHERE N_NEW = 1 AND N_IS_GROUP = 0 AND ((N_BEGIN_DATE <= " + time + " AND N_END_DATE >= " + Global.beginOfDay(time) + ") OR (IFNULL(N_BEGIN_DATE,0) = 0 AND IFNULL(N_END_DATE,0) = 0))", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getStorecheckBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_CLIENTID) FROM T_STORECHECK_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getStorecheckBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_CLIENTID) FROM T_STORECHECK_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getReturnBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_RETURN_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getInventoryBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_INVENTORY_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getReturnBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_RETURN_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getInventoryBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_INVENTORY_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getCashOrderBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CASH_ORDERS WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getCashOrderBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CASH_ORDERS WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPhotosBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_PHOTO_FILE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPhotosBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_PHOTO_FILE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getClientBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CLIENT WHERE N_CHANGED = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getClientBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CLIENT WHERE N_APPROVED = 0 AND N_CHANGED = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getNomenclatureBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_NOMENCLATURE WHERE N_CHANGED = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getNomenclatureBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_NOMENCLATURE WHERE N_APPROVED = 0 AND N_CHANGED = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getQuestionBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_ANSWER_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getQuestionBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_ANSWER_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getTaskBallon() {
        String sql;
        Cursor c;

        sql = Global.preferences.getBoolean("task_execution", false) ?
                "SELECT COUNT(N_ID) FROM T_TASK_EXECUTION WHERE N_UPLOAD = 0" : "SELECT COUNT(N_ID) FROM T_TASK WHERE IFNULL(N_DONE,0) = 0 AND N_BEGIN_DATE <= " + System.currentTimeMillis() +
                        " AND N_END_DATE >= " + Global.beginOfDay(System.currentTimeMillis());

        c = execCursorQuery(sql, false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getTaskBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c;

        if (Global.preferences.getBoolean("task_execution", false)) {
            c = execCursorQuery("SELECT COUNT(N_ID) FROM T_TASK_EXECUTION WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        } else return 0;

        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public String getLastMessage(String client_id) {
        Cursor c = execCursorQuery("SELECT N_TEXT FROM T_MESSAGE WHERE N_FROM_ID = " + quotesSQL(client_id) + "ORDER BY N_DATE DESC", false);
        String ret = null;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getString(0);
            c.close();
        }
        return ret;
    }

    public void getMessageClients(ArrayList<Tables.T_MESSAGE_CLIENT> tm_list) {
        tm_list.clear();
        String sql;
        if (!Global.preferences.getBoolean("show_offline_users", false))
            sql = "SELECT * FROM T_MESSAGE_CLIENT WHERE N_ONLINE = 1 OR N_NEW_MESSAGE = 1 ORDER BY N_ONLINE = 0, N_NAME";
        else
            sql = "SELECT * FROM T_MESSAGE_CLIENT ORDER BY N_ONLINE = 0, N_NAME";
        getTable(sql, Tables.T_MESSAGE_CLIENT.class, tm_list, false);
    }

    public void getChatMessages(String current_client_id, String client_id, ArrayList<Tables.T_MESSAGE> list) {
        list.clear();
        getTable("SELECT * FROM T_MESSAGE WHERE " +
                " (N_FROM_ID = " + quotesSQL(current_client_id) + " AND N_TO_ID = " + quotesSQL(client_id) + ") OR " +
                " (N_TO_ID = " + quotesSQL(current_client_id) + " AND N_FROM_ID = " + quotesSQL(client_id) + ")" +
                " ORDER BY N_DATE", Tables.T_MESSAGE.class, list, false);
    }

    public void updateMessageClient(Tables.T_MESSAGE_CLIENT mc) {

        Cursor c = execCursorQuery("SELECT * FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        if (c == null || c.getCount() == 0) {
            insertValues(mc);
        } else {
            execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET" + " N_ONLINE = " + (mc.N_ONLINE ? "1" : 0) + ", " +
                    " N_LAT = " + mc.N_LAT + ", " +
                    " N_LNG = " + mc.N_LNG + ", " +
                    " N_DATE = " + mc.N_DATE + " " +
                    "WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        }
        if (c != null) c.close();
    }

    public void clearNewMessage(Tables.T_MESSAGE_CLIENT tm) {
        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_NEW_MESSAGE = 0 WHERE N_ID = " + quotesSQL(tm.N_ID), false);
    }

    public void updateMessage(Tables.T_MESSAGE m) {

        execSimpleQuery("DELETE FROM T_MESSAGE WHERE N_ID = " + quotesSQL(m.N_ID), false);

        insertValues(m);

        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_NEW_MESSAGE = 1 WHERE N_ID = " + quotesSQL(m.N_FROM_ID), false);

    }

    public Tables.T_MESSAGE_CLIENT getMessageClient(String id) {
        Tables.T_MESSAGE_CLIENT result = new Tables.T_MESSAGE_CLIENT();

        Cursor c = execCursorQuery("SELECT * FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(id), false);
        if (c != null)
            if (c.moveToFirst()) {
                result.N_ID = c.getString(c.getColumnIndex("N_ID"));
                result.N_NAME = c.getString(c.getColumnIndex("N_NAME"));
                result.N_GROUP = c.getString(c.getColumnIndex("N_GROUP"));
                result.N_ONLINE = c.getInt(c.getColumnIndex("N_ONLINE")) == 1;
                c.close();
                return result;
            } else c.close();
        return null;
    }

    public void addNewMessage(Tables.T_MESSAGE tm) {
        tm.N_STATUS = 2;
        insertValues(tm);
    }

    public void setStatusMessage(Tables.T_MESSAGE tm, int status) {
        execSimpleQueryFast("UPDATE T_MESSAGE SET N_STATUS = " + status + " WHERE N_ID = " + quotesSQL(tm.N_ID));
    }

    public void setAllMessageClientOffline() {
        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_ONLINE = 0", false);
    }

    public boolean messageClientOnline(Tables.T_MESSAGE_CLIENT mc) {
        Cursor c = execCursorQuery("SELECT N_ONLINE FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        boolean result = false;
        if (c != null) {
            c.moveToFirst();
            result = c.getInt(0) == 1;
            c.close();
        }
        return result;
    }

    public boolean haveNewMessage(Tables.T_MESSAGE_CLIENT mc) {
        Cursor c = execCursorQuery("SELECT N_NEW_MESSAGE FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        boolean result = false;
        if (c != null) {
            c.moveToFirst();
            result = c.getInt(0) == 1;
            c.close();
        }
        return result;
    }

    // Updates positions of clients already in the list and appends the ones not yet there.
    public void get_MESSAGE_MAP(ArrayList<Tables.O_MESSAGE_MAP> list) {
        ArrayList<Tables.O_MESSAGE_MAP> new_items = new ArrayList<>();
        ArrayList<Tables.O_MESSAGE_MAP> new_list = new ArrayList<>();

        getTable("SELECT N_ID, N_NAME, N_LAT, N_LNG, N_DATE FROM T_MESSAGE_CLIENT " +
                "WHERE N_LAT <> 0 AND N_LNG <> 0 AND N_DATE > " + Global.beginOfDay(System.currentTimeMillis()), Tables.O_MESSAGE_MAP.class, new_items, false);

        for (Tables.O_MESSAGE_MAP new_item : new_items) {
            boolean is_new = true;
            for (Tables.O_MESSAGE_MAP item : list) {
                if (item.N_ID.equals(new_item.N_ID)) {
                    item.N_LAT = new_item.N_LAT;
                    item.N_LNG = new_item.N_LNG;
                    item.N_DATE = new_item.N_DATE;
                    is_new = false;
                }
            }
            if (is_new) new_list.add(new_item);
        }
        list.addAll(new_list);
    }

    public void fillSearchTable() {
        fillSearchTable(null);
    }


}
