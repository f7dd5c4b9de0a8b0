/*
 * Focus listener for EditText fields that hold a number: it clears a lone "0" when the field gains
 * focus and writes "0" back when the field loses focus while empty.
 */
package com.peltarel.daoye.Utility;

import android.view.View;
import android.widget.EditText;

public class ZeroFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        // Attach this only to EditText views; any other view throws ClassCastException here.
        EditText editText = (EditText)v;

        if(hasFocus && editText.getText().toString().equals("0")) {
            editText.setText("");
        } else if(!hasFocus && AppHelper.isNullOrEmpty(editText.getText().toString())) {
            editText.setText("0");
        }
    }
}
