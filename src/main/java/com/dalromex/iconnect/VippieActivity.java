/*
 * An Activity whose getContext returns the activity itself as its Context.
 */
package com.dalromex.iconnect;

import android.app.Activity;
import android.content.Context;

public class VippieActivity extends Activity {

	public Context getContext() {
		return this;
	}
}
