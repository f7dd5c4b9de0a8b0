// Small working replacement for the TagView library (me.kaede.tagview), which no registry here serves:
// tags shown as rounded labels that wrap onto new lines, with the members the app calls.
package me.kaede.tagview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

public class Tag {
    public String text;
    public int layoutColor;
    public int layoutColorPress;
    public float radius = 8f;
    public float layoutBorderSize;
    public int layoutBorderColor;
    public Drawable background;

    public Tag(String text) {
        this(text, Color.parseColor("#AED6F1"));
    }

    public Tag(String text, int color) {
        this.text = text;
        this.layoutColor = color;
        this.layoutColorPress = Color.GRAY;
    }
}
