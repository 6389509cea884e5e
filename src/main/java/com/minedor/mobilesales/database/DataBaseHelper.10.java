package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("Range")
public class DataBaseHelper {

    private void restoreCashOrderDebts(String title_id) {
        Tables.T_CASH_ORDERS cash = get_CASH_ORDER_FOR_ID(title_id);
        if (cash != null && cash.N_CARRY) {
            Tables.T_DEBTS new_debt = getDebtForBasis(cash.N_BASE_ID, cash.N_PARENTID);
            if (new_debt != null) { // если нашли запись в долгах то проверить и удалить
                new_debt.N_SUM += cash.N_SUM;
                deleteDebtsForBasis(cash.N_BASE_ID, cash.N_PARENTID);
                insertValues(new_debt);
            }
        }
        if (cash != null && cash.N_CARRY && "ALL".equalsIgnoreCase(cash.N_BASE_ID)) {
            deleteDebtsWithoutBasis(cash.N_PARENTID);
        }
    }

    private void restoreReturnDebts(String title_id) {
        Tables.T_RETURN_TITLE row = get_RETURN_TITLE(title_id);
        if (row != null && row.N_CARRY) {
            Tables.T_DEBTS new_debt = getDebtForBasis(row.N_BASE_ID, row.N_PARENTID);
            if (new_debt != null) { // если нашли запись в долгах то проверить и удалить
                new_debt.N_SUM += row.N_SUM;
                deleteDebtsForBasis(row.N_BASE_ID, row.N_PARENTID);
                insertValues(new_debt);
            }
        }
        if (row != null && row.N_CARRY && "ALL".equalsIgnoreCase(row.N_BASE_ID)) {
            deleteDebtsWithoutBasis(row.N_PARENTID);
        }
    }

    private void restoreCashWarrantDebts(String title_id) {
        Tables.T_CASH_WARRANTS cash = get_CASH_WARRANT_FOR_ID(title_id);
        if (cash != null && cash.N_CARRY) {
            Tables.T_DEBTS new_debt = getDebtForBasis(cash.N_BASE_ID, cash.N_PARENTID);
            if (new_debt != null) { // если нашли запись в долгах то проверить и удалить
                new_debt.N_SUM -= cash.N_SUM;
                deleteDebtsForBasis(cash.N_BASE_ID, cash.N_PARENTID);
                insertValues(new_debt);
            }
        }
        if (cash != null && cash.N_CARRY && "ALL".equalsIgnoreCase(cash.N_BASE_ID)) {
            deleteDebtsWithoutBasis(cash.N_PARENTID);
        }
    }


    public void save_CASH_ORDER(Tables.T_CASH_ORDERS row) {
        // Функция сохранения строки кассового ордера
        beginTransaction();
        boolean isCarry = Global.preferences.getBoolean("carry_documents", true);
        if (row.N_BASE_ID == null) row.N_BASE_ID = "ALL"; // принудительно удаляем долг без основания
        if (row.N_CARRY) restoreCashOrderDebts(row.N_ID);
        if (isCarry) {
            Tables.T_DEBTS new_debt = getDebtForBasis(row.N_BASE_ID, row.N_PARENTID);
            if (new_debt == null) {
                new_debt = new Tables.T_DEBTS();
                new_debt.N_BASE_ID = "ALL";
                new_debt.N_FORMID = row.N_FORMID;
                new_debt.N_NUMBER = row.N_BB_NUMBER;
                new_debt.N_DATE = row.N_DATE;
                new_debt.N_TYPE = "ALL";
                new_debt.N_PARENTID = row.N_PARENTID;
            } else {
                deleteDebtsForBasis(row.N_BASE_ID, row.N_PARENTID);
            }
            new_debt.N_SUM -= row.N_SUM;
            if (new_debt.N_SUM_OVERDUE > new_debt.N_SUM) new_debt.N_SUM_OVERDUE = new_debt.N_SUM;
            if (new_debt.N_SUM_OVERDUE < 0) new_debt.N_SUM_OVERDUE = 0;
            insertValues(new_debt);
        }
        row.N_CARRY = isCarry;
        insertValues(row);
        endTransaction();
    }

