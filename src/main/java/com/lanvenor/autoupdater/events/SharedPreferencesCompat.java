/*
 * Looks up Editor.apply and the string-set preference methods by reflection once, so callers can
 * use apply where the platform has it and fall back to commit otherwise.
 */
package com.lanvenor.autoupdater.events;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class SharedPreferencesCompat {

    private static Method applyMethod;
    private static Method getStringSetMethod;
    private static Method putStringSetMethod;

    // resolved once when the class is loaded
    static {
        try {
            // If the lookup fails, the field stays null and every applyOrCommit call goes straight
            // to commit.
            applyMethod = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            applyMethod = null;
        }

        try {
            Class<?>[] args = {String.class, Set.class};
            getStringSetMethod = SharedPreferences.class.getMethod("getStringSet", args);
            putStringSetMethod = SharedPreferences.Editor.class.getMethod("putStringSet", args);
        } catch (NoSuchMethodException e) {
            getStringSetMethod = null;
            putStringSetMethod = null;
        }
    }

    /**
     * Invokes Editor.apply() whenever possible, Editor.commit() otherwise
     *
     * @param editor editor to apply() or commit()
     */
    public static void applyOrCommit(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            // A failed reflective call skips the return and drops through to commit, so the edit
            // is still written.
            try {
                applyMethod.invoke(editor);
                return;
            } catch (IllegalAccessException e) {
                // fallback to commit()
            } catch (InvocationTargetException e) {
                // fallback to commit()
            }
        }
        // commit writes synchronously, and its boolean result is discarded here.
        editor.commit();
    }
}
