package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;

import com.minedor.launcher.DragView;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

@SuppressLint("Range")
public class DataBaseHelper {

    private final Map<String, Class<?>> sTablesName = new HashMap<>();

    private final HashMap<String, HashMap<Field, Integer>> sTableMap = new HashMap<>();


    private final SQLiteDatabase mSqLiteDatabase;


    /**
     * Добавляет в массив список заказов за период
     *
     * @param documentType тип возвращаемых документов
     */
    public void get_ORDERS_PER_DAY(long d1, long d2, ArrayList<Tables.O_DOCUMENT> oorders, int documentType) {

        boolean has_dynamic_field;
        oorders.clear();
        String orderstable, sql = "";
        String datewhere = d1 != 0 ? " WHERE IFNULL(o.N_REMOVE_MARKER,0) = 0 AND o.N_DATE BETWEEN " + Global.beginOfDay(d1) + " AND " + Global.endOfDay(d2) : " WHERE IFNULL(o.N_REMOVE_MARKER,0) = 0";

        switch (documentType) {
            case 0:
                sql = "SELECT DISTINCT 0 AS N_DOCUMENT_TYPE, o.*, " +
                        " IFNULL(c.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        "\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, " +
                        " IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, " +
                        "IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS, " +
                        "w.N_NAME AS N_WAREHOUSE_NAME " +
                        "FROM T_ORDER_TITLE AS o " +
                        "LEFT JOIN T_CLIENT AS c " +
                        "ON c.N_ID = o.N_CLIENTID " +
                        "LEFT JOIN T_WAREHOUSE AS w " +
                        " ON w.N_ID = o.N_WAREHOUSE_ID" + datewhere +
                        " ORDER BY o.N_DATE DESC";
                orderstable = sql;
                break;
            case 2:
                orderstable = "SELECT DISTINCT 2 AS N_DOCUMENT_TYPE, o.*, " +
                        " IFNULL(c.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        " IFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT," +
                        " IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS, w.N_NAME AS N_WAREHOUSE_NAME " +
                        "FROM T_RETURN_TITLE AS o " +
                        "LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID " +
                        "LEFT JOIN T_WAREHOUSE AS w ON w.N_ID = o.N_WAREHOUSE_ID" + datewhere + " ORDER BY o.N_DATE DESC";
                break;
            case 3:
                orderstable = "SELECT DISTINCT 3 AS N_DOCUMENT_TYPE, o.*, " +
                        "IFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME," +
                        " IFNULL(c.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        " IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT," +
                        " IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS " +
                        "FROM T_STORECHECK_TITLE AS o " +
                        "LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID" + datewhere + " ORDER BY o.N_DATE DESC";
                break;
            case 1:
                orderstable = " SELECT DISTINCT 1 AS N_DOCUMENT_TYPE, o.N_ID, o.N_BG_COLOR, " +
                        " IFNULL(o.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        " o.N_BB_NUMBER, " +
                        " o.N_DATE," +
                        "o.N_CREATE_DATE, o.N_PERIOD, o.N_COMMENT, o.N_SUM," +
                        "o.N_MESSAGE_NUMBER, o.N_UPLOAD, " +
                        " IFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, " +
                        "'DELETED' AS N_ADDRESS, N_DEBT_NUMBER, N_DEBT_TYPE, " +
                        " IFNULL(o.N_FORMID,'2') AS N_FORMID " +
                        "FROM T_CASH_ORDERS AS o " +
                        " LEFT JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID " + datewhere + " ORDER BY N_DATE DESC";
                break;
            case 12:
                orderstable = "SELECT DISTINCT 12 AS N_DOCUMENT_TYPE, o.*, " +
                        " IFNULL(w.N_ID,'FREEID') AS N_PARENTID, " +
                        " IFNULL(w.N_NAME,'" + Global.getResourceString(R.string.text_default_warehouse) + "') AS N_PARENTNAME, " +
                        "IFNULL(o.N_COMMENT,'') AS N_ADDRESS, " +
                        "IFNULL(o.N_DESCRIPTION,'') AS N_OBJECT " +
                        "FROM T_INVENTORY_TITLE AS o " +
                        "LEFT JOIN T_WAREHOUSE AS w ON w.N_ID = o.N_WAREHOUSE_ID" + datewhere + " ORDER BY o.N_DATE DESC";
                break;
            case 10:
                orderstable = "SELECT 10 AS N_DOCUMENT_TYPE, o.*, " +
                        "IFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, " +
                        "IFNULL(t.N_DESCRIPTION,'') AS N_COMMENT, " +
                        " IFNULL(c.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        "IFNULL(t.N_NAME,'DELETED') AS N_NAME, " +
                        "IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS, " +
                        "IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT " +
                        "FROM T_TASK_EXECUTION AS o " +
                        "INNER JOIN T_CLIENT AS c ON o.N_CLIENT_ID = c.N_ID " +
                        "INNER JOIN T_TASK AS t ON o.N_TASK_ID = t.N_ID" + datewhere + " ORDER BY o.N_DATE DESC";
                break;
            case 13:
                orderstable = "SELECT DISTINCT 13 AS N_DOCUMENT_TYPE, o.*, " +
                        " IFNULL(c.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        "\tIFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, " +
                        " IFNULL(c.N_OBJECT,'DELETED') AS N_OBJECT, IFNULL(c.N_ADDRESS,'DELETED') AS N_ADDRESS," +
                        " w.N_NAME AS N_WAREHOUSE_NAME " +
                        "FROM T_PURCHASE_TITLE AS o " +
                        "LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID " +
                        "LEFT JOIN T_WAREHOUSE AS w ON w.N_ID = o.N_WAREHOUSE_ID" + datewhere + " ORDER BY o.N_DATE DESC";
                break;
            case 14:
                orderstable = " SELECT DISTINCT 14 AS N_DOCUMENT_TYPE, o.N_ID, o.N_BG_COLOR, " +
                        " IFNULL(o.N_PARENTID,'FREEID') AS N_PARENTID, " +
                        " o.N_BB_NUMBER, " +
                        " o.N_DATE," +
                        "o.N_CREATE_DATE, o.N_PERIOD, o.N_COMMENT, o.N_SUM," +
                        "o.N_MESSAGE_NUMBER, o.N_UPLOAD, " +
                        " IFNULL(c.N_NAME,'DELETED') AS N_PARENTNAME, " +
                        "'DELETED' AS N_ADDRESS, N_DEBT_NUMBER, N_DEBT_TYPE, " +
                        " IFNULL(o.N_FORMID,'2') AS N_FORMID " +
                        "FROM T_CASH_WARRANTS AS o " +
                        " LEFT JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID " + datewhere + " ORDER BY N_DATE DESC";
                break;
            case 4:
                orderstable = "SELECT 4 AS N_DOCUMENT_TYPE, o.*, " +
                        "IFNULL(c.N_PARENTID, 'FREEID') AS N_PARENTID, " +
                        "IFNULL(c.N_NAME,'" + Global.getResourceString(R.string.text_free_question) + " ') AS N_PARENTNAME, " +
                        "IFNULL(IFNULL(c.N_ADDRESS, o.N_COMMENT),'DELETED') AS N_ADDRESS, " +
                        "IFNULL(q.N_NAME,'DELETED') AS N_NAME " +
                        "FROM T_ANSWER_TITLE AS o " +
                        "LEFT JOIN T_CLIENT AS c ON c.N_ID = o.N_CLIENTID " +
                        "LEFT JOIN T_QUESTION_TITLE AS q ON q.N_ID = o.N_QUESTION_TITLE_ID" +
                        datewhere + " ORDER BY o.N_DATE DESC";
                break;
            default:
                orderstable = "";
        }

        getTable(orderstable.replace("DELETED", Global.getResourceString(R.string.text_empty)), Tables.O_DOCUMENT.class, oorders, false);

        has_dynamic_field = (documentType == 0 ||
                documentType == 2 ||
                documentType == 3 ||
                documentType == 12 ||
                documentType == 13);
        // если в базе есть поле дополнительных полей, то зальем содержимое
        if (has_dynamic_field) {
            for (Tables.O_DOCUMENT document : oorders) {
                document.O_DYNAMIC_FIELDS_DESCTIPRION = getDynamicDescription(document.N_ID);
            }
        }
    }

