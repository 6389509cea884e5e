package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.search.SearchView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("Range")
public class DataBaseHelper {
    private final SQLiteDatabase mSqLiteDatabase;

    public void fillSearchTable(String tableName) {
        //заполняем таблицу
        clearTable("T_SEARCH", false);
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_CLIENT"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT N_ID, 'T_CLIENT', N_NAME||' '|| IFNULL(N_ADDRESS,'') FROM T_CLIENT");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_ORDER_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID, 'T_ORDER_TITLE', " + quotesSQL(Global.getResourceString(R.string.name_order)) + "|| CASE WHEN IFNULL(N_BB_NUMBER,'null')='null' THEN ' №?' ELSE ' №' || N_BB_NUMBER END || ' ' || strftime('%d.%m.%Y ',N_DATE/1000, 'unixepoch','localtime') || ' ' || N_NAME || ' ' || round(N_SUM,2)  " +
                    "FROM T_ORDER_TITLE AS o INNER JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_PURCHASE_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID, 'T_PURCHASE_TITLE', " + quotesSQL(Global.getResourceString(R.string.purchase_name)) + "|| CASE WHEN IFNULL(N_BB_NUMBER,'null')='null' THEN ' №?' ELSE ' №' || N_BB_NUMBER END || ' ' || strftime('%d.%m.%Y ',N_DATE/1000, 'unixepoch','localtime') || ' ' || N_NAME || ' ' || round(N_SUM,2)  " +
                    "FROM T_PURCHASE_TITLE AS o INNER JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_RETURN_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID, 'T_RETURN_TITLE', " + quotesSQL(Global.getResourceString(R.string.return_name)) + "|| CASE WHEN IFNULL(N_BB_NUMBER,'null')='null' THEN ' №?' ELSE ' №' || N_BB_NUMBER END || ' ' || strftime('%d.%m.%Y ',N_DATE/1000, 'unixepoch','localtime')|| ' ' || N_NAME   " +
                    "FROM T_RETURN_TITLE AS o INNER JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID ");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_CASH_ORDERS"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID, 'T_CASH_ORDERS', " + quotesSQL(Global.getResourceString(R.string.name_cash_order)) + "|| CASE WHEN IFNULL(N_DEBT_NUMBER,'null')='null' THEN ' №?' ELSE ' №' || N_DEBT_NUMBER END || ' '  || strftime('%d.%m.%Y ',N_DATE/1000, 'unixepoch','localtime') || ' ' || N_NAME || ' ' || round(N_SUM,2)   " +
                    "FROM T_CASH_ORDERS AS o INNER JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_STORECHECK_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID AS N_ID, 'T_STORECHECK_TITLE',  " + quotesSQL(Global.getResourceString(R.string.name_storecheck)) + "||' ' ||  strftime('%d.%m.%Y',N_DATE/1000, 'unixepoch','localtime') || ' ' || N_NAME   " +
                    "FROM T_STORECHECK_TITLE AS o INNER JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_ANSWER_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID AS N_ID, 'T_ANSWER_TITLE',  " + quotesSQL(Global.getResourceString(R.string.action_question)) + "||' ' ||  strftime('%d.%m.%Y',o.N_DATE/1000, 'unixepoch','localtime') || ' ' || c.N_NAME   " +
                    "FROM T_ANSWER_TITLE AS o INNER JOIN T_QUESTION_TITLE AS c ON o.N_QUESTION_TITLE_ID = c.N_ID");
        if (TextUtils.isEmpty(tableName) || TextUtils.equals(tableName, "T_INVENTORY_TITLE"))
            execSimpleQueryFast("INSERT INTO T_SEARCH (N_ITEM_ID, N_TYPE, N_DESCRIPTION) " +
                    "SELECT DISTINCT o.N_ID, 'T_INVENTORY_TITLE', " + quotesSQL(Global.getResourceString(R.string.button_inventary)) + "|| CASE WHEN IFNULL(N_BB_NUMBER,'null')='null' THEN ' №?' ELSE ' №' || N_BB_NUMBER END || ' ' || strftime('%d.%m.%Y ',N_DATE/1000, 'unixepoch','localtime')|| ' ' || IFNULL(c.N_NAME,'" + Global.getResourceString(R.string.text_default_warehouse) + "') " +
                    "FROM T_INVENTORY_TITLE AS o LEFT JOIN T_WAREHOUSE AS c ON c.N_ID = o.N_WAREHOUSE_ID ");
    }

    public void get_SEARCH(ArrayList<SearchView.O_SEARCH_ITEM> search, String tableName) {
        if (search == null) search = new ArrayList<>();
        else search.clear();

        fillSearchTable(tableName);
        getTable("SELECT N_ITEM_ID AS N_ID, N_TYPE AS N_TABLE_NAME, N_DESCRIPTION AS N_NAME FROM T_SEARCH WHERE N_DESCRIPTION NOT NULL ORDER BY N_TYPE, N_NAME", SearchView.O_SEARCH_ITEM.class, search, false);
    }

    public void get_SEARCH(ArrayList<SearchView.O_SEARCH_ITEM> search) {
        get_SEARCH(search, null);
    }

    public void get_EXTERNAL(ArrayList<Tables.O_EXTERNAL> list, String... clients) {
        String sql;
        if (clients == null) {
            long time = System.currentTimeMillis();
            sql = "SELECT N_ID, N_NAME, N_DATE, N_NEW, N_DESCRIPTION, N_BEGIN_DATE, N_END_DATE, N_PARENT_ID, N_IS_GROUP FROM T_EXTERNAL " +
                    "WHERE IFNULL(N_CLIENT_ID, 0) = 0 " +
                    "AND ((N_BEGIN_DATE <= " + time + " AND N_END_DATE >= " + Global.beginOfDay(time)  +") OR (IFNULL(N_BEGIN_DATE,0) = 0 AND IFNULL(N_END_DATE,0) = 0)) " +
                    "ORDER BY N_NEW DESC";
        } else {
            ArrayList<String> str = new ArrayList<>();
            for (String client : clients) str.add(quotesSQL(client));
            sql = "SELECT e.*, c.N_NAME AS N_CLIENT_NAME, c.N_ADDRESS as N_ADDRESS_NAME FROM T_EXTERNAL AS e " +
                    " LEFT JOIN T_CLIENT AS c ON c.N_ID = e.N_CLIENT_ID " +
                    "WHERE e.N_CLIENT_ID IN " + str.toString().replace("[", "(").replace("]", ")");
        }
        getTable(sql, Tables.O_EXTERNAL.class, list, false);
    }

    public String get_html_EXTERNAL(String id) {
        String ext = null;
        Cursor cursor = execCursorQuery("SELECT N_BODY_BASE64 " +
                "FROM T_EXTERNAL WHERE N_ID = " + quotesSQL(id), false);
        if (cursor != null && cursor.moveToFirst()) {
            String base64 = cursor.getString(0);
            // the body may be kept in a separate file
            if (base64.endsWith(".body")) base64 = Global.readTextFile(base64); else base64 = cursor.getString(0);
            if (base64 == null) return null;
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            ext = new String(decode);
            cursor.close();
            return ext;
        } else if (cursor != null) cursor.close();
        return ext;
    }

    public void delete_old_EXTERNAL() {
        String textSQL = "SELECT N_ID FROM T_EXTERNAL WHERE N_END_DATE < " + Global.beginOfDay(System.currentTimeMillis()) + " AND N_END_DATE <> 0" ;
        Cursor cursor = execCursorQuery(textSQL,false);
        if(cursor!=null){
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                delete_EXTERNAL(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    public void delete_EXTERNAL(Tables.O_EXTERNAL ext) {
        delete_EXTERNAL(ext.N_ID);
    }

    public void delete_EXTERNAL (String uuid) {
        execSimpleQuery("DELETE FROM T_EXTERNAL WHERE N_ID = " + quotesSQL(uuid), false);

        String outFile = Global.attachDirectory + uuid + ".body";
        if (!new File(outFile).delete()) Global.log("Warning: "+outFile+" not delete", false);
    }

    public boolean clientHasExternal(String clientUUID){
        boolean res = false;
        String textSQL = String.format("SELECT N_ID FROM T_EXTERNAL WHERE N_CLIENT_ID = %s LIMIT 1",
                quotesSQL(clientUUID));
        Cursor cursor = execCursorQuery(textSQL,false);
        if(cursor!=null){
            if (cursor.getCount()>0) res = true;
            cursor.close();
        }
        return res;
    }

    public boolean externalIsExist(String uuid){
        boolean res = false;
        String textSQL = String.format("SELECT N_ID FROM T_EXTERNAL WHERE N_ID = %s",
                quotesSQL(uuid));
        Cursor cursor = execCursorQuery(textSQL,false);
        if (cursor!=null){
            if (cursor.getCount()>0) res = true;
            cursor.close();
        }
        return res;
    }

    public void set_ExternalViewed (Tables.O_EXTERNAL external){
        execSimpleQueryFast("UPDATE T_EXTERNAL SET N_NEW = 0 WHERE N_ID = " + quotesSQL(external.N_ID));
    }

    public Tables.O_QUESTION_TITLE get_O_QUESTION_TITLE(String qttid, String attid){
        String sql = "SELECT o.*, a.N_ID AS N_ANSWER_TITLE_ID, a.N_COMMENT AS N_COMMENT, IFNULL(a.N_UPLOAD,'0') AS N_UPLOAD,  a.N_CLIENTID, c.N_NAME AS N_PARENTNAME, c.N_ADDRESS " +
                "FROM T_QUESTION_TITLE AS o  LEFT JOIN T_ANSWER_TITLE AS a ON o.N_ID = a.N_QUESTION_TITLE_ID AND a.N_ID = " + quotesSQL(attid) + " " +
                "LEFT JOIN T_CLIENT AS c ON c.N_ID = a.N_CLIENTID WHERE o.N_ID = " + quotesSQL(qttid);

        ArrayList<Tables.O_QUESTION_TITLE> title = new ArrayList<>();
        getTable(sql, Tables.O_QUESTION_TITLE.class, title, false);
        if (title.size()>0) return title.get(0);
        return null;
    }

    public Tables.T_QUESTION_TITLE get_T_QUESTION_TITLE(String id){
        id = quotesSQL(id);
        ArrayList<Tables.T_QUESTION_TITLE> title = (ArrayList<Tables.T_QUESTION_TITLE>) getTable(Tables.T_QUESTION_TITLE.class, Tables.T_QUESTION_TITLE.class, "N_ID = " + id, null, false);
        if (title != null && title.size()>0) return title.get(0);
        return null;
    }

    public Tables.O_QUESTION_TITLE get_O_QUESTION_TITLE(String atttid){
        String sql = "SELECT o.*, a.N_ID AS N_ANSWER_TITLE_ID, a.N_COMMENT AS N_COMMENT, IFNULL(a.N_UPLOAD,'0') AS N_UPLOAD,  a.N_CLIENTID, c.N_NAME AS N_PARENTNAME, c.N_ADDRESS " +
                "FROM T_QUESTION_TITLE AS o  INNER JOIN T_ANSWER_TITLE AS a ON o.N_ID = a.N_QUESTION_TITLE_ID AND a.N_ID = " + quotesSQL(atttid) + " " +
                "LEFT JOIN T_CLIENT AS c ON c.N_ID = a.N_CLIENTID";

        ArrayList<Tables.O_QUESTION_TITLE> title = new ArrayList<>();
        getTable(sql, Tables.O_QUESTION_TITLE.class, title, false);
        if (title.size()>0) return title.get(0);
        return null;
    }

    public void get_O_QUESTION_TABLE_ARRAY(ArrayList<Tables.O_QUESTION_TABLE> array, String qttid, String attid) {
        String sql = " SELECT  o.*, a.N_VALUE AS N_VALUE, a.N_TITLE_ID AS N_ANSWER_TITLE_ID " +
                "FROM T_QUESTION_TABLE AS o " +
                "LEFT JOIN T_ANSWER_TABLE AS a ON a.N_QUESTION_NAME = o.N_NAME AND a.N_TITLE_ID = " + quotesSQL(attid) + " " +
                "WHERE o.N_TITLE_ID = " + quotesSQL(qttid) + " " +
                "ORDER BY o.N_ORDER";
        getTable(sql, Tables.O_QUESTION_TABLE.class, array, false);
    }

    public void get_T_QUESTION_TABLE_ARRAY(ArrayList<Tables.T_QUESTION_TABLE> array, String id) {
        String sql = " SELECT * " +
                "FROM T_QUESTION_TABLE " +
                "WHERE N_TITLE_ID = " + quotesSQL(id) + " " +
                "ORDER BY N_ORDER";
        getTable(sql, Tables.T_QUESTION_TABLE.class, array, false);
    }

    public void get_CURRENT_QUESTION_ARRAY(ArrayList<Tables.O_QUESTION_TITLE> array){
        String sql = "SELECT *, 0 AS N_UPLOAD " +
                "FROM T_QUESTION_TITLE " +
                "WHERE N_BEGIN_DATE <= " + System.currentTimeMillis() + " " +
                "AND N_END_DATE >= " + System.currentTimeMillis();
        getTable(sql, Tables.O_QUESTION_TITLE.class, array, false);
    }

    public void delete_ANSWER(String id){
        execSimpleQueryFast("DELETE FROM T_ANSWER_TITLE WHERE N_ID = " + quotesSQL(id));
        execSimpleQueryFast("DELETE FROM T_ANSWER_TABLE WHERE N_TITLE_ID = " + quotesSQL(id));
        delete_TASK_EXECUTION(id);
    }

    public void delete_TASK_EXECUTION_FOR_ID(String id) {
        Cursor cursor = execCursorQuery("SELECT N_TASK_ID FROM T_TASK_EXECUTION " +
                "WHERE N_ID = " + quotesSQL(id) + " LIMIT 1", false);
        if (cursor != null){
            if (cursor.moveToFirst()) execSimpleQueryFast("UPDATE T_TASK SET N_DONE = 0 WHERE N_ID = " + quotesSQL(cursor.getString(0)));
            cursor.close();
        }
        execSimpleQueryFast("DELETE FROM T_TASK_EXECUTION WHERE N_ID = " + quotesSQL(id));
    }

    public void save_O_QUESTION(Tables.O_QUESTION_TITLE question_title, ArrayList<Tables.O_QUESTION_TABLE> question_array) {
        //удаляем старые данные ответов и таблицы
        execSimpleQueryFast("DELETE FROM T_ANSWER_TITLE WHERE N_ID = " + quotesSQL(question_title.N_ANSWER_TITLE_ID));
        execSimpleQueryFast("DELETE FROM T_ANSWER_TABLE WHERE N_TITLE_ID = " + quotesSQL(question_title.N_ANSWER_TITLE_ID));

        Tables.T_ANSWER_TITLE titleAns = new Tables.T_ANSWER_TITLE();
        if (Global.isEmpty(question_title.N_ANSWER_TITLE_ID)) titleAns.N_ID = UUID.randomUUID().toString();
        else titleAns.N_ID = question_title.N_ANSWER_TITLE_ID;
        titleAns.N_CLIENTID = question_title.N_CLIENTID;
        titleAns.N_COMMENT = question_title.N_COMMENT;
        titleAns.N_DATE = System.currentTimeMillis();
        titleAns.N_SAVE_DATE = System.currentTimeMillis();
        titleAns.N_CREATE_DATE = question_title.N_CREATE_DATE;
        titleAns.N_PERIOD = System.currentTimeMillis() - question_title.openTime;
        titleAns.N_LAT = question_title.N_LAT;
        titleAns.N_LNG = question_title.N_LNG;
        titleAns.N_QUESTION_TITLE_ID = question_title.N_ID;

        //запишем адрес, если есть координаты
        if (titleAns.N_LAT != 0D) titleAns.N_GEOADDRESS = Global.getAdress(titleAns.N_LAT, titleAns.N_LNG);

        beginTransaction();
        insertValues(titleAns);
        int line = 0;
        for (Tables.O_QUESTION_TABLE question_table : question_array) {
            //заполняем строки ответов
            Tables.T_ANSWER_TABLE table = new Tables.T_ANSWER_TABLE();
            table.N_LINE_NUMBER = ++line;
            table.N_QUESTION_NAME = question_table.N_NAME;
            table.N_TITLE_ID = titleAns.N_ID;
            table.N_VALUE = Global.isEmpty(question_table.N_VALUE) ? question_table.N_DEFAULT : question_table.N_VALUE;
            // value type 1 is a checkbox: an empty value means unchecked
            if (question_table.N_VALUE_TYPE == 1 && Global.isEmpty(table.N_VALUE)) table.N_VALUE = "false";
            insertValues(table);
        }

        endTransaction();
    }

    public void beginTransaction() {
        mSqLiteDatabase.beginTransactionNonExclusive();
    }

    public void endTransaction() {
        mSqLiteDatabase.setTransactionSuccessful();
        mSqLiteDatabase.endTransaction();
    }

    public void rollbackTransaction(){
        mSqLiteDatabase.endTransaction();
    }

    public void getBaseInfoFromQuestionTitleArray(ArrayList<Tables.O_BASE_INFO_TYPE> result, long beginDate, long endDate) {
        String sql;
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        ArrayList<Tables.O_QUESTION_TITLE> arrayList = new ArrayList<>();

        sql = "SELECT t.*, COUNT(e.N_ID) AS N_ANSWER_COUNT  " +
                "FROM T_QUESTION_TITLE AS t  " +
                "LEFT JOIN T_ANSWER_TITLE AS e  " +
                "ON e.N_QUESTION_TITLE_ID = t.N_ID ";
        sql  += beginDate == 0 ? "" : " WHERE (N_BEGIN_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate) + ") " +
                " OR (N_END_DATE BETWEEN " + Global.beginOfDay(beginDate) + " AND " + Global.endOfDay(endDate) + ") ";
        sql  += " GROUP BY t.N_ID ORDER BY t.N_BEGIN_DATE DESC" ;
        getTable(sql, Tables.O_QUESTION_TITLE.class, arrayList, false);

        for (Tables.O_QUESTION_TITLE title : arrayList) {
            Tables.O_BASE_INFO_TYPE baseinfotype = new Tables.O_BASE_INFO_TYPE();
            baseinfotype.N_ID = title.N_ID;
            baseinfotype.N_NAME = title.N_NAME;
            baseinfotype.N_CUSTOM = title.N_CUSTOM;
            baseinfotype.N_ALARM = title.N_ANSWER_COUNT > 0;
            baseinfotype.N_DESCRIPTION = formatter.format(new Date(title.N_BEGIN_DATE)) + " - " + formatter.format(new Date(title.N_END_DATE));
            baseinfotype.N_IMAGE_ID = R.drawable.ic_questions_black;
            result.add(baseinfotype);
        }
    }

}
