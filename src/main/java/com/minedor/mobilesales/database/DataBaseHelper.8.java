package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("Range")
public class DataBaseHelper {

    public boolean perDayHaveStorececk(String client, long date) {
        boolean result = false;

        long begin = Global.beginOfDay(date);
        long end = Global.endOfDay(date);

        String sql = "SELECT N_ID FROM T_STORECHECK_TITLE WHERE " + "N_CLIENTID = " + quotesSQL(client) +
                " AND N_DATE BETWEEN " + begin + " AND " + end + " LIMIT 1";

        Cursor cursor = execCursorQuery(sql, false);

        if (cursor != null && cursor.getCount() > 0) result = true;

        if (cursor != null) cursor.close();

        return result;

    }

    public Tables.T_ORDER_TITLE getLastOrderTitle(Tables.T_ORDER_TITLE currentTitle) {
        String sql = "SELECT * FROM T_ORDER_TITLE WHERE  N_CLIENTID = " + quotesSQL(currentTitle.N_CLIENTID) +
                " AND N_ID <> " + quotesSQL(currentTitle.N_ID) +
                " AND IFNULL(N_COMMENT,'') <> ''" +
                " ORDER BY N_DATE DESC LIMIT 1";

        ArrayList<Tables.T_ORDER_TITLE> tables = new ArrayList<Tables.T_ORDER_TITLE>();

        getTable(sql, Tables.T_ORDER_TITLE.class, tables, false);
        return (tables.size() > 0)? tables.get(0):null;

    }

    public Tables.T_PURCHASE_TITLE getLastPurchaseTitle(Tables.T_PURCHASE_TITLE currentTitle) {
        String sql = "SELECT * FROM T_PURCHASE_TITLE WHERE  N_CLIENTID = " + quotesSQL(currentTitle.N_CLIENTID) +
                " AND N_ID <> " + quotesSQL(currentTitle.N_ID) +
                " AND IFNULL(N_COMMENT,'') <> ''" +
                " ORDER BY N_DATE DESC LIMIT 1";

        ArrayList<Tables.T_PURCHASE_TITLE> tables = new ArrayList<>();

        getTable(sql, Tables.T_PURCHASE_TITLE.class, tables, false);
        return (tables.size() > 0)? tables.get(0):null;

    }

    @SuppressLint("Range")
    private void priceSplit(String priceId){
        // Создадим временную таблицу
        execSimpleQueryFast("DROP TABLE IF EXISTS T_PRICE_TEMP");
        execSimpleQueryFast("CREATE TABLE " +
                "T_PRICE_TEMP (N_NOMENID TEXT PRIMARY KEY, N_PRICE REAL, N_PROFIT REAL)");

        execSimpleQueryFast(
                "INSERT INTO T_PRICE_TEMP (N_NOMENID, N_PRICE, N_PROFIT) SELECT N_NOMENID, MAX(N_PRICE), MAX(N_PROFIT) FROM T_PRICE WHERE N_PRICEID = " +
                        quotesSQL(priceId) + " GROUP BY N_NOMENID");

    }

    @SuppressLint("Range")
    private void warehouseSplit(String warehouse){
        // Создадим временную таблицу
        execSimpleQueryFast("DROP TABLE IF EXISTS T_REMAINS_TEMP");
        execSimpleQueryFast("CREATE TABLE " +
                "T_REMAINS_TEMP (N_NOMENID TEXT PRIMARY KEY, N_NUMBER REAL)");

        execSimpleQueryFast(
                "INSERT INTO T_REMAINS_TEMP (N_NOMENID, N_NUMBER) SELECT N_NOMENID, MAX(N_NUMBER) FROM T_REMAINS WHERE N_WAREHOUSEID = " +
                        quotesSQL(warehouse) + " GROUP BY N_NOMENID");

    }

