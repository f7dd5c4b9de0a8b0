// Small working replacement for the TagView library (me.kaede.tagview), which no registry here serves:
// tags shown as rounded labels that wrap onto new lines, with the members the app calls.
package me.kaede.tagview;

public interface OnTagClickListener {
    void onTagClick(Tag tag, int position);
}
