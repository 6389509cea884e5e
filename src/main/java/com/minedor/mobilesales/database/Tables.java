/*
 * Holds the record classes that mirror the app's local database tables and query rows, and each
 * class is filled either field by field, from an Android Cursor, or from XML. A few classes carry
 * real logic. Sets and dynamic fields read themselves from an XmlPullParser and write themselves
 * through the DataBaseHelper singleton. The O_NOMENCLATURE, O_CLIENT and O_ADDRESS cursor
 * constructors fall back to defaults when an optional column is missing. Message records turn into
 * and back from pipe-separated strings. O_STANDART decides whether enough of a standard's items
 * have been picked.
 */
package com.minedor.mobilesales.database;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

import com.minedor.launcher.DragView;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * Serves only as a namespace: every member is a public static nested class, so each record can be
 * created without a Tables instance.
 */
public class Tables {

	/**
	 * Carries every T_NOMEN_CLIENT field plus N_NOMEN_NAME, so one object can hold a row that also
	 * has that name column.
	 */
	public static class O_NOMEN_CLIENT extends T_NOMEN_CLIENT {
		public String N_NOMEN_NAME;
	}

	public static class T_NOMEN_CLIENT {
		public String N_ID;
		public String N_CLIENT_ID;
		public String N_NOMEN_ID;
		public String N_BASE_ID;
		public String N_BASE_TYPE;
		public String N_UNIT_NAME;
		public float N_NUMBER;
		public float N_SUM;
	}

	/**
	 * Links one nomenclature item to one set; a set owns as many of these rows as it has items.
	 */
	public static class T_NOMEN_SET_ITEMS {
		public String N_ID;
		public String N_SET_ID;
		public String N_NOMEN_ID;

		/**
		 * The key is the set id followed by the item id, for example set "S1" and item "N7" give
		 * "S1N7". Any key assigned before this call is replaced, so the same pair always maps to
		 * the same row.
		 */
		public void save(){
			N_ID = N_SET_ID + N_NOMEN_ID;
			DataBaseHelper.getInstance().insertValueNew(this);
		}
	}

	/**
	 * Ties a named set to its nomenclature items. It can be loaded from the database by item,
	 * imported from XML together with its items, turned into a T_ASSORTMENT, or deleted with its
	 * items.
	 */
	public static class T_NOMEN_SET {
		public String N_ID;
		public String N_NAME;

		public T_NOMEN_SET(){
		}

		/**
		 * Returns every set that contains the given item, ordered by name. The list is empty when
		 * the item belongs to no set. nomenclature must not be null, because its N_ID is read to
		 * build the query.
		 */
		public static ArrayList<T_NOMEN_SET> fromNomenclature(O_NOMENCLATURE nomenclature){
			ArrayList<T_NOMEN_SET> sets = new ArrayList<>();
			// The inner SELECT DISTINCT collects the set ids that list this item. The outer query
			// then loads those sets, so each set appears only once even if the item is linked to
			// it more than once.
			String query = "SELECT * FROM T_NOMEN_SET WHERE N_ID IN (SELECT DISTINCT N_SET_ID FROM T_NOMEN_SET_ITEMS WHERE N_NOMEN_ID = '"
					+ nomenclature.N_ID + "') ORDER BY N_NAME";
			DataBaseHelper.getInstance().getTable(query, T_NOMEN_SET.class, sets, false);
			return sets;
		}

		/**
		 * Builds a T_ASSORTMENT in memory and saves nothing. Its id is "SET " followed by each
		 * member item id and a space. For example, items A1 and B2 give "SET A1 B2 ", and a set
		 * with no items gives "SET ". The name is copied from the set.
		 */
		public T_ASSORTMENT toAssortment(){
			StringBuilder ids = new StringBuilder("SET ");
			String query = "SELECT N_NOMEN_ID FROM T_NOMEN_SET_ITEMS WHERE N_SET_ID = '" + N_ID + "'";
			// The query uses N_ID, so the set must have an id before this call.
			Cursor cursor = DataBaseHelper.getInstance().execCursorQuery(query, false);
			// A null cursor is treated like an empty result: the id stays "SET ".
			if (cursor != null){
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()){
					ids.append(cursor.getString(0));
					ids.append(" ");
					cursor.moveToNext();
				}
				// The cursor is closed only on the normal path; an exception inside the loop would
				// skip this close.
				cursor.close();
			}
			T_ASSORTMENT assortment = new T_ASSORTMENT();
			assortment.N_ID = ids.toString();
			assortment.N_NAME = N_NAME;
			return assortment;
		}

