/*
 * Wraps one app-private SharedPreferences file, chosen by name, for reading and writing boolean
 * flags.
 */
package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

import android.content.Context;
import android.content.SharedPreferences;

// SharedPreferences 读写
public class SharedPreferencesUtils {

    private SharedPreferences sharedPreferences;

    public SharedPreferencesUtils(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
