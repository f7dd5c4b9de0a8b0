/*
 * Lists customers in a RecyclerView, showing name, phone and address, with a text filter over
 * them. The adapter keeps two lists: customers is the full set, and filteredCustomers is what the
 * rows show. getItemCount, bindItem and removeCustomer all index filteredCustomers. setCustomers
 * points both fields at the same list. The filter runs through getFilter().filter(...):
 * performFiltering builds a new list from customers, and publishResults swaps it into
 * filteredCustomers and redraws the rows. Click handling matches the other adapters: holders
 * receive the listener when they are created and report the bound position.
 */
package com.peltarel.daoye.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.Utility.AppHelper;
import com.peltarel.daoye.Utility.OnItemClickListener;
import com.peltarel.daoye.model.Customer;

import java.util.ArrayList;

public class CustomerAdapter extends RecyclerView.Adapter implements Filterable {

    public static class CustomerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TextView telView;
        public TextView addressView;
        private OnItemClickListener clickListener = null;

        public int position;

        public CustomerHolder(View itemView)
        {
            super(itemView);
            this.nameView = (TextView)itemView.findViewById(R.id.tv_name);
            this.telView = (TextView)itemView.findViewById(R.id.tv_tel);
            this.addressView = (TextView)itemView.findViewById(R.id.tv_address);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view)
                {
                    CustomerHolder.this.itemView.showContextMenu();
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
     * Inner (non-static) class, so it reads and writes the adapter's customers and
     * filteredCustomers fields directly.
     */
    class CustomerFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            // A null or empty query returns the full customers list itself, not a copy, so
            // filteredCustomers points at the master list again.
            if(charSequence!=null && !AppHelper.isNullOrEmpty(charSequence.toString()))
            {
                // The query is lowercased here and each search index is lowercased below, so
                // matching ignores case. For example, "LI" matches a search index "Zhang Li".
                charSequence = charSequence.toString().toLowerCase();
                // Android's Filter runs performFiltering on a worker thread, so this reads
                // customers off the UI thread.
                ArrayList<Customer> rawValues = customers;
                final int count = rawValues.size();
                final ArrayList<Customer> newValues = new ArrayList<Customer>(count);

                for (int i = 0; i < count; i++) {
                    Customer raw = rawValues.get(i);
                    // Customers whose search index is null never match a non-empty query, and the
                    // order of the matches follows the master list.
                    if (raw.getSearchIndex()!=null && raw.getSearchIndex().toLowerCase().contains(charSequence)) {
                        newValues.add(raw);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            } else {
                results.values = customers;
                results.count = customers.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            // Without results the current filtered list and display stay as they were.
            if (results == null || results.values == null) {
                return;
            }

            // Runs on the UI thread. Replacing the list and then calling notifyDataSetChanged
            // rebinds every visible row against the new positions.
            filteredCustomers =  (ArrayList<Customer>)results.values;
            notifyDataSetChanged();
        }
    }

    private ArrayList<Customer> customers = null;
    /**
     * The list the rows show. It is the same object as customers until a non-empty query publishes
     * its own list.
     */
    private ArrayList<Customer> filteredCustomers = null;
    private OnItemClickListener clickListener = null;
    private CustomerFilter filter = new CustomerFilter();

    public CustomerAdapter()
    {
    }

    @Override
    public CustomerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_customer, parent, false);
        CustomerHolder holder = new CustomerHolder(itemView);
        holder.setClickListener(clickListener);
        return holder;
    }

    public ArrayList<Customer> getFilteredCustomers()
    {
        return filteredCustomers;
    }

    public void removeCustomer(int position)
    {
        // The position is the displayed one, so the customer is taken from the filtered list first
        // and then removed from the master list by object, so it stays gone when the filter is
        // cleared.
        Customer customer = filteredCustomers.remove(position);
        customers.remove(customer);
        notifyDataSetChanged();
    }

    public void setClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    public void bindItem(CustomerHolder holder, int position)
    {
        // A position at or past the filtered size leaves the row as it was.
        if(position<getItemCount()) {
            Customer item = filteredCustomers.get(position);
            holder.nameView.setText(item.getCustomerName());
            holder.telView.setText(item.getTel());
            holder.addressView.setText(item.getAddress());
            holder.position = position;
        }
    }

    public void setCustomers(ArrayList<Customer> customers)
    {
        this.customers = customers;
        // Until a filter runs, both fields reference one list, so changes made to it through
        // either field appear in both.
        filteredCustomers = customers;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts only the customers currently shown, so it shrinks while a query is active.
        // setCustomers must have been called first.
        return filteredCustomers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CustomerHolder) holder, position);
    }
}