		/**
		 * Reads one set element whose start tag is the parser's current event. It consumes events
		 * until the matching end tag or the end of the document. Child elements N_ID and N_NAME
		 * fill the fields. An ITEMS child saves each listed item straight to the database as it is
		 * read. Names of other child elements are ignored.
		 */
		public T_NOMEN_SET(XmlPullParser parser) throws Exception{
			// Remembers the outer element name, so the loop stops only at that element's end tag
			// and not at the end tag of a child.
			String tagName = parser.getName();
			int eventType;
			do {
				parser.next();
				eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG){
					// Child names are upper-cased, so <n_id> and <N_ID> match alike.
					String fieldName = parser.getName().toUpperCase(Locale.getDefault());
					// Moves to the child's content: TEXT for a simple value, or the first nested
					// event for ITEMS.
					eventType = parser.next();
					// ITEMS is handed to createValues, which reads up to and including its own end
					// tag.
					if ("ITEMS".equals(fieldName)){
						createValues(parser);
					}else if (parser.getEventType() == XmlPullParser.TEXT){
						String text = parser.getText();
						if (!TextUtils.isEmpty(text)){
							// single quotes would break the SQL literals built from these values
							String value = text.replace("'", "\"");
							if ("N_ID".equals(fieldName))
								N_ID = value;
							else if ("N_NAME".equals(fieldName))
								N_NAME = value;
							// Steps onto the child's end tag. The loop condition sees a child name
							// that differs from tagName, so the loop goes on.
							eventType = parser.next();
						}
					}
				}
			} while ((eventType != XmlPullParser.END_TAG || !tagName.equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
		}

		/**
		 * Reads every child of an ITEMS element and saves each one at once as a T_NOMEN_SET_ITEMS
		 * row belonging to this set. It stops at the end tag of ITEMS.
		 */
		private void createValues(XmlPullParser parser) throws Exception{
			int eventType;
			do {
				parser.next();
				eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG){
					parser.getName().toUpperCase(Locale.getDefault());
					// The item id comes from the "id" attribute when there is one.
					String nomenId = parser.getAttributeValue(null, "id");
					eventType = parser.next();
					if (parser.getEventType() == XmlPullParser.TEXT){
						String text = parser.getText();
						if (!TextUtils.isEmpty(text)){
							String value = text.replace("'", "\"");
							// Without an id attribute the element text is the item id, so
							// <item>N7</item> and <item id="N7">any text</item> both link item N7.
							if (TextUtils.isEmpty(nomenId))
								nomenId = value;
							T_NOMEN_SET_ITEMS item = new T_NOMEN_SET_ITEMS();
							// The set id is read at this moment, so N_ID must come before ITEMS in
							// the XML. Otherwise each link row is saved with a null set id.
							item.N_SET_ID = N_ID;
							item.N_NOMEN_ID = nomenId;
							item.N_ID = nomenId + N_ID;
							// save() rebuilds N_ID as set id plus item id before inserting, so the
							// key set on the line above does not reach the database.
							item.save();
							eventType = parser.next();
						}
					}
				}
			} while ((eventType != XmlPullParser.END_TAG || !"ITEMS".equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
		}

		/**
		 * Inserts only the set row. Its item rows are written while the XML is parsed, in
		 * createValues.
		 */
		public void save(){
			DataBaseHelper.getInstance().insertValueNew(this);
		}

		/**
		 * Removes the set and then all link rows with its id, so no item rows are left for a
		 * deleted set.
		 */
		public void delete(){
			DataBaseHelper.getInstance().execSimpleQueryFast("DELETE FROM T_NOMEN_SET WHERE N_ID = '" + N_ID + "'");
			DataBaseHelper.getInstance().execSimpleQueryFast("DELETE FROM T_NOMEN_SET_ITEMS WHERE N_SET_ID = '" + N_ID + "'");
		}
	}

	public static class T_DISCOUNT_ORDER {
		public String N_ID;
		public String N_CLIENT_ID;
		public float N_DISCOUNT_PERCENT;
		public float N_SUM_LIMIT;
		public boolean N_REQUIRED;

		public T_DISCOUNT_ORDER(){
			if (TextUtils.isEmpty(N_ID))
				N_ID = N_DISCOUNT_PERCENT + N_CLIENT_ID + N_SUM_LIMIT;
		}
	}

	/**
	 * Stores the value a user gave for one dynamic field on one document.
	 */
	public static class T_DYNAMIC_FIELD_VALUES {
		public String N_ID;
		public String N_FIELD_ID;
		public String N_DOCUMENT_ID;
		public String N_NAME;
		public String N_VALUE;

		/**
		 * The key is the field id followed by the document id, for example "F1" and "D9" give
		 * "F1D9". T_DYNAMIC_FIELD.fillValues looks rows up by this same key.
		 */
		public void save(){
			N_ID = N_FIELD_ID + N_DOCUMENT_ID;
			DataBaseHelper.getInstance().insertValueNew(this);
		}
	}

	/**
	 * One selectable choice of a dynamic field, used for example by the checklist and reference
	 * field types.
	 */
	public static class T_DYNAMIC_FIELD_ITEMS {
		public String N_ID;
		public String N_FIELD_ID;
		public String N_ITEM_ID;
		public String N_NAME;
	}

	/**
	 * Describes a user-defined field that can be attached to documents. Its definition and choices
	 * come from XML or from the database. The O_ fields hold the loaded choices and the current
	 * document's value in memory.
	 */
	public static class T_DYNAMIC_FIELD {
		/**
		 * Values stored in N_TYPE; the XML import sets N_TYPE from the N_TYPE element through
		 * Global.parseInt.
		 */
		public final static int FIELD_CHECKBOX 	= 0;
		public final static int FIELD_TEXT 		= 1;
		public final static int FIELD_TIME 		= 2;
		public final static int FIELD_CHECKLIST = 3;
		public final static int FIELD_REFERENCE = 4;
		public final static int FIELD_FILE 		= 5;

		public String N_ID;
		public String N_TITLE;
		public String N_GROUP;
		public String N_REFERENCE_TABLE;
		public int N_TYPE;
		public String N_DOCUMENT_TABLE;
		public String N_CLIENT_ID;
		public boolean N_REQUIRED;
		public int N_ORDER;

		/**
		 * Set by fillItems or by the XML import. save() writes these choices as well.
		 */
		public ArrayList<T_DYNAMIC_FIELD_ITEMS> O_ITEMS;
		/**
		 * Filled by fillValues from the stored value row.
		 */
		public String O_NAME;
		public String O_VALUE;

		public T_DYNAMIC_FIELD(){
		}

		/**
		 * Replaces any choices already in memory with those stored for this field id. The list is
		 * empty when none are stored.
		 */
		public void fillItems(){
			O_ITEMS = new ArrayList<>();
			String query = "SELECT * FROM T_DYNAMIC_FIELD_ITEMS WHERE N_FIELD_ID = '" + N_ID + "'";
			DataBaseHelper.getInstance().getTable(query, T_DYNAMIC_FIELD_ITEMS.class, O_ITEMS, false);
		}

		/**
		 * Loads this field's value for one document, using the key N_ID + documentId that
		 * T_DYNAMIC_FIELD_VALUES.save writes. When no row exists, O_VALUE and O_NAME keep their
		 * earlier values, so reset them first if this field object is reused for another document.
		 */
		public void fillValues(String documentId){
			T_DYNAMIC_FIELD_VALUES value = DataBaseHelper.getInstance().getItem(T_DYNAMIC_FIELD_VALUES.class, N_ID + documentId);
			if (value != null){
				O_VALUE = value.N_VALUE;
				O_NAME = value.N_NAME;
			}
		}

		/**
		 * Reads one field element in the same way as T_NOMEN_SET's XML constructor. Unlike sets,
		 * the ITEMS children are only gathered into O_ITEMS here; nothing reaches the database
		 * until save() is called.
		 */
		public T_DYNAMIC_FIELD(XmlPullParser parser) throws Exception{
			String tagName = parser.getName();
			int eventType;
			do {
				parser.next();
				eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG){
					String fieldName = parser.getName().toUpperCase(Locale.getDefault());
					eventType = parser.next();
					// Reads the nested choices into O_ITEMS.
					if ("ITEMS".equals(fieldName)){
						createValues(parser);
					}else if (parser.getEventType() == XmlPullParser.TEXT){
						String text = parser.getText();
						if (!TextUtils.isEmpty(text)){
							// single quotes would break the SQL literals built from these values
							String value = text.replace("'", "\"");
							// Unknown element names are read and ignored. N_REQUIRED becomes true
							// only for "1" or "true" in any letter case; any other text gives
							// false.
							if ("N_ID".equals(fieldName))
								N_ID = value;
							else if ("N_TITLE".equals(fieldName))
								N_TITLE = value;
							else if ("N_GROUP".equals(fieldName))
								N_GROUP = value;
							else if ("N_REFERENCE_TABLE".equals(fieldName))
								N_REFERENCE_TABLE = value;
							else if ("N_TYPE".equals(fieldName))
								N_TYPE = Global.parseInt(value);
							else if ("N_DOCUMENT_TABLE".equals(fieldName))
								N_DOCUMENT_TABLE = value;
							else if ("N_CLIENT_ID".equals(fieldName))
								N_CLIENT_ID = value;
							else if ("N_REQUIRED".equals(fieldName))
								N_REQUIRED = value.equals("1") || value.equalsIgnoreCase("true");
							eventType = parser.next();
						}
					}
				}
			} while ((eventType != XmlPullParser.END_TAG || !tagName.equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
		}

		/**
		 * Adds one T_DYNAMIC_FIELD_ITEMS to O_ITEMS for each child with text, stopping at the end
		 * tag of ITEMS. Each item copies N_ID as it is at this moment, so N_ID must appear before
		 * ITEMS in the XML.
		 */
		private void createValues(XmlPullParser parser) throws Exception{
			int eventType;
			do {
				parser.next();
				eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG){
					parser.getName().toUpperCase(Locale.getDefault());
					// The choice id comes from the "id" attribute and falls back to the text, so
					// <i>Yes</i> gives id "Yes" and name "Yes".
					String itemId = parser.getAttributeValue(null, "id");
					eventType = parser.next();
					if (parser.getEventType() == XmlPullParser.TEXT){
						String text = parser.getText();
						if (!TextUtils.isEmpty(text)){
							String value = text.replace("'", "\"");
							if (TextUtils.isEmpty(itemId))
								itemId = value;
							// The list is created only on first use, so a field with no ITEMS
							// keeps O_ITEMS null and save() then writes no choices.
							if (O_ITEMS == null)
								O_ITEMS = new ArrayList<>();
							T_DYNAMIC_FIELD_ITEMS item = new T_DYNAMIC_FIELD_ITEMS();
							item.N_FIELD_ID = N_ID;
							item.N_ITEM_ID = itemId;
							// The key is the choice id followed by the field id, for example "Yes"
							// and "F1" give "YesF1".
							item.N_ID = itemId + N_ID;
							item.N_NAME = value;
							O_ITEMS.add(item);
							eventType = parser.next();
						}
					}
				}
			} while ((eventType != XmlPullParser.END_TAG || !"ITEMS".equalsIgnoreCase(parser.getName())) && eventType != XmlPullParser.END_DOCUMENT);
		}

		/**
		 * Inserts the field row first and then each choice in O_ITEMS. A field with O_ITEMS null
		 * writes just its own row.
		 */
		public void save(){
			DataBaseHelper.getInstance().insertValueNew(this);
			ArrayList<T_DYNAMIC_FIELD_ITEMS> items = O_ITEMS;
			if (items != null){
				for (T_DYNAMIC_FIELD_ITEMS item : items) {
					DataBaseHelper.getInstance().insertValueNew(item);
				}
			}
		}

		/**
		 * Removes the field row and every stored document value for this field id.
		 */
		public void delete(){
			DataBaseHelper.getInstance().execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD WHERE N_ID = '" + N_ID + "'");
			DataBaseHelper.getInstance().execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD_VALUES WHERE N_FIELD_ID = '" + N_ID + "'");
		}
	}

	/**
	 * A T_SEARCH row with extra upload-status columns.
	 */
	public static class E_UPLOAD extends T_SEARCH {
		public String N_TABLE_NAME;
		public String N_APPROVED_TABLE_NAME;
		public String N_TITLE;
		public int N_STATUS;
		public boolean N_REMOVE_MARKER;
	}

	/**
	 * A nomenclature row joined with price, balance, unit, discount and document-line columns, so
	 * that a single object can back one line in a document list.
	 */
	public static class O_NOMENCLATURE {
		public String N_ID;
		public String N_NAME;
		public String N_PARENTID;
		public String N_BARCODE;
		public float N_BALANCE;
		public boolean N_ISGROUP;
		public float N_PRICE;
		public float N_NUMBER;
		public float N_PACKING;
		public float N_LASTORDER;
		public float N_LASTRETURN;
		public float N_DISCOUNT_MAX_PERCENT;
		public float N_STORECHECK;
		public float N_FACTOR;
		public String N_ASSORTMENTID;
		public String N_COMMENT;
		public float N_SUM;
		public String N_UNIT_ID;
		public String N_UNIT_NAME;
		public String N_BASIC_UNIT_NAME;
		public float N_ALL_SALES;
		public float N_DISCOUNT_PERCENT;
		public float N_SHOWCASE;
		public boolean N_MANUAL_PRICE;
		public int N_BG_COLOR;
		public int N_TEXT_COLOR;
		public boolean N_TOP_LIST;
		public int N_CLIENT_COUNT;
		public String N_REASON_ID;
		public String N_REASON_NAME;
		public float N_OLD_STORECHECK;
		public float N_SHOWCASE_PRICE;
		public long N_MADE;
		public boolean N_NEW;
        public boolean N_CHECKED;
        public boolean N_CHANGED;
		public boolean N_APPROVED;
		public boolean N_HAS_SET;
		public String N_CHARACTER_NAME;
        public String N_WAREHOUSE_ID;
        public String N_PRICE_ID;
        public String N_PRICE_NAME;
		public float N_PROFIT;
		public long N_LAST_ORDER_DATE;
		public long N_LAST_RETURN_DATE;
		public String N_TYPE;

		/**
		 * Possible N_TYPE values; isReturnable here and in T_NOMENCLATURE compare against
		 * RETURNABLE.
		 */
		public final static String GOODS 		   = "GOODS";
		public final static String RETURNABLE 	   = "RETURNABLE";

		/**
		 * Case-insensitive, so "returnable" matches. A null N_TYPE gives false, not an exception.
		 */
		public boolean isReturnable(){
			return RETURNABLE.equalsIgnoreCase(N_TYPE);
		}

		public O_NOMENCLATURE(){
		}

		/**
		 * Reads the cursor's current row. Only the first five columns are required. Every later
		 * column is optional: when getColumnIndex returns -1, the field gets 0, false or null.
		 * This lets one constructor serve queries that select different column sets.
		 */
		public O_NOMENCLATURE(Cursor cursor){
			// N_ID, N_NAME, N_PARENTID, N_BARCODE and N_ISGROUP are read without an index check,
			// so every query used here must select them.
			N_ID = 						cursor.getString(cursor.getColumnIndex("N_ID"));
			N_NAME = 					cursor.getString(cursor.getColumnIndex("N_NAME"));
			N_PARENTID = 				cursor.getString(cursor.getColumnIndex("N_PARENTID"));
			N_BARCODE =	 				cursor.getString(cursor.getColumnIndex("N_BARCODE"));
			// Boolean columns are stored as integers and only the value 1 counts as true; 0, 2 or
			// NULL read as false.
			N_ISGROUP = 				cursor.getInt(cursor.getColumnIndex("N_ISGROUP")) == 1;
			// For an optional numeric column that is absent, the field becomes 0, the same as a
			// stored zero; the two cases cannot be told apart afterwards.
			N_BALANCE = 				cursor.getColumnIndex("N_BALANCE") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_BALANCE"));
			N_PRICE = 					cursor.getColumnIndex("N_PRICE") == -1 ? 0 				 : cursor.getFloat(cursor.getColumnIndex("N_PRICE"));
			N_NUMBER = 					cursor.getColumnIndex("N_NUMBER") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_NUMBER"));
			N_PACKING = 				cursor.getColumnIndex("N_PACKING") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_PACKING"));
			N_LASTORDER = 				cursor.getColumnIndex("N_LASTORDER") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_LASTORDER"));
			N_LASTRETURN = 				cursor.getColumnIndex("N_LASTRETURN") == -1 ? 0 		 : cursor.getFloat(cursor.getColumnIndex("N_LASTRETURN"));
			N_DISCOUNT_MAX_PERCENT =	cursor.getColumnIndex("N_DISCOUNT_MAX_PERCENT") == -1 ?  0: cursor.getFloat(cursor.getColumnIndex("N_DISCOUNT_MAX_PERCENT"));
			N_STORECHECK = 				cursor.getColumnIndex("N_STORECHECK") == -1 ? 0 		 : cursor.getFloat(cursor.getColumnIndex("N_STORECHECK"));
			N_FACTOR =	 				cursor.getColumnIndex("N_FACTOR") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_FACTOR"));
			N_ASSORTMENTID = 			cursor.getColumnIndex("N_ASSORTMENTID") == -1 ? null 	 : cursor.getString(cursor.getColumnIndex("N_ASSORTMENTID"));
			N_COMMENT =	 				cursor.getColumnIndex("N_COMMENT") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_COMMENT"));
			N_SUM =	 					cursor.getColumnIndex("N_SUM") == -1 ? 0 				 : cursor.getFloat(cursor.getColumnIndex("N_SUM"));
			N_UNIT_ID =	 				cursor.getColumnIndex("N_UNIT_ID") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_UNIT_ID"));
			N_UNIT_NAME =  				cursor.getColumnIndex("N_UNIT_NAME") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_UNIT_NAME"));
			N_BASIC_UNIT_NAME = 		cursor.getColumnIndex("N_BASIC_UNIT_NAME") == -1 ? null  : cursor.getString(cursor.getColumnIndex("N_BASIC_UNIT_NAME"));
			N_ALL_SALES = 				cursor.getColumnIndex("N_ALL_SALES") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_ALL_SALES"));
			N_DISCOUNT_PERCENT =		cursor.getColumnIndex("N_DISCOUNT_PERCENT") == -1 ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_DISCOUNT_PERCENT"));
			N_SHOWCASE = 				cursor.getColumnIndex("N_SHOWCASE") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_SHOWCASE"));
			N_MANUAL_PRICE =			cursor.getColumnIndex("N_MANUAL_PRICE") == -1 ? false : cursor.getInt(cursor.getColumnIndex("N_MANUAL_PRICE")) == 1;
			N_BG_COLOR = 				cursor.getColumnIndex("N_BG_COLOR") == -1 ? 0 			 : cursor.getInt(cursor.getColumnIndex("N_BG_COLOR"));
			N_TEXT_COLOR =	 			cursor.getColumnIndex("N_TEXT_COLOR") == -1 ? 0 		 : cursor.getInt(cursor.getColumnIndex("N_TEXT_COLOR"));
			N_TOP_LIST = 				cursor.getColumnIndex("N_TOP_LIST") == -1 ? false 		 : cursor.getInt(cursor.getColumnIndex("N_TOP_LIST")) == 1;
			N_CLIENT_COUNT =			cursor.getColumnIndex("N_CLIENT_COUNT") == -1 ? 0 		 : cursor.getInt(cursor.getColumnIndex("N_CLIENT_COUNT"));
			N_REASON_ID = 				cursor.getColumnIndex("N_REASON_ID") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_REASON_ID"));
			N_REASON_NAME = 			cursor.getColumnIndex("N_REASON_NAME") == -1 ? null 	 : cursor.getString(cursor.getColumnIndex("N_REASON_NAME"));
			N_OLD_STORECHECK = 			cursor.getColumnIndex("N_OLD_STORECHECK") == -1 ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_OLD_STORECHECK"));
			N_SHOWCASE_PRICE = 			cursor.getColumnIndex("N_SHOWCASE_PRICE") == -1 ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_SHOWCASE_PRICE"));
			// N_MADE and the two date columns are read as long, so their full 64-bit value is
			// kept.
			N_MADE = 					cursor.getColumnIndex("N_MADE") == -1 ? 0 				 : cursor.getLong(cursor.getColumnIndex("N_MADE"));
			N_NEW = 					cursor.getColumnIndex("N_NEW") == -1 ? false 			 : cursor.getInt(cursor.getColumnIndex("N_NEW")) == 1;
			N_CHANGED =					cursor.getColumnIndex("N_CHANGED") == -1 ? false 		 : cursor.getInt(cursor.getColumnIndex("N_CHANGED")) == 1;
			N_APPROVED = 				cursor.getColumnIndex("N_APPROVED") == -1 ? false 		 : cursor.getInt(cursor.getColumnIndex("N_APPROVED")) == 1;
			N_HAS_SET = 				cursor.getColumnIndex("N_HAS_SET") == -1 ? false 		 : cursor.getInt(cursor.getColumnIndex("N_HAS_SET")) == 1;
			N_CHARACTER_NAME = 			cursor.getColumnIndex("N_CHARACTER_NAME") == -1 ? null : cursor.getString(cursor.getColumnIndex("N_CHARACTER_NAME"));
            N_WAREHOUSE_ID = 			cursor.getColumnIndex("N_WAREHOUSE_ID") == -1 ? null : cursor.getString(cursor.getColumnIndex("N_WAREHOUSE_ID"));
            N_PRICE_ID = 				cursor.getColumnIndex("N_PRICE_ID") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_PRICE_ID"));
            N_PRICE_NAME = 				cursor.getColumnIndex("N_PRICE_NAME") == -1 ? null 		 : cursor.getString(cursor.getColumnIndex("N_PRICE_NAME"));
			N_PROFIT = 					cursor.getColumnIndex("N_PROFIT") == -1 ? 0 			 : cursor.getFloat(cursor.getColumnIndex("N_PROFIT"));
			N_LAST_ORDER_DATE = 		cursor.getColumnIndex("N_LAST_ORDER_DATE") == -1 ? 0 	 : cursor.getLong(cursor.getColumnIndex("N_LAST_ORDER_DATE"));
			N_LAST_RETURN_DATE = 		cursor.getColumnIndex("N_LAST_RETURN_DATE") == -1 ? 0 	 : cursor.getLong(cursor.getColumnIndex("N_LAST_RETURN_DATE"));
			N_TYPE =	 				cursor.getColumnIndex("N_TYPE") == -1 ? null 		 	 : cursor.getString(cursor.getColumnIndex("N_TYPE"));
		}
	}
	/**
	 * Adds eight per-week figures to O_NOMENCLATURE. This subclass has only the implicit
	 * no-argument constructor, so it cannot be built through the parent's Cursor constructor and
	 * must be filled field by field.
	 */
	public static class O_WEEK_NOMENCLATURE extends O_NOMENCLATURE {
		public float N_WEEK1;
		public float N_WEEK2;
		public float N_WEEK3;
		public float N_WEEK4;
		public float N_WEEK1O;
		public float N_WEEK2O;
		public float N_WEEK3O;
		public float N_WEEK4O;
	}
	public static class O_CLIENT_NOMENCATURE {
		public String N_CLIENTID;
		public String N_NOMENID;
		public String N_NAME;
		public String N_OBJECT;
		public String N_ADDRESS;
		public float N_NUMBER;
		public float N_SUM;
	}
	public static class O_CLIENT_UPDATE {
		public double N_LAT;
		public double N_LNG;
		public String N_CLIENTID;
	}
	
	/**
	 * A T_EXTERNAL row plus a client name, an address name and a selection flag.
	 */
	public static class O_EXTERNAL extends T_EXTERNAL{
		public String N_CLIENT_NAME;
		public String N_ADDRESS_NAME;
		public boolean N_CHECKED;
	}
	
	public static class O_TASK extends T_TASK{
		public int N_ITERATION_COUNT;
		public String N_EXECUTION_ID;
	}
	
	public static class O_QUESTION_TITLE extends T_QUESTION_TITLE{
		public String N_PARENTNAME;
		public String N_ADDRESS;
		public String N_ANSWER_TITLE_ID;
		public double N_LNG;
		public double N_LAT;
		public long   N_CREATE_DATE;
		public boolean N_UPLOAD;
		public int    N_ANSWER_COUNT;
		public String N_CLIENTID;
		public String N_COMMENT;
		public long openTime;
	}
	public static class O_QUESTION_TABLE extends T_QUESTION_TABLE{
		public String N_VALUE;
	}
	
	/**
	 * The inheritance runs through O_DEBTS to T_DEBTS, so a new instance starts with T_DEBTS's
	 * empty-string and zero defaults.
	 */
	public static class O_ALL_DEBTS extends O_DEBTS{
		public String N_CASH_COMMENT;
		public String N_CASH_TYPE;
		public String N_COMMENT;
		public String N_ADDRESS;
		public String N_PARENT_NAME;
		public boolean N_CARRY;
		public int N_DAY_OF_DELAY;
	}
	
	/**
	 * A per-client summary row with debt, order and location figures. It can be built from a
	 * T_CLIENT, from a document, or from a cursor row.
	 */
	public static class O_CLIENT {
		public String N_PARENTID;
		public String N_NAME;
		public float N_SUM;
		public float N_SUM_OVERDUE;
		public double N_LAT;
		public double N_LNG;
		public boolean N_HAS_COORDS;
		public float N_ORDER_SUM;
		public int N_ORDER_COUNT;
		public int N_DAY_OF_WEEK;
		public int N_MOUNTH_ORDERS;
		public String N_EVEN_WEEK;
		public float N_MAX_DEBT;
		public String N_GROUP_NAME;
		public boolean N_REMOVE_MARKER;
		
		public boolean N_EXPANDED;
		public boolean N_UP_DOWN;
		public float N_DISCOUNT_SUM;
		public int N_EXTERNAL;
		public float N_CASH_SUM;
		public float N_SHIPPED_COUNT;
		public float N_CASH_COUNT;
		
		/**
		 * Copies only identity, location, group, week, debt-limit and removal fields. All order,
		 * sum and count figures stay at 0.
		 */
		public O_CLIENT(T_CLIENT client){
			N_PARENTID = client.N_PARENTID;
			N_NAME = client.N_NAME;
			N_LAT = client.N_LAT;
			N_LNG = client.N_LNG;
			N_GROUP_NAME = client.N_GROUP_NAME;
			N_EVEN_WEEK = client.N_EVEN_WEEK;
			N_MAX_DEBT = client.N_MAX_DEBT;
			N_REMOVE_MARKER = client.N_REMOVE_MARKER;
		}

		/**
		 * Builds a client entry from a document: the client name comes from the document's parent
		 * name, and all sums and the day of week are 0.
		 */
		public O_CLIENT(O_DOCUMENT document){
			N_NAME 	 = document.N_PARENTNAME;
			N_PARENTID = document.N_PARENTID;
			N_DAY_OF_WEEK = 0;
			N_SUM = 0;
			N_SUM_OVERDUE = 0;
		}
		
		public O_CLIENT(){
		}
		
		/**
		 * N_PARENTID, N_NAME, N_SUM, N_SUM_OVERDUE, N_ORDER_SUM, N_ORDER_COUNT and N_MOUNTH_ORDERS
		 * are read without an index check and must be present. Each other column falls back to 0,
		 * false or null when missing.
		 */
		public O_CLIENT(Cursor cursor){
			N_PARENTID = 			cursor.getString(cursor.getColumnIndex("N_PARENTID"));
			N_NAME = 				cursor.getString(cursor.getColumnIndex("N_NAME"));
			N_SUM = 				cursor.getFloat(cursor.getColumnIndex("N_SUM"));
			N_SUM_OVERDUE = 		cursor.getFloat(cursor.getColumnIndex("N_SUM_OVERDUE"));
			// The coordinate columns are read with getFloat before being widened to double.
			N_LAT = 				(cursor.getColumnIndex("N_LAT") 		== -1 ? 0 : cursor.getFloat(cursor.getColumnIndex("N_LAT")));
			N_LNG =					(cursor.getColumnIndex("N_LNG") 		== -1 ? 0 : cursor.getFloat(cursor.getColumnIndex("N_LNG")));
			N_ORDER_SUM = 			cursor.getFloat(cursor.getColumnIndex("N_ORDER_SUM"));
			N_ORDER_COUNT = 		cursor.getInt(cursor.getColumnIndex("N_ORDER_COUNT"));
			N_DAY_OF_WEEK = 		(cursor.getColumnIndex("N_DAY_OF_WEEK") 		== -1 ? 0     : cursor.getInt(cursor.getColumnIndex("N_DAY_OF_WEEK")));
			N_MOUNTH_ORDERS = 		cursor.getInt(cursor.getColumnIndex("N_MOUNTH_ORDERS"));
			N_HAS_COORDS = 			(cursor.getColumnIndex("N_HAS_COORDS")		    == -1 ? false : cursor.getInt(cursor.getColumnIndex("N_HAS_COORDS")) == 1);
			N_EXPANDED = 			(cursor.getColumnIndex("N_EXPANDED")		 	   == -1 ? false : cursor.getInt(cursor.getColumnIndex("N_EXPANDED")) == 1);
			N_UP_DOWN = 			(cursor.getColumnIndex("N_UP_DOWN")		        == -1 ? false : cursor.getInt(cursor.getColumnIndex("N_UP_DOWN")) == 1);
			N_EVEN_WEEK = 			(cursor.getColumnIndex("N_EVEN_WEEK") 		==-1 	  ? null : cursor.getString(cursor.getColumnIndex("N_EVEN_WEEK")));
			N_GROUP_NAME = 			(cursor.getColumnIndex("N_GROUP_NAME") 		==-1 	  ? null : cursor.getString(cursor.getColumnIndex("N_GROUP_NAME")));
			N_MAX_DEBT = 			(cursor.getColumnIndex("N_MAX_DEBT") 		==-1 	  ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_MAX_DEBT")));
			N_DISCOUNT_SUM = 		(cursor.getColumnIndex("N_DISCOUNT_SUM")==-1 	  ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_DISCOUNT_SUM")));
			N_CASH_SUM = 			(cursor.getColumnIndex("N_CASH_SUM")==-1 	  ? 0 	 : cursor.getFloat(cursor.getColumnIndex("N_CASH_SUM")));
			// N_SHIPPED_COUNT and N_CASH_COUNT are read as int and then stored in float fields.
			N_SHIPPED_COUNT = 		(cursor.getColumnIndex("N_SHIPPED_COUNT")==-1 	  ? 0 	 : cursor.getInt(cursor.getColumnIndex("N_SHIPPED_COUNT")));
			N_CASH_COUNT = 			(cursor.getColumnIndex("N_CASH_COUNT")==-1 	  	  ? 0 	 : cursor.getInt(cursor.getColumnIndex("N_CASH_COUNT")));
			N_EXTERNAL = 			(cursor.getColumnIndex("N_EXTERNAL")==-1 	  	  ? 0 	 : cursor.getInt(cursor.getColumnIndex("N_EXTERNAL")));
			N_REMOVE_MARKER = 		(cursor.getColumnIndex("N_REMOVE_MARKER")==-1 	  ? false: cursor.getInt(cursor.getColumnIndex("N_REMOVE_MARKER")) == 1);
		}
	}
	
	/**
	 * A client's delivery-point data, built from a T_CLIENT or from a cursor row.
	 */
	public static class O_ADDRESS {
		public String N_ID;
		public String N_PARENTID;
		public String N_OBJECT;
		public String N_ADDRESS;
		public String N_CONTACT;
		public String N_DEFAULT_PRICEID;
		public String N_DEFAULT_CONTRACTID;
		public String N_DEFAULT_UNITID;
		public String N_LOGISTICID;
		public String N_SORTORDER;
		public String N_CLIENTTYPEID;
		public String N_DAYS_OF_WEEK;
		public String N_TASK;
		public String N_PRIORITY;
		public String N_EXCEPTIONS;
		public String N_EMAIL;
		public String N_PHONE;
		public String N_ADVANCED;
		public String N_NAME;
		public float N_DISCOUNT_SUM;
		public float N_LAT;
		public float N_LNG;
		public float N_ORDER_SUM;	
		public int N_ORDER_COUNT;
		public int N_DAY_OF_WEEK_NUMBER;
		public String N_DEFAULT_ASSORTMENT;
		public int N_EXTERNAL;
		
		/**
		 * Copies the contact, default and schedule fields of the client. Order figures stay 0, and
		 * N_PARENTID is not set by this constructor.
		 */
		public O_ADDRESS(T_CLIENT client){
			N_NAME 					= client.N_NAME;
			N_ADDRESS 				= client.N_ADDRESS;
			N_ID 					= client.N_ID;
			N_OBJECT 				= client.N_OBJECT;
			N_CONTACT 				= client.N_CONTACT;
			N_DEFAULT_PRICEID 		= client.N_DEFAULT_PRICEID;
			N_DEFAULT_UNITID 		= client.N_DEFAULT_UNITID;
			N_DEFAULT_CONTRACTID 	= client.N_DEFAULT_CONTRACTID;
			N_DEFAULT_ASSORTMENT 	= client.N_DEFAULT_ASSORTMENT;
			N_LOGISTICID 			= client.N_LOGISTICID;
			N_SORTORDER 			= client.N_SORTORDER;
			N_CLIENTTYPEID 			= client.N_CLIENTTYPEID;
			N_DAYS_OF_WEEK 			= client.N_DAYS_OF_WEEK;
			N_TASK					= client.N_TASK;
			// The double coordinates are narrowed to float here, so they keep about seven
			// significant digits.
			N_LAT 					= (float) client.N_LAT;
			N_LNG 					= (float) client.N_LNG;
			N_PRIORITY				= client.N_PRIORITY;
			N_EXCEPTIONS 			= client.N_EXCEPTIONS;
			N_EMAIL 				= client.N_EMAIL;
			N_PHONE 				= client.N_PHONE;
			N_ADVANCED 				= client.N_ADVANCED;
		}
		
		public O_ADDRESS(){
		}
		
		/**
		 * Every column up to N_DAY_OF_WEEK_NUMBER is read without an index check, so the query
		 * must select all of them.
		 */
		public O_ADDRESS(Cursor cursor){
			N_ID = 					cursor.getString(cursor.getColumnIndex("N_ID"));
			N_PARENTID = 			cursor.getString(cursor.getColumnIndex("N_PARENTID"));
			N_OBJECT = 				cursor.getString(cursor.getColumnIndex("N_OBJECT"));
			N_ADDRESS = 			cursor.getString(cursor.getColumnIndex("N_ADDRESS"));
			N_CONTACT = 			cursor.getString(cursor.getColumnIndex("N_CONTACT"));
			N_DEFAULT_PRICEID = 	cursor.getString(cursor.getColumnIndex("N_DEFAULT_PRICEID"));
			N_DEFAULT_CONTRACTID = 	cursor.getString(cursor.getColumnIndex("N_DEFAULT_CONTRACTID"));
			N_DEFAULT_UNITID = 		cursor.getString(cursor.getColumnIndex("N_DEFAULT_UNITID"));
			N_LOGISTICID = 			cursor.getString(cursor.getColumnIndex("N_LOGISTICID"));
			N_SORTORDER = 			cursor.getString(cursor.getColumnIndex("N_SORTORDER"));
			N_CLIENTTYPEID = 		cursor.getString(cursor.getColumnIndex("N_CLIENTTYPEID"));
			N_DAYS_OF_WEEK = 		cursor.getString(cursor.getColumnIndex("N_DAYS_OF_WEEK"));
			N_TASK = 				cursor.getString(cursor.getColumnIndex("N_TASK"));
			N_PRIORITY = 			cursor.getString(cursor.getColumnIndex("N_PRIORITY"));
			N_EXCEPTIONS = 			cursor.getString(cursor.getColumnIndex("N_EXCEPTIONS"));
			N_EMAIL = 				cursor.getString(cursor.getColumnIndex("N_EMAIL"));
			N_PHONE = 				cursor.getString(cursor.getColumnIndex("N_PHONE"));
			N_ADVANCED = 			cursor.getString(cursor.getColumnIndex("N_ADVANCED"));
			N_NAME = 				cursor.getString(cursor.getColumnIndex("N_NAME"));
			N_LAT = 				cursor.getFloat(cursor.getColumnIndex("N_LAT"));
			N_LNG =					cursor.getFloat(cursor.getColumnIndex("N_LNG"));
			N_ORDER_SUM =		 	cursor.getFloat(cursor.getColumnIndex("N_ORDER_SUM"));	
			N_ORDER_COUNT = 		cursor.getInt(cursor.getColumnIndex("N_ORDER_COUNT"));	
			N_DAY_OF_WEEK_NUMBER =  cursor.getInt(cursor.getColumnIndex("N_DAY_OF_WEEK_NUMBER"));
			// Only these last three columns are optional; each gets null or 0 when missing.
			N_DEFAULT_ASSORTMENT = 	(cursor.getColumnIndex("N_DEFAULT_ASSORTMENT")   == -1 ? null : cursor.getString(cursor.getColumnIndex("N_DEFAULT_ASSORTMENT")));
			N_EXTERNAL = 		 	(cursor.getColumnIndex("N_EXTERNAL")   			 == -1 ? 0 	   : cursor.getInt(cursor.getColumnIndex("N_EXTERNAL")));
			N_DISCOUNT_SUM = 		(cursor.getColumnIndex("N_DISCOUNT_SUM")   		 == -1 ? 0 	   : cursor.getFloat(cursor.getColumnIndex("N_DISCOUNT_SUM")));
		}
	}
	
	/**
	 * One labelled value for a base-info report, and each instance is given a display colour.
	 */
	public static class O_BASE_INFO_REPORT {
		public String N_DESCRIPTION;
		public String N_NAME;
		public int N_VALUE;
		public int N_COLOR;
		
		/**
		 * Each new instance picks one of eight fixed colours at random, so two reports built from
		 * the same data can get different colours.
		 */
		public O_BASE_INFO_REPORT(){
			ArrayList<Integer> listColors = new ArrayList<Integer>();
			listColors.add(Color.WHITE);
			listColors.add(Color.BLUE);
			listColors.add(Color.GREEN);
			listColors.add(Color.RED);
			listColors.add(Color.YELLOW);
			listColors.add(Color.MAGENTA);
			listColors.add(Color.CYAN);
			listColors.add(Color.LTGRAY);
			// Math.random() returns a value in [0, 1), so i lies in [0, 8) and the cast to int
			// gives an index from 0 to 7. For example, 0.93 × 8 = 7.44 gives index 7, LTGRAY.
			double i = Math.random() * listColors.size();
			N_COLOR = listColors.get((int)i);
			
		}
		
		/**
		 * Calls the no-argument constructor first, so this instance also receives a random colour.
		 */
		public O_BASE_INFO_REPORT(String name, int value){
			this();
			N_NAME = name;
			N_VALUE = value;
		}
	}
	
	/**
	 * A general-purpose list entry. The many constructors fill different subsets of fields for
	 * menus, settings lists and device pickers; fields a constructor does not set keep their Java
	 * defaults.
	 */
	public static class O_BASE_INFO_TYPE {
		public String N_ID;
		public String N_NAME;
		public String N_DESCRIPTION;
		public String N_VALUE;
        public String N_VALUE2;
		public int N_INT;
		public float N_FLOAT;
		public int N_IMAGE_ID;
		public String N_COMMENT;
		public Object N_OBJECT;
		public boolean N_CUSTOM;
		public boolean N_SELECTED;
		public boolean N_CHANGE;
		public boolean N_NEW;
		public boolean N_DONE;
		public boolean N_ALARM;
		public int N_ACTION;
		
		/**
		 * Selection lives only in this object; changing it does not touch the database.
		 */
		public void setSelected(boolean selected){
			N_SELECTED = selected;
		}
		
		public boolean isSelected(){
			return N_SELECTED;
		}
		
		public O_BASE_INFO_TYPE(){
		}
		
		/**
		 * An action entry: it carries a payload object, an action code, a label and an image
		 * resource id.
		 */
		public O_BASE_INFO_TYPE(Object object, int action, String name, int image){
			N_OBJECT = object;
			N_ACTION = action;
			N_NAME = name;
			N_IMAGE_ID = image;
		}
		
		public O_BASE_INFO_TYPE(Object object, String name, String description, int image){
			N_OBJECT = object;
			N_NAME = name;
			N_DESCRIPTION = description;
			N_IMAGE_ID = image;
		}
		
		/**
		 * Lists a Bluetooth device, using its name as the label and its address as the
		 * description.
		 */
		public O_BASE_INFO_TYPE(BluetoothDevice device){
			this.N_NAME = device.getName();
			// A device that reports no name is shown as "No name", so the label is never empty.
			if (Global.isEmpty(N_NAME))
				N_NAME = "No name";
			N_DESCRIPTION = device.getAddress();
		}
		
		/**
		 * The label text comes from Global.resources, which must be set before this constructor
		 * runs.
		 */
		public O_BASE_INFO_TYPE(int action, int name, int image){
			N_ACTION = action;
			N_NAME = Global.resources.getString(name);
			N_IMAGE_ID = image;
		}
		
		public O_BASE_INFO_TYPE(String name, String description, String value){
			N_VALUE = value;
			N_NAME = name;
			N_DESCRIPTION = description;
		}

		public O_BASE_INFO_TYPE(String name, String description, String value, String value2){
			N_VALUE = value;
            N_VALUE2 = value2;
			N_NAME = name;
			N_DESCRIPTION = description;
		}
		
		/**
		 * Like the (String, String) constructor, but the caption is a string resource id that is
		 * looked up through Global.resources.
		 */
		public O_BASE_INFO_TYPE(String id, int caption){
			N_ID = id;
			N_NAME = Global.resources.getString(caption);
		}
		
		public O_BASE_INFO_TYPE(String id, String caption){
			N_ID = id;
			N_NAME = caption;
		}
		
		public O_BASE_INFO_TYPE(int action, int name){
			N_ACTION = action;
			N_NAME = Global.resources.getString(name);
		}
	}
	
	/**
	 * A user's position at one moment, exchanged as the string "id|lat|lng|date" through pack()
	 * and the String constructor.
	 */
	public static class O_MESSAGE_COORDS{
		public String N_ID;
		public long N_DATE;
		public double N_LAT;
		public double N_LNG;
		
		public O_MESSAGE_COORDS(){}
		/**
		 * Values are stored as given, with no range check on the coordinates.
		 */
		public O_MESSAGE_COORDS(String id, double lat, double lng, long date){
			N_ID = id;
			N_LAT = lat;
			N_LNG = lng;
			N_DATE = date;
		}
		/**
		 * Parses a string written by pack(). On a malformed string the error is logged and no
		 * exception is thrown, so the caller gets an object whose fields may be null or 0.
		 */
		public O_MESSAGE_COORDS(String pack){
			// StringTokenizer skips empty tokens, so "u1||2|3" yields three tokens and is rejected
			// just like a string with a missing part.
			StringTokenizer tokens = new StringTokenizer(pack, "|");
			if (tokens.countTokens() == 4){
				// Fields are assigned one at a time, so if a number fails to parse, the fields
				// read before it keep their values and the rest stay at 0.
				try {
					N_ID 	= tokens.nextToken();
					N_LAT 	= Double.parseDouble(tokens.nextToken());
					N_LNG 	= Double.parseDouble(tokens.nextToken());
					N_DATE 	= Long.parseLong(tokens.nextToken());
				} catch (Exception e) {
					Global.log(e);
				}
			}else{
				// Any token count other than exactly four, including an id that itself contains
				// "|", lands here.
				Global.log(R.string.log_mes_error_bad_pack, false);
			}
		}
		
		/**
		 * Writes the four fields joined by "|", in the order the String constructor reads them
		 * back. For example, id "u1", lat 1.5, lng 2.25 and date 123 give "u1|1.5|2.25|123".
		 */
		public String pack(){
			return  N_ID + "|" + 
					N_LAT + "|" +
					N_LNG + "|" +
					N_DATE;
		}
	}
	
	public static class O_MESSAGE_MAP{
		public String N_ID;
		public String N_MARKER;
		public String N_NAME;
		public long N_DATE;
		public double N_LAT;
		public double N_LNG;
	}
	
	/**
	 * Describes one entry of the options screen: its title, description, image and file path.
	 */
	public static class O_OPTION_GROUP{
		public int     N_ID;
		public String  N_TITLE;
		public String  N_DESCRIPTION;
		public int     N_IMAGE_ID;
		public String  N_FILE_PATH;
	}

	public static class O_CLIENTTYPE{
		public String N_ID;
		public String N_NAME;
		
		public O_CLIENTTYPE(){}
		
		public O_CLIENTTYPE(String id, String caption){
			N_ID = id;
			N_NAME = caption;
		}
	}
	
	public static class O_LOGISTIC{
		public String N_ID;
		public String N_NAME;
		
		public O_LOGISTIC(){}
		
		public O_LOGISTIC(String id, String caption){
			N_ID = id;
			N_NAME = caption;
		}
	}
	
	public static class O_DELAY{
		public String N_ID;
		public String N_NAME;
		
		public O_DELAY(){}
		
		public O_DELAY(String id, String caption){
			N_ID = id;
			N_NAME = caption;
		}
	}
	
	public static class O_NEW_USER{
		public String  N_ID;
		public String  N_FILENAME;
		public boolean N_LOCALFILE;
		public boolean N_STANDALONE;
		public String  N_DIRECTORY;
		public String  N_NAME;
	}
	
	/**
	 * A T_DEBTS row with the cash-payment columns linked to it.
	 */
	public static class O_DEBTS extends T_DEBTS{
		public String N_CASH_ID;
		public String N_DEBT_NUMBER;
		public String N_CASH_FORMID;
		public long N_CASH_DATE;
		public float N_CASH_SUM;
		public boolean N_CASH_UPLOAD;
	}
	
	public static class O_DEBTS_SPINNER{
		public String N_ID;
		public String N_NAME;
		public String N_BASE_ID;
	}

	/**
	 * A T_ORDER_TITLE row widened with client, address, type and dynamic-field summary columns, so
	 * one class can represent any document in a combined list.
	 */
	public static class O_DOCUMENT extends T_ORDER_TITLE{
		public String N_DEBT_TYPE;
		public String N_DEBT_NUMBER;
		public float N_ORDER_SUM;
		public int N_ORDER_COUNT;
		public String N_OBJECT;
		public String N_PARENTNAME;
		public String N_NAME;
		public String N_ADDRESS;
		public int N_TYPE;
		public boolean N_HAVE_DISCOUNT;
		public int N_DOCUMENT_TYPE;
		public String N_REASON_ID;
		public String N_BASIS_NUMBER;
		public long N_BEGIN_DATE;
		public long N_END_DATE;
        public String N_WAREHOUSE_NAME;
        public String N_QUESTION_TITLE_ID;
		public String N_GEOADDRESS;
		
		public String  N_OBJECT_ID;
		public int     N_OBJECT_TYPE;
		public String  O_DYNAMIC_FIELDS_DESCTIPRION;
		
		public String  N_BASE_ID;
	}
	
	/**
	 * The string and number fields start as "" and 0 rather than null, so code reading a fresh
	 * instance can concatenate or compare them directly; only N_BASE_ID starts as null.
	 */
	public static class T_DEBTS{
		public String N_NUMBER     			= "";
		public String N_TYPE       			= "";
		public String N_BASE_ID;
		public String N_PARENTID   			= "";
		public String N_FORMID     			= "";
		public float  N_SUM        			= 0;
		public long   N_DATE       			= 0;
		public float  N_SUM_OVERDUE 		= 0;
	}
	
	public static class O_STORECHECK_PER_DAY{
		public String N_PARENTID;
		public String N_CLIENTID;
		public String N_OBJECT;
		public String N_PARENTNAME;
		public String N_ADDRESS;
		public long N_DATE;
		public boolean N_UPLOAD;
		public String N_COMMENT;
	}
	
	/**
	 * One line of an order: the item, its unit and factor, the quantity, price, discount and sum.
	 */
	public static class T_ORDER_TABLE{
		public String N_ID;
		public int N_LINE_NUMBER;
		public String N_NOMENID;
		public String N_UNIT_ID;
		public float N_FACTOR;
		public float N_NUMBER;
		public float N_PRICE;
		public String N_COMMENT;
		public float N_DISCOUNT_PERCENT;
		public float N_SUM;
		public String N_TITLEID;
        public String N_PRICE_ID;
		public String N_PRICE_NAME;
		public float N_PROFIT;
		public boolean N_MANUAL_PRICE;
		public long N_DATE;
	}
	
	public static class T_STORECHECK_TABLE{
		public String N_TITLEID;
		public int N_LINE_NUMBER;
		public String N_NOMENID;
		public float N_BALANCE;
		public String N_UNIT_ID;
		public float N_FACTOR;
		public float N_SHOWCASE_PRICE;
		public String N_COMMENT;
		public long N_MADE;
	}
	
	public static class T_STORECHECK_TITLE{
		public String N_ID;
		public String N_CLIENTID;
		public String N_CHECK_NUMBER;
		public String N_BB_NUMBER;
		public String N_COMMENT;
		public boolean N_REMOVE_MARKER;
		public int N_BG_COLOR;
		public double N_LAT;
		public double N_LNG;
		public int N_MESSAGE_NUMBER;
	
		public boolean N_APPROVED;
		public long N_DATE;
		public long N_CREATE_DATE;
        public long N_SAVE_DATE;

		public long     N_PERIOD;
		public String   N_GEOADDRESS;
		public boolean  N_UPLOAD;
	}
	
	/**
	 * The header of an order document. Its line rows are T_ORDER_TABLE, linked through N_TITLEID.
	 */
	public static class T_ORDER_TITLE{
		public String N_ID;
		public String N_CHECK_NUMBER;
		public String N_BB_NUMBER;
		public String N_CLIENTID;
		public String N_PARENTID;
		public String N_COMMENT;
		public String N_FORMID;
		public String N_PRICEID;
		public String N_CONTRACTID;
		public boolean N_REMOVE_MARKER;
		public boolean N_CARRY;
		public boolean N_DELAY;
		public int N_BG_COLOR;
		public float N_DISCOUNT_PERCENT;
		public float N_DISCOUNT_SUM;
		public float N_SUM;
		public String N_CASH_ID;
		public float N_CASH_SUM;
		public long N_DATE;
		public long N_CREATE_DATE;
        public long N_SAVE_DATE;
        public String N_WAREHOUSE_ID;

		public long N_SHIPMENT_DATE;		
		public String   N_GEOADDRESS;
		public boolean  N_UPLOAD;
		public boolean  N_APPROVED;
		public int      N_MESSAGE_NUMBER;
		public boolean  N_HAVE_DISCOUNT;
		public double   N_LAT;
		public double   N_LNG;
		public long     N_PERIOD;
		public boolean  N_SHIPPED;
	}
	
	/**
	 * The header of a return document, with a return reason and a basis-document number that an
	 * order header lacks.
	 */
	public static class T_RETURN_TITLE{
		public String  N_ID;
		public String  N_CHECK_NUMBER;
		public String  N_BB_NUMBER;
		public String  N_CLIENTID;
		public String  N_PARENTID;
		public String  N_COMMENT;
		public boolean N_DELAY;
		public String  N_FORMID;
		public String  N_PRICEID;
		public String  N_CONTRACTID;
		public boolean N_REMOVE_MARKER;
		public boolean N_CARRY;
		public int     N_BG_COLOR;
		public float   N_SUM;
		public long    N_DATE;
		public long    N_CREATE_DATE;
        public long    N_SAVE_DATE;
        public String  N_WAREHOUSE_ID;
		public String  N_BASIS_NUMBER;
		public String  N_BASE_ID;
		public String  N_REASON_ID;
		
		public boolean  N_APPROVED;
		public long     N_SHIPMENT_DATE;
		public String   N_GEOADDRESS;
		public boolean  N_UPLOAD;
		public int      N_MESSAGE_NUMBER;
		public double   N_LAT;
		public double   N_LNG;
		public long     N_PERIOD;
	}
	
	public static class T_RETURN_TABLE{
		public String N_ID;
		public int N_LINE_NUMBER;
		public String N_NOMENID;
		public String N_UNIT_ID;
		public float N_FACTOR;
		public float N_NUMBER;
		public float N_PRICE;
		public float N_SUM;
		public String N_COMMENT;
		public String N_TITLEID;
		public String N_REASON_ID;
		public long N_DATE;
	}
	
	public static class T_INVENTORY_TABLE{
		public String N_ID;
		public int N_LINE_NUMBER;
		public String N_TITLEID;
		public String N_NOMENID;
		public String N_UNIT_ID;
		public String N_COMMENT;
		public float N_STOCK_NUMBER;
		public float N_FACT_NUMBER;
		public float N_FACTOR;
		public long N_DATE;
		public long N_MADE;
	}
	
	public static class T_INVENTORY_TITLE{
		public String N_ID;
		public String N_CHECK_NUMBER;
		public String N_BB_NUMBER;
		public String N_COMMENT;
		public boolean N_REMOVE_MARKER;
		public int N_BG_COLOR;
		public double N_LAT;
        public double N_LNG;
        public String N_WAREHOUSE_ID;
        public int N_MESSAGE_NUMBER;
        
        public boolean N_APPROVED;
        public long N_DATE;
        public long N_CREATE_DATE;
        public long N_SAVE_DATE;
        
        public long     N_PERIOD;
    	public String   N_GEOADDRESS;
    	public boolean  N_UPLOAD;
		public String N_DESCRIPTION;
		public boolean N_CARRY;
	}
	
	/**
	 * A photo or file attached to another record. N_ATTACH_ID and N_ATTACH_TYPE identify the
	 * owner.
	 */
	public static class T_PHOTO_FILE{
		public String N_ID;
		public String N_PATH;
		public String N_DRAFT_PATH;
		public long N_DATE;
		public String N_ATTACH_ID;
		public int N_TYPE;
		public int N_ATTACH_TYPE;
		public String N_COMMENT;
		public boolean N_APPROVED;
		public boolean N_UPLOAD;
		public int N_MESSAGE_NUMBER;
		public boolean N_REMOVE_MARKER;
	}

    public static class T_EXTERNAL{
        public String N_ID;
        public String N_NAME;
        public String N_DESCRIPTION;
        public String N_PARENT_ID;
        public String N_CLIENT_ID;
        public long N_BEGIN_DATE;
        public long N_END_DATE;
        public String N_BODY_BASE64;
        public int N_BG_COLOR;
        public boolean N_IS_GROUP;
        public boolean N_NEW;
        public boolean N_REMOVE_MARKER;
        public long N_DATE;
    }
	
	/**
	 * A discount rule for an item. Each rule is limited by form, price list and client, and holds
	 * both a current and a maximum percent.
	 */
	public static class T_DISCOUNT{
		public String  N_FORM_ID;
		public String  N_NOMEN_ID;
		public float   N_MAX_PERCENT;
		public float   N_PERCENT;
		public String  N_PRICE_ID;
		public String  N_CLIENT_ID;
	}

	public static class T_PRICE{
		public String N_PRICEID;
		public String N_NOMENID;
		public float N_PRICE;
		public float N_PROFIT;
	}
	
	public static class T_MANUAL_PRICE{
		public String N_CLIENT_ID;
		public String N_NOMENID;
		public float N_PRICE;
		public float N_PROFIT;
	}
	
	public static class T_PRICE_NAME{
		public String N_ID;
		public String N_NAME;
		public boolean N_REMOVE_MARKER;
		
		public T_PRICE_NAME(){}
		public T_PRICE_NAME(String id, String name){
			N_ID = id;
			N_NAME = name;
		}
	}
	
	public static class T_PURCHASE_TITLE{
		public String N_ID;
		public String N_CLIENTID;
		public String N_CONTRACTID;
		public String N_CHECK_NUMBER;
		public String N_PARENTID;
		public String N_COMMENT;
		public boolean N_REMOVE_MARKER;
		public boolean N_DELAY;
		public boolean N_HAVE_DISCOUNT;
		public boolean N_CARRY;
		public int N_BG_COLOR;
		public String N_PRICEID;
        public String N_WAREHOUSE_ID;
		public String N_FORMID;
        public float N_DISCOUNT_SUM;
        public float N_SUM;
        
        public double   N_LAT;
        public double   N_LNG;
		public String   N_GEOADDRESS;
		public boolean  N_UPLOAD;
		public int      N_MESSAGE_NUMBER;
		public long N_DATE;
		public long N_CREATE_DATE;
        public long N_SAVE_DATE;
		public long N_SHIPMENT_DATE;
		public long     N_PERIOD;
		   
		public boolean N_APPROVED;
		public String   N_BB_NUMBER;
	}
	
	public static class T_PURCHASE_TABLE{
		public String N_ID;
		public int N_LINE_NUMBER;
		public String N_TITLEID;
		public String N_NOMENID;
		public String N_UNIT_ID;
		public float  N_FACTOR;
		public float  N_NUMBER;
		public float  N_PRICE;
		public float  N_SUM;
		public String N_COMMENT;
		public long N_DATE;
		public String N_PRICE_ID;
		public String N_PRICE_NAME;
		public float N_DISCOUNT_PERCENT;
		public boolean N_MANUAL_PRICE;
	}
	
	public static class T_CASH_ORDERS{
		public String N_ID;
		public String N_BASE_ID;
		public long N_PERIOD;
		public String N_PARENTID;
		public float N_SUM;
		public long N_DATE;
		public String N_FORMID;
		public String N_DEBT_TYPE;
		public String N_DEBT_NUMBER;
		public String N_CONTRACTID;
		public boolean N_APPROVED;
		public boolean N_REMOVE_MARKER;
		public int N_BG_COLOR;
		public String N_COMMENT;
		public String N_BB_NUMBER;
		public int N_MESSAGE_NUMBER;
		public boolean N_UPLOAD;
		public String N_CHECK_NUMBER;
		public long N_SAVE_DATE;
		public long N_CREATE_DATE;
		public String N_GEOADDRESS;
		public boolean N_CARRY;
		public double N_LNG;
		public double N_LAT;
	}
	
	public static class T_CASH_WARRANTS{
		public String N_ID;
		public String N_BASE_ID;
		public long N_PERIOD;
		public String N_PARENTID;
		public float N_SUM;
		public long N_DATE;
		public String N_FORMID;
		public String N_DEBT_TYPE;
		public String N_DEBT_NUMBER;
		public String N_CONTRACTID;
		public boolean N_APPROVED;
		public boolean N_REMOVE_MARKER;
		public int N_BG_COLOR;
		public String N_COMMENT;
		public String N_BB_NUMBER;
		public int N_MESSAGE_NUMBER;
		public boolean N_UPLOAD;
		public String N_CHECK_NUMBER;
		public long N_SAVE_DATE;
		public long N_CREATE_DATE;
		public String N_GEOADDRESS;
		public boolean N_CARRY;
		public double N_LNG;
		public double N_LAT;
	}	

	/**
	 * The stored nomenclature row with display and visibility flags. O_NOMENCLATURE is the read
	 * form that is joined with other columns.
	 */
	public static class T_NOMENCLATURE{
		public String N_ID;
		public String N_NAME;
		public String N_PARENTID;
		public String N_BARCODE;
		public float N_BALANCE;
		public boolean N_ISGROUP;
		public String N_ASSORTMENTID;
		public boolean N_REMOVE_MARKER;
		public int N_SORTORDER;
		public int N_BG_COLOR;
		public float N_SHOWCASE;
		public float N_PACKING;
		public String N_CHARACTER_NAME;
		public int N_TEXT_COLOR;
		public String N_TYPE;
		public boolean N_HIDE_IN_STORECHEK;
		public boolean N_HIDE_IN_ORDER;
		public boolean N_HIDE_IN_RETURN;
		public boolean N_HIDE_IN_INVENTORY;
		public boolean N_NEW;
		public boolean N_CHANGED;
		public boolean N_APPROVED;
		public boolean N_TOP_LIST;
		public String N_BASIC_UNIT_NAME;

		/**
		 * Uses the same constant and rule as O_NOMENCLATURE.isReturnable, so both classes agree
		 * for any N_TYPE value.
		 */
		public boolean isReturnable(){
			return O_NOMENCLATURE.RETURNABLE.equalsIgnoreCase(N_TYPE);
		}
	}
	
	public static class T_NOMEN_UNITS{
		public String N_NOMEN_ID;
		public String N_UNIT_ID;
		public float N_FACTOR;
	}
	
	public static class T_UNITS{
		public String N_ID;
		public String N_NAME;
		public boolean N_REMOVE_MARKER;
		
		/**
		 * True only when the id is exactly "ALL", and the comparison is case-sensitive. N_ID must
		 * not be null, because the call is made on it.
		 */
		public boolean isBasic(){
			return N_ID.equals("ALL");
		}
		public T_UNITS(){
		}
		
		public T_UNITS(String id, String name){
			N_ID 	= id;
			N_NAME  = name;
		}
	}
	
	public static class T_RETURN_REASON{
		public String N_ID;
		public String N_NAME;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_TASK{
		public String N_ID;
		public String N_OBJECT_ID;
		public String N_CLIENTID;
		public String N_NAME;
		public String N_DESCRIPTION;
		public long N_BEGIN_DATE;
		public long N_END_DATE;
		public long N_ALERT_TIME;
		public int  N_TO_DO; 
		public boolean  N_DONE;
		public boolean  N_BLOCKING;
		public int  N_ITERATION;
		public int  N_ORDER;
		public boolean  N_REMOVE_MARKER;
		public boolean  N_CUSTOM;
	}
	
	public static class T_TASK_EXECUTION{
		public String N_ID;
		public String N_TASK_ID;
		public String N_TASK_NAME;
		public String N_CLIENT_ID;
		public String N_OBJECT_ID;
		public long N_DATE;
		public int N_OBJECT_TYPE;
		public double N_LAT;
		public double N_LNG;
		public boolean N_APPROVED;
		public boolean N_UPLOAD;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_APPROVED_TASK_EXECUTION{
		public String N_ID;
	}
	
	public static class T_APPROVED_ORDERS{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_PURCHASES{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_CASH_ORDERS{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_CASH_WARRANTS{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_RETURNS{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_INVENTORY{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_STORECHECK{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_CLIENTS{
		public String N_ID;
	}
	
	public static class T_APPROVED_NOMENCLATURE{
		public String N_ID;
	}
	
	public static class T_APPROVED_ANSWERS{
		public String N_ID;
		public String N_BB_NUMBER;
	}
	
	public static class T_APPROVED_PHOTOS{
		public String N_ID;
	}
	
	/**
	 * A single location fix. All fields except N_SPEED are given explicit zero or false initial
	 * values.
	 */
	public static class T_COORDS{
		public double N_LNG = 0;
		public double N_LAT = 0;
		public float N_ACC = 0;
		public float N_SPEED;
		public long N_DATE = 0;
		public int N_MESSAGE_NUMBER = 0;
		public boolean N_MOCK_TIME = false;
		public boolean N_MOCK_LOCATION = false;
	}
	
	/**
	 * N_NEW and N_CHANGED start as false and N_PRIORITY starts as "", so a new client record never
	 * has a null priority.
	 */
	public static class T_CLIENT{
		public String N_ID;
		public String N_PARENTID;
		public String N_OBJECT;
		public String N_NAME;
		public String N_ADDRESS;
		public String N_CONTACT;
		public String N_TASK;
		public double N_LAT;
		public double N_LNG;
		public boolean N_APPROVED;
		public boolean N_REMOVE_MARKER;
		public boolean N_NEW = false;
		public boolean N_CHANGED = false;
		public float N_MAX_DEBT;
		public String N_GROUP_NAME;
		public String N_DAYS_OF_WEEK;
		public String N_EXCEPTIONS;
		public String N_EVEN_WEEK;
		public String N_DEFAULT_PRICEID;
		public String N_DEFAULT_CONTRACTID;
		public String N_DEFAULT_ASSORTMENT;
		public String N_DEFAULT_UNITID;
		public String N_LOGISTICID;
		public String N_SORTORDER;
		public String N_CLIENTTYPEID;
		public String N_EMAIL;
		public String N_PHONE;
		public String N_ADVANCED;
		public String N_PRIORITY = "";
	}

	public static class T_CONTRACT{
		public String N_ID;
		public String N_PARENTID;
		public String N_NAME;
		public String N_NUMBER;
		public long N_DAY_OF_CONTRACT;
		public long N_DAY_OF_TERMINATION;
		public String N_PRICEID;
		public int N_DAY_OF_DELAY;
		public String N_FORM;
        public String N_FORMID;
		public boolean N_CHANGED;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_ALLOWED_PRICE{
		public String N_NOMENID;
		public String N_PRICE_ID;
		public String N_CLIENT_ID;
	}
	
	public static class T_PRICE_LIMIT{
		public String N_CLIENT_ID;
		public String N_PRICE_ID;
	}
	
	public static class T_REMAINS{
		public String N_NOMENID;
		public float  N_NUMBER;
        public String N_WAREHOUSEID;
	}
	
	/**
	 * Saved layout of one launcher button: its position, colours, description and hidden flag.
	 */
	public static class T_DRAG_VIEWS{
		public int N_BUTTON_ID;
		public int N_ORDER;
		public int N_COLOR1;
		public int N_COLOR2;
		public String N_DESCRIPTION;
		public boolean N_HIDDEN;
		
		public T_DRAG_VIEWS(){
		}
		
		public T_DRAG_VIEWS(int buttonId, int order, int color1, int color2, String description){
			N_BUTTON_ID = buttonId;
			N_ORDER = order;
			N_COLOR1 = color1;
			N_COLOR2 = color2;
			N_DESCRIPTION = description;
		}
		
		/**
		 * Creates an entry at a position with no button, using -1 as the id; this equals
		 * android.view.View.NO_ID.
		 */
		public T_DRAG_VIEWS(int order){
			N_BUTTON_ID = -1;        
			N_ORDER = order;
		}
		
		/**
		 * Captures a live DragView's current state so that it can be stored.
		 */
		public T_DRAG_VIEWS(int order, DragView dragView){
			N_BUTTON_ID = dragView.getId();                  
			N_ORDER = order;
			N_COLOR1 = dragView.getColor1();
			N_COLOR2 = dragView.getColor1();
			N_DESCRIPTION = dragView.getDescription();      
			// The user-settings button is always stored as visible, whatever the view reports.
			N_HIDDEN = (N_BUTTON_ID == R.id.btn_user_settings) ? false : dragView.isHidden();
		}
		
	}
	
	public static class T_PHONE_CALLS{
		public String N_ID;
		public String N_PHONE_NUMBER;
		public String N_CLIENT_ID;
		public long N_DATE;
		public boolean N_INCOMING;
		public boolean N_MISSED;
		public boolean N_UPLOAD;
		public boolean N_VIEWED;
	}
	
	public static class E_PHONE_CALLS extends T_PHONE_CALLS{
		public String N_DESCRIPTION;
		public String N_TITLE;
	}
	
	/**
	 * A chat message, sent over the wire as "id|fromId|toId|text|date" with an optional "|base64
	 * body|file name" after it.
	 */
	public static class T_MESSAGE{
		public String N_ID;
		public long N_DATE;
		public String N_FROM_ID;
		public String N_TO_ID;
		public String N_TEXT;
		public String N_ATTACH_NAME;
		public String N_ATTACH_PATH;
		public int N_STATUS;
		
		public T_MESSAGE(){}
		/**
		 * Stamps the message with the current system time.
		 */
		public T_MESSAGE(String id, String fromId, String toId, String text){
			N_FROM_ID    = fromId;
			N_TO_ID      = toId;
			N_TEXT  	 = text;
			N_DATE  	 = System.currentTimeMillis();
			N_ID         = id;
			N_ATTACH_PATH = null;
			N_ATTACH_NAME = null;
			N_STATUS	 = 2;
		}
		/**
		 * Only the path and name of the attachment are kept; pack() reads the file's bytes later.
		 */
		public T_MESSAGE(String id, String fromId, String toId, String text, long date, File attach){
			N_FROM_ID    = fromId;
			N_TO_ID      = toId;
			N_TEXT  	 = text;
			N_DATE  	 = date;
			N_ID         = id;
			if (attach != null){
				N_ATTACH_PATH = attach.getPath();
				N_ATTACH_NAME = attach.getName();
			}
			N_STATUS	 = 2;
		}
		
		// id|fromId|toId|text|date[|base64 attachment|attachment name]
		public static T_MESSAGE unpack(String pack) throws Exception{
			// The limit -1 keeps trailing empty tokens, so a message with empty text still yields
			// its full token count.
			String[] tokens = pack.split("\\|", -1);
			int size = tokens.length;
			// Fewer than five tokens cannot hold an id, a sender, a receiver, text and a date.
			if (size < 5)
				throw new Exception("bad message unpack " + pack);
			
			// An attachment adds two tokens after the date. A last token that parses as a long is
			// taken to be the date, so a packet whose attachment name is all digits is read as
			// having no attachment.
			boolean hasAttach = size >= 7 && !isLong(tokens[size - 1]);
			// For example, "m1|a|b|hi|there|123" has six tokens and no attachment, so the date
			// index is 5. "m1|a|b|hi|123|<base64>|p.jpg" has seven tokens and its last token is
			// not numeric, so the date index is 4.
			int dateIndex = hasAttach ? size - 3 : size - 1;
			String id   = tokens[0];
			String from = tokens[1];
			String to   = tokens[2];
			// Tokens 3 up to the date are joined again with "|", so text that itself contains "|"
			// survives. In the first example above the text becomes "hi|there".
			String text = TextUtils.join("|", Arrays.asList(tokens).subList(3, dateIndex));
			// Global.parseLong converts the date token.
			long date = Global.parseLong(tokens[dateIndex]);
			File msgFile = null;
			if (hasAttach){
				// The base64 body sits just before the file name. Base64 output never contains
				// "|", so the body is always a single token.
				byte[] file = Base64.decode(tokens[size - 2], Base64.DEFAULT);
				msgFile = new File(Global.attachDirectory + tokens[size - 1]);
				try {
					// The file is written only if its canonical path lies inside the attachment
					// directory. A name such as "../x" resolves outside that directory, is
					// rejected and is logged.
					String attachPath = new File(Global.attachDirectory).getCanonicalPath();
					// A trailing separator is added so that a sibling directory whose name starts
					// with the same text, such as "attach2" next to "attach", does not pass the
					// prefix check.
					if (!attachPath.endsWith(File.separator))
						attachPath += File.separator;
					if (!msgFile.getCanonicalPath().startsWith(attachPath))
						throw new Exception("bad attachment name " + msgFile.getPath());
					FileOutputStream fileStream = new FileOutputStream(msgFile);
					fileStream.write(file);
					fileStream.close();
				} catch (Exception e) {
					Global.log(e);
					msgFile = null;
				} 
			}
			return new T_MESSAGE(id, from, to, text, date, msgFile);
		}

		/**
		 * Returns true when the string parses as a long; used to tell a date token from a file
		 * name.
		 */
		private static boolean isLong(String value){
			try {
				Long.parseLong(value);
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		
		/**
		 * Builds the packet that unpack reads. The id, sender and receiver must not contain "|",
		 * because unpack takes them as single tokens.
		 */
		public String pack(){
			StringBuilder pack = new StringBuilder();
			pack.append(N_ID);
			pack.append("|");
			pack.append(N_FROM_ID);
			pack.append("|");
			pack.append(N_TO_ID);
			pack.append("|");
			pack.append(N_TEXT);
			pack.append("|");
			pack.append("");
			pack.append(N_DATE);
			// The attachment is appended only when the file is readable and small enough for its
			// length to fit the int array size used below.
			if (N_ATTACH_PATH != null){
				File file = new File(N_ATTACH_PATH);
				if (file.canRead() && file.length() < Integer.MAX_VALUE){
					try {
						byte[] body ;
						// If the file decodes as an image, it is resized and re-encoded as JPEG at
						// quality 30 to keep the packet small. Otherwise the raw bytes are sent.
						Bitmap bitmap = Global.loadResizedBitmap(N_ATTACH_PATH, 100, 0, true);
						if (bitmap != null){
							ByteArrayOutputStream outStream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outStream);
							body = outStream.toByteArray();
							bitmap.recycle();
							outStream.close();
						}else{
							FileInputStream fileInputStream = new FileInputStream(file);
						    body = new byte[(int) file.length()];
						    fileInputStream.read(body);
						    fileInputStream.close();
						}
						// Base64.DEFAULT breaks long output into lines. The newlines stay inside
						// one "|"-delimited token, so unpack still splits the packet correctly.
						String base64Pack = Base64.encodeToString(body, Base64.DEFAULT);
						// Packing updates N_ATTACH_NAME to the actual file name as a side effect.
						N_ATTACH_NAME = file.getName();
						pack.append("|");
						pack.append(base64Pack);
						pack.append("|");
						pack.append(N_ATTACH_NAME);
					} catch (Exception e) {
						Global.log(e);
					}
				}
			}
			return pack.toString();
		}
	}
	
	/**
	 * A chat contact and the last known position. The no-argument constructor describes the
	 * current user, and the String constructor rebuilds another user from "id|name|group|online".
	 */
	public static class T_MESSAGE_CLIENT{
		public String N_ID;
		public String N_NAME;
		public String N_GROUP;
		public boolean N_NEW_MESSAGE;
		public boolean N_ONLINE;
		public long N_DATE;
		public double N_LAT;
		public double N_LNG;

		/**
		 * Copies the position and time, but not the id, from a coordinates packet.
		 */
		public void setMessageCoords(O_MESSAGE_COORDS mesCoord){
			N_LAT  = mesCoord.N_LAT;
			N_LNG  = mesCoord.N_LNG;
			N_DATE = mesCoord.N_DATE;
		}
		
		/**
		 * Fills the identity from Global's current-user accessors and marks the user as online
		 * with no new messages.
		 */
		public T_MESSAGE_CLIENT(){
			N_ID   	 	   = Global.getUserId();
			N_NAME 	 	   = Global.getUserName();
			N_GROUP        = Global.getUserGroup();
			N_ONLINE 	   = true;
			N_NEW_MESSAGE  = false;
		}
		
		/**
		 * Empty tokens are skipped here as in O_MESSAGE_COORDS, so any missing or empty part makes
		 * the count differ from 4. That case is logged and leaves all fields null or false.
		 */
		public T_MESSAGE_CLIENT(String pack){
			StringTokenizer tokens = new StringTokenizer(pack, "|");
			if (tokens.countTokens() == 4){
				N_ID   	 	   = tokens.nextToken();
				N_NAME 	 	   = tokens.nextToken();
				N_GROUP        = tokens.nextToken();
				// Only the exact token "1" means online.
				N_ONLINE 	   = tokens.nextToken().equals("1");
			}else{
				Global.log(R.string.log_mes_error_bad_pack, false);
			}
		}
		
		/**
		 * The last token is always "1", so a packet built by pack() always reads back as online.
		 */
		public String pack(){
			return  N_ID    + "|" + 
					N_NAME  + "|" + 
					N_GROUP + "|" + 
					"1";
		}
	}
	
	/**
	 * Holds the user's settings. The initial values differ from field to field: several strings
	 * start as "" while others start as null, and some flags start as true. A fresh instance
	 * therefore reflects these values, not plain Java defaults.
	 */
	public static class T_USER_SETTINGS{
		public String N_user_name					= "";
		public String N_user_guid					= "";
		public String N_email_address;
		public String N_text_currency               = "";
		public boolean N_control_balance			= true;
		public String N_business_name;
		public String N_livetime_archive;
		public boolean N_show_number_keyboard_on_scan;
		public boolean N_hierarchy_group_amount;
		public boolean N_print_client_name;
		public boolean N_show_thumbnails;
		public boolean N_manual_barcode;
		public boolean N_comment_nomenclature;
		public String N_allocate_sales_new;
		public String N_control_upload_documents;
		public boolean N_show_offline_users;
		public boolean N_one_reason_return;
		public String N_check_footer;
		public boolean N_disable_change_coord;
		public boolean N_control_of_packaging;
		public boolean N_easy_storecheck;
		public String N_ftp_server_name				= "";
		public int N_connection_type;
		public String N_ftp_server_login			= "";
		public String N_ftp_server_password			= "";
		public String N_sftp_server_name			= "";
		public String N_sftp_server_login			= "";
		public String N_sftp_server_password		= "";
		public String N_ftp_directory               = "";
		public String N_ftp_encoding                = "";
		public String N_sftp_encoding               = "";
		public boolean N_control_discount			= true;
		public boolean N_control_price_change		= true;
		public boolean N_control_of_price;
		public boolean N_task_execution;
		public boolean N_show_sliding_panel;
		public boolean N_data_archiving;
		public boolean N_emergency_backup;
		public boolean N_blocking_priority;
		public boolean N_select_last_order;
		public boolean N_ftp_password_visible;
		public boolean N_sftp_password_visible;
		public boolean N_barcode_title;
		public boolean N_carry_documents;
		public boolean N_control_of_location;
		public boolean N_control_of_store_check;
		public boolean N_control_of_receivables;
		public boolean N_control_check_print;
		public boolean N_disable_new_client;
		public boolean N_disable_edit_client;
		public boolean N_disable_messages;
		public boolean N_disable_ordering_on_the_couch;
		public boolean N_control_of_settings;
		public boolean N_different_types_of_prices_for_rows;
		public boolean N_disable_ordering_without_location;
		public String N_ftp_picture_directory;
		public int N_message_number				    = 0;
		public String N_messages_server_name;
		public int N_messages_server_port;
		public int N_group_color;
		public boolean N_use_vibration			    = true;
		public boolean N_use_sounds				    = true;
		public boolean N_discount_order;
		public String N_minimum_balance;
		public float N_large_font_value;
		public int N_theme_color 				    = -554992;
		public int N_track_interval;
		public float N_geo_more_acc;
		public String N_track_day_of_week;
		public String N_orientation				    = "-1";
		public String N_user_group;
		public String N_user_tel;
		public String N_printer_address;
		public boolean N_storecheck_in_order;
        public boolean N_change_the_document_date;
        public boolean N_last_order;
        public boolean N_quick_search;
        public boolean N_previous_note;
        public boolean N_search_fragments;
        public boolean N_representation;
        public long N_last_time_coords;
        public boolean N_guaranteed_delivery;
        public long N_track_start_time;
        public long N_track_end_time;
        public boolean N_option_sort_hierarchy;
        public boolean N_return_price;

    }
	
	/**
	 * One answer row of a questionnaire, linked to its T_ANSWER_TITLE through N_TITLE_ID.
	 */
	public static class T_ANSWER_TABLE{
		public String N_TITLE_ID;
		public String N_QUESTION_NAME;
		public int N_LINE_NUMBER;
		public String N_VALUE;
	}
	
	public static class T_ANSWER_TITLE{
		public String N_ID;
		public String N_QUESTION_TITLE_ID;
		public String N_CLIENTID;
		public String N_BB_NUMBER;
		public boolean N_UPLOAD;
		public boolean N_APPROVED;
		public long N_DATE;
		public long N_CREATE_DATE;
		public long N_SAVE_DATE;
		public long N_PERIOD;
		public String N_COMMENT;
		public boolean N_REMOVE_MARKER;
		public String N_GEOADDRESS;
		public double N_LAT;
		public double N_LNG;
	}
	
	/**
	 * One question of a questionnaire, giving its order, its allowed values, the value type and a
	 * default.
	 */
	public static class T_QUESTION_TABLE{
		public String N_TITLE_ID;
		public String N_NAME;
		public int N_ORDER;
		public String N_VALUES;
		public int N_VALUE_TYPE;
		public String N_DEFAULT;
	}
	
	public static class T_QUESTION_TITLE{
		public String N_ID;
		public String N_NAME;
		public long N_BEGIN_DATE;
		public long N_END_DATE;
		public int N_BG_COLOR;
		public boolean N_REMOVE_MARKER;
		public boolean N_CUSTOM;
	}

	/**
	 * A generic search-index row that points to an item by id and type. E_UPLOAD builds on it.
	 */
	public static class T_SEARCH {
		public String N_ITEM_ID;
		public String N_TYPE;
		public String N_DESCRIPTION;
	}

	public static class T_STANDART{
		public String N_ID;
		public String N_CLIENTTYPEID;
		public String N_LOGISTICID;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_SKU{
		public String N_ID;
		public String N_NAME;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_STANDART_SKU{
		public String N_STANDART_ID;
		public String N_SKU_ID;
		public int N_SKU;
		public boolean N_REMOVE_MARKER;
	}
	
	public static class T_STANDART_NOMEN{
		public String N_NOMEN_ID;
		public String N_SKU_ID;
	}
	
	public static class O_SKU{
		public int     N_SKU;
		public String  N_ID;
		public String  N_NAME;
	}
	
	public static class T_WAREHOUSE{
		public String  N_ID;
		public String  N_NAME;
		public String  N_ASSORTMENTID;
		public String  N_PRICEID;
		public boolean N_REMOVE_MARKER;

		public T_WAREHOUSE() {
		}
	}

	public static class T_ASSORTMENT {
		public String N_ID;
		public String N_NAME;
		public boolean N_REMOVE_MARKER;

		public T_ASSORTMENT() {
		}
	}
	
	/**
	 * A standard: an SKU requirement with the list of items that count toward it. It is met once
	 * at least N_SKU of those items have a positive quantity.
	 */
	public static class O_STANDART extends O_SKU{
		/**
		 * The list is kept as passed in, so later changes made by the caller are seen by both
		 * checks.
		 */
		private final ArrayList<T_STANDART_NOMEN> nomenArray;
		
		public O_STANDART(O_SKU sku, ArrayList<T_STANDART_NOMEN> nomenArray){
			N_ID   = sku.N_ID;
			N_NAME = sku.N_NAME;
			N_SKU  = sku.N_SKU;
			this.nomenArray = nomenArray;
		}
		
		/**
		 * A linear scan that matches by item id. Each stored N_NOMEN_ID must be non-null, because
		 * equals is called on it.
		 */
		public boolean isNomenInStandart(O_NOMENCLATURE nomenclature){
			for (T_STANDART_NOMEN nomen : nomenArray) {
				if (nomen.N_NOMEN_ID.equals(nomenclature.N_ID))
					return true;
			}
			return false;
		}
		
		/**
		 * Counts the given items that have a quantity above 0 and belong to this standard. It
		 * returns true as soon as the count reaches N_SKU. For example, with N_SKU 2 and
		 * quantities 3, 0 and 1 for items all in the standard, the count goes 1, then unchanged,
		 * then 2, and the result is true.
		 */
		public boolean ifSKUComplected(ArrayList<O_NOMENCLATURE> nomens){
			int selectedNomenCount = 0;
			for (O_NOMENCLATURE nomenclature : nomens) {
				// Items with a zero or negative quantity are skipped and never count toward the
				// standard.
				if (nomenclature.N_NUMBER > 0){
					if(isNomenInStandart(nomenclature)){
						selectedNomenCount ++;
						// The check runs only after a match is counted, so a standard whose N_SKU
						// is 0 or less still needs one matching item with a positive quantity. The
						// same item listed twice is counted twice.
						if (selectedNomenCount >= N_SKU)
							return true;
					}
				}
					
			}
			return false;
		}
	}
}
