/*
 * Draws one row per PeriodStats in a RecyclerView: the period start date, an optional weekday
 * name, and a StatBar scaled against a shared maximum with a numeric label. The adapter keeps the
 * caller's list plus a mode and a maximum that apply to every row. All three are read at bind
 * time, so changes show only on rows bound afterwards. The click listener is handed to each holder
 * when it is created, and the holder reports its last bound position on tap. Two static helpers
 * produce year labels with a 年 suffix.
 */
package com.peltarel.daoye.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.PeriodStats;
import com.peltarel.daoye.widget.StatBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class StatAdapter extends RecyclerView.Adapter<StatAdapter.StatViewHolder> {

    private ArrayList<PeriodStats> stats;

    private int mode;

    private double maxValue;

    private OnItemClickListener clickListener = null;

    /**
     * Moves a calendar set to now back one year and formats the year number, so in any year N the
     * result is N-1 followed by 年.
     */
    public static String previousYear() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(GregorianCalendar.YEAR, -1);
        return String.format("%d年", cal.get(GregorianCalendar.YEAR));
    }

    public static String currentYear(){
        return DateFormat.format("yyyy年", new Date()).toString();
    }

    @Override
    public StatViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_stat, viewGroup, false);
        StatViewHolder vh = new StatViewHolder(v);
        // Only holders created after setClickListener receive the new listener; holders already
        // created keep the one they were given, which may be null.
        vh.setClickListener(clickListener);
        return vh;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(StatViewHolder viewHolder, int position) {
        if(position < this.getItemCount()) {
            PeriodStats period = this.stats.get(position);
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd");
            viewHolder.dateText.setText(fmt.format(period.getStart()));
            // Periods of type 1 hide the weekday line; any other type shows the full weekday name
            // of the start date, in the device's default locale.
            if (period.getType() == 1) {
                viewHolder.dayText.setVisibility(View.GONE);
            } else {
                // show day of week
                viewHolder.dayText.setVisibility(View.VISIBLE);
                fmt = new SimpleDateFormat("EEEE");
                viewHolder.dayText.setText(fmt.format(period.getStart()));
            }

            viewHolder.position = position;

            viewHolder.bar.setMaxValue(maxValue);

            // Mode 0 plots the buyers' total fee, mode 1 the difference, and any other mode the
            // order count; the same value feeds both the bar and the label.
            if(mode == 0){
                viewHolder.bar.setValue(period.getSummary().getBuyerTotalFee());
                viewHolder.valueLabel.setText(
                        AppHelper.formatDecimal(period.getSummary().getBuyerTotalFee(), 2));
            } else if (mode == 1) {
                viewHolder.bar.setValue(period.getSummary().getDifference());
                viewHolder.valueLabel.setText(AppHelper.formatDecimal(period.getSummary().getDifference(), 2));
            } else {
                viewHolder.bar.setValue(period.getSummary().getOrderCount());
                viewHolder.valueLabel.setText(AppHelper.formatDecimal(period.getSummary().getOrderCount(), 2));
            }

            // Asks the bar's container to redraw after the bar's maximum and value have changed.
            viewHolder.barHolder.invalidate();
        }
    }

    public void setStats(ArrayList<PeriodStats> stats) {
        this.stats = stats;
    }

    @Override
    public int getItemCount() {
        return stats.size();
    }

    public static class StatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView dateText;
        private TextView dayText;

        private RelativeLayout barHolder;

        private TextView valueLabel;

        private StatBar bar;

        /**
         * Updated on every bind and passed to the click listener, so a recycled holder reports the
         * row it currently shows.
         */
        public int position;

        private OnItemClickListener clickListener = null;

        public StatViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView)itemView.findViewById(R.id.tv_date);
            dayText = (TextView)itemView.findViewById(R.id.tv_day);
            valueLabel = (TextView)itemView.findViewById(R.id.tv_value_label);
            barHolder = (RelativeLayout) itemView.findViewById(R.id.barHolder);
            bar = (StatBar) itemView.findViewById(R.id.bar);

            itemView.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(view, position);
            }

        }
    }
}
