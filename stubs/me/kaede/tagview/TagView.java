// Small working replacement for the TagView library (me.kaede.tagview), which no registry here serves:
// tags shown as rounded labels that wrap onto new lines, with the members the app calls.
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends ViewGroup {
    private final ArrayList<Tag> tags = new ArrayList<>();
    private OnTagClickListener listener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    public List<Tag> getTags() {
        return tags;
    }

    /** Adds a tag for each text. */
    public void a(String[] texts) {
        for (String text : texts) {
            addTag(new Tag(text));
        }
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    /** Adds the tag as a label whose view id is its 1-based position. */
    public void addTag(final Tag tag) {
        tags.add(tag);
        final int position = tags.size() - 1;
        TextView label = new TextView(getContext());
        label.setId(tags.size());
        label.setText(tag.text);
        int pad = Utils.dipToPx(getContext(), 6);
        label.setPadding(pad * 2, pad, pad * 2, pad);
        if (tag.background != null) {
            label.setBackground(tag.background);
        } else {
            GradientDrawable background = new GradientDrawable();
            background.setColor(tag.layoutColor);
            background.setCornerRadius(tag.radius);
            label.setBackground(background);
        }
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagClick(tag, position);
            }
        });
        addView(label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int gap = Utils.dipToPx(getContext(), 6);
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            if (x + child.getMeasuredWidth() > width - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gap = Utils.dipToPx(getContext(), 6);
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x + child.getMeasuredWidth() > r - l - getPaddingRight() && x > getPaddingLeft()) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
