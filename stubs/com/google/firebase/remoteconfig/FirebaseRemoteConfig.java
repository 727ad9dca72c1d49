// Stand-in for Firebase Remote Config (not served by Maven Central). Defaults come from the app's
// XML resource (<defaultsMap><entry><key/><value/></entry>...). fetch reads the "remote" values
// from a local settings file (java.util.Properties, key=value lines) named by the system property
// quickmemo.remoteconfig.file; with none set there are no remote values. activateFetched makes
// the fetched values answer.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandIn;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String SETTINGS_FILE_PROPERTY = "quickmemo.remoteconfig.file";
    private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;  // fetched and not yet activated
    private String fetchedFrom;           // the file the last fetch read, and when
    private long fetchedAt;
    private FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo(new FirebaseRemoteConfigSettings.Builder().build());

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info = new FirebaseRemoteConfigInfo(settings);
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Replaces the defaults with those of the XML resource; a resource that can't be read is logged. */
    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        try (XmlResourceParser xml = StandIn.context().getResources().getXml(resourceId)) {
            String key = null, value = "";
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && xml.getName().equals("key")) key = xml.nextText();
                else if (event == XmlPullParser.START_TAG && xml.getName().equals("value")) value = xml.nextText();
                else if (event == XmlPullParser.END_TAG && xml.getName().equals("entry")) {
                    if (key != null) defaults.put(key, value);
                    key = null;
                    value = "";
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults resource", e);
        }
    }

    /**
     * Reads the settings file, unless values read from the same file are younger than
     * cacheExpirationSeconds; fails when the file can't be read.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return StandIn.run(() -> {
            String file = System.getProperty(SETTINGS_FILE_PROPERTY);
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (fetchedAt > 0 && Objects.equals(file, fetchedFrom) && now - fetchedAt < cacheExpirationSeconds * 1000) return null;
                Map<String, String> values = new HashMap<>();
                if (file != null) {
                    Properties remote = new Properties();
                    try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                        remote.load(in);
                    }
                    for (String key : remote.stringPropertyNames()) values.put(key, remote.getProperty(key));
                }
                fetched = values;
                fetchedFrom = file;
                fetchedAt = now;
            }
            return null;
        });
    }

    /** Makes the fetched values answer; false when nothing new was fetched. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active remote value, else the default, else "". */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.getOrDefault(key, "");
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }
}