    public String tableToXML(Object table) {
        if (table == null) return null;
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        StringWriter stringWriter = new StringWriter();
        Class<?> tableClass = table.getClass();
        String dynamicTable = tableClass.getSimpleName(); // таблица для поиска полей

        try {

            xmlSerializer.setOutput(stringWriter);
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", dynamicTable);
            Field[] fields = tableClass.getFields();
            for (Field f : fields) {
                String f_name = f.getName();
                if (f_name.equals("$change") ||
                        f_name.equals("serialVersionUID") ||
                        f_name.equals("N_UPLOAD") ||
                        f_name.equals("N_BB_NUMBER") ||
                        f_name.equals("N_CHANGED") ||
                        f_name.equals("N_SORTORDER") ||
                        f_name.equals("N_EXCEPTIONS") ||
                        f_name.equals("N_PRIORITY") ||
                        f_name.equals("N_TASK") ||
                        f_name.equals("N_DRAFT_PATH") ||
                        f_name.equals("N_APPROVED")) // стоп-список
                    continue;

                String type = f.getType().getSimpleName();
                String value;
                if (type.equals("byte[]")) {
                    value = Base64.encodeToString((byte[]) f.get(table), Base64.DEFAULT);
                } else if ((f_name.equals("N_DATE") || f_name.equals("N_SHIPMENT_DATE") || f_name.equals("N_MADE") || f_name.equals("N_CASH_DATE") || f_name.equals("N_CREATE_DATE")) && type.equals("long")) {
                    value = f.getLong(table) > 0 ? String.valueOf(Global.getLocalTime(f.getLong(table))) : "0";
                } else if (f_name.equals("N_PATH")) {
                    File file = new File(f.get(table).toString());
                    if (file.canRead()) {
                        f_name = "N_DATA";
                        FileInputStream fileInputStream = new FileInputStream(file);
                        byte[] bytes = new byte[(int) file.length()];
                        //noinspection ResultOfMethodCallIgnored
                        fileInputStream.read(bytes);
                        fileInputStream.close();
                        value = Base64.encodeToString(bytes, Base64.DEFAULT);
                    } else {
                        return "";
                    }
                } else {
                    Object object = f.get(table);
                    if (object != null) {
                        value = object.toString();
                        if (Global.isEmpty(value)) {
                            value = "";
                        }
                    } else {
                        value = "";
                    }
                }
                xmlSerializer.startTag("", f_name);
                xmlSerializer.text(value);
                xmlSerializer.endTag("", f_name);
            }

            if (mDocumentTables.contains(dynamicTable)) {
                try {
                    String dinamicfield_table = "T_DYNAMIC_FIELD_VALUES";
                    String dynamic_query = "SELECT * FROM " + dinamicfield_table + " WHERE N_VALUE IS NOT NULL AND N_DOCUMENT_ID = \'" + (String) tableClass.getField("N_ID").get(table) + "\'"; // только поля с данными
                    ArrayList<Tables.T_DYNAMIC_FIELD_VALUES> tdynamicFieldValues = new ArrayList<>();
                    getTable(dynamic_query, Tables.T_DYNAMIC_FIELD_VALUES.class, tdynamicFieldValues, false);
                    for (Tables.T_DYNAMIC_FIELD_VALUES dynamicFieldValue : tdynamicFieldValues) {
                        if (!Global.isEmpty(dynamicFieldValue.N_VALUE)) {
                            xmlSerializer.startTag("", "N_DYNAMIC_" + dynamicFieldValue.N_FIELD_ID);
                            xmlSerializer.text(dynamicFieldValue.N_VALUE);
                            xmlSerializer.endTag("", "N_DYNAMIC_" + dynamicFieldValue.N_FIELD_ID);
                        }
                    }
                } catch (Exception ignore) {
                    Global.log(ignore);
                }
            }

            xmlSerializer.endTag("", dynamicTable);
            xmlSerializer.endDocument();
        } catch (Exception e) {
            Global.log(e);
            return "";
        }
        return stringWriter.toString().substring(41); // убираем заголовки XML
    }

