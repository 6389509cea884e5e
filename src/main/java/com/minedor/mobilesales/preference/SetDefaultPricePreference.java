/*
 * List preference whose choices are the price names loaded from the database once, during
 * construction: each entry shows an N_NAME and stores the matching N_ID.
 */
package com.minedor.mobilesales.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;

import java.util.ArrayList;

public class SetDefaultPricePreference extends ListPreference {

    public SetDefaultPricePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        ArrayList<Tables.T_PRICE_NAME> arrayList = new ArrayList<>();
        DataBaseHelper.getInstance().get_PRICE_NAME(arrayList);

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // Names and ids are added in the same loop so their indices stay aligned; an empty table
        // gives empty lists.
        for (Tables.T_PRICE_NAME type : arrayList) {
            names.add(type.N_NAME);
            values.add(type.N_ID);
        }
        setEntries(names.toArray(new String[0]));
        setEntryValues(values.toArray(new String[0]));
    }
}
