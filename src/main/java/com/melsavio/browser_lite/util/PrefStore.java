/*
 * Keeps Serializable objects in SharedPreferences files, with one cached PrefStore per file name.
 * put serializes a value with ObjectOutputStream, Base64-encodes the bytes and commits them as a
 * string. putList copies the list into an ArrayList and calls put. getObject reverses these steps
 * and resolves classes through the app's class loader. Failures never reach the caller as
 * exceptions: writes return false and reads return null.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Objects kept in a named SharedPreferences file. Every value is stored in one format: the
 * object's Java serialization, Base64 encoded, so put and putList both read back
 * through getObject. Storing null removes the key.
 */
public class PrefStore {
    /**
     * One store per preferences file name, shared by every caller; the map is only touched inside
     * the synchronized getInstance.
     */
    private static final HashMap<String, PrefStore> instances = new HashMap<>();
    private final SharedPreferences prefs;

    private PrefStore(Context context, String name) {
        // Only the application context is used, so a store cached for the life of the process
        // holds on to no Activity.
        prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized PrefStore getInstance(Context context, String name) {
        PrefStore store = instances.get(name);
        if (store == null) {
            store = new PrefStore(context, name);
            instances.put(name, store);
        }
        return store;
    }

    public boolean put(String key, Object value) {
        if (value == null) {
            // commit writes synchronously and reports whether the change was stored.
            return prefs.edit().remove(key).commit();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // A value that is not Serializable fails this cast with ClassCastException. A
            // non-serializable object inside it fails with NotSerializableException, an
            // IOException. In both cases put returns false and the key keeps its old value.
            out.writeObject((Serializable) value);
            out.close();
            // NO_WRAP keeps the text on one line, and getObject decodes with the same flag.
            return prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean putList(String key, List<?> list) {
        // The copy is Serializable even when the caller's list type is not, for example an
        // ArrayList subList view. Read it back with getObject(key, ArrayList.class) or List.class.
        return put(key, list == null ? null : new ArrayList<>(list));
    }

    /**
     * The stored object, or null when the key is absent, unreadable or of another type.
     */
    public <T> T getObject(String key, Class<T> type) {
        String text = prefs.getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            ObjectInputStream in = new LoaderObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            Object value = in.readObject();
            in.close();
            // A stored value of another class yields null instead of a ClassCastException at the
            // caller.
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Resolves the stored classes with the app's own class loader. */
    private static class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                // Loads the class without running its static initializers. A class the app's
                // loader cannot find falls back to ObjectInputStream's default resolution.
                return Class.forName(desc.getName(), false, PrefStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }
    }
}
