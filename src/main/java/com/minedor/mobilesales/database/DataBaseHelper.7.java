package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;

@SuppressLint("Range")
public class DataBaseHelper {

    public void get_SALES_VIEW_NOMENCLATURE(ArrayList<Tables.O_NOMENCLATURE> table, long beginDate, long endDate, String[] spin_select) {
        table.clear();
        String sql = "SELECT n.N_ID AS N_ID, n.N_ASSORTMENTID AS N_ASSORTMENTID, n.N_BARCODE AS N_BARCODE, n.N_ISGROUP AS N_ISGROUP, n.N_SORTORDER, " +
                "n.N_NAME AS N_NAME, n.N_PARENTID AS N_PARENTID, SUM(ot.N_NUMBER) AS N_NUMBER, SUM(ot.N_SUM) AS N_SUM, COUNT(DISTINCT o.N_CLIENTID) AS N_CLIENT_COUNT FROM T_NOMENCLATURE AS n" +
                " INNER JOIN T_ORDER_TABLE AS ot ON IFNULL(n.N_TYPE,'GOODS') <> 'RETURNABLE' AND n.N_ID = ot.N_NOMENID AND ot.N_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate) +
                " INNER JOIN T_ORDER_TITLE AS o ON ot.N_TITLEID = o.N_ID" + destructSelect(spin_select) +
                " GROUP BY n.N_ID, n.N_NAME, n.N_PARENTID, n.N_SORTORDER, n.N_ISGROUP, n.N_BARCODE, n.N_ASSORTMENTID" +
                " UNION" +
                " SELECT N_ID, N_ASSORTMENTID, N_BARCODE, N_ISGROUP, N_SORTORDER, N_NAME, N_PARENTID, 0,0,0 FROM T_NOMENCLATURE WHERE N_ISGROUP = 1 ";

        sql += Global.preferences.getBoolean("option_sort_hierarchy",false) ? " ORDER BY N.N_ISGROUP, n.N_NAME" : " ORDER BY n.N_SORTORDER";
        getTable(sql, Tables.O_NOMENCLATURE.class, table, false);

        final ArrayList<Tables.O_NOMENCLATURE> items = new ArrayList<>();
        final String DESTRUCT = destructSelect(spin_select);
        for (Tables.O_NOMENCLATURE n : table)
            if (n.N_ISGROUP) items.add(n);

        // groups get the totals of all their descendants, up to eleven levels deep
        for (Tables.O_NOMENCLATURE item : items) {
            Cursor c = execCursorQuery(" SELECT COUNT (DISTINCT N_CLIENTID) AS N_CLIENT_COUNT, SUM(t.N_SUM) AS N_SUM, SUM(t.N_NUMBER) AS N_SUM  FROM T_ORDER_TITLE AS o" + DESTRUCT +
                    " INNER JOIN T_ORDER_TABLE AS t ON o.N_ID = t.N_TITLEID AND t.N_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate) +
                    " LEFT JOIN T_NOMENCLATURE AS n1 ON n1.N_ID = t.N_NOMENID" +
                    " LEFT JOIN T_NOMENCLATURE AS n2 ON n2.N_ID = n1.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n3 ON n3.N_ID = n2.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n4 ON n4.N_ID = n3.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n5 ON n5.N_ID = n4.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n6 ON n6.N_ID = n5.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n7 ON n7.N_ID = n6.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n8 ON n8.N_ID = n7.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n9 ON n9.N_ID = n8.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n10 ON n10.N_ID = n9.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n11 ON n11.N_ID = n10.N_PARENTID" +
                    " LEFT JOIN T_NOMENCLATURE AS n12 ON n12.N_ID = n11.N_PARENTID" +
                    " WHERE  n2.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n3.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n4.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n5.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n6.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n7.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n8.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n9.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n10.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n11.N_ID = " + quotesSQL(item.N_ID) +
                    " OR n12.N_ID = " + quotesSQL(item.N_ID), false);

            if (c != null) {
                if (c.moveToFirst()) {
                    item.N_CLIENT_COUNT = c.getInt(0);
                    item.N_SUM = c.getFloat(1);
                    item.N_NUMBER = c.getFloat(2);
                }
                c.close();
            }
        }
    }