    public Bundle classToBungle(Object object) {
        if (object == null) return null;
        Bundle bundle = new Bundle();
        Class<?> tableClass = object.getClass(); // таблица для полей
        Field[] fields = tableClass.getFields();
        for (Field field : fields) {
            String type = field.getType().getSimpleName();
            try {
                switch (type) {
                    case "String":
                        bundle.putString(field.getName(), (String) field.get(object));
                        break;
                    case "double":
                        bundle.putDouble(field.getName(), (double) field.get(object));
                        break;
                    case "float":
                        bundle.putFloat(field.getName(), (float) field.get(object));
                        break;
                    case "int":
                        bundle.putInt(field.getName(), (int) field.get(object));
                        break;
                    case "long":
                        bundle.putLong(field.getName(), (long) field.get(object));
                        break;
                    case "boolean":
                        bundle.putBoolean(field.getName(), (boolean) field.get(object));
                        break;
                    case "byte[]":
                        bundle.putByteArray(field.getName(), (byte[]) field.get(object));
                        break;
                }
            } catch (Exception e) {
                Global.log(e);
                return null;
            }
        }
        return bundle;
    }

    public Object bungleToClass(Class<?> tableClass, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        try {
            Object object = tableClass.newInstance();
            Field[] fields = tableClass.getFields();
            for (Field field : fields) {
                String type = field.getType().getSimpleName();
                field.setAccessible(true);

                switch (type) {
                    case "String":
                        field.set(object, bundle.getString(field.getName()));
                        break;
                    case "double":
                        field.set(object, bundle.getDouble(field.getName()));
                        break;
                    case "float":
                        field.set(object, bundle.getFloat(field.getName()));
                        break;
                    case "int":
                        field.set(object, bundle.getInt(field.getName()));
                        break;
                    case "long":
                        field.set(object, bundle.getLong(field.getName()));
                        break;
                    case "boolean":
                        field.set(object, bundle.getBoolean(field.getName()));
                        break;
                    case "byte[]":
                        field.set(object, bundle.getByteArray(field.getName()));
                        break;
                }
            }
            return object;
        } catch (Exception e) {
            Global.log(e);
            return null;
        }
    }

