package com.melneza.retrofithttp;

import app.clean.PrefsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The cookies the client keeps and sends with every request; kept in a preference file across starts. */
public class CookieUtils {
    private static final Map<String, String> cookies = new TreeMap<>();

    private static final String FILE = "file_cookies";

    /** Loads the kept cookies. */
    public static synchronized void init() {
        for (Map.Entry<String, ?> e : PrefsStore.prefs(FILE).getAll().entrySet()) {
            cookies.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public static synchronized void addCookie(String name, String value) {
        cookies.put(name, value);
        PrefsStore.putString(FILE, name, value);
    }

    public static synchronized void removeCookie(String name) {
        cookies.remove(name);
        PrefsStore.remove(FILE, name);
    }

    /** The names of the kept cookies. */
    public static synchronized List<String> names() {
        return new ArrayList<>(cookies.keySet());
    }

    /** The Cookie header for a request, or null when no cookie is kept. */
    public static synchronized String header() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