    public void save_CASH_WARRANT(Tables.T_CASH_WARRANTS row) {
        // Функция сохранения строки расходного кассового ордера
        beginTransaction();
        boolean isCarry = Global.preferences.getBoolean("carry_documents", true);
        if (row.N_BASE_ID == null) row.N_BASE_ID = "ALL"; // принудительно удаляем долг без основания
        if (row.N_CARRY) restoreCashWarrantDebts(row.N_ID);
        if (isCarry) {
            Tables.T_DEBTS new_debt = getDebtForBasis(row.N_BASE_ID, row.N_PARENTID);
            if (new_debt == null) {
                new_debt = new Tables.T_DEBTS();
                new_debt.N_BASE_ID = "ALL";
                new_debt.N_FORMID = row.N_FORMID;
                new_debt.N_NUMBER = row.N_BB_NUMBER;
                new_debt.N_DATE = row.N_DATE;
                new_debt.N_TYPE = "ALL";
                new_debt.N_PARENTID = row.N_PARENTID;
            } else {
                deleteDebtsForBasis(row.N_BASE_ID, row.N_PARENTID);
            }
            new_debt.N_SUM += row.N_SUM;
            if (new_debt.N_SUM_OVERDUE > new_debt.N_SUM) new_debt.N_SUM_OVERDUE = new_debt.N_SUM;
            if (new_debt.N_SUM_OVERDUE < 0) new_debt.N_SUM_OVERDUE = 0;
            insertValues(new_debt);
        }
        row.N_CARRY = isCarry;
        insertValues(row);
        endTransaction();
    }

