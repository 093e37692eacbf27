/*
 * Exercises the H5 download command for courses, picture books, videos, modules and apks using
 * files served by the test server, checking the downloadResult replies and what ends up on disk.
 * Each reply carries an action: 1 when a download starts, 2 for progress, 3 when done and 4 when
 * it fails. download() sends a command and waits for an action of 3 or higher. hello with classify
 * 2 answers 1 while an item still needs fetching and 2 once its record is kept. zipItem registers
 * zip bytes on the server and describes them as an H5 item, and random gives seeded, repeatable
 * content.
 */
package com.evlelor.fly.laya.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.blankj.utilcode.util.PathUtils;
import com.evlelor.common.rx.bus.RxBus;
import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.laya.resource.VideoResCache;
import com.evlelor.fly.util.FlyFileUtils;
import com.evlelor.fly.util.MmkvCache;
import com.fendadex.js.JSCommonAPI;

import backend.FlyServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import layaair.game.browser.ConchJNI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** H5 download commands: files fetched from the server stand-in, and the downloadResult replies. */
public class ShellDownloadTest extends AppTestCase {

    @Test
    public void courseDownloadRepliesStartProgressAndDoneAndThenNeedsNothingMore() throws Exception {
        startMain(true);
        // A zip of a small index.js and a 100,000-byte file of seeded random content.
        byte[] zip = zip("index.js", "course c1".getBytes(StandardCharsets.UTF_8), "res/pic.bin", random(1, 100_000));
        JSONArray param = new JSONArray().put(zipItem("/files/c1.zip", zip, "course/c1"));
        // Before any download the course still needs fetching, so hello answers 1.
        shell("hello", "{classify:'2', type:'course', param:" + param + "}");
        assertEquals(1, reply("helloResult").getJSONObject("data").getInt("value"));

        // For the course type, the reply reports course as its path whatever path the command
        // gives.
        List<JSONObject> replies = download("{type:'course', path:'ignored', param:" + param + "}");
        assertEquals("m-download", replies.get(0).getString("msgid"));
        JSONObject first = replies.get(0).getJSONObject("data");
        assertEquals(1, first.getInt("action"));
        assertEquals("course", first.getString("path"));
        assertEquals("course", first.getString("type"));
        // The reply before the last is the final progress: 100 percent, with memory equal to the
        // zip's size in bytes.
        JSONObject progress = replies.get(replies.size() - 2).getJSONObject("data");
        assertEquals(2, progress.getInt("action"));
        assertEquals(100, progress.getInt("progress"));
        assertEquals(zip.length, progress.getLong("memory"));
        JSONObject done = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(3, done.getInt("action"));
        // The done reply echoes the item list it was given.
        assertEquals(param.toString(), done.getJSONArray("param").toString());
        assertEquals("course c1", read(new File(FlyFileUtils.getResourcePath("course/c1/index.js"))));

        ConchJNI.scripts.clear();
        shell("hello", "{classify:'2', type:'course', param:" + param + "}");
        assertEquals(2, reply("helloResult").getJSONObject("data").getInt("value"));
        // A picture book already in place is reported done at once, under its own path.
        ConchJNI.scripts.clear();
        // The same items under type pictureBook are already in place, so exactly one reply comes
        // back, with no start or progress.
        shell("download", "{type:'pictureBook', path:'pictureBook/b1', param:" + param + "}");
        JSONObject data = reply("downloadResult").getJSONObject("data");
        assertEquals(3, data.getInt("action"));
        assertEquals("pictureBook/b1", data.getString("path"));
        assertEquals(1, sent("downloadResult").size());

        // One file listed twice and an item without a URL: the file is counted once and comes in.
        JSONObject c2 = zipItem("/files/c2.zip", zip("index.js", "course c2".getBytes(StandardCharsets.UTF_8)), "course/c2");
        // The entries are c2, a copy of it named c2b with the same url, and one whose url is
        // empty.
        JSONArray repeated = new JSONArray().put(c2).put(new JSONObject(c2.toString()).put("name", "c2b"))
                .put(new JSONObject().put("url", "").put("version", "1").put("unzipPath", "course/e").put("name", "e"));
        replies = download("{type:'course', param:" + repeated + "}");
        assertEquals(100, replies.get(replies.size() - 2).getJSONObject("data").getInt("progress"));
        assertEquals(3, replies.get(replies.size() - 1).getJSONObject("data").getInt("action"));
    }

