package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;

@SuppressLint("Range")
public class DataBaseHelper {

    public boolean save_ORDER(Tables.T_ORDER_TITLE title, ArrayList<Tables.O_NOMENCLATURE> oNomenctures){
        boolean carry = Global.preferences.getBoolean("carry_documents", true);
        boolean warehouse = !"ALL".equalsIgnoreCase(title.N_WAREHOUSE_ID);

        if(title.N_CARRY){
            restoreOrderRemains(title);
            remove_ORDER_DEBTS(title);
        }
        execSimpleQuery("DELETE FROM T_ORDER_TITLE WHERE N_ID = " + quotesSQL(title.N_ID), true);
        title.N_CARRY = carry;

        if(!insertValues(title)){
            Global.log(R.string.log_db_error_save_data, "ORDER title ID " + title.N_ID,false);
            rollbackTransaction();
            return false;
        }

        execSimpleQuery("DELETE FROM T_ORDER_TABLE WHERE N_TITLEID = " + quotesSQL(title.N_ID), false);
        ArrayList<Tables.O_NOMENCLATURE> manualPrices = new ArrayList<>();
        ArrayList<Tables.O_NOMENCLATURE> returnables = new ArrayList<>();
        beginTransaction();
        int num = 0;

        for (Tables.O_NOMENCLATURE oNomencture: oNomenctures) {
            if(oNomencture.N_NUMBER > 0){
                Tables.T_ORDER_TABLE node = new Tables.T_ORDER_TABLE();
                num++;
                node.N_LINE_NUMBER = num;
                node.N_ID = title.N_ID + oNomencture.N_ID;
                node.N_DATE = title.N_DATE;
                node.N_NOMENID = oNomencture.N_ID;
                node.N_TITLEID = title.N_ID;
                node.N_NUMBER = oNomencture.N_NUMBER;
                node.N_UNIT_ID = oNomencture.N_UNIT_ID;
                node.N_FACTOR = oNomencture.N_FACTOR;
                node.N_PRICE = oNomencture.N_PRICE;
                node.N_PRICE_ID = oNomencture.N_PRICE_ID;
                node.N_PRICE_NAME = oNomencture.N_PRICE_NAME;
                node.N_PROFIT = oNomencture.N_PROFIT;
                node.N_COMMENT = oNomencture.N_COMMENT;
                node.N_SUM = (float)Global.round((node.N_NUMBER * node.N_PRICE) -
                        (node.N_NUMBER * node.N_PRICE) * oNomencture.N_DISCOUNT_PERCENT/100, 2);
                node.N_DISCOUNT_PERCENT = oNomencture.N_DISCOUNT_PERCENT;
                node.N_MANUAL_PRICE = oNomencture.N_MANUAL_PRICE;
                if(node.N_MANUAL_PRICE)
                    manualPrices.add(oNomencture);

                if(!insertValues(node)){
                    rollbackTransaction();
                    Global.log(R.string.log_db_error_save_data, "ORDER title ID " + title.N_ID,false);
                    return false;
                }

                if(carry) {
                    execSimpleQueryFast(warehouse ?
                            "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER - " + oNomencture.N_NUMBER + " WHERE N_NOMENID = "
                                    + quotesSQL(oNomencture.N_ID) + " AND N_WAREHOUSEID = " + quotesSQL(title.N_WAREHOUSE_ID) :
                            "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE - " + oNomencture.N_NUMBER + " WHERE N_ID = " + quotesSQL(oNomencture.N_ID));
                    if(oNomencture.isReturnable())
                        returnables.add(oNomencture);
                }
            }
        }

        boolean storecheckCondition = false;
        for (Tables.O_NOMENCLATURE oNomencture: oNomenctures)
            if(oNomencture.N_STORECHECK > 0){
                storecheckCondition = true;
                break;
            }

        if(storecheckCondition) {
            Tables.T_STORECHECK_TITLE storecheck = new Tables.T_STORECHECK_TITLE();
            storecheck.N_ID = UUID.randomUUID().toString();
            storecheck.N_CLIENTID = title.N_CLIENTID;
            storecheck.N_DATE = title.N_DATE;
            storecheck.N_LAT = title.N_LAT;
            storecheck.N_LNG = title.N_LNG;
            storecheck.N_MESSAGE_NUMBER = Global.get_MESSAGE_NUMBER();
            storecheck.N_GEOADDRESS = title.N_GEOADDRESS;

            save_STORECHECK(storecheck, oNomenctures);
        }

        if(carry){
            add_ORDER_DEBTS(title);
            add_RETURNABLE_DEBTS(title, returnables);
        }

        if(manualPrices.size() > 0){
            for (Tables.O_NOMENCLATURE nomencture : manualPrices) {
                execSimpleQueryFast("DELETE FROM T_MANUAL_PRICE WHERE N_CLIENT_ID = " + quotesSQL(title.N_CLIENTID) + " AND N_NOMENID = " + quotesSQL(nomencture.N_ID));
                Tables.T_MANUAL_PRICE manual = new Tables.T_MANUAL_PRICE();
                manual.N_NOMENID = nomencture.N_ID;
                manual.N_CLIENT_ID = title.N_CLIENTID;
                manual.N_PRICE = nomencture.N_PRICE;
                manual.N_PROFIT = nomencture.N_PROFIT;

                insertValues(manual);
            }
        }

        endTransaction();
        return true;
    }

