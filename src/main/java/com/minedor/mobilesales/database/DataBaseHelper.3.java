package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

@SuppressLint("Range")
public class DataBaseHelper {

    public boolean isAssressNew(String assressId) {
        boolean res = false;
        Cursor c = execCursorQuery("SELECT N_ID FROM T_CLIENT WHERE N_NEW = 1 AND N_APPROVED = 0 AND N_ID = " + quotesSQL(assressId), false);
        if (c != null) {
            res = c.moveToFirst();
            c.close();
        }
        return res;
    }

    public void deleteNomenclature(String nomId) {
        execSimpleQueryFast("DELETE FROM T_NOMENCLATURE WHERE N_ID = " + quotesSQL(nomId));
        execSimpleQueryFast("DELETE FROM T_APPROVED_NOMENCLATURE WHERE N_ID = " + quotesSQL(nomId));
    }

    public void deleteClient(String clientId) {
        Tables.T_ORDER_TITLE o;
        execSimpleQuery("DELETE FROM T_CASH_ORDERS WHERE N_PARENTID = " + quotesSQL(clientId), false);
        execSimpleQuery("DELETE FROM T_DEBTS WHERE N_PARENTID = " + quotesSQL(clientId), false);

        Cursor c1 = execCursorQuery("SELECT N_ID FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(clientId), false);
        if (c1 != null) {
            for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
                String adressId = c1.getString(0);
                Cursor c2 = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                if (c2 != null) {
                    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
                        o = new Tables.T_ORDER_TITLE();
                        o.N_ID = c2.getString(0);
                        delete_ORDER(o);
                    }
                    c2.close();
                }
                execSimpleQuery("DELETE FROM T_STORECHECK_TABLE WHERE N_TITLEID IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId) + ")", false);
                execSimpleQuery("DELETE FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_TASK WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_TASK_EXECUTION WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_ALLOWED_PRICE WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_PHONE_CALLS WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
            }
            c1.close();
        }
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(clientId), false);
        execSimpleQuery("DELETE FROM T_CONTRACT WHERE N_PARENTID = " + quotesSQL(clientId), false);
    }

    public void markRemoveAddress(String adressId) {
        execSimpleQueryFast("UPDATE T_CLIENT SET N_REMOVE_MARKER = 1, N_CHANGED = 1, N_APPROVED = 0 WHERE N_ID = " + quotesSQL(adressId));
    }
    
    public void deleteAddress(String adressId) {
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_ID = " + quotesSQL(adressId), false);

        Cursor c2 = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        if (c2 != null) {
            for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
                Tables.T_ORDER_TITLE o = new Tables.T_ORDER_TITLE();
                o.N_ID = c2.getString(0);
                delete_ORDER(o);
            }
            c2.close();
        }

        execSimpleQuery("DELETE FROM T_STORECHECK_TABLE WHERE N_TITLEID IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId) + ")", false);
        execSimpleQuery("DELETE FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_TASK WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_TASK_EXECUTION WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_ALLOWED_PRICE WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_PHONE_CALLS WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);

        execSimpleQuery("DELETE FROM T_APPROVED_CLIENTS WHERE N_ID = " + quotesSQL(adressId), false);
    }

    public void deleteAddressOnly(String adressId) {
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_ID = " + quotesSQL(adressId), false);
    }

    public ArrayList<Tables.T_CLIENT> get_T_CLIENT_FOR_DAY_OF_WEEK(int day_of_week) {
        ArrayList<Tables.T_CLIENT> O_CLIENT = new ArrayList<Tables.T_CLIENT>();
        getTable("SELECT * FROM T_CLIENT " +
                        " WHERE (substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000') " +
                        "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3), N_NAME",
                Tables.T_CLIENT.class, O_CLIENT, false);
        return O_CLIENT;
    }
    public ArrayList<Tables.T_CLIENT> get_ALL_T_CLIENT() {
        ArrayList<Tables.T_CLIENT> O_CLIENT = new ArrayList<Tables.T_CLIENT>();
        getTable("SELECT * FROM T_CLIENT " +
                        "ORDER BY N_NAME",
                Tables.T_CLIENT.class, O_CLIENT, false);
        return O_CLIENT;
    }
    public void get_CLIENTS_FOR_DAY_OF_WEEK(int day_of_week, ArrayList<Tables.O_CLIENT> O_CLIENTTEMP, long date,  String filter_mas) {
        O_CLIENTTEMP.clear();
        String query;
        String str_query = "";
        if(!Global.isEmpty(filter_mas))
            str_query  = quotesSQL(filter_mas) + " LIKE '%'||c.N_ID||'%' AND ";

        if (day_of_week != 0) {
            String s_date_from = String.valueOf(Global.beginOfDay(date));
            String s_date_to = String.valueOf(Global.endOfDay(date));
            String s_date_from_Int = String.valueOf(Global.beginOfDay(date));
            String s_date_to_Int = String.valueOf(Global.endOfDay(date));
            String s_date_from_Month = String.valueOf(Global.getBeginOfMonth());

            query = "SELECT DISTINCT e.N_EXTERNAL, c.N_REMOVE_MARKER, c.N_PARENTID, c.N_MAX_DEBT," +
                    " c.N_GROUP_NAME, c.N_NAME, c.N_EVEN_WEEK," +
                    " d.N_SUM, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM, o1.N_MOUNTH_ORDERS," +
                    " ch.N_CASH_SUM, o.N_SHIPPED_COUNT, ch.N_CASH_COUNT, CASE WHEN coords.N_LAT = 0 THEN 0 ELSE 1 END AS N_HAS_COORDS," +
                    " d.N_SUM_OVERDUE" +
                    " FROM T_CLIENT AS c" +
                    " LEFT JOIN (SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID) AS d" +
                    " ON d.N_PARENTID = c.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID, MIN(IFNULL(N_LAT,0)) AS N_LAT FROM T_CLIENT GROUP BY N_PARENTID) AS coords" +
                    " ON coords.N_PARENTID = c.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_CASH_COUNT, SUM(N_SUM) AS N_CASH_SUM" +
                    " FROM T_CASH_ORDERS " +
                    " WHERE N_DATE >= " + s_date_from + " AND N_DATE <= " + s_date_to +
                    " GROUP BY N_PARENTID) AS ch" +
                    " ON c.N_PARENTID = ch.N_PARENTID" +

                    " LEFT JOIN (SELECT COUNT(e.N_ID) AS N_EXTERNAL, MIN(e.N_BEGIN_DATE) AS N_BEGIN_DATE, MAX(e.N_END_DATE) AS N_END_DATE, c.N_PARENTID" +
                    " FROM T_CLIENT AS c " +
                    " INNER JOIN T_EXTERNAL AS e " +
                    " ON e.N_CLIENT_ID = c.N_ID" +
                    " GROUP BY c.N_PARENTID) AS e" +
                    " ON e.N_PARENTID = c.N_PARENTID AND (" + date + " BETWEEN e.N_BEGIN_DATE AND e.N_END_DATE OR IFNULL(e.N_BEGIN_DATE,0) = 0)" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM, SUM(N_SHIPPED) AS N_SHIPPED_COUNT" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + s_date_from_Int + " AND N_DATE <= " + s_date_to_Int +
                    " GROUP BY N_PARENTID) AS o " +
                    " ON c.N_PARENTID = o.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_MOUNTH_ORDERS" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + s_date_from_Month +
                    " GROUP BY N_PARENTID) AS o1" +
                    " ON c.N_PARENTID = o1.N_PARENTID" +
                    " WHERE IFNULL(c.N_REMOVE_MARKER,0) = 0 AND " + str_query + " (substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000') " +
                    "OR (c.N_PARENTID IN (SELECT DISTINCT N_PARENTID FROM T_ORDER_TITLE WHERE N_DATE >= " + Global.beginOfDay(date) + " AND N_DATE <= " + Global.endOfDay(date) + ")) " +
                    "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3), c.N_NAME COLLATE NOCASE";
        } else
            query = "SELECT DISTINCT e.N_EXTERNAL, c.N_REMOVE_MARKER, c.N_PARENTID, c.N_MAX_DEBT," +
                    " c.N_GROUP_NAME, c.N_NAME, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM, o1.N_MOUNTH_ORDERS," +
                    " ch.N_CASH_SUM, o.N_SHIPPED_COUNT, ch.N_CASH_COUNT, d.N_SUM, d.N_SUM_OVERDUE," +
                    " CASE WHEN coords.N_LAT = 0 THEN 0 ELSE 1 END AS N_HAS_COORDS" +
                    " FROM T_CLIENT AS c " +
                    " LEFT JOIN (SELECT N_PARENTID, MIN(IFNULL(N_LAT,0)) AS N_LAT FROM T_CLIENT GROUP BY N_PARENTID) AS coords" +
                    " ON coords.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID) AS d " +
                    " ON d.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT COUNT(e.N_ID) AS N_EXTERNAL, c.N_PARENTID" +
                    " FROM T_CLIENT AS c " +
                    " INNER JOIN T_EXTERNAL AS e " +
                    " ON e.N_CLIENT_ID = c.N_ID" +
                    " GROUP BY c.N_PARENTID) AS e" +
                    " ON e.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_CASH_COUNT, SUM(N_SUM) AS N_CASH_SUM" +
                    " FROM T_CASH_ORDERS " +
                    " GROUP BY N_PARENTID) AS ch " +
                    " ON c.N_PARENTID = ch.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM, SUM(N_SHIPPED) AS N_SHIPPED_COUNT" +
                    " FROM T_ORDER_TITLE " +
                    " GROUP BY N_PARENTID) AS o" +
                    " ON c.N_PARENTID = o.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_MOUNTH_ORDERS" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + Global.getBeginOfMonth() +
                    " GROUP BY N_PARENTID) AS o1" +
                    " ON c.N_PARENTID = o1.N_PARENTID" +
                    " WHERE " + str_query + " 1  AND IFNULL(c.N_REMOVE_MARKER,0) = 0" +
                    " ORDER BY c.N_NAME COLLATE NOCASE";


        Cursor c = execCursorQuery(query, false);
        HashSet<String> uniqueParentsIds = new HashSet<>();
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                Tables.O_CLIENT cl = new Tables.O_CLIENT(c);
                // Пропускаем помеченных на удаление и повторы по N_PARENTID
                if(!cl.N_REMOVE_MARKER && (cl.N_PARENTID == null || !uniqueParentsIds.contains(cl.N_PARENTID))) {
                    O_CLIENTTEMP.add(cl);
                    uniqueParentsIds.add(cl.N_PARENTID);
                }
            }
            c.close();
        }
    }

    public void get_DEBTS_FOR_SPINNER(ArrayList<Tables.O_DEBTS_SPINNER> O_DEBTS_SPINNER, String number) {
        O_DEBTS_SPINNER.clear();
        getTable("SELECT IFNULL(N_BASE_ID, N_NUMBER) AS N_ID, IFNULL(N_BASE_ID, N_NUMBER) AS N_BASE_ID, N_TYPE  || ' ' || " +
                        "N_NUMBER AS N_NAME FROM T_DEBTS WHERE N_PARENTID = " + quotesSQL(number) + " AND IFNULL(N_BASE_ID,N_NUMBER) <> 'ALL' AND N_TYPE <> 'ALL' AND N_SUM > 0",
                Tables.O_DEBTS_SPINNER.class, O_DEBTS_SPINNER, false);
        Tables.O_DEBTS_SPINNER sp = new Tables.O_DEBTS_SPINNER();
        sp.N_ID = "ALL";
        sp.N_BASE_ID = "ALL";
        sp.N_NAME = Global.getResourceString(R.string.text_without_basis);
        O_DEBTS_SPINNER.add(0, sp);
    }

    public void get_DEBTS_FOR_SPINNER_WARRANT(ArrayList<Tables.O_DEBTS_SPINNER> O_DEBTS_SPINNER, String number) {
        O_DEBTS_SPINNER.clear();
        getTable("SELECT N_NUMBER AS N_ID, IFNULL(N_BASE_ID, N_NUMBER), N_TYPE  || ' ' || N_NUMBER AS N_NAME FROM T_DEBTS WHERE N_PARENTID = " +
                        quotesSQL(number) + " AND IFNULL(N_BASE_ID,N_NUMBER) <> 'ALL' AND N_TYPE <> 'ALL' AND  N_SUM < 0",
                Tables.O_DEBTS_SPINNER.class, O_DEBTS_SPINNER, false);
        Tables.O_DEBTS_SPINNER sp = new Tables.O_DEBTS_SPINNER();
        sp.N_ID = "ALL";
        sp.N_NAME = Global.getResourceString(R.string.text_without_basis);
        O_DEBTS_SPINNER.add(0, sp);
    }

    public void get_RETURN_REASON(ArrayList<Tables.T_RETURN_REASON> List) {
        List.clear();
        getTable("SELECT * FROM T_RETURN_REASON WHERE IFNULL(N_REMOVE_MARKER,0) = 0",
                Tables.T_RETURN_REASON.class, List, false);
    }

    public void get_ADDRESSES(int day_of_week, String parentId, ArrayList<Tables.O_ADDRESS> O_ADDRESS) {
        String query;
        O_ADDRESS.clear();

        if (day_of_week != 0) {
            String s_date_from = String.valueOf(Global.beginOfDay(Calendar.getInstance().getTimeInMillis()));
            String s_date_to = String.valueOf(Global.endOfDay(Calendar.getInstance().getTimeInMillis()));
            String s_par_id = quotesSQL(parentId);
            query = "SELECT DISTINCT c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM FROM T_CLIENT AS c " +
                    "LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, " +
                    "SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >=" + s_date_from + " AND N_DATE <=" + s_date_to +
                    " GROUP BY N_CLIENTID) AS o ON c.N_ID = o.N_CLIENTID " +
                    "WHERE c.N_PARENTID = " + s_par_id + " AND (substr(c.N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000' OR " +
                    "c.N_ID IN (SELECT DISTINCT N_CLIENTID FROM T_ORDER_TITLE WHERE N_DATE >="
                    + Global.beginOfDay(Calendar.getInstance().getTimeInMillis()) + " AND N_DATE <=" + Global.endOfDay(Calendar.getInstance().getTimeInMillis()) + ")) " +
                    "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3)";
        } else {
            query = "SELECT DISTINCT c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM " +
                    "FROM T_CLIENT AS c LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, " +
                    "SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE GROUP BY N_CLIENTID) AS o " +
                    "ON c.N_ID = o.N_CLIENTID WHERE N_PARENTID = " + quotesSQL(parentId) + " ORDER BY N_NAME";
        }

        getTable(query, Tables.O_ADDRESS.class, O_ADDRESS, false);
    }
}
