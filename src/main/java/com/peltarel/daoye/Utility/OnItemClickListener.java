/*
 * Callback that receives a clicked list item's view and its position.
 */
package com.peltarel.daoye.Utility;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