    /**
     * сохранение инвентаризации
     * @param inventory Шапка инвентаризации
     * @param oNomenctures Список табличной части
     */
    public boolean save_INVENTORY(Tables.T_INVENTORY_TITLE inventory, ArrayList<Tables.O_NOMENCLATURE> oNomenctures){
        boolean carry = Global.preferences.getBoolean("carry_documents", true);
        boolean warehouse = !"ALL".equalsIgnoreCase(inventory.N_WAREHOUSE_ID);
        beginTransaction();
        if(inventory.N_CARRY)
            restoreInventoryRemains(inventory);

        execSimpleQuery("DELETE FROM T_INVENTORY_TITLE WHERE N_ID = " + quotesSQL(inventory.N_ID), true);
        execSimpleQuery("DELETE FROM T_INVENTORY_TABLE WHERE N_TITLEID = " + quotesSQL(inventory.N_ID), true);
        inventory.N_CARRY = carry;

        if(!insertValues(inventory)){
            rollbackTransaction();
            Global.log(R.string.log_db_error_save_data, "INVENTORY title ID " + inventory.N_ID,false);
            return false;
        }

        int num = 0;
        for (Tables.O_NOMENCLATURE oNomencture: oNomenctures) {
            if(oNomencture.N_NUMBER > 0 || oNomencture.N_BALANCE > 0 || oNomencture.N_BALANCE > 0 && oNomencture.N_CHANGED){
                Tables.T_INVENTORY_TABLE node = new Tables.T_INVENTORY_TABLE();
                num++;
                node.N_LINE_NUMBER = num;
                node.N_ID = inventory.N_ID + oNomencture.N_ID + oNomencture.N_MADE;
                node.N_DATE = inventory.N_DATE;
                node.N_NOMENID = oNomencture.N_ID;
                node.N_TITLEID = inventory.N_ID;
                node.N_FACT_NUMBER = oNomencture.N_NUMBER;
                node.N_STOCK_NUMBER = oNomencture.N_BALANCE;
                node.N_UNIT_ID = Global.isEmpty(oNomencture.N_UNIT_ID) ? "ALL" : oNomencture.N_UNIT_ID;
                node.N_FACTOR = oNomencture.N_FACTOR;
                node.N_MADE = oNomencture.N_MADE;
                node.N_COMMENT = oNomencture.N_COMMENT;

                if(!insertValues(node)){
                    Global.log(R.string.log_db_error_save_data, "INVENTORY table ID " + node.N_ID,false);
                    return false;
                }

                if(carry)
                    execSimpleQueryFast(!warehouse ?
                            "UPDATE T_NOMENCLATURE SET N_BALANCE = " + oNomencture.N_NUMBER + " WHERE N_ID = " + quotesSQL(oNomencture.N_ID)
                            : "UPDATE T_REMAINS SET N_NUMBER = " + oNomencture.N_NUMBER + " WHERE N_NOMENID = " + quotesSQL(oNomencture.N_ID) + " AND N_WAREHOUSEID = " + quotesSQL(inventory.N_WAREHOUSE_ID));
            }
        }

        endTransaction();
        return true;
    }

