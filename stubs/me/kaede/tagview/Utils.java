// Small working replacement for the TagView library (me.kaede.tagview), which no registry here serves:
// tags shown as rounded labels that wrap onto new lines, with the members the app calls.
package me.kaede.tagview;

import android.content.Context;

public class Utils {
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
