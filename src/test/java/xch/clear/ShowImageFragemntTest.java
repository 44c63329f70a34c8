/*
 * Robolectric tests drive the image and video cleanup fragment against files seeded on disk. Each
 * test first fills a scanner's folder with files of chosen ages and runs that scanner to
 * completion. It then hosts the fragment with a "type" and "tips" argument and waits for loading
 * to end. The groups helper renders the adapter's groups as "name:count", with "+" when a group is
 * selected, meaning open. The row helper idles the main looper before fetching a row, so clicks
 * and assertions see the current layout. Deletions made in the fragment show up in the same
 * scanner's groups.
 */
package xch.clear;

import static app.clean.Fixtures.field;
import static app.clean.Fixtures.text;
import static app.clean.Fixtures.waitFor;
import static app.clean.Fixtures.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.video.xch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.clean.AppCacheScanner;
import app.clean.CacheListener;
import app.clean.CleanItemGroup;
import app.clean.Fixtures;
import app.clean.SpecialCacheCleaner;
import app.clean.WeChatCacheScanner;

@RunWith(RobolectricTestRunner.class)
public class ShowImageFragemntTest {
    /**
     * Both values are in milliseconds and are subtracted from the current time to age files; DAY
     * is 24 × 60 × 60000 = 86,400,000.
     */
    static final long MIN = 60 * 1000L, DAY = 24 * 60 * MIN;
    /**
     * Group keys are passed both to scanner.getGroup and as the fragment's "type" argument; VIDEO
     * is used with the app-cache scanner and IMAGE with the WeChat scanner.
     */
    static final String VIDEO = "ShortVideo_TYPE_VIDEO_SAVE", IMAGE = "TYPE_IMAGE_SAVE";
    static final Duration STEP = Duration.ofMillis(100);

    FragmentActivity activity;
    ShowImageFragemnt fragment;

    /** The scanners fix their storage root when first loaded; files go under that root. */
    static File root(SpecialCacheCleaner scanner) throws Exception {
        // Reads the scanner's storageRoot field through Fixtures.field, since the scanner exposes
        // no getter for it.
        return new File(field(scanner.getClass(), scanner, "storageRoot"));
    }

    /** Empties the scanned folder and fills it with one file of `size` bytes per age. */
    static List<File> files(SpecialCacheCleaner scanner, String type, int size, long... ages) throws Exception {
        // The app-cache scanner is seeded under DCIM/Camera and any other scanner under
        // tencent/MicroMsg/WeiXin. Names follow the same split: index 0 becomes 32 zero digits
        // plus ".mp4", or "mmexport0.jpg".
        File dir = scanner == AppCacheScanner.getInstance() ? new File(root(scanner), "DCIM/Camera")
                : new File(root(scanner), "tencent/MicroMsg/WeiXin");
        dir.mkdirs();
        // The root stays the same across tests, so earlier tests' files are removed; otherwise the
        // group count asserted below would include them.
        for (File old : dir.listFiles()) {
            old.delete();
        }
        List<File> list = new ArrayList<>();
        for (int i = 0; i < ages.length; i++) {
            File file = new File(dir, scanner == AppCacheScanner.getInstance()
                    ? String.format("%032d.mp4", i) : "mmexport" + i + ".jpg");
            // Ages are measured back from the moment of writing. The ±MIN margins in the tests
            // keep each file a full minute from an age boundary despite the milliseconds that pass
            // before grouping.
            write(file, size).setLastModified(System.currentTimeMillis() - ages[i]);
            list.add(file);
        }
        final Fixtures.Result done = new Fixtures.Result();
        // Scanning completes through the listener, so the helper blocks on the Result until
        // onCompleted fires.
        scanner.scan(new CacheListener() {
            @Override
            public void onCompleted(long fileCount, long totalSize) {
                done.set(null, totalSize);
            }
        });
        done.await();
        // Fails early if the scanner did not pick up every seeded file, for example if the folder
        // or file name did not match what it scans.
        assertEquals(ages.length, scanner.getGroup(type).getFiles().size());
        return list;
    }

    void host(String type, String tips) throws Exception {
        fragment = new ShowImageFragemnt();
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putString("tips", tips);
        fragment.setArguments(args);
        activity = Fixtures.host(fragment).get();
        // Loading ends in one of two states: the state layout hidden, or the empty view shown.
        // Waiting for either covers both the filled and the empty case.
        waitFor(STEP, () -> view(R.id.state_layout).getVisibility() == View.GONE
                || view(R.id.no_data_view).getVisibility() == View.VISIBLE);
    }

    View view(int id) {
        return fragment.getView().findViewById(id);
    }

