/*
 * Edit-text preference that keeps only ASCII letters, digits and spaces in stored text, so "A-1
 * b!" becomes "A1 b"; null passes through.
 */
package com.minedor.mobilesales.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class SymbolEditPreference extends EditTextPreference {
    public SymbolEditPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        super.setText(text == null ? null : text.replaceAll("[^A-Za-z0-9 ]", ""));
    }

}
