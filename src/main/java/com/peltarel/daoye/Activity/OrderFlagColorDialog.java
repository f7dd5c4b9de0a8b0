/*
 * Shows six coloured flag labels and reports which one the user taps. The names and colours come
 * from AppHelper.getColorOptions, read in onAttach and applied in onCreateView; the first six
 * pairs fill the labels in order. The dialog is its own click listener and maps each label id to
 * an index from 0 to 5. The host activity must implement FlagColorListener, which receives the
 * index before the dialog is dismissed. Tapping the mask closes the dialog without a callback.
 */
package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;

import java.util.ArrayList;

public class OrderFlagColorDialog extends DialogFragment implements View.OnClickListener {
    private FlagColorListener listener;
    private TextView flag1Label;
    private TextView flag2Label;
    private TextView flag3Label;
    private TextView flag4Label;
    private TextView flag5Label;
    private TextView flag6Label;
    /**
     * Read when the fragment is attached. getColorOptions must return at least six entries, or
     * onCreateView throws.
     */
    private ArrayList<Pair<String, Integer>> flagColors;

    public interface FlagColorListener {
        void onFlagSelected(int index);
    }

    /**
     * With no listener attached the tap is ignored and the dialog stays open; otherwise the index
     * is reported first and the dialog then closes.
     */
    private void selectFlag(int index) {
        if (listener != null) {
            listener.onFlagSelected(index);
            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The options are loaded before the listener cast, so they are already set by the time
        // onCreateView reads them.
        flagColors = AppHelper.getColorOptions(activity);
        try {
            listener = (FlagColorListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FlagColorListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Label ids map to indexes in layout order, e.g. a tap on tv_flag_3 reports index 2;
        // clicks on other views do nothing.
        if (v.getId() == R.id.tv_flag_1) {
            selectFlag(0);
        }

        if (v.getId() == R.id.tv_flag_2) {
            selectFlag(1);
        }

        if (v.getId() == R.id.tv_flag_3) {
            selectFlag(2);
        }

        if (v.getId() == R.id.tv_flag_4) {
            selectFlag(3);
        }

        if (v.getId() == R.id.tv_flag_5) {
            selectFlag(4);
        }

        if (v.getId() == R.id.tv_flag_6) {
            selectFlag(5);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_flag_color_dialog, container, false);

        flag1Label = (TextView) rootView.findViewById(R.id.tv_flag_1);
        flag2Label = (TextView) rootView.findViewById(R.id.tv_flag_2);
        flag3Label = (TextView) rootView.findViewById(R.id.tv_flag_3);
        flag4Label = (TextView) rootView.findViewById(R.id.tv_flag_4);
        flag5Label = (TextView) rootView.findViewById(R.id.tv_flag_5);
        flag6Label = (TextView) rootView.findViewById(R.id.tv_flag_6);

        // Each label shows the first element of its pair as text and the second element as its
        // background colour.
        flag1Label.setText(flagColors.get(0).first);
        flag2Label.setText(flagColors.get(1).first);
        flag3Label.setText(flagColors.get(2).first);
        flag4Label.setText(flagColors.get(3).first);
        flag5Label.setText(flagColors.get(4).first);
        flag6Label.setText(flagColors.get(5).first);

        flag1Label.setBackgroundColor(flagColors.get(0).second);
        flag2Label.setBackgroundColor(flagColors.get(1).second);
        flag3Label.setBackgroundColor(flagColors.get(2).second);
        flag4Label.setBackgroundColor(flagColors.get(3).second);
        flag5Label.setBackgroundColor(flagColors.get(4).second);
        flag6Label.setBackgroundColor(flagColors.get(5).second);

        flag1Label.setOnClickListener(this);
        flag2Label.setOnClickListener(this);
        flag3Label.setOnClickListener(this);
        flag4Label.setOnClickListener(this);
        flag5Label.setOnClickListener(this);
        flag6Label.setOnClickListener(this);

        // Closing from the mask reports no selection to the listener.
        rootView.findViewById(R.id.mask_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
