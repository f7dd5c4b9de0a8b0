package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and hands it to the host activity, which checks it.
 */
public class DatePickerDialog extends DialogFragment {

    public interface DatePickerListener {
        void onDatePicked(Date date);
    }

    private DatePickerListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (DatePickerListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(getActivity());
        return new AlertDialog.Builder(getActivity())
                .setTitle("选择日期")
                .setView(picker)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        listener.onDatePicked(calendar.getTime());
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