    /**
     * вернуть на остаток записи табличной части возвратов
     * @param rtitle шапка возврата
     */
    private void restoreReturnRemains(Tables.T_RETURN_TITLE rtitle){
        boolean warehouse = !"ALL".equalsIgnoreCase(rtitle.N_WAREHOUSE_ID);
        Cursor c = execCursorQuery("SELECT N_NOMENID, N_NUMBER FROM T_RETURN_TABLE WHERE N_TITLEID = " + quotesSQL(rtitle.N_ID), false);
        if(c != null){
            c.moveToFirst();
            while (!c.isAfterLast()){
                String nid = c.getString(0);
                float cnt = c.getFloat(1);
                execSimpleQueryFast(warehouse ?
                        "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER - " + cnt + " WHERE N_NOMENID = " + quotesSQL(nid) + " AND N_WAREHOUSEID = " + quotesSQL(rtitle.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE - " + cnt + " WHERE N_ID = " + quotesSQL(nid));
                c.moveToNext();
            }
            c.close();
        }
    }

    private void restorePurchaseRemains(Tables.T_PURCHASE_TITLE rtitle){
        boolean warehouse = !"ALL".equalsIgnoreCase(rtitle.N_WAREHOUSE_ID);
        Cursor c = execCursorQuery("SELECT N_NOMENID, N_NUMBER FROM T_PURCHASE_TABLE WHERE N_TITLEID = " + quotesSQL(rtitle.N_ID), false);
        if(c != null){
            c.moveToFirst();
            while (!c.isAfterLast()){
                String nid = c.getString(0);
                float cnt = c.getFloat(1);
                execSimpleQueryFast(warehouse ?
                        "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER - " + cnt + " WHERE N_NOMENID = " + quotesSQL(nid) + " AND N_WAREHOUSEID = " + quotesSQL(rtitle.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE - " + cnt + " WHERE N_ID = " + quotesSQL(nid));
                c.moveToNext();
            }
            c.close();
        }
    }

    private void restorePurchaseRemains(Tables.O_DOCUMENT doc){
        boolean warehouse = !"ALL".equalsIgnoreCase(doc.N_WAREHOUSE_ID);
        Cursor c = execCursorQuery("SELECT N_NOMENID, N_NUMBER FROM T_PURCHASE_TABLE WHERE N_TITLEID = " + quotesSQL(doc.N_ID), false);
        if(c != null){
            c.moveToFirst();
            while (!c.isAfterLast()){
                String nid = c.getString(0);
                float cnt = c.getFloat(1);
                execSimpleQueryFast(warehouse ?
                        "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER - " + cnt + " WHERE N_NOMENID = " + quotesSQL(nid) + " AND N_WAREHOUSEID = " + quotesSQL(doc.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE - " + cnt + " WHERE N_ID = " + quotesSQL(nid));
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * Сохранения документа возврат
     * @param rtitle шапка документа
     * @param oNomenctures список табличкой части
     * @return true если сохранение произошло без ошибок
     */
    public boolean save_RETURN(Tables.T_RETURN_TITLE rtitle, ArrayList<Tables.O_NOMENCLATURE> oNomenctures){
        boolean carry = Global.preferences.getBoolean("carry_documents", true);
        boolean warehouse = !"ALL".equalsIgnoreCase(rtitle.N_WAREHOUSE_ID);
        beginTransaction();
        if(rtitle.N_CARRY) {
            restoreReturnRemains(rtitle);
            restoreReturnDebts(rtitle.N_ID);
        }

        execSimpleQueryFast("DELETE FROM T_RETURN_TITLE WHERE N_ID = " + quotesSQL(rtitle.N_ID));
        execSimpleQueryFast("DELETE FROM T_RETURN_TABLE WHERE N_TITLEID = " + quotesSQL(rtitle.N_ID));

        float sum = 0F;
        for (Tables.O_NOMENCLATURE n : oNomenctures) if(!n.isReturnable()) sum += n.N_PRICE * n.N_NUMBER;
        rtitle.N_SUM = sum;
        rtitle.N_CARRY = carry;

        if(!insertValues(rtitle)) {
            Global.log(R.string.log_db_error_save_data, "RETURN title ID " + rtitle.N_ID,false);
            rollbackTransaction();
            return false;
        }

        int num = 0;
        ArrayList<Tables.O_NOMENCLATURE> returnables = new ArrayList<>();
        for (Tables.O_NOMENCLATURE oNomencture: oNomenctures) {
            if(oNomencture.N_NUMBER <= 0) continue ;

            Tables.T_RETURN_TABLE returnTable = new Tables.T_RETURN_TABLE();
            num++;
            returnTable.N_LINE_NUMBER = num;
            returnTable.N_ID = rtitle.N_ID + oNomencture.N_ID;
            returnTable.N_DATE = rtitle.N_DATE;
            returnTable.N_NOMENID = oNomencture.N_ID;
            returnTable.N_TITLEID = rtitle.N_ID;
            returnTable.N_NUMBER = oNomencture.N_NUMBER;
            returnTable.N_UNIT_ID = oNomencture.N_UNIT_ID;
            returnTable.N_FACTOR = oNomencture.N_FACTOR;
            returnTable.N_REASON_ID = oNomencture.N_REASON_ID;
            returnTable.N_SUM = oNomencture.N_NUMBER * oNomencture.N_PRICE;
            returnTable.N_PRICE = oNomencture.N_PRICE;
            returnTable.N_COMMENT = oNomencture.N_COMMENT;

            if(!insertValues(returnTable)){
                Global.log(R.string.log_db_error_save_data, "RETURN table ID " + returnTable.N_ID,false);
                rollbackTransaction();
                return false;
            }

            if(carry) {
                execSimpleQueryFast(warehouse ?
                        "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER + " + oNomencture.N_NUMBER + " WHERE N_NOMENID = " + quotesSQL(oNomencture.N_ID) + " AND N_WAREHOUSEID = " + quotesSQL(rtitle.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE + " + oNomencture.N_NUMBER + " WHERE N_ID = " + quotesSQL(oNomencture.N_ID));
                if(oNomencture.isReturnable())
                    returnables.add(oNomencture);
            }
        }

        if(carry) {
            add_RETURN_DEBTS(rtitle);
            subtract_RETURNABLE_DEBTS(rtitle, returnables);
        }

        endTransaction();
        return true;
    }

    /**
     * Сохранения документа закупки
     * @param rtitle шапка документа
     * @param oNomenctures список табличкой части
     * @return true если сохранение произошло без ошибок
     */
    public boolean save_PURCHASE(Tables.T_PURCHASE_TITLE rtitle, ArrayList<Tables.O_NOMENCLATURE> oNomenctures){
        boolean carry = Global.preferences.getBoolean("carry_documents", true);
        boolean warehouse = !"ALL".equalsIgnoreCase(rtitle.N_WAREHOUSE_ID);
        beginTransaction();
        if(rtitle.N_CARRY) {
            restorePurchaseRemains(rtitle);
            remove_PURCHASE_DEBTS(rtitle);
        }

        execSimpleQueryFast("DELETE FROM T_PURCHASE_TITLE WHERE N_ID = " + quotesSQL(rtitle.N_ID));
        execSimpleQueryFast("DELETE FROM T_PURCHASE_TABLE WHERE N_TITLEID = " + quotesSQL(rtitle.N_ID));

        float sum = 0F;
        for (Tables.O_NOMENCLATURE n : oNomenctures) sum += n.N_PRICE * n.N_NUMBER;
        rtitle.N_SUM = sum;
        rtitle.N_CARRY = carry;

        if(!insertValues(rtitle)) {
            Global.log(R.string.log_db_error_save_data, "RETURN title ID " + rtitle.N_ID,false);
            rollbackTransaction();
            return false;
        }

        int num = 0;
        for (Tables.O_NOMENCLATURE oNomencture: oNomenctures) {
            if(oNomencture.N_NUMBER <= 0) continue ;

            Tables.T_PURCHASE_TABLE purchase = new Tables.T_PURCHASE_TABLE();
            num++;
            purchase.N_LINE_NUMBER = num;
            purchase.N_ID = rtitle.N_ID + oNomencture.N_ID;
            purchase.N_DATE = rtitle.N_DATE;
            purchase.N_NOMENID = oNomencture.N_ID;
            purchase.N_TITLEID = rtitle.N_ID;
            purchase.N_NUMBER = oNomencture.N_NUMBER;
            purchase.N_UNIT_ID = oNomencture.N_UNIT_ID;
            purchase.N_FACTOR = oNomencture.N_FACTOR;
            purchase.N_PRICE = oNomencture.N_PRICE;
            purchase.N_PRICE_ID = oNomencture.N_PRICE_ID;
            purchase.N_PRICE_NAME = oNomencture.N_PRICE_NAME;
            purchase.N_COMMENT = oNomencture.N_COMMENT;
            purchase.N_SUM = (float)Global.round((purchase.N_NUMBER * purchase.N_PRICE) -
                    (purchase.N_NUMBER * purchase.N_PRICE) * oNomencture.N_DISCOUNT_PERCENT/100, 2);
            purchase.N_DISCOUNT_PERCENT = oNomencture.N_DISCOUNT_PERCENT;
            purchase.N_MANUAL_PRICE = oNomencture.N_MANUAL_PRICE;

            if(!insertValues(purchase)){
                rollbackTransaction();
                Global.log(R.string.log_db_error_save_data, "PURCHASE title ID " + purchase.N_ID,false);
                return false;
            }

            if(carry) {
                execSimpleQueryFast(warehouse ?
                        "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER + " + oNomencture.N_NUMBER + " WHERE N_NOMENID = " + quotesSQL(oNomencture.N_ID) + " AND N_WAREHOUSEID = " + quotesSQL(rtitle.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE + " + oNomencture.N_NUMBER + " WHERE N_ID = " + quotesSQL(oNomencture.N_ID));
            }
        }

        if(carry) add_PURCHASE_DEBTS(rtitle);

        endTransaction();
        return true;
    }

    public void save_COORDS(Tables.T_COORDS coords){
        insertValues(coords);
    }

    public void save_CLIENT_UPDATE(Tables.O_CLIENT_UPDATE clientUpdate){
        execSimpleQuery("UPDATE T_CLIENT SET N_LAT = " + clientUpdate.N_LAT + " , N_LNG = " + clientUpdate.N_LNG + ", N_CHANGED = 1, N_APPROVED = 0 WHERE N_ID = " + quotesSQL(clientUpdate.N_CLIENTID), true);
    }

    public void save_PHOTO_FILE(Tables.T_PHOTO_FILE photo){
        insertValues(photo);
    }

    public void delete_PHOTO_FILE(Tables.T_PHOTO_FILE photo){
        execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ID = " + quotesSQL(photo.N_ID), true);
        delete_TASK_EXECUTION(photo.N_ID);
    }

    public void delete_PHOTO_FILE(String id){
        execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ID = " + quotesSQL(id), true);
        delete_TASK_EXECUTION(id);
    }

    public void delete_PHOTO_FILE_BY_ATTACH_ID(String attachId){
        Executors.newSingleThreadExecutor().execute(() -> execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ATTACH_ID = " + quotesSQL(attachId), false));
    }

    public void delete_ORDER(Tables.T_ORDER_TITLE orderTitle){
        if(orderTitle.N_CARRY) {
            restoreOrderRemains(orderTitle);
            remove_ORDER_DEBTS(orderTitle);
        }
        execSimpleQueryFast("DELETE FROM T_ORDER_TITLE WHERE N_ID = " + quotesSQL(orderTitle.N_ID));
        execSimpleQueryFast("DELETE FROM T_ORDER_TABLE WHERE N_TITLEID = " + quotesSQL(orderTitle.N_ID));
        execSimpleQueryFast("DELETE FROM T_NOMEN_CLIENT WHERE N_BASE_ID = " + quotesSQL(orderTitle.N_ID));
        delete_TASK_EXECUTION(orderTitle.N_ID);
    }

    public void delete_PURCHASE(Tables.O_DOCUMENT doc){
        if(doc.N_CARRY){
            restorePurchaseRemains(doc);
            remove_PURCHASE_DEBTS(doc);
        }
        execSimpleQueryFast("DELETE FROM T_PURCHASE_TITLE WHERE N_ID = " + quotesSQL(doc.N_ID));
        execSimpleQueryFast("DELETE FROM T_PURCHASE_TABLE WHERE N_TITLEID = " + quotesSQL(doc.N_ID));
        delete_TASK_EXECUTION(doc.N_ID);
    }

    public void delete_TASK_EXECUTION(String parent_id){
        Cursor c = execCursorQuery("SELECT N_TASK_ID FROM T_TASK_EXECUTION WHERE N_OBJECT_ID = " + quotesSQL(parent_id) + " LIMIT 1", false);
        if(c != null){
            if(c.moveToFirst())
                execSimpleQueryFast("UPDATE T_TASK SET N_DONE = 0 WHERE N_ID = " + quotesSQL(c.getString(0)));
            c.close();
        }
        execSimpleQueryFast("DELETE FROM T_TASK_EXECUTION WHERE N_OBJECT_ID = " + quotesSQL(parent_id));
    }

}