    @SuppressLint("Range")
    public void get_ORDER_VIEW_NOMENCLATURE(Tables.T_ORDER_TITLE title, ArrayList<Tables.O_NOMENCLATURE> nomenclature, boolean doNotRecalculatePrices, boolean addOrderRowToView){
        priceSplit(title.N_PRICEID);

        String string;

        int allocate_sales_new = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
        boolean last_order = Global.preferences.getBoolean("last_order", true);
        boolean discount_order = Global.preferences.getBoolean("discount_order", true);
        boolean show_storecheck = Global.preferences.getBoolean("storecheck_in_order", false);
        boolean splitByWarehouse = (title.N_WAREHOUSE_ID != null &&
                !title.N_WAREHOUSE_ID.equals("ALL"));

        boolean control_free_sales = Global.preferences.getBoolean("control_free_sales", false);

        // Условие по остаткам, подставляется вместо *balance* при контроле остатков
        String balanceSQL = "AND (IFNULL(n.N_BALANCE,0) > 0 OR n.N_ISGROUP = 1 OR IFNULL(o.N_NUMBER,0) > 0 OR IFNULL(s.N_BALANCE,0) > 0)";

        String sql = "SELECT n.*, " +
                " " + 0 + " AS N_MANUAL_PRICE, " +
                "null" + " AS N_UNIT_ID, " +
                "null" + " AS N_UNIT_NAME, " +
                0 + " AS N_NUMBER, " +
                0 + " AS N_SUM, " +
                "null"  + " AS N_PRICE_ID, " +
                "null"  + " AS N_PRICE_NAME, " +
                0 + " AS N_STORECHECK, " +
                0 + " AS N_OLD_STORECHECK, " +
                0 + " AS N_MADE, " +
                "null" + " AS N_COMMENT, " +
                "CASE " +
                "WHEN se.N_NOMEN_ID IS NULL THEN " + 0 + " " +
                "ELSE " + 1 + " END AS N_HAS_SET, " +
                "p.N_PRICE AS N_PRICE, IFNULL(p.N_PROFIT, -1000) AS N_PROFIT, " +
                1 + " AS N_FACTOR, " +
                0 + " AS N_ALL_SALES, " +
                "'ALL' AS WAREHOUSE_ID, " +
                0 + " AS N_DISCOUNT_PERCENT, " +
                0 + " AS N_DISCOUNT_MAX_PERCENT, " +
                " " + 0 + " AS N_LASTORDER," + 0 + " AS N_LAST_ORDER_DATE, " +
                0 + " AS N_LASTRETURN," + 0 + " AS N_LAST_RETURN_DATE, " +
                "n.N_BALANCE AS N_BALANCE " +
                "FROM T_NOMENCLATURE AS n " +
                "LEFT JOIN (SELECT DISTINCT N_NOMEN_ID AS N_NOMEN_ID FROM T_NOMEN_SET_ITEMS) AS se ON n.N_ID = se.N_NOMEN_ID " +
                "LEFT JOIN T_PRICE_TEMP AS p ON n.N_ID = p.N_NOMENID *** " +
                "WHERE 1=1 AND IFNULL(n.N_REMOVE_MARKER,0) = 0 " +
                "AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1) AND IFNULL(n.N_HIDE_IN_ORDER,0) = 0 *balance*" +
                (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY n.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

        String leftSQL = "";

        // Дополним запрос, чтобы получить данные для просмотра товаров в заказе (в режиме редактирования)
        if (addOrderRowToView) {
            sql
                    = sql
                    .replace("0 AS N_DISCOUNT_PERCENT",
                            "IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT")
                    .replace("null AS N_UNIT_ID",
                            "o.N_UNIT_ID AS N_UNIT_ID")
                    .replace("null AS N_PRICE_ID",
                            "o.N_PRICE_ID AS N_PRICE_ID")
                    .replace("null AS N_PRICE_NAME",
                            "o.N_PRICE_NAME AS N_PRICE_NAME")
                    .replace("null AS N_COMMENT",
                            "o.N_COMMENT AS N_COMMENT")
                    .replace("0 AS N_MANUAL_PRICE",
                            "o.N_MANUAL_PRICE AS N_MANUAL_PRICE")
                    .replace("null AS N_UNIT_NAME",
                            "u.N_NAME AS N_UNIT_NAME")
                    .replace("0 AS N_NUMBER",
                            "o.N_NUMBER AS N_NUMBER")
                    .replace("1 AS N_FACTOR",
                            "IFNULL(o.N_FACTOR,1) AS N_FACTOR")
                    .replace("AND IFNULL(n.N_REMOVE_MARKER,0) = 0",
                            "AND (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR o.N_NUMBER > 0)")
                    .replace("0 AS N_SUM",
                            "o.N_SUM AS N_SUM")
                    .replace("IFNULL(p.N_PROFIT, -1000) AS N_PROFIT",
                            "IFNULL(o.N_PROFIT, p.N_PROFIT) AS N_PROFIT");

            if (!doNotRecalculatePrices)
                sql = sql.replace("p.N_PRICE AS N_PRICE",
                        "CASE " +
                                "WHEN o.N_NUMBER > 0 THEN IFNULL(o.N_PRICE,o.N_SUM/o.N_NUMBER) " +
                                "ELSE p.N_PRICE END AS N_PRICE")
                        .replace("p.N_PRICE IS NOT NULL",
                                "IFNULL(o.N_PRICE,p.N_PRICE) IS NOT NULL");

            leftSQL +=
                    " LEFT JOIN T_ORDER_TABLE AS o ON " +
                            "o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(title.N_ID) +
                            " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID";
        }

        else {
            // Строки заказа не подключены - убираем их из условия по остаткам
            balanceSQL = balanceSQL.replace("OR IFNULL(o.N_NUMBER,0) > 0", "");
        }

        // ----------
        // Нужно только для Заказа
        // Дополним запрос, чтобы получить данные о реализации
        if (allocate_sales_new != 0){
            Calendar calendar = Calendar.getInstance();
            long beginOfMonth = Global.getBeginOfMonth();

            switch (allocate_sales_new){
                case 0x06:
                    calendar.add(Calendar.YEAR, -50);
                    break;
                case 0x05:
                    calendar.add(Calendar.YEAR, -1); // Год назад
                    break;
                case 0x04:
                    calendar.add(Calendar.MONTH, -6); // Полгода назад
                    break;
                case 0x03:
                    calendar.add(Calendar.MONTH, -3); // 3 месяца назад
                    break;
                case 0x02:
                    calendar.add(Calendar.MONTH, -2); // 2 месяца назад
                    break;
                default:
                    calendar.setTimeInMillis(beginOfMonth); // С начала текущего месяца
                    break;
            }

            sql = sql.replace("0 AS N_ALL_SALES"	, "IFNULL(pr.N_ALL_SALES,0) AS N_ALL_SALES"	);
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_ALL_SALES " +
                    "FROM T_ORDER_TABLE  " +
                    "WHERE N_TITLEID IN (SELECT N_ID FROM T_ORDER_TITLE WHERE  N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE > " + calendar.getTimeInMillis() + ")" +
                    " GROUP BY N_NOMENID) AS pr ON pr.N_NOMENID = n.N_ID";

        }

        // ----------
        // Предыдущий заказ
        if (last_order) {
            int last_order_number = Global.parseInt(Global.preferences.getString("last_order_number", "1"));
            if (last_order_number <= 0) {
                last_order_number = 1;
                Global.preferences.edit().putString("last_order_number", "1").apply();
            }

            sql = sql.replace("0 AS N_LASTORDER,0 AS N_LAST_ORDER_DATE"	, "IFNULL(l.N_NUMBER,0) AS N_LASTORDER, IFNULL(l.N_DATE,0) AS N_LAST_ORDER_DATE"	);
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_NUMBER, MAX(N_DATE) AS N_DATE " +
                    "FROM T_ORDER_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + title.N_DATE + " ORDER BY N_DATE DESC LIMIT " + last_order_number + ")" +
                    " AND N_NUMBER > 0" +
                    " GROUP BY N_NOMENID) AS l ON l.N_NOMENID = n.N_ID";

            sql = sql.replace("0 AS N_LASTRETURN,0 AS N_LAST_RETURN_DATE"	, "IFNULL(rt.N_NUMBER,0) AS N_LASTRETURN, IFNULL(rt.N_DATE,0) AS N_LAST_RETURN_DATE"	);
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_NUMBER, MAX(N_DATE) AS N_DATE " +
                    "FROM T_RETURN_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_RETURN_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + title.N_DATE + " ORDER BY N_DATE DESC LIMIT " + last_order_number + ")" +
                    " AND N_NUMBER > 0" +
                    " GROUP BY N_NOMENID) AS rt ON rt.N_NOMENID = n.N_ID";

        }

