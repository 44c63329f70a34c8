package app.clean;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melneza.retrofithttp.CookieUtils;
import com.melneza.retrofithttp.RetrofitHttpManager;
import com.melneza.retrofithttp.callback.SimpleCallBack;
import com.melneza.retrofithttp.exception.ApiException;
import com.melneza.retrofithttp.request.PostRequest;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * Test helpers: waiting on the main looper, the stand-in server, sign-in, requests, files of a given
 * size, installed packages, hosted fragments, fields fixed at class load, worker-thread results.
 */
public class Fixtures {
    private static int phones;

    /** Idles the main looper until the condition holds; fails after 500 rounds (about 10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(Duration.ZERO, condition);
    }

    /** As waitFor, and each round that the condition fails moves the main looper's clock on by step. */
    public static void waitFor(Duration step, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
        }
        fail("condition not met");
    }

    /** Starts the stand-in server on a free port and points api.base at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("api.base", server.baseUrl());
        return server;
    }

    /** A closed local port: where requests go while no test server runs (the pom sets it too). */
    public static final String OFFLINE = "http://127.0.0.1:9";

    /** Stops the server and points api.base back at the closed local port. */
    public static void stopServer(StubServer server) {
        server.stop();
        System.setProperty("api.base", OFFLINE);
    }

    /** Sets a (private) field; owner null for a static one. */
    public static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Drops these singletons, so the next getInstance() makes them anew as a new process would. */
    public static void resetInstances(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            set(type, null, "instance", null);
        }
    }

    /** The account as the app holds it. */
    public static UserAccountManager account() {
        return UserAccountManager.getInstance();
    }

    /** A phone number not used before in this run. */
    public static String newPhone() {
        return "1390000" + String.format("%04d", ++phones);
    }

    /** Signs in by SMS and waits for the profile of that phone. */
    public static void signInBySms(final String phone) throws Exception {
        account().userInfoLoaded = false;
        account().loginBySms(phone, "1234", null);
        waitFor(() -> account().userInfoLoaded && phone.equals(account().getPhoneNumber()));
    }

    /** Signs in a new tourist and waits for its profile. */
    public static void signInAsTourist() throws Exception {
        account().userInfoLoaded = false;
        account().touristsLogin(-1, -1);
        waitFor(() -> account().userInfoLoaded && UserAccountManager.isTourists);
    }

    /** Posts a request through the app's client (params: key, value, ...) and waits for its reply body. */
    public static String post(String url, String... params) throws Exception {
        final String[] body = new String[1];
        PostRequest request = RetrofitHttpManager.post(url);
        for (int i = 0; i < params.length; i += 2) {
            request.params(params[i], params[i + 1]);
        }
        request.execute(new SimpleCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                fail(e.getMessage());
            }

            @Override
            public void onSuccess(String s) {
                body[0] = s;
            }
        });
        waitFor(() -> body[0] != null);
        return body[0];
    }

    /** A new tourist made by a plain request; its yid goes in the cookie the client sends. */
    public static void touristCookie() throws Exception {
        String reply = post("http://server.example/user/login/tourists_submit", "x", "");
        CookieUtils.addCookie("yid", new JSONObject(reply).getJSONObject("data").getString("yid"));
    }

    /** Turns one of the ad config's switches on or off. */
    public static void setAdSwitch(String key, boolean on) {
        AppContext.get().getSharedPreferences("ad_config", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
    }

    /** Writes a file of that many zero bytes, making its folders. */
    public static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** A package's info with this label (null: none) and these flags. */
    public static PackageInfo packageInfo(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        return info;
    }

    /** Installs a package with this label and these flags. */
    public static void install(Context context, String pkg, String label, int flags) {
        shadowOf(context.getPackageManager()).installPackage(packageInfo(pkg, label, flags));
    }

    /** Installs a package whose apk, when apkSize > 0, is a file of that many bytes. */
    public static void installApk(Context context, String pkg, long apkSize) throws IOException {
        PackageInfo info = packageInfo(pkg, null, 0);
        if (apkSize > 0) {
            File apk = write(File.createTempFile("base", ".apk"), (int) apkSize);
            apk.deleteOnExit();
            info.applicationInfo.sourceDir = apk.getPath();
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** A started FragmentActivity showing the fragment. */
    public static ActivityController<FragmentActivity> host(Fragment fragment) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** The text of the TextView with this id under root (or in the activity, below). */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the TextViews on show in the activity's window, in the views' order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Classes that read their folders once per process keep them across tests: read what they hold. */
    public static String field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return String.valueOf(f.get(owner));
    }

    /** PluginStorage's folder of this format (a field's name) for this name. */
    public static File pluginDir(String format, String name) throws Exception {
        return new File(String.format(field(PluginStorage.class, null, format), name));
    }

    /** What a callback on a worker thread handed over. */
    public static class Result {
        final CountDownLatch latch = new CountDownLatch(1);
        public List<?> list;
        public long size;

        public void set(List<?> list, long size) {
            this.list = list;
            this.size = size;
            latch.countDown();
        }

        public Result await() throws InterruptedException {
            if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("callback not called");
            return this;
        }
    }
}
