/*
 * Checks how the app installs and re-checks course resources in two ways. First, that the bundled
 * assets are unpacked once for each recorded app version. Second, that CourseResCache reports an
 * entry as changed when its version, md5, name or unpacked files differ. Each test starts the main
 * screen, waits for the app_info record, and then uses the session's LayaCourseHandler to turn
 * H5-style item JSON into a resource map. Downloads run against the test server and end when the
 * Run listener sees a stop or an error.
 */
package com.evlelor.fly.laya.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.FileUtils;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.resource.CourseResCache;
import com.evlelor.fly.laya.resource.FlyResCache;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Bundled resources and the resource caches' change check, driven as LayaCourseHandler drives them:
 * the H5 items turned into a resource map, a cache built from it, its downloads run against the
 * server stand-in.
 */
public class DownloadTest extends AppTestCase {

    @Test
    public void bundledResourcesInstallOncePerVersion() throws Exception {
        startApp();
        // The fly entry of the bundled config gives the asset zip's folder, file name and version;
        // index.js read from that zip is what the installed copy must match byte for byte.
        JSONObject bundle = new JSONObject(read(asset("laya/fly/config.json"))).getJSONObject("fly");
        byte[] index = unzipEntry(asset(bundle.getString("path") + "/" + bundle.getString("fileName")), "index.js");
        File installed = new File(FlyFileUtils.getResourcePath(bundle.getString("path")), "index.js");
        assertArrayEquals(index, Files.readAllBytes(installed.toPath()));
        assertEquals(bundle.getString("version"), MmkvCache.getInstance().getJson(FlyResCache.cacheName)
                .getJSONObject("fly").getString("version"));

        // Loading again with this version's record in place leaves the installed files alone.
        Files.write(installed.toPath(), text("edited"));
        // The edited bytes mark the installed file: if this reload reinstalled the bundle, they
        // would be overwritten.
        reload();
        assertEquals("edited", read(installed));

        // A record left by an older version installs the bundle again.
        MmkvCache.getInstance().putJson("app_info", new JSONObject().put("version", "1.0.2"));
        // Both the app_info version and the fly record are set back to 1.0.2, so the next load
        // sees a stored version older than the running app's.
        JSONObject records = MmkvCache.getInstance().getJson(FlyResCache.cacheName);
        records.getJSONObject("fly").put("version", "1.0.2");
        MmkvCache.getInstance().putJson(FlyResCache.cacheName, records);
        reload();
        assertArrayEquals(index, Files.readAllBytes(installed.toPath()));
        // After reinstalling, the load records the running version, 1.0.3, in app_info, and the
        // bundle's own version in the cache record.
        assertEquals("1.0.3", MmkvCache.getInstance().getJson("app_info").getString("version"));
        assertEquals(bundle.getString("version"), MmkvCache.getInstance().getJson(FlyResCache.cacheName)
                .getJSONObject("fly").getString("version"));
    }

    @Test
    public void changeCheckComparesVersionMd5AndTheFile() throws Exception {
        startApp();
        // One course zip holding index.js is served and downloaded first, so the cache record and
        // the unpacked course/c1 folder exist before any change check.
        byte[] zip = zip("index.js", text("c1"));
        JSONObject item = zipItem("/files/course/c1.zip", zip, "2", "c1");
        assertTrue(downloadCourses(new JSONArray().put(item)).stopped);

        CourseResCache cache = new CourseResCache();
        // Each check builds a new map from a copy of the item with one field altered: the same
        // item gives no change, a new version or md5 reports c1, and a new name reports c2 as the
        // changed key.
        assertEquals(List.of(), changed(cache, item));
        assertEquals(List.of("c1"), changed(cache, new JSONObject(item.toString()).put("version", "3")));
        assertEquals(List.of("c1"), changed(cache, new JSONObject(item.toString()).put("md5", md5(text("c1 v3")))));
        assertEquals(List.of("c2"), changed(cache, new JSONObject(item.toString()).put("name", "c2")));
        // With the record kept but the unpacked folder deleted, the unchanged item counts as
        // changed again, so the check also looks at the files on disk.
        FileUtils.delete(FlyFileUtils.getResourcePath("course/c1"));
        assertEquals(List.of("c1"), changed(cache, item));
    }

    /** Starts the app and waits until the bundled resources are in place. */
    private void startApp() {
        startMain(true);
        // Waiting on app_info keeps later asserts from racing startup's install step.
        waitUntil(() -> MmkvCache.getInstance().getJson("app_info") != null);
    }

    private static LayaCourseHandler handler() {
        // Maps are built through the session's own handler, so the test items are converted
        // exactly as the app converts them.
        return LayaSessionManager.getInstance().dataStore;
    }

    /** Loads the home page again as the app does after a course, and waits until it is loaded. */
    private static void reload() {
        ConchJNI.scripts.clear();
        LayaSessionManager.getInstance().checkVersionAndLoad(false);
        // Clearing the scripts first matters: a setHref left from an earlier load would end the
        // wait at once.
        waitUntil(() -> ConchJNI.scripts.stream().anyMatch(script -> script.startsWith("window.location.setHref(")));
    }

    /** An H5 download item for a course zip served by the stand-in, unpacked to course/name. */
    private JSONObject zipItem(String file, byte[] zip, String version, String name) throws Exception {
        server.addFile(file, zip);
        // The md5 is taken over the exact bytes served, and unzipPath and fullPath both name
        // course/name, the folder the change check later looks at.
        return new JSONObject().put("url", server.getBaseUrl() + file).put("md5", md5(zip)).put("version", version)
                .put("unzipPath", "course/" + name).put("fullPath", "course/" + name).put("name", name);
    }

    private static Run downloadCourses(JSONArray param) {
        // The wait ends on the first stop or error, so callers check stopped to tell a finished
        // run from a failed one.
        CourseResCache cache = new CourseResCache(handler().buildZipResourceMap(param));
        Run run = new Run();
        cache.addListener(run);
        waitUntil(run::ended);
        return run;
    }

    private static List<String> changed(CourseResCache cache, JSONObject item) {
        JSONObject res = handler().buildZipResourceMap(new JSONArray().put(item));
        List<String> names = new ArrayList<>();
        // Only the keys of the returned JSON are kept; each call passes a single item, so their
        // order never matters.
        cache.getChangedEntries(CourseResCache.cacheName, res).keys().forEachRemaining(names::add);
        return names;
    }

    private static InputStream asset(String path) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open(path);
    }

    private static byte[] unzipEntry(InputStream in, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Entries are read in order until the named one; readAllBytes then returns only that
            // entry's data, because the zip stream ends at the entry's end.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        // A missing entry fails the test instead of returning null.
        throw new AssertionError("no " + name);
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws Exception {
        // The stream passed in, including an asset stream, is closed once it has been read.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What a download run reported; the app calls it on the main thread. */
    private static class Run implements DownloadCallbacks.MediaListener {
        /**
         * Errors are collected rather than thrown, so the waiting loop can see them through ended.
         */
        final List<String> errors = new ArrayList<>();
        boolean stopped;

        @Override
        public void onUpdate(int progress, int total, long speed, long mediaSize) {
        }

        @Override
        public void onStop() {
            stopped = true;
        }

        @Override
        public void onError(String msg) {
            errors.add(msg);
        }

        boolean ended() {
            // Either outcome ends a run; progress updates never do.
            return stopped || !errors.isEmpty();
        }
    }
}
