// Small working replacement for the options picker (com.bigkoo.pickerview), which no registry here
// serves with the API the app calls: a dialog with two linked columns of options.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;

public class a_2<T> {

    /** Told which option of each column was picked. */
    public interface a_3 {
        void a(int options1, int options2, int options3);
    }

    private final Context context;
    private ArrayList<T> options1 = new ArrayList<>();
    private ArrayList<ArrayList<T>> options2 = new ArrayList<>();
    private String title;
    private boolean cyclic;
    private a_3 listener;

    public a_2(Context context) {
        this.context = context;
    }

    /** The first column's options and, for each of them, the second column's. */
    public void a(ArrayList<T> options1, ArrayList<ArrayList<T>> options2, boolean linkage) {
        this.options1 = options1;
        this.options2 = options2;
    }

    public void a(String title) {
        this.title = title;
    }

    public void a(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void a(a_3 listener) {
        this.listener = listener;
    }

    /** Shows the picker. */
    public void d() {
        final NumberPicker first = new NumberPicker(context);
        final NumberPicker second = new NumberPicker(context);
        setOptions(first, options1);
        setOptions(second, options2.isEmpty() ? new ArrayList<T>() : options2.get(0));
        first.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setOptions(second, options2.get(newVal));
            }
        });
        LinearLayout columns = new LinearLayout(context);
        columns.addView(first, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        columns.addView(second, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(columns)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) listener.a(first.getValue(), second.getValue(), 0);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void setOptions(NumberPicker picker, ArrayList<T> options) {
        String[] labels = new String[Math.max(options.size(), 1)];
        labels[0] = "";
        for (int i = 0; i < options.size(); i++) {
            T option = options.get(i);
            labels[i] = option instanceof com.bigkoo.pickerview.c.a_2 ? ((com.bigkoo.pickerview.c.a_2) option).a() : String.valueOf(option);
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(cyclic);
        picker.setValue(0);
    }
}
