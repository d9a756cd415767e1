/*
 * Reads and writes String and boolean values in private SharedPreferences files named by
 * collection, taking the Context from AppApplication.getInstance(). Each plain getter, putter and
 * remover delegates to its user-scoped variant with userScoped false. With true, userScopedKey
 * appends the current user id to the key, so each user keeps a separate value in the same file.
 * When there is no application instance, reads return the supplied default and writes and removals
 * do nothing.
 */
package com.welnora.minecloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.welnora.minecloud.base.AppApplication;
import com.welnora.minecloud.manager.user.UserCenter;

public class PreferenceUtils {
	@Nullable
	public static SharedPreferences getPreferences(String collection) {
		SharedPreferences preferences = null;
		Context context = AppApplication.getInstance();
		if (context != null) {
			preferences = context.getSharedPreferences(collection, Context.MODE_PRIVATE);
		}
		return preferences;
	}

	public static String getString4(String collection, String key, String defaultValue) {
	    return getUserScopedString(collection, key, defaultValue, false);
    }
	
    public static String getUserScopedString(String collection, String key, String defaultValue, boolean userScoped) {
        String value = defaultValue;
        Context context = AppApplication.getInstance();
        if (context != null) {
        	if (userScoped) {
            	// Reads and writes must use the same scoping: a value stored under "theme" with
            	// userScoped true lands under "theme_42" for user 42 and is not seen by an
            	// unscoped read.
            	key = userScopedKey(key);
        	}
            value = context.getSharedPreferences(collection, Context.MODE_PRIVATE).getString(key, defaultValue);
        }
        return value;
    }

    public static void removeString(String collection, String key) {
        removeUserScopedString(collection, key, false);
    }

    public static boolean getBoolean3(String collection, String key, boolean defaultValue) {
        return getUserScopedBoolean(collection, key, defaultValue, false);
    }
    
    public static boolean getUserScopedBoolean(String collection, String key, boolean defaultValue, boolean userScoped) {
        boolean value = defaultValue;
        Context context = AppApplication.getInstance();
        
        if (context != null) {
        	if (userScoped) {
        		key = userScopedKey(key);
        	}
            value = context.getSharedPreferences(collection, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
        }
        
        return value;
    }

    private static String userScopedKey(String key) {
        // Example: key "theme" with user id 42 gives "theme_42". After the user id changes, values
        // scoped to the old id are no longer found.
        key = key + "_" + UserCenter.getInstance().getUserId();
        return key;
    }
    
    public static void putString3(String collection, String key, String value) {
        putUserScopedString(collection, key, value, false);
    }
    
    public static void putUserScopedString(String collection, String key, String value, boolean userScoped) {
        Context context = AppApplication.getInstance();
        
        if (context != null) {
        	if (userScoped) {
        		key = userScopedKey(key);
        	}
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees the new value.
            context.getSharedPreferences(collection, Context.MODE_PRIVATE)
                    .edit().putString(key, value).apply();
        }
    }

    public static void putBoolean3(String collection, String key, boolean value) {
        putUserScopedBoolean(collection, key, value, false);
    }
    
    public static void putUserScopedBoolean(String collection, String key, boolean value, boolean userScoped) {
        Context context = AppApplication.getInstance();
        
        if (context != null) {
        	if (userScoped) {
        		key = userScopedKey(key);
        	}
            
            context.getSharedPreferences(collection, Context.MODE_PRIVATE)
                    .edit().putBoolean(key, value).apply();
        }
    }

    /**
     * With userScoped true, only the current user's entry is removed; the unscoped key is left as
     * it is.
     */
    public static void removeUserScopedString(String collection, String key, boolean userScoped) {
        Context context = AppApplication.getInstance();
        
        if (context != null) {
        	if (userScoped) {
        		key = userScopedKey(key);
        	}
            context.getSharedPreferences(collection, Context.MODE_PRIVATE)
                    .edit().remove(key).apply();
        }
    }
}
