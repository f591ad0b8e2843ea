// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here):
// only the members the app calls. There is no Firebase console to fetch from, so a fetch
// completes with nothing new, and each key reads as Firebase's static default until a value is set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Completes at once: no server holds newer values than those already fetched. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Makes the fetched values the active ones; false when there was nothing to activate. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    /** The active value of key as a long, or 0 when the key is unset or not a number. */
    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(active.get(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