    @Test
    public void videoDownloadGoesToTheFileUnderItsPath() throws Exception {
        startMain(true);
        // 30,000 bytes from seed 2, with their md5 so that the download can be checked.
        byte[] video = random(2, 30_000);
        server.addFile("/files/intro.mp4", video);
        JSONArray param = new JSONArray().put(new JSONObject().put("url", server.getBaseUrl() + "/files/intro.mp4")
                .put("md5", md5(video)).put("version", "1"));
        List<JSONObject> replies = download("{type:'video', path:'/video/v1', param:" + param + "}");
        JSONObject done = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(3, done.getInt("action"));
        // The reply keeps the path as given, leading slash included, while the file lands under
        // video/v1 in the resource folder, named after the last part of the URL.
        assertEquals("/video/v1", done.getString("path"));
        assertEquals("video", done.getString("type"));
        assertArrayEquals(video, Files.readAllBytes(new File(FlyFileUtils.getResourcePath("video/v1/intro.mp4")).toPath()));
    }

    @Test
    public void moduleDownloadUnpacksIntoTheResourceFolder() throws Exception {
        startMain(true);
        byte[] zip = zip("game.js", "module m1".getBytes(StandardCharsets.UTF_8));
        JSONArray resources = new JSONArray().put(zipItem("/files/m1.zip", zip, "laya/fly/m1").put("name", "m1"));
        // A module lists its items under resources rather than param, and the done reply echoes
        // that list as param.
        List<JSONObject> replies = download("{type:'module', path:'laya/fly', resources:" + resources + "}");
        JSONObject done = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(3, done.getInt("action"));
        assertEquals("laya/fly", done.getString("path"));
        assertEquals(resources.toString(), done.getJSONArray("param").toString());
        assertEquals("module m1", read(new File(FlyFileUtils.getResourcePath("laya/fly/m1/game.js"))));

        // Its record is kept: the module is no longer needed, and a repeat is done at once.
        shell("hello", "{classify:'2', type:'module', param:" + resources + "}");
        assertEquals(2, reply("helloResult").getJSONObject("data").getInt("value"));
        ConchJNI.scripts.clear();
        shell("download", "{type:'module', path:'laya/fly', resources:" + resources + "}");
        assertEquals(3, reply("downloadResult").getJSONObject("data").getInt("action"));
    }

    @Test
    public void apkIsSavedWithProgressAndHandedToTheInstaller() throws Exception {
        startMain(true);
        byte[] apk = random(3, 40_000);
        server.addFile("/files/fly.apk", apk);
        // An apk is saved under fileName in the app's internal cache, not in the resource folder.
        shell("download", "{type:'apk', url:'" + server.getBaseUrl() + "/files/fly.apk', fileName:'fly-2.apk'}");
        File saved = new File(PathUtils.getInternalAppCachePath(), "fly-2.apk");
        Intent[] install = {null};
        // The installer intent is captured inside the polling lambda through a one-element array.
        waitUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());

        // The first reply is a start; the last is progress at 100 of type apk, not a done reply,
        // and it carries no path.
        List<JSONObject> replies = sent("downloadResult");
        assertEquals(1, replies.get(0).getJSONObject("data").getInt("action"));
        JSONObject last = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(2, last.getInt("action"));
        assertEquals(100, last.getInt("progress"));
        assertEquals("apk", last.getString("type"));
        assertFalse(last.has("path"));

        // Later downloads report only their own progress.
        server.addFile("/files/next.mp4", random(4, 30_000));
        // Every reply of the next video download is of type video, so no further apk progress is
        // mixed in.
        for (JSONObject reply : download("{type:'video', path:'video/v3', param:[{url:'" + server.getBaseUrl() + "/files/next.mp4'}]}")) {
            assertEquals("video", reply.getJSONObject("data").getString("type"));
        }

