/*
 * Gives string and object access to one private preferences file. Each getInstance call creates a
 * new wrapper, but wrappers for the same name work on the same stored data. Every write goes
 * through commit(), which blocks the calling thread until the file is written. Object values
 * round-trip as serialised bytes encoded as Base64 text.
 */
package com.mivelix.anbao.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Wraps the SharedPreferences file of the given name. Strings are stored as they are, so other
 * code can read the same file directly; objects are stored as Base64 of their Java serialisation.
 */
public class PreferencesManager {

    private final SharedPreferences preferences;

    private PreferencesManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PreferencesManager getInstance(Context context, String name) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return new PreferencesManager(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Returns null when the key is absent.
     */
    public String get(String key) {
        return preferences.getString(key, null);
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void put(String key, String value) {
        // commit() returns only after the write finishes, unlike apply().
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Returns null when the key is absent or the stored value cannot be read back.
     */
    public Object getObjectValue(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }
        // Decodes the Base64 text and deserialises it. A corrupt string, an unknown class or a
        // changed serialVersionUID lands in the catch and yields null.
        try (ObjectInputStream in = new ObjectInputStream(
                new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The object must be Serializable. A null object removes the key. The write is synchronous,
     * so it survives a process that ends right after (the crash handler relies on this).
     */
    public void setObjectValue(String key, Object object) {
        if (object == null) {
            preferences.edit().remove(key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closing flushes the object stream's buffer into bytes; reading toByteArray before
            // this could miss the tail of the data.
            out.close();
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
