/*
 * Holds a labelled list of spec values; getItems creates an empty list on first access, so callers
 * never receive null.
 */
package com.peltarel.daoye.model;

import android.content.Context;

import java.util.ArrayList;

public class SpecGroup extends BaseDataAccess {
    private String label;
    private ArrayList<String> items;

    public SpecGroup(Context context) {
        super(context);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public ArrayList<String> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

}
