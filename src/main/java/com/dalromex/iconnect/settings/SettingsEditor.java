/*
 * Wraps one SharedPreferences and one Editor made from it: a Setting reads straight from the
 * preferences but writes into the shared editor, so a value set and not yet committed is not seen
 * by its getters. Keys are used as given, without a prefix.
 */
package com.dalromex.iconnect.settings;

import android.content.SharedPreferences;

/**
 * Reads and writes single settings by key; what is set is written by commit().
 */
public class SettingsEditor {

	private final SharedPreferences mPrefs;
	private final SharedPreferences.Editor mEditor;

	public SettingsEditor(SharedPreferences prefs) {
		mPrefs = prefs;
		mEditor = prefs.edit();
	}

	public Setting get(String key) {
		return new Setting(key);
	}

	public void commit() {
		mEditor.commit();
	}

	public class Setting {

		private final String mKey;

		private Setting(String key) {
			mKey = key;
		}

		public String getValue() {
			return mPrefs.getString(mKey, "");
		}

		public int getValueInt() {
			return mPrefs.getInt(mKey, 0);
		}

		public boolean getValueBoolean() {
			return mPrefs.getBoolean(mKey, false);
		}

		public void setValue(String value) {
			mEditor.putString(mKey, value);
		}

		public void setValue(int value) {
			mEditor.putInt(mKey, value);
		}

		public void setValue(boolean value) {
			mEditor.putBoolean(mKey, value);
		}
	}
}
