package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("Range")
public class DataBaseHelper {

	public boolean haveFormDiscount() {

		boolean result = false;
		Cursor cur = execCursorQuery("SELECT N_FORM_ID FROM T_DISCOUNT WHERE N_FORM_ID IS NOT NULL LIMIT 1", false);
		if (cur!= null) {
			if (cur.getCount()>0) result = true;
			cur.close();
		}

		return result;
	}

	private void discountSplit(Tables.T_ORDER_TITLE T_ORDER_TITLE) {

		String attrParent = "";
		if (!Global.isEmpty(T_ORDER_TITLE.N_PARENTID) && !T_ORDER_TITLE.N_PARENTID.equals(T_ORDER_TITLE.N_CLIENTID)) {
			attrParent = " OR N_CLIENT_ID = " + quotesSQL(T_ORDER_TITLE.N_PARENTID);
		}

		execSimpleQueryFast("CREATE TABLE IF NOT EXISTS T_DISCOUNT_TEMP (N_NOMEN_ID TEXT PRIMARY KEY, N_PERCENT REAL, N_MAX_PERCENT REAL)");
		execSimpleQueryFast("DELETE FROM T_DISCOUNT_TEMP");

		String query = "INSERT INTO T_DISCOUNT_TEMP (N_NOMEN_ID, N_PERCENT, N_MAX_PERCENT)" +
				" SELECT IFNULL(N_NOMEN_ID,'ALL'), MAX(N_PERCENT), MAX(N_MAX_PERCENT)" +
				" FROM T_DISCOUNT " +
				" WHERE (N_CLIENT_ID = " + quotesSQL(T_ORDER_TITLE.N_CLIENTID) + " OR IFNULL(N_CLIENT_ID,'ALL') = 'ALL' " + attrParent + ") " +
				" AND (N_PRICE_ID = " + quotesSQL(T_ORDER_TITLE.N_PRICEID) + " OR IFNULL(N_PRICE_ID,'ALL') = 'ALL')" +
				" AND (N_FORM_ID = " + quotesSQL(T_ORDER_TITLE.N_FORMID) + " OR IFNULL(N_FORM_ID,'ALL') = 'ALL')" +
				" GROUP BY N_NOMEN_ID";

		execSimpleQueryFast(query);
	}

	public HashMap<String, Float> get_ORDER_DISCOUNT(Tables.T_ORDER_TITLE T_ORDER_TITLE) {

		HashMap<String, Float> hashMap = null;
		discountSplit(T_ORDER_TITLE);

		String query = "SELECT n.N_ID AS N_ID, dis.N_PERCENT AS N_PERCENT " +
				" FROM T_NOMENCLATURE AS n" +
				" INNER JOIN T_DISCOUNT_TEMP AS dis ON (n.N_ID = dis.N_NOMEN_ID OR dis.N_NOMEN_ID = 'ALL' OR n.N_PARENTID = dis.N_NOMEN_ID) AND n.N_ISGROUP = 0";

		Cursor cur = execCursorQuery(query, false);
		if (cur != null){
			hashMap = new HashMap<>();

			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				hashMap.put(cur.getString(0), cur.getFloat(1));
				cur.moveToNext();
			}
			cur.close();
		}

