package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.Tables.*;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("Range") 
public class DataBaseHelper {

    public void getBaseInfoReportArrayFromQuestion(ArrayList<O_BASE_INFO_REPORT> dest, String questionId) {
        getTable("SELECT " +
                        " o.N_QUESTION_NAME AS N_NAME, " +
                        " o.N_VALUE AS N_DESCRIPTION, " +
                        " COUNT(o.N_TITLE_ID) AS N_VALUE " +
                        "FROM T_ANSWER_TABLE AS o " +
                        "INNER JOIN T_ANSWER_TITLE AS t " +
                        "ON t.N_ID = o.N_TITLE_ID " +
                        "WHERE t.N_QUESTION_TITLE_ID = " + quotesSQL(questionId) + " " +
                        "AND IFNULL(o.N_VALUE,'null') <> 'null' " +
                        " GROUP BY o.N_QUESTION_NAME, o.N_VALUE ORDER BY o.N_QUESTION_NAME "
                , O_BASE_INFO_REPORT.class, dest, false);
    }

    /**
     * Заполняет список невыполненных заданий, действующих сегодня для клиента
     */
    public void get_TASK_ARRAY(ArrayList<O_TASK> dest, String clientId) {
        long currentTime = System.currentTimeMillis();
        String query = "SELECT t.*, e.N_ID AS N_EXECUTION_ID FROM T_TASK AS t " +
                "LEFT JOIN T_TASK_EXECUTION AS e  ON t.N_ID = e.N_TASK_ID " +
                "AND e.N_CLIENT_ID = " + quotesSQL(clientId) + " " +
                "WHERE   IFNULL(N_DONE,0) = 0 " +
                "AND (N_CLIENTID LIKE " + quotesSQL("%" + clientId + "%") + " OR IFNULL(N_CLIENTID, 'null') = 'null') " +
                "AND N_BEGIN_DATE <= " + currentTime + " AND N_END_DATE >= " + Global.beginOfDay(currentTime) +
                " ORDER BY t.N_ORDER";
        getTable(query, O_TASK.class, dest, false);
    }

    public O_TASK get_TASK(String taskId, String clientId) {
        ArrayList<O_TASK> tasks = new ArrayList<>();
        String query = "SELECT t.*, e.N_ID AS N_EXECUTION_ID FROM T_TASK AS t " +
                " LEFT JOIN T_TASK_EXECUTION AS e ON t.N_ID = e.N_TASK_ID AND e.N_CLIENT_ID = " + quotesSQL(clientId) + " " +
                "WHERE t.N_ID = " + quotesSQL(taskId) + " AND IFNULL(t.N_DONE,0) = 0";
        getTable(query, O_TASK.class, tasks, false);
        if (tasks.size() > 0) {
            O_TASK task = tasks.get(0);
            task.N_CLIENTID = clientId;
            return task;
        }
        return null;
    }

    /**
     * Возвращает задание по идентификатору
     */
    public T_TASK get_CUSTOM_TASK(String taskId) {
        String condition = "N_ID = " + quotesSQL(taskId);
        ArrayList<?> task = getTable(T_TASK.class, T_TASK.class, condition, null, false);
        if (task != null && task.size() > 0) {
            return (T_TASK) task.get(0);
        }
        return null;
    }

    public boolean haveTaskForToday() {
        long currentTime = System.currentTimeMillis();
        String query = "SELECT N_ID FROM T_TASK WHERE N_BEGIN_DATE <= " + currentTime + " AND N_END_DATE >= " + Global.beginOfDay(currentTime) + " AND IFNULL(N_DONE,0) = 0 AND IFNULL(N_BLOCKING,0) = 1 LIMIT 1";
        Cursor cursor = execCursorQuery(query, false);
        boolean result = false;
        if (cursor != null) {
            result = cursor.getCount() != 0;
            cursor.close();
        }
        return result;
    }

