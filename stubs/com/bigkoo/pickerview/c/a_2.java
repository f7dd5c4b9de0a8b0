// Small working replacement for the options picker (com.bigkoo.pickerview), which no registry here
// serves with the API the app calls: an item the picker can show, by its text.
package com.bigkoo.pickerview.c;

public interface a_2 {
    /** The text shown for this item. */
    String a();
}