    /** The list's rows as laid out now. */
    View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) view(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // position must be within the visible, expanded rows.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    List<String> groups() {
        List<String> names = new ArrayList<>();
        for (CleanItemGroup group : fragment.adapter.getItems()) {
            names.add(group.name + ":" + group.items.size() + (group.selected ? "+" : ""));
        }
        return names;
    }

    @Test
    public void sortsFilesIntoAgeGroupsNewestOpen() throws Exception {
        // Each boundary of 3, 7, 30 and 90 days gets one file a minute inside and one a minute
        // outside. That yields counts 1, 2, 2, 2, 1 across the five groups. Only the newest group
        // is open, so there are 5 headers plus 1 file row, which is 6 items.
        files(AppCacheScanner.getInstance(), VIDEO, 10, 3 * DAY - MIN, 3 * DAY + MIN, 7 * DAY - MIN,
                7 * DAY + MIN, 30 * DAY - MIN, 30 * DAY + MIN, 90 * DAY - MIN, 90 * DAY + MIN);
        host(VIDEO, "tip text");

        TextView tips = (TextView) view(R.id.tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals("tip text", tips.getText().toString());
        assertEquals("[三天内:1+, 一周内:2, 一个月内:2, 三个月内:2, 更早:1]", groups().toString());
        assertEquals(6, fragment.adapter.getItemCount());
        assertEquals("三天内", text(row(0), R.id.tv_title));
        assertEquals(View.VISIBLE, view(R.id.bottom_container).getVisibility());
    }

    @Test
    public void headerTapOpensAndClosesItsGroup() throws Exception {
        // One file falls in the three-day group and two in the week group. The rows are then
        // header 0, its one file, and header 1 at position 2.
        files(AppCacheScanner.getInstance(), VIDEO, 10, MIN, 5 * DAY, 6 * DAY);
        host(VIDEO, null);
        assertEquals(View.GONE, view(R.id.tips).getVisibility());

        row(2).performClick(); // the week group's header, below the open group's one file
        // Both groups open gives 2 headers + 1 + 2 files = 5 rows. The header's divider line is
        // hidden while its group is open.
        assertEquals("[三天内:1+, 一周内:2+]", groups().toString());
        assertEquals(5, fragment.adapter.getItemCount());
        assertEquals(View.GONE, row(2).findViewById(R.id.line).getVisibility());

        row(0).performClick();
        // Closing the first group leaves 2 headers + the week group's 2 files = 4 rows, and that
        // header's line shows again.
        assertEquals("[三天内:1, 一周内:2+]", groups().toString());
        assertEquals(4, fragment.adapter.getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.line).getVisibility());
    }

    @Test
    public void tappingFileOpensItInViewer() throws Exception {
        File root = root(AppCacheScanner.getInstance());
        // Points Robolectric's external storage directory at the scanner root, so the seeded file
        // lies inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        List<File> list = files(AppCacheScanner.getInstance(), VIDEO, 10, MIN);
        host(VIDEO, null);

        // Position 1 is the single file under the open three-day header.
        row(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.video.xch.fileprovider", intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith(list.get(0).getName()));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void selectionSumsSizesAndDeleteRemovesSelectedFiles() throws Exception {
        WeChatCacheScanner scanner = WeChatCacheScanner.getInstance();
        // Two 100-byte files fall in the three-day group and one in the week group. Position 3 is
        // the week header, after header 0 and its two files.
        files(scanner, IMAGE, 100, MIN, 2 * MIN, 5 * DAY);
        host(IMAGE, null);
        row(3).performClick(); // opens the week group
        // With both groups open, positions 1 and 2 are the recent files and position 4 is the week
        // file.
        CleanItemGroup recent = fragment.adapter.getItem(0);
        File deleted = recent.items.get(0).getFile(), kept = recent.items.get(1).getFile();
        File week = fragment.adapter.getItem(1).items.get(0).getFile();

        // This view is the row's selection toggle. Two selected files sum to 2 × 100 = 200 in the
        // group's cachedBytes, and toggling one off brings it back to 100.
        row(1).findViewById(R.id.sensors_analytics_tag_view_id).performClick();
        row(2).findViewById(R.id.sensors_analytics_tag_view_id).performClick();
        assertEquals(200, recent.cachedBytes);
        row(2).findViewById(R.id.sensors_analytics_tag_view_id).performClick();
        assertEquals(100, recent.cachedBytes);
        assertFalse(row(2).findViewById(R.id.sensors_analytics_tag_view_id).isSelected());
        row(4).findViewById(R.id.sensors_analytics_tag_view_id).performClick();

        // Deletion removes the first recent file and the only week file. The now-empty week group
        // is dropped, leaving one group whose totalBytes is the kept file's 100.
        view(R.id.delete).performClick();
        waitFor(STEP, () -> fragment.adapter.getItems().size() == 1);
        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        assertFalse(week.exists());
        assertEquals(1, scanner.getGroup(IMAGE).getFiles().size());
        assertEquals("[三天内:1+]", groups().toString());
        assertEquals(100, recent.totalBytes);
        assertEquals(View.VISIBLE, view(R.id.rc_container).getVisibility());
    }

    @Test
    public void emptyStateWhenNothingLeftOrNothingFound() throws Exception {
        List<File> list = files(AppCacheScanner.getInstance(), VIDEO, 10, MIN);
        host(VIDEO, null);
        // With no selection, the delete button removes nothing, even after letting 100 ms of
        // main-looper work run.
        view(R.id.delete).performClick(); // nothing selected: nothing deleted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.get(0).exists());

        row(1).findViewById(R.id.sensors_analytics_tag_view_id).performClick();
        // Deleting the only file empties the adapter, and the fragment switches to its empty view
        // and hides the list and bottom bar.
        view(R.id.delete).performClick();
        waitFor(STEP, () -> view(R.id.no_data_view).getVisibility() == View.VISIBLE);
        assertFalse(list.get(0).exists());
        assertEquals(0, fragment.adapter.getItemCount());
        assertEquals(View.GONE, view(R.id.rc_container).getVisibility());
        assertEquals(View.GONE, view(R.id.bottom_container).getVisibility());

        // A type that no scanner group matches goes straight to the empty view with the progress
        // indicator hidden.
        host("TYPE_NO_SUCH_GROUP", "tip");
        assertEquals(View.VISIBLE, view(R.id.no_data_view).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
    }
}
