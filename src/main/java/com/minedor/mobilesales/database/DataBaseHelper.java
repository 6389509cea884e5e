/*
 * Keeps one SQLite database for the app and runs every read and write against it through a single
 * shared helper obtained with getInstance. On first start the database file is copied from a raw
 * resource. Tables and columns are then created or extended by reflection: each nested class of
 * Tables whose name starts with T_ becomes a table, and each of its N_ fields becomes a column. A
 * few generic helpers build SQL text, run it and map cursor rows back onto objects by matching
 * column names to public fields, using a type code per field. Domain methods on top of these
 * helpers load lists for screens and save documents inside transactions, adjusting stock balances,
 * debts and upload or approval flags as they go. Several view queries depend on temporary tables
 * (T_PRICE_TEMP, T_REMAINS_TEMP, T_DISCOUNT_TEMP), so the matching split method must run before
 * the query that joins them.
 */
package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.minedor.mobilesales.database.Tables.O_CLIENT;
import com.minedor.mobilesales.database.Tables.O_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_CLIENT;
import com.minedor.mobilesales.search.SearchView.O_SEARCH_ITEM;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.HashSet;
import com.minedor.mobilesales.database.Tables.O_ADDRESS;
import com.minedor.mobilesales.database.Tables.O_BASE_INFO_TYPE;
import com.minedor.mobilesales.database.Tables.O_CLIENTTYPE;
import com.minedor.mobilesales.database.Tables.O_LOGISTIC;
import com.minedor.mobilesales.database.Tables.T_ASSORTMENT;
import com.minedor.mobilesales.database.Tables.T_DEBTS;
import com.minedor.mobilesales.database.Tables.T_INVENTORY_TITLE;
import com.minedor.mobilesales.database.Tables.T_MANUAL_PRICE;
import com.minedor.mobilesales.database.Tables.T_NOMENCLATURE;
import com.minedor.mobilesales.database.Tables.T_NOMEN_UNITS;
import com.minedor.mobilesales.database.Tables.T_ORDER_TITLE;
import com.minedor.mobilesales.database.Tables.T_PRICE_NAME;
import com.minedor.mobilesales.database.Tables.T_PURCHASE_TITLE;
import com.minedor.mobilesales.database.Tables.T_RETURN_TITLE;
import com.minedor.mobilesales.database.Tables.T_UNITS;
import com.minedor.mobilesales.logger.Logger;
import com.minedor.mobilesales.logger.Logger.X_LOG;
import java.util.Collection;
import com.minedor.mobilesales.database.Tables.T_ANSWER_TITLE;
import com.minedor.mobilesales.database.Tables.T_CASH_ORDERS;
import com.minedor.mobilesales.database.Tables.T_CASH_WARRANTS;
import com.minedor.mobilesales.database.Tables.T_COORDS;
import com.minedor.mobilesales.database.Tables.T_DRAG_VIEWS;
import com.minedor.mobilesales.database.Tables.T_STORECHECK_TITLE;
import java.text.SimpleDateFormat;
import java.util.UUID;
import java.util.concurrent.Executors;
import android.os.Bundle;
import android.util.Xml;
import com.minedor.launcher.DragView;
import java.io.FileInputStream;
import java.io.StringWriter;
import org.xmlpull.v1.XmlSerializer;
import com.minedor.mobilesales.search.SearchView;
import java.util.Date;
import com.minedor.mobilesales.TrackService;
import com.minedor.mobilesales.database.Tables.*;
import java.util.LinkedHashMap;

/**
 * Holds the one open SQLiteDatabase and every query the app runs against it. Most methods build
 * SQL as plain strings, quoting text values with quotesSQL, and hand the string to
 * execSimpleQuery, execSimpleQueryFast or execCursorQuery. Results are mapped onto table classes
 * by getTable or createFromCursor.
 */
@SuppressLint("Range")
public class DataBaseHelper {
	
	/**
	 * Compared in createTables with the "database_version" preference. A different stored value
	 * makes createTables call updateDataBase to add missing columns, rebuild every index and then
	 * store this number, so raising it forces that upgrade once on each device.
	 */
	public final static int DATA_BASE_VERSION = 189;
	/**
	 * Type codes for table fields, keyed by the simple Java type name in getHashTypes. getTable
	 * and createFromCursor switch on the raw numbers 0 to 6 rather than these names, so the
	 * numbers, getHashTypes and those switches must stay in step.
	 */
	private static final int TYPE_STRING = 0;
	private static final int TYPE_BOOLEAN = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_INT = 3;
	private static final int TYPE_FLOAT = 4;
	private static final int TYPE_DOUBLE = 5;
	private static final int TYPE_BLOB = 6;
	/**
	 * Created lazily by getInstance and set back to null by close, so the next getInstance after a
	 * close opens the file again and reruns createTables.
	 */
	private static DataBaseHelper sInstance;
	/**
	 * Simple names of the five document header classes. tableToXML appends the document's dynamic
	 * field values only when the serialized object's class name is in this list.
	 */
	private final List<String> mDocumentTables = Arrays.asList(new String[]{Tables.T_ORDER_TITLE.class.getSimpleName(),
			Tables.T_RETURN_TITLE.class.getSimpleName(), Tables.T_STORECHECK_TITLE.class.getSimpleName(),
			Tables.T_PURCHASE_TITLE.class.getSimpleName(), Tables.T_INVENTORY_TITLE.class.getSimpleName()});
	/**
	 * The single handle that every query in this class goes through. It is assigned once in the
	 * constructor, and write-ahead logging is enabled on it right after opening.
	 */
	private final SQLiteDatabase mSqLiteDatabase;

