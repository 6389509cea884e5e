package com.minedor.mobilesales.database;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

@SuppressLint("Range")
public class DataBaseHelper
{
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
	
	public boolean get_ADRESSES(String parentId, ArrayList<O_ADDRESS> result)
	{
		result.clear();
		
		return getTable("SELECT DISTINCT * FROM T_CLIENT " +
								  " WHERE N_ID = " + quotesSQL(parentId) +
				  				  " ORDER BY N_NAME", O_ADDRESS.class,result,false);
	}
	
	
	public void get_LOGS(ArrayList<X_LOG> logs)
	{
		logs.clear();
		
		logs.addAll(Logger.getInstance().getLogs());
	}
	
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

		ArrayList<?> d = getTable(T_DEBTS.class, T_DEBTS.class,"N_PARENTID = " + p + " AND n_SUM_OVERDUE > 0", null, false);
		
		if(d!=null)
			result.addAll((Collection<? extends T_DEBTS>) d);
	}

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
	
	public ArrayList<O_BASE_INFO_TYPE> get_NOMEN_GROUPS_ADD()
	{
		ArrayList<O_BASE_INFO_TYPE> result = new ArrayList<O_BASE_INFO_TYPE>();

		getTable("SELECT N_ID, N_NAME, N_SORTORDER AS N_INT FROM T_NOMENCLATURE " +
							"WHERE IFNULL(N_ISGROUP,0) = 1 AND IFNULL(N_REMOVE_MARKER,0) = 0",
							O_BASE_INFO_TYPE.class,result,false);

		result.add(new O_BASE_INFO_TYPE(null, ""));
		
		return result;
	}
	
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
}
