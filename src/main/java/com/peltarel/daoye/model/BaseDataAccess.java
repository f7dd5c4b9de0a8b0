/*
 * Holds the Context that subclasses use to reach their database and files.
 */
package com.peltarel.daoye.model;

import android.content.Context;

public class BaseDataAccess {
	protected Context context;

	public BaseDataAccess(Context context) {
		this.context = context;
	}
}
