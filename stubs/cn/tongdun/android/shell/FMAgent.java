/*
 * Stand-in for the Tongdun device-risk SDK (cn.tongdun.android.shell.FMAgent), which no registry serves.
 * It gives the one call the app makes: a device token for the sign-in requests, here a random id kept
 * for the life of the process.
 */
package cn.tongdun.android.shell;

import android.content.Context;

import java.util.UUID;

public class FMAgent {
    private static final String TOKEN = "fm-" + UUID.randomUUID();

    public static String onEvent(Context context) {
        return TOKEN;
    }
}
