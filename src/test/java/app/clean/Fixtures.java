package app.clean;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test helpers: files of a given size, installed packages, folders fixed at class load, worker-thread results. */
public class Fixtures {
    public static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    public static void install(Context context, String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Classes that read their folders once per process keep them across tests: read what they hold. */
    public static String field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return String.valueOf(f.get(owner));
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