    public int get_DISTINCT_CLIENT_COUNT(long beginDate, long endDate, String[] spin_select, String nomenclature_filter) {
        String sql = "SELECT COUNT(DISTINCT o.N_CLIENTID)  FROM T_ORDER_TITLE AS o " + destructSelect(spin_select) + " WHERE o.N_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate);

        if (nomenclature_filter != null && !"ALL".equals(nomenclature_filter) && !"NULL".equals(nomenclature_filter))
            sql += " AND o.N_ID IN (" +
                    "SELECT DISTINCT N_TITLEID FROM T_ORDER_TABLE AS t " +
                    "INNER JOIN T_NOMENCLATURE AS n ON t.N_NOMENID = n.N_ID" +
                    " AND n.N_ASSORTMENTID = " + quotesSQL(nomenclature_filter) + ")";

        Cursor c = execCursorQuery(sql, false);
        int result = 0;

        if (c != null) {
            if (c.moveToFirst()) result = c.getInt(0);
            c.close();
        }
        return result;
    }

    public void get_SALES_VIEW_CLIENT_NOMENCLAURE(ArrayList<Tables.O_CLIENT_NOMENCATURE> table, long beginDate, long endDate, String[] spin_select) {
        table.clear();
        String sql = "SELECT IFNULL(c.N_NAME, " + quotesSQL(Global.context.getResources().getString(R.string.empty_ref)) + ") AS N_NAME, IFNULL(c.N_ADDRESS,'') AS N_ADDRESS, IFNULL(c.N_OBJECT,'') AS N_OBJECT, IFNULL(c.N_ID,'') AS N_CLIENTID, t.N_NOMENID AS N_NOMENID, SUM(t.N_NUMBER) AS N_NUMBER, SUM(t.N_SUM) AS N_SUM" +
                " FROM T_ORDER_TABLE AS t INNER JOIN T_ORDER_TITLE AS o ON t.N_TITLEID = o.N_ID AND t.N_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate) +
                " LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + destructSelect(spin_select) +
                " GROUP BY t.N_NOMENID, c.N_NAME ORDER BY c.N_NAME";

        getTable(sql, Tables.O_CLIENT_NOMENCATURE.class, table, false);
    }

    // Builds a join on T_CLIENT restricted by client, logistic, client type and price filters;
    // returns an empty string when no filter is set.
    private String destructSelect(String[] spin_select) {
        String[] select = spin_select.clone();
        select[0] = select[0] == null ? null : "cl.N_ID = '" + select[0] + "'";
        select[1] = select[1] == null ? null : "cl.N_LOGISTICID IN (" + select[1] + ")";
        select[2] = select[2] == null ? null : "cl.N_CLIENTTYPEID IN (" + select[2] + ")";
        select[3] = select[3] != null ? "o.N_PRICEID IN (" + select[3] + ")" : null;

        StringBuilder builder = new StringBuilder(" INNER JOIN T_CLIENT AS cl ON o.N_CLIENTID = cl.N_ID AND ");
        boolean found = false;
        for (String condition : select) {
            if (condition != null) {
                builder.append(condition);
                builder.append(" AND ");
                found = true;
            }
        }
        return found ? builder.substring(0, builder.length() - 5) : "";
    }