    public void clear_RESEIVED_COORDS(long d) {
        if (d == 0) return;
        String sql = "DELETE FROM T_COORDS WHERE N_DATE <= " + (d - 1000L * 60 * 60 * 24 * 30);
        execSimpleQuery(sql, true);
    }

    public void optimize() {
        mSqLiteDatabase.enableWriteAheadLogging();
    }

    public void save_USER_SETTINGS() {
        execSimpleQuery("DELETE FROM T_USER_SETTINGS", false);
        Tables.T_USER_SETTINGS settings = new Tables.T_USER_SETTINGS();
        for (Field f : Tables.T_USER_SETTINGS.class.getFields()) {
            String field_name = f.getName().substring(2); // убираем N_
            Map<String, ?> all = Global.preferences.getAll();
            try {
                if (all.get(field_name) != null) {
                    f.setAccessible(true);
                    if (field_name.endsWith("messages_server_port")) {
                        f.set(settings, Global.parseInt(all.get(field_name) + ""));
                    } else {
                        f.set(settings, all.get(field_name));
                    }
                    if (field_name.endsWith("orientation")) {
                        try {
                            field_name = all.get(field_name) + "";
                        } catch (Exception e) {
                            field_name = all.get(field_name) + "";
                        }
                        f.set(settings, field_name);
                    }
                }
            } catch (Exception e) {
                Global.log(e);
            }
        }
        insertValues(settings);
    }

    public void save_DragViews(ArrayList<DragView> dragViews) {
        execSimpleQueryFast("DELETE FROM T_DRAG_VIEWS");
        for (int i = 0; i < dragViews.size(); i++) {
            final int n = i;
            DragView dragView = dragViews.get(i);
            insertValues(new Tables.T_DRAG_VIEWS(n, dragView));
        }
    }

