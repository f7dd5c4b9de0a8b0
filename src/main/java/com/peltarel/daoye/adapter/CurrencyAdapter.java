/*
 * Shows a list of currencies in a RecyclerView, one row per Currency with its name and its rate.
 * setCurrencies supplies the backing list, which the adapter keeps by reference.
 * onCreateViewHolder inflates a row and gives it the adapter's click listener, and
 * onBindViewHolder forwards to bindItem, which fills the row and records its position so that a
 * tap reports that index. A long press opens the row's context menu and does not call the item
 * listener.
 */
package com.peltarel.daoye.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.Currency;

import java.util.ArrayList;

public class CurrencyAdapter extends RecyclerView.Adapter {

    public static class CurrencyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TextView rateView;
        private OnItemClickListener clickListener = null;

        /**
         * Rewritten on every bind, so a tap on a recycled row reports the index it shows now, not
         * the one it showed when it was created.
         */
        public int position;

        public CurrencyHolder(View itemView)
        {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.tv_currency_name);
            this.rateView = (TextView)itemView.findViewById(R.id.tv_currency_rate);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view)
                {
                    // Opens the context menu for the row view, then returns true so the long press
                    // is marked as handled.
                    CurrencyHolder.this.itemView.showContextMenu();
                    return true;
                }
            });
        }

        public void setClickListener(OnItemClickListener click)
        {
            clickListener = click;
        }

        @Override
        public void onClick(View v) {
            if(clickListener!=null)
                clickListener.onItemClick(v, position);
        }


    }

    /**
     * Kept by reference and not copied. getItemCount reads its size, so setCurrencies must be
     * called before the list is attached or measured.
     */
    private ArrayList<Currency> currencies = null;
    private OnItemClickListener clickListener = null;

    public CurrencyAdapter()
    {
    }

    @Override
    public CurrencyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_currency, parent, false);
        CurrencyHolder holder = new CurrencyHolder(itemView);
        // The listener is copied into the holder only here. Call setClickListener before rows are
        // laid out, because later changes do not reach holders that already exist.
        holder.setClickListener(clickListener);
        return holder;
    }

    public ArrayList<Currency> getCurrencies()
    {
        return currencies;
    }

    public void setClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    public void bindItem(CurrencyHolder holder, int position)
    {
        // A position past the end of the list leaves the row as it was.
        if(position<getItemCount())
        {
            Currency currency = currencies.get(position);
            holder.nameView.setText(currency.getName());
            // Writes a fixed "1:" prefix before the rate, which AppHelper.formatDecimal formats
            // with 6 as its second argument.
            holder.rateView.setText(String.format("1:%s", AppHelper.formatDecimal(currency.getRate(), 6)));
            holder.position = position;
        }
    }

    public void setCurrencies(ArrayList<Currency> currencies)
    {
        this.currencies = currencies;
    }

    @Override
    public int getItemCount() {
        return currencies.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CurrencyHolder) holder, position);
    }
}
