package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;

@SuppressLint("Range")
public class DataBaseHelper {

    public void delete_TASK(String task_id) {
        execSimpleQueryFast("DELETE FROM T_TASK_EXECUTION WHERE N_TASK_ID = " + quotesSQL(task_id));
        execSimpleQueryFast("DELETE FROM T_TASK WHERE N_ID = " + quotesSQL(task_id));
    }

    public void delete_QUESTION(String questionId) {
        execSimpleQueryFast("DELETE FROM T_QUESTION_TABLE WHERE N_TITLE_ID = " + quotesSQL(questionId));
        execSimpleQueryFast("DELETE FROM T_QUESTION_TITLE WHERE N_ID = " + quotesSQL(questionId));
        String subQuery = "SELECT N_ID FROM T_ANSWER_TITLE WHERE N_QUESTION_TITLE_ID = " + quotesSQL(questionId);
        Cursor cursor = execCursorQuery(subQuery, false);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                delete_ANSWER(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    public void save_T_QUESTION(Tables.T_QUESTION_TITLE t_question_title, ArrayList<Tables.T_QUESTION_TABLE> t_question_table) {
        if (t_question_table.size() == 0) return;
        delete_QUESTION(t_question_title.N_ID);
        insertValues(t_question_title);
        for (Tables.T_QUESTION_TABLE rowTable : t_question_table) {
            insertValues(rowTable);
        }
    }


    public void delete_RETURN(String order_id) {
        Tables.T_RETURN_TITLE t_return_title = get_RETURN_TITLE(order_id);
        if (t_return_title == null) return;
        if (t_return_title.N_CARRY) {
            restoreReturnRemains(t_return_title);
            restoreReturnDebts(t_return_title.N_ID);
        }
        execSimpleQueryFast("DELETE FROM T_RETURN_TITLE WHERE N_ID = " + quotesSQL(t_return_title.N_ID));
        execSimpleQueryFast("DELETE FROM T_RETURN_TABLE WHERE N_TITLEID = " + quotesSQL(t_return_title.N_ID));
        execSimpleQueryFast("DELETE FROM T_NOMEN_CLIENT WHERE N_BASE_ID = " + quotesSQL(t_return_title.N_ID));
        delete_TASK_EXECUTION(t_return_title.N_ID);
    }

    public void delete_RETURN(Tables.O_DOCUMENT document) {
        delete_RETURN(document.N_ID);
    }

    public void restoreInventoryRemains(Tables.T_INVENTORY_TITLE t_inventory_title) {
        String query = "";
        if (t_inventory_title.N_WAREHOUSE_ID != null && !t_inventory_title.N_WAREHOUSE_ID.equals("ALL")) {
            query = "UPDATE T_REMAINS "
                    + "SET N_NUMBER = IFNULL((SELECT N_STOCK_NUMBER FROM T_INVENTORY_TABLE WHERE T_REMAINS.N_NOMENID = T_INVENTORY_TABLE.N_NOMENID AND T_INVENTORY_TABLE.N_TITLEID = " + quotesSQL(t_inventory_title.N_ID) + "), N_BALANCE) " +
                    "WHERE T_REMAINS.N_WAREHOUSEID = " + quotesSQL(t_inventory_title.N_WAREHOUSE_ID);
        } else {
            query = "UPDATE T_NOMENCLATURE "
                    + "SET N_BALANCE = IFNULL((SELECT N_STOCK_NUMBER FROM T_INVENTORY_TABLE WHERE T_INVENTORY_TABLE.N_NOMENID = T_NOMENCLATURE.N_ID AND T_INVENTORY_TABLE.N_TITLEID = " + quotesSQL(t_inventory_title.N_ID) + "), N_BALANCE)";
        }
        execSimpleQueryFast(query);
    }

    public void delete_INVENTORY(Tables.O_DOCUMENT document) {
        Tables.T_INVENTORY_TITLE t_inventory_title = get_INVENTORY_TITLE(document.N_ID);
        if (t_inventory_title == null) return;
        if (t_inventory_title.N_CARRY) {
            restoreInventoryRemains(t_inventory_title);
        }
        execSimpleQuery("DELETE FROM T_INVENTORY_TITLE WHERE N_ID = " + quotesSQL(t_inventory_title.N_ID), true);
        execSimpleQuery("DELETE FROM T_INVENTORY_TABLE WHERE N_TITLEID = " + quotesSQL(t_inventory_title.N_ID), true);

        delete_TASK_EXECUTION(t_inventory_title.N_ID);
    }

    public void delete_STORECHECK(Tables.T_STORECHECK_TITLE t_storecheck_title) {
        String query = "DELETE FROM T_STORECHECK_TABLE "
                + "WHERE N_TITLEID IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(t_storecheck_title.N_CLIENTID)
                + " AND N_DATE BETWEEN " + Global.beginOfDay(t_storecheck_title.N_DATE) + " AND " + Global.endOfDay(t_storecheck_title.N_DATE) + ")";
        execSimpleQuery(query, true);
        query = "DELETE FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(t_storecheck_title.N_CLIENTID)
                + " AND N_DATE BETWEEN " + Global.beginOfDay(t_storecheck_title.N_DATE) + " AND " + Global.endOfDay(t_storecheck_title.N_DATE);
        execSimpleQuery(query, true);
        delete_TASK_EXECUTION(t_storecheck_title.N_ID);
    }


    public void delete_CASH_ORDER(String item_id) {
        restoreCashOrderDebts(item_id);
        execSimpleQuery("DELETE FROM T_CASH_ORDERS WHERE N_ID = " + quotesSQL(item_id), true);
        delete_TASK_EXECUTION(item_id);
    }

    public void delete_CASH_WARRANT(String item_id) {
        restoreCashWarrantDebts(item_id);
        execSimpleQuery("DELETE FROM T_CASH_WARRANTS WHERE N_ID = " + quotesSQL(item_id), true);
        delete_TASK_EXECUTION(item_id);

    }

    public void get_ORDER_TABLE(Tables.T_ORDER_TITLE t_order_title, ArrayList<Tables.T_ORDER_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(t_order_title.N_ID);
        ArrayList<Tables.T_ORDER_TABLE> tempTable = (ArrayList<Tables.T_ORDER_TABLE>) getTable(Tables.T_ORDER_TABLE.class, Tables.T_ORDER_TABLE.class, "N_TITLEID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public void get_PURCHASE_TABLE(Tables.T_PURCHASE_TITLE t_purchase_title, ArrayList<Tables.T_PURCHASE_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(t_purchase_title.N_ID);
        ArrayList<Tables.T_PURCHASE_TABLE> tempTable = (ArrayList<Tables.T_PURCHASE_TABLE>) getTable(Tables.T_PURCHASE_TABLE.class, Tables.T_PURCHASE_TABLE.class, "N_TITLEID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public Tables.T_ORDER_TITLE get_ORDER_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_ORDER_TITLE> tempTitle = (ArrayList<Tables.T_ORDER_TITLE>) getTable(Tables.T_ORDER_TITLE.class, Tables.T_ORDER_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }

    public Tables.T_PURCHASE_TITLE get_PURCHASE_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_PURCHASE_TITLE> tempTitle = (ArrayList<Tables.T_PURCHASE_TITLE>) getTable(Tables.T_PURCHASE_TITLE.class, Tables.T_PURCHASE_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }

    public Tables.T_STORECHECK_TITLE get_STORECHECK_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_STORECHECK_TITLE> tempTitle = (ArrayList<Tables.T_STORECHECK_TITLE>) getTable(Tables.T_STORECHECK_TITLE.class, Tables.T_STORECHECK_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }

    public Tables.T_ANSWER_TITLE get_ANSWER_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_ANSWER_TITLE> tempTitle = (ArrayList<Tables.T_ANSWER_TITLE>) getTable(Tables.T_ANSWER_TITLE.class, Tables.T_ANSWER_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }

    public void get_STORECHECK_TABLE(Tables.T_STORECHECK_TITLE t_storecheck_title, ArrayList<Tables.T_STORECHECK_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(t_storecheck_title.N_ID);
        ArrayList<Tables.T_STORECHECK_TABLE> tempTable = (ArrayList<Tables.T_STORECHECK_TABLE>) getTable(Tables.T_STORECHECK_TABLE.class, Tables.T_STORECHECK_TABLE.class, "N_TITLEID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public void get_ANSWER_TABLE(Tables.T_ANSWER_TITLE b_answer_title, ArrayList<Tables.T_ANSWER_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(b_answer_title.N_ID);
        ArrayList<Tables.T_ANSWER_TABLE> tempTable = (ArrayList<Tables.T_ANSWER_TABLE>) getTable(Tables.T_ANSWER_TABLE.class, Tables.T_ANSWER_TABLE.class, "N_TITLE_ID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public void get_RETURN_TABLE(Tables.T_RETURN_TITLE t_return_title, ArrayList<Tables.T_RETURN_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(t_return_title.N_ID);
        ArrayList<Tables.T_RETURN_TABLE> tempTable = (ArrayList<Tables.T_RETURN_TABLE>) getTable(Tables.T_RETURN_TABLE.class, Tables.T_RETURN_TABLE.class, "N_TITLEID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public void get_INVENTORY_TABLE(Tables.T_INVENTORY_TITLE t_inventory_title, ArrayList<Tables.T_INVENTORY_TABLE> rows) {
        rows.clear();
        String item_id = quotesSQL(t_inventory_title.N_ID);
        ArrayList<Tables.T_INVENTORY_TABLE> tempTable = (ArrayList<Tables.T_INVENTORY_TABLE>) getTable(Tables.T_INVENTORY_TABLE.class, Tables.T_INVENTORY_TABLE.class, "N_TITLEID = " + item_id, "N_LINE_NUMBER", false);
        if (tempTable != null) rows.addAll(tempTable);
    }

    public Tables.T_RETURN_TITLE get_RETURN_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_RETURN_TITLE> tempTitle = (ArrayList<Tables.T_RETURN_TITLE>) getTable(Tables.T_RETURN_TITLE.class, Tables.T_RETURN_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }

    public Tables.T_INVENTORY_TITLE get_INVENTORY_TITLE(String item_id) {
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_INVENTORY_TITLE> tempTitle = (ArrayList<Tables.T_INVENTORY_TITLE>) getTable(Tables.T_INVENTORY_TITLE.class, Tables.T_INVENTORY_TITLE.class, "N_ID = " + item_id, "N_ID", false);
        if (tempTitle != null && tempTitle.size() == 1) {
            return tempTitle.get(0);
        }
        return null;
    }


    public void get_ORDERS(String parentId, ArrayList<Tables.T_ORDER_TITLE> documents) {
        documents.clear();
        parentId = quotesSQL(parentId);
        ArrayList<Tables.T_ORDER_TITLE> tempTitle = (ArrayList<Tables.T_ORDER_TITLE>) getTable(Tables.T_ORDER_TITLE.class, Tables.T_ORDER_TITLE.class, "N_PARENTID = " + parentId, "N_DATE DESC", false);
        if (tempTitle != null) documents.addAll(tempTitle);
    }


    public void get_PHOTOS_FILE(int attach_type, String attach_id, ArrayList<Tables.T_PHOTO_FILE> items) {
        items.clear();
        attach_id = quotesSQL(attach_id);
        ArrayList<Tables.T_PHOTO_FILE> tempItems = (ArrayList<Tables.T_PHOTO_FILE>) getTable(Tables.T_PHOTO_FILE.class, Tables.T_PHOTO_FILE.class, "N_ATTACH_ID = " + attach_id + " AND N_ATTACH_TYPE = " + attach_type, "N_DATE DESC", false);
        if (tempItems != null) items.addAll(tempItems);
    }

    public ArrayList<Integer> get_PHOTOS_FILE_TYPES() {
        ArrayList<Integer> items = new ArrayList<>();
        Cursor cursor = execCursorQuery("SELECT DISTINCT N_ATTACH_TYPE FROM T_PHOTO_FILE ORDER BY N_DATE DESC", false);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                items.add(cursor.getInt(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return items;
    }

    public ArrayList<String> get_PHOTOS_FILE_ATTACH_ID(int type) {
        ArrayList<String> items = new ArrayList<>();
        Cursor cursor = execCursorQuery("SELECT DISTINCT N_ATTACH_ID FROM T_PHOTO_FILE WHERE N_ATTACH_TYPE = " + type
                + " ORDER BY N_DATE DESC", false);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                items.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return items;
    }

    public Tables.T_PHOTO_FILE get_PHOTO_FILE(String item_id) {
        Tables.T_PHOTO_FILE item = null;
        item_id = quotesSQL(item_id);
        ArrayList<Tables.T_PHOTO_FILE> tempItems = (ArrayList<Tables.T_PHOTO_FILE>) getTable(Tables.T_PHOTO_FILE.class, Tables.T_PHOTO_FILE.class, "N_ID = " + item_id, null, false);
        if (tempItems.size() != 0) {
            item = tempItems.get(0);
        }
        return item;
    }

    // получить документы
    public ArrayList<Tables.O_DOCUMENT> get_DOCUMENT_PER_DAY(long date) {
        ArrayList<Tables.O_DOCUMENT> documents = new ArrayList<>();
        documents.clear();
        String where = "";
        if (date != 0) {
            where = " WHERE o.N_DATE BETWEEN " + Global.beginOfDay(date) + " AND " + Global.endOfDay(date);
        }
        String query = "SELECT  0 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG,\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME,  IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS FROM T_ORDER_TITLE AS o LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + where +
                " UNION  SELECT 2 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG,\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME,  IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS FROM T_RETURN_TITLE AS o LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + where +
                " UNION  SELECT 12 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG, CASE WHEN IFNULL(c.N_ID,'ALL') = 'ALL' THEN " + quotesSQL(Global.getResourceString(R.string.text_default_warehouse)) + " END AS N_PARENTNAME, '' AS N_OBJECT, '' AS N_ADDRESS FROM T_INVENTORY_TITLE AS o LEFT JOIN T_WAREHOUSE AS c ON c.N_ID = o.N_WAREHOUSE_ID" + where +
                " UNION  SELECT 1 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG,\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME,  IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS FROM T_CASH_ORDERS AS o LEFT JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID" + where +
                " UNION  SELECT 3 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG,\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME,  IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS FROM T_STORECHECK_TITLE AS o LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + where +
                " UNION  SELECT 4 AS N_DOCUMENT_TYPE, N_GEOADDRESS AS N_GEOADDRESS, o.N_DATE AS N_DATE, o.N_LAT AS N_LAT, o.N_LNG AS N_LNG,\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME,  IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS FROM T_ANSWER_TITLE AS o LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + where +
                " ORDER BY N_DATE";
        query = query.replace("DELETED", "");
        getTable(query, Tables.O_DOCUMENT.class, documents, false);
        return documents;
    }

}