        // ----------
        // Скидки
        if (discount_order) {
            if (addOrderRowToView)
                sql = sql.replace("IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT",
                        "IFNULL(o.N_DISCOUNT_PERCENT,dis.N_PERCENT) AS N_DISCOUNT_PERCENT");
            else
                sql = sql.replace("0 AS N_DISCOUNT_PERCENT",
                        "IFNULL(dis.N_PERCENT,0) AS N_DISCOUNT_PERCENT");

            sql = sql.replace("0 AS N_DISCOUNT_MAX_PERCENT",
                    "IFNULL(dis.N_MAX_PERCENT,0) AS N_DISCOUNT_MAX_PERCENT");

            discountSplit(title);
            leftSQL += " LEFT JOIN T_DISCOUNT_TEMP AS dis ON (n.N_ID = dis.N_NOMEN_ID OR dis.N_NOMEN_ID = 'ALL' OR n.N_PARENTID = dis.N_NOMEN_ID) AND n.N_ISGROUP = 0";

        }

        if (show_storecheck){
            sql = sql.replace("0 AS N_MADE", "s.N_MADE AS N_MADE");
            sql = sql.replace("0 AS N_STORECHECK", "s.N_BALANCE AS N_STORECHECK");
            sql = sql.replace("0 AS N_OLD_STORECHECK", "s1.N_BALANCE AS N_OLD_STORECHECK");
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, N_BALANCE, N_MADE FROM T_STORECHECK_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE BETWEEN " + Global.beginOfDay(title.N_DATE) + " AND " + Global.endOfDay(title.N_DATE) + " ORDER BY N_DATE DESC LIMIT 1)) AS s ON s.N_NOMENID = n.N_ID";

            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, N_BALANCE FROM T_STORECHECK_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + Global.beginOfDay(title.N_DATE) + " ORDER BY N_DATE DESC LIMIT 1)) AS s1 ON s1.N_NOMENID = n.N_ID";
        }
        else balanceSQL = balanceSQL.replace("OR IFNULL(s.N_BALANCE,0) > 0", "");


        if (splitByWarehouse){
            warehouseSplit(title.N_WAREHOUSE_ID);
            sql = sql.replace("n.N_BALANCE AS N_BALANCE", "IFNULL(r.N_NUMBER, 0) AS N_BALANCE");
            sql = sql.replace("'ALL' AS WAREHOUSE_ID", "CASE WHEN r.n_NOMENID IS NULL THEN 'ALL' ELSE '" + title.N_WAREHOUSE_ID.replace("'", "''") + "' END AS N_WAREHOUSE_ID");
            leftSQL += " LEFT JOIN T_REMAINS_TEMP AS r  ON r.N_NOMENID = n.N_ID";
            balanceSQL = balanceSQL.replace("(IFNULL(n.N_BALANCE,0)", "(IFNULL(r.N_NUMBER,0)");
        }

        string = "";
        if (Global.preferences.getBoolean("control_balance", false)){
            string = balanceSQL;
        }

        // Условие по остаткам - только при включенном контроле остатков
        sql = sql.replace("*balance*", string);

        if (control_free_sales){
            sql = sql.replace("AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)", "");
        }

        sql = sql.replace("***", leftSQL);