    public void get_DYNAMIC_VIEW_NOMENCLATURE(ArrayList<Tables.O_WEEK_NOMENCLATURE> table, String[] spin_select) {
        String currentTime = "date(" + Global.getCurrentTimeLongWithDemo() + "/1000,'unixepoch','localtime')";
        table.clear();

        String sql =
                "SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, " +
                        " SUM(N_WEEK1) AS N_WEEK1, SUM(N_WEEK2) AS N_WEEK2, SUM(N_WEEK3) AS N_WEEK3, SUM(N_WEEK4) AS N_WEEK4," +
                        " SUM(N_WEEK1O) AS N_WEEK1O, SUM(N_WEEK2O) AS N_WEEK2O, SUM(N_WEEK3O) AS N_WEEK3O, SUM(N_WEEK4O) AS N_WEEK4O" +
                        " FROM ( " +
                        " SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, SUM(N_WEEK1) AS N_WEEK1, SUM(N_WEEK2) AS N_WEEK2, SUM(N_WEEK3) AS N_WEEK3, SUM(N_WEEK4) AS N_WEEK4, 0 AS N_WEEK1O, 0 AS N_WEEK2O, 0 AS N_WEEK3O, 0 AS N_WEEK4O " +
                        " FROM (" +
                        " SELECT n.*," +
                        " CASE WHEN strftime('%W',date(ot.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ") THEN ot.N_NUMBER END AS N_WEEK1," +
                        " CASE WHEN strftime('%W',date(ot.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-7 days') THEN ot.N_NUMBER END AS N_WEEK2," +
                        " CASE WHEN strftime('%W',date(ot.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-14 days') THEN ot.N_NUMBER END AS N_WEEK3," +
                        " CASE WHEN strftime('%W',date(ot.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-21 days') THEN ot.N_NUMBER END AS N_WEEK4 " +
                        " FROM " +
                        " T_ORDER_TABLE AS ot INNER JOIN T_NOMENCLATURE AS n ON ot.N_NOMENID = n.N_ID AND IFNULL(n.N_TYPE,'GOODS') <> 'RETURNABLE' " +
                        "INNER JOIN T_ORDER_TITLE AS o ON o.N_ID = ot.N_TITLEID" +
                        destructSelect(spin_select) + " " +
                        "WHERE ot.N_DATE >= " + currentTime + " - 21 * 24 * 60 * 60 * 1000)" +
                        " GROUP BY N_ID  " +
                        " UNION SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, 0,0,0,0, SUM(N_WEEK1O) AS N_WEEK1O, SUM(N_WEEK2O) AS N_WEEK2O, SUM(N_WEEK3O) AS N_WEEK3O, SUM(N_WEEK4O) AS N_WEEK4O " +
                        "FROM ( " +
                        "SELECT n.*," +
                        " CASE WHEN strftime('%W',date(o.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ") THEN ot.N_BALANCE END AS N_WEEK1O," +
                        " CASE WHEN strftime('%W',date(o.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-7 days') THEN ot.N_BALANCE END AS N_WEEK2O," +
                        " CASE WHEN strftime('%W',date(o.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-14 days') THEN ot.N_BALANCE END AS N_WEEK3O," +
                        " CASE WHEN strftime('%W',date(o.N_DATE/1000,'unixepoch','localtime')) = strftime('%W'," + currentTime + ",'-21 days') THEN ot.N_BALANCE END AS N_WEEK4O " +
                        " FROM " +
                        " T_STORECHECK_TABLE AS ot INNER JOIN T_NOMENCLATURE AS n ON ot.N_NOMENID = n.N_ID AND IFNULL(n.N_TYPE,'GOODS') <> 'RETURNABLE' " +
                        "INNER JOIN T_STORECHECK_TITLE AS o ON o.N_ID = ot.N_TITLEID" +
                        destructSelect(spin_select) + " " +
                        "WHERE o.N_DATE >= " + currentTime + " - 21 * 24 * 60 * 60 * 1000)" +
                        " GROUP BY N_ID " +
                        " UNION " +
                        "SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, 0,0,0,0,0,0,0,0 FROM T_NOMENCLATURE AS n WHERE N_ISGROUP = 1 ORDER BY N_SORTORDER" +
                        ") GROUP BY N_ID " +
                        " HAVING (N_WEEK1 > 0 OR N_WEEK2 > 0 OR N_WEEK3 > 0 OR N_WEEK4 > 0 " +
                        "OR N_WEEK1O > 0 OR N_WEEK2O > 0 OR N_WEEK3O > 0 OR N_WEEK4O > 0 OR N_ISGROUP = 1) " +
                        " ORDER BY N_SORTORDER";

        getTable(sql, Tables.O_WEEK_NOMENCLATURE.class, table, false);
    }


    public void get_STORECHECK_VIEW_NOMENCLATURE(Tables.T_STORECHECK_TITLE ttl, ArrayList<Tables.O_NOMENCLATURE> table) {
        String title_id = ttl.N_ID;
        long date_last_order = ttl.N_DATE;
        String client_id = ttl.N_CLIENTID;
        String sql =
                "SELECT n.*, " +
                        "CASE WHEN IFNULL(r.N_NUMBER,0) = 0 THEN n.N_BALANCE ELSE r.N_NUMBER END AS N_BALANCE, " +
                        "s.N_BALANCE AS N_STORECHECK, " +
                        "s.N_MADE AS N_MADE, " +
                        "IFNULL(s.N_UNIT_ID,'ALL') AS N_UNIT_ID, " +
                        " IFNULL(s.N_FACTOR,1) AS N_FACTOR, " +
                        " s.N_SHOWCASE_PRICE AS N_SHOWCASE_PRICE," +
                        " u.N_NAME AS N_UNIT_NAME, " +
                        " l.N_NUMBER AS N_LASTORDER, " +
                        " s.N_COMMENT AS N_COMMENT " +
                        " FROM T_NOMENCLATURE AS n" +
                        " LEFT JOIN T_STORECHECK_TABLE AS s ON s.N_NOMENID = n.N_ID AND s.N_TITLEID = " + quotesSQL(title_id) +
                        " LEFT JOIN (SELECT N_NOMENID, SUM(N_NUMBER) AS N_NUMBER FROM T_REMAINS GROUP BY N_NOMENID) AS r ON n.N_ID = r.N_NOMENID" +
                        " LEFT JOIN T_UNITS AS u ON u.N_ID = s.N_UNIT_ID" +
                        " LEFT JOIN (SELECT N_NOMENID, N_NUMBER FROM T_ORDER_TABLE WHERE N_TITLEID " +
                        " IN (SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(client_id) + " AND N_DATE < " + Global.endOfDay(date_last_order) + " ORDER BY N_DATE DESC LIMIT 1)) AS l ON l.N_NOMENID = n.N_ID" +
                        " WHERE (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR s.N_BALANCE > 0) AND IFNULL(n.N_HIDE_IN_STORECHEK,0) = 0";

        sql += Global.preferences.getBoolean("option_sort_hierarchy",false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER";
        getNomenclatureArray(sql, table);
    }

    public void get_BALANCE_VIEW_NOMENCLATURE(String ASSORTMENT_FILTER, String UNIT_FILTER, String WAREHOUSE_FILTER, ArrayList<Tables.O_NOMENCLATURE> specif) {
        // "***" is replaced with the extra joins, "$$$" with the extra conditions
        String sql;
        if (Global.isHaveProfit()) {
            Tables.T_PRICE price = getPurchasePrice();

            if (price != null) {
                priceSplit(price.N_PRICEID);
                sql = "SELECT n.*, n.N_BALANCE / IFNULL(null,1) AS N_BALANCE, n.N_PACKING / IFNULL(null,1) AS N_PACKING," +
                        " p.N_PRICE AS N_PRICE FROM T_NOMENCLATURE AS n LEFT JOIN T_PRICE_TEMP " +
                        "AS p ON p.N_NOMENID = n.N_ID  *** WHERE 1 = 1 $$$" +
                        (!(Global.preferences.getBoolean("option_sort_hierarchy", false)) ?
                                " ORDER BY N.N_SORTORDER" :
                                " ORDER BY N.N_ISGROUP, N.N_NAME");
            } else
                sql = "SELECT n.*, n.N_BALANCE / IFNULL(null,1) AS N_BALANCE, n.N_PACKING / IFNULL(null,1) AS N_PACKING FROM T_NOMENCLATURE AS n *** WHERE 1 = 1 $$$"
                        +
                        (!(Global.preferences.getBoolean("option_sort_hierarchy", false)) ?
                                " ORDER BY N.N_SORTORDER" :
                                " ORDER BY N.N_ISGROUP, N.N_NAME");
        } else {
            sql = "SELECT n.*, n.N_BALANCE / IFNULL(null,1) AS N_BALANCE, n.N_PACKING / IFNULL(null,1) AS N_PACKING FROM T_NOMENCLATURE AS n *** WHERE 1 = 1 $$$"
                    +
                    (!(Global.preferences.getBoolean("option_sort_hierarchy", false)) ?
                            " ORDER BY N.N_SORTORDER" :
                            " ORDER BY N.N_ISGROUP, N.N_NAME");
        }


        String SELECT_ASSORTMENT = ASSORTMENT_FILTER.equals("NULL") ? "" : "AND n.N_ASSORTMENTID = " + quotesSQL(ASSORTMENT_FILTER);
        String SELECT_UNIT = "";
        String SELECT_WAREHOUSE = "";
        if (!UNIT_FILTER.equals("ALL")) {
            sql = sql.replace("IFNULL(null,1)", "IFNULL(u.N_FACTOR,1)");
            SELECT_UNIT = " LEFT JOIN (SELECT N_NOMEN_ID, N_FACTOR, N_UNIT_ID FROM T_NOMEN_UNITS WHERE N_UNIT_ID = " + quotesSQL(UNIT_FILTER) + ") AS u ON u.N_NOMEN_ID = n.N_ID";
            SELECT_ASSORTMENT += " AND (u.N_UNIT_ID = " + quotesSQL(UNIT_FILTER) + " OR n.N_ISGROUP = 1)";
        }

        if (!WAREHOUSE_FILTER.equals("ALL")) {
            warehouseSplit(WAREHOUSE_FILTER);
            sql = sql.replace("n.N_BALANCE", "IFNULL(r.N_NUMBER,0)");
            SELECT_WAREHOUSE = " LEFT JOIN (SELECT N_NOMENID, N_NUMBER FROM T_REMAINS_TEMP) AS r ON r.N_NOMENID = n.N_ID ";
        }

        sql = sql.replace("***", SELECT_UNIT + SELECT_WAREHOUSE);
        sql = sql.replace("$$$", SELECT_ASSORTMENT);

        getNomenclatureArray(sql, specif);
    }

    public void get_NOMENCLATURE_UPDATES(ArrayList<Tables.T_NOMENCLATURE> table) {
        String nomenclature_query = Global.preferences.getBoolean("guaranteed_delivery", true) ?
                "SELECT * FROM T_NOMENCLATURE WHERE N_CHANGED = 1 " + " OR N_APPROVED = 0" :
                "SELECT * FROM T_NOMENCLATURE WHERE N_CHANGED = 1 ";

        getTable(nomenclature_query, Tables.T_NOMENCLATURE.class, table, false);
    }

    public void get_PRICENAME_UPDATES(ArrayList<Tables.T_PRICE_NAME> table) {
        String price_name_query = "SELECT * FROM T_PRICE_NAME" +
                " WHERE " +
                " N_ID IN (SELECT DISTINCT N_PRICEID FROM T_PRICE " +
                "    WHERE N_NOMENID IN (SELECT N_ID FROM T_NOMENCLATURE WHERE N_CHANGED = 1))";
        getTable(price_name_query, Tables.T_PRICE_NAME.class, table, false);

    }

    public void get_CONTRACT_UPDATES(ArrayList<Tables.T_CONTRACT> table) {
        String contract_query = "SELECT ct.* FROM T_CONTRACT AS ct " +
                " INNER JOIN T_ORDER_TITLE AS o ON o.N_PARENTID = ct.N_PARENTID AND o.N_UPLOAD = 0" +
                " WHERE ct.N_CHANGED = 1";
        getTable(contract_query, Tables.T_CONTRACT.class, table, false);
    }

    public void get_CLIENT_UPDATES(ArrayList<Tables.T_CLIENT> items) {
        boolean guaranteed = (Global.preferences.getBoolean("guaranteed_delivery", true));
        String client_query = "SELECT * FROM T_CLIENT WHERE " + (!guaranteed ? "N_CHANGED = 1" : "N_APPROVED = 0 OR N_CHANGED = 1");
        getTable(client_query, Tables.T_CLIENT.class, items, false);
    }

    public void get_TASK_EXECUTION_FOR_UPLOAD(ArrayList<Tables.T_TASK_EXECUTION> items) {
        if (Global.preferences.getBoolean("task_execution", false)) {
            boolean guaranteed = (Global.preferences.getBoolean("guaranteed_delivery", true));
            String execution_query = "SELECT * FROM T_TASK_EXECUTION WHERE " + (!guaranteed ? "N_UPLOAD = 0" : "N_APPROVED = 0 OR N_UPLOAD = 0");
            getTable(execution_query, Tables.T_TASK_EXECUTION.class, items, false);
        }
    }

}
