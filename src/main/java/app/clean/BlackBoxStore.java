package app.clean;

import android.content.Context;

import cn.tongdun.android.shell.FMAgent;

/** Keeps the device-risk token once the server's tongdun_info has started the SDK. */
public class BlackBoxStore {
    public static volatile String blackBox;

    public static void init(Context context, String info) {
        Logger.log("black_box", "init with " + info);
        blackBox = FMAgent.onEvent(context);
    }
}