    /**
     * Записывает в базу данных запись о выполнении задания
     */
    public String set_TASK_EXECUTE(O_TASK task, int type, String objectId) {
        String delete = "DELETE FROM T_TASK_EXECUTION WHERE N_TASK_ID = " + quotesSQL(task.N_ID) + " AND N_CLIENT_ID = " + quotesSQL(task.N_CLIENTID);
        execSimpleQueryFast(delete);

        T_TASK_EXECUTION taskExecution = new T_TASK_EXECUTION();
        taskExecution.N_ID = UUID.randomUUID().toString();
        taskExecution.N_TASK_ID = task.N_ID;
        taskExecution.N_OBJECT_ID = objectId;
        taskExecution.N_OBJECT_TYPE = type;
        taskExecution.N_CLIENT_ID = task.N_CLIENTID;
        taskExecution.N_TASK_NAME = task.N_NAME;
        taskExecution.N_DATE = System.currentTimeMillis();

        if (TrackService.serviceRunning) {
            taskExecution.N_LAT = TrackService.lastLAT;
            taskExecution.N_LNG = TrackService.lastLNG;
        }

        insertValues(taskExecution);

        int count = 0;
        String query = "SELECT COUNT(N_ID) FROM T_TASK_EXECUTION WHERE N_TASK_ID = " + quotesSQL(task.N_ID);
        Cursor cursor = execCursorQuery(query, false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        if (count != 0) {
            query = "UPDATE T_TASK SET N_DONE = 1 WHERE N_ID = " + quotesSQL(task.N_ID) + " AND IFNULL(N_ITERATION,0) <> 0 AND IFNULL(N_ITERATION,0) <= " + count;
            execSimpleQueryFast(query);
        }

        return taskExecution.N_ID;
    }

    public void getBaseInfoFromTaskTitleArray(ArrayList<O_BASE_INFO_TYPE> dest, long startDate, long endDate) {
        ArrayList<O_TASK> tasks = new ArrayList<>();
        String query = "SELECT t.*, COUNT(e.N_ID) AS N_ITERATION_COUNT FROM T_TASK AS t " +
                "LEFT JOIN T_TASK_EXECUTION AS e " +
                "ON t.N_ID = e.N_TASK_ID";
        if (startDate != 0) {
            query += " WHERE (N_BEGIN_DATE BETWEEN " + Global.beginOfDay(startDate) + " AND " + Global.endOfDay(endDate) + ") " +
                    " OR (N_END_DATE BETWEEN " + Global.beginOfDay(startDate) + " AND " + Global.endOfDay(endDate) + ") ";
        }

        query += " GROUP BY t.N_ID ORDER BY N_BEGIN_DATE DESC, N_ORDER";
        getTable(query, O_TASK.class, tasks, false);

        for (O_TASK task : tasks) {
            O_BASE_INFO_TYPE type = new O_BASE_INFO_TYPE();
            type.N_ID = task.N_ID;
            String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(task.N_BEGIN_DATE)) +
                    " - " + new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(task.N_END_DATE));
            type.N_NAME = task.N_NAME;
            type.N_DESCRIPTION = task.N_DESCRIPTION;
            type.N_COMMENT = date;
            type.N_IMAGE_ID = R.drawable.ic_task;
            type.N_DONE = task.N_DONE;
            type.N_CUSTOM = task.N_CUSTOM;
            type.N_ALARM = task.N_ALERT_TIME != 0;
            if (task.N_ITERATION > 0) {
                type.N_VALUE = task.N_ITERATION + ":" + task.N_ITERATION_COUNT;
            } else {
                type.N_VALUE = "" + task.N_ITERATION_COUNT;
            }

            type.N_OBJECT = task.N_CLIENTID;

            dest.add(type);
        }
    }

    public void setTaskDone() {
        String query = "UPDATE T_TASK SET N_DONE = 1 WHERE N_ID IN (" +
                "SELECT DISTINCT t.N_ID FROM T_TASK AS t " +
                "LEFT JOIN T_TASK_EXECUTION AS e " +
                "ON t.N_ID = e.N_TASK_ID " +
                "WHERE IFNULL(t.N_ITERATION,0) <> 0 " +
                "GROUP BY t.N_ID HAVING IFNULL(t.N_ITERATION,0) <= COUNT(e.N_ID)" +
                ")";
        execSimpleQueryFast(query);
    }

    public void removeUnnecessaryData() {
        String query = "DELETE FROM T_PRICE WHERE N_PRICEID NOT IN (SELECT N_ID FROM T_PRICE_NAME)";
        execSimpleQueryFast(query);
        query = "DELETE FROM T_REMAINS WHERE N_NUMBER = 0";
        execSimpleQueryFast(query);
        query = "DELETE FROM T_DISCOUNT WHERE N_PERCENT = 0";
        execSimpleQueryFast(query);
    }

    public void setUpperParent() {
        String query = "UPDATE T_NOMENCLATURE SET N_PARENTID = null WHERE N_PARENTID = 'null' OR N_PARENTID = '00000000-0000-0000-0000-000000000000'";
        execSimpleQueryFast(query);
    }

    public void get_NOMENCALURE_JOURNAL(ArrayList<O_NOMENCLATURE> dest) {
        String query = "SELECT * FROM T_NOMENCLATURE WHERE IFNULL(N_REMOVE_MARKER,0) = 0 ";
        if (Global.preferences.getBoolean("option_sort_hierarchy", false)) {
            query += " ORDER BY N_ISGROUP, N_NAME";
        } else {
            query += " ORDER BY N_SORTORDER";
        }
        getNomenclatureArray(query, dest);
        if (Global.preferences.getBoolean("option_sort_hierarchy", false)) {
            sort_HIERARCHY(dest);
        }
    }

    public ArrayList<O_BASE_INFO_TYPE> getClientGroups() {
        ArrayList<O_BASE_INFO_TYPE> groups = new ArrayList<>();
        String query = "SELECT DISTINCT " +
                "N_GROUP_NAME AS N_ID, " +
                " N_GROUP_NAME AS N_NAME FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND IFNULL(N_GROUP_NAME,'null') <> 'null'";
        getTable(query, O_BASE_INFO_TYPE.class, groups, false);
        groups.add(new O_BASE_INFO_TYPE(null, Global.getResourceString(R.string.all_items)));
        return groups;
    }

    public <T> T getItem(Class<T> cls, String itemId) {
        if (itemId == null) return null;
        T item = null;
        Cursor cursor = execCursorQuery("SELECT * FROM " + cls.getSimpleName() + " WHERE N_ID = " + quotesSQL(itemId), false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = createFromCursor(cursor, cls);
            }
            cursor.close();
        }
        return item;
    }

    public <T> T getItemForName(Class<T> cls, String itemId) {
        if (itemId == null) return null;
        T item = null;
        Cursor cursor = execCursorQuery("SELECT * FROM " + cls.getSimpleName() + " WHERE N_NAME = " + quotesSQL(itemId), false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = createFromCursor(cursor, cls);
            }
            cursor.close();
        }
        return item;
    }

    private <T> T createFromCursor(Cursor cursor, Class<T> c) {
        try {
            T item = c.newInstance();
            for (Field field : c.getFields()) {
                String name = field.getName();
                String type = field.getType().getSimpleName();
                int index = cursor.getColumnIndex(name);
                if (index == -1) continue; // поля без столбца в выборке пропускаем
                Integer typeCode = getHashTypes().get(type);
                if (typeCode == null) continue; // тип поля не хранится в БД
                switch (typeCode) {
                    case 0:
                        field.set(item, cursor.getString(index));
                        break;
                    case 1:
                        field.set(item, (cursor.getInt(index) == 1));
                        break;
                    case 2:
                        field.set(item, cursor.getLong(index));
                        break;
                    case 3:
                        field.set(item, cursor.getInt(index));
                        break;
                    case 4:
                        field.set(item, cursor.getFloat(index));
                        break;
                    case 5:
                        field.set(item, cursor.getDouble(index));
                        break;
                    case 6:
                        field.set(item, cursor.getBlob(index));
                        break;
                }
            }

            return item;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearPriceForNomenclarute(String nomenclatureId, String priceNameId) {
        String query = "DELETE FROM T_PRICE WHERE N_PRICEID = " + quotesSQL(priceNameId) + " AND N_NOMENID = " + quotesSQL(nomenclatureId);
        execSimpleQueryFast(query);
    }

    public void removePriceName(String priceNameId) {
        String query = "DELETE FROM T_PRICE_NAME WHERE N_ID = " + quotesSQL(priceNameId);
        execSimpleQueryFast(query);

        query = "DELETE FROM T_PRICE WHERE N_PRICEID = " + quotesSQL(priceNameId);
        execSimpleQueryFast(query);
    }

    public int getMaxSortOrderNomenclature() {
        int result = 0;
        Cursor cursor = execCursorQuery("SELECT MAX(N_SORTORDER) FROM T_NOMENCLATURE", false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public void markRemoveNomenclatureGroup(T_NOMENCLATURE groupNomenclature, boolean enable) {
        if (groupNomenclature == null) return;
        groupNomenclature.N_REMOVE_MARKER = enable;
        insertValues(groupNomenclature);

        String query = "SELECT * FROM T_NOMENCLATURE WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND N_PARENTID = " + quotesSQL(groupNomenclature.N_ID);
        ArrayList<T_NOMENCLATURE> nomenclature = new ArrayList<>();
        getTable(query, T_NOMENCLATURE.class, nomenclature, false);
        for (T_NOMENCLATURE nomenclatureItem : nomenclature) {
            if (nomenclatureItem.N_ISGROUP) {
                markRemoveNomenclatureGroup(nomenclatureItem, enable);
            } else {
                nomenclatureItem.N_REMOVE_MARKER = enable;
                nomenclatureItem.N_APPROVED = false;
                nomenclatureItem.N_CHANGED = true;
                insertValues(nomenclatureItem);
            }
        }
    }

    public void markRemoveNomenclatureAssortment(T_ASSORTMENT g_assortment, boolean enable) {
        if (g_assortment == null) return;
        g_assortment.N_REMOVE_MARKER = enable;
        insertValues(g_assortment);

        String query = "UPDATE T_NOMENCLATURE SET N_REMOVE_MARKER = " + (enable ? 1 : 0) + ",N_CHANGED = 1, N_APPROVED = 0 WHERE N_ASSORTMENTID = " + quotesSQL(g_assortment.N_ID);
        execSimpleQueryFast(query);
    }

    public void deleteClientGroup(String name) {
        String query = "UPDATE T_CLIENT SET N_GROUP_NAME = NULL WHERE N_GROUP_NAME = " + quotesSQL(name);
        execSimpleQueryFast(query);
    }

    public void fillPhoneCallsArray(ArrayList<E_PHONE_CALLS> dest) {
        String query = "SELECT *, c.N_NAME AS N_TITLE, c.N_ADDRESS AS N_DESCRIPTION FROM " +
                "T_PHONE_CALLS AS p " +
                " LEFT JOIN T_CLIENT AS c ON p.N_CLIENT_ID = c.N_ID " +
                " ORDER BY p.N_DATE DESC";
        getTable(query, E_PHONE_CALLS.class, dest, false);
    }

    public void setCallsViewed() {
        String query = "UPDATE T_PHONE_CALLS SET N_VIEWED = 1";
        execSimpleQueryFast(query);
    }

    public int getCallsBallon() {
        int result = 0;
        String query = "SELECT COUNT(DISTINCT N_ID) FROM T_PHONE_CALLS WHERE N_MISSED = 1 AND N_VIEWED = 0";
        Cursor cursor = execCursorQuery(query, false);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        return result;
    }

    public ArrayList<T_DYNAMIC_FIELD> getDynamicFields(Class<?> cls, String documentId, String clientId) {
        ArrayList<T_DYNAMIC_FIELD> dynamicFields = new ArrayList<>();
        String query = "SELECT * FROM T_DYNAMIC_FIELD WHERE (N_DOCUMENT_TABLE IS NULL OR N_DOCUMENT_TABLE = " + quotesSQL(cls.getSimpleName()) + ") " +
                "AND (N_CLIENT_ID IS NULL OR N_CLIENT_ID = " + quotesSQL(clientId) + ") ORDER BY N_ORDER";
        getTable(query, T_DYNAMIC_FIELD.class, dynamicFields, false);
        for (T_DYNAMIC_FIELD field : dynamicFields) {
            field.fillItems();
            if (field.N_REQUIRED && field.N_TYPE == 3 && field.O_ITEMS.size() > 0) {
                T_DYNAMIC_FIELD_ITEMS item = new T_DYNAMIC_FIELD_ITEMS();
                item.N_NAME = Global.getResourceString(R.string.text_not_chosen).toUpperCase(Locale.getDefault());
                item.N_FIELD_ID = field.N_ID;
                field.O_ITEMS.add(0, item);
            }
            field.fillValues(documentId);
        }
        return dynamicFields;
    }

    public String getDynamicDescription(String documentId) {
        StringBuilder description = new StringBuilder();
        String query = "SELECT d.N_TITLE, v.N_NAME FROM T_DYNAMIC_FIELD_VALUES AS v INNER JOIN T_DYNAMIC_FIELD AS d ON d.N_ID = v.N_FIELD_ID WHERE v.N_DOCUMENT_ID = " + quotesSQL(documentId);
        Cursor cursor = execCursorQuery(query, false);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                description.append(cursor.getString(0)).append(" ").append(cursor.getString(1)).append("\n");
                cursor.moveToNext();
            }
            cursor.close();
        }

        return description.toString().trim();
    }

    public void clearDynamicValues(String documentId) {
        String query = "DELETE FROM T_DYNAMIC_FIELD_VALUES WHERE N_DOCUMENT_ID = " + quotesSQL(documentId);
        execSimpleQuery(query, false);
    }

    public ArrayList<T_DISCOUNT_ORDER> getDiscountSumOrder(String clientId) {
        ArrayList<T_DISCOUNT_ORDER> discountOrder = new ArrayList<>();
        String query = "SELECT * FROM T_DISCOUNT_ORDER WHERE N_CLIENT_ID IS NULL OR N_CLIENT_ID = " + quotesSQL(clientId) + " ORDER BY N_SUM_LIMIT";
        getTable(query, T_DISCOUNT_ORDER.class, discountOrder, false);
        return discountOrder;
    }

    public boolean isRequestExternalAvailable() {
        String query = "SELECT * FROM T_DYNAMIC_FIELD WHERE N_DOCUMENT_TABLE = " + quotesSQL("T_EXTERNAL") + " LIMIT 1";
        boolean result = false;
        Cursor cursor = execCursorQuery(query, false);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }

    public void get_RETURNABLE(String clientId,  ArrayList<O_NOMEN_CLIENT> nomenClient) {
        nomenClient.clear();
        String query = "SELECT SUM(d.N_NUMBER) AS N_NUMBER, " +
                "SUM(d.N_SUM) AS N_SUM, " +
                "MAX(d.N_UNIT_NAME) AS N_UNIT_NAME, " +
                "d.N_NOMEN_ID, " +
                "n.N_NAME AS N_NOMEN_NAME " +
                "FROM T_NOMEN_CLIENT AS d " +
                "INNER JOIN T_NOMENCLATURE AS n " +
                "ON d.N_NOMEN_ID = n.N_ID " +
                "WHERE d.N_CLIENT_ID = " + quotesSQL(clientId) + " " +
                "GROUP BY d.N_NOMEN_ID ";
        getTable(query, O_NOMEN_CLIENT.class, nomenClient, false);
    }


    public void get_RETURNABLE_CLIENT(LinkedHashMap<T_CLIENT, ArrayList<O_NOMEN_CLIENT>> clients) {
        clients.clear();
        ArrayList<T_CLIENT> t_clients = new ArrayList<>();
        String query = "SELECT "
                + "c.N_ID AS N_ID, "
                + "c.N_OBJECT AS N_OBJECT, "
                + "c.N_PARENTID as N_PARENT_ID, "
                + "c.N_NAME AS N_NAME, "
                + "c.N_ADDRESS AS N_ADDRESS, "
                + "SUM(n.N_SUM) AS N_MAX_DEBT "
                + "FROM T_NOMEN_CLIENT AS n "
                + "INNER JOIN T_CLIENT AS c ON n.N_CLIENT_ID = c.N_ID "
                + "GROUP BY c.N_ID "
                + "ORDER BY c.N_NAME";

        getTable(query, T_CLIENT.class, t_clients, false);
        for (T_CLIENT client : t_clients) {
            ArrayList<O_NOMEN_CLIENT> nomenClient = new ArrayList<>();
            get_RETURNABLE(client.N_ID, nomenClient);
            clients.put(client, nomenClient);
        }
    }

    public void addPhotoComment(String path, String comment) {
        String query = "SELECT * FROM T_PHOTO_FILE WHERE N_PATH = " + quotesSQL(path);
        ArrayList<T_PHOTO_FILE> photoFiles = new ArrayList<>();
        DataBaseHelper.getInstance().getTable(query, T_PHOTO_FILE.class, photoFiles, false);
        if (photoFiles.size() > 0) {
            T_PHOTO_FILE photoFile = photoFiles.get(0);
            photoFile.N_COMMENT = comment;
            DataBaseHelper.getInstance().insertValues(photoFile);
        }
    }
}