    public Tables.T_CASH_ORDERS get_CASH_ORDER(String order_id) {
        // Функция получения объекта кассового ордера
        ArrayList<Tables.T_CASH_ORDERS> tempValues = (ArrayList<Tables.T_CASH_ORDERS>) getTable(Tables.T_CASH_ORDERS.class, Tables.T_CASH_ORDERS.class, "N_BASE_ID = '" + String.valueOf(order_id).replace("'", "''") + "' AND N_UPLOAD = 0", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    public void get_BALANCE_WAREHOUSE(ArrayList<Tables.T_WAREHOUSE> tempValues) {
        // Функция получения списка складов баланса
        tempValues.clear();
        getTable("SELECT DISTINCT w.* FROM T_WAREHOUSE AS w  INNER JOIN T_REMAINS AS r  ON w.N_ID = r.N_WAREHOUSEID WHERE IFNULL(w.N_REMOVE_MARKER,0) = 0 ORDER BY w.N_NAME", Tables.T_WAREHOUSE.class, tempValues, false);
        if (tempValues.size() == 0) {
            Tables.T_WAREHOUSE def_w = new Tables.T_WAREHOUSE();
            def_w.N_ID = "ALL";
            def_w.N_NAME = Global.getResourceString(R.string.text_default_warehouse);
            tempValues.add(0, def_w);
        }
    }

    public Tables.T_WAREHOUSE get_WAREHOUSE_FOR_ID(String warehouse_id) {
        // Функция возвращает объект склада по идентификатору
        Tables.T_WAREHOUSE result;
        ArrayList<Tables.T_WAREHOUSE> tempValue = new ArrayList<>();
        getTable("SELECT * FROM T_WAREHOUSE WHERE N_ID = " + quotesSQL(warehouse_id), Tables.T_WAREHOUSE.class, tempValue, false);
        if (tempValue.isEmpty()) {
            result = new Tables.T_WAREHOUSE();
            result.N_ID = "ALL";
            result.N_NAME = Global.getResourceString(R.string.text_default_warehouse);
        } else result = tempValue.get(0);
        return result;
    }

    public Tables.T_CASH_ORDERS get_CASH_ORDER_FOR_ID(String id) {
        ArrayList<Tables.T_CASH_ORDERS> tempValues = (ArrayList<Tables.T_CASH_ORDERS>) getTable(Tables.T_CASH_ORDERS.class, Tables.T_CASH_ORDERS.class, "N_ID = '" + String.valueOf(id).replace("'", "''") + "'", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    public Tables.T_CASH_WARRANTS get_CASH_WARRANT_FOR_ID(String id) {
        ArrayList<Tables.T_CASH_WARRANTS> tempValues = (ArrayList<Tables.T_CASH_WARRANTS>) getTable(Tables.T_CASH_WARRANTS.class, Tables.T_CASH_WARRANTS.class, "N_ID = '" + String.valueOf(id).replace("'", "''") + "'", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    public Tables.T_DEBTS get_DEBT_FOR_NUMBER(String number) {
        // Функция получения объекта долгов по номеру документа
        String escaped = String.valueOf(number).replace("'", "''");
        ArrayList<Tables.T_DEBTS> tempValues = (ArrayList<Tables.T_DEBTS>) getTable(Tables.T_DEBTS.class, Tables.T_DEBTS.class, "N_NUMBER = '" + escaped + "' OR N_BASE_ID = '" + escaped + "'", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    public float get_DEBT_SUM_FOR_CLIENT(String client_id) {
        // Функция получения суммы долга для клиента
        Cursor cursor = execCursorQuery("SELECT SUM(N_SUM) FROM T_DEBTS WHERE N_PARENTID = " + quotesSQL(client_id) + " GROUP BY N_PARENTID", false);
        float result = 0.0f;
        if (cursor != null) {
            if (cursor.moveToFirst()) result = cursor.getFloat(0);
            cursor.close();
        }
        return result;
    }

    public void add_ORDER_DEBTS(Tables.T_ORDER_TITLE order) {
        // функция добавления долгов при выписке заказа
        Tables.T_DEBTS debt = new Tables.T_DEBTS();
        debt.N_PARENTID = order.N_PARENTID;
        debt.N_DATE = order.N_DATE;
        debt.N_NUMBER = Global.getResourceString(R.string.text_new) + " " +
                Global.currency(order.N_SUM) + " " +
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(order.N_DATE);
        debt.N_BASE_ID = order.N_ID;
        debt.N_TYPE = Global.getResourceString(R.string.order_name);
        debt.N_SUM = order.N_SUM;
        debt.N_FORMID = order.N_FORMID;
        insertValues(debt);
    }

    public void add_PURCHASE_DEBTS(Tables.T_PURCHASE_TITLE Purchase) {
        // функция добавления долгов при приемке товара
        Tables.T_DEBTS debt = new Tables.T_DEBTS();
        debt.N_PARENTID = Purchase.N_PARENTID;
        debt.N_DATE = Purchase.N_DATE;
        debt.N_NUMBER = Global.getResourceString(R.string.text_new) + " " +
                Global.currency(Purchase.N_SUM) + " " +
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Purchase.N_DATE);
        debt.N_BASE_ID = Purchase.N_ID;
        debt.N_TYPE = Global.getResourceString(R.string.purchase_name);
        debt.N_SUM = -Purchase.N_SUM;
        debt.N_FORMID = Purchase.N_FORMID;
        insertValues(debt);
    }

    public void remove_ORDER_DEBTS(Tables.T_ORDER_TITLE order) {
        // функция удаления долгов
        execSimpleQuery("DELETE FROM T_DEBTS WHERE N_BASE_ID = " + quotesSQL(order.N_ID), false);
        if (!TextUtils.isEmpty(order.N_CASH_ID)) {
            delete_CASH_ORDER(order.N_CASH_ID);
        }
    }

    public void remove_PURCHASE_DEBTS(Tables.O_DOCUMENT Purchase) {
        // функция удаления долгов
        execSimpleQuery("DELETE FROM T_DEBTS WHERE N_BASE_ID = " + quotesSQL(Purchase.N_ID), false);
    }

    public void add_RETURN_DEBTS(Tables.T_RETURN_TITLE return_document) {
        // Функция изменения долга для возврата
        if (return_document.N_SUM > 0) {
            Tables.T_DEBTS new_debt = getDebtForBasis(return_document.N_BASE_ID, return_document.N_PARENTID);
            if (new_debt == null) {
                new_debt = new Tables.T_DEBTS();
                new_debt.N_BASE_ID = "ALL";
                new_debt.N_FORMID = return_document.N_FORMID;
                new_debt.N_NUMBER = return_document.N_BB_NUMBER;
                new_debt.N_DATE = return_document.N_DATE;
                new_debt.N_TYPE = "ALL";
                new_debt.N_PARENTID = return_document.N_PARENTID;
            } else {
                deleteDebtsForBasis(return_document.N_BASE_ID, return_document.N_PARENTID);
            }
            new_debt.N_SUM -= return_document.N_SUM;
            if (new_debt.N_SUM_OVERDUE > new_debt.N_SUM) new_debt.N_SUM_OVERDUE = new_debt.N_SUM;
            if (new_debt.N_SUM_OVERDUE < 0) new_debt.N_SUM_OVERDUE = 0;
            insertValues(new_debt);
        }
    }

    public void remove_PURCHASE_DEBTS(Tables.T_PURCHASE_TITLE return_document) {
        // функция удаления долгов по документу приемки
        execSimpleQuery("DELETE FROM T_DEBTS WHERE N_BASE_ID = " + quotesSQL(return_document.N_ID), false);
    }

    private void restoreOrderRemains(Tables.T_ORDER_TITLE Order) {
        // функция восстанавливает количество в остатках по заказу
        boolean is_warehouse = !"ALL".equalsIgnoreCase(Order.N_WAREHOUSE_ID);
        Cursor cursor = execCursorQuery("SELECT N_NOMENID, N_NUMBER FROM T_ORDER_TABLE WHERE N_TITLEID = " + quotesSQL(Order.N_ID), false);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) { // цикл по всем строкам заказа
                String s_nomen = cursor.getString(0);
                float i_number = cursor.getFloat(1);
                // если заказ оформлялся из подбора по остаткам
                String query = is_warehouse ? "UPDATE T_REMAINS SET N_NUMBER = N_NUMBER + " + i_number +
                        " WHERE N_NOMENID = " + quotesSQL(s_nomen) + " AND N_WAREHOUSEID = " + quotesSQL(Order.N_WAREHOUSE_ID) :
                        "UPDATE T_NOMENCLATURE SET N_BALANCE = N_BALANCE + " + i_number + " WHERE N_ID = " + quotesSQL(s_nomen);
                execSimpleQueryFast(query);
            }
            cursor.close();
        }
    }

    private void change_RETURNABLE_DEBTS(String basis_id, String client_id, ArrayList<Tables.O_NOMENCLATURE> items_list, boolean subtract) {
        // функция изменения или добавления возвратной номенклатуры
        if (items_list != null && !items_list.isEmpty()) {
            for (Tables.O_NOMENCLATURE item : items_list) {
                Tables.T_NOMEN_CLIENT order;
                order = new Tables.T_NOMEN_CLIENT();
                order.N_ID = basis_id + item.N_ID;
                order.N_BASE_ID = basis_id;
                order.N_BASE_TYPE = subtract ? "T_RETURN_TITLE" : "T_ORDER_TITLE";
                order.N_CLIENT_ID = client_id;
                order.N_NOMEN_ID = item.N_ID;
                order.N_NUMBER = subtract ? -item.N_NUMBER : item.N_NUMBER;
                float item_price = item.N_DISCOUNT_PERCENT != 0 ?
                        (item.N_PRICE * item.N_FACTOR - (item.N_PRICE * item.N_FACTOR) * item.N_DISCOUNT_PERCENT / 100) :
                        (item.N_PRICE * item.N_FACTOR);
                // защита от цены ноль
                if (item_price == 0) item_price = get_RETURNABLE_middle_price(client_id, item.N_ID);
                order.N_SUM = item_price * order.N_NUMBER;
                order.N_UNIT_NAME = item.N_UNIT_NAME != null ? item.N_UNIT_NAME : item.N_BASIC_UNIT_NAME;
                insertValues(order);
            }
        }
    }

    private float get_RETURNABLE_middle_price(String client_id, String nomen_id) {
        // функция возвращает среднюю цену товара возвратной номенклатуры
        Cursor cursor = execCursorQuery("SELECT SUM(N_SUM) AS N_SUM, SUM(N_NUMBER) AS N_NUMBER FROM T_NOMEN_CLIENT WHERE N_CLIENT_ID = " + quotesSQL(client_id) + " AND N_NOMEN_ID = " + quotesSQL(nomen_id), false);
        if (cursor != null) {
            cursor.moveToFirst();
            float i_sum = cursor.getFloat(0);
            float i_number = cursor.getFloat(1);
            cursor.close();
            return i_number != 0 ? (float) Global.round((i_sum / i_number), 2) : 0;
        }
        return 0;
    }

    private void subtract_RETURNABLE_DEBTS(Tables.T_RETURN_TITLE Return, ArrayList<Tables.O_NOMENCLATURE> array) {
        // функция вычитания возвратной номенклатуры из долгов
        change_RETURNABLE_DEBTS(Return.N_ID, Return.N_CLIENTID, array, true);
    }

    private void add_RETURNABLE_DEBTS(Tables.T_ORDER_TITLE hOrder, ArrayList<Tables.O_NOMENCLATURE> array) {
        // функция добавления возвратной номенклатуры к долгам
        change_RETURNABLE_DEBTS(hOrder.N_ID, hOrder.N_CLIENTID, array, false);
    }
}
