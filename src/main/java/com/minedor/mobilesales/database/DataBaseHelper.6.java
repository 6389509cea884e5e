package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.util.ArrayList;

@SuppressLint("Range")
public class DataBaseHelper {

	public double distanseBetweenCoords(double latA, double longA, double latB, double longB)
	{
		// only for earth
		final double RAD = 0.017453;
		final double AXIS = 6378137;
		final double ES = 0.006739496742337;
		final double AXIS_K0 = 6335151.566466321;

		double distane_m = 0;

		if( latA != 0 && longA != 0 && latB != 0 && longB != 0 && (latA != latB || longA != longB)) {

			double delta_lon = RAD * (longA - longB);
			double delta_lat = RAD * (latA - latB);

			double lat0 = RAD * (latA + latB) / 2;
			double rg = AXIS_K0 / Math.pow(1 - ES * Math.pow(Math.sin(lat0), 2), 1.5);
			double rv = AXIS / Math.sqrt(1 - ES * Math.sin(lat0) * Math.sin(lat0));

			double thet = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(delta_lat / 2), 2) + Math.cos(RAD * latB) * Math.cos(RAD * latA) * Math.pow(Math.sin(delta_lon / 2), 2)));

			double alf = Math.asin(Math.cos(RAD * latB) * Math.sin(delta_lon) / Math.sin(thet));

			distane_m = thet * (rg * rv / (rg * Math.pow(Math.sin(alf), 2) + rv * Math.pow(Math.cos(alf), 2)));


		}
		return distane_m;
	}

	public void get_PHOTOS_FOR_UPLOAD(ArrayList<Tables.T_PHOTO_FILE> list) {

		list.clear();

		String where = "N_UPLOAD = 0";
		if (Global.preferences.getBoolean("guaranteed_delivery", true)) {
			where = "N_APPROVED = 0 OR N_UPLOAD = 0";
		}

		ArrayList<?> lstTemp = getTable(Tables.T_PHOTO_FILE.class, Tables.T_PHOTO_FILE.class, where, "N_DATE", false);
		if (lstTemp != null) {
			list.addAll((ArrayList<Tables.T_PHOTO_FILE>) lstTemp);
		}
	}

	/**
	 * Сбрасываем признак отгруженности фото
	 */
	public void set_FLAG_UPLOAD_PHOTOS(String pID) {
		String sql = "UPDATE T_PHOTO_FILE SET N_UPLOAD = 0 WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, false);
	}

	/**
	 * Устанавливаем признак отгруженности заказа
	 */
	public void set_FLAG_UPLOAD(String pID, boolean pApproved) {
		String sql = "UPDATE T_ORDER_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0")
				+ ", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_ORDER_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Помечаем все документы как выгруженные
	 */
	public void set_UPLOAD() {
		int mess_num = Global.get_MESSAGE_NUMBER();
		String sql = "UPDATE T_ORDER_TITLE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_PURCHASE_TITLE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_RETURN_TITLE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_INVENTORY_TITLE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_CASH_ORDERS SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_CASH_WARRANTS SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_STORECHECK_TITLE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		sql = "UPDATE T_CLIENT SET N_NEW = 0, N_CHANGED = 0";
		execSimpleQuery(sql, true);
		sql = "UPDATE T_PHOTO_FILE SET N_UPLOAD = 1, N_MESSAGE_NUMBER = " + mess_num;
		execSimpleQuery(sql, true);
		String sql_temp = "UPDATE T_ANSWER_TITLE SET N_UPLOAD = 1";
		execSimpleQuery(sql_temp, true);

		sql_temp = "UPDATE T_TASK_EXECUTION SET N_UPLOAD = 1";
		execSimpleQuery(sql_temp, true);

		sql_temp = "UPDATE T_NOMENCLATURE SET N_NEW = 0, N_CHANGED = 0";
		execSimpleQuery(sql_temp, true);


		if (Global.preferences.getInt("connection_type", 0) == 8) {
			setAllApproved();
		}

	}

	/**
	 * Устанавливаем признак отгруженности Возврат
	 */
	public void set_FLAG_UPLOAD_RETURN(String pID, boolean pApproved) {
		String sql = "UPDATE T_RETURN_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0")
				+ ", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_RETURN_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности Закупка
	 */
	public void set_FLAG_UPLOAD_PURCHASE(String pID, boolean pApproved) {
		String sql = "UPDATE T_PURCHASE_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0")
				+ ", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_PURCHASE_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности Инвентаризация
	 */
	public void set_FLAG_UPLOAD_INVENTORY(String pID, boolean pApproved) {
		String sql = "UPDATE T_INVENTORY_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0")
				+ ", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_INVENTORY_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности Сторчек
	 */
	public void set_FLAG_UPLOAD_STORECHECK(String pID, boolean pApproved) {
		String sql = "UPDATE T_STORECHECK_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0")
				+ ", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_STORECHECK_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности Вопрос
	 */
	public void set_FLAG_UPLOAD_QUESTION(String pID, boolean pApproved) {
		String sql = "UPDATE T_ANSWER_TITLE SET N_UPLOAD = " + (pApproved ? "1" : "0") + " WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_ANSWER_TITLE SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности Задание
	 */
	public void set_FLAG_UPLOAD_TASK(String pID, boolean pApproved) {
		String sql = "UPDATE T_TASK_EXECUTION SET N_UPLOAD = " + (pApproved ? "1" : "0") + " WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_TASK_EXECUTION SET N_APPROVED = " + (pApproved ? "1" : "0") +
				"  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);

	}

	/**
	 * Устанавливаем признак отгруженности приходно-кассового ордера
	 */
	public void set_FLAG_UPLOAD_CASH_ORDER(String pID, boolean pApproved) {
		String sql = "UPDATE T_CASH_ORDERS SET N_UPLOAD = " + (pApproved ? "1" : "0") +
				", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_CASH_ORDERS SET N_APPROVED = " + (pApproved ? "1" : "0") + "  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Устанавливаем признак отгруженности расходно-кассового ордера
	 */
	public void set_FLAG_UPLOAD_CASH_WARRANT(String pID, boolean pApproved) {
		String sql = "UPDATE T_CASH_WARRANTS SET N_UPLOAD = " + (pApproved ? "1" : "0") +
				", N_MESSAGE_NUMBER = " + Global.get_MESSAGE_NUMBER() +
				" WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
		sql = "UPDATE T_CASH_WARRANTS SET N_APPROVED = " + (pApproved ? "1" : "0") + "  WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, true);
	}

	/**
	 * Возвращает номенклатуру для документа по ид и типу документа
	 */
	public void get_FAST_VIEW_NOMENCLATURE(String ID, ArrayList<Tables.O_NOMENCLATURE> list, int typeDoc) {
		String sql = "";
		list.clear();

		if (Global.copyBuffer != null) { // если в буфере что-то лежит
			for (Tables.O_NOMENCLATURE oNomenclature : Global.copyBuffer) {
				Tables.O_NOMENCLATURE o = (Tables.O_NOMENCLATURE) copyObject(oNomenclature);
				o.N_NAME = o.N_NAME + (Global.isEmpty(o.N_CHARACTER_NAME) ? "" : " " + o.N_CHARACTER_NAME);
				list.add(o);
			}
			Global.copyBuffer.clear();
			Global.copyBuffer = null;
			return;
		}

		switch (typeDoc) {
			case 0: // заказ

				sql = "SELECT n.*, n.N_NAME || ' ' || IFNULL(n.N_CHARACTER_NAME,'') || "
						+ " CASE WHEN IFNULL(o.N_PRICE_NAME, 'null') = 'null' THEN '' ELSE o.N_PRICE_NAME END " + " AS N_NAME, "
						+ " IFNULL(o.N_FACTOR,1) AS N_FACTOR, "
						+ " o.N_UNIT_ID AS N_UNIT_ID, "
						+ " o.N_SUM AS N_SUM, "
						+ " CASE WHEN IFNULL(o.N_PRICE,0) = 0 THEN IFNULL(o.N_SUM,0)/o.N_NUMBER ELSE o.N_PRICE END AS N_PRICE, "
						+ " o.N_DISCOUNT_PERCENT AS N_DISCOUNT_PERCENT, "
						+ " IFNULL(u.N_NAME, n.N_BASIC_UNIT_NAME) AS N_UNIT_NAME, "
						+ " o.N_NUMBER AS N_NUMBER "
						+ " FROM T_NOMENCLATURE AS n "
						+ " INNER JOIN T_ORDER_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(ID)
						+ " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID "
						+ " ORDER BY o.N_LINE_NUMBER";
				break;
			case 2: // возврат
				sql = "SELECT n.*,n.N_NAME || ' ' || IFNULL(n.N_CHARACTER_NAME,'') AS N_NAME,o.N_NUMBER AS N_NUMBER, "
						+ " IFNULL(o.N_FACTOR,1) AS N_FACTOR, "
						+ " IFNULL(o.N_PRICE,0) AS N_PRICE, "
						+ " IFNULL(o.N_PRICE,0) * o.N_NUMBER AS N_SUM, "
						+ " o.N_UNIT_ID AS N_UNIT_ID, "
						+ " IFNULL(u.N_NAME, n.N_BASIC_UNIT_NAME) AS N_UNIT_NAME "
						+ " FROM T_NOMENCLATURE AS n "
						+ " INNER JOIN T_RETURN_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(ID)
						+ " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID "
						+ " ORDER BY o.N_LINE_NUMBER";
				break;
			case 1: // приходно-кассовый ордер
				sql = " SELECT DISTINCT o.N_PARENTID AS N_ID, c.N_NAME AS N_NAME, o.N_SUM AS N_NUMBER, 1 AS N_FACTOR, "
						+ " CASE WHEN IFNULL(N_DEBT_TYPE, 'ALL') = 'ALL' THEN "
						+ quotesSQL(Global.getResourceString(R.string.text_no_basis))
						+ " ELSE N_DEBT_TYPE || ' ' || N_DEBT_NUMBER END AS N_UNIT_NAME "
						+ " FROM T_CASH_ORDERS AS o "
						+ " LEFT JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID "
						+ " WHERE o.N_ID = " + quotesSQL(ID);
				break;
			case 14: // расходно-кассовый ордер
				sql = " SELECT DISTINCT o.N_PARENTID AS N_ID, c.N_NAME AS N_NAME, o.N_SUM AS N_NUMBER, 1 AS N_FACTOR, CASE WHEN IFNULL(N_DEBT_TYPE, 'ALL') = 'ALL' THEN "
						+ quotesSQL(Global.getResourceString(R.string.text_no_basis))
						+ " ELSE N_DEBT_TYPE || ' ' || N_DEBT_NUMBER END AS N_UNIT_NAME "
						+ " FROM T_CASH_WARRANTS AS o "
						+ " LEFT JOIN T_CLIENT AS c ON c.N_PARENTID = o.N_PARENTID "
						+ " WHERE o.N_ID = " + quotesSQL(ID);
				break;
			case 12: // инвентаризация
				sql = "SELECT n.*,n.N_NAME || ' ' || IFNULL(n.N_CHARACTER_NAME,'') AS N_NAME,o.N_FACT_NUMBER AS N_NUMBER, "
						+ " o.N_STOCK_NUMBER AS N_BALANCE, "
						+ " o.N_MADE AS N_MADE, "
						+ " IFNULL(o.N_FACTOR,1) AS N_FACTOR, "
						+ " o.N_UNIT_ID AS N_UNIT_ID, "
						+ " IFNULL(u.N_NAME, n.N_BASIC_UNIT_NAME) AS N_UNIT_NAME "
						+ " FROM T_NOMENCLATURE AS n "
						+ " INNER JOIN T_INVENTORY_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(ID)
						+ " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID "
						+ " ORDER BY o.N_LINE_NUMBER";
				break;
			case 5:
			case 6:
				// для этих типов номенклатура не загружается
				return;
			case 3: // сторчек
				sql = "SELECT n.*,n.N_NAME || ' ' || IFNULL(n.N_CHARACTER_NAME,'') AS N_NAME,o.N_BALANCE AS N_NUMBER, "
						+ " o.N_MADE AS N_MADE, "
						+ " IFNULL(o.N_FACTOR,1) AS N_FACTOR, "
						+ " o.N_SHOWCASE_PRICE AS N_SHOWCASE_PRICE, "
						+ " o.N_UNIT_ID AS N_UNIT_ID, "
						+ " IFNULL(u.N_NAME, n.N_BASIC_UNIT_NAME) AS N_UNIT_NAME "
						+ " FROM T_NOMENCLATURE AS n "
						+ " INNER JOIN T_STORECHECK_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(ID)
						+ " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID "
						+ " ORDER BY o.N_LINE_NUMBER";
				break;
			case 13: // закупка
				sql = "SELECT n.*, n.N_NAME || ' ' || IFNULL(n.N_CHARACTER_NAME,'') || "
						+ " CASE WHEN IFNULL(o.N_PRICE_NAME, 'null') = 'null' THEN '' ELSE o.N_PRICE_NAME END " + " AS N_NAME, "
						+ " IFNULL(o.N_FACTOR,1) AS N_FACTOR, o.N_UNIT_ID AS N_UNIT_ID, o.N_SUM AS N_SUM, CASE WHEN IFNULL(o.N_PRICE,0) = 0 THEN IFNULL(o.N_SUM,0)/o.N_NUMBER ELSE o.N_PRICE END AS N_PRICE, "
						+ " o.N_DISCOUNT_PERCENT AS N_DISCOUNT_PERCENT, "
						+ " IFNULL(u.N_NAME, n.N_BASIC_UNIT_NAME) AS N_UNIT_NAME, "
						+ " o.N_NUMBER AS N_NUMBER "
						+ " FROM T_NOMENCLATURE AS n "
						+ " INNER JOIN T_PURCHASE_TABLE AS o ON o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(ID)
						+ " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID "
						+ " ORDER BY o.N_LINE_NUMBER";
				break;
			default:
				break;
		}

		getTable(sql, Tables.O_NOMENCLATURE.class, list, false);
	}


	private void getNomenclatureArray(String sql, ArrayList<Tables.O_NOMENCLATURE> list) {

		list.clear();

		Cursor c = execCursorQuery(sql, false);
		Tables.O_NOMENCLATURE tmp = null;

		if (c != null) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				tmp = new Tables.O_NOMENCLATURE(c);
				list.add(tmp);
				c.moveToNext();
			}
			c.close();
		}
	}

	public void get_PRICE_VIEW_NOMENCLATURE(String PriceID, String UnitID, ArrayList<Tables.O_NOMENCLATURE> ARR) {
		String sql;
		priceSplit(PriceID); // заполняем T_PRICE_TEMP

		if (UnitID.equals("ALL")) {

			sql = "SELECT n.*, "
					+ " IFNULL(r.N_NUMBER, n.N_BALANCE) AS N_BALANCE, "
					+ " 1 AS N_FACTOR, "
					+ " p.N_PRICE AS N_PRICE "
					+ " FROM T_NOMENCLATURE AS n "
					+ " LEFT JOIN (SELECT SUM(N_NUMBER) AS N_NUMBER, N_NOMENID FROM T_REMAINS GROUP BY N_NOMENID) AS r ON n.N_ID = r.N_NOMENID "
					+ " LEFT JOIN T_PRICE_TEMP AS p "
					+ " ON n.N_ID = p.N_NOMENID "
					+ " WHERE p.N_PRICE > 0 OR n.N_ISGROUP = 1";

			if (!Global.preferences.getBoolean("option_sort_hierarchy", false))
				sql += " ORDER BY N.N_SORTORDER";
			else
				sql += " ORDER BY N.N_ISGROUP, N.N_NAME";

		} else {

			sql = "SELECT n.*, IFNULL(r.N_NUMBER, n.N_BALANCE) AS N_BALANCE, p.N_PRICE * IFNULL(u.N_FACTOR,1) AS N_PRICE, IFNULL(u.N_FACTOR,1) AS N_FACTOR "
					+ " FROM T_NOMENCLATURE AS n "
					+ " LEFT JOIN (SELECT SUM(N_NUMBER) AS N_NUMBER, N_NOMENID FROM T_REMAINS GROUP BY N_NOMENID) AS r ON n.N_ID = r.N_NOMENID "
					+ " LEFT JOIN T_PRICE_TEMP AS p "
					+ " ON n.N_ID = p.N_NOMENID "
					+ " LEFT JOIN (SELECT N_FACTOR, N_NOMEN_ID FROM T_NOMEN_UNITS WHERE N_UNIT_ID = " + quotesSQL(UnitID) + ") AS u "
					+ " ON n.N_ID = u.N_NOMEN_ID "
					+ " WHERE N_PRICE > 0 OR n.N_ISGROUP = 1";

			if (!Global.preferences.getBoolean("option_sort_hierarchy", false))
				sql += " ORDER BY N.N_SORTORDER";
			else
				sql += " ORDER BY N.N_ISGROUP, N.N_NAME";

		}

		getNomenclatureArray(sql, ARR);
	}

	public boolean haveProfit() {
		boolean result = false;
		String sql = "SELECT N_PRICE FROM T_PRICE WHERE IFNULL(N_PROFIT, -1000) <> -1000 LIMIT 1";
		Cursor c = execCursorQuery(sql, false);
		if (c != null && c.moveToFirst())
			result = true;
		if (c != null)
			c.close();
		return result;
	}

	public Tables.T_PRICE getPurchasePrice() {
		String sql = "SELECT N_PRICEID FROM T_PRICE WHERE IFNULL(N_PROFIT, -1000) == 0 LIMIT 1";
		ArrayList<Tables.T_PRICE> list = new ArrayList<Tables.T_PRICE>();
		getTable(sql, Tables.T_PRICE.class, list, false);
		if (list.size() > 0)
			return list.get(0);
		return null;
	}

}