// *** - об остатках и последней продаже и возврате
        getNomenclatureArray(sql, nomenclature);
    }

    @SuppressLint("Range")
    public void get_PURCHASE_VIEW_NOMENCLATURE(Tables.T_PURCHASE_TITLE title, ArrayList<Tables.O_NOMENCLATURE> nomenclature, boolean doNotRecalculatePrices, boolean addOrderRowToView){
        priceSplit(title.N_PRICEID);

        String string;

        boolean splitByWarehouse = (title.N_WAREHOUSE_ID != null &&
                !title.N_WAREHOUSE_ID.equals("ALL"));

        boolean control_free_sales = Global.preferences.getBoolean("control_free_sales", false);

        // Условие по остаткам, подставляется вместо *balance* при контроле остатков
        String balanceSQL = "AND (IFNULL(n.N_BALANCE,0) > 0 OR n.N_ISGROUP = 1 OR IFNULL(o.N_NUMBER,0) > 0 OR IFNULL(s.N_BALANCE,0) > 0)";

        String sql = "SELECT n.*, " +
                " " + 0 + " AS N_MANUAL_PRICE, " +
                "null" + " AS N_UNIT_ID, " +
                "null" + " AS N_UNIT_NAME, " +
                0 + " AS N_NUMBER, " +
                0 + " AS N_SUM, " +
                "null"  + " AS N_PRICE_ID, " +
                "null"  + " AS N_PRICE_NAME, " +
                0 + " AS N_STORECHECK, " +
                0 + " AS N_OLD_STORECHECK, " +
                0 + " AS N_MADE, " +
                "null" + " AS N_COMMENT, " +
                "p.N_PRICE AS N_PRICE, " +
                1 + " AS N_FACTOR, " +
                0 + " AS N_ALL_SALES, " +
                "'ALL' AS WAREHOUSE_ID, " +
                0 + " AS N_DISCOUNT_PERCENT, " +
                0 + " AS N_DISCOUNT_MAX_PERCENT, " +
                " " + 0 + " AS N_LASTORDER, " +
                "n.N_BALANCE AS N_BALANCE " +
                "FROM T_NOMENCLATURE AS n " +
                "LEFT JOIN T_PRICE_TEMP AS p ON n.N_ID = p.N_NOMENID *** " +
                "WHERE 1=1 AND IFNULL(n.N_REMOVE_MARKER,0) = 0 " +
                "AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1) AND IFNULL(n.N_HIDE_IN_ORDER,0) = 0 *balance*" +
                (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

        String leftSQL = "";

        // Дополним запрос, чтобы получить данные для просмотра товаров в заказе (в режиме редактирования)
        if (addOrderRowToView) {
            sql
                    = sql
                    .replace("0 AS N_DISCOUNT_PERCENT",
                            "IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT")
                    .replace("null AS N_UNIT_ID",
                            "o.N_UNIT_ID AS N_UNIT_ID")
                    .replace("null AS N_PRICE_ID",
                            "o.N_PRICE_ID AS N_PRICE_ID")
                    .replace("null AS N_PRICE_NAME",
                            "o.N_PRICE_NAME AS N_PRICE_NAME")
                    .replace("null AS N_COMMENT",
                            "o.N_COMMENT AS N_COMMENT")
                    .replace("0 AS N_MANUAL_PRICE",
                            "o.N_MANUAL_PRICE AS N_MANUAL_PRICE")
                    .replace("null AS N_UNIT_NAME",
                            "u.N_NAME AS N_UNIT_NAME")
                    .replace("0 AS N_NUMBER",
                            "o.N_NUMBER AS N_NUMBER")
                    .replace("1 AS N_FACTOR",
                            "IFNULL(o.N_FACTOR,1) AS N_FACTOR")
                    .replace("AND IFNULL(n.N_REMOVE_MARKER,0) = 0",
                            "AND (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR o.N_NUMBER > 0)")
                    .replace("0 AS N_SUM",
                            "o.N_SUM AS N_SUM");


            if (!doNotRecalculatePrices)
                sql = sql.replace("p.N_PRICE AS N_PRICE",
                        "CASE " +
                                "WHEN o.N_NUMBER > 0 THEN IFNULL(o.N_PRICE,o.N_SUM/o.N_NUMBER) " +
                                "ELSE p.N_PRICE END AS N_PRICE")
                        .replace("p.N_PRICE IS NOT NULL",
                                "IFNULL(o.N_PRICE,p.N_PRICE) IS NOT NULL");

            leftSQL +=
                    " LEFT JOIN T_PURCHASE_TABLE AS o ON " +
                            "o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(title.N_ID) +
                            " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID";
        }

        else {
            // Строки документа не подключены - убираем их из условия по остаткам
            balanceSQL = balanceSQL.replace("OR IFNULL(o.N_NUMBER,0) > 0", "");
        }

        // Сторчек в закупке не подключается - убираем его из условия по остаткам
        balanceSQL = balanceSQL.replace("OR IFNULL(s.N_BALANCE,0) > 0", "");

        if (splitByWarehouse){
            warehouseSplit(title.N_WAREHOUSE_ID);
            sql = sql.replace("n.N_BALANCE AS N_BALANCE", "IFNULL(r.N_NUMBER, 0) AS N_BALANCE");
            sql = sql.replace("'ALL' AS WAREHOUSE_ID", "CASE WHEN r.n_NOMENID IS NULL THEN 'ALL' ELSE '" + title.N_WAREHOUSE_ID.replace("'", "''") + "' END AS N_WAREHOUSE_ID");
            leftSQL += " LEFT JOIN T_REMAINS_TEMP AS r  ON r.N_NOMENID = n.N_ID";
            balanceSQL = balanceSQL.replace("(IFNULL(n.N_BALANCE,0)", "(IFNULL(r.N_NUMBER,0)");
        }

        string = "";
        if (Global.preferences.getBoolean("control_balance", false)){
            string = balanceSQL;
        }

        // Условие по остаткам - только при включенном контроле остатков
        sql = sql.replace("*balance*", string);

        if (control_free_sales){

            sql = sql.replace("AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)", "");
        }

        sql = sql.replace("***", leftSQL);
// *** - об остатках и последней продаже и возврате
        getNomenclatureArray(sql, nomenclature);
    }

}
