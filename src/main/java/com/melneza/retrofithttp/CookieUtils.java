package com.melneza.retrofithttp;

import android.content.Context;
import android.content.SharedPreferences;

import app.clean.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The cookies the client keeps and sends with every request; kept in a preference file across starts. */
public class CookieUtils {
    private static final Map<String, String> cookies = new TreeMap<>();

    private static SharedPreferences store() {
        return AppContext.get().getSharedPreferences("file_cookies", Context.MODE_PRIVATE);
    }

    /** Loads the kept cookies. */
    public static synchronized void init() {
        for (Map.Entry<String, ?> e : store().getAll().entrySet()) {
            cookies.put(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public static synchronized void addCookie(String name, String value) {
        cookies.put(name, value);
        store().edit().putString(name, value).apply();
    }

    public static synchronized void removeCookie(String name) {
        cookies.remove(name);
        store().edit().remove(name).apply();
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
