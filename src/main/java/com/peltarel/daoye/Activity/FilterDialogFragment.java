package com.peltarel.daoye.Activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.peltarel.daoye.R;
import com.peltarel.daoye.adapter.FilterAdapter;

import java.util.ArrayList;

/**
 * A list to pick one row from; OK reports the row's index in the given items, "clear" reports -1.
 * It carries a goods and a price entity for the listener that opened it.
 */
public class FilterDialogFragment extends DialogFragment {

    public interface FilterSelectListener {
        void onFilterSelected(FilterDialogFragment dialog, int which);
    }

    private String title;
    private ArrayList<String> items = new ArrayList<>();
    private final ArrayList<Integer> shownIndexes = new ArrayList<>();
    private int selectedIndex = -1;
    private boolean showColors;
    private boolean allowUnselect = true;
    private boolean searchable;
    private FilterSelectListener selectListener;
    private Object goods;
    private Object entity;
    private FilterAdapter adapter;

    public void setTitle(String title) { this.title = title; }
    public void setItems(ArrayList<String> items) { this.items = items; }
    public void setSelectedIndex(int index) { this.selectedIndex = index; }
    public void setShowColors(boolean show) { this.showColors = show; }
    public void setAllowUnselect(boolean allow) { this.allowUnselect = allow; }
    public void setSearchable(boolean searchable) { this.searchable = searchable; }
    public void setDismissible(boolean dismissible) { setCancelable(dismissible); }
    public void setSelectListener(FilterSelectListener listener) { this.selectListener = listener; }
    public void setGoods(Object goods) { this.goods = goods; }
    public Object getGoods() { return goods; }
    public void setEntity(Object entity) { this.entity = entity; }
    public Object getEntity() { return entity; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_dialog, container, false);
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);

        adapter = new FilterAdapter();
        adapter.setColorFlagEnabled(showColors);
        showMatching("");
        adapter.setSelectedPosition(shownIndexes.indexOf(selectedIndex));
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recycler_filter);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        EditText searchEdit = (EditText) view.findViewById(R.id.et_search);
        searchEdit.setVisibility(searchable ? View.VISIBLE : View.GONE);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int selected = adapter.getSelectedPosition() < 0 ? -1 : shownIndexes.get(adapter.getSelectedPosition());
                showMatching(s.toString());
                adapter.setSelectedPosition(shownIndexes.indexOf(selected));
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = adapter.getSelectedPosition();
                select(position < 0 ? -1 : shownIndexes.get(position));
            }
        });
        View clear = view.findViewById(R.id.tv_clear);
        clear.setVisibility(allowUnselect ? View.VISIBLE : View.GONE);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(-1);
            }
        });
        View cancel = view.findViewById(R.id.tv_cancel);
        cancel.setVisibility(isCancelable() ? View.VISIBLE : View.GONE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void showMatching(String text) {
        ArrayList<String> labels = new ArrayList<>();
        shownIndexes.clear();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).contains(text)) {
                labels.add(items.get(i));
                shownIndexes.add(i);
            }
        }
        adapter.setLabels(labels);
    }

    private void select(int which) {
        dismiss();
        if (selectListener != null) {
            selectListener.onFilterSelected(this, which);
        }
    }
}
