package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_CLIENT;
import com.minedor.mobilesales.search.SearchView.O_SEARCH_ITEM;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

@SuppressLint("Range")
public class DataBaseHelper {

    public void clearTable(String name, boolean cutClear) {
        ArrayList<String> names = new ArrayList<String>(); //список таблиц, очистка которых не пишется в лог
        String nameUpper = name.toUpperCase(Locale.getDefault());
        String sqlUpdate1 = null;
        String sqlUpdate2 = null;
        String sqlQuery = null;
        if (cutClear) {
            if (nameUpper.equals("T_CLIENT")) {
                sqlQuery = "DELETE FROM T_CLIENT WHERE N_ID NOT IN (" + "SELECT DISTINCT N_CLIENTID FROM T_ORDER_TITLE " + " UNION " + "SELECT DISTINCT N_CLIENTID FROM T_RETURN_TITLE" + " UNION " + "SELECT DISTINCT N_PARENTID FROM T_CASH_ORDERS" + " UNION " + "SELECT DISTINCT N_CLIENTID FROM T_STORECHECK_TITLE" + ") AND IFNULL(N_NEW,0) = 0 AND IFNULL(N_CHANGED,0) = 0";
                sqlUpdate1 = "UPDATE T_CLIENT SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_CONTRACT")) {
                sqlQuery = "DELETE FROM T_CONTRACT WHERE N_ID NOT IN (" + "SELECT DISTINCT N_CONTRACTID FROM T_ORDER_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_CONTRACT SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_NOMENCLATURE")) {
                sqlQuery = "DELETE FROM T_NOMENCLATURE WHERE N_ID NOT IN (" + "SELECT DISTINCT N_NOMENID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_NOMENID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_NOMENID FROM T_STORECHECK_TABLE" + ")";
                sqlUpdate1 = "UPDATE T_NOMENCLATURE SET N_BALANCE = 0";
                sqlUpdate2 = "UPDATE T_NOMENCLATURE SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_UNITS")) {
                sqlQuery = "DELETE FROM T_UNITS WHERE N_ID NOT IN (" + "SELECT DISTINCT N_UNIT_ID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_STORECHECK_TABLE" + ")";
                sqlUpdate1 = "UPDATE T_UNITS SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_NOMEN_UNITS")) {
                sqlQuery = "DELETE FROM T_NOMEN_UNITS WHERE N_UNIT_ID NOT IN (" + "SELECT DISTINCT N_UNIT_ID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_STORECHECK_TABLE" + ")";
            } else if (nameUpper.equals("T_RETURN_REASON")) {
                sqlQuery = "DELETE FROM T_RETURN_REASON WHERE N_ID NOT IN (" + "SELECT DISTINCT N_REASON_ID FROM T_RETURN_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_RETURN_REASON SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_QUESTION_TITLE")) {
                sqlQuery = "DELETE FROM T_QUESTION_TITLE WHERE N_ID NOT IN (" + "SELECT DISTINCT N_QUESTION_TITLE_ID FROM T_ANSWER_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_QUESTION_TITLE SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_QUESTION_TABLE")) {
                sqlQuery = "DELETE FROM T_QUESTION_TABLE WHERE N_TITLE_ID NOT IN (" + "SELECT DISTINCT N_ID FROM T_QUESTION_TITLE" + ")";
            }
        }if (TextUtils.isEmpty(sqlQuery)) {
            if (nameUpper.endsWith("_TEMP")) {
                names.add(name); //Чтоб таблицы с именем _TEMP не попадали в лог
                sqlQuery = "DROP TABLE IF EXISTS " + name;
            } else if (nameUpper.equals("T_DYNAMIC_FIELD")) {
                execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD_ITEMS");
                execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD_VALUES");
                sqlQuery = "DELETE FROM " + name;
            } else if (nameUpper.equals("T_NOMEN_SET")) {
                execSimpleQueryFast("DELETE FROM T_NOMEN_SET_ITEMS");
                sqlQuery = "DELETE FROM " + name;
            } else {
                sqlQuery = "DELETE FROM " + name;
            }
        }names.add("T_DRAG_VIEWS");
        names.add("T_SEARCH");
        if (!names.contains(name)) Global.log(R.string.log_db_clear_table, name, false);
        if (!Global.isEmpty(sqlUpdate1)) execSimpleQueryFast(sqlUpdate1);
        if (!Global.isEmpty(sqlUpdate2)) execSimpleQueryFast(sqlUpdate2);
        execSimpleQuery(sqlQuery, true);
    }
    public ArrayList<String> getTables(){
        final ArrayList<String> result = new ArrayList<>();
        for (Class<?> cl : Tables.class.getDeclaredClasses()) {
            if (cl.getSimpleName().startsWith("T_")) result.add(cl.getSimpleName());
        } return result;
    }
    public ArrayList<String> getSupportTables() {
        final ArrayList<String> result = new ArrayList<>(getTables());
        for (String table : getTables()) {
            result.add(table);
            result.add("DEL_" + table);
        }
        result.add("T_NOMENCLATURE_PHOTO");
        return result;
    }
    public ArrayList<?> getTable(Class<?> type, Class<?> clazz, String where, String orderBy, boolean log) {
        if (type == null) return null;
        final String tableName = type.getSimpleName();
        final ArrayList<Object> list = new ArrayList<>();
        String sql = "SELECT * FROM " + tableName;
        if (!Global.isEmpty(where)) sql += " WHERE " + where;
        if (!Global.isEmpty(orderBy)) sql += " ORDER BY " + orderBy;
        Cursor cursor = execCursorQuery(sql, log);
        if (cursor == null) return list;
        Field field;
        int cursorColumn;
        HashMap<Field, Integer> map = getCacheClassTable(clazz.getSimpleName(), clazz);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Object object;
            try {
                object = clazz.newInstance();
                for (Field value : map.keySet()) {
                    field = value;
                    cursorColumn = cursor.getColumnIndex(field.getName());
                    if (cursorColumn == -1) continue;
                    switch (map.get(field)) {
                        case 0:
                            field.set(object, cursor.getString(cursorColumn));
                            break;
                        case 1:
                            field.set(object, cursor.getInt(cursorColumn) == 1);
                            break;
                        case 2:
                            field.set(object, cursor.getLong(cursorColumn));
                            break;
                        case 3:
                            field.set(object, cursor.getInt(cursorColumn));
                            break;
                        case 4:
                            field.set(object, cursor.getFloat(cursorColumn));
                            break;
                        case 5:
                            field.set(object, cursor.getDouble(cursorColumn));
                            break;
                        case 6:
                            field.set(object, cursor.getBlob(cursorColumn));
                            break;
                    }
                }
            } catch (Exception e) {
                Global.log(e);
                break;
            }
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    private HashMap<String, Integer> getHashTypes() {
        HashMap<String, Integer> types = new HashMap<>();
        types.put("String", 0);
        types.put("boolean", 1);
        types.put("long", 2);
        types.put("int", 3);
        types.put("float", 4);
        types.put("double", 5);
        types.put("byte[]", 6);
        return types;
    }
    public boolean getTable(String sql, Class<?> clazz, ArrayList<?> list, boolean log) {
        if (sql == null) return false;
        list.clear();
        Cursor cursor = execCursorQuery(sql, log);
        if (cursor == null) return false;
        Field field;
        int cursorColumn;
        HashMap<Field, Integer> map = getCacheClassTable(clazz.getSimpleName(), clazz);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Object object = null;
            try {
                object = clazz.newInstance();
                for (Field value : map.keySet()) {
                    field = value;
                    cursorColumn = cursor.getColumnIndex(field.getName());
                    if (cursorColumn == -1) continue;
                    Integer type = map.get(field);
                    if (type == null) continue;
                    switch (type) {
                        case 0:
                            field.set(object, cursor.getString(cursorColumn));
                            break;
                        case 1:
                            field.set(object, cursor.getInt(cursorColumn) == 1);
                            break;
                        case 2:
                            field.set(object, cursor.getLong(cursorColumn));
                            break;
                        case 3:
                            field.set(object, cursor.getInt(cursorColumn));
                            break;
                        case 4:
                            field.set(object, cursor.getFloat(cursorColumn));
                            break;
                        case 5:
                            field.set(object, cursor.getDouble(cursorColumn));
                            break;
                        case 6:
                            field.set(object, cursor.getBlob(cursorColumn));
                            break;
                    }
                }
            } catch (Exception e) {
                cursor.close();
                Global.log(e);
                return false;
            }
            //noinspection unchecked
            ((ArrayList<Object>) list).add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return true;
    }

    public void get_NOMENCLATURE_FOR_COPY_BUFFER(int type, String documentId) {
        Global.copyBuffer = new ArrayList<>();
        String sql;
        switch (type) {
            case 0:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_ORDER_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 2:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_RETURN_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 3:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_BALANCE AS N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_STORECHECK_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 13:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_PURCHASE_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 12:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_FACT_NUMBER AS N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_INVENTORY_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            default:
                sql = null;
                break;
        }
        getTable(sql, O_NOMENCLATURE.class, Global.copyBuffer, false);
    }
    public void sort_HIERARCHY(ArrayList<O_NOMENCLATURE> list) {
        if (list == null || list.isEmpty()) return;
        boolean parentId = false;
        for (O_NOMENCLATURE o : list) {
            if (o.N_PARENTID == null || "null".equals(o.N_PARENTID)) {
                parentId = true;
                o.N_PARENTID = null;
            }
        } if (!parentId) {
            Global.showToast(R.string.sort_error);
            return;
        }
        LinkedHashSet<O_NOMENCLATURE> ll = new LinkedHashSet<>();
        sortRecursion(list, ll, null);
        if (ll.size() > 0) {
            list.clear();
            list.addAll(ll);
        }
    }
    private void sortRecursion(ArrayList<O_NOMENCLATURE> list, LinkedHashSet<O_NOMENCLATURE> result, String parentId) {
        for (O_NOMENCLATURE o : list) {
            if (o.N_PARENTID == parentId || (o.N_PARENTID != null && o.N_PARENTID.equals(parentId))) {
                result.add(o);
                if (o.N_ISGROUP) sortRecursion(list, result, o.N_ID);
            }
        }
    }
    public void get_CLIENTS_FOR_MAP(int type, ArrayList<O_CLIENT> clients) {
        clients.clear();
        String sql;
        if (type == 0) { //Все клиенты
            sql = "SELECT DISTINCT c.N_PARENTID, c.N_NAME, o.N_ORDER_COUNT, o.N_ORDER_SUM, d.N_SUM, d.N_SUM_OVERDUE " +
                    "FROM T_CLIENT AS c  LEFT JOIN (" +
                    "SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID" +
                    ") AS d  ON d.N_PARENTID = c.N_PARENTID " +
                    "LEFT JOIN (" +
                    "SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE GROUP BY N_PARENTID" +
                    ") AS o ON c.N_PARENTID = o.N_PARENTID " +
                    "ORDER BY c.N_NAME";
        } else {
            final int start = type * 3 - 2;
            sql = "SELECT DISTINCT c.N_PARENTID, c.N_NAME, c.N_LAT, c.N_LNG FROM T_CLIENT AS c " + "WHERE " + "(substr(N_DAYS_OF_WEEK, " + start + ",3) <> '000')" + " OR " + "(" + "c.N_PARENTID IN " + "(" + "SELECT DISTINCT N_PARENTID FROM T_ORDER_TITLE " + "WHERE N_DATE >= " + Global.beginOfDay(Calendar.getInstance().getTimeInMillis()) + " AND N_DATE <= " + Global.endOfDay(Calendar.getInstance().getTimeInMillis()) + ")" + ") ORDER BY substr(N_DAYS_OF_WEEK, " + start + ",3)";
        }getTable(sql, O_CLIENT.class, clients, false);
    }

    public T_CLIENT get_CLIENT_FOR_ID(String nCLIENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_ID = '" + String.valueOf(nCLIENTID).replace("'", "''") + "' LIMIT 1";
        Class<T_CLIENT> clazz = T_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();
        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (T_CLIENT) list.get(0);
        return new T_CLIENT();
    }


    public void set_T_CLIENT_DAYS_OF_WEEK(String nCLIENTID, String nDAYSOFWEEK) {
        execSimpleQueryFast("UPDATE T_CLIENT SET N_CHANGED = 1, N_APPROVED = 0, N_DAYS_OF_WEEK = " + quotesSQL(nDAYSOFWEEK) + " WHERE N_ID = " + quotesSQL(nCLIENTID));
    }

    public ArrayList<T_CLIENT> get_T_CLIENT_FOR_PARENT_ID(String parentCLIENTID) {
        String arg = quotesSQL(parentCLIENTID);
        return (ArrayList<T_CLIENT>) getTable(T_CLIENT.class, T_CLIENT.class, "N_PARENTID = " + arg, "", false);
    }


    public ArrayList<O_SEARCH_ITEM> get_ADDRESSES_SEARCH_FOR_DAY_OF_WEEK(int day) {
        String sql;
        if (day == 0) sql = "SELECT N_PARENTID AS N_ID, 'T_CLIENT'AS N_TABLE_NAME, N_NAME, IFNULL(N_ADDRESS,'') AS N_DISCRIPTION FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 ORDER BY N_NAME";
        else {
            final int start = day * 3 - 2;
            sql = "SELECT N_PARENTID AS N_ID, 'T_CLIENT'AS N_TABLE_NAME, N_NAME, IFNULL(N_ADDRESS,'') AS N_DISCRIPTION FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND (substr(N_DAYS_OF_WEEK, " + start + ",3) <> '000') ORDER BY N_NAME";
        }
        ArrayList<O_SEARCH_ITEM> list = new ArrayList<>();
        getTable(sql, O_SEARCH_ITEM.class, list, false);
        return list;
    }

    public T_CLIENT get_CLIENT_FOR_PARENT_ID(String PARENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_PARENTID = '" + String.valueOf(PARENTID).replace("'", "''") + "' LIMIT 1";
        Class<T_CLIENT> clazz = T_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();
        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (T_CLIENT) list.get(0);
        return new T_CLIENT();
    }

    public O_CLIENT get_OCLIENT_FOR_ID(String CLIENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_ID = '" + String.valueOf(CLIENTID).replace("'", "''") + "' LIMIT 1";

        Class<O_CLIENT> clazz = O_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();

        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (O_CLIENT) list.get(0);
        return null;
    }

    public float get_PRICE_FOR_PRICENAME(String nNOMENID, String priceID) {

        String SQL = "SELECT N_PRICE FROM T_PRICE WHERE N_PRICEID = " + quotesSQL(priceID) + " AND N_NOMENID = " + quotesSQL(nNOMENID);

        float price = 0;
        Cursor cursor = execCursorQuery(SQL, false);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                price = cursor.getFloat(0);
            }
            cursor.close();
        }
        return price;
    }

    public GregorianCalendar get_TRACK_START_TIME(long date) {
        GregorianCalendar result = null;
        Cursor cursor = execCursorQuery("SELECT MIN(N_DATE) FROM T_COORDS WHERE N_DATE BETWEEN " + Global.beginOfDay(date) + " AND " + Global.endOfDay(date), false);
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) != 0) {
            result = new GregorianCalendar();
            result.setTimeInMillis(cursor.getLong(0));
        }
        if (cursor != null) cursor.close();
        return result;
    }

    public GregorianCalendar get_TRACK_END_TIME(long date) {
        GregorianCalendar result = null;

        Cursor cursor = execCursorQuery("SELECT MAX(N_DATE) FROM T_COORDS WHERE N_DATE BETWEEN " + Global.beginOfDay(date) + " AND " + Global.endOfDay(date), false);
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) != 0) {
            result = new GregorianCalendar();
            result.setTimeInMillis(cursor.getLong(0));
        }
        if (cursor != null) cursor.close();
        return result;
    }

    public boolean isClientNew(String parentId) {
        final String sql = "SELECT N_NEW FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(parentId);
        Cursor cursor = execCursorQuery(sql, false);
        boolean isNew = true;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int inew = cursor.getInt(0);
                if (inew == 0) {
                    isNew = false;
                    break;
                }cursor.moveToNext();
            } cursor.close();
        } return isNew;
    }
}
