/*
 * Stand-in for Firebase Remote Config (not served here): only the members core/net/ServerUrl.kt calls.
 * There is no Firebase project to fetch from: a fetch reads each key from this machine's settings, the
 * system property of the key's name (server_base_url) or else the environment variable of its upper-case
 * name (SERVER_BASE_URL). A key with no setting keeps its default. Every fetch reads the settings anew.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig() {}

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** There is no fetch cache to tune: each fetch reads the settings anew. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        values.forEach((key, value) -> defaults.put(key, String.valueOf(value)));
        return Tasks.forResult(null);
    }

    /** Reads the setting of each key that has a default; true when any value was activated. */
    public synchronized Task<Boolean> fetchAndActivate() {
        activated.clear();
        for (String key : defaults.keySet()) {
            String value = System.getProperty(key);
            if (value == null) value = System.getenv(key.toUpperCase(Locale.ROOT));
            if (value != null) activated.put(key, value);
        }
        return Tasks.forResult(!activated.isEmpty());
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }
}
