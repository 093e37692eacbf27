package com.evlelor.fly.laya.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.FileUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.controller.DownloadCallbacks;
import com.evlelor.fly.controller.DownloadUtils;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.laya.bridge.course.LayaCourseHandler;
import com.evlelor.fly.laya.resource.CourseResCache;
import com.evlelor.fly.laya.resource.FlyResCache;
import com.evlelor.fly.laya.resource.VideoResCache;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads, bundled resources and the resource caches, driven as LayaCourseHandler drives them:
 * the H5 items turned into a resource map, a cache built from it, its downloads run against the
 * server stand-in.
 */
public class DownloadTest extends AppTestCase {

    @Test
    public void courseZipIsDownloadedWithProgressCheckedUnpackedAndRecorded() throws Exception {
        startApp();
        byte[] picture = random(1, 200_000);
        byte[] zip = zip("index.js", text("course c1"), "res/pic.bin", picture);
        JSONArray param = new JSONArray().put(zipItem("/files/course/c1.zip", zip, "2", "c1"));

        Run run = downloadCourses(param);

        assertEquals(List.of(), run.errors);
        assertTrue(run.progress.size() > 1);
        for (int i = 1; i < run.progress.size(); i++) {
            assertTrue(run.progress.get(i) > run.progress.get(i - 1));
        }
        assertEquals(100, (int) run.progress.get(run.progress.size() - 1));
        assertEquals(zip.length, run.memory);
        assertEquals(1, run.files);
        String dir = FlyFileUtils.getResourcePath("course/c1");
        assertEquals("course c1", read(new File(dir, "index.js")));
        assertArrayEquals(picture, Files.readAllBytes(new File(dir, "res/pic.bin").toPath()));
        assertFalse(new File(FlyFileUtils.getResDownloadPath("c1.zip")).exists());
        JSONObject record = MmkvCache.getInstance().getJson(CourseResCache.cacheName).getJSONObject("c1");
        assertEquals(dir, record.getString("path"));
        assertEquals(dir, record.getString("unzipFullPath"));
        assertEquals("2", record.getString("version"));
        assertEquals(md5(zip), record.getString("md5"));
        assertEquals(0, handler().countZipTasks(param));
    }

    @Test
    public void videoFileIsDownloadedToItsPathAndRecorded() throws Exception {
        startApp();
        byte[] video = random(2, 50_000);
        server.addFile("/files/video/intro.mp4", video);
        JSONArray param = new JSONArray().put(new JSONObject().put("url", server.getBaseUrl() + "/files/video/intro.mp4")
                .put("md5", md5(video)).put("version", "1"));

        VideoResCache cache = new VideoResCache(handler().buildPathResourceMap(param, "video/v1"));
        Run run = new Run();
        cache.addListener(run);
        waitUntil(run::ended);

        assertEquals(List.of(), run.errors);
        assertEquals(video.length, run.memory);
        String path = FlyFileUtils.getResourcePath("video/v1") + File.separator + "intro.mp4";
        assertArrayEquals(video, Files.readAllBytes(new File(path).toPath()));
        JSONObject record = MmkvCache.getInstance().getJson(VideoResCache.cacheName).getJSONObject("intro.mp4");
        assertEquals(path, record.getString("path"));
        assertEquals("1", record.getString("version"));
        assertEquals(md5(video), record.getString("md5"));
        assertEquals(0, handler().countPathTasks(param, "video/v1"));
    }

