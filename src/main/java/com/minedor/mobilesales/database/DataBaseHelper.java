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

@SuppressLint("Range")
public class DataBaseHelper {
	
	public final static int DATA_BASE_VERSION = 189;
	private static final int TYPE_STRING = 0;
	private static final int TYPE_BOOLEAN = 1;
	private static final int TYPE_LONG = 2;
	private static final int TYPE_INT = 3;
	private static final int TYPE_FLOAT = 4;
	private static final int TYPE_DOUBLE = 5;
	private static final int TYPE_BLOB = 6;
	private static DataBaseHelper sInstance;
	private final List<String> mDocumentTables = Arrays.asList(new String[]{Tables.T_ORDER_TITLE.class.getSimpleName(),
			Tables.T_RETURN_TITLE.class.getSimpleName(), Tables.T_STORECHECK_TITLE.class.getSimpleName(),
			Tables.T_PURCHASE_TITLE.class.getSimpleName(), Tables.T_INVENTORY_TITLE.class.getSimpleName()});
	private final SQLiteDatabase mSqLiteDatabase;

	@SuppressLint("UseSparseArrays")
	private DataBaseHelper() {
		File file = null;
		try {
			file = new File(Global.dataBaseDirectory + "database.db");
			if (!file.exists())
				try {
					InputStream myInput = Global.resources.openRawResource(R.raw.database);
					FileOutputStream myOutput = new FileOutputStream(Global.dataBaseDirectory + "database.db");
					byte[] buffer = new byte[1024];
					int length;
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

		mSqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(file.getAbsolutePath(), null);
		optimize();
	}

	public static synchronized DataBaseHelper getInstance() {
		if (sInstance == null)
			sInstance = new DataBaseHelper();
		return sInstance;
	}

	public void close() {
		if (mSqLiteDatabase.isOpen())
			mSqLiteDatabase.close();
		sInstance = null;
	}

	public void createTables(boolean isRenewTable) {
		boolean isUpdateIndex;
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
			Cursor cursor = execCursorQuery(new StringBuilder("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='T_NOMEN_CLIENT'").toString(), false);
			if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
				cursor.close();
				if (isUpdateIndex)
					createIndex();
				return;
			}
		}

		for (Class<?> tablesClass : Tables.class.getDeclaredClasses()) {
			String tableName = tablesClass.getSimpleName();
			if (tableName.startsWith("T_")) {
				if (isRenewTable) {
					execSimpleQueryFast(new StringBuilder("DROP TABLE IF EXISTS " + tableName).toString());
					Global.log(R.string.log_db_renew_table, tableName, false);
				}
				StringBuilder stringBuilder = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + "(");
				for (Field field : tablesClass.getFields()) {
					String fieldName = field.getName();
					if (fieldName.startsWith("N_")) {
						String typeSQL = convertTypeSQL(field.getType().getSimpleName());
						if (Global.isEmpty(typeSQL))
							Global.log("Error, type not convert:" + field.getType().getSimpleName(), false);
						else if (fieldName.equals("N_ID"))
							stringBuilder.append(fieldName).append(" ").append(typeSQL).append(" PRIMARY KEY,");
						else
							stringBuilder.append(fieldName).append(" ").append(typeSQL).append(",");
					}
				}
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
				stringBuilder.append(")");
				execSimpleQueryFast(stringBuilder.toString());
			}
		}
		createIndex();
	}

	private void createIndex() {
		String fieldName;
		// Сносим все индексы
		Cursor cursor = execCursorQuery("SELECT name FROM sqlite_master WHERE type == 'index'", false);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				fieldName = cursor.getString(0);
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
						if (!typeSQL.equals("float") && !typeSQL.equals("long") && !typeSQL.equals("double") && !typeSQL.equals("boolean") && !typeSQL.equals("byte[]")) {
							if (fieldName.endsWith("ID"))
								execSimpleQueryFast("CREATE INDEX IF NOT EXISTS " + tableName + "_" + fieldName + "_idx ON " + tableName + " (" + fieldName + " ASC)");
						}
					}
				}
			}
		}
	}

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
					rollbackTransaction();
				} catch (Exception e) {
					e.printStackTrace();
				}
			Global.log(ex);
			if (ex.getMessage() != null && ex.getMessage().contains("no such column")) {
				updateDataBase();
			}
			return false;
		}
	}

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
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	public Object copyObject(Object object) {
		Class classObject = object.getClass();
		Object newObject = null;
		try {
			newObject = classObject.newInstance();
			for (Field field : classObject.getFields()) {
				field.setAccessible(true);
				field.set(newObject, field.get(object));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newObject;
	}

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

	public boolean insertValues(String table, Map<String, String> map) {
		return insertValues(table, map, null);
	}

	private final Map<String, Class<?>> sTablesName = new HashMap<>();
	private final HashMap<String, HashMap<Field, Integer>> sTableMap = new HashMap<>();

	@SuppressWarnings("UnusedReturnValue")
	public HashMap<Field, Integer> getCacheClassTable(String tableName, Class<?> tableClass) {
		HashMap<Field, Integer> mapTables = sTableMap.get(tableName);
		if (mapTables == null) {
			if (tableClass == null) {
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
				mapTables.put(field, getHashTypes().get(field.getType().getSimpleName()));
			}
		}
		return mapTables;
	}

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

		HashMap<Field, Integer> typeTable = getCacheClassTable(table, null);

		if (typeTable == null) {
			Global.log("Error: Not found a table called:" + table, false);
			return false;
		}
		boolean isClientTable = "T_CLIENT".equals(table);
		for (Field field : typeTable.keySet()) {
			String fieldName = field.getName();
			String value = values.get(fieldName);
			if (Global.isEmpty(value))
				continue;

			Integer fieldType = typeTable.get(field);
			if (fieldType != null) {
				switch (fieldType) {
					case TYPE_STRING:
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

		vTextOther.putAll(vText);

		String columns = vTextOther.keySet().toString().replace('[', '(').replace(']', ')');
		String values2 = vTextOther.values().toString().replace('[', '(').replace(']', ')');

		if (!Global.FIRST_LOAD) {
			if (!isDelete && synchronizedTables != null && synchronizedTables.contains(table)) {
				sql = new StringBuilder("INSERT OR REPLACE INTO " + table + " " + columns + " VALUES " + values2).toString();
				execSimpleQueryFast(sql);
				return true;
			} else {
				StringBuilder stringBuilder;
				if (nId != null) {
					stringBuilder = new StringBuilder("DELETE FROM " + table + " WHERE N_ID=" + quotesSQL(nId));
					if (isClientTable)
						// Не удаляем изменённых и неподтверждённых клиентов
						stringBuilder.append(" AND IFNULL(N_CHANGED,0) = 0 AND IFNULL(N_APPROVED,1) = 1 ");
				} else {
					// Условие удаления строится только по строковым полям
					stringBuilder = new StringBuilder("DELETE FROM " + table + " WHERE ");
					for (String fieldName : vText.keySet())
						stringBuilder.append(fieldName).append("=").append(vText.get(fieldName)).append(" AND ");
					stringBuilder.append("1");
					stringBuilder = new StringBuilder(stringBuilder.toString().replace("=null", " IS NULL"));
				}
				execSimpleQueryFast(stringBuilder.toString());
			}
		}


		if (!isDelete) {
			sql = new StringBuilder("INSERT OR IGNORE INTO " + table + " " + columns + " VALUES " + values2).toString();
			execSimpleQueryFast(sql);
		}
		return true;
	}


	public long insert(String table, ContentValues contentValues) {
		return mSqLiteDatabase.insert(table, null, contentValues);
	}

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
			if (value == null) {
				statement.bindNull(indA);
				indA++;
				continue;
			}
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
					statement.bindDouble(indA, (Double) value);
					break;
				case TYPE_BLOB:
					statement.bindBlob(indA, (byte[]) value);
					break;
			}
			indA++;
		}
		statement.executeInsert();
	}

	public boolean insertValues(Object object) {
		Class classObject = object.getClass();
		String table = classObject.getSimpleName();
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
							value = (array != null) ? new String(array, "UTF-8") : "null";
						} catch (Exception ex) {
							Log.e("MobileSales", "Field conversion error" + ex);
							continue;
						}
						break;
					case TYPE_STRING:
						if ("null".equals(value))
							value = null;
						else {
							value = quotesSQL(value);
						}
						break;
					case TYPE_BOOLEAN:
						value = value.equals("true") ? "1" : "0";
						break;
				}
			fields.append(value).append(",");
		}

		sSQL = fields.toString();
		sql = sSQL.substring(0, sSQL.length() - 1) + ")";
		return execSimpleQuery(sql, false);
	}

	public String quotesSQL(String value) {
		if (value != null)
			return "'" + value.replace("'", "''") + "'";
		else
			return "'null'";
	}

}