		return hashMap;
	}

	public void get_RETURN_VIEW_NOMENCLATURE(ArrayList<Tables.O_NOMENCLATURE> array, Tables.T_RETURN_TITLE T_RETURN_TITLE) {

		String returnID = "";
		String warehouseID = "";
		String warehouseValue = "ALL";
		if(T_RETURN_TITLE !=null){
			returnID = T_RETURN_TITLE.N_ID;
			warehouseID = T_RETURN_TITLE.N_WAREHOUSE_ID;
		}

		if (!Global.isEmpty(warehouseID)) {
			warehouseValue = warehouseID;
		}

		warehouseSplit(warehouseValue);

		String query = "SELECT n.*," +
				"IFNULL(rem.N_NUMBER,n.N_BALANCE) AS N_BALANCE, rs.N_ID AS N_REASON_ID, " +
				" rs.N_NAME AS N_REASON_NAME, " +
				" r.N_UNIT_ID AS N_UNIT_ID, " +
				" IFNULL(r.N_FACTOR,1) AS N_FACTOR, " +
				" u.N_NAME AS N_UNIT_NAME," +
				" r.N_NUMBER AS N_NUMBER, " +
				"  r.N_SUM AS N_SUM, " +
				" r.N_SUM/r.N_NUMBER AS N_PRICE," +
				quotesSQL(warehouseValue) + " AS N_WAREHOUSE_ID," +
				" r.N_COMMENT AS N_COMMENT" +
				" FROM T_NOMENCLATURE AS n " +
				" LEFT JOIN T_RETURN_TABLE AS r ON r.N_NOMENID = n.N_ID AND r.N_TITLEID = " + quotesSQL(returnID) +
				" LEFT JOIN T_UNITS AS u ON u.N_ID = r.N_UNIT_ID" +
				" LEFT JOIN T_RETURN_REASON AS rs ON r.N_REASON_ID = rs.N_ID" +
				" LEFT JOIN T_REMAINS_TEMP AS rem " +
				" ON rem.N_NOMENID = n.N_ID" +
				" WHERE (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR r.N_NUMBER > 0)" +
				" AND IFNULL(n.N_ISGROUP,0) = 0" +
				" AND IFNULL(n.N_HIDE_IN_RETURN,0) = 0" +
				" UNION" +
				" SELECT n.*," +
				"0, " +
				"null, " +
				"null," +
				"'ALL'," +
				"1," +
				"''," +
				"0," +
				"0," +
				"0," +
				"null, " +
				"null" +
				" FROM T_NOMENCLATURE AS n WHERE n.N_ISGROUP = 1 "
				+ (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

		getNomenclatureArray(query, array);
	}

	public void get_RETURN_VIEW_NOMENCLATURE_WITH_PRICE(ArrayList<Tables.O_NOMENCLATURE> array, Tables.T_RETURN_TITLE T_RETURN_TITLE) {

		String priceID = T_RETURN_TITLE.N_PRICEID;
		priceSplit(priceID);
		String returnID = T_RETURN_TITLE.N_ID;

		String warehouseID = T_RETURN_TITLE.N_WAREHOUSE_ID;
		String warehouseValue = "ALL";
		if (!Global.isEmpty(warehouseID)) {
			warehouseValue = warehouseID;
		}

		warehouseSplit(warehouseValue);

		boolean priceControl = Global.preferences.getBoolean("control_free_sales", false);

		String query = "SELECT n.*," +
				"IFNULL(rem.N_NUMBER,n.N_BALANCE) AS N_BALANCE, rs.N_ID AS N_REASON_ID, " +
				" rs.N_NAME AS N_REASON_NAME, " +
				" r.N_UNIT_ID AS N_UNIT_ID, " +
				" IFNULL(r.N_FACTOR,1) AS N_FACTOR, " +
				" u.N_NAME AS N_UNIT_NAME," +
				" r.N_NUMBER AS N_NUMBER, " +
				"  r.N_SUM AS N_SUM, " +
				" CASE WHEN IFNULL(r.N_PRICE, 0) = 0 THEN p.N_PRICE ELSE r.N_PRICE END " +
				" AS N_PRICE," +
				quotesSQL(warehouseValue) + " AS N_WAREHOUSE_ID," +
				" r.N_COMMENT AS N_COMMENT" +
				" FROM T_NOMENCLATURE AS n " +
				" LEFT JOIN T_RETURN_TABLE AS r ON r.N_NOMENID = n.N_ID AND r.N_TITLEID = " + quotesSQL(returnID) +
				" LEFT JOIN T_UNITS AS u ON u.N_ID = r.N_UNIT_ID" +
				" LEFT JOIN T_RETURN_REASON AS rs ON r.N_REASON_ID = rs.N_ID" +
				" LEFT JOIN T_PRICE_TEMP AS p ON n.N_ID = p.N_NOMENID" +
				" LEFT JOIN T_REMAINS_TEMP AS rem" +
				" ON rem.N_NOMENID = n.N_ID" +
				" WHERE" +
				" (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR r.N_NUMBER > 0)" +
				" AND IFNULL(n.N_ISGROUP,0) = 0" +
				" AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)" +
				" AND IFNULL(n.N_HIDE_IN_RETURN,0) = 0" +
				" UNION" +
				" SELECT n.*," +
				"0, " +
				"null, " +
				"null," +
				"'ALL'," +
				"1," +
				"''," +
				"0," +
				"0," +
				"0," +
				"null, " +
				"null" +
				" FROM T_NOMENCLATURE AS n WHERE n.N_ISGROUP = 1 "
				+ (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

		if (priceControl) query = query.replace("AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)", "");

		getNomenclatureArray(query, array);
	}

	public ArrayList<Tables.T_INVENTORY_TABLE> getZeroFactInventory(Tables.T_INVENTORY_TITLE T_INVENTORY_TITLE) {
		ArrayList<Tables.T_INVENTORY_TABLE> array = new ArrayList<>();
		getTable("SELECT * FROM T_INVENTORY_TABLE WHERE N_FACT_NUMBER = 0 AND N_TITLEID = " + quotesSQL(T_INVENTORY_TITLE.N_ID), Tables.T_INVENTORY_TABLE.class, array, false);
		return array;
	}

	public void get_INVENTORY_VIEW_NOMENCLATURE(ArrayList<Tables.O_NOMENCLATURE> array, Tables.T_INVENTORY_TITLE T_INVENTORY_TITLE) {

		String inventID = "";

		if (T_INVENTORY_TITLE!=null) {
			inventID = T_INVENTORY_TITLE.N_ID;
			warehouseSplit(T_INVENTORY_TITLE.N_WAREHOUSE_ID);
		}

		String query = "SELECT n.*, o.N_UNIT_ID AS N_UNIT_ID, o.N_MADE AS N_MADE, IFNULL(o.N_FACTOR,1) AS N_FACTOR, " +
				" u.N_NAME AS N_UNIT_NAME," +
				" IFNULL(o.N_STOCK_NUMBER,IFNULL(r.N_NUMBER,n.N_BALANCE)) AS N_BALANCE, " + //n_number absent -> balance
				" o.N_FACT_NUMBER AS N_NUMBER, " +
				"  o.N_COMMENT AS N_COMMENT" +
				" FROM T_NOMENCLATURE AS n " +
				" LEFT JOIN T_INVENTORY_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(inventID) +
				" LEFT JOIN T_UNITS AS u ON u.N_ID = o.N_UNIT_ID" +
                " LEFT JOIN (SELECT N_NOMENID, N_NUMBER FROM T_REMAINS_TEMP) AS r ON r.N_NOMENID = n.N_ID  " +
                " WHERE (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR o.N_FACT_NUMBER > 0) AND n.N_ISGROUP = 0" +
				" AND IFNULL(n.N_HIDE_IN_INVENTORY,0) = 0" +
				" UNION" +
				" SELECT n.*,'ALL',0,1,'',0,0, null" +
				" FROM T_NOMENCLATURE AS n WHERE n.N_ISGROUP = 1 "
				+ (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

		getNomenclatureArray(query, array);
	}

	public void get_CONTRACT(String N_PARENTID, ArrayList<Tables.T_CONTRACT> array) {

		getTable("SELECT * FROM T_CONTRACT " +
				" WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND N_PARENTID = " + quotesSQL(N_PARENTID)
				+ " ORDER BY N_FORM", Tables.T_CONTRACT.class, array, false);

		for (Tables.T_CONTRACT contract: array) {
			if (Global.isEmpty(contract.N_NAME)) {
				if (!Global.isEmpty(contract.N_NUMBER)) {
					contract.N_NAME = contract.N_FORM + " " + contract.N_NUMBER;
				}
				else {
					contract.N_NAME = contract.N_FORM;
				}
			}

			if (Global.isEmpty(contract.N_FORMID)) {
				if (contract.N_FORM == null || !contract.N_FORM.contains("1")) contract.N_FORMID = "2";
				else contract.N_FORMID = "1";
			}

			if (Global.isEmpty(contract.N_ID)) contract.N_ID = "2";
		}

		if (array.isEmpty()) {
			Tables.T_CONTRACT T_CONTRACT = new Tables.T_CONTRACT();
			T_CONTRACT.N_ID = "2";
			T_CONTRACT.N_FORM = "2";
			T_CONTRACT.N_FORMID = "2";
			T_CONTRACT.N_NAME = "F2";

			array.add(T_CONTRACT);
		}
	}

	public void get_DEBTS(String N_PARENTID, ArrayList<Tables.O_DEBTS> array) {

		getTable("SELECT DISTINCT d.*," +
				" IFNULL(d.N_BASE_ID, d.N_NUMBER) AS N_BASE_ID," +
				" c.N_DATE AS N_CASH_DATE," +
				" c.N_FORMID AS N_CASH_FORMID," +
				" c.N_ID AS N_CASH_ID," +
				" c.N_UPLOAD AS N_CASH_UPLOAD," +
				" c.N_SUM AS N_CASH_SUM " +
				" FROM T_DEBTS AS d " +
				" LEFT JOIN T_CASH_ORDERS AS c ON IFNULL(d.N_BASE_ID, d.N_NUMBER) = c.N_BASE_ID" +
				" WHERE d.N_PARENTID = " + quotesSQL(N_PARENTID) + " ORDER BY d.N_DATE", Tables.O_DEBTS.class, array, false);
	}

	public void get_ALL_DEBTS(ArrayList<Tables.O_ALL_DEBTS> array, Tables.O_CLIENT client) {

		String CASH_TYPE = Global.getResourceString(R.string.cash_short);
		String WARRANTS_TYPE = Global.getResourceString(R.string.cash_warrants_short);
		String RETURN_TYPE = Global.getResourceString(R.string.return_short);

		getTable("SELECT n.*, " +
				" c.N_ADDRESS AS N_ADDRESS" +
				" FROM (SELECT DISTINCT d.*, " +
				" od.N_CLIENTID AS N_CLIENTID," +
				" od.N_COMMENT AS N_COMMENT," +
				" cash.N_CASH_TYPE AS N_CASH_TYPE, " +
				" cash.N_CASH_DATE AS N_CASH_DATE, " +
				" cash.N_CARRY AS N_CARRY," +
				" IFNULL(d.N_BASE_ID, d.N_NUMBER) AS N_BASE_ID," +
				" client.N_NAME AS N_PARENT_NAME, " +
				" cash.N_CASH_FORMID AS N_CASH_FORMID, " +
				" cash.N_CASH_ID AS N_CASH_ID, " +
				" cash.N_CASH_UPLOAD AS N_CASH_UPLOAD, " +
				" cash.N_CASH_SUM AS N_CASH_SUM, " +
				" cash.N_DEBT_NUMBER AS N_DEBT_NUMBER, " +
				" cash.N_COMMENT AS N_CASH_COMMENT," +
				" contract.N_DAY_OF_DELAY AS N_DAY_OF_DELAY " +
				" FROM T_DEBTS AS d" +
				" LEFT JOIN (" +
				" SELECT '" + CASH_TYPE + "' AS N_CASH_TYPE, N_COMMENT, N_BASE_ID, N_PARENTID, N_DATE AS N_CASH_DATE, N_CARRY AS N_CARRY," +
				" N_FORMID AS N_CASH_FORMID, N_ID AS N_CASH_ID, N_UPLOAD AS N_CASH_UPLOAD, N_SUM AS N_CASH_SUM," +
				" N_DEBT_TYPE || ' ' || N_DEBT_NUMBER AS N_DEBT_NUMBER" +
				" FROM T_CASH_ORDERS " +
				" UNION " +
				" SELECT '" + RETURN_TYPE + "' AS N_CASH_TYPE, N_COMMENT, N_BASE_ID, N_PARENTID AS N_PARENTID, N_DATE AS N_CASH_DATE, N_CARRY AS N_CARRY," +
				" N_FORMID AS N_CASH_FORMID, N_ID AS N_CASH_ID, N_UPLOAD AS N_CASH_UPLOAD, -N_SUM AS N_CASH_SUM," +
				" N_BASIS_NUMBER AS N_DEBT_NUMBER" +
				" FROM T_RETURN_TITLE " +
				" UNION " +
				" SELECT '" + WARRANTS_TYPE + "' AS N_CASH_TYPE, N_COMMENT, N_BASE_ID, N_PARENTID AS N_PARENTID, N_DATE AS N_CASH_DATE, N_CARRY AS N_CARRY," +
				" N_FORMID AS N_CASH_FORMID, N_ID AS N_CASH_ID, N_UPLOAD AS N_CASH_UPLOAD, -N_SUM AS N_CASH_SUM," +
				" N_DEBT_TYPE || ' ' || N_DEBT_NUMBER AS N_DEBT_NUMBER " +
				" FROM T_CASH_WARRANTS" +
				" ) AS cash ON IFNULL(d.N_BASE_ID, d.N_NUMBER) = cash.N_BASE_ID AND d.N_PARENTID = cash.N_PARENTID AND cash.N_CARRY = 1" +
				" LEFT JOIN (SELECT DISTINCT N_PARENTID, N_NAME FROM T_CLIENT) AS client ON client.N_PARENTID = d.N_PARENTID "+
				" LEFT JOIN (SELECT AVG(N_DAY_OF_DELAY) AS N_DAY_OF_DELAY, N_PARENTID FROM T_CONTRACT GROUP BY N_PARENTID) AS contract ON contract.N_PARENTID = client.N_PARENTID " +
				" LEFT JOIN T_ORDER_TITLE AS od ON od.N_ID = d.N_BASE_ID WHERE client.N_PARENTID IS NOT NULL" +
				(client==null ? "" : " AND d.N_SUM > 0 AND d.N_PARENTID = '" + String.valueOf(client.N_PARENTID).replace("'", "''") + "'") +
				" ORDER BY client.N_NAME, d.N_DATE) AS n LEFT JOIN T_CLIENT AS c ON c.N_ID = n.N_CLIENTID", Tables.O_ALL_DEBTS.class, array, false);
	}

	public String get_STANDART_ID(String N_LOGISTICID, String N_CLIENTTYPEID) {

		ArrayList<Tables.T_STANDART> array = new ArrayList<Tables.T_STANDART>();
		getTable("SELECT * FROM T_STANDART " +
				" WHERE N_LOGISTICID = " + quotesSQL(N_LOGISTICID) +
				" AND N_CLIENTTYPEID = " + quotesSQL(N_CLIENTTYPEID) +
				" LIMIT 1", Tables.T_STANDART.class, array, false);

		if (array.size()==0)
			return null;

		return array.get(0).N_ID;
	}

	public void get_STANDART_SKU(String N_STANDART_ID, ArrayList<Tables.O_STANDART> array_skus) {

	    array_skus.clear();

		ArrayList<Tables.O_SKU> array = new ArrayList<Tables.O_SKU>();

		getTable("SELECT sku.*, s.N_SKU FROM T_SKU AS sku " +
				" INNER JOIN T_STANDART_SKU as s ON s.N_SKU_ID = sku.N_ID" +
				" AND s.N_STANDART_ID = " + quotesSQL(N_STANDART_ID), Tables.O_SKU.class, array, false);

		for (Tables.O_SKU T_SKU:array) {

			ArrayList<Tables.T_STANDART_NOMEN> array_local = new ArrayList<>();
			getTable("SELECT * FROM T_STANDART_NOMEN WHERE N_SKU_ID = " + quotesSQL(T_SKU.N_ID), Tables.T_STANDART_NOMEN.class, array_local, false);

			if(array_local.size()>0) array_skus.add(new Tables.O_STANDART(T_SKU, array_local));
		}
	}

	public boolean save_STORECHECK(Tables.T_STORECHECK_TITLE T_STORECHECK_TITLE, ArrayList<Tables.O_NOMENCLATURE> array) {

		delete_STORECHECK(T_STORECHECK_TITLE);

		insertValues(T_STORECHECK_TITLE);

		int count = 0;
		for (Tables.O_NOMENCLATURE T_NOMENCLATURE :array) {

			if(T_NOMENCLATURE.N_STORECHECK > 0) {

				Tables.T_STORECHECK_TABLE STORECHECK_TABLE = new Tables.T_STORECHECK_TABLE();
				STORECHECK_TABLE.N_LINE_NUMBER = ++ count;
                STORECHECK_TABLE.N_NOMENID = T_NOMENCLATURE.N_ID;
                STORECHECK_TABLE.N_BALANCE = T_NOMENCLATURE.N_STORECHECK;
                STORECHECK_TABLE.N_UNIT_ID = T_NOMENCLATURE.N_UNIT_ID;
				STORECHECK_TABLE.N_FACTOR = T_NOMENCLATURE.N_FACTOR;
				STORECHECK_TABLE.N_TITLEID = T_STORECHECK_TITLE.N_ID;
				STORECHECK_TABLE.N_SHOWCASE_PRICE = T_NOMENCLATURE.N_SHOWCASE_PRICE;
				STORECHECK_TABLE.N_MADE = T_NOMENCLATURE.N_MADE;
				STORECHECK_TABLE.N_COMMENT = T_NOMENCLATURE.N_COMMENT;

				if (!insertValues(STORECHECK_TABLE)) {
					Global.log(R.string.log_db_error_save_data, "STORECHECK client ID" + " " + T_STORECHECK_TITLE.N_CLIENTID, false);
					return false;
				}
			}
		}

		return true;
    }

	private int getCountCashWithoutBasis(String N_PARENTID) {
		int result = 0;
		String queryGetCash =
				"SELECT SUM(COUNT) FROM ("
						+ " SELECT COUNT(*) AS COUNT FROM T_CASH_ORDERS WHERE N_BASE_ID = 'ALL' AND N_PARENTID = " + quotesSQL(N_PARENTID)
						+ " UNION ALL "
						+ " SELECT COUNT(*) AS COUNT FROM T_CASH_WARRANTS WHERE N_BASE_ID = 'ALL' AND N_PARENTID = " + quotesSQL(N_PARENTID)
						+ " UNION ALL "
						+ " SELECT COUNT(*) AS COUNT FROM T_RETURN_TITLE WHERE N_BASE_ID = 'ALL' AND N_PARENTID = " + quotesSQL(N_PARENTID)
						+ ")";

        Cursor cursor = execCursorQuery(queryGetCash, false);
        if (cursor != null) {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

	private void deleteDebtsWithoutBasis(String N_PARENTID) {

        if (getCountCashWithoutBasis(N_PARENTID) == 1)
            execSimpleQueryFast("DELETE FROM T_DEBTS WHERE N_BASE_ID = 'ALL' AND N_PARENTID = " + quotesSQL(N_PARENTID));
    }

	private Tables.T_DEBTS getDebtForBasis(String N_BASE_ID, String N_PARENTID) {
        Tables.T_DEBTS T_DEBTS = null;
        Cursor cursor = execCursorQuery("SELECT * FROM T_DEBTS WHERE N_BASE_ID = '" + String.valueOf(N_BASE_ID).replace("'", "''") + "' AND N_PARENTID = " + quotesSQL(N_PARENTID), false);
        if (cursor != null) {
            cursor.moveToFirst();
            T_DEBTS = createFromCursor(cursor, Tables.T_DEBTS.class);
            cursor.close();
        }

        return T_DEBTS;
    }

	private void deleteDebtsForBasis(String N_BASE_ID, String N_PARENTID) {
        execSimpleQueryFast("DELETE FROM T_DEBTS WHERE N_BASE_ID = '" + String.valueOf(N_BASE_ID).replace("'", "''") + "' AND N_PARENTID = " + quotesSQL(N_PARENTID));
    }

}