    @Test
    public void cancelStopsQuietlyAndRemovesTheFiles() throws Exception {
        startApp();
        JSONArray param = new JSONArray()
                .put(zipItem("/files/course/a.zip", zip("index.js", random(3, 20_000)), "1", "a"))
                .put(zipItem("/files/course/b.zip", zip("index.js", random(4, 20_000)), "1", "b"));
        CourseResCache cache = new CourseResCache(handler().buildZipResourceMap(param));
        // Holds the second file at its first read, so the cancel comes with one file done and one in flight.
        Set<Object> bodies = ConcurrentHashMap.newKeySet();
        Thread[] reader = {null};
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        RxBus.getInstance().register(this, "download_progress_change", (RxBus.RxBusListener<Object>) body -> {
            if (bodies.add(body) && bodies.size() == 2) {
                reader[0] = Thread.currentThread();
                held.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        try {
            Run run = new Run();
            cache.addListener(run);
            waitUntil(() -> held.getCount() == 0);
            File a = new File(FlyFileUtils.getResDownloadPath("a.zip"));
            File b = new File(FlyFileUtils.getResDownloadPath("b.zip"));
            assertTrue(a.exists() && b.exists());

            cache.download();
            cancelled.countDown();
            assertFalse(a.exists() || b.exists());
            waitUntil(() -> Arrays.stream(reader[0].getStackTrace())
                    .noneMatch(frame -> frame.getClassName().equals(DownloadUtils.class.getName())));
            idle();
            assertEquals(List.of(), run.errors);
            assertFalse(run.stopped);
            assertFalse(a.exists() || b.exists());
            assertEquals(2, handler().countZipTasks(param));
        } finally {
            RxBus.getInstance().unregister(this);
        }
    }

    @Test
    public void bundledResourcesInstallOncePerVersion() throws Exception {
        startApp();
        JSONObject bundle = new JSONObject(read(asset("laya/fly/config.json"))).getJSONObject("fly");
        byte[] index = unzipEntry(asset(bundle.getString("path") + "/" + bundle.getString("fileName")), "index.js");
        File installed = new File(FlyFileUtils.getResourcePath(bundle.getString("path")), "index.js");
        assertArrayEquals(index, Files.readAllBytes(installed.toPath()));
        assertEquals(bundle.getString("version"), MmkvCache.getInstance().getJson(FlyResCache.cacheName)
                .getJSONObject("fly").getString("version"));

        // Loading again with this version's record in place leaves the installed files alone.
        Files.write(installed.toPath(), text("edited"));
        reload();
        assertEquals("edited", read(installed));

        // A record left by an older version installs the bundle again.
        MmkvCache.getInstance().putJson("app_info", new JSONObject().put("version", "1.0.2"));
        JSONObject records = MmkvCache.getInstance().getJson(FlyResCache.cacheName);
        records.getJSONObject("fly").put("version", "1.0.2");
        MmkvCache.getInstance().putJson(FlyResCache.cacheName, records);
        reload();
        assertArrayEquals(index, Files.readAllBytes(installed.toPath()));
        assertEquals("1.0.3", MmkvCache.getInstance().getJson("app_info").getString("version"));
        assertEquals(bundle.getString("version"), MmkvCache.getInstance().getJson(FlyResCache.cacheName)
                .getJSONObject("fly").getString("version"));
    }

    @Test
    public void md5MismatchReportsAnErrorAndKeepsNothing() throws Exception {
        startApp();
        byte[] zip = zip("index.js", text("bad"));
        JSONObject item = zipItem("/files/course/bad.zip", zip, "1", "bad").put("md5", md5(text("other")));
        JSONArray param = new JSONArray().put(item);

        Run run = downloadCourses(param);

        assertEquals(List.of("MD5校验错误"), run.errors);
        assertFalse(run.stopped);
        assertFalse(new File(FlyFileUtils.getResourcePath("course/bad")).exists());
        assertEquals(1, handler().countZipTasks(param));
    }

    @Test
    public void clearCacheWithZeroDaysRemovesAllAndWithDaysOnlyOlderEntries() throws Exception {
        startApp();
        JSONArray courses = new JSONArray()
                .put(zipItem("/files/course/old.zip", zip("index.js", text("old")), "1", "old"))
                .put(zipItem("/files/course/new.zip", zip("index.js", text("new")), "1", "new"));
        assertTrue(downloadCourses(courses).stopped);
        server.addFile("/files/video/old.mp4", random(5, 1000));
        server.addFile("/files/video/new.mp4", random(6, 1000));
        JSONArray videos = new JSONArray().put(new JSONObject().put("url", server.getBaseUrl() + "/files/video/old.mp4"))
                .put(new JSONObject().put("url", server.getBaseUrl() + "/files/video/new.mp4"));
        VideoResCache videoCache = new VideoResCache(handler().buildPathResourceMap(videos, "video/v1"));
        Run run = new Run();
        videoCache.addListener(run);
        waitUntil(run::ended);
        age(CourseResCache.cacheName, "old");
        age(VideoResCache.cacheName, "old.mp4");

        FlyFileUtils.clearCache("course", 2);
        FlyFileUtils.clearCache("/video", 2);
        assertFalse(resource("course/old").exists());
        assertTrue(resource("course/new/index.js").exists());
        assertFalse(resource("video/v1/old.mp4").exists());
        assertTrue(resource("video/v1/new.mp4").exists());
        assertEquals(List.of("new"), names(CourseResCache.cacheName));
        assertEquals(List.of("new.mp4"), names(VideoResCache.cacheName));

        FlyFileUtils.clearCache("course", 0);
        FlyFileUtils.clearCache("video/v1", 0);
        assertFalse(resource("course").exists());
        assertFalse(resource("video/v1").exists());
        assertEquals(List.of(), names(CourseResCache.cacheName));
        assertEquals(List.of(), names(VideoResCache.cacheName));
    }

    @Test
    public void changeCheckComparesVersionMd5AndTheFile() throws Exception {
        startApp();
        byte[] zip = zip("index.js", text("c1"));
        JSONObject item = zipItem("/files/course/c1.zip", zip, "2", "c1");
        assertTrue(downloadCourses(new JSONArray().put(item)).stopped);

        CourseResCache cache = new CourseResCache();
        assertEquals(List.of(), changed(cache, item));
        assertEquals(List.of("c1"), changed(cache, new JSONObject(item.toString()).put("version", "3")));
        assertEquals(List.of("c1"), changed(cache, new JSONObject(item.toString()).put("md5", md5(text("c1 v3")))));
        assertEquals(List.of("c2"), changed(cache, new JSONObject(item.toString()).put("name", "c2")));
        FileUtils.delete(FlyFileUtils.getResourcePath("course/c1"));
        assertEquals(List.of("c1"), changed(cache, item));
    }

    /** Starts the app and waits until the bundled resources are in place. */
    private void startApp() {
        startMain(true);
        waitUntil(() -> MmkvCache.getInstance().getJson("app_info") != null);
    }

    private static LayaCourseHandler handler() {
        return LayaSessionManager.getInstance().dataStore;
    }

    /** Loads the home page again as the app does after a course, and waits until it is loaded. */
    private static void reload() {
        ConchJNI.scripts.clear();
        LayaSessionManager.getInstance().checkVersionAndLoad(false);
        waitUntil(() -> ConchJNI.scripts.stream().anyMatch(script -> script.startsWith("window.location.setHref(")));
    }

    /** An H5 download item for a course zip served by the stand-in, unpacked to course/name. */
    private JSONObject zipItem(String file, byte[] zip, String version, String name) throws Exception {
        server.addFile(file, zip);
        return new JSONObject().put("url", server.getBaseUrl() + file).put("md5", md5(zip)).put("version", version)
                .put("unzipPath", "course/" + name).put("fullPath", "course/" + name).put("name", name);
    }

    private static Run downloadCourses(JSONArray param) {
        CourseResCache cache = new CourseResCache(handler().buildZipResourceMap(param));
        Run run = new Run();
        cache.addListener(run);
        waitUntil(run::ended);
        return run;
    }

    private static List<String> changed(CourseResCache cache, JSONObject item) {
        JSONObject res = handler().buildZipResourceMap(new JSONArray().put(item));
        List<String> names = new ArrayList<>();
        cache.getChangedEntries(CourseResCache.cacheName, res).keys().forEachRemaining(names::add);
        return names;
    }

    /** Moves a record's download time three days back. */
    private static void age(String cacheName, String name) throws Exception {
        JSONObject records = MmkvCache.getInstance().getJson(cacheName);
        JSONObject record = records.getJSONObject(name);
        record.put("downloadTime", record.getLong("downloadTime") - 3 * 24 * 3600_000L);
        MmkvCache.getInstance().putJson(cacheName, records);
    }

    private static List<String> names(String cacheName) {
        List<String> names = new ArrayList<>();
        MmkvCache.getInstance().getJson(cacheName).keys().forEachRemaining(names::add);
        return names;
    }

    private static File resource(String path) {
        return new File(FlyFileUtils.getResourcePath(path));
    }

    private static InputStream asset(String path) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open(path);
    }

    private static byte[] unzipEntry(InputStream in, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return zip.readAllBytes();
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private static byte[] zip(Object... namesAndBytes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndBytes[i]));
                zip.write((byte[]) namesAndBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] random(long seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }

    /** What a download run reported; the app calls it on the main thread. */
    private static class Run implements DownloadCallbacks.MediaListener {
        final List<Integer> progress = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
        long memory;
        int files;
        boolean stopped;

        @Override
        public void onUpdate(int progress, int total, long speed, long mediaSize) {
            this.progress.add(progress);
            files = total;
            memory = mediaSize;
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
            return stopped || !errors.isEmpty();
        }
    }
}