    public void updateDragViewesColor(int color) {
        execSimpleQueryFast("UPDATE T_DRAG_VIEWS SET N_COLOR1 = " + color + ", N_COLOR2 = " + color);
    }

    public void save_DragView(Tables.T_DRAG_VIEWS dragView) {
        execSimpleQueryFast("DELETE FROM T_DRAG_VIEWS WHERE N_BUTTON_ID = " + dragView.N_BUTTON_ID);
        insertValues(dragView);
    }

    public void restore_USER_SETTINGS() {
        ArrayList<?> user_settings = getTable(Tables.T_USER_SETTINGS.class, Tables.T_USER_SETTINGS.class, null, null, false);
        if (user_settings != null && user_settings.size() != 0) {
            Tables.T_USER_SETTINGS settings = (Tables.T_USER_SETTINGS) user_settings.get(0);
            SharedPreferences.Editor editor = Global.preferences.edit();
            for (Field f : Tables.T_USER_SETTINGS.class.getFields()) {
                String field_name = f.getName().substring(2); // убираем N_
                String field_type = f.getType().getSimpleName();
                try {
                    if (field_name.endsWith("messages_server_port")) {
                        editor.putString(field_name, f.get(settings) + "");
                    } else if (field_name.endsWith("large_font_value")) {
                        float v = (float) f.get(settings);
                        if (v == 0f) {
                            editor.putFloat(field_name, Global.resources.getDimension(R.dimen.upper_text));
                        } else {
                            editor.putFloat(field_name, v);
                        }
                    } else if (field_type.equalsIgnoreCase("String")) {
                        editor.putString(field_name, (String) f.get(settings));
                    } else if (field_type.equalsIgnoreCase("boolean")) {
                        editor.putBoolean(field_name, (boolean) f.get(settings));
                    } else if (field_type.equalsIgnoreCase("int")) {
                        int v = (int) f.get(settings);
                        if (field_name.endsWith("theme_color") && v == 0) {
                            v = 0xFFF78810;
                        }
                        if (field_name.endsWith("group_color") && v == 0) {
                            v = 0xFF222222;
                        }
                        editor.putInt(field_name, v);
                    } else if (field_type.equalsIgnoreCase("long")) {
                        editor.putLong(field_name, (long) f.get(settings));
                    } else if (field_type.equalsIgnoreCase("float")) {
                        editor.putFloat(field_name, (float) f.get(settings));
                    }
                } catch (Exception e) {
                    Global.log(e);
                }
            }
            editor.apply();
        }
    }

    public void updateDataBase() {
        sTableMap.clear();
        sTablesName.clear();

        clearTable("T_DISCOUNT_TEMP", false);
        clearTable("T_PRICE_TEMP", false);
        clearTable("T_REMAINS_TEMP", false);

        for (Class<?> c : Tables.class.getDeclaredClasses()) {
            String table = c.getSimpleName();
            if (table.startsWith("T_")) {
                Cursor cursor = execCursorQuery("PRAGMA table_info(" + table + ")", false);
                if (cursor != null) {
                    for (Field f : c.getFields()) {
                        String f_name = f.getName();
                        if (f_name.startsWith("N_")) {
                            cursor.moveToFirst();
                            boolean exist = false;
                            while (!cursor.isAfterLast()) {
                                if (f_name.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                                    exist = true;
                                    break;
                                } else {
                                    cursor.moveToNext();
                                }
                            }
                            if (!exist) {
                                if (f_name.equals("N_ID")) {
                                    Global.log("Error: ID field do not update!", false);
                                    continue;
                                }
                                if (f_name.equals("$change") || f_name.equals("serialVersionUID")) {
                                    continue; // не включать в список полей
                                }
                                Global.log(R.string.log_db_renew_struct_table, table, false);
                                Global.log(f.getName(), false);
                                String sql = "ALTER TABLE " + table + " ADD COLUMN " + f_name + " " + convertTypeSQL(f.getType().getSimpleName());
                                execSimpleQuery(sql, false);
                            }

                        }
                    }
                    cursor.close();
                }
            }
        }
    }
}
