package com.minedor.mobilesales.calc;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.utils.ActivityBack;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A simple calculator: digits, the four operations, "=" and "C". Operations are applied from left to right.
 */
public class CalculatorView extends ActivityBack {
    private TextView mDisplay;
    private double mAccumulator;
    private String mOperator;
    private boolean mNewNumber = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator_view);
        ((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.button_calc));
        mDisplay = findViewById(R.id.number_view);
        clear();
    }

    /**
     * Called by every key of the layout; the key's text says what it does.
     */
    public void onClickKey(View v) {
        String key = ((Button) v).getText().toString();
        switch (key) {
            case "C":
                clear();
                break;
            case "=":
                calculate();
                mOperator = null;
                break;
            case "+":
            case "-":
            case "*":
            case "/":
                if (!mNewNumber || mOperator == null)
                    calculate();
                mOperator = key;
                break;
            case ".":
                if (mNewNumber)
                    mDisplay.setText("0.");
                else if (!mDisplay.getText().toString().contains("."))
                    mDisplay.append(".");
                mNewNumber = false;
                break;
            default: // a digit
                if (mNewNumber || "0".contentEquals(mDisplay.getText()))
                    mDisplay.setText(key);
                else
                    mDisplay.append(key);
                mNewNumber = false;
                break;
        }
    }

    private void clear() {
        mAccumulator = 0;
        mOperator = null;
        mNewNumber = true;
        mDisplay.setText("0");
    }

    private void calculate() {
        double value;
        try {
            value = Double.parseDouble(mDisplay.getText().toString());
        } catch (NumberFormatException e) { // "Error" on the display
            value = 0;
        }
        if (mOperator == null)
            mAccumulator = value;
        else
            switch (mOperator) {
                case "+":
                    mAccumulator += value;
                    break;
                case "-":
                    mAccumulator -= value;
                    break;
                case "*":
                    mAccumulator *= value;
                    break;
                case "/":
                    mAccumulator /= value;
                    break;
            }
        mNewNumber = true;
        if (Double.isNaN(mAccumulator) || Double.isInfinite(mAccumulator)) {
            clear();
            mDisplay.setText("Error");
            return;
        }
        mDisplay.setText(BigDecimal.valueOf(mAccumulator).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
    }
}