        // An apk whose size cannot be had is answered as failed.
        FlyServer gone = new FlyServer();
        gone.start();
        gone.stop();
        replies = download("{type:'apk', url:'" + gone.getBaseUrl() + "/files/fly.apk', fileName:'fly-3.apk'}");
        assertEquals("获取文件大小失败", replies.get(replies.size() - 1).getJSONObject("data").getString("msg"));
    }

    @Test
    public void cancelStopsTheDownloadWithoutAnotherReply() throws Exception {
        startMain(true);
        JSONArray param = new JSONArray().put(zipItem("/files/big.zip", zip("index.js", random(4, 300_000)), "course/big"));
        CountDownLatch cancelled = new CountDownLatch(1);
        // The engine cancels from its own thread while the file is coming in.
        RxBus.getInstance().register(this, "download_progress_change", event -> {
            if (cancelled.getCount() == 1) {
                try {
                    // Calls the bridge entry point directly from the event's thread, not through
                    // shell, with the same item list.
                    new JSCommonAPI().flyMsgLaya(new JSONObject().put("action", "download").put("msgid", "m-cancel")
                            .put("data", new JSONObject().put("type", "cancel").put("param", param)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                cancelled.countDown();
            }
        });
        try {
            shell("download", "{type:'course', param:" + param + "}");
            waitUntil(() -> cancelled.getCount() == 0);
        } finally {
            // Unregistered in finally so that the handler does not outlive this test even if the
            // wait fails.
            RxBus.getInstance().unregister(this);
        }
        // Gives any late reply time to come in before checking that none is a done or a failure.
        Thread.sleep(300);
        idle();
        for (JSONObject reply : sent("downloadResult")) {
            assertTrue(reply.getJSONObject("data").getInt("action") <= 2);
        }
        // Neither the partial zip in the download folder nor the unpack folder is left behind.
        assertFalse(new File(FlyFileUtils.getResDownloadPath("big.zip")).exists());
        assertFalse(new File(FlyFileUtils.getResourcePath("course/big")).exists());
    }

    @Test
    public void aFailedSizeRequestOrAWrongMd5RepliesAction4AndKeepsNoRecord() throws Exception {
        startMain(true);
        FlyServer gone = new FlyServer();
        gone.start();
        gone.stop();
        JSONArray unreachable = new JSONArray().put(new JSONObject().put("url", gone.getBaseUrl() + "/files/a.zip")
                .put("md5", "").put("version", "1").put("unzipPath", "course/a").put("name", "a"));
        List<JSONObject> replies = download("{type:'course', param:" + unreachable + "}");
        JSONObject failed = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(4, failed.getInt("action"));
        assertEquals("获取文件大小失败", failed.getString("msg"));
        // The failure reply echoes the item list.
        assertEquals(unreachable.toString(), failed.getJSONArray("param").toString());

        ConchJNI.scripts.clear();
        byte[] zip = zip("index.js", "b".getBytes(StandardCharsets.UTF_8));
        // The md5 given is that of a single zero byte, so it does not match the zip.
        JSONArray corrupt = new JSONArray().put(zipItem("/files/b.zip", zip, "course/b").put("md5", md5(new byte[1])));
        replies = download("{type:'course', param:" + corrupt + "}");
        failed = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(4, failed.getInt("action"));
        assertEquals("MD5校验错误", failed.getString("msg"));
        assertFalse(new File(FlyFileUtils.getResourcePath("course/b")).exists());
        ConchJNI.scripts.clear();
        shell("hello", "{classify:'2', type:'course', param:" + corrupt + "}");
        // No record was kept, so hello still says that the course needs fetching.
        assertEquals(1, reply("helloResult").getJSONObject("data").getInt("value"));

        // A file that arrives whole but does not unpack is failed too, and nothing of it is kept.
        JSONArray broken = new JSONArray().put(zipItem("/files/c.zip", "not a zip".getBytes(StandardCharsets.UTF_8), "course/c"));
        // download() returns on the failure reply; the pause and idle let later work and replies
        // finish before the last reply is read again.
        download("{type:'course', param:" + broken + "}");
        Thread.sleep(300);
        idle();
        replies = sent("downloadResult");
        failed = replies.get(replies.size() - 1).getJSONObject("data");
        assertEquals(4, failed.getInt("action"));
        // Only the start of the message is matched, since more text may follow it.
        assertTrue(failed.getString("msg").startsWith("解压失败"));
        assertFalse(new File(FlyFileUtils.getResourcePath("course/c")).exists());
        ConchJNI.scripts.clear();
        shell("hello", "{classify:'2', type:'course', param:" + broken + "}");
        assertEquals(1, reply("helloResult").getJSONObject("data").getInt("value"));
    }

    @Test
    public void storageClearsCachedVideosOlderThanTheGivenDays() throws Exception {
        startMain(true);
        server.addFile("/files/old.mp4", random(5, 1000));
        server.addFile("/files/new.mp4", random(6, 1000));
        JSONArray param = new JSONArray()
                .put(new JSONObject().put("url", server.getBaseUrl() + "/files/old.mp4").put("version", "1"))
                .put(new JSONObject().put("url", server.getBaseUrl() + "/files/new.mp4").put("version", "1"));
        // Both videos go to video/v2, and each gets a record in the video cache under its file
        // name.
        download("{type:'video', path:'video/v2', param:" + param + "}");
        // The old one was fetched three days ago.
        JSONObject records = MmkvCache.getInstance().getJson(VideoResCache.cacheName);
        // Moves old.mp4's downloadTime back three days, so with day 2 only it is older than the
        // limit.
        records.getJSONObject("old.mp4").put("downloadTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        MmkvCache.getInstance().putJson(VideoResCache.cacheName, records);

        shell("storage", "{type:2, path:['video/v2'], day:2}");
        JSONObject data = reply("storageResult").getJSONObject("data");
        assertEquals(1, data.getInt("code"));
        assertEquals(2, data.getInt("type"));
        assertFalse(new File(FlyFileUtils.getResourcePath("video/v2/old.mp4")).exists());
        assertTrue(new File(FlyFileUtils.getResourcePath("video/v2/new.mp4")).exists());
        // The cleared video's record is gone, so hello says it needs fetching again (1), while the
        // kept one is still complete (2).
        shell("hello", "{classify:'2', type:'video', path:'video/v2', param:[" + param.get(0) + "]}");
        assertEquals(1, reply("helloResult").getJSONObject("data").getInt("value"));
        ConchJNI.scripts.clear();
        shell("hello", "{classify:'2', type:'video', path:'video/v2', param:[" + param.get(1) + "]}");
        assertEquals(2, reply("helloResult").getJSONObject("data").getInt("value"));
    }

    /** Sends a download and waits for its last reply (done or failed); returns all its replies. */
    private List<JSONObject> download(String data) throws Exception {
        // Clears the engine record first so that the replies returned belong to this download
        // only.
        ConchJNI.scripts.clear();
        shell("download", data);
        waitUntil(() -> {
            List<JSONObject> replies = sent("downloadResult");
            // Waits until the latest downloadResult is a done (3) or a failure (4); earlier ones
            // may be start or progress replies.
            return !replies.isEmpty() && replies.get(replies.size() - 1).optJSONObject("data").optInt("action") >= 3;
        });
        return sent("downloadResult");
    }

    /** An H5 zip item served by the stand-in, unpacked to unzipPath. */
    private JSONObject zipItem(String path, byte[] zip, String unzipPath) throws Exception {
        server.addFile(path, zip);
        // name is the last path segment, so course/c1 gives c1; fullPath is set to unzipPath as
        // well.
        String name = unzipPath.substring(unzipPath.lastIndexOf('/') + 1);
        return new JSONObject().put("url", server.getBaseUrl() + path).put("md5", md5(zip)).put("version", "1")
                .put("unzipPath", unzipPath).put("fullPath", unzipPath).put("name", name);
    }

    /**
     * A fixed seed gives the same bytes on every run, so two calls of random(1, 100_000) yield
     * identical content.
     */
    private static byte[] random(int seed, int size) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }
}
