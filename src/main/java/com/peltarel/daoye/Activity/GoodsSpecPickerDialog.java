/*
 * Lets the user pick any subset of one spec's values as coloured tags, with a select-all toggle.
 * populateTags colours each value by whether selectedValues contains it. Taps on a tag and on
 * select-all update both selectedValues and the tag backgrounds. Save returns the chosen list to
 * the host activity together with selectedIndex, and tapping the mask reports a cancel with that
 * index. The three fields are written to and restored from the saved instance state under fixed
 * keys.
 */
package com.peltarel.daoye.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.peltarel.daoye.R;

import java.util.ArrayList;
import java.util.List;

import me.kaede.tagview.OnTagClickListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;
import me.kaede.tagview.Utils;

/**
 * Multi-select picker for spec values. setAllValues and setSelectedValues must be called before
 * the view is first created, since populateTags reads both lists without null checks; a recreated
 * dialog takes them back from its saved state.
 */
public class GoodsSpecPickerDialog extends DialogFragment {
    private SpecPickerListener listener;
    private ArrayList<String> allValues;
    private ArrayList<String> selectedValues;
    private TagView tagView;
    private TextView selectAllButton;
    private TextView saveButton;
    private int selectedColor;
    private int unselectedColor;
    /**
     * Not read inside the dialog; it is passed back unchanged in both callbacks so the host can
     * tell which spec list the result belongs to.
     */
    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setAllValues(ArrayList<String> allValues) {
        this.allValues = allValues;
    }

    public ArrayList<String> getSelectedValues() {
        return selectedValues;
    }

    public void setSelectedValues(ArrayList<String> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public interface SpecPickerListener {
        public void onSpecsConfirmed(int index, ArrayList<String> values);
        public void onSpecPickerCancelled(int index);
    }

    /**
     * Same construction as in the goods item dialog: the pressed state is registered first,
     * because a StateListDrawable picks the first matching state and the empty set matches all
     * states.
     */
    protected Drawable createTagBackground(Tag tag) {
        Drawable background;
        if (tag.background != null) {
            background = tag.background;
        } else {
            StateListDrawable sld = new StateListDrawable();
            background = sld;
            GradientDrawable gdNormal = new GradientDrawable();
            gdNormal.setColor(tag.layoutColor);
            gdNormal.setCornerRadius(tag.radius);
            if (tag.layoutBorderSize > 0)
                gdNormal.setStroke(Utils.dipToPx(getActivity(), tag.layoutBorderSize), tag.layoutBorderColor);

            GradientDrawable gdPress = new GradientDrawable();
            gdPress.setColor(tag.layoutColorPress);
            gdPress.setCornerRadius(tag.radius);
            sld.addState(new int[]{android.R.attr.state_pressed}, gdPress);
            sld.addState(new int[]{}, gdNormal);
        }

        return background;
    }

    /**
     * Finds the child whose view id equals position plus one and replaces only that child's
     * background; if no child matches, nothing changes.
     */
    protected void updateTagBackground(Tag tag, int index) {
        int count = tagView.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = tagView.getChildAt(i);
            if (childView.getId() == index + 1) {
                childView.setBackground(createTagBackground(tag));
                break;
            }
        }
    }

    protected void populateTags() {
        // Existing tags are cleared first so that calling this again does not add duplicates.
        // Values are matched to selections with contains, so equal strings count as selected.
        tagView.removeAllTags();
        for (String l : allValues) {
            if (selectedValues.contains(l)) {
                Tag tag = new Tag(l, selectedColor);
                tagView.addTag(tag);
            } else {
                Tag tag = new Tag(l, unselectedColor);
                tagView.addTag(tag);
            }
        }
    }

    protected void updateSelectAllLabel() {
        // Compares sizes only: with values S, M, L and one selected, the button offers select all;
        // with all three selected, it offers select none.
        if (selectedValues.size() < allValues.size()) {
            selectAllButton.setText("全选");
        } else {
            selectAllButton.setText("全不选");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked before the cast, so a host without the interface fails here with a
        // RuntimeException that names the activity.
        if (!(activity instanceof SpecPickerListener)) {
            throw new RuntimeException(activity.toString()
                    + " must implement SpecPickerListener");
        }
        listener = (SpecPickerListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        // On recreation the lists and index come back from the keys written in
        // onSaveInstanceState, replacing anything set through the setters.
        if (savedInstanceState != null) {
            allValues = savedInstanceState.getStringArrayList("allValues");
            selectedValues = savedInstanceState.getStringArrayList("selectedValues");
            selectedIndex = savedInstanceState.getInt("selectedIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("allValues", allValues);
        outState.putStringArrayList("selectedValues", selectedValues);
        outState.putInt("selectedIndex", selectedIndex);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goods_spec_picker, container, false);

        selectedColor = rootView.getResources().getColor(R.color.colorAccent);
        unselectedColor = Color.LTGRAY;
        tagView = (TagView) rootView.findViewById(R.id.tagview);
        selectAllButton = (TextView) rootView.findViewById(R.id.tv_select_all);
        saveButton = (TextView) rootView.findViewById(R.id.tv_save);

        populateTags();
        updateSelectAllLabel();

        rootView.findViewById(R.id.mask_area).setOnClickListener(new CancelClickListener());
        selectAllButton.setOnClickListener(new SelectAllClickListener());
        saveButton.setOnClickListener(new SaveClickListener());
        tagView.setOnTagClickListener(new TagClickListener());

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Passes the selectedValues list itself, not a copy, and then dismisses.
            listener.onSpecsConfirmed(getSelectedIndex(), getSelectedValues());
            dismiss();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            listener.onSpecPickerCancelled(getSelectedIndex());
            dismiss();
        }
    }

    class SelectAllClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int count = tagView.getChildCount();
            int newColor = unselectedColor;

            // When every value is selected the list is emptied; otherwise it becomes a copy of all
            // values. Either way a new list object replaces the old one rather than the old one
            // being edited.
            if (selectedValues.size() == allValues.size()) {
                selectedValues = new ArrayList<>();
                newColor = unselectedColor;
            } else {
                selectedValues = new ArrayList<>(allValues);
                newColor = selectedColor;
            }

            List<Tag> tags = tagView.getTags();

            // Recolours each child using its id as the tag's 1-based position, skipping ids
            // outside 1..tags.size().
            for (int i = 0; i < count; i++) {
                View childView = tagView.getChildAt(i);
                if (childView.getId() > 0 && childView.getId() < tags.size() + 1
                        ) {

                    Tag tag = tags.get(childView.getId() - 1);
                    tag.layoutColor = newColor;

                    childView.setBackground(createTagBackground(tag));
                }
            }

            updateSelectAllLabel();
        }
    }

    class TagClickListener implements OnTagClickListener {
        @Override
        public void onTagClick(Tag tag, int position) {
            String tagName = tag.text;
            // Works on the current list in place: a selected value is removed and turns grey, an
            // unselected one is added and takes the accent colour.
            ArrayList<String> selTags = getSelectedValues();
            if (selTags.contains(tagName)) {
                selTags.remove(tagName);
                tag.layoutColor = unselectedColor;
            } else {
                selTags.add(tagName);
                tag.layoutColor = selectedColor;
            }

            updateTagBackground(tag, position);
            updateSelectAllLabel();
        }
    }
}