	@SuppressLint("UseSparseArrays")
	private DataBaseHelper() {
		File file = null;
		try {
			// The path is a plain string concatenation, so Global.dataBaseDirectory must already
			// end with a path separator. The same concatenation is repeated for the output stream
			// below.
			file = new File(Global.dataBaseDirectory + "database.db");
			// The resource copy runs only when no file exists. An existing database is never
			// replaced, so schema changes reach installed copies only through createTables and
			// updateDataBase.
			if (!file.exists())
				try {
					InputStream myInput = Global.resources.openRawResource(R.raw.database);
					FileOutputStream myOutput = new FileOutputStream(Global.dataBaseDirectory + "database.db");
					byte[] buffer = new byte[1024];
					int length;
					// Copies in 1024-byte chunks until read returns 0 or -1 at the end of the
					// resource stream.
					while ((length = myInput.read(buffer)) > 0)
						myOutput.write(buffer, 0, length);
					myInput.close();
					myOutput.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		} catch (Exception e) {
			Global.log(e);
		}

		// openOrCreateDatabase creates an empty file if nothing usable is there, and createTables
		// then builds the tables from the Tables classes.
		mSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(file.getAbsolutePath(), null);
		optimize();
		createTables(false); // an empty database (R.raw.database) gets its tables from Tables here
	}

	/**
	 * synchronized, so two threads calling it together cannot each build a helper and open the
	 * file twice. Every caller shares the returned instance and its one database handle.
	 */
	public static synchronized DataBaseHelper getInstance() {
		if (sInstance == null)
			sInstance = new DataBaseHelper();
		return sInstance;
	}

	/**
	 * Closes the handle only if it is still open, then drops the singleton. Any later getInstance
	 * builds a fresh helper and reopens the file.
	 */
	public void close() {
		if (mSqLiteDatabase.isOpen())
			mSqLiteDatabase.close();
		sInstance = null;
	}

	/**
	 * Ensures every T_ table exists. With isRenewTable true, it drops and recreates every T_
	 * table, losing its rows, and clears the saved user settings. With false, it returns early
	 * when the marker table T_NOMEN_CLIENT already exists and only rebuilds indexes after a
	 * version change. Otherwise it creates the missing tables and then the indexes.
	 */
	public void createTables(boolean isRenewTable) {
		boolean isUpdateIndex;
		// A device without the preference reads the default 187. That differs from
		// DATA_BASE_VERSION, so updateDataBase runs once there too. The new version is written
		// with apply, so it is saved asynchronously.
		if (Global.preferences.getInt("database_version", 187) != DATA_BASE_VERSION) {
			updateDataBase();
			SharedPreferences.Editor editor = Global.preferences.edit();
			editor.putInt("database_version", DATA_BASE_VERSION);
			editor.apply();
			isUpdateIndex = true;
		} else
			isUpdateIndex = false;

		if (isRenewTable)
			Global.clear_USER_SETTINGS();
		else {
			// count(*) always yields one row, so the cursor is null only on an SQL error. A count
			// above 0 means the T_NOMEN_CLIENT table exists, which is taken as proof that the
			// tables were already created on this database.
			Cursor cursor = execCursorQuery(new StringBuilder("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='T_NOMEN_CLIENT'").toString(), false);
			if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
				cursor.close();
				if (isUpdateIndex)
					createIndex();
				return;
			}
		}

		// Only nested classes of Tables whose simple name starts with "T_" become tables. The O_
		// and other classes are read-only shapes filled from joined queries and get no table of
		// their own.
		for (Class<?> tablesClass : Tables.class.getDeclaredClasses()) {
			String tableName = tablesClass.getSimpleName();
			if (tableName.startsWith("T_")) {
				if (isRenewTable) {
					execSimpleQueryFast(new StringBuilder("DROP TABLE IF EXISTS " + tableName).toString());
					Global.log(R.string.log_db_renew_table, tableName, false);
				}
				// CREATE TABLE IF NOT EXISTS leaves existing tables and their rows alone. Example:
				// a class T_X with String N_ID and int N_NUMBER gives "CREATE TABLE IF NOT EXISTS
				// T_X(N_ID TEXT PRIMARY KEY,N_NUMBER INTEGER)". The PRIMARY KEY on N_ID is what
				// lets INSERT OR REPLACE and INSERT OR IGNORE elsewhere find the existing row.
				StringBuilder stringBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + "(");
				for (Field field : tablesClass.getFields()) {
					String fieldName = field.getName();
					if (fieldName.startsWith("N_")) {
						String typeSQL = convertTypeSQL(field.getType().getSimpleName());
						// convertTypeSQL returns "" for a Java type it does not know. Such a field
						// is logged and left out of the table definition.
						if (Global.isEmpty(typeSQL))
							Global.log("Error, type not convert:" + field.getType().getSimpleName(), false);
						else if (fieldName.equals("N_ID"))
							stringBuilder.append(fieldName).append(" ").append(typeSQL).append(" PRIMARY KEY,");
						else
							stringBuilder.append(fieldName).append(" ").append(typeSQL).append(",");
					}
				}
				// Removes the comma left after the last column before closing the parenthesis.
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				stringBuilder.append(")");
				execSimpleQueryFast(stringBuilder.toString());
			}
		}
		// Runs after all tables exist, because createIndex issues CREATE INDEX on every T_ table.
		createIndex();
	}

	/**
	 * Drops every index whose name starts with "T_", then creates one ascending index for each N_
	 * field of each T_ table whose name ends in "ID" and whose type is not a number stored as
	 * REAL, long, boolean or byte[]. N_ID is skipped because it is already the primary key. New
	 * indexes are named table_field_idx, for example T_ORDER_TABLE_N_TITLEID_idx, so they start
	 * with "T_" and are dropped again on the next rebuild.
	 */
	private void createIndex() {
		String fieldName;
		// Сносим все индексы
		Cursor cursor = execCursorQuery("SELECT name FROM sqlite_master WHERE type == 'index'", false);
		// execCursorQuery returns null when the database has no indexes at all, in which case
		// nothing needs dropping.
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				fieldName = cursor.getString(0);
				// Only indexes made by this method are dropped. SQLite's own automatic indexes for
				// primary keys have names beginning "sqlite_autoindex", so they stay.
				if (fieldName.startsWith("T_"))
					execSimpleQueryFast("DROP INDEX " + fieldName);
				cursor.moveToNext();
			}
			cursor.close();
		}

		// Создаем индексы на все поля заканчивающиеся на ID кроме N_ID
		String typeSQL;
		for (Class<?> tablesClass : Tables.class.getDeclaredClasses()) {
			String tableName = tablesClass.getSimpleName();
			if (tableName.startsWith("T_")) {
				for (Field field : tablesClass.getFields()) {
					fieldName = field.getName();
					if (fieldName.startsWith("N_") && !fieldName.equals("N_ID")) {
						typeSQL = field.getType().getSimpleName();
						// What remains after this filter is mainly String and int fields. Those
						// are the types used for identifier columns such as N_CLIENTID or
						// N_PARENTID.
						if (!typeSQL.equals("float") && !typeSQL.equals("long") && !typeSQL.equals("double") && !typeSQL.equals("boolean") && !typeSQL.equals("byte[]")) {
							if (fieldName.endsWith("ID"))
								execSimpleQueryFast("CREATE INDEX IF NOT EXISTS " + tableName + "_" + fieldName + "_idx ON " + tableName + " (" + fieldName + " ASC)");
						}
					}
				}
			}
		}
	}

	/**
	 * Runs one statement and reports success. With isTransaction it opens and commits a
	 * transaction around just this statement. On failure it rolls back that transaction and logs
	 * the error. If SQLite reports "no such column", it calls updateDataBase so the missing
	 * columns exist for the next attempt. The failed statement itself is not repeated and false is
	 * returned.
	 */
	private boolean execSimpleQuery(String query, boolean isTransaction) {
		try {
			if (isTransaction)
				beginTransaction();
			mSqLiteDatabase.execSQL(query);
			if (isTransaction)
				endTransaction();
			return true;
		} catch (Exception ex) {
			if (isTransaction)
				try {
					// Ends the transaction without marking it successful, so its changes are
					// discarded. When this runs inside an outer transaction, such as those in
					// save_ORDER, Android marks the whole outer transaction as failed and it rolls
					// back at its end as well.
					rollbackTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			Global.log(ex);
			// The message check is a plain substring match on the SQLite error text. A statement
			// naming a column that no Tables field declares will keep failing even after
			// updateDataBase.
			if (ex.getMessage() != null && ex.getMessage().contains("no such column")) {
				updateDataBase();
			}
			return false;
		}
	}

	/**
	 * Same as execSimpleQuery but with no transaction and no result. Errors are logged and
	 * swallowed, so callers cannot tell that a statement failed. Many save paths rely on this for
	 * stock and debt updates.
	 */
	public void execSimpleQueryFast(String query) {
		try {
			mSqLiteDatabase.execSQL(query);
		} catch (Exception ex) {
			Global.log(ex);
			if (ex.getMessage() != null && ex.getMessage().contains("no such column")) {
				updateDataBase();
			}
		}
	}

	/**
	 * Runs a query and returns its cursor, or null when the query fails or returns no rows.
	 * Callers therefore check for null instead of calling getCount, and they own the cursor and
	 * must close it. With isTransaction, a transaction is opened and committed around rawQuery
	 * only.
	 */
	public Cursor execCursorQuery(String query, boolean isTransaction) {
		Cursor cursor;
		try {
			if (isTransaction)
				beginTransaction();
			cursor = mSqLiteDatabase.rawQuery(query, null);
			if (isTransaction)
				endTransaction();
		} catch (Exception ex) {
			Global.log(ex);
			if (ex.getMessage() != null && ex.getMessage().contains("no such column")) {
				updateDataBase();
			}
			return null;
		}
		// getCount makes the cursor run the query, so an empty result is found here, closed and
		// turned into null. To callers, an empty result looks the same as an error.
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	/**
	 * Makes a shallow copy through public non-final fields. The class needs a public no-argument
	 * constructor. Arrays and other objects are shared between the copies, not duplicated. If
	 * reflection fails, the result is null or partly filled, because the exception is only
	 * printed.
	 */
	public Object copyObject(Object object) {
		Class classObject = object.getClass();
		Object newObject = null;
		try {
			newObject = classObject.newInstance();
			for (Field field : classObject.getFields()) {
				if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
				field.setAccessible(true);
				field.set(newObject, field.get(object));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newObject;
	}

	/**
	 * Maps a Java type name to the SQLite column type used by createTables and updateDataBase. int
	 * and long both become INTEGER, float and double both become REAL, and boolean becomes
	 * BOOLEAN, which SQLite stores with numeric affinity as 0 or 1. Any other name is logged and
	 * yields "", which callers treat as "skip this field".
	 */
	private String convertTypeSQL(String typeJavaAndroid) {
		if (typeJavaAndroid.equals("String"))
			return "TEXT";
		if (typeJavaAndroid.equals("int"))
			return "INTEGER";
		if (typeJavaAndroid.equals("boolean"))
			return "BOOLEAN";
		if (typeJavaAndroid.equals("float"))
			return "REAL";
		if (typeJavaAndroid.equals("double"))
			return "REAL";
		if (typeJavaAndroid.equals("long"))
			return "INTEGER";
		if (typeJavaAndroid.equals("byte[]"))
			return "BLOB";
		Global.log("Error: bad type to convert:" + typeJavaAndroid, false);
		return "";
	}

	/**
	 * Same as the three-argument form with no synchronized tables, so the row always goes through
	 * the delete-then-insert-or-ignore path.
	 */
	public boolean insertValues(String table, Map<String, String> map) {
		return insertValues(table, map, null);
	}

	/**
	 * Caches simple class name to nested Tables class. It is filled in one pass over Tables the
	 * first time a name is looked up without a class, and cleared by updateDataBase.
	 */
	private final Map<String, Class<?>> sTablesName = new HashMap<>();
	/**
	 * Caches, per table name, each public field of its class with that field's type code. Both
	 * insert paths and both getTable overloads read it. updateDataBase clears it so new fields are
	 * picked up.
	 */
	private final HashMap<String, HashMap<Field, Integer>> sTableMap = new HashMap<>();

	@SuppressWarnings("UnusedReturnValue")
	public HashMap<Field, Integer> getCacheClassTable(String tableName, Class<?> tableClass) {
		HashMap<Field, Integer> mapTables = sTableMap.get(tableName);
		if (mapTables == null) {
			if (tableClass == null) {
				// A miss triggers a full scan that registers every Tables class at once. A name
				// that is still absent afterwards causes the scan to repeat on the next miss.
				if (sTablesName.get(tableName) == null)
					for (Class<?> tablesClass : Tables.class.getDeclaredClasses())
						sTablesName.put(tablesClass.getSimpleName(), tablesClass);
				tableClass = sTablesName.get(tableName);
			}
			if (tableClass == null)
				return null;
			mapTables = new HashMap<>();
			sTableMap.put(tableName, mapTables);
			for (Field field : tableClass.getFields()) {
				field.setAccessible(true);
				// setAccessible lets the later get and set calls work without repeated access
				// checks. The type code comes from the field's simple type name, for example
				// "String" gives 0 and "float" gives 4.
				mapTables.put(field, getHashTypes().get(field.getType().getSimpleName()));
			}
		}
		return mapTables;
	}

	/**
	 * Stores a nomenclature picture received as a Base64 string. Both files are named <N_ID>.pic:
	 * a 64x64 thumbnail at JPEG quality 50 in the thumbnail directory and the full picture at
	 * quality 100 in the pictures directory. Nothing is written when the id or image is empty or
	 * the bytes do not decode to a bitmap.
	 */
	public void insertNomenclatureImage(Map<String, String> map) {
		String nId = map.get("N_ID");
		String nImage = map.get("N_IMAGE");

		if (!TextUtils.isEmpty(nId) && !TextUtils.isEmpty(nImage)) {
			nId += ".pic";
			String filePath = Global.picturesDirectory + nId;
			String filePathThumb = Global.thumbnailDirectory + nId;
			byte[] decodedBytes = Base64.decode(nImage, 0);
			Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
			if (bitmap != null) {
				try {
					FileOutputStream out = new FileOutputStream(filePathThumb);
					// createScaledBitmap with filter false resizes to exactly 64x64 without
					// smoothing, so a non-square picture is stretched.
					Bitmap.createScaledBitmap(bitmap, 64, 64, false).compress(Bitmap.CompressFormat.JPEG, 50, out);
					out.close();
					out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
				} catch (Exception ex) {
					Global.log(ex);
				}
			}
		}
	}

	/**
	 * Writes a received photo to disk and records where it went. The full image goes to <N_ID>.jpg
	 * at quality 100, and a 256x256 draft at quality 70 goes to the draft directory. Both paths
	 * are put back into the same map as N_PATH and N_DRAFT_PATH, so a later insert of that map
	 * stores the paths. Missing data, id or undecodable bytes leave the map unchanged.
	 */
	public void insertPhotoFile(Map<String, String> map) {
		try {
			String nData = map.get("N_DATA");
			String nID = map.get("N_ID");
			String nComment = map.get("N_COMMENT");
			if (nData != null && nID != null) {
				String filePath = Global.photosDirectory + nID + ".jpg";
				String filePathDraft = Global.draftDirectory + nID + ".jpg";
				byte[] decodedBytes = Base64.decode(nData, 0);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
				if (bitmap != null) {
					if (!TextUtils.isEmpty(nComment))
						bitmap = Global.drawCommentToBitmap(bitmap, nComment);
					FileOutputStream out = new FileOutputStream(filePath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					out = new FileOutputStream(filePathDraft);
					// The draft is scaled from the already-commented bitmap and forced to a
					// 256x256 square.
					bitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
					out.close();
					map.put("N_DRAFT_PATH", filePathDraft);
					map.put("N_PATH", filePath);
				}
			}
		} catch (Exception ex) {
			Global.log(ex);
		}
	}

	/**
	 * Writes one incoming exchange row given as column-to-text values. A table name starting with
	 * "DEL" means delete only; "DEL_T_PRICE" becomes T_PRICE. Outside the first load, a table
	 * listed in synchronizedTables gets INSERT OR REPLACE. Every other table first has its
	 * matching row deleted and then gets INSERT OR IGNORE. During Global.FIRST_LOAD rows are only
	 * inserted with OR IGNORE. It returns false only when the table is unknown.
	 */
	public boolean insertValues(String table, Map<String, String> values, ArrayList<String> synchronizedTables) {
		String sql;
		boolean isDelete = false;
		if (table.startsWith("DEL")) {
			isDelete = true;
			table = table.substring(4);
		}
		String nId = values.get("N_ID");
		Map<String, String> vTextOther = new HashMap<>();
		Map<String, String> vText = new HashMap<>();

		// The class is looked up by name only, so only values whose key matches a public field of
		// that Tables class are used. Other keys in the map, such as N_IMAGE or N_DATA, are
		// ignored here unless the class declares them.
		HashMap<Field, Integer> typeTable = getCacheClassTable(table, null);

		if (typeTable == null) {
			Global.log("Error: Not found a table called:" + table, false);
			return false;
		}
		boolean isClientTable = "T_CLIENT".equals(table);
		for (Field field : typeTable.keySet()) {
			String fieldName = field.getName();
			String value = values.get(fieldName);
			// Empty values are skipped, so those columns are left out. In a replaced row a
			// left-out column ends up NULL, because INSERT OR REPLACE deletes the old row first.
			if (Global.isEmpty(value))
				continue;

			Integer fieldType = typeTable.get(field);
			if (fieldType != null) {
				switch (fieldType) {
					case TYPE_STRING:
						// Strings are quoted with quotesSQL, booleans become 1 when the text is
						// "true" or "1" and 0 otherwise, and numbers go into the SQL as received.
						vText.put(fieldName, quotesSQL(value));
						break;
					case TYPE_BOOLEAN:
						vTextOther.put(fieldName, value.equals("true") || value.equals("1") ? "1" : "0");
						break;
					default:
						vTextOther.put(fieldName, value);
						break;
				}
			}
		}

		// Merges the string columns into the other map so one map holds every column. vText is
		// still kept separately because the delete without N_ID matches on string columns only.
		vTextOther.putAll(vText);

		// A HashMap's keySet and values iterate in the same order while it is not modified, so the
		// two lists line up. Example: {N_ID='a', N_NUMBER=5} gives columns "(N_ID, N_NUMBER)" and
		// values "('a', 5)" after the brackets from toString are swapped for parentheses.
		String columns = vTextOther.keySet().toString().replace('[', '(').replace(']', ')');
		String values2 = vTextOther.values().toString().replace('[', '(').replace(']', ')');

		if (!Global.FIRST_LOAD) {
			if (!isDelete && synchronizedTables != null && synchronizedTables.contains(table)) {
				// Replacement works through the N_ID primary key. An existing row with the same
				// N_ID is removed and the new one inserted in its place.
				sql = new StringBuilder("INSERT OR REPLACE INTO " + table + " " + columns + " VALUES " + values2).toString();
				execSimpleQueryFast(sql);
				return true;
			} else {
				StringBuilder stringBuilder;
				if (nId != null) {
					// For clients, only rows that are unchanged and approved are deleted. A
					// locally edited or not yet confirmed client keeps its row, and the INSERT OR
					// IGNORE below then skips the incoming copy because the N_ID already exists.
					stringBuilder = new StringBuilder("DELETE FROM " + table + " WHERE N_ID=" + quotesSQL(nId));
					if (isClientTable)
						// Не удаляем изменённых и неподтверждённых клиентов
						stringBuilder.append(" AND IFNULL(N_CHANGED,0) = 0 AND IFNULL(N_APPROVED,1) = 1 ");
				} else {
					// Условие удаления строится только по строковым полям
					stringBuilder = new StringBuilder("DELETE FROM " + table + " WHERE ");
					// Without N_ID, the row to delete is matched on every string column joined
					// with AND, ending in " AND 1". With no string columns at all, the condition
					// is just 1 and every row of the table matches.
					for (String fieldName : vText.keySet())
						stringBuilder.append(fieldName).append("=").append(vText.get(fieldName)).append(" AND ");
					stringBuilder.append("1");
					stringBuilder = new StringBuilder(stringBuilder.toString().replace("=null", " IS NULL"));
				}
				execSimpleQueryFast(stringBuilder.toString());
			}
		}


		// A DEL_ row stops after the delete. Otherwise the insert usually succeeds because the old
		// row was just removed, and OR IGNORE keeps a client row that was deliberately not
		// deleted.
		if (!isDelete) {
			sql = new StringBuilder("INSERT OR IGNORE INTO " + table + " " + columns + " VALUES " + values2).toString();
			execSimpleQueryFast(sql);
		}
		return true;
	}


	/**
	 * Thin pass-through to SQLiteDatabase.insert. It returns the new row id, or -1 when the insert
	 * fails.
	 */
	public long insert(String table, ContentValues contentValues) {
		return mSqLiteDatabase.insert(table, null, contentValues);
	}

	/**
	 * Writes an object to the table named after its class with INSERT OR REPLACE and bound
	 * parameters instead of SQL text. Columns are the N_ fields in getFields order, and the same
	 * array is walked again for the placeholders and the bindings, so all three stay aligned.
	 * Example: fields N_ID, N_NUMBER give "INSERT OR REPLACE INTO T_X (N_ID,N_NUMBER) VALUES
	 * (?,?)".
	 */
	public void insertValueNew(Object object) {
		Class classObject = object.getClass();
		String table = classObject.getSimpleName();
		Field[] fields = classObject.getFields();
		HashMap<String, Integer> hashTypes = getHashTypes();
		StringBuilder stringBuilder = new StringBuilder("INSERT OR REPLACE INTO " + table + " (");
		for (Field field : fields){
			String fieldName = field.getName();
			if (fieldName.startsWith("N_"))
				stringBuilder.append(fieldName).append(",");
		}

		String query = stringBuilder.toString();
		query = query.substring(0, query.length() - 1) + ") VALUES (";
		stringBuilder = new StringBuilder(query);
		for (Field field : fields)
			if (field.getName().startsWith("N_"))
				stringBuilder.append("?,");
		query = stringBuilder.toString();
		query = query.substring(0, query.length() - 1) + ")";

		SQLiteStatement statement = mSqLiteDatabase.compileStatement(query);
		int indA = 1;
		for (Field field : fields) {
			if (!field.getName().startsWith("N_")) continue;
			Object value = null;
			try {
				value = field.get(object);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null value, which only String or byte[] fields can hold, is bound as NULL. The
			// index still advances so later parameters keep their positions.
			if (value == null) {
				statement.bindNull(indA);
				indA++;
				continue;
			}
			// Reflection returns primitives boxed, so each cast matches the field type: long to
			// Long, int to Integer, boolean to Boolean. float and double are both bound through
			// Number.doubleValue.
			Integer type = hashTypes.get(field.getType().getSimpleName());
			switch (type) {
				case TYPE_LONG:
					statement.bindLong(indA, (Long) value);
					break;
				case TYPE_STRING:
					statement.bindString(indA, (String) value);
					break;
				case TYPE_INT:
					statement.bindLong(indA, (Integer) value);
					break;
				case TYPE_BOOLEAN:
					statement.bindLong(indA, (Boolean) value ? 1 : 0);
					break;
				case TYPE_DOUBLE:
				case TYPE_FLOAT:
					statement.bindDouble(indA, ((Number) value).doubleValue());
					break;
				case TYPE_BLOB:
					statement.bindBlob(indA, (byte[]) value);
					break;
			}
			indA++;
		}
		statement.executeInsert();
	}

	/**
	 * Writes an object to the table named after its class with a literal INSERT OR REPLACE built
	 * from every N_ field. The field order comes from the cached map's key set and is walked twice
	 * over the same unmodified map, so columns and values line up. It returns false when the
	 * statement fails. Save methods use that result to roll back their transaction.
	 */
	public boolean insertValues(Object object) {
		Class classObject = object.getClass();
		String table = classObject.getSimpleName();
		// Passing the class means the cache can be built even for a class that the name scan would
		// not find. Once cached, the entry is reused for every later object of that table name.
		HashMap<Field, Integer> typeTable = getCacheClassTable(table, classObject);
		String sql;
		String value;
		StringBuilder fields = new StringBuilder("INSERT OR REPLACE INTO " + table + " (");
		for (Field field : typeTable.keySet()) {
			String fieldName = field.getName();
			if (fieldName.startsWith("N_"))
				fields.append(fieldName).append(",");
		}
		String sSQL = fields.toString();
		sSQL = sSQL.substring(0, sSQL.length() - 1) + ") VALUES (";
		fields = new StringBuilder(sSQL);

		for (Field field : typeTable.keySet()) {
			String fieldName = field.getName();
			if (!fieldName.startsWith("N_"))
				continue;
			try {
				// String.valueOf turns the boxed field into SQL text. A null String gives "null",
				// 1.5f gives "1.5" and true gives "true". The cases below then adjust strings,
				// booleans and blobs.
				value = String.valueOf(field.get(object));
			} catch (Exception ex) {
				Log.e("MobileSales", "Field conversion error" + ex);
				continue;
			}
			Integer type = typeTable.get(field);
			if (type != null)
				switch (type) {
					case TYPE_BLOB:
						try {
							byte[] array = (byte[]) field.get(object);
							// Byte arrays become an X'..' hex literal via blobSQL, and a null
							// array becomes the SQL keyword null.
							value = (array != null) ? blobSQL(array) : "null";
						} catch (Exception ex) {
							Log.e("MobileSales", "Field conversion error" + ex);
							continue;
						}
						break;
					case TYPE_STRING:
						// A null String field has become the text "null" above and is turned back
						// into null here. StringBuilder.append then writes the word null, which
						// SQLite reads as NULL. A field whose real value is the four letters
						// "null" is stored as NULL as well, since the two cannot be told apart
						// here.
						if ("null".equals(value))
							value = null;
						else {
							value = quotesSQL(value);
						}
						break;
					case TYPE_BOOLEAN:
						// Booleans are stored as 1 or 0, which is what getTable and
						// createFromCursor expect when they compare the column with 1.
						value = value.equals("true") ? "1" : "0";
						break;
				}
			fields.append(value).append(",");
		}

		sSQL = fields.toString();
		sql = sSQL.substring(0, sSQL.length() - 1) + ")";
		return execSimpleQuery(sql, false);
	}

	/**
	 * Wraps a value as an SQL string literal and doubles any single quote inside: O'Neil becomes
	 * 'O''Neil'. A null value becomes the four-letter text 'null', not SQL NULL. That is why many
	 * queries compare columns with 'null' or use IFNULL(x,'null').
	 */
	public String quotesSQL(String value) {
		if (value != null)
			return "'" + value.replace("'", "''") + "'";
		else
			return "'null'";
	}

	/**
	 * Builds an SQL blob literal with two uppercase hex digits per byte. Formatting a negative
	 * Byte with %X prints its unsigned value, so the bytes {10, -1} give X'0AFF'. Locale.US keeps
	 * the digits plain ASCII.
	 */
	private String blobSQL(byte[] array) {
		StringBuilder builder = new StringBuilder("X'");
		for (byte b : array)
			builder.append(String.format(Locale.US, "%02X", b));
		return builder.append("'").toString();
	}




    /**
     * Empties a table, or trims it when cutClear is set. For the reference tables listed below,
     * cutClear deletes only the rows that no local document refers to and marks the remaining rows
     * with N_REMOVE_MARKER = 1; nomenclature also has its balances zeroed. Any other table is
     * fully deleted, and a name ending in _TEMP is dropped outright. The clear is logged unless
     * the table is T_DRAG_VIEWS, T_SEARCH or a _TEMP table.
     */
    public void clearTable(String name, boolean cutClear) {
        ArrayList<String> names = new ArrayList<String>(); //список таблиц, очистка которых не пишется в лог
        String nameUpper = name.toUpperCase(Locale.getDefault());
        String sqlUpdate1 = null;
        String sqlUpdate2 = null;
        String sqlQuery = null;
        if (cutClear) {
            if (nameUpper.equals("T_CLIENT")) {
                // Clients still used by orders, returns, cash orders or storechecks are kept, and
                // so are clients that are new or changed locally. All other clients are deleted.
                sqlQuery = "DELETE FROM T_CLIENT WHERE N_ID NOT IN (" + "SELECT DISTINCT N_CLIENTID FROM T_ORDER_TITLE " + " UNION " + "SELECT DISTINCT N_CLIENTID FROM T_RETURN_TITLE" + " UNION " + "SELECT DISTINCT N_PARENTID FROM T_CASH_ORDERS" + " UNION " + "SELECT DISTINCT N_CLIENTID FROM T_STORECHECK_TITLE" + ") AND IFNULL(N_NEW,0) = 0 AND IFNULL(N_CHANGED,0) = 0";
                // The mark statements run before the delete (see the end of this method), so every
                // row that survives carries N_REMOVE_MARKER = 1 until an incoming exchange row
                // replaces it.
                sqlUpdate1 = "UPDATE T_CLIENT SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_CONTRACT")) {
                sqlQuery = "DELETE FROM T_CONTRACT WHERE N_ID NOT IN (" + "SELECT DISTINCT N_CONTRACTID FROM T_ORDER_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_CONTRACT SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_NOMENCLATURE")) {
                sqlQuery = "DELETE FROM T_NOMENCLATURE WHERE N_ID NOT IN (" + "SELECT DISTINCT N_NOMENID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_NOMENID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_NOMENID FROM T_STORECHECK_TABLE" + ")";
                sqlUpdate1 = "UPDATE T_NOMENCLATURE SET N_BALANCE = 0";
                sqlUpdate2 = "UPDATE T_NOMENCLATURE SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_UNITS")) {
                sqlQuery = "DELETE FROM T_UNITS WHERE N_ID NOT IN (" + "SELECT DISTINCT N_UNIT_ID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_STORECHECK_TABLE" + ")";
                sqlUpdate1 = "UPDATE T_UNITS SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_NOMEN_UNITS")) {
                sqlQuery = "DELETE FROM T_NOMEN_UNITS WHERE N_UNIT_ID NOT IN (" + "SELECT DISTINCT N_UNIT_ID FROM T_ORDER_TABLE " + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_RETURN_TABLE" + " UNION " + "SELECT DISTINCT N_UNIT_ID FROM T_STORECHECK_TABLE" + ")";
            } else if (nameUpper.equals("T_RETURN_REASON")) {
                sqlQuery = "DELETE FROM T_RETURN_REASON WHERE N_ID NOT IN (" + "SELECT DISTINCT N_REASON_ID FROM T_RETURN_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_RETURN_REASON SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_QUESTION_TITLE")) {
                sqlQuery = "DELETE FROM T_QUESTION_TITLE WHERE N_ID NOT IN (" + "SELECT DISTINCT N_QUESTION_TITLE_ID FROM T_ANSWER_TITLE" + ")";
                sqlUpdate1 = "UPDATE T_QUESTION_TITLE SET N_REMOVE_MARKER = 1";
            } else if (nameUpper.equals("T_QUESTION_TABLE")) {
                sqlQuery = "DELETE FROM T_QUESTION_TABLE WHERE N_TITLE_ID NOT IN (" + "SELECT DISTINCT N_ID FROM T_QUESTION_TITLE" + ")";
            }
        }if (TextUtils.isEmpty(sqlQuery)) {
            // _TEMP tables are dropped rather than emptied. priceSplit and warehouseSplit recreate
            // their tables on every call, and discountSplit creates its table with IF NOT EXISTS.
            if (nameUpper.endsWith("_TEMP")) {
                names.add(name); //Чтоб таблицы с именем _TEMP не попадали в лог
                sqlQuery = "DROP TABLE IF EXISTS " + name;
            } else if (nameUpper.equals("T_DYNAMIC_FIELD")) {
                // The item and value tables of dynamic fields are emptied first, so no values are
                // left pointing at deleted field definitions.
                execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD_ITEMS");
                execSimpleQueryFast("DELETE FROM T_DYNAMIC_FIELD_VALUES");
                sqlQuery = "DELETE FROM " + name;
            } else if (nameUpper.equals("T_NOMEN_SET")) {
                execSimpleQueryFast("DELETE FROM T_NOMEN_SET_ITEMS");
                sqlQuery = "DELETE FROM " + name;
            } else {
                sqlQuery = "DELETE FROM " + name;
            }
        }names.add("T_DRAG_VIEWS");
        // T_DRAG_VIEWS and T_SEARCH are cleared often as part of normal use, so their clears are
        // kept out of the log along with _TEMP tables.
        names.add("T_SEARCH");
        if (!names.contains(name)) Global.log(R.string.log_db_clear_table, name, false);
        // Order matters: the marking updates run first, then the delete runs inside its own
        // transaction through execSimpleQuery.
        if (!Global.isEmpty(sqlUpdate1)) execSimpleQueryFast(sqlUpdate1);
        if (!Global.isEmpty(sqlUpdate2)) execSimpleQueryFast(sqlUpdate2);
        execSimpleQuery(sqlQuery, true);
    }
    /**
     * Lists the simple names of all Tables classes whose name starts with "T_", which is the same
     * set that createTables turns into tables.
     */
    public ArrayList<String> getTables(){
        final ArrayList<String> result = new ArrayList<>();
        for (Class<?> cl : Tables.class.getDeclaredClasses()) {
            if (cl.getSimpleName().startsWith("T_")) result.add(cl.getSimpleName());
        } return result;
    }
    /**
     * Names the data sets accepted from an exchange: each table, its "DEL_" form (which
     * insertValues treats as a delete), and T_NOMENCLATURE_PHOTO.
     */
    public ArrayList<String> getSupportTables() {
        final ArrayList<String> result = new ArrayList<>(getTables());
        for (String table : getTables()) {
            result.add(table);
            result.add("DEL_" + table);
        }
        result.add("T_NOMENCLATURE_PHOTO");
        return result;
    }
    /**
     * Reads "SELECT * FROM <type's name>" with an optional WHERE and ORDER BY, and maps each row
     * onto a new clazz instance by matching column names to that class's fields. Fields without a
     * matching column keep their defaults. It returns an empty list when there are no rows or the
     * query fails, and null only when type is null. The log argument is passed to execCursorQuery
     * as its transaction flag.
     */
    public ArrayList<?> getTable(Class<?> type, Class<?> clazz, String where, String orderBy, boolean log) {
        if (type == null) return null;
        final String tableName = type.getSimpleName();
        final ArrayList<Object> list = new ArrayList<>();
        String sql = "SELECT * FROM " + tableName;
        if (!Global.isEmpty(where)) sql += " WHERE " + where;
        if (!Global.isEmpty(orderBy)) sql += " ORDER BY " + orderBy;
        Cursor cursor = execCursorQuery(sql, log);
        if (cursor == null) return list;
        Field field;
        int cursorColumn;
        // The field map is taken for clazz, not type, so a T_ table can be read into a class of a
        // different shape as long as the column names match its fields.
        HashMap<Field, Integer> map = getCacheClassTable(clazz.getSimpleName(), clazz);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Object object;
            try {
                object = clazz.newInstance();
                for (Field value : map.keySet()) {
                    field = value;
                    cursorColumn = cursor.getColumnIndex(field.getName());
                    if (cursorColumn == -1) continue;
                    switch (map.get(field)) {
                        case 0:
                            field.set(object, cursor.getString(cursorColumn));
                            break;
                        case 1:
                            // Booleans are read as integers, and only the value 1 counts as true.
                            // NULL, 0 and any text read as 0, so they all give false.
                            field.set(object, cursor.getInt(cursorColumn) == 1);
                            break;
                        case 2:
                            field.set(object, cursor.getLong(cursorColumn));
                            break;
                        case 3:
                            field.set(object, cursor.getInt(cursorColumn));
                            break;
                        case 4:
                            field.set(object, cursor.getFloat(cursorColumn));
                            break;
                        case 5:
                            field.set(object, cursor.getDouble(cursorColumn));
                            break;
                        case 6:
                            field.set(object, cursor.getBlob(cursorColumn));
                            break;
                    }
                }
            } catch (Exception e) {
                Global.log(e);
                break;
            }
            list.add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    private HashMap<String, Integer> getHashTypes() {
        HashMap<String, Integer> types = new HashMap<>();
        types.put("String", 0);
        types.put("boolean", 1);
        types.put("long", 2);
        types.put("int", 3);
        types.put("float", 4);
        types.put("double", 5);
        types.put("byte[]", 6);
        return types;
    }
    /**
     * Runs any SQL and fills list with clazz instances whose fields match the result's column
     * names. The list is cleared first. It returns false for null SQL, no rows, a failed query or
     * a reflection error; on a reflection error the rows already added stay in the list. Unlike
     * the other overload, it skips fields with a null type code.
     */
    public boolean getTable(String sql, Class<?> clazz, ArrayList<?> list, boolean log) {
        if (sql == null) return false;
        list.clear();
        Cursor cursor = execCursorQuery(sql, log);
        if (cursor == null) return false;
        Field field;
        int cursorColumn;
        HashMap<Field, Integer> map = getCacheClassTable(clazz.getSimpleName(), clazz);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Object object = null;
            try {
                object = clazz.newInstance();
                for (Field value : map.keySet()) {
                    field = value;
                    cursorColumn = cursor.getColumnIndex(field.getName());
                    if (cursorColumn == -1) continue;
                    Integer type = map.get(field);
                    if (type == null) continue;
                    switch (type) {
                        case 0:
                            field.set(object, cursor.getString(cursorColumn));
                            break;
                        case 1:
                            field.set(object, cursor.getInt(cursorColumn) == 1);
                            break;
                        case 2:
                            field.set(object, cursor.getLong(cursorColumn));
                            break;
                        case 3:
                            field.set(object, cursor.getInt(cursorColumn));
                            break;
                        case 4:
                            field.set(object, cursor.getFloat(cursorColumn));
                            break;
                        case 5:
                            field.set(object, cursor.getDouble(cursorColumn));
                            break;
                        case 6:
                            field.set(object, cursor.getBlob(cursorColumn));
                            break;
                    }
                }
            } catch (Exception e) {
                cursor.close();
                Global.log(e);
                return false;
            }
            //noinspection unchecked
            ((ArrayList<Object>) list).add(object);
            cursor.moveToNext();
        }
        cursor.close();
        return true;
    }

    /**
     * Loads the lines of one document into Global.copyBuffer as O_NOMENCLATURE rows, including
     * unit, quantity and factor. The type codes match the document types used elsewhere: 0 order,
     * 2 return, 3 storecheck, 12 inventory and 13 purchase. For a storecheck the balance is read
     * as the quantity, and for an inventory the counted quantity is. The next
     * get_FAST_VIEW_NOMENCLATURE call uses this buffer and then clears it.
     */
    public void get_NOMENCLATURE_FOR_COPY_BUFFER(int type, String documentId) {
        Global.copyBuffer = new ArrayList<>();
        String sql;
        switch (type) {
            case 0:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_ORDER_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 2:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_RETURN_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 3:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_BALANCE AS N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_STORECHECK_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 13:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_PURCHASE_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            case 12:
                sql = "SELECT n.*, t.N_UNIT_ID, t.N_FACT_NUMBER AS N_NUMBER, t.N_FACTOR, u.N_NAME AS N_UNIT_NAME " +
                        "FROM T_NOMENCLATURE AS n " +
                        "INNER JOIN T_INVENTORY_TABLE AS t " +
                        "ON t.N_NOMENID = n.N_ID AND t.N_TITLEID = " + quotesSQL(documentId) + " " +
                        "LEFT JOIN T_UNITS AS u " +
                        "ON u.N_ID = t.N_UNIT_ID";
                break;
            default:
                // An unknown type leaves sql null, so getTable returns at once and the buffer
                // stays an empty list. Because it is not null, the next fast view still takes the
                // buffer path and shows nothing.
                sql = null;
                break;
        }
        getTable(sql, O_NOMENCLATURE.class, Global.copyBuffer, false);
    }
    /**
     * Reorders items so that each group is followed by its children, depth first. The list must
     * contain at least one root item, meaning one whose N_PARENTID is null or the text "null".
     * Without a root, a toast is shown and the order is left as it was. Only items reachable from
     * a root through groups are kept in the rebuilt list.
     */
    public void sort_HIERARCHY(ArrayList<O_NOMENCLATURE> list) {
        if (list == null || list.isEmpty()) return;
        boolean parentId = false;
        for (O_NOMENCLATURE o : list) {
            if (o.N_PARENTID == null || "null".equals(o.N_PARENTID)) {
                parentId = true;
                // Turns the text "null" into a real null, because sortRecursion looks for roots by
                // comparing with null.
                o.N_PARENTID = null;
            }
        } if (!parentId) {
            Global.showToast(R.string.sort_error);
            return;
        }
        LinkedHashSet<O_NOMENCLATURE> ll = new LinkedHashSet<>();
        sortRecursion(list, ll, null);
        if (ll.size() > 0) {
            list.clear();
            list.addAll(ll);
        }
    }
    /**
     * Adds every item whose parent is parentId, in list order, and recurses into each group
     * straight after adding it. Example: roots A (a group) and B, where A1 is a child of A, in the
     * input order [A1, B, A]. The result is [B, A, A1]. The LinkedHashSet keeps insertion order
     * and ignores an item that is reached twice.
     */
    private void sortRecursion(ArrayList<O_NOMENCLATURE> list, LinkedHashSet<O_NOMENCLATURE> result, String parentId) {
        for (O_NOMENCLATURE o : list) {
            if (o.N_PARENTID == parentId || (o.N_PARENTID != null && o.N_PARENTID.equals(parentId))) {
                result.add(o);
                if (o.N_ISGROUP) sortRecursion(list, result, o.N_ID);
            }
        }
    }
    /**
     * Fills the map's client list. Type 0 returns every client with summed debt, overdue debt and
     * all-time order count and sum. Any other value is a day of the week: it returns clients with
     * coordinates whose visit slice for that day is not "000", plus clients that have an order
     * today, sorted by that slice.
     */
    public void get_CLIENTS_FOR_MAP(int type, ArrayList<O_CLIENT> clients) {
        clients.clear();
        String sql;
        if (type == 0) { //Все клиенты
            sql = "SELECT DISTINCT c.N_PARENTID, c.N_NAME, o.N_ORDER_COUNT, o.N_ORDER_SUM, d.N_SUM, d.N_SUM_OVERDUE " +
                    "FROM T_CLIENT AS c  LEFT JOIN (" +
                    "SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID" +
                    ") AS d  ON d.N_PARENTID = c.N_PARENTID " +
                    "LEFT JOIN (" +
                    "SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE GROUP BY N_PARENTID" +
                    ") AS o ON c.N_PARENTID = o.N_PARENTID " +
                    "ORDER BY c.N_NAME";
        } else {
            // N_DAYS_OF_WEEK holds three characters per day, so a day's slice starts at 3*day-2.
            // Day 1 reads characters 1 to 3 and day 3 reads characters 7 to 9.
            final int start = type * 3 - 2;
            sql = "SELECT DISTINCT c.N_PARENTID, c.N_NAME, c.N_LAT, c.N_LNG FROM T_CLIENT AS c " + "WHERE " + "(substr(N_DAYS_OF_WEEK, " + start + ",3) <> '000')" + " OR " + "(" + "c.N_PARENTID IN " + "(" + "SELECT DISTINCT N_PARENTID FROM T_ORDER_TITLE " + "WHERE N_DATE >= " + Global.beginOfDay(Calendar.getInstance().getTimeInMillis()) + " AND N_DATE <= " + Global.endOfDay(Calendar.getInstance().getTimeInMillis()) + ")" + ") ORDER BY substr(N_DAYS_OF_WEEK, " + start + ",3)";
        }getTable(sql, O_CLIENT.class, clients, false);
    }

    /**
     * Loads one address row by N_ID. A missing row gives an empty T_CLIENT with default fields,
     * not null. A null id is searched as the text "null".
     */
    public T_CLIENT get_CLIENT_FOR_ID(String nCLIENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_ID = '" + String.valueOf(nCLIENTID).replace("'", "''") + "' LIMIT 1";
        Class<T_CLIENT> clazz = T_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();
        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (T_CLIENT) list.get(0);
        return new T_CLIENT();
    }


    /**
     * Setting N_CHANGED and clearing N_APPROVED queues the client for upload (get_CLIENT_UPDATES)
     * and counts it in getClientBallon.
     */
    public void set_T_CLIENT_DAYS_OF_WEEK(String nCLIENTID, String nDAYSOFWEEK) {
        execSimpleQueryFast("UPDATE T_CLIENT SET N_CHANGED = 1, N_APPROVED = 0, N_DAYS_OF_WEEK = " + quotesSQL(nDAYSOFWEEK) + " WHERE N_ID = " + quotesSQL(nCLIENTID));
    }

    public ArrayList<T_CLIENT> get_T_CLIENT_FOR_PARENT_ID(String parentCLIENTID) {
        String arg = quotesSQL(parentCLIENTID);
        // The empty order string is skipped by getTable, so rows come back in table order.
        return (ArrayList<T_CLIENT>) getTable(T_CLIENT.class, T_CLIENT.class, "N_PARENTID = " + arg, "", false);
    }


    /**
     * Builds search items for clients. The aliases must match O_SEARCH_ITEM's field names exactly,
     * including N_DISCRIPTION, or the values stay unset. Day 0 lists every client not marked for
     * removal. Other days keep only clients whose three-character visit slice for that day is not
     * "000".
     */
    public ArrayList<O_SEARCH_ITEM> get_ADDRESSES_SEARCH_FOR_DAY_OF_WEEK(int day) {
        String sql;
        if (day == 0) sql = "SELECT N_PARENTID AS N_ID, 'T_CLIENT'AS N_TABLE_NAME, N_NAME, IFNULL(N_ADDRESS,'') AS N_DISCRIPTION FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 ORDER BY N_NAME";
        else {
            final int start = day * 3 - 2;
            sql = "SELECT N_PARENTID AS N_ID, 'T_CLIENT'AS N_TABLE_NAME, N_NAME, IFNULL(N_ADDRESS,'') AS N_DISCRIPTION FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND (substr(N_DAYS_OF_WEEK, " + start + ",3) <> '000') ORDER BY N_NAME";
        }
        ArrayList<O_SEARCH_ITEM> list = new ArrayList<>();
        getTable(sql, O_SEARCH_ITEM.class, list, false);
        return list;
    }

    /**
     * Same lookup as get_CLIENT_FOR_ID but by N_PARENTID. It returns the first address of that
     * client, or an empty T_CLIENT when there is none.
     */
    public T_CLIENT get_CLIENT_FOR_PARENT_ID(String PARENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_PARENTID = '" + String.valueOf(PARENTID).replace("'", "''") + "' LIMIT 1";
        Class<T_CLIENT> clazz = T_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();
        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (T_CLIENT) list.get(0);
        return new T_CLIENT();
    }

    /**
     * Same lookup by N_ID, mapped onto O_CLIENT. Unlike the T_CLIENT lookups, it returns null when
     * no row is found.
     */
    public O_CLIENT get_OCLIENT_FOR_ID(String CLIENTID) {
        String ss = "SELECT * FROM T_CLIENT WHERE N_ID = '" + String.valueOf(CLIENTID).replace("'", "''") + "' LIMIT 1";

        Class<O_CLIENT> clazz = O_CLIENT.class;
        ArrayList<Object> list = new ArrayList<>();

        getTable(ss, clazz, list, false);
        if (list.size() > 0) return (O_CLIENT) list.get(0);
        return null;
    }

    /**
     * Returns the first price for this item in the given price list, or 0 when the list has no
     * price for it.
     */
    public float get_PRICE_FOR_PRICENAME(String nNOMENID, String priceID) {

        String SQL = "SELECT N_PRICE FROM T_PRICE WHERE N_PRICEID = " + quotesSQL(priceID) + " AND N_NOMENID = " + quotesSQL(nNOMENID);

        float price = 0;
        Cursor cursor = execCursorQuery(SQL, false);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                price = cursor.getFloat(0);
            }
            cursor.close();
        }
        return price;
    }

    public GregorianCalendar get_TRACK_START_TIME(long date) {
        GregorianCalendar result = null;
        // MIN over no rows still returns one row holding NULL, and getLong reads that as 0. So 0
        // means "no points that day" and the result is null.
        Cursor cursor = execCursorQuery("SELECT MIN(N_DATE) FROM T_COORDS WHERE N_DATE BETWEEN " + Global.beginOfDay(date) + " AND " + Global.endOfDay(date), false);
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) != 0) {
            result = new GregorianCalendar();
            result.setTimeInMillis(cursor.getLong(0));
        }
        if (cursor != null) cursor.close();
        return result;
    }

    public GregorianCalendar get_TRACK_END_TIME(long date) {
        GregorianCalendar result = null;

        Cursor cursor = execCursorQuery("SELECT MAX(N_DATE) FROM T_COORDS WHERE N_DATE BETWEEN " + Global.beginOfDay(date) + " AND " + Global.endOfDay(date), false);
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) != 0) {
            result = new GregorianCalendar();
            result.setTimeInMillis(cursor.getLong(0));
        }
        if (cursor != null) cursor.close();
        return result;
    }

    /**
     * True unless at least one address of the client has N_NEW equal to 0 or NULL, since getInt
     * reads NULL as 0. A client with no addresses at all counts as new.
     */
    public boolean isClientNew(String parentId) {
        final String sql = "SELECT N_NEW FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(parentId);
        Cursor cursor = execCursorQuery(sql, false);
        boolean isNew = true;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int inew = cursor.getInt(0);
                if (inew == 0) {
                    isNew = false;
                    break;
                }cursor.moveToNext();
            } cursor.close();
        } return isNew;
    }



    /**
     * True only for an address that was created locally and has not been approved yet.
     */
    public boolean isAssressNew(String assressId) {
        boolean res = false;
        Cursor c = execCursorQuery("SELECT N_ID FROM T_CLIENT WHERE N_NEW = 1 AND N_APPROVED = 0 AND N_ID = " + quotesSQL(assressId), false);
        if (c != null) {
            res = c.moveToFirst();
            c.close();
        }
        return res;
    }

    public void deleteNomenclature(String nomId) {
        execSimpleQueryFast("DELETE FROM T_NOMENCLATURE WHERE N_ID = " + quotesSQL(nomId));
        execSimpleQueryFast("DELETE FROM T_APPROVED_NOMENCLATURE WHERE N_ID = " + quotesSQL(nomId));
    }

    /**
     * Removes a client and everything tied to it. clientId is the parent id shared by its
     * addresses. Cash orders and debts go first, by parent. Then each address has its orders
     * removed through delete_ORDER, which returns carried stock and debts, followed by its
     * storechecks, tasks, task executions, allowed prices and phone calls. The address rows and
     * contracts are deleted last, because the loop reads the address list from T_CLIENT.
     */
    public void deleteClient(String clientId) {
        Tables.T_ORDER_TITLE o;
        execSimpleQuery("DELETE FROM T_CASH_ORDERS WHERE N_PARENTID = " + quotesSQL(clientId), false);
        execSimpleQuery("DELETE FROM T_DEBTS WHERE N_PARENTID = " + quotesSQL(clientId), false);

        Cursor c1 = execCursorQuery("SELECT N_ID FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(clientId), false);
        if (c1 != null) {
            for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
                String adressId = c1.getString(0);
                Cursor c2 = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                if (c2 != null) {
                    for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
                        o = new Tables.T_ORDER_TITLE();
                        o.N_ID = c2.getString(0);
                        delete_ORDER(o);
                    }
                    c2.close();
                }
                execSimpleQuery("DELETE FROM T_STORECHECK_TABLE WHERE N_TITLEID IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId) + ")", false);
                execSimpleQuery("DELETE FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_TASK WHERE N_CLIENTID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_TASK_EXECUTION WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_ALLOWED_PRICE WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
                execSimpleQuery("DELETE FROM T_PHONE_CALLS WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
            }
            c1.close();
        }
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_PARENTID = " + quotesSQL(clientId), false);
        execSimpleQuery("DELETE FROM T_CONTRACT WHERE N_PARENTID = " + quotesSQL(clientId), false);
    }

    /**
     * Marks the address for removal instead of deleting it, and queues it as changed and
     * unapproved so the mark is uploaded.
     */
    public void markRemoveAddress(String adressId) {
        execSimpleQueryFast("UPDATE T_CLIENT SET N_REMOVE_MARKER = 1, N_CHANGED = 1, N_APPROVED = 0 WHERE N_ID = " + quotesSQL(adressId));
    }
    
    /**
     * Deletes one address and its dependent data by address id. Orders go through delete_ORDER, so
     * their carried stock and debts are returned. The id is also taken out of T_APPROVED_CLIENTS
     * so a pending acknowledgement does not refer to the removed row.
     */
    public void deleteAddress(String adressId) {
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_ID = " + quotesSQL(adressId), false);

        Cursor c2 = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        if (c2 != null) {
            for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
                Tables.T_ORDER_TITLE o = new Tables.T_ORDER_TITLE();
                o.N_ID = c2.getString(0);
                delete_ORDER(o);
            }
            c2.close();
        }

        execSimpleQuery("DELETE FROM T_STORECHECK_TABLE WHERE N_TITLEID IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId) + ")", false);
        execSimpleQuery("DELETE FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_TASK WHERE N_CLIENTID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_TASK_EXECUTION WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_ALLOWED_PRICE WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);
        execSimpleQuery("DELETE FROM T_PHONE_CALLS WHERE N_CLIENT_ID = " + quotesSQL(adressId), false);

        execSimpleQuery("DELETE FROM T_APPROVED_CLIENTS WHERE N_ID = " + quotesSQL(adressId), false);
    }

    public void deleteAddressOnly(String adressId) {
        execSimpleQuery("DELETE FROM T_CLIENT WHERE N_ID = " + quotesSQL(adressId), false);
    }

    public ArrayList<Tables.T_CLIENT> get_T_CLIENT_FOR_DAY_OF_WEEK(int day_of_week) {
        ArrayList<Tables.T_CLIENT> O_CLIENT = new ArrayList<Tables.T_CLIENT>();
        // Returns full client rows whose visit slice for the day is not "000", sorted by that
        // slice and then by name.
        getTable("SELECT * FROM T_CLIENT " +
                        " WHERE (substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000') " +
                        "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3), N_NAME",
                Tables.T_CLIENT.class, O_CLIENT, false);
        return O_CLIENT;
    }
    public ArrayList<Tables.T_CLIENT> get_ALL_T_CLIENT() {
        ArrayList<Tables.T_CLIENT> O_CLIENT = new ArrayList<Tables.T_CLIENT>();
        getTable("SELECT * FROM T_CLIENT " +
                        "ORDER BY N_NAME",
                Tables.T_CLIENT.class, O_CLIENT, false);
        return O_CLIENT;
    }
    /**
     * Fills the route list of clients, one per N_PARENTID, with debts, cash, order totals,
     * external item counts and a coordinates flag. A non-zero day limits cash and order totals to
     * the given date and keeps clients planned for that day or having an order on it. Day 0 lists
     * every client with all-time totals. Clients marked for removal are left out.
     */
    public void get_CLIENTS_FOR_DAY_OF_WEEK(int day_of_week, ArrayList<Tables.O_CLIENT> O_CLIENTTEMP, long date,  String filter_mas) {
        O_CLIENTTEMP.clear();
        String query;
        String str_query = "";
        // The filter is a text of client ids. A client is kept when its N_ID occurs anywhere
        // inside that text, for example "id1;id7" keeps the clients with N_ID id1 and id7.
        if(!Global.isEmpty(filter_mas))
            str_query  = quotesSQL(filter_mas) + " LIKE '%'||c.N_ID||'%' AND ";

        if (day_of_week != 0) {
            String s_date_from = String.valueOf(Global.beginOfDay(date));
            String s_date_to = String.valueOf(Global.endOfDay(date));
            String s_date_from_Int = String.valueOf(Global.beginOfDay(date));
            String s_date_to_Int = String.valueOf(Global.endOfDay(date));
            String s_date_from_Month = String.valueOf(Global.getBeginOfMonth());

            // In the WHERE clause AND binds tighter than OR, so "has an order on that date" admits
            // a client on its own. The N_REMOVE_MARKER check in the loop below still drops marked
            // clients from that path.
            query = "SELECT DISTINCT e.N_EXTERNAL, c.N_REMOVE_MARKER, c.N_PARENTID, c.N_MAX_DEBT," +
                    " c.N_GROUP_NAME, c.N_NAME, c.N_EVEN_WEEK," +
                    " d.N_SUM, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM, o1.N_MOUNTH_ORDERS," +
                    " ch.N_CASH_SUM, o.N_SHIPPED_COUNT, ch.N_CASH_COUNT, CASE WHEN coords.N_LAT = 0 THEN 0 ELSE 1 END AS N_HAS_COORDS," +
                    " d.N_SUM_OVERDUE" +
                    " FROM T_CLIENT AS c" +
                    " LEFT JOIN (SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID) AS d" +
                    " ON d.N_PARENTID = c.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID, MIN(IFNULL(N_LAT,0)) AS N_LAT FROM T_CLIENT GROUP BY N_PARENTID) AS coords" +
                    " ON coords.N_PARENTID = c.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_CASH_COUNT, SUM(N_SUM) AS N_CASH_SUM" +
                    " FROM T_CASH_ORDERS " +
                    " WHERE N_DATE >= " + s_date_from + " AND N_DATE <= " + s_date_to +
                    " GROUP BY N_PARENTID) AS ch" +
                    " ON c.N_PARENTID = ch.N_PARENTID" +

                    " LEFT JOIN (SELECT COUNT(e.N_ID) AS N_EXTERNAL, MIN(e.N_BEGIN_DATE) AS N_BEGIN_DATE, MAX(e.N_END_DATE) AS N_END_DATE, c.N_PARENTID" +
                    " FROM T_CLIENT AS c " +
                    " INNER JOIN T_EXTERNAL AS e " +
                    " ON e.N_CLIENT_ID = c.N_ID" +
                    " GROUP BY c.N_PARENTID) AS e" +
                    " ON e.N_PARENTID = c.N_PARENTID AND (" + date + " BETWEEN e.N_BEGIN_DATE AND e.N_END_DATE OR IFNULL(e.N_BEGIN_DATE,0) = 0)" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM, SUM(N_SHIPPED) AS N_SHIPPED_COUNT" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + s_date_from_Int + " AND N_DATE <= " + s_date_to_Int +
                    " GROUP BY N_PARENTID) AS o " +
                    " ON c.N_PARENTID = o.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_MOUNTH_ORDERS" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + s_date_from_Month +
                    " GROUP BY N_PARENTID) AS o1" +
                    " ON c.N_PARENTID = o1.N_PARENTID" +
                    " WHERE IFNULL(c.N_REMOVE_MARKER,0) = 0 AND " + str_query + " (substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000') " +
                    "OR (c.N_PARENTID IN (SELECT DISTINCT N_PARENTID FROM T_ORDER_TITLE WHERE N_DATE >= " + Global.beginOfDay(date) + " AND N_DATE <= " + Global.endOfDay(date) + ")) " +
                    "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3), c.N_NAME COLLATE NOCASE";
        } else
            query = "SELECT DISTINCT e.N_EXTERNAL, c.N_REMOVE_MARKER, c.N_PARENTID, c.N_MAX_DEBT," +
                    " c.N_GROUP_NAME, c.N_NAME, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM, o1.N_MOUNTH_ORDERS," +
                    " ch.N_CASH_SUM, o.N_SHIPPED_COUNT, ch.N_CASH_COUNT, d.N_SUM, d.N_SUM_OVERDUE," +
                    " CASE WHEN coords.N_LAT = 0 THEN 0 ELSE 1 END AS N_HAS_COORDS" +
                    " FROM T_CLIENT AS c " +
                    " LEFT JOIN (SELECT N_PARENTID, MIN(IFNULL(N_LAT,0)) AS N_LAT FROM T_CLIENT GROUP BY N_PARENTID) AS coords" +
                    " ON coords.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID, SUM(N_SUM) AS N_SUM, SUM(N_SUM_OVERDUE) AS N_SUM_OVERDUE FROM T_DEBTS GROUP BY N_PARENTID) AS d " +
                    " ON d.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT COUNT(e.N_ID) AS N_EXTERNAL, c.N_PARENTID" +
                    " FROM T_CLIENT AS c " +
                    " INNER JOIN T_EXTERNAL AS e " +
                    " ON e.N_CLIENT_ID = c.N_ID" +
                    " GROUP BY c.N_PARENTID) AS e" +
                    " ON e.N_PARENTID = c.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_CASH_COUNT, SUM(N_SUM) AS N_CASH_SUM" +
                    " FROM T_CASH_ORDERS " +
                    " GROUP BY N_PARENTID) AS ch " +
                    " ON c.N_PARENTID = ch.N_PARENTID" +

                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM, SUM(N_SHIPPED) AS N_SHIPPED_COUNT" +
                    " FROM T_ORDER_TITLE " +
                    " GROUP BY N_PARENTID) AS o" +
                    " ON c.N_PARENTID = o.N_PARENTID" +
                    " LEFT JOIN (SELECT N_PARENTID , COUNT(N_ID) AS N_MOUNTH_ORDERS" +
                    " FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >= " + Global.getBeginOfMonth() +
                    " GROUP BY N_PARENTID) AS o1" +
                    " ON c.N_PARENTID = o1.N_PARENTID" +
                    " WHERE " + str_query + " 1  AND IFNULL(c.N_REMOVE_MARKER,0) = 0" +
                    " ORDER BY c.N_NAME COLLATE NOCASE";


        Cursor c = execCursorQuery(query, false);
        HashSet<String> uniqueParentsIds = new HashSet<>();
        if (c != null) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // One row per address comes back, so rows are reduced to one per N_PARENTID: the
                // first row seen wins. Rows with a null N_PARENTID are all kept, and rows marked
                // for removal are skipped.
                Tables.O_CLIENT cl = new Tables.O_CLIENT(c);
                // Пропускаем помеченных на удаление и повторы по N_PARENTID
                if(!cl.N_REMOVE_MARKER && (cl.N_PARENTID == null || !uniqueParentsIds.contains(cl.N_PARENTID))) {
                    O_CLIENTTEMP.add(cl);
                    uniqueParentsIds.add(cl.N_PARENTID);
                }
            }
            c.close();
        }
    }

    /**
     * Lists debts of the client with a positive sum as basis choices, using the basis id or, when
     * it is missing, the document number. A synthetic "without basis" entry with id "ALL" is put
     * first, which save_CASH_ORDER treats as the basis-less debt record.
     */
    public void get_DEBTS_FOR_SPINNER(ArrayList<Tables.O_DEBTS_SPINNER> O_DEBTS_SPINNER, String number) {
        O_DEBTS_SPINNER.clear();
        getTable("SELECT IFNULL(N_BASE_ID, N_NUMBER) AS N_ID, IFNULL(N_BASE_ID, N_NUMBER) AS N_BASE_ID, N_TYPE  || ' ' || " +
                        "N_NUMBER AS N_NAME FROM T_DEBTS WHERE N_PARENTID = " + quotesSQL(number) + " AND IFNULL(N_BASE_ID,N_NUMBER) <> 'ALL' AND N_TYPE <> 'ALL' AND N_SUM > 0",
                Tables.O_DEBTS_SPINNER.class, O_DEBTS_SPINNER, false);
        Tables.O_DEBTS_SPINNER sp = new Tables.O_DEBTS_SPINNER();
        sp.N_ID = "ALL";
        sp.N_BASE_ID = "ALL";
        sp.N_NAME = Global.getResourceString(R.string.text_without_basis);
        O_DEBTS_SPINNER.add(0, sp);
    }

    /**
     * Warrant version of the basis list: only debts with a negative sum, with the same "ALL" entry
     * inserted first.
     */
    public void get_DEBTS_FOR_SPINNER_WARRANT(ArrayList<Tables.O_DEBTS_SPINNER> O_DEBTS_SPINNER, String number) {
        O_DEBTS_SPINNER.clear();
        getTable("SELECT N_NUMBER AS N_ID, IFNULL(N_BASE_ID, N_NUMBER), N_TYPE  || ' ' || N_NUMBER AS N_NAME FROM T_DEBTS WHERE N_PARENTID = " +
                        quotesSQL(number) + " AND IFNULL(N_BASE_ID,N_NUMBER) <> 'ALL' AND N_TYPE <> 'ALL' AND  N_SUM < 0",
                Tables.O_DEBTS_SPINNER.class, O_DEBTS_SPINNER, false);
        Tables.O_DEBTS_SPINNER sp = new Tables.O_DEBTS_SPINNER();
        sp.N_ID = "ALL";
        sp.N_NAME = Global.getResourceString(R.string.text_without_basis);
        O_DEBTS_SPINNER.add(0, sp);
    }

    /**
     * Lists return reasons not marked for removal.
     */
    public void get_RETURN_REASON(ArrayList<Tables.T_RETURN_REASON> List) {
        List.clear();
        getTable("SELECT * FROM T_RETURN_REASON WHERE IFNULL(N_REMOVE_MARKER,0) = 0",
                Tables.T_RETURN_REASON.class, List, false);
    }

    /**
     * Lists the addresses of one client with order count and sum. A non-zero day keeps addresses
     * planned for that day or having an order today and counts only today's orders. Day 0 keeps
     * all addresses and counts all orders.
     */
    public void get_ADDRESSES(int day_of_week, String parentId, ArrayList<Tables.O_ADDRESS> O_ADDRESS) {
        String query;
        O_ADDRESS.clear();

        if (day_of_week != 0) {
            String s_date_from = String.valueOf(Global.beginOfDay(Calendar.getInstance().getTimeInMillis()));
            String s_date_to = String.valueOf(Global.endOfDay(Calendar.getInstance().getTimeInMillis()));
            String s_par_id = quotesSQL(parentId);
            query = "SELECT DISTINCT c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM FROM T_CLIENT AS c " +
                    "LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, " +
                    "SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE " +
                    " WHERE N_DATE >=" + s_date_from + " AND N_DATE <=" + s_date_to +
                    " GROUP BY N_CLIENTID) AS o ON c.N_ID = o.N_CLIENTID " +
                    "WHERE c.N_PARENTID = " + s_par_id + " AND (substr(c.N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3) <> '000' OR " +
                    "c.N_ID IN (SELECT DISTINCT N_CLIENTID FROM T_ORDER_TITLE WHERE N_DATE >="
                    + Global.beginOfDay(Calendar.getInstance().getTimeInMillis()) + " AND N_DATE <=" + Global.endOfDay(Calendar.getInstance().getTimeInMillis()) + ")) " +
                    "ORDER BY substr(N_DAYS_OF_WEEK, " + String.valueOf(day_of_week * 3 - 2) + ",3)";
        } else {
            query = "SELECT DISTINCT c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM " +
                    "FROM T_CLIENT AS c LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, " +
                    "SUM(N_SUM) AS N_ORDER_SUM FROM T_ORDER_TITLE GROUP BY N_CLIENTID) AS o " +
                    "ON c.N_ID = o.N_CLIENTID WHERE N_PARENTID = " + quotesSQL(parentId) + " ORDER BY N_NAME";
        }

        getTable(query, Tables.O_ADDRESS.class, O_ADDRESS, false);
    }


	/**
	 * Lists addresses of one client not marked for removal, with order totals and the number of
	 * external items. The day number is echoed back as N_DAY_OF_WEEK_NUMBER. Day 0 counts
	 * everything. Other days count only today's orders and only external items active on
	 * filter_date or undated, and keep addresses planned for the day or having an order on
	 * filter_date.
	 */
	public void get_ALL_ADDRESSES(int day_of_week, ArrayList<O_ADDRESS> result, String parentId, long filter_date)
	{
		result.clear();
	    String query;
	    if (day_of_week == 0)
	    {
	    	query = "SELECT DISTINCT " +  day_of_week +" AS N_DAY_OF_WEEK_NUMBER," +
	    			" c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM," +
	    			" IFNULL(e.N_EXTERNAL,0) AS N_EXTERNAL" +
	    			" FROM T_CLIENT AS c" +
	    			" LEFT JOIN (SELECT COUNT(N_ID) AS N_EXTERNAL, N_CLIENT_ID FROM T_EXTERNAL" +
					" GROUP BY N_CLIENT_ID) AS e ON e.N_CLIENT_ID = c.N_ID" +
					" LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM FROM T_ORDER_TITLE" +
	    			" GROUP BY N_CLIENTID) AS o ON c.N_ID = o.N_CLIENTID" +
					" WHERE IFNULL(c.N_REMOVE_MARKER,0) = 0 AND c.N_PARENTID = " + quotesSQL(parentId) +
					" ORDER BY N_NAME";
	    }
	    else
	    {	    	
	    	long from = Global.beginOfDay(Calendar.getInstance().getTimeInMillis());
	    	long to = Global.endOfDay(Calendar.getInstance().getTimeInMillis());
	    	query = "SELECT DISTINCT " +  day_of_week +" AS N_DAY_OF_WEEK_NUMBER," +
	    			" c.*, o.N_ORDER_COUNT, o.N_ORDER_SUM, o.N_DISCOUNT_SUM," +
	    			" IFNULL(e.N_EXTERNAL,0) AS N_EXTERNAL" +
	    			" FROM T_CLIENT AS c" +
	    			" LEFT JOIN (SELECT COUNT(N_ID) AS N_EXTERNAL, N_CLIENT_ID FROM T_EXTERNAL" +
					" WHERE "+ filter_date +" BETWEEN N_BEGIN_DATE AND N_END_DATE OR IFNULL(N_BEGIN_DATE,0) = 0" +
					" GROUP BY N_CLIENT_ID) AS e ON e.N_CLIENT_ID = c.N_ID" +
					" LEFT JOIN (SELECT DISTINCT N_CLIENTID, COUNT(N_ID) AS N_ORDER_COUNT, SUM(N_SUM) AS N_ORDER_SUM, SUM(N_DISCOUNT_SUM) AS N_DISCOUNT_SUM  FROM T_ORDER_TITLE " +
					" WHERE N_DATE >=" + from + " AND N_DATE <=" + to +
					" GROUP BY N_CLIENTID) AS o ON c.N_ID = o.N_CLIENTID" +
					" WHERE IFNULL(c.N_REMOVE_MARKER,0) = 0 AND c.N_PARENTID = " + quotesSQL(parentId) +
	    	        " AND (substr(c.N_DAYS_OF_WEEK, " + (3 * (day_of_week) - 2) + ",3) <> '000'" +
	    	        " OR c.N_ID IN (SELECT DISTINCT N_CLIENTID FROM T_ORDER_TITLE WHERE N_DATE >=" + Global.beginOfDay(filter_date) +" AND N_DATE <=" + Global.endOfDay(filter_date) + ")" +	    	        
	    	        ") ORDER BY substr(N_DAYS_OF_WEEK, " + (3 * (day_of_week) - 2) + ",3)";
	    }
	    
	    // Rows are built with the O_ADDRESS(Cursor) constructor, not by reflection, so that class
	    // decides which columns it reads.
	    Cursor cursor = execCursorQuery(query,false); 
		
	    if(cursor != null)
		{
			cursor.moveToFirst();		
	        while( ! cursor.isAfterLast() )
	        {
	        	result.add(new O_ADDRESS(cursor));
	        	cursor.moveToNext();
	        }
	        cursor.close();
		}
	}	
	
	/**
	 * Despite the argument's name, it matches T_CLIENT.N_ID. It returns getTable's result, which
	 * is false when no row matches.
	 */
	public boolean get_ADRESSES(String parentId, ArrayList<O_ADDRESS> result)
	{
		result.clear();
		
		return getTable("SELECT DISTINCT * FROM T_CLIENT " +
								  " WHERE N_ID = " + quotesSQL(parentId) +
				  				  " ORDER BY N_NAME", O_ADDRESS.class,result,false);
	}
	
	
	/**
	 * Copies the logger's current entries into the given list after clearing it.
	 */
	public void get_LOGS(ArrayList<X_LOG> logs)
	{
		logs.clear();
		
		logs.addAll(Logger.getInstance().getLogs());
	}
	
	/**
	 * Returns the address only when exactly one row matches, otherwise null.
	 */
	public O_ADDRESS get_ADRESSES(String parentId)
	{
		ArrayList<O_ADDRESS> adresses = new ArrayList<O_ADDRESS>();
		
		get_ADRESSES(parentId, adresses);
		
		if (adresses.size() == 1)
			return adresses.get(0);
		else
			return null;
	}
	
	public void get_DEBTS_OVERDUE(String parent_id, ArrayList<T_DEBTS> result)
	{
		result.clear();
		
		String p = quotesSQL(parent_id);

		// SQLite identifiers are case-insensitive, so n_SUM_OVERDUE refers to the same column as
		// N_SUM_OVERDUE.
		ArrayList<?> d = getTable(T_DEBTS.class, T_DEBTS.class,"N_PARENTID = " + p + " AND n_SUM_OVERDUE > 0", null, false);
		
		if(d!=null)
			result.addAll((Collection<? extends T_DEBTS>) d);
	}

	/**
	 * Lists price lists with a real id and name, sorted by name, and moves the one saved as
	 * "default_price_id" to the front. The loop breaks right after moving the item, so the list is
	 * not iterated again after it was changed.
	 */
	public void get_PRICE_NAME(ArrayList<T_PRICE_NAME> result)
	{
		result.clear();
		
		getTable("SELECT * FROM T_PRICE_NAME WHERE N_ID IS NOT null AND N_NAME <> 'null' ORDER BY N_NAME", T_PRICE_NAME.class,result,false);
		
		String default_price_id = Global.preferences.getString("default_price_id", null);
		if (default_price_id != null)
		{
			for (T_PRICE_NAME item : result)
			{
				if (item.N_ID != null && TextUtils.equals(item.N_ID, default_price_id))
				{
					result.remove(item);
					result.add(0, item);
					break;
				}
			}
		}
	}

	/**
	 * Same as get_PRICE_NAME, but it leaves out price lists marked for removal and those listed in
	 * T_PRICE_LIMIT for this client.
	 */
	public void get_PRICE_NAME_WITH_LIMIT(ArrayList<T_PRICE_NAME> result,String ID)
	{
		result.clear();
		getTable("SELECT * FROM T_PRICE_NAME WHERE IFNULL(N_REMOVE_MARKER,0) = 0  AND" +
				" N_ID NOT IN (SELECT N_PRICE_ID FROM T_PRICE_LIMIT WHERE " +
				"N_CLIENT_ID = "+quotesSQL(ID)+")" +
				" AND N_ID IS NOT null AND N_NAME <> 'null' ORDER BY N_NAME" , T_PRICE_NAME.class,result,false);

		String default_price_id = Global.preferences.getString("default_price_id", null);
		if (default_price_id != null)
		{
			for (T_PRICE_NAME item : result)
			{
				if (item.N_ID != null && TextUtils.equals(item.N_ID, default_price_id))
				{
					result.remove(item);
					result.add(0, item);
					break;
				}
			}
		}
	}

	/**
	 * Keeps only price lists allowed for the client in T_ALLOWED_PRICE. When nomenId is given,
	 * they must also be allowed for that item. The default price list is still moved to the front.
	 */
	public void get_ALLOWED_PRICE_NAME(ArrayList<T_PRICE_NAME> result,String ID, String nomenId)
	{
		result.clear();
		getTable("SELECT * FROM T_PRICE_NAME WHERE IFNULL(N_REMOVE_MARKER,0) = 0  AND" +
				" N_ID IN (SELECT N_PRICE_ID FROM T_ALLOWED_PRICE WHERE " +
				"N_CLIENT_ID = "+quotesSQL(ID)+(Global.isEmpty(nomenId) ? "" : " AND N_NOMENID = "+ quotesSQL(nomenId))+")" +
				" AND N_ID IS NOT null AND N_NAME <> 'null' ORDER BY N_NAME" , T_PRICE_NAME.class,result,false);

		String default_price_id = Global.preferences.getString("default_price_id", null);
		if (default_price_id != null)
		{
			for (T_PRICE_NAME item : result)
			{
				if (item.N_ID != null && TextUtils.equals(item.N_ID, default_price_id))
				{
					result.remove(item);
					result.add(0, item);
					break;
				}
			}
		}
	}
	
	public ArrayList<T_MANUAL_PRICE> get_MANUAL_PRICE_LIST(String clientId)
	{
		return (ArrayList<T_MANUAL_PRICE>) getTable(T_MANUAL_PRICE.class, T_MANUAL_PRICE.class, "N_CLIENT_ID = " + quotesSQL(clientId),null, false);
	}
	
	/**
	 * Returns the price list name, or the text_empty resource string when the id is empty or not
	 * found.
	 */
	public String get_PRICE_NAME_FOR_ID(String id)
	{
		String price_name = Global.getResourceString(R.string.text_empty);
		if (!Global.isEmpty(id))
		{
			Cursor cursor = execCursorQuery("SELECT N_NAME FROM T_PRICE_NAME WHERE N_ID = " + quotesSQL(id), false);
	
			if(cursor != null)
			{
				if (cursor.moveToFirst())
		        	price_name = cursor.getString(0);
		        cursor.close();
			}
		}
		
        return price_name;
	}

	/**
	 * Builds the logistic choices from the distinct N_LOGISTICID values of clients. The value
	 * becomes the name, and its position 0, 1, 2 and so on becomes the id. With no values, two
	 * fixed entries from resources are used, each with the same text as id and name.
	 */
	public void get_LOGISTIC(ArrayList<O_LOGISTIC> logisics)
	{
		logisics.clear();

		Cursor cursor = execCursorQuery("SELECT DISTINCT N_LOGISTICID FROM T_CLIENT " +
								"WHERE N_LOGISTICID IS NOT null AND N_LOGISTICID <> 'null' " + 
								"ORDER BY N_LOGISTICID", false); 
		
		if(cursor != null)
		{
			cursor.moveToFirst();	
			int j = 0;
	        while( ! cursor.isAfterLast() )
	        {
	        	O_LOGISTIC l = new O_LOGISTIC();
	        	
        		l.N_NAME = cursor.getString(0);
    			l.N_ID = String.valueOf(j);
        	  	
	        	logisics.add(l); 
	        	cursor.moveToNext();
	        	j++;
	        }
	        cursor.close();
		}
		
		if (logisics.isEmpty())
		{
			O_LOGISTIC l = new O_LOGISTIC();
			l.N_NAME = l.N_ID = Global.context.getString(R.string.name_retail);
        	logisics.add(l);
			O_LOGISTIC k = new O_LOGISTIC();
			k.N_NAME = k.N_ID = Global.context.getString(R.string.name_wholesale);
        	logisics.add(k);
		}
	}

	
	/**
	 * Same as get_LOGISTIC for client types, but blank values are skipped and j only counts the
	 * kept ones, so the ids stay 0, 1, 2 without gaps.
	 */
	public void get_CLIENTTYPE(ArrayList<O_CLIENTTYPE> clienttypes)
	{
		clienttypes.clear();
		int j = 0;
		
		Cursor cursor = execCursorQuery("SELECT DISTINCT N_CLIENTTYPEID FROM T_CLIENT  " +
								"WHERE N_CLIENTTYPEID IS NOT null AND N_CLIENTTYPEID <> 'null' " +
								"ORDER BY N_CLIENTTYPEID", false); 
		
		if(cursor != null)
		{
			cursor.moveToFirst();			
	        while( ! cursor.isAfterLast() )
	        {
	        	if(!Global.isEmpty(cursor.getString(0)))
	        	{
		        	O_CLIENTTYPE t = new O_CLIENTTYPE();
		        	
		    		t.N_NAME = cursor.getString(0);
		        	t.N_ID = String.valueOf(j);
		        	
		        	clienttypes.add(t); 
		        	j++;
	        	}
	        		
	        	cursor.moveToNext();
	        }
	        cursor.close();
		}
		
		if (clienttypes.isEmpty())
		{
			O_CLIENTTYPE t = new O_CLIENTTYPE();
			t.N_NAME = t.N_ID = Global.context.getString(R.string.name_store);
    		clienttypes.add(t);
			O_CLIENTTYPE t2 = new O_CLIENTTYPE();
			t2.N_NAME = t2.N_ID = Global.context.getString(R.string.name_kiosk);
    		clienttypes.add(t2);
		}
	}

	
	
	/**
	 * Lists assortments not marked for removal, by name. Returns false when there are none.
	 */
	public boolean get_ASSORTMENT(ArrayList<T_ASSORTMENT> result)
	{
		result.clear();
		
		return getTable("SELECT * FROM T_ASSORTMENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 ORDER BY N_NAME " , T_ASSORTMENT.class,result,false);
	}
	
	public ArrayList<O_BASE_INFO_TYPE> get_ASSORTMENT_BASE_TYPE()
	{
		ArrayList<O_BASE_INFO_TYPE> result = new ArrayList<>();

		getTable("SELECT * FROM T_ASSORTMENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 ORDER BY N_NAME " , O_BASE_INFO_TYPE.class,result,false);

		return result;
	}

	/**
	 * Returns the units that this item has in nomen_units, minus the unit whose name equals
	 * exception_unit. Example: all units {pcs, box, kg}, item units {pcs, box} and exception "pcs"
	 * give [box]. A null nomen_units removes every unit.
	 */
	public ArrayList<T_UNITS> get_UNITS_FILTERED(ArrayList<T_NOMEN_UNITS> nomen_units, String exception_unit)
	{
		ArrayList<T_UNITS> all_units = new ArrayList<>();
		get_UNITS(all_units);
		
		ArrayList<T_UNITS> units_remove = new ArrayList<>();
		for (T_UNITS unit : all_units)
		{
			if (!unitsContained(nomen_units, unit.N_ID) || TextUtils.equals(unit.N_NAME,exception_unit))
			{
				units_remove.add(unit);
			}
		}
		
		all_units.removeAll(units_remove);
		
		return all_units;
	}
	
	private boolean unitsContained(ArrayList<T_NOMEN_UNITS> units, String id)
	{
		if (units == null)
			return false;
		
		for (T_NOMEN_UNITS unit : units)
		{
			if (unit != null && TextUtils.equals(id, unit.N_UNIT_ID))
				return true;
		}
		return false;
	}
	
	public void get_UNITS(ArrayList<T_UNITS> result)
	{
		result.clear();
		
		getTable("SELECT * FROM T_UNITS ORDER BY N_NAME", T_UNITS.class,result,false);
	}
	
	/**
	 * Lists nomenclature groups with their sort order in N_INT, followed by an entry with a null
	 * id and empty name that stands for "no group".
	 */
	public ArrayList<O_BASE_INFO_TYPE> get_NOMEN_GROUPS_ADD()
	{
		ArrayList<O_BASE_INFO_TYPE> result = new ArrayList<O_BASE_INFO_TYPE>();

		getTable("SELECT N_ID, N_NAME, N_SORTORDER AS N_INT FROM T_NOMENCLATURE " +
							"WHERE IFNULL(N_ISGROUP,0) = 1 AND IFNULL(N_REMOVE_MARKER,0) = 0",
							O_BASE_INFO_TYPE.class,result,false);

		result.add(new O_BASE_INFO_TYPE(null, ""));
		
		return result;
	}
	
	/**
	 * Adds every price list not marked for removal, with this item's price in N_FLOAT. A price
	 * list without a price for the item gives NULL, which reads as 0. An empty entry with a null
	 * id is appended at the end. The list is not cleared first.
	 */
	public void fill_NOMEN_PRICE_ADD(T_NOMENCLATURE nomen, ArrayList<O_BASE_INFO_TYPE> result)
	{
		getTable("SELECT  name.N_ID AS N_ID, " +
									" name.N_NAME AS N_NAME," +
									" price.N_PRICE AS N_FLOAT" +
								" FROM T_PRICE_NAME AS name" +
								" LEFT JOIN T_PRICE AS price " +
								" ON name.N_ID = price.N_PRICEID" +
															" AND price.N_NOMENID = " + quotesSQL(nomen.N_ID) +
								" WHERE IFNULL(N_REMOVE_MARKER,0) = 0" +
								" ORDER BY name.N_NAME" ,
								O_BASE_INFO_TYPE.class,result,false);

		result.add(new O_BASE_INFO_TYPE(null, ""));
	}
	

	public ArrayList<O_BASE_INFO_TYPE> get_ASSORTMENT_ADD()
	{
		ArrayList<O_BASE_INFO_TYPE> result = new ArrayList<O_BASE_INFO_TYPE>();

		getTable("SELECT N_ID, N_NAME FROM T_ASSORTMENT " +
							"WHERE IFNULL(N_REMOVE_MARKER,0) = 0",
							O_BASE_INFO_TYPE.class,result,false);

		result.add(new O_BASE_INFO_TYPE(null, ""));

		return result;
	}

	public void get_NOMEN_UNITS(String nomenId, ArrayList<T_NOMEN_UNITS> result)
	{
		result.clear();

		getTable("SELECT * FROM T_NOMEN_UNITS " +
				"WHERE N_NOMEN_ID = " + quotesSQL(nomenId),
				T_NOMEN_UNITS.class,result,false);
	}
	
	/**
	 * Selects orders to upload, oldest first. With "guaranteed_delivery" on, which is the default,
	 * an order stays selected until the server has acknowledged it (N_APPROVED = 1). With it off,
	 * an order is selected only until it has been sent (N_UPLOAD = 1). The same rule is used by
	 * every *_FOR_UPLOAD method below.
	 */
	public void get_ORDER_TITLE_FOR_UPLOAD(ArrayList<T_ORDER_TITLE> result)
	{
		result.clear();
		
		String part;
		if (!Global.preferences.getBoolean("guaranteed_delivery", true))
		{
			part = "N_UPLOAD = 0";
		}
		else
		{
			part = "N_APPROVED = 0 OR N_UPLOAD = 0";
		}
		

		ArrayList<?> t = getTable(T_ORDER_TITLE.class,T_ORDER_TITLE.class, part, "N_DATE", false);
		if (t != null)
			result.addAll((Collection<? extends T_ORDER_TITLE>) t);
	}

	public void get_PURCHASE_TITLE_FOR_UPLOAD(ArrayList<T_PURCHASE_TITLE> result)
	{
		result.clear();

		String part;
		if (!Global.preferences.getBoolean("guaranteed_delivery", true))
		{
			part = "N_UPLOAD = 0";
		}
		else
		{
			part = "N_APPROVED = 0 OR N_UPLOAD = 0";
		}

		ArrayList<?> t = getTable(T_PURCHASE_TITLE.class,T_PURCHASE_TITLE.class, part, "N_DATE", false);
		if (t != null)
			result.addAll((Collection<? extends T_PURCHASE_TITLE>) t);
	}

	public void get_RETURN_TITLE_FOR_UPLOAD(ArrayList<T_RETURN_TITLE> result)
	{
		result.clear();

		String part;
		if (!Global.preferences.getBoolean("guaranteed_delivery", true))
		{
			part = "N_UPLOAD = 0";
		}
		else
		{
			part = "N_APPROVED = 0 OR N_UPLOAD = 0";
		}

		ArrayList<?> t = getTable(T_RETURN_TITLE.class,T_RETURN_TITLE.class, part, "N_DATE", false);
		if (t != null)
			result.addAll((Collection<? extends T_RETURN_TITLE>) t);
	}

	public void get_INVENTORY_TITLE_FOR_UPLOAD(ArrayList<T_INVENTORY_TITLE> result)
	{
		result.clear();

		String part;
		if (!Global.preferences.getBoolean("guaranteed_delivery", true))
		{
			part = "N_UPLOAD = 0";
		}
		else
		{
			part = "N_APPROVED = 0 OR N_UPLOAD = 0";
		}

		ArrayList<?> t = getTable(T_INVENTORY_TITLE.class,T_INVENTORY_TITLE.class, part, "N_DATE", false);
		if (t != null)
			result.addAll((Collection<? extends T_INVENTORY_TITLE>) t);
	}


    
    /**
     * Builds the default launcher buttons, all coloured with the current theme colour and
     * captioned from resources. The first constructor argument is the value that getDragViews and
     * viewPresent compare as N_BUTTON_ID, so those numbers must not change once buttons have been
     * saved.
     */
    private ArrayList<T_DRAG_VIEWS> getStandartDragView(){
        ArrayList<T_DRAG_VIEWS> arrayList = new ArrayList<>();
        int N_THEME_COLOR = Global.getThemeColor();
        arrayList.add(new T_DRAG_VIEWS(257, 0, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_route)));
        arrayList.add(new T_DRAG_VIEWS(258, 1, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_orders)));
        arrayList.add(new T_DRAG_VIEWS(259, 2, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_price)));
        arrayList.add(new T_DRAG_VIEWS(260, 3, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_debts)));
        arrayList.add(new T_DRAG_VIEWS(261, 4, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_cash_order)));
        arrayList.add(new T_DRAG_VIEWS(262, 5, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_balance)));
        arrayList.add(new T_DRAG_VIEWS(263, 6, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_storecheck)));
        arrayList.add(new T_DRAG_VIEWS(264, 7, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_return)));
        arrayList.add(new T_DRAG_VIEWS(265, 8, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_sales)));

        arrayList.add(new T_DRAG_VIEWS(272, 9, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_calc)));
        arrayList.add(new T_DRAG_VIEWS(273, 10, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_map)));
        arrayList.add(new T_DRAG_VIEWS(274, 11, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_exchange)));
        arrayList.add(new T_DRAG_VIEWS(275, 12, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_settings)));
        arrayList.add(new T_DRAG_VIEWS(276, 13, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_journal)));
        arrayList.add(new T_DRAG_VIEWS(277, 14, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_messages)));
        arrayList.add(new T_DRAG_VIEWS(278, 15, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_dynamic)));
        arrayList.add(new T_DRAG_VIEWS(279, 16, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_search)));
        arrayList.add(new T_DRAG_VIEWS(280, 17, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_photos)));
        arrayList.add(new T_DRAG_VIEWS(281, 18, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_archive)));
        arrayList.add(new T_DRAG_VIEWS(288, 18, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_reports)));
        arrayList.add(new T_DRAG_VIEWS(289, 19, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_admob)));

        arrayList.add(new T_DRAG_VIEWS(290, 20, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_questionnaire)));
        arrayList.add(new T_DRAG_VIEWS(291, 21, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_task)));

        arrayList.add(new T_DRAG_VIEWS(292, 22, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_support)));
        arrayList.add(new T_DRAG_VIEWS(293, 23, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_inventary)));
        arrayList.add(new T_DRAG_VIEWS(294, 24, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_nomenclature)));
        arrayList.add(new T_DRAG_VIEWS(295, 25, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.button_purchase)));
        arrayList.add(new T_DRAG_VIEWS(296, 26, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.cash_warrants_short)));

        arrayList.add(new T_DRAG_VIEWS(297, 27, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.phone_call)));
        arrayList.add(new T_DRAG_VIEWS(298, 28, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.text_upload)));
        arrayList.add(new T_DRAG_VIEWS(299, 29, N_THEME_COLOR, N_THEME_COLOR, Global.getResourceString(R.string.returnable)));
        return arrayList;
    }
    /**
     * Returns the saved launcher buttons (N_BUTTON_ID not -1) ordered by N_ORDER. If none are
     * saved, the defaults are saved and returned. If the saved count differs from the default
     * count, each missing default is appended and saved. An equal count is taken to mean nothing
     * is missing.
     */
    public ArrayList<T_DRAG_VIEWS> getDragViews(){
        ArrayList<T_DRAG_VIEWS> thisRadViews = (ArrayList<T_DRAG_VIEWS>) getTable(T_DRAG_VIEWS.class, T_DRAG_VIEWS.class,
                "N_BUTTON_ID <> -1", "N_ORDER", false);
        ArrayList<T_DRAG_VIEWS> standart = getStandartDragView();
        int cl_standart_size = standart.size();
        if (thisRadViews == null) {
            thisRadViews = new ArrayList<>();
        }
        if (thisRadViews.size() == 0) {
            thisRadViews.addAll(standart);
            for (T_DRAG_VIEWS o : thisRadViews) {
                insertValues(o);
            }
        } else if (thisRadViews.size() != cl_standart_size) {
            for (T_DRAG_VIEWS view : standart) {
                if (!viewPresent(view.N_BUTTON_ID, thisRadViews)) {
                    thisRadViews.add(view);
                    insertValues(view);
                }
            }
        }

        // When ads are disabled, button 289 (captioned by R.string.button_admob) is removed from
        // the returned list only. Its saved row stays in the database.
        if (Global.disableAd) {
            for (T_DRAG_VIEWS o : thisRadViews) {
                if (o.N_BUTTON_ID == 289) {
                    thisRadViews.remove(o);
                    break;
                }
            }
        }

        // the settings button can never be hidden
        for (T_DRAG_VIEWS o : thisRadViews) {
            if (o.N_BUTTON_ID == 275) {
                o.N_HIDDEN = false;
                break;
            }
        }
        return thisRadViews;
    }
    private boolean viewPresent(int N_BUTTON_ID, ArrayList<T_DRAG_VIEWS> views) {
        for (T_DRAG_VIEWS view : views)
            if (view.N_BUTTON_ID == N_BUTTON_ID)
                return true;
        return false;
    }

    /**
     * Marks every row of every T_ table that has an N_APPROVED field as approved. Where the class
     * also has them, it resets N_NEW and N_CHANGED to 0 and sets N_UPLOAD to 1. getField throws
     * when a field is missing, which is how each table's columns are probed. All updates run in
     * one transaction.
     */
    public void setAllApproved() {
        ArrayList<String> updates = new ArrayList<>();
        Class<?> [] aClasses = Tables.class.getDeclaredClasses();
        for (Class<?> cl : aClasses) {
            String N_NAME = cl.getSimpleName();
            if (N_NAME.startsWith("T_")) {
                try {
                    cl.getField("N_APPROVED");
                } catch (Exception ignored) {continue;}

                StringBuilder update = new StringBuilder();
                update.append("UPDATE "); update.append(N_NAME); update.append(" SET N_APPROVED = 1");
                try {
                    cl.getField("N_NEW");
                    update.append(", N_NEW = 0");
                } catch (Exception ignored) {}
                try {
                    cl.getField("N_CHANGED");
                    update.append(", N_CHANGED = 0");
                } catch (Exception ignored) {}
                try {
                    cl.getField("N_UPLOAD");
                    update.append(", N_UPLOAD = 1");
                } catch (Exception ignored) {}
                updates.add(update.toString());
            }
        }
        DataBaseHelper.getInstance().beginTransaction();
        for (String sql : updates)
            execSimpleQueryFast(sql);
        DataBaseHelper.getInstance().endTransaction();
    }
    /**
     * The server's acknowledgements are first loaded into T_APPROVED_CASH_ORDERS as ids with the
     * back-office number N_BB_NUMBER. Every local cash order with a matching id becomes uploaded
     * and approved and takes that number. The acknowledgement table is then cleared so the same
     * ids are not applied again. The other update_*_APPROVED methods follow the same pattern.
     */
    public void update_CASH_ORDER_APPROVED() {
        execSimpleQuery("UPDATE T_CASH_ORDERS SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_CASH_ORDERS  WHERE T_APPROVED_CASH_ORDERS.N_ID = T_CASH_ORDERS.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CASH_ORDERS WHERE T_APPROVED_CASH_ORDERS.N_ID = T_CASH_ORDERS.N_ID)", true);
        clearTable("T_APPROVED_CASH_ORDERS", false);
    }
    public void update_CASH_WARRANT_APPROVED() {
        execSimpleQuery("UPDATE T_CASH_WARRANTS SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_CASH_WARRANTS  WHERE T_APPROVED_CASH_WARRANTS.N_ID = T_CASH_WARRANTS.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CASH_WARRANTS WHERE T_APPROVED_CASH_WARRANTS.N_ID = T_CASH_WARRANTS.N_ID)", true);
        clearTable("T_APPROVED_CASH_WARRANTS", false);
    }
    public void update_ORDER_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_ORDER_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_ORDERS  WHERE T_APPROVED_ORDERS.N_ID = T_ORDER_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_ORDERS WHERE T_APPROVED_ORDERS.N_ID = T_ORDER_TITLE.N_ID)", true);
        clearTable("T_APPROVED_ORDERS", false);
    }
    public void update_PURCHASE_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_PURCHASE_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_PURCHASES  WHERE T_APPROVED_PURCHASES.N_ID = T_PURCHASE_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_PURCHASES WHERE T_APPROVED_PURCHASES.N_ID = T_PURCHASE_TITLE.N_ID)", true);
        clearTable("T_APPROVED_PURCHASES", false);
    }
    public void update_RETURN_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_RETURN_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_RETURNS  WHERE T_APPROVED_RETURNS.N_ID = T_RETURN_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_RETURNS WHERE T_APPROVED_RETURNS.N_ID = T_RETURN_TITLE.N_ID)", true);
        clearTable("T_APPROVED_RETURNS", false);
    }
    public void update_INVENTORY_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_INVENTORY_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_INVENTORY  WHERE T_APPROVED_INVENTORY.N_ID = T_INVENTORY_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_INVENTORY WHERE T_APPROVED_INVENTORY.N_ID = T_INVENTORY_TITLE.N_ID)", true);
        clearTable("T_APPROVED_INVENTORY", false);
    }
    public void update_ANSWER_TITLE_APPROVED() {
        execSimpleQuery("UPDATE T_ANSWER_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_ANSWERS  WHERE T_APPROVED_ANSWERS.N_ID = T_ANSWER_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_ANSWERS WHERE T_APPROVED_ANSWERS.N_ID = T_ANSWER_TITLE.N_ID)", true);
        clearTable("T_APPROVED_ANSWERS", false);
    }
    /**
     * Task executions carry no back-office number, so only the flags are set.
     */
    public void update_TASK_EXECUTION_APPROVED() {
        execSimpleQuery("UPDATE T_TASK_EXECUTION SET N_UPLOAD = 1, N_APPROVED =1 " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_TASK_EXECUTION WHERE T_APPROVED_TASK_EXECUTION.N_ID = T_TASK_EXECUTION.N_ID)", true);
        clearTable("T_APPROVED_TASK_EXECUTION", false);
    }
    /**
     * An acknowledged id may be an address id or a client's parent id, so both columns are
     * matched. Contracts of an acknowledged parent lose their changed flag too.
     */
    public void update_CLIENT_APPROVED() {
        execSimpleQuery("UPDATE T_CLIENT SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CLIENT.N_ID)", true);
        execSimpleQuery("UPDATE T_CLIENT SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CLIENT.N_PARENTID)", true);
        execSimpleQuery("UPDATE T_CONTRACT SET N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_CLIENTS WHERE T_APPROVED_CLIENTS.N_ID = T_CONTRACT.N_PARENTID)", true);
        clearTable("T_APPROVED_CLIENTS", false);
    }
    public void update_NOMENCLATURE_APPROVED() {
        execSimpleQuery("UPDATE T_NOMENCLATURE SET N_NEW = 0, N_APPROVED =1, N_CHANGED = 0  " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_NOMENCLATURE WHERE T_APPROVED_NOMENCLATURE.N_ID = T_NOMENCLATURE.N_ID)", true);
        clearTable("T_APPROVED_NOMENCLATURE", false);
    }
    public void update_PHOTO_APPROVED() {
        execSimpleQuery("UPDATE T_PHOTO_FILE SET N_UPLOAD = 1, N_APPROVED = 1 " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_PHOTOS WHERE T_APPROVED_PHOTOS.N_ID = T_PHOTO_FILE.N_ID)", true);
        clearTable("T_APPROVED_PHOTOS", false);
    }
    public void update_STORECHECK_APPROVED() {
        execSimpleQuery("UPDATE T_STORECHECK_TITLE SET N_UPLOAD = 1, N_APPROVED =1, N_BB_NUMBER = " +
                "(SELECT N_BB_NUMBER FROM T_APPROVED_STORECHECK  WHERE T_APPROVED_STORECHECK.N_ID = T_STORECHECK_TITLE.N_ID) " +
                "WHERE EXISTS (SELECT * FROM T_APPROVED_STORECHECK WHERE T_APPROVED_STORECHECK.N_ID = T_STORECHECK_TITLE.N_ID)", true);
        clearTable("T_APPROVED_STORECHECK", false);
    }

    public void get_STORECHECK_TITLE_FOR_UPLOAD(ArrayList<T_STORECHECK_TITLE> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_STORECHECK_TITLE> myArray = (ArrayList<T_STORECHECK_TITLE>)getTable(T_STORECHECK_TITLE.class, T_STORECHECK_TITLE.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_ANSWER_TITLE_FOR_UPLOAD(ArrayList<T_ANSWER_TITLE> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_ANSWER_TITLE> myArray = (ArrayList<T_ANSWER_TITLE>)getTable(T_ANSWER_TITLE.class, T_ANSWER_TITLE.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_CASH_ORDERS_FOR_UPLOAD(ArrayList<T_CASH_ORDERS> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_CASH_ORDERS> myArray = (ArrayList<T_CASH_ORDERS>)getTable(T_CASH_ORDERS.class, T_CASH_ORDERS.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    public void get_CASH_WARRANTS_FOR_UPLOAD(ArrayList<T_CASH_WARRANTS> arrayList) {
        arrayList.clear();
        String where;
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) {
            where = "N_UPLOAD = 0";
        } else {
            where = "N_APPROVED = 0 OR N_UPLOAD = 0";
        }
        ArrayList<T_CASH_WARRANTS> myArray = (ArrayList<T_CASH_WARRANTS>)getTable(T_CASH_WARRANTS.class, T_CASH_WARRANTS.class, where, "N_DATE", false);
        if (myArray != null)
            arrayList.addAll(myArray);
    }
    /**
     * Returns points recorded after the last uploaded time kept by Global, oldest first.
     */
    public void get_COORDS_FOR_UPLOAD(ArrayList<T_COORDS> coords) {
        coords.clear();
        long LAST_TIME_COORDS = Global.get_LAST_TIME_COORDS();
        ArrayList<T_COORDS> myArray = (ArrayList<T_COORDS>)getTable(T_COORDS.class, T_COORDS.class, "N_DATE > " + LAST_TIME_COORDS, "N_DATE", false);
        if (myArray != null) coords.addAll(myArray);
    }
    /**
     * Reads the ten newest points and adds them oldest first.
     */
    public void get_COORDS_FOR_GPS_INFO(ArrayList<T_COORDS> coords) {
        coords.clear();
        ArrayList<T_COORDS> arrayListdup = new ArrayList<>();
        getTable("SELECT * FROM T_COORDS ORDER BY N_DATE DESC LIMIT 10", T_COORDS.class, arrayListdup, false);
        for(int i = arrayListdup.size()-1; i>=0; i--) {
            coords.add(arrayListdup.get(i));
        }
    }
    /**
     * True when any order or return is dated after the start of today. LIMIT 1 applies to the
     * whole UNION.
     */
    public boolean isOrderPresentInDemo() {
        String datecond;

        datecond = String.valueOf(Global.beginOfDay(System.currentTimeMillis()));

        Cursor c = execCursorQuery("SELECT N_ID FROM T_ORDER_TITLE WHERE N_DATE > " + datecond +
                " UNION SELECT N_ID FROM T_RETURN_TITLE WHERE N_DATE > " + datecond + " LIMIT 1", false);
        if (c != null && c.getCount() > 0) {
            c.close();
            return true;
        } else if (c != null) {
            c.close();
        }
        return false;
    }
    /**
     * Builds a day's track for the map from points with non-zero coordinates and accuracy below
     * 150. The first point is always kept and becomes the reference. A later point less than 10 m
     * from the reference is skipped. A point more than 10 m away becomes the new reference, but it
     * is drawn only when it is also closer than 1500 m.
     */
    public void get_COORDS_FOR_MAP(ArrayList<T_COORDS> coords, long date) {
        coords.clear();
        Cursor c = execCursorQuery("SELECT * FROM T_COORDS WHERE N_LNG <> 0 AND N_LAT <> 0 AND N_ACC < 150 AND N_DATE BETWEEN " +
                Global.beginOfDay(date) + " AND " +
                Global.endOfDay(date) + " ORDER BY N_DATE", false);
        if (c == null) return;
        double last_lat = 0, last_lng = 0;

        c.moveToFirst();

        boolean firstFlag = true;

        while (!c.isAfterLast()) {
            if (firstFlag) {
                firstFlag = false;
                last_lat = c.getDouble(c.getColumnIndex("N_LAT"));
                last_lng = c.getDouble(c.getColumnIndex("N_LNG"));
                long timestamp = c.getLong(c.getColumnIndex("N_DATE"));

                T_COORDS coord = new T_COORDS();
                coord.N_LAT = last_lat;
                coord.N_LNG = last_lng;
                coord.N_DATE = timestamp;
                coords.add(coord);
                c.moveToNext();
            }

            if (c.isAfterLast()) break;

            double lat = c.getDouble(c.getColumnIndex("N_LAT"));
            double lng = c.getDouble(c.getColumnIndex("N_LNG"));
            long timestamp = c.getLong(c.getColumnIndex("N_DATE"));
            // Example: the reference is at 0 m. A point 5 m away is skipped. A point 2000 m away
            // moves the reference but is not drawn. A point 100 m past that new reference is
            // drawn.
            double dist = distanseBetweenCoords(last_lat, last_lng, lat, lng);
            // skip points that barely moved; big jumps move the reference point but are not drawn
            if (dist > 10) {
                last_lat = lat;
                last_lng = lng;
                if (dist < 1500) {
                    T_COORDS coord = new T_COORDS();
                    coord.N_LAT = lat;
                    coord.N_LNG = lng;
                    coord.N_DATE = timestamp;
                    coords.add(coord);
                }
            }
            c.moveToNext();
        }
        c.close();
    }



	/**
	 * Returns an approximate distance in metres between two points given in degrees. RAD converts
	 * degrees to radians. thet is the central angle from the haversine expression. rg and rv are
	 * two radii of curvature at the mean latitude lat0, built from the constants. alf is the
	 * direction of the line, and the radius used is rg·rv/(rg·sin²alf + rv·cos²alf).
	 */
	public double distanseBetweenCoords(double latA, double longA, double latB, double longB)
	{
		// only for earth
		final double RAD = 0.017453;
		final double AXIS = 6378137;
		final double ES = 0.006739496742337;
		final double AXIS_K0 = 6335151.566466321;

		double distane_m = 0;

		// Any coordinate that is exactly 0 gives 0 metres, and so do identical points. Identical
		// points must be excluded because thet would be 0 and the division by sin(thet) below
		// would fail.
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

	/**
	 * Selects photos to upload with the same guaranteed_delivery rule as the documents, oldest
	 * first.
	 */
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
		// Clearing N_UPLOAD puts the photo back into get_PHOTOS_FOR_UPLOAD and the photo badge
		// count.
		String sql = "UPDATE T_PHOTO_FILE SET N_UPLOAD = 0 WHERE N_ID = " + quotesSQL(pID);
		execSimpleQuery(sql, false);
	}

	/**
	 * Устанавливаем признак отгруженности заказа
	 */
	public void set_FLAG_UPLOAD(String pID, boolean pApproved) {
		// The flag and the current message number are written in one statement and N_APPROVED in
		// another. Each statement runs in its own transaction.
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
		// Marks every document kind as sent, all stamped with one message number. Clients and
		// nomenclature only lose their new and changed flags. Answers and task executions get only
		// the upload flag. When the "connection_type" preference is 8, everything is also marked
		// approved through setAllApproved.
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
		// Answer titles carry no message number, so only the upload flag and N_APPROVED are set.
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

				// A line price of 0 is replaced by sum divided by quantity: a sum of 30 for a
				// quantity of 3 shows a price of 10. The price name is appended to the item name
				// unless it is NULL or the text 'null' written by quotesSQL(null).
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
				// A cash document has no item lines, so one row is built from it: the client's
				// name, the paid sum as the quantity, and the debt basis, or the text_no_basis
				// string when the basis is 'ALL', as the unit name.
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
			// Types 5 and 6 never show items. The list was already cleared above, so it stays
			// empty.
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


	/**
	 * Fills list using the O_NOMENCLATURE(Cursor) constructor, so that class decides which columns
	 * it reads. The list is cleared first and stays empty when the query returns nothing.
	 */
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

	/**
	 * Builds the price list view. priceSplit fills T_PRICE_TEMP with the highest price per item in
	 * the chosen list. Rows are items priced above 0 plus all groups. The balance is the sum of
	 * T_REMAINS over all warehouses when present, else the item's own N_BALANCE. For a specific
	 * unit, price and factor come from that unit: a base price of 10 with factor 12 shows 120.
	 */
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

			// "option_sort_hierarchy" puts items before groups and sorts by name, ready for
			// sort_HIERARCHY. Otherwise the N_SORTORDER from the data is used.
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

	/**
	 * True when any price row has N_PROFIT set. A NULL profit is turned into -1000 by IFNULL, so
	 * only a stored, non-NULL profit other than -1000 counts.
	 */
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

	/**
	 * Finds a price row whose profit is exactly 0 and returns it with only N_PRICEID filled.
	 * get_BALANCE_VIEW_NOMENCLATURE uses that price list for its price column.
	 */
	public Tables.T_PRICE getPurchasePrice() {
		String sql = "SELECT N_PRICEID FROM T_PRICE WHERE IFNULL(N_PROFIT, -1000) == 0 LIMIT 1";
		ArrayList<Tables.T_PRICE> list = new ArrayList<Tables.T_PRICE>();
		getTable(sql, Tables.T_PRICE.class, list, false);
		if (list.size() > 0)
			return list.get(0);
		return null;
	}




    /**
     * Fills sales per item for a date range, optionally filtered by client, logistic, type and
     * price list. Returnable items are excluded. Every group is added with zero totals through the
     * UNION. Each group's totals are then replaced by the sums over all of its descendants.
     */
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
            // Each order line's item is joined to its parent, grandparent and so on, up to the
            // 11th ancestor (n2 to n12). A line counts for the group if any of those ancestors is
            // the group, so deeper nesting is not counted. Values are read by position: 0 is the
            // client count, 1 the sum and 2 the quantity.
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

    /**
     * Counts distinct clients with orders in the range and filters. An assortment filter other
     * than "ALL" or "NULL" keeps only orders containing an item of that assortment.
     */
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

    /**
     * Sums quantity and amount per item and client over the range. A line without a matching
     * client is shown under the empty_ref string.
     */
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
        // The array is cloned so the caller's filters stay unchanged. Element 0 is one client id;
        // elements 1 to 3 must already be comma-separated SQL lists for the IN clauses. Example:
        // {"c1", null, "'a','b'", null} gives " INNER JOIN T_CLIENT AS cl ON o.N_CLIENTID =
        // cl.N_ID AND cl.N_ID = 'c1' AND cl.N_CLIENTTYPEID IN ('a','b')". The join uses alias o,
        // so every caller must alias its title table as o.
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
        // Drops the final five characters, " AND ", left after the last condition.
        return found ? builder.substring(0, builder.length() - 5) : "";
    }

    /**
     * Builds a four-week dynamic view per item. N_WEEK1 to N_WEEK4 hold ordered quantities and
     * N_WEEK1O to N_WEEK4O storecheck balances, for the current week and the three before it. A
     * row falls in a week when its local date has the same strftime('%W') week number as now, now
     * minus 7, now minus 14 or now minus 21 days. Rows start from the Monday on or after the date
     * 27 days back. The outer HAVING keeps items with any positive bucket, and all groups.
     */
    public void get_DYNAMIC_VIEW_NOMENCLATURE(ArrayList<Tables.O_WEEK_NOMENCLATURE> table, String[] spin_select) {
        // The reference time comes from Global.getCurrentTimeLongWithDemo and is turned into a
        // local date expression inside SQL, so the weeks follow that time rather than the device
        // clock.
        String currentTime = "date(" + Global.getCurrentTimeLongWithDemo() + "/1000,'unixepoch','localtime')";
        table.clear();

        String sql =
                "SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, N_ASSORTMENTID, " +
                        " SUM(N_WEEK1) AS N_WEEK1, SUM(N_WEEK2) AS N_WEEK2, SUM(N_WEEK3) AS N_WEEK3, SUM(N_WEEK4) AS N_WEEK4," +
                        " SUM(N_WEEK1O) AS N_WEEK1O, SUM(N_WEEK2O) AS N_WEEK2O, SUM(N_WEEK3O) AS N_WEEK3O, SUM(N_WEEK4O) AS N_WEEK4O" +
                        " FROM ( " +
                        " SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, N_ASSORTMENTID, SUM(N_WEEK1) AS N_WEEK1, SUM(N_WEEK2) AS N_WEEK2, SUM(N_WEEK3) AS N_WEEK3, SUM(N_WEEK4) AS N_WEEK4, 0 AS N_WEEK1O, 0 AS N_WEEK2O, 0 AS N_WEEK3O, 0 AS N_WEEK4O " +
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
                        "WHERE date(ot.N_DATE/1000,'unixepoch','localtime') >= date(" + currentTime + ",'-27 days','weekday 1'))" +
                        " GROUP BY N_ID  " +
                        " UNION SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, N_ASSORTMENTID, 0,0,0,0, SUM(N_WEEK1O) AS N_WEEK1O, SUM(N_WEEK2O) AS N_WEEK2O, SUM(N_WEEK3O) AS N_WEEK3O, SUM(N_WEEK4O) AS N_WEEK4O " +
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
                        "WHERE date(o.N_DATE/1000,'unixepoch','localtime') >= date(" + currentTime + ",'-27 days','weekday 1'))" +
                        " GROUP BY N_ID " +
                        " UNION " +
                        "SELECT N_ID, N_NAME, N_ISGROUP, N_SORTORDER, N_PARENTID, N_ASSORTMENTID, 0,0,0,0,0,0,0,0 FROM T_NOMENCLATURE AS n WHERE N_ISGROUP = 1 ORDER BY N_SORTORDER" +
                        ") GROUP BY N_ID " +
                        " HAVING (N_WEEK1 > 0 OR N_WEEK2 > 0 OR N_WEEK3 > 0 OR N_WEEK4 > 0 " +
                        "OR N_WEEK1O > 0 OR N_WEEK2O > 0 OR N_WEEK3O > 0 OR N_WEEK4O > 0 OR N_ISGROUP = 1) " +
                        " ORDER BY N_SORTORDER";

        getTable(sql, Tables.O_WEEK_NOMENCLATURE.class, table, false);
    }


    /**
     * Fills a storecheck screen with every item that is not marked for removal or already has a
     * balance in this storecheck, minus items hidden from storechecks. Each row carries its
     * storecheck line, the stock (summed remains when non-zero, else the item's balance) and the
     * quantity from the client's latest order before the end of the storecheck's day.
     */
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

    /**
     * Builds the stock view from a template: "***" becomes extra joins and "$$$" extra conditions.
     * IFNULL(null,1) is a divisor placeholder that is 1 until a unit is chosen. When profit data
     * exist and a purchase price list is found, its prices are joined through T_PRICE_TEMP.
     */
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


        // "NULL" means no assortment filter. Any other value keeps items of that assortment.
        String SELECT_ASSORTMENT = ASSORTMENT_FILTER.equals("NULL") ? "" : "AND n.N_ASSORTMENTID = " + quotesSQL(ASSORTMENT_FILTER);
        String SELECT_UNIT = "";
        String SELECT_WAREHOUSE = "";
        if (!UNIT_FILTER.equals("ALL")) {
            // With a unit chosen, the divisor becomes that unit's factor, so a balance of 24 with
            // factor 12 shows as 2. Only items having that unit, and groups, stay.
            sql = sql.replace("IFNULL(null,1)", "IFNULL(u.N_FACTOR,1)");
            SELECT_UNIT = " LEFT JOIN (SELECT N_NOMEN_ID, N_FACTOR, N_UNIT_ID FROM T_NOMEN_UNITS WHERE N_UNIT_ID = " + quotesSQL(UNIT_FILTER) + ") AS u ON u.N_NOMEN_ID = n.N_ID";
            SELECT_ASSORTMENT += " AND (u.N_UNIT_ID = " + quotesSQL(UNIT_FILTER) + " OR n.N_ISGROUP = 1)";
        }

        if (!WAREHOUSE_FILTER.equals("ALL")) {
            warehouseSplit(WAREHOUSE_FILTER);
            // This runs after the unit replacement. The balance becomes "IFNULL(r.N_NUMBER,0) /
            // IFNULL(u.N_FACTOR,1)", the chosen warehouse's remains from T_REMAINS_TEMP, which
            // warehouseSplit has just filled.
            sql = sql.replace("n.N_BALANCE", "IFNULL(r.N_NUMBER,0)");
            SELECT_WAREHOUSE = " LEFT JOIN (SELECT N_NOMENID, N_NUMBER FROM T_REMAINS_TEMP) AS r ON r.N_NOMENID = n.N_ID ";
        }

        sql = sql.replace("***", SELECT_UNIT + SELECT_WAREHOUSE);
        sql = sql.replace("$$$", SELECT_ASSORTMENT);

        getNomenclatureArray(sql, specif);
    }

    /**
     * Selects nomenclature to upload: changed items, and with guaranteed_delivery also items not
     * yet acknowledged.
     */
    public void get_NOMENCLATURE_UPDATES(ArrayList<Tables.T_NOMENCLATURE> table) {
        String nomenclature_query = Global.preferences.getBoolean("guaranteed_delivery", true) ?
                "SELECT * FROM T_NOMENCLATURE WHERE N_CHANGED = 1 " + " OR N_APPROVED = 0" :
                "SELECT * FROM T_NOMENCLATURE WHERE N_CHANGED = 1 ";

        getTable(nomenclature_query, Tables.T_NOMENCLATURE.class, table, false);
    }

    public void get_PRICENAME_UPDATES(ArrayList<Tables.T_PRICE_NAME> table) {
        // Price lists that contain a price for any changed item, so those lists are sent together
        // with the items.
        String price_name_query = "SELECT * FROM T_PRICE_NAME" +
                " WHERE " +
                " N_ID IN (SELECT DISTINCT N_PRICEID FROM T_PRICE " +
                "    WHERE N_NOMENID IN (SELECT N_ID FROM T_NOMENCLATURE WHERE N_CHANGED = 1))";
        getTable(price_name_query, Tables.T_PRICE_NAME.class, table, false);

    }

    public void get_CONTRACT_UPDATES(ArrayList<Tables.T_CONTRACT> table) {
        // The inner join yields one row per not-uploaded order of the contract's client, so a
        // contract can appear more than once.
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
        // Task executions are selected only when the "task_execution" preference is on; otherwise
        // the list is left untouched.
        if (Global.preferences.getBoolean("task_execution", false)) {
            boolean guaranteed = (Global.preferences.getBoolean("guaranteed_delivery", true));
            String execution_query = "SELECT * FROM T_TASK_EXECUTION WHERE " + (!guaranteed ? "N_UPLOAD = 0" : "N_APPROVED = 0 OR N_UPLOAD = 0");
            getTable(execution_query, Tables.T_TASK_EXECUTION.class, items, false);
        }
    }




    /**
     * True when the client has any storecheck dated on the day of date.
     */
    public boolean perDayHaveStorececk(String client, long date) {
        boolean result = false;

        long begin = Global.beginOfDay(date);
        long end = Global.endOfDay(date);

        String sql = "SELECT N_ID FROM T_STORECHECK_TITLE WHERE " + "N_CLIENTID = " + quotesSQL(client) +
                " AND N_DATE BETWEEN " + begin + " AND " + end + " LIMIT 1";

        Cursor cursor = execCursorQuery(sql, false);

        if (cursor != null && cursor.getCount() > 0) result = true;

        if (cursor != null) cursor.close();

        return result;

    }

    /**
     * Returns the newest other order of the same address that has a comment, or null when there is
     * none.
     */
    public Tables.T_ORDER_TITLE getLastOrderTitle(Tables.T_ORDER_TITLE currentTitle) {
        String sql = "SELECT * FROM T_ORDER_TITLE WHERE  N_CLIENTID = " + quotesSQL(currentTitle.N_CLIENTID) +
                " AND N_ID <> " + quotesSQL(currentTitle.N_ID) +
                " AND IFNULL(N_COMMENT,'') <> ''" +
                " ORDER BY N_DATE DESC LIMIT 1";

        ArrayList<Tables.T_ORDER_TITLE> tables = new ArrayList<Tables.T_ORDER_TITLE>();

        getTable(sql, Tables.T_ORDER_TITLE.class, tables, false);
        return (tables.size() > 0)? tables.get(0):null;

    }

    public Tables.T_PURCHASE_TITLE getLastPurchaseTitle(Tables.T_PURCHASE_TITLE currentTitle) {
        String sql = "SELECT * FROM T_PURCHASE_TITLE WHERE  N_CLIENTID = " + quotesSQL(currentTitle.N_CLIENTID) +
                " AND N_ID <> " + quotesSQL(currentTitle.N_ID) +
                " AND IFNULL(N_COMMENT,'') <> ''" +
                " ORDER BY N_DATE DESC LIMIT 1";

        ArrayList<Tables.T_PURCHASE_TITLE> tables = new ArrayList<>();

        getTable(sql, Tables.T_PURCHASE_TITLE.class, tables, false);
        return (tables.size() > 0)? tables.get(0):null;

    }

    @SuppressLint("Range")
    private void priceSplit(String priceId){
        // Создадим временную таблицу
        execSimpleQueryFast("DROP TABLE IF EXISTS T_PRICE_TEMP");
        execSimpleQueryFast("CREATE TABLE " +
                "T_PRICE_TEMP (N_NOMENID TEXT PRIMARY KEY, N_PRICE REAL, N_PROFIT REAL)");

        execSimpleQueryFast(
                "INSERT INTO T_PRICE_TEMP (N_NOMENID, N_PRICE, N_PROFIT) SELECT N_NOMENID, MAX(N_PRICE), MAX(N_PROFIT) FROM T_PRICE WHERE N_PRICEID = " +
                        quotesSQL(priceId) + " GROUP BY N_NOMENID");

    }

    @SuppressLint("Range")
    private void warehouseSplit(String warehouse){
        // Создадим временную таблицу
        execSimpleQueryFast("DROP TABLE IF EXISTS T_REMAINS_TEMP");
        execSimpleQueryFast("CREATE TABLE " +
                "T_REMAINS_TEMP (N_NOMENID TEXT PRIMARY KEY, N_NUMBER REAL)");

        execSimpleQueryFast(
                "INSERT INTO T_REMAINS_TEMP (N_NOMENID, N_NUMBER) SELECT N_NOMENID, MAX(N_NUMBER) FROM T_REMAINS WHERE N_WAREHOUSEID = " +
                        quotesSQL(warehouse) + " GROUP BY N_NOMENID");

    }

    @SuppressLint("Range")
    public void get_ORDER_VIEW_NOMENCLATURE(Tables.T_ORDER_TITLE title, ArrayList<Tables.O_NOMENCLATURE> nomenclature, boolean doNotRecalculatePrices, boolean addOrderRowToView){
        priceSplit(title.N_PRICEID);

        String string;

        // "allocate_sales_new" picks the sales history period: 0 turns the sales column off, 2 to
        // 6 go back 2, 3 or 6 months, 1 or 50 years, and any other value counts from the start of
        // this month.
        int allocate_sales_new = Global.parseInt(Global.preferences.getString("allocate_sales_new", "1"));
        boolean last_order = Global.preferences.getBoolean("last_order", true);
        boolean discount_order = Global.preferences.getBoolean("discount_order", true);
        boolean show_storecheck = Global.preferences.getBoolean("storecheck_in_order", false);
        boolean splitByWarehouse = (title.N_WAREHOUSE_ID != null &&
                !title.N_WAREHOUSE_ID.equals("ALL"));

        boolean control_free_sales = Global.preferences.getBoolean("control_free_sales", false);

        // Условие по остаткам, подставляется вместо *balance* при контроле остатков
        String balanceSQL = "AND (IFNULL(n.N_BALANCE,0) > 0 OR n.N_ISGROUP = 1 OR IFNULL(o.N_NUMBER,0) > 0 OR IFNULL(s.N_BALANCE,0) > 0)";

        // Every column that an option may fill starts as a constant, so the result has the same
        // columns whatever options are on. N_HAS_SET is 1 when the item appears in any
        // nomenclature set.
        String sql = "SELECT n.*, " +
                " " + 0 + " AS N_MANUAL_PRICE, " +
                "null" + " AS N_UNIT_ID, " +
                "null" + " AS N_UNIT_NAME, " +
                0 + " AS N_NUMBER, " +
                0 + " AS N_SUM, " +
                "null"  + " AS N_PRICE_ID, " +
                "null"  + " AS N_PRICE_NAME, " +
                0 + " AS N_STORECHECK, " +
                0 + " AS N_OLD_STORECHECK, " +
                0 + " AS N_MADE, " +
                "null" + " AS N_COMMENT, " +
                "CASE " +
                "WHEN se.N_NOMEN_ID IS NULL THEN " + 0 + " " +
                "ELSE " + 1 + " END AS N_HAS_SET, " +
                "p.N_PRICE AS N_PRICE, IFNULL(p.N_PROFIT, -1000) AS N_PROFIT, " +
                1 + " AS N_FACTOR, " +
                0 + " AS N_ALL_SALES, " +
                "'ALL' AS WAREHOUSE_ID, " +
                0 + " AS N_DISCOUNT_PERCENT, " +
                0 + " AS N_DISCOUNT_MAX_PERCENT, " +
                " " + 0 + " AS N_LASTORDER," + 0 + " AS N_LAST_ORDER_DATE, " +
                0 + " AS N_LASTRETURN," + 0 + " AS N_LAST_RETURN_DATE, " +
                "n.N_BALANCE AS N_BALANCE " +
                "FROM T_NOMENCLATURE AS n " +
                "LEFT JOIN (SELECT DISTINCT N_NOMEN_ID AS N_NOMEN_ID FROM T_NOMEN_SET_ITEMS) AS se ON n.N_ID = se.N_NOMEN_ID " +
                "LEFT JOIN T_PRICE_TEMP AS p ON n.N_ID = p.N_NOMENID *** " +
                "WHERE 1=1 AND IFNULL(n.N_REMOVE_MARKER,0) = 0 " +
                "AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1) AND IFNULL(n.N_HIDE_IN_ORDER,0) = 0 *balance*" +
                (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY n.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

        String leftSQL = "";

        // Дополним запрос, чтобы получить данные для просмотра товаров в заказе (в режиме редактирования)
        if (addOrderRowToView) {
            // In edit mode, the saved order lines (alias o) and their units (alias u) are joined
            // in. Line values replace the constants, and an item marked for removal stays visible
            // while it has a quantity in this order.
            sql
                    = sql
                    .replace("0 AS N_DISCOUNT_PERCENT",
                            "IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT")
                    .replace("null AS N_UNIT_ID",
                            "o.N_UNIT_ID AS N_UNIT_ID")
                    .replace("null AS N_PRICE_ID",
                            "o.N_PRICE_ID AS N_PRICE_ID")
                    .replace("null AS N_PRICE_NAME",
                            "o.N_PRICE_NAME AS N_PRICE_NAME")
                    .replace("null AS N_COMMENT",
                            "o.N_COMMENT AS N_COMMENT")
                    .replace("0 AS N_MANUAL_PRICE",
                            "o.N_MANUAL_PRICE AS N_MANUAL_PRICE")
                    .replace("null AS N_UNIT_NAME",
                            "u.N_NAME AS N_UNIT_NAME")
                    .replace("0 AS N_NUMBER",
                            "o.N_NUMBER AS N_NUMBER")
                    .replace("1 AS N_FACTOR",
                            "IFNULL(o.N_FACTOR,1) AS N_FACTOR")
                    .replace("AND IFNULL(n.N_REMOVE_MARKER,0) = 0",
                            "AND (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR o.N_NUMBER > 0)")
                    .replace("0 AS N_SUM",
                            "o.N_SUM AS N_SUM")
                    .replace("IFNULL(p.N_PROFIT, -1000) AS N_PROFIT",
                            "IFNULL(o.N_PROFIT, p.N_PROFIT) AS N_PROFIT");

            // With doNotRecalculatePrices false, a line with a quantity keeps its saved price, or
            // sum divided by quantity, and such an item passes the price filter even if the list
            // no longer prices it. With it true, every row shows the current list price from
            // T_PRICE_TEMP.
            if (!doNotRecalculatePrices)
                sql = sql.replace("p.N_PRICE AS N_PRICE",
                        "CASE " +
                                "WHEN o.N_NUMBER > 0 THEN IFNULL(o.N_PRICE,o.N_SUM/o.N_NUMBER) " +
                                "ELSE p.N_PRICE END AS N_PRICE")
                        .replace("p.N_PRICE IS NOT NULL",
                                "IFNULL(o.N_PRICE,p.N_PRICE) IS NOT NULL");

            leftSQL +=
                    " LEFT JOIN T_ORDER_TABLE AS o ON " +
                            "o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(title.N_ID) +
                            " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID";
        }

        else {
            // Строки заказа не подключены - убираем их из условия по остаткам
            balanceSQL = balanceSQL.replace("OR IFNULL(o.N_NUMBER,0) > 0", "");
        }

        // ----------
        // Нужно только для Заказа
        // Дополним запрос, чтобы получить данные о реализации
        if (allocate_sales_new != 0){
            // The period start is computed from now, except in the default case, which starts at
            // the beginning of the current month.
            Calendar calendar = Calendar.getInstance();
            long beginOfMonth = Global.getBeginOfMonth();

            switch (allocate_sales_new){
                case 0x06:
                    calendar.add(Calendar.YEAR, -50);
                    break;
                case 0x05:
                    calendar.add(Calendar.YEAR, -1); // Год назад
                    break;
                case 0x04:
                    calendar.add(Calendar.MONTH, -6); // Полгода назад
                    break;
                case 0x03:
                    calendar.add(Calendar.MONTH, -3); // 3 месяца назад
                    break;
                case 0x02:
                    calendar.add(Calendar.MONTH, -2); // 2 месяца назад
                    break;
                default:
                    calendar.setTimeInMillis(beginOfMonth); // С начала текущего месяца
                    break;
            }

            sql = sql.replace("0 AS N_ALL_SALES"	, "IFNULL(pr.N_ALL_SALES,0) AS N_ALL_SALES"	);
            // N_ALL_SALES is the quantity of each item ordered by this address after the period
            // start.
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_ALL_SALES " +
                    "FROM T_ORDER_TABLE  " +
                    "WHERE N_TITLEID IN (SELECT N_ID FROM T_ORDER_TITLE WHERE  N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE > " + calendar.getTimeInMillis() + ")" +
                    " GROUP BY N_NOMENID) AS pr ON pr.N_NOMENID = n.N_ID";

        }

        // ----------
        // Предыдущий заказ
        if (last_order) {
            // "last_order_number" is how many previous orders are summed into N_LASTORDER. A value
            // of 0 or less is reset to 1 and saved back.
            int last_order_number = Global.parseInt(Global.preferences.getString("last_order_number", "1"));
            if (last_order_number <= 0) {
                last_order_number = 1;
                Global.preferences.edit().putString("last_order_number", "1").apply();
            }

            sql = sql.replace("0 AS N_LASTORDER,0 AS N_LAST_ORDER_DATE"	, "IFNULL(l.N_NUMBER,0) AS N_LASTORDER, IFNULL(l.N_DATE,0) AS N_LAST_ORDER_DATE"	);
            // Sums quantities from the latest N orders of this address dated before this order.
            // N_LAST_ORDER_DATE is the newest line date among them. The block below does the same
            // for returns.
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_NUMBER, MAX(N_DATE) AS N_DATE " +
                    "FROM T_ORDER_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_ORDER_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + title.N_DATE + " ORDER BY N_DATE DESC LIMIT " + last_order_number + ")" +
                    " AND N_NUMBER > 0" +
                    " GROUP BY N_NOMENID) AS l ON l.N_NOMENID = n.N_ID";

            sql = sql.replace("0 AS N_LASTRETURN,0 AS N_LAST_RETURN_DATE"	, "IFNULL(rt.N_NUMBER,0) AS N_LASTRETURN, IFNULL(rt.N_DATE,0) AS N_LAST_RETURN_DATE"	);
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, " +
                    "SUM(N_NUMBER) AS N_NUMBER, MAX(N_DATE) AS N_DATE " +
                    "FROM T_RETURN_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_RETURN_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + title.N_DATE + " ORDER BY N_DATE DESC LIMIT " + last_order_number + ")" +
                    " AND N_NUMBER > 0" +
                    " GROUP BY N_NOMENID) AS rt ON rt.N_NOMENID = n.N_ID";

        }

        // ----------
        // Скидки
        if (discount_order) {
            // Discount percent comes from the saved line when in edit mode and present, else from
            // T_DISCOUNT_TEMP. The maximum percent always comes from T_DISCOUNT_TEMP.
            if (addOrderRowToView)
                sql = sql.replace("IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT",
                        "IFNULL(o.N_DISCOUNT_PERCENT,dis.N_PERCENT) AS N_DISCOUNT_PERCENT");
            else
                sql = sql.replace("0 AS N_DISCOUNT_PERCENT",
                        "IFNULL(dis.N_PERCENT,0) AS N_DISCOUNT_PERCENT");

            sql = sql.replace("0 AS N_DISCOUNT_MAX_PERCENT",
                    "IFNULL(dis.N_MAX_PERCENT,0) AS N_DISCOUNT_MAX_PERCENT");

            // Refills T_DISCOUNT_TEMP for this order before the joined query runs.
            discountSplit(title);
            // An item matches a discount given for itself, for every item ('ALL') or for its
            // direct parent group. Groups get no discount.
            leftSQL += " LEFT JOIN T_DISCOUNT_TEMP AS dis ON (n.N_ID = dis.N_NOMEN_ID OR dis.N_NOMEN_ID = 'ALL' OR n.N_PARENTID = dis.N_NOMEN_ID) AND n.N_ISGROUP = 0";

        }

        // Joins the address's latest storecheck on the order's day (s) and the latest one before
        // that day (s1). Without this option, the stock condition's storecheck part is removed.
        if (show_storecheck){
            sql = sql.replace("0 AS N_MADE", "s.N_MADE AS N_MADE");
            sql = sql.replace("0 AS N_STORECHECK", "s.N_BALANCE AS N_STORECHECK");
            sql = sql.replace("0 AS N_OLD_STORECHECK", "s1.N_BALANCE AS N_OLD_STORECHECK");
            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, N_BALANCE, N_MADE FROM T_STORECHECK_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE BETWEEN " + Global.beginOfDay(title.N_DATE) + " AND " + Global.endOfDay(title.N_DATE) + " ORDER BY N_DATE DESC LIMIT 1)) AS s ON s.N_NOMENID = n.N_ID";

            leftSQL += " LEFT JOIN (" +
                    "SELECT N_NOMENID, N_BALANCE FROM T_STORECHECK_TABLE " +
                    "WHERE N_TITLEID " +
                    " IN (SELECT N_ID FROM T_STORECHECK_TITLE WHERE N_CLIENTID = " + quotesSQL(title.N_CLIENTID) + " AND N_DATE < " + Global.beginOfDay(title.N_DATE) + " ORDER BY N_DATE DESC LIMIT 1)) AS s1 ON s1.N_NOMENID = n.N_ID";
        }
        else balanceSQL = balanceSQL.replace("OR IFNULL(s.N_BALANCE,0) > 0", "");


        // With a warehouse chosen, the stock comes from T_REMAINS_TEMP. Rows for items with
        // remains there are tagged with that warehouse id and other rows with 'ALL'.
        if (splitByWarehouse){
            warehouseSplit(title.N_WAREHOUSE_ID);
            sql = sql.replace("n.N_BALANCE AS N_BALANCE", "IFNULL(r.N_NUMBER, 0) AS N_BALANCE");
            sql = sql.replace("'ALL' AS WAREHOUSE_ID", "CASE WHEN r.n_NOMENID IS NULL THEN 'ALL' ELSE '" + title.N_WAREHOUSE_ID.replace("'", "''") + "' END AS N_WAREHOUSE_ID");
            leftSQL += " LEFT JOIN T_REMAINS_TEMP AS r  ON r.N_NOMENID = n.N_ID";
            balanceSQL = balanceSQL.replace("(IFNULL(n.N_BALANCE,0)", "(IFNULL(r.N_NUMBER,0)");
        }

        string = "";
        // The stock condition applies only when "control_balance" is on. Otherwise "*balance*"
        // becomes empty text.
        if (Global.preferences.getBoolean("control_balance", false)){
            string = balanceSQL;
        }

        // Условие по остаткам - только при включенном контроле остатков
        sql = sql.replace("*balance*", string);

        // "control_free_sales" removes the requirement that an item has a price, so unpriced items
        // are listed too. The text must match the template exactly to be removed.
        if (control_free_sales){
            sql = sql.replace("AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)", "");
        }

        sql = sql.replace("***", leftSQL);
// *** - об остатках и последней продаже и возврате
        getNomenclatureArray(sql, nomenclature);
    }

    @SuppressLint("Range")
    public void get_PURCHASE_VIEW_NOMENCLATURE(Tables.T_PURCHASE_TITLE title, ArrayList<Tables.O_NOMENCLATURE> nomenclature, boolean doNotRecalculatePrices, boolean addOrderRowToView){
        priceSplit(title.N_PRICEID);

        String string;

        boolean splitByWarehouse = (title.N_WAREHOUSE_ID != null &&
                !title.N_WAREHOUSE_ID.equals("ALL"));

        boolean control_free_sales = Global.preferences.getBoolean("control_free_sales", false);

        // Условие по остаткам, подставляется вместо *balance* при контроле остатков
        String balanceSQL = "AND (IFNULL(n.N_BALANCE,0) > 0 OR n.N_ISGROUP = 1 OR IFNULL(o.N_NUMBER,0) > 0 OR IFNULL(s.N_BALANCE,0) > 0)";

        String sql = "SELECT n.*, " +
                " " + 0 + " AS N_MANUAL_PRICE, " +
                "null" + " AS N_UNIT_ID, " +
                "null" + " AS N_UNIT_NAME, " +
                0 + " AS N_NUMBER, " +
                0 + " AS N_SUM, " +
                "null"  + " AS N_PRICE_ID, " +
                "null"  + " AS N_PRICE_NAME, " +
                0 + " AS N_STORECHECK, " +
                0 + " AS N_OLD_STORECHECK, " +
                0 + " AS N_MADE, " +
                "null" + " AS N_COMMENT, " +
                "p.N_PRICE AS N_PRICE, " +
                1 + " AS N_FACTOR, " +
                0 + " AS N_ALL_SALES, " +
                "'ALL' AS WAREHOUSE_ID, " +
                0 + " AS N_DISCOUNT_PERCENT, " +
                0 + " AS N_DISCOUNT_MAX_PERCENT, " +
                " " + 0 + " AS N_LASTORDER, " +
                "n.N_BALANCE AS N_BALANCE " +
                "FROM T_NOMENCLATURE AS n " +
                "LEFT JOIN T_PRICE_TEMP AS p ON n.N_ID = p.N_NOMENID *** " +
                "WHERE 1=1 AND IFNULL(n.N_REMOVE_MARKER,0) = 0 " +
                "AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1) AND IFNULL(n.N_HIDE_IN_ORDER,0) = 0 *balance*" +
                (Global.preferences.getBoolean("option_sort_hierarchy", false) ? " ORDER BY N.N_ISGROUP, N.N_NAME" : " ORDER BY N.N_SORTORDER");

        String leftSQL = "";

        // Дополним запрос, чтобы получить данные для просмотра товаров в заказе (в режиме редактирования)
        if (addOrderRowToView) {
            sql
                    = sql
                    .replace("0 AS N_DISCOUNT_PERCENT",
                            "IFNULL(o.N_DISCOUNT_PERCENT,0) AS N_DISCOUNT_PERCENT")
                    .replace("null AS N_UNIT_ID",
                            "o.N_UNIT_ID AS N_UNIT_ID")
                    .replace("null AS N_PRICE_ID",
                            "o.N_PRICE_ID AS N_PRICE_ID")
                    .replace("null AS N_PRICE_NAME",
                            "o.N_PRICE_NAME AS N_PRICE_NAME")
                    .replace("null AS N_COMMENT",
                            "o.N_COMMENT AS N_COMMENT")
                    .replace("0 AS N_MANUAL_PRICE",
                            "o.N_MANUAL_PRICE AS N_MANUAL_PRICE")
                    .replace("null AS N_UNIT_NAME",
                            "u.N_NAME AS N_UNIT_NAME")
                    .replace("0 AS N_NUMBER",
                            "o.N_NUMBER AS N_NUMBER")
                    .replace("1 AS N_FACTOR",
                            "IFNULL(o.N_FACTOR,1) AS N_FACTOR")
                    .replace("AND IFNULL(n.N_REMOVE_MARKER,0) = 0",
                            "AND (IFNULL(n.N_REMOVE_MARKER,0) = 0 OR o.N_NUMBER > 0)")
                    .replace("0 AS N_SUM",
                            "o.N_SUM AS N_SUM");


            if (!doNotRecalculatePrices)
                sql = sql.replace("p.N_PRICE AS N_PRICE",
                        "CASE " +
                                "WHEN o.N_NUMBER > 0 THEN IFNULL(o.N_PRICE,o.N_SUM/o.N_NUMBER) " +
                                "ELSE p.N_PRICE END AS N_PRICE")
                        .replace("p.N_PRICE IS NOT NULL",
                                "IFNULL(o.N_PRICE,p.N_PRICE) IS NOT NULL");

            leftSQL +=
                    " LEFT JOIN T_PURCHASE_TABLE AS o ON " +
                            "o.N_NOMENID = n.N_ID AND o.N_TITLEID = " + quotesSQL(title.N_ID) +
                            " LEFT JOIN T_UNITS AS u ON o.N_UNIT_ID = u.N_ID";
        }

        else {
            // Строки документа не подключены - убираем их из условия по остаткам
            balanceSQL = balanceSQL.replace("OR IFNULL(o.N_NUMBER,0) > 0", "");
        }

        // Сторчек в закупке не подключается - убираем его из условия по остаткам
        balanceSQL = balanceSQL.replace("OR IFNULL(s.N_BALANCE,0) > 0", "");

        if (splitByWarehouse){
            warehouseSplit(title.N_WAREHOUSE_ID);
            sql = sql.replace("n.N_BALANCE AS N_BALANCE", "IFNULL(r.N_NUMBER, 0) AS N_BALANCE");
            sql = sql.replace("'ALL' AS WAREHOUSE_ID", "CASE WHEN r.n_NOMENID IS NULL THEN 'ALL' ELSE '" + title.N_WAREHOUSE_ID.replace("'", "''") + "' END AS N_WAREHOUSE_ID");
            leftSQL += " LEFT JOIN T_REMAINS_TEMP AS r  ON r.N_NOMENID = n.N_ID";
            balanceSQL = balanceSQL.replace("(IFNULL(n.N_BALANCE,0)", "(IFNULL(r.N_NUMBER,0)");
        }

        string = "";
        if (Global.preferences.getBoolean("control_balance", false)){
            string = balanceSQL;
        }

        // Условие по остаткам - только при включенном контроле остатков
        sql = sql.replace("*balance*", string);

        if (control_free_sales){

            sql = sql.replace("AND (p.N_PRICE IS NOT NULL OR n.N_ISGROUP = 1)", "");
        }

        sql = sql.replace("***", leftSQL);
// *** - об остатках и последней продаже и возврате
        getNomenclatureArray(sql, nomenclature);
    }




	/**
	 * True when any discount is tied to a form.
	 */
	public boolean haveFormDiscount() {

		boolean result = false;
		Cursor cur = execCursorQuery("SELECT N_FORM_ID FROM T_DISCOUNT WHERE N_FORM_ID IS NOT NULL LIMIT 1", false);
		if (cur!= null) {
			if (cur.getCount()>0) result = true;
			cur.close();
		}

		return result;
	}

	/**
	 * Recreates the discount set for one order in T_DISCOUNT_TEMP, which is kept between calls and
	 * only emptied. It keeps discounts given to the address, to its parent client when that id
	 * differs, or to everyone; for the order's price list or all lists; and for its form or all
	 * forms. For each item it keeps the highest percent and highest maximum. Discounts without an
	 * item are stored under 'ALL'.
	 */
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

	/**
	 * Returns item id to discount percent for the order, or null when nothing matches. If an item
	 * matches several discount rows, the last row read wins.
	 */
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

	/**
	 * Fills the return screen: every item not marked for removal, not a group and not hidden in
	 * returns, joined with this return's lines, reasons, units and stock. Groups come through a
	 * UNION padded with eleven constants in the same column order. A line price is sum divided by
	 * quantity. The warehouse is 'ALL' unless the return names one, and that value is also passed
	 * to warehouseSplit.
	 */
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

	/**
	 * Same as get_RETURN_VIEW_NOMENCLATURE but with the return's price list. A line without its
	 * own price shows the list price. Items without a list price are left out unless
	 * "control_free_sales" is on.
	 */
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

	/**
	 * Returns the inventory lines whose counted quantity is 0.
	 */
	public ArrayList<Tables.T_INVENTORY_TABLE> getZeroFactInventory(Tables.T_INVENTORY_TITLE T_INVENTORY_TITLE) {
		ArrayList<Tables.T_INVENTORY_TABLE> array = new ArrayList<>();
		getTable("SELECT * FROM T_INVENTORY_TABLE WHERE N_FACT_NUMBER = 0 AND N_TITLEID = " + quotesSQL(T_INVENTORY_TITLE.N_ID), Tables.T_INVENTORY_TABLE.class, array, false);
		return array;
	}

	/**
	 * Fills the inventory screen with non-group items that are not marked for removal or already
	 * counted, and not hidden in inventories. Stock is the saved stock on the line, else the
	 * warehouse remains, else the item's own balance. Groups are added through a UNION padded with
	 * seven constants matching the first select's extra columns.
	 */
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

	/**
	 * Loads the client's contracts and fills gaps. A missing name becomes "form number" or just
	 * the form. A missing form id becomes "1" when N_FORM contains the character 1, otherwise "2".
	 * A missing id becomes "2". Example: N_FORM "Form 1" and number "15" give name "Form 1 15" and
	 * form id "1". With no contracts, a single default contract named F2 with id and form "2" is
	 * added.
	 */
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

	/**
	 * Lists the client's debts by date, joined with any cash order paying the same basis. When a
	 * debt has no basis id, its number is used instead.
	 */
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

	/**
	 * Lists debts together with the documents carried against them: cash orders with positive
	 * sums, and returns and warrants with negated sums, each tagged by a resource name. With no
	 * client, all debts of known clients are listed. With a client, only its debts with a positive
	 * sum are listed. The address comes from the order named as the debt's basis.
	 */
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

	/**
	 * Returns the id of the first standard matching both logistic and client type, or null when
	 * none exists.
	 */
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

	/**
	 * For the standard, collects each SKU with its nomenclature list. SKUs without any
	 * nomenclature are left out.
	 */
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

	/**
	 * Replaces every storecheck of this client on the same day with this one. Lines are written
	 * only for items with a positive N_STORECHECK, numbered from 1. The first failed line logs and
	 * returns false, leaving the title and earlier lines written. It opens no transaction of its
	 * own, so inside save_ORDER it is part of the order's transaction.
	 */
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

	/**
	 * Counts the client's cash orders, warrants and returns that have no basis ('ALL'). UNION ALL
	 * keeps the three counts even when they are equal, and SUM adds them.
	 */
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

	/**
	 * The shared 'ALL' debt record is deleted only when exactly one basis-less document remains,
	 * meaning the one being undone is the last that fed it.
	 */
	private void deleteDebtsWithoutBasis(String N_PARENTID) {

        if (getCountCashWithoutBasis(N_PARENTID) == 1)
            execSimpleQueryFast("DELETE FROM T_DEBTS WHERE N_BASE_ID = 'ALL' AND N_PARENTID = " + quotesSQL(N_PARENTID));
    }

	/**
	 * Returns the first debt for this basis and client, or null. A null basis is searched as the
	 * text "null".
	 */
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




    /**
     * Undoes a carried cash order's effect on debts: the paid sum is added back to the debt it
     * reduced, and the row is rewritten. Example: a debt of 100 reduced to 70 by a payment of 30
     * returns to 100. For a basis-less payment, the 'ALL' record is then deleted if this was its
     * last document.
     */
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

    /**
     * Undoes a carried return the same way by adding the return sum back to its debt.
     */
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

    /**
     * Undoes a carried warrant, which had raised the debt, by subtracting its sum again.
     */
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


    /**
     * Saves a cash order inside a transaction. A previously carried order's effect is undone
     * first. When "carry_documents" is on, the debt for the basis is lowered by the payment and
     * its overdue part is kept between 0 and the new sum. A missing debt gets a new 'ALL' record
     * with a negative sum. Example: debt 100 with 80 overdue, paying 50, leaves sum 50 and overdue
     * 50. The row is then saved with N_CARRY set to the preference.
     */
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
                // The old rows for this basis are deleted, and the adjusted copy is inserted in
                // their place below.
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

    /**
     * Saves a warrant like save_CASH_ORDER, except the debt goes up by the sum. Example: debt -20
     * and a warrant of 20 give 0. Overdue is clamped to between 0 and the new sum.
     */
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

    /**
     * Returns the first not-uploaded cash order whose basis is the given id, or null.
     */
    public Tables.T_CASH_ORDERS get_CASH_ORDER(String order_id) {
        // Функция получения объекта кассового ордера
        ArrayList<Tables.T_CASH_ORDERS> tempValues = (ArrayList<Tables.T_CASH_ORDERS>) getTable(Tables.T_CASH_ORDERS.class, Tables.T_CASH_ORDERS.class, "N_BASE_ID = '" + String.valueOf(order_id).replace("'", "''") + "' AND N_UPLOAD = 0", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    /**
     * Lists warehouses that appear in T_REMAINS and are not marked for removal. With none, a
     * default entry with id "ALL" is added, the id every stock method treats as "no warehouse".
     */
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

    /**
     * Returns the warehouse, or a default "ALL" warehouse when the id is unknown.
     */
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
        // Matches either the document number or the basis id. The first match is returned.
        ArrayList<Tables.T_DEBTS> tempValues = (ArrayList<Tables.T_DEBTS>) getTable(Tables.T_DEBTS.class, Tables.T_DEBTS.class, "N_NUMBER = '" + escaped + "' OR N_BASE_ID = '" + escaped + "'", "", false);
        if (tempValues != null && tempValues.size() > 0) return tempValues.get(0);
        else return null;
    }

    /**
     * Sums every debt of the client, or returns 0 when it has none.
     */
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

    /**
     * Records an order as a new debt whose basis is the order id, so remove_ORDER_DEBTS can delete
     * it later by that id. The number text is "new", the formatted sum and the order time. The
     * long N_DATE is passed to SimpleDateFormat.format as milliseconds.
     */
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

    /**
     * Records a purchase as a debt with a negative sum, the opposite of an order's debt.
     */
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

    /**
     * Deletes the order's debt rows. A cash order linked through N_CASH_ID is deleted too, which
     * first undoes that payment's own debt effect.
     */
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

    /**
     * Lowers the debt of the return's basis by the return sum when that sum is positive. It
     * creates an 'ALL' record with a negative sum when there is no debt, and clamps overdue to
     * between 0 and the new sum.
     */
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

    /**
     * Adds every line quantity of the order back to stock: to T_REMAINS for the order's warehouse,
     * or to the item's N_BALANCE when the warehouse is "ALL".
     */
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

    /**
     * Writes one T_NOMEN_CLIENT row per returnable item, with id basis plus item id so a resave
     * replaces it. Orders add the quantity and returns subtract it. The unit price is price times
     * factor minus the discount: price 2, factor 6 and 10% give 12 - 1.2 = 10.8, so a quantity of
     * 3 is worth 32.4. A zero price falls back to the client's average.
     */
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

    /**
     * Returns the client's average price for the item, total sum divided by total quantity and
     * rounded to 2 places, or 0 when the quantity is 0. An aggregate query always returns one row,
     * so the cursor is not null unless the query fails.
     */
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



    /**
     * Saves an order inside one transaction. A carried order's stock and debts are undone first.
     * The title is replaced, and lines with quantity above 0 are written, numbered from 1. With
     * "carry_documents" on, stock is reduced, a debt is added and returnables are recorded. Any
     * item with a storecheck balance produces a storecheck for the same client and moment. Manual
     * prices are saved per client and item. A failed insert rolls back and returns false.
     */
    public boolean save_ORDER(Tables.T_ORDER_TITLE title, ArrayList<Tables.O_NOMENCLATURE> oNomenctures){
        boolean carry = Global.preferences.getBoolean("carry_documents", true);
        boolean warehouse = !"ALL".equalsIgnoreCase(title.N_WAREHOUSE_ID);
        beginTransaction();

        if(title.N_CARRY){
            restoreOrderRemains(title);
            remove_ORDER_DEBTS(title);
        }
        // This nested execSimpleQuery opens its own transaction inside the outer one. If it fails,
        // Android rolls back the outer transaction at its end as well.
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
                // The line sum is quantity times price minus the discount, rounded to 2 places.
                // Example: 3 at 9.99 with 5% is 29.97 - 1.4985, stored as 28.47.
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

                // Stock is reduced per line as it is written. The rollback path relies on the
                // whole transaction to undo these updates as well.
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

            // save_STORECHECK first deletes all of this client's storechecks on the same day, so
            // only this one remains for that day.
            save_STORECHECK(storecheck, oNomenctures);
        }

        if(carry){
            add_ORDER_DEBTS(title);
            add_RETURNABLE_DEBTS(title, returnables);
        }

        if(manualPrices.size() > 0){
            for (Tables.O_NOMENCLATURE nomencture : manualPrices) {
                // Each manual price is replaced by deleting the client's old row for the item
                // before inserting the new one.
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
        // An inventory already carried is undone first: balances go back to the stock numbers
        // recorded on its lines.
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
            // A line is kept when the item was counted or had stock. The line id is title, item
            // and N_MADE joined, so the same item can appear once per N_MADE value.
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
                    rollbackTransaction();
                    Global.log(R.string.log_db_error_save_data, "INVENTORY table ID " + node.N_ID,false);
                    return false;
                }

                // When carried, an inventory sets the stock to the counted quantity rather than
                // adding to it. A stock of 10 counted as 8 becomes 8.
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
        // Undoes a carried return: each returned quantity is taken back out of the warehouse
        // remains or the item's balance.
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
        // Undoes a carried purchase by subtracting each line quantity from stock. The O_DOCUMENT
        // overload below does the same from a journal row.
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
        // Saves a return inside one transaction. A carried return is undone first. The title sum
        // counts only non-returnable items at price times quantity. Lines with quantity above 0
        // are written. With carrying on, stock goes up, the debt goes down through
        // add_RETURN_DEBTS, and returnable items are subtracted from the client's returnables.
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
        // Saves a purchase inside one transaction. A carried purchase is undone first. The title
        // sum is price times quantity without discount, while each line sum includes its discount
        // and is rounded to 2 places. With carrying on, stock goes up and a negative debt is
        // added.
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
        // Stores new coordinates on the address and queues it as changed and unapproved for
        // upload.
        execSimpleQuery("UPDATE T_CLIENT SET N_LAT = " + clientUpdate.N_LAT + " , N_LNG = " + clientUpdate.N_LNG + ", N_CHANGED = 1, N_APPROVED = 0 WHERE N_ID = " + quotesSQL(clientUpdate.N_CLIENTID), true);
    }

    public void save_PHOTO_FILE(Tables.T_PHOTO_FILE photo){
        insertValues(photo);
    }

    public void delete_PHOTO_FILE(Tables.T_PHOTO_FILE photo){
        // Also removes any task execution tied to this photo and reopens its task.
        execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ID = " + quotesSQL(photo.N_ID), true);
        delete_TASK_EXECUTION(photo.N_ID);
    }

    public void delete_PHOTO_FILE(String id){
        execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ID = " + quotesSQL(id), true);
        delete_TASK_EXECUTION(id);
    }

    public void delete_PHOTO_FILE_BY_ATTACH_ID(String attachId){
        // Runs on a newly created single-thread executor and returns before the delete has
        // happened.
        Executors.newSingleThreadExecutor().execute(() -> execSimpleQuery("DELETE FROM T_PHOTO_FILE WHERE N_ATTACH_ID = " + quotesSQL(attachId), false));
    }

    public void delete_ORDER(Tables.T_ORDER_TITLE orderTitle){
        // Carried effects must be undone before the rows go, because restoreOrderRemains reads the
        // order's lines from T_ORDER_TABLE.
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

    /**
     * Reopens the task of the first execution linked to this object by setting N_DONE to 0, then
     * deletes all executions linked to it.
     */
    public void delete_TASK_EXECUTION(String parent_id){
        Cursor c = execCursorQuery("SELECT N_TASK_ID FROM T_TASK_EXECUTION WHERE N_OBJECT_ID = " + quotesSQL(parent_id) + " LIMIT 1", false);
        if(c != null){
            if(c.moveToFirst())
                execSimpleQueryFast("UPDATE T_TASK SET N_DONE = 0 WHERE N_ID = " + quotesSQL(c.getString(0)));
            c.close();
        }
        execSimpleQueryFast("DELETE FROM T_TASK_EXECUTION WHERE N_OBJECT_ID = " + quotesSQL(parent_id));
    }




    public void delete_TASK(String task_id) {
        execSimpleQueryFast("DELETE FROM T_TASK_EXECUTION WHERE N_TASK_ID = " + quotesSQL(task_id));
        execSimpleQueryFast("DELETE FROM T_TASK WHERE N_ID = " + quotesSQL(task_id));
    }

    /**
     * Removes a questionnaire, its rows and every answer given to it, each answer through
     * delete_ANSWER, which also clears linked task executions.
     */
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
        // An empty row list saves nothing and leaves the old questionnaire in place.
        if (t_question_table.size() == 0) return;
        delete_QUESTION(t_question_title.N_ID);
        insertValues(t_question_title);
        for (Tables.T_QUESTION_TABLE rowTable : t_question_table) {
            insertValues(rowTable);
        }
    }


    public void delete_RETURN(String order_id) {
        // Looks the return up by id first, since N_CARRY decides whether its stock and debt
        // effects must be undone. An unknown id does nothing.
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

    /**
     * Puts stock back to the stock numbers recorded on the inventory's lines. Items without a line
     * keep their current value through IFNULL. With a warehouse, T_REMAINS rows of that warehouse
     * are updated; otherwise T_NOMENCLATURE balances are.
     */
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

    /**
     * Deletes every storecheck of this client dated on the same day, not only the one with this
     * id, along with their lines. Task executions are cleared only for this id.
     */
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
        // The debt effect must be undone before the row is deleted, because restoreCashOrderDebts
        // reads the cash order by id.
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
        // Lines come back in N_LINE_NUMBER order, the numbering written by the save methods.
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
        // Returns the title only when exactly one row matches the id, otherwise null.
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
        // Lists the client's orders, newest first.
        ArrayList<Tables.T_ORDER_TITLE> tempTitle = (ArrayList<Tables.T_ORDER_TITLE>) getTable(Tables.T_ORDER_TITLE.class, Tables.T_ORDER_TITLE.class, "N_PARENTID = " + parentId, "N_DATE DESC", false);
        if (tempTitle != null) documents.addAll(tempTitle);
    }


    public void get_PHOTOS_FILE(int attach_type, String attach_id, ArrayList<Tables.T_PHOTO_FILE> items) {
        items.clear();
        attach_id = quotesSQL(attach_id);
        // Photos are matched on both attach id and attach type, newest first.
        ArrayList<Tables.T_PHOTO_FILE> tempItems = (ArrayList<Tables.T_PHOTO_FILE>) getTable(Tables.T_PHOTO_FILE.class, Tables.T_PHOTO_FILE.class, "N_ATTACH_ID = " + attach_id + " AND N_ATTACH_TYPE = " + attach_type, "N_DATE DESC", false);
        if (tempItems != null) items.addAll(tempItems);
    }

    public ArrayList<Integer> get_PHOTOS_FILE_TYPES() {
        ArrayList<Integer> items = new ArrayList<>();
        // Distinct attachment types used by photos.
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

    /**
     * Serializes an object's public fields as XML elements named after the fields, inside an
     * element named after its class. Fields on the stop list are skipped. Byte arrays are written
     * as Base64, and listed date fields as local time when positive. N_PATH is replaced by N_DATA
     * holding the file's Base64 content; an unreadable file makes the whole result "". Document
     * headers also get one N_DYNAMIC_<field id> element per filled dynamic field.
     */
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
        // The first 41 characters are the header that startDocument writes and are cut off, so
        // only the element itself is returned.
        return stringWriter.toString().substring(41); // убираем заголовки XML
    }

    /**
     * Copies public fields of the seven stored types into a Bundle under their field names. Fields
     * of other types are skipped. Any reflection error returns null.
     */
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

    /**
     * Rebuilds an object from a Bundle made by classToBungle. Missing keys get the Bundle's
     * defaults: null for String and byte[], 0 for numbers and false for booleans. It returns null
     * on any error.
     */
    public <T> T bungleToClass(Class<T> tableClass, Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        try {
            T object = tableClass.newInstance();
            Field[] fields = tableClass.getFields();
            for (Field field : fields) {
                if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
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
        // Deletes points more than 30 days older than d. Example: with d at day 40 in
        // milliseconds, points up to day 10 are removed. d = 0 does nothing.
        String sql = "DELETE FROM T_COORDS WHERE N_DATE <= " + (d - 1000L * 60 * 60 * 24 * 30);
        execSimpleQuery(sql, true);
    }

    public void optimize() {
        // Write-ahead logging lets reads run while a write is in progress.
        mSqLiteDatabase.enableWriteAheadLogging();
    }

    /**
     * Copies SharedPreferences into a single T_USER_SETTINGS row. Each field name minus its "N_"
     * prefix is the preference key. A value that does not fit the field's type is logged and that
     * field skipped. The port is parsed to int, and orientation is stored as text. Old rows are
     * deleted first.
     */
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

    /**
     * Replaces all saved launcher buttons with the given ones, using each button's list position
     * as the first constructor argument.
     */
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
        // Replaces the saved row of this button only.
        execSimpleQueryFast("DELETE FROM T_DRAG_VIEWS WHERE N_BUTTON_ID = " + dragView.N_BUTTON_ID);
        insertValues(dragView);
    }

    /**
     * Writes the saved T_USER_SETTINGS row back into SharedPreferences by field type. The port
     * goes back as text. A large font value of 0 becomes the upper_text dimension. A theme_color
     * or group_color of 0 becomes a fixed default colour. Nothing happens when no row is saved.
     */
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



    /**
     * Badge counts for the launcher. The plain version counts documents not yet sent. The Blue
     * version counts sent ones awaiting acknowledgement, and is 0 when guaranteed_delivery is off.
     * Storechecks count distinct clients, and clients and nomenclature count changed rows instead.
     */
    public int getOrderBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_ORDER_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getOrderBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_ORDER_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPurchaseBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_PURCHASE_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPurchaseBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_PURCHASE_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getWarrantBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_CASH_WARRANTS WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getWarrantBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_CASH_WARRANTS WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getMessagesBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_MESSAGE_CLIENT WHERE N_NEW_MESSAGE = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    /**
     * Counts new, non-group external items that are active today or have no dates at all.
     */
    public int getExternalBallon() {
        long time = System.currentTimeMillis();
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_ID) FROM T_EXTERNAL WHERE N_NEW = 1 AND N_IS_GROUP = 0 AND ((N_BEGIN_DATE <= " + time + " AND N_END_DATE >= " + Global.beginOfDay(time) + ") OR (IFNULL(N_BEGIN_DATE,0) = 0 AND IFNULL(N_END_DATE,0) = 0))", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getStorecheckBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_CLIENTID) FROM T_STORECHECK_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getStorecheckBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(DISTINCT N_CLIENTID) FROM T_STORECHECK_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getReturnBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_RETURN_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getInventoryBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_INVENTORY_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getReturnBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_RETURN_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getInventoryBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_INVENTORY_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getCashOrderBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CASH_ORDERS WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getCashOrderBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CASH_ORDERS WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPhotosBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_PHOTO_FILE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getPhotosBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_PHOTO_FILE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getClientBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CLIENT WHERE N_CHANGED = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getClientBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_CLIENT WHERE N_APPROVED = 0 AND N_CHANGED = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getNomenclatureBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_NOMENCLATURE WHERE N_CHANGED = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getNomenclatureBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_NOMENCLATURE WHERE N_APPROVED = 0 AND N_CHANGED = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getQuestionBallon() {
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_ANSWER_TITLE WHERE N_UPLOAD = 0", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getQuestionBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c = execCursorQuery("SELECT COUNT(*) FROM T_ANSWER_TITLE WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    /**
     * With "task_execution" on, counts executions not yet sent. Otherwise it counts open tasks
     * active today.
     */
    public int getTaskBallon() {
        String sql;
        Cursor c;

        sql = Global.preferences.getBoolean("task_execution", false) ?
                "SELECT COUNT(N_ID) FROM T_TASK_EXECUTION WHERE N_UPLOAD = 0" : "SELECT COUNT(N_ID) FROM T_TASK WHERE IFNULL(N_DONE,0) = 0 AND N_BEGIN_DATE <= " + System.currentTimeMillis() +
                        " AND N_END_DATE >= " + Global.beginOfDay(System.currentTimeMillis());

        c = execCursorQuery(sql, false);
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    public int getTaskBallonBlue() {
        if (!Global.preferences.getBoolean("guaranteed_delivery", true)) return 0;
        Cursor c;

        if (Global.preferences.getBoolean("task_execution", false)) {
            c = execCursorQuery("SELECT COUNT(N_ID) FROM T_TASK_EXECUTION WHERE N_APPROVED = 0 AND N_UPLOAD = 1", false);
        } else return 0;

        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getInt(0);
            c.close();
        }
        return ret;
    }

    /**
     * Returns the newest message text from this sender, or null.
     */
    public String getLastMessage(String client_id) {
        Cursor c = execCursorQuery("SELECT N_TEXT FROM T_MESSAGE WHERE N_FROM_ID = " + quotesSQL(client_id) + "ORDER BY N_DATE DESC", false);
        String ret = null;
        if (c != null) {
            if (c.moveToFirst()) ret = c.getString(0);
            c.close();
        }
        return ret;
    }

    /**
     * Lists chat contacts. Unless "show_offline_users" is on, only online contacts or ones with
     * new messages are shown. Ordering by "N_ONLINE = 0" puts online contacts first, each part
     * sorted by name.
     */
    public void getMessageClients(ArrayList<Tables.T_MESSAGE_CLIENT> tm_list) {
        tm_list.clear();
        String sql;
        if (!Global.preferences.getBoolean("show_offline_users", false))
            sql = "SELECT * FROM T_MESSAGE_CLIENT WHERE N_ONLINE = 1 OR N_NEW_MESSAGE = 1 ORDER BY N_ONLINE = 0, N_NAME";
        else
            sql = "SELECT * FROM T_MESSAGE_CLIENT ORDER BY N_ONLINE = 0, N_NAME";
        getTable(sql, Tables.T_MESSAGE_CLIENT.class, tm_list, false);
    }

    public void getChatMessages(String current_client_id, String client_id, ArrayList<Tables.T_MESSAGE> list) {
        list.clear();
        getTable("SELECT * FROM T_MESSAGE WHERE " +
                " (N_FROM_ID = " + quotesSQL(current_client_id) + " AND N_TO_ID = " + quotesSQL(client_id) + ") OR " +
                " (N_TO_ID = " + quotesSQL(current_client_id) + " AND N_FROM_ID = " + quotesSQL(client_id) + ")" +
                " ORDER BY N_DATE", Tables.T_MESSAGE.class, list, false);
    }

    /**
     * Inserts a contact seen for the first time. For a known contact, only online state, position
     * and time are updated, so its name and new-message flag stay.
     */
    public void updateMessageClient(Tables.T_MESSAGE_CLIENT mc) {

        Cursor c = execCursorQuery("SELECT * FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        if (c == null || c.getCount() == 0) {
            insertValues(mc);
        } else {
            execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET" + " N_ONLINE = " + (mc.N_ONLINE ? "1" : 0) + ", " +
                    " N_LAT = " + mc.N_LAT + ", " +
                    " N_LNG = " + mc.N_LNG + ", " +
                    " N_DATE = " + mc.N_DATE + " " +
                    "WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        }
        if (c != null) c.close();
    }

    public void clearNewMessage(Tables.T_MESSAGE_CLIENT tm) {
        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_NEW_MESSAGE = 0 WHERE N_ID = " + quotesSQL(tm.N_ID), false);
    }

    /**
     * Replaces the message by id and flags its sender as having a new message.
     */
    public void updateMessage(Tables.T_MESSAGE m) {

        execSimpleQuery("DELETE FROM T_MESSAGE WHERE N_ID = " + quotesSQL(m.N_ID), false);

        insertValues(m);

        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_NEW_MESSAGE = 1 WHERE N_ID = " + quotesSQL(m.N_FROM_ID), false);

    }

    /**
     * Reads the contact's id, name, group and online state, or returns null when the contact is
     * unknown.
     */
    public Tables.T_MESSAGE_CLIENT getMessageClient(String id) {
        Tables.T_MESSAGE_CLIENT result = new Tables.T_MESSAGE_CLIENT();

        Cursor c = execCursorQuery("SELECT * FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(id), false);
        if (c != null)
            if (c.moveToFirst()) {
                result.N_ID = c.getString(c.getColumnIndex("N_ID"));
                result.N_NAME = c.getString(c.getColumnIndex("N_NAME"));
                result.N_GROUP = c.getString(c.getColumnIndex("N_GROUP"));
                result.N_ONLINE = c.getInt(c.getColumnIndex("N_ONLINE")) == 1;
                c.close();
                return result;
            } else c.close();
        return null;
    }

    public void addNewMessage(Tables.T_MESSAGE tm) {
        // New outgoing messages are stored with N_STATUS 2. setStatusMessage changes it later.
        tm.N_STATUS = 2;
        insertValues(tm);
    }

    public void setStatusMessage(Tables.T_MESSAGE tm, int status) {
        execSimpleQueryFast("UPDATE T_MESSAGE SET N_STATUS = " + status + " WHERE N_ID = " + quotesSQL(tm.N_ID));
    }

    public void setAllMessageClientOffline() {
        execSimpleQuery("UPDATE T_MESSAGE_CLIENT SET N_ONLINE = 0", false);
    }

    public boolean messageClientOnline(Tables.T_MESSAGE_CLIENT mc) {
        Cursor c = execCursorQuery("SELECT N_ONLINE FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        boolean result = false;
        if (c != null) {
            c.moveToFirst();
            result = c.getInt(0) == 1;
            c.close();
        }
        return result;
    }

    public boolean haveNewMessage(Tables.T_MESSAGE_CLIENT mc) {
        Cursor c = execCursorQuery("SELECT N_NEW_MESSAGE FROM T_MESSAGE_CLIENT WHERE N_ID = " + quotesSQL(mc.N_ID), false);
        boolean result = false;
        if (c != null) {
            c.moveToFirst();
            result = c.getInt(0) == 1;
            c.close();
        }
        return result;
    }

    // Updates positions of clients already in the list and appends the ones not yet there.
    public void get_MESSAGE_MAP(ArrayList<Tables.O_MESSAGE_MAP> list) {
        // Only contacts with coordinates that reported today are read. Contacts already in the
        // list get the new position in place, and only unseen ones are appended.
        ArrayList<Tables.O_MESSAGE_MAP> new_items = new ArrayList<>();
        ArrayList<Tables.O_MESSAGE_MAP> new_list = new ArrayList<>();

        getTable("SELECT N_ID, N_NAME, N_LAT, N_LNG, N_DATE FROM T_MESSAGE_CLIENT " +
                "WHERE N_LAT <> 0 AND N_LNG <> 0 AND N_DATE > " + Global.beginOfDay(System.currentTimeMillis()), Tables.O_MESSAGE_MAP.class, new_items, false);

        for (Tables.O_MESSAGE_MAP new_item : new_items) {
            boolean is_new = true;
            for (Tables.O_MESSAGE_MAP item : list) {
                if (item.N_ID.equals(new_item.N_ID)) {
                    item.N_LAT = new_item.N_LAT;
                    item.N_LNG = new_item.N_LNG;
                    item.N_DATE = new_item.N_DATE;
                    is_new = false;
                }
            }
            if (is_new) new_list.add(new_item);
        }
        list.addAll(new_list);
    }

    public void fillSearchTable() {
        fillSearchTable(null);
    }





    /**
     * Rebuilds T_SEARCH from clients and documents. An empty name rebuilds every source; otherwise
     * only that table's rows are added. The table is always cleared first, so a single-table
     * rebuild leaves only that table's entries. Document entries read as a localized kind, "№" and
     * number (or "№?"), local date, client name and sum.
     */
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

    /**
     * Rebuilds the search table for the given source and lists its entries sorted by source and
     * text.
     */
    public void get_SEARCH(ArrayList<SearchView.O_SEARCH_ITEM> search, String tableName) {
        if (search == null) search = new ArrayList<>();
        else search.clear();

        fillSearchTable(tableName);
        getTable("SELECT N_ITEM_ID AS N_ID, N_TYPE AS N_TABLE_NAME, N_DESCRIPTION AS N_NAME FROM T_SEARCH WHERE N_DESCRIPTION NOT NULL ORDER BY N_TYPE, N_NAME", SearchView.O_SEARCH_ITEM.class, search, false);
    }

    public void get_SEARCH(ArrayList<SearchView.O_SEARCH_ITEM> search) {
        get_SEARCH(search, null);
    }

    /**
     * Called with null, it lists external items not tied to a client that are active today or
     * undated, new ones first. Given client ids, it lists their items with client name and
     * address. Java passes an empty array, not null, when no ids are given.
     */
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
            // The body is either stored Base64 or, when the text ends with ".body", the name of a
            // file whose content is the Base64. The decoded bytes become a String in the platform
            // charset.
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

    /**
     * Deletes every external item whose end date is set and earlier than today, each with its body
     * file.
     */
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

    /**
     * Deletes the row and the attachment file <uuid>.body. A file that cannot be deleted,
     * including one that does not exist, is logged as a warning.
     */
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

    /**
     * Returns the questionnaire with the answer header given by attid when one exists. The LEFT
     * JOIN still returns the questionnaire when it does not.
     */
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

    /**
     * Finds a questionnaire through its answer id. The INNER JOIN means an unknown answer id
     * returns null.
     */
    public Tables.O_QUESTION_TITLE get_O_QUESTION_TITLE(String atttid){
        String sql = "SELECT o.*, a.N_ID AS N_ANSWER_TITLE_ID, a.N_COMMENT AS N_COMMENT, IFNULL(a.N_UPLOAD,'0') AS N_UPLOAD,  a.N_CLIENTID, c.N_NAME AS N_PARENTNAME, c.N_ADDRESS " +
                "FROM T_QUESTION_TITLE AS o  INNER JOIN T_ANSWER_TITLE AS a ON o.N_ID = a.N_QUESTION_TITLE_ID AND a.N_ID = " + quotesSQL(atttid) + " " +
                "LEFT JOIN T_CLIENT AS c ON c.N_ID = a.N_CLIENTID";

        ArrayList<Tables.O_QUESTION_TITLE> title = new ArrayList<>();
        getTable(sql, Tables.O_QUESTION_TITLE.class, title, false);
        if (title.size()>0) return title.get(0);
        return null;
    }

    /**
     * Lists the questionnaire's rows in order, each with the value from the given answer. Answers
     * are matched by question name, not by id.
     */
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

    /**
     * Lists questionnaires whose period includes now, with N_UPLOAD forced to 0.
     */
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

    /**
     * Saves answers by replacing the answer header and its lines. A new answer gets a random UUID.
     * N_PERIOD is the time since openTime, so 90 seconds on the form gives 90000. The geo address
     * is looked up when a latitude is present. An empty answer takes the row's default value.
     */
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
        // Non-exclusive, so readers using write-ahead logging are not blocked while it is open.
        // Every call must be matched by endTransaction or rollbackTransaction.
        mSqLiteDatabase.beginTransactionNonExclusive();
    }

    public void endTransaction() {
        // Marks the transaction successful before ending it, so its changes are committed.
        mSqLiteDatabase.setTransactionSuccessful();
        mSqLiteDatabase.endTransaction();
    }

    public void rollbackTransaction(){
        // Ends without marking success, which discards the changes made since beginTransaction.
        mSqLiteDatabase.endTransaction();
    }

    /**
     * Adds one entry per questionnaire with its period as description. The alarm is set when any
     * answer exists. With a non-zero beginDate, a questionnaire is kept when its start or end
     * falls in the range. The result list is not cleared first.
     */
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




    /**
     * Counts, per question and value, how many answers to the questionnaire gave that value,
     * ignoring NULL and 'null' values.
     */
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
        // Lists open tasks active today that are for everyone or list this client id anywhere in
        // their N_CLIENTID text. Each task carries this client's execution id when one exists.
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

    /**
     * Returns the open task with this client's execution, stamping the client id on it. Returns
     * null for a done or unknown task.
     */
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

    /**
     * True when an open blocking task is active today.
     */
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
        // Records one execution per task and client, replacing any earlier one, with the tracker's
        // last coordinates when it runs. Executions are then counted over all clients. A task with
        // a non-zero N_ITERATION is marked done once the count reaches it, so a limit of 3 closes
        // at the third execution.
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

    /**
     * Adds one entry per task with its period, its description and the execution count. A task
     * with a limit shows "limit:count", for example "3:1". With startDate set, tasks starting or
     * ending in the range are kept.
     */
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

    /**
     * Closes every task with an execution limit whose executions have reached it, using the same
     * rule as set_TASK_EXECUTE.
     */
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

    /**
     * Removes prices of lists that no longer exist, zero remains and zero-percent discounts.
     */
    public void removeUnnecessaryData() {
        String query = "DELETE FROM T_PRICE WHERE N_PRICEID NOT IN (SELECT N_ID FROM T_PRICE_NAME)";
        execSimpleQueryFast(query);
        query = "DELETE FROM T_REMAINS WHERE N_NUMBER = 0";
        execSimpleQueryFast(query);
        query = "DELETE FROM T_DISCOUNT WHERE N_PERCENT = 0";
        execSimpleQueryFast(query);
    }

    public void setUpperParent() {
        // Parents stored as the text 'null' or as the other listed placeholder become SQL NULL,
        // which sort_HIERARCHY and the IS NULL checks treat as the top level.
        String query = "UPDATE T_NOMENCLATURE SET N_PARENTID = null WHERE N_PARENTID = 'null' OR N_PARENTID = '00000000-0000-0000-0000-000000000000'";
        execSimpleQueryFast(query);
    }

    /**
     * Lists items not marked for removal and, with "option_sort_hierarchy" on, regroups them under
     * their parents.
     */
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

    /**
     * Lists distinct client group names, each as both id and name, followed by an "all items"
     * entry with a null id.
     */
    public ArrayList<O_BASE_INFO_TYPE> getClientGroups() {
        ArrayList<O_BASE_INFO_TYPE> groups = new ArrayList<>();
        String query = "SELECT DISTINCT " +
                "N_GROUP_NAME AS N_ID, " +
                " N_GROUP_NAME AS N_NAME FROM T_CLIENT WHERE IFNULL(N_REMOVE_MARKER,0) = 0 AND IFNULL(N_GROUP_NAME,'null') <> 'null'";
        getTable(query, O_BASE_INFO_TYPE.class, groups, false);
        groups.add(new O_BASE_INFO_TYPE(null, Global.getResourceString(R.string.all_items)));
        return groups;
    }

    /**
     * Reads one row by N_ID from the table named after the class. Returns null for a null id or a
     * missing row.
     */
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

    /**
     * Same as getItem but matches N_NAME. The first matching row is returned.
     */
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

    /**
     * Builds one object from the current cursor row. Fields without a column, or of a type
     * getHashTypes does not know, are skipped. Any reflection error returns null.
     */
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

    /**
     * Deletes the price list and every price in it.
     */
    public void removePriceName(String priceNameId) {
        String query = "DELETE FROM T_PRICE_NAME WHERE N_ID = " + quotesSQL(priceNameId);
        execSimpleQueryFast(query);

        query = "DELETE FROM T_PRICE WHERE N_PRICEID = " + quotesSQL(priceNameId);
        execSimpleQueryFast(query);
    }

    /**
     * The highest sort order among items. An empty table gives NULL, which reads as 0.
     */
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

    /**
     * Marks a group and, recursively, everything below it. Only children whose marker is currently
     * off are selected. Child items are also queued as changed and unapproved; groups are saved
     * with only the marker changed.
     */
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

        // Marks every item of the assortment and queues them as changed and unapproved, in one
        // statement.
        String query = "UPDATE T_NOMENCLATURE SET N_REMOVE_MARKER = " + (enable ? 1 : 0) + ",N_CHANGED = 1, N_APPROVED = 0 WHERE N_ASSORTMENTID = " + quotesSQL(g_assortment.N_ID);
        execSimpleQueryFast(query);
    }

    public void deleteClientGroup(String name) {
        // Removes the group name from its clients; the group itself exists only as that name.
        String query = "UPDATE T_CLIENT SET N_GROUP_NAME = NULL WHERE N_GROUP_NAME = " + quotesSQL(name);
        execSimpleQueryFast(query);
    }

    public void fillPhoneCallsArray(ArrayList<E_PHONE_CALLS> dest) {
        // Lists calls newest first. Each call's title and description come from the linked
        // client's name and address.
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

    /**
     * Returns the dynamic fields that apply to this document table, or to all tables, and to this
     * client, or to all clients, in order. A required field of type 3 with items gets an
     * upper-case "not chosen" item first. Each field then loads its items and its values for the
     * document.
     */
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

    /**
     * Joins the document's dynamic values as "title value" lines, trimmed.
     */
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
        // Returns order-sum discount steps for this client or for everyone, smallest threshold
        // first.
        String query = "SELECT * FROM T_DISCOUNT_ORDER WHERE N_CLIENT_ID IS NULL OR N_CLIENT_ID = " + quotesSQL(clientId) + " ORDER BY N_SUM_LIMIT";
        getTable(query, T_DISCOUNT_ORDER.class, discountOrder, false);
        return discountOrder;
    }

    /**
     * True when some dynamic field is defined for T_EXTERNAL.
     */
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

    /**
     * Sums each returnable item's quantity and value for the client. Orders add and returns
     * subtract, so the result is what the client still holds.
     */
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
        // Clients holding returnables. The summed value is put into N_MAX_DEBT, and each client is
        // mapped to its per-item list from get_RETURNABLE.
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

    /**
     * Updates the comment of the photo stored at this path, if one exists, and saves it back.
     */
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
