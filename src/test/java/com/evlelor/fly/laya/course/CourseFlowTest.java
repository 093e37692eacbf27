/*
 * Plays whole courses end to end. A course list is opened through the shell, the fake game object
 * reports page changes and sends notices, and the test checks two things: what the app calls back
 * into the engine, and what the fake server receives (study, answer and evaluation logs, uploaded
 * objects and attachment records). Server work finishes asynchronously, so those checks use
 * waitUntil, while view changes made later on the main thread are awaited with later. Several
 * tests drive the course overlay by tapping the game container, which brings up the back button
 * and, depending on the course, the page seek bar or the video progress bar.
 */
package com.evlelor.fly.laya.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evlelor.fly.R;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.core.common.alioss.AliOssService;
import com.evlelor.fly.ui.view.CommonDialog;
import com.evlelor.fly.ui.view.CourseCompleteDialog;
import com.evlelor.fly.ui.view.CustomSeekBar;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.ui.view.RadarView;
import com.evlelor.fly.util.FlyFileUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the app with startApp() and opens a one-lesson course whose chapterId, lessonId
 * and studyType come back in the logs the server records.
 */
public class CourseFlowTest extends CourseTestCase {

    /**
     * Two pages: each addStar sends a study log, only the first also moves the engine to the next
     * page, and complete sends a final log and shows the course complete dialog.
     */
    @Test
    public void courseOpenedFromTheShellTurnsPagesOnTheGamesNoticesAndEndsWithItsStudyLog() throws Exception {
        startApp();
        openCourse("[{chapterId:7, lessonId:701, studyType:3, courseType:2, star:3, currentStar:1, startPage:0, endPage:1,"
                + " courseName:'Shapes', url:'701/index.js'}]");
        // The course script is loaded from its resource path with loadResMode=1 appended.
        assertTrue(ConchJNI.scripts.toString().contains(FlyFileUtils.getResourcePath("701/index.js") + "&loadResMode=1"));
        // getLaunchParam echoes the course fields; userType is 3 for this course and 1 for the
        // evaluation course further down.
        JSONObject launch = (JSONObject) call("getLaunchParam");
        assertEquals(2, launch.getInt("courseType"));
        assertEquals(3, launch.getInt("star"));
        assertEquals(1, launch.getInt("currentStar"));
        assertEquals(0, launch.getInt("page"));
        assertEquals(3, launch.getJSONObject("userVO").getInt("userType"));

        // courseCfg carries the page list as a JSON string inside the notice, giving the two page
        // names.
        notice("interactiveClass", "{act:'courseCfg', cfg:'{\"pages\":[{\"name\":\"Count\"},{\"name\":\"Match\"}]}'}");
        // updateLessonStatus gives the current page and the page count, so [1,2] is page 1 of 2.
        game.updateLessonStatus("{page:[1,2]}");
        // The file written here holds the text page one; after captureScreenComplete it is
        // uploaded and ends up as the server's only object.
        File shot = screenshot("page1.png", "page one");
        notice("captureScreenComplete", "{page:1, filePath:'" + shot + "'}");
        notice("interactiveClass", "{act:'addStar', data:{wrongTimes:0, star:1}}");
        // A starred page that is not the last makes the app send nextPage to the engine.
        assertEquals("{\"cmd\":\"nextPage\"}", call("callLaya").toString());
        waitUntil(() -> server.studyLogs.size() == 1);
        game.updateLessonStatus("{page:[2,2]}");
        notice("interactiveClass", "{act:'addStar', data:{wrongTimes:2, star:0}}");
        // On the last page a star of 0 is still logged, with its wrongTimes of 2.
        waitUntil(() -> server.studyLogs.size() == 2);
        notice("interactiveClass", "{act:'complete'}");

        // Page logs carry status 1, and the finishing log carries status 2 plus learnTime.
        waitUntil(() -> server.studyLogs.size() == 3 && find(CourseCompleteDialog.class) != null);
        List<JsonObject> logs = server.studyLogs;
        assertEquals(1, logs.get(0).get("star").getAsInt());
        assertEquals(1, logs.get(0).get("status").getAsInt());
        assertEquals(7, logs.get(0).get("chapterId").getAsInt());
        assertEquals(701, logs.get(0).get("lessonId").getAsInt());
        assertEquals(3, logs.get(0).get("studyType").getAsInt());
        assertEquals(2, logs.get(1).get("wrongTimes").getAsInt());
        assertEquals(2, logs.get(2).get("status").getAsInt());
        assertTrue(logs.get(2).has("learnTime"));
        waitUntil(() -> server.objects.size() == 1);
        assertArrayEquals("page one".getBytes(), server.objects.values().iterator().next());

        // The dialog's next step goes back to the home page.
        find(CourseCompleteDialog.class).performClick();
        // later waits until the home page url has been loaded into the engine again.
        later(() -> ConchJNI.scripts.toString().contains(AppConstants.indexUrl));
        assertNull(find(CourseCompleteDialog.class));
    }

    @Test
    public void stormCourseEndedByThePeaPkShowsTheCourseCompleteOnceItsStudyLogIsKept() throws Exception {
        startApp();
        shell("setServerInfo", "{domain:'" + server.getBaseUrl()
                + "', proto:{GET_SIGN:'/attach/getSign', NOTIFY:'/attach/notify', AAD_STUDY_LOG:'/business/v1/front/study/lost'}}");
        openCourse("[{chapterId:1, lessonId:102, studyType:1, startPage:0, endPage:3, courseName:'Pea', url:'102/index.js'}]");
        notice("LittlePeaPK", "{act:'complete'}");
        waitUntil(() -> find(CommonDialog.class) != null);
        assertNull(find(CourseCompleteDialog.class));

        serverInfo();
        activity.findViewById(R.id.fl_dialog_common_btn).performClick();
        waitUntil(() -> find(CourseCompleteDialog.class) != null);
        assertEquals(1, server.studyLogs.size());
        assertEquals(2, server.studyLogs.get(0).get("status").getAsInt());
        assertEquals(102, server.studyLogs.get(0).get("lessonId").getAsInt());
    }

    @Test
    public void challengeLogsItsAnswersAtTheEndPageAndShowsTheCourseComplete() throws Exception {
        startApp();
        openCourse("[{chapterId:8, lessonId:801, studyType:6, courseType:2, startPage:0, endPage:2, courseName:'Basics', url:'801/index.js'}]");
        notice("interactiveClass", "{act:'courseCfg', cfg:'{\"pages\":[{\"name\":\"A\"},{\"name\":\"B\"},{\"name\":\"C\"}]}'}");
        for (int page = 1; page <= 3; page++) {
            game.updateLessonStatus("{page:[" + page + ",3]}");
            // Only page 2 has a wrong answer.
            notice("interactiveClass", "{act:'addStar', data:{wrongTimes:" + (page == 2 ? 1 : 0) + ", star:1}}");
        }
        // The end page finishes the practice instead of turning the page.
        assertEquals(2, countCalls("callLaya", "{\"cmd\":\"nextPage\"}"));

        waitUntil(() -> find(CourseCompleteDialog.class) != null);
        // Logs come in page order, named A, B and C from courseCfg, with answerStatus 1 for page
        // 2's wrong answer and 2 for the others.
        assertEquals(3, server.answerLogs.size());
        int page = 1;
        for (JsonObject log : server.answerLogs.values()) {
            assertEquals(3, log.get("answerLogType").getAsInt());
            assertEquals("801", log.get("lessonId").getAsString());
            assertEquals(String.valueOf((char) ('A' + page - 1)), log.get("questionName").getAsString());
            assertEquals(page == 2 ? 1 : 2, log.get("answerStatus").getAsInt());
            page++;
        }
    }

    @Test
    public void evaluationSubmitsItsAnswersAndOpensTheAbilityRadarOfTheServersReport() throws Exception {
        startApp();
        openCourse("[{chapterId:9, lessonId:901, studyType:10001, courseType:5, startPage:0, endPage:2, courseName:'Check', url:'901/index.js'}]");
        assertEquals(1, ((JSONObject) call("getLaunchParam")).getJSONObject("userVO").getInt("userType"));
        boolean[] answers = {true, false, true};
        for (int page = 1; page <= 3; page++) {
            game.updateLessonStatus("{page:[" + page + ",3]}");
            notice("captureScreenComplete", "{page:" + page + ", filePath:'" + screenshot("e" + page + ".png", "answer " + page)
                    + "', submitData:{answer:" + answers[page - 1] + ", timeLong:" + (10 * page) + ", questionIndex:" + (page - 1) + "}}");
            assertEquals("cutScreenDone", ((JSONObject) call("callLaya")).getJSONObject("args").getString("act"));
        }
        notice("sEvaluation", "{act:'complete'}");

        waitUntil(() -> find(RadarView.class) != null);
        JsonObject log = server.evaluationLogs.get(0);
        assertEquals("901", log.get("evaluationId").getAsString());
        for (int page = 1; page <= 3; page++) {
            JsonObject question = log.getAsJsonArray("questionList").get(page - 1).getAsJsonObject();
            // An answer of true is recorded as status 2 and false as 1.
            assertEquals(answers[page - 1] ? 2 : 1, question.get("answerStatus").getAsInt());
            assertEquals(10 * page, question.get("timeLong").getAsInt());
        }
        // Two right answers: the server rates two abilities good and the others weak.
        View report = activity.findViewById(R.id.fl_mask);
        assertEquals("空间想象能力", ((TextView) report.findViewById(R.id.tv_special_evaluation_ability_spatial)).getText().toString());
        RecyclerView abilities = report.findViewById(R.id.rv_special_evaluation_report_ability_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < abilities.getChildCount(); i++) {
            texts.add(((TextView) abilities.getChildAt(i).findViewById(R.id.tv_content)).getText().toString());
        }
        // Row 0 is the good-abilities heading and row 3 the weak one, so rows 1 and 2 are the two
        // abilities rated good.
        assertEquals("宝贝掌握较好的能力有：", texts.get(0));
        assertEquals(3, texts.indexOf("宝贝掌握较差的能力有："));
        assertTrue(server.studyLogs.isEmpty());
    }

    @Test
    public void answerImageThatFailedToUploadIsQueuedAndUploadedAgainWhenTheNextCourseEnds() throws Exception {
        startApp();
        shell("setLocalData", "{type:'disk', key:'laya_user_info', value:{userId:'u42'}}");
        AliOssService.endpointFormat = "https://%s.oss.test";
        openCourse("[{chapterId:9, lessonId:902, studyType:10001, startPage:0, endPage:0, courseName:'Check', url:'902/index.js'}]");
        game.updateLessonStatus("{page:[1,1]}");
        notice("captureScreenComplete", "{page:1, filePath:'" + screenshot("wrong.png", "wrong answer")
                + "', submitData:{answer:false, timeLong:5, questionIndex:0}}");
        notice("sEvaluation", "{act:'complete'}");
        waitUntil(() -> find(RadarView.class) != null);
        // The later waitUntil reads this same object, so the upload's result is seen through the
        // server's update of the stored log.
        JsonObject question = server.evaluationLogs.get(0).getAsJsonArray("questionList").get(0).getAsJsonObject();
        assertTrue(question.get("answerImgUrl").isJsonNull());
        activity.findViewById(R.id.fl_special_evaluation_report_close).performClick();
        later(() -> ConchJNI.scripts.toString().contains(AppConstants.indexUrl));

        ossOnServer();
        openCourse("[{chapterId:8, lessonId:802, studyType:6, startPage:0, endPage:0, courseName:'Basics', url:'802/index.js'}]");
        game.updateLessonStatus("{page:[1,1]}");
        notice("interactiveClass", "{act:'addStar', data:{wrongTimes:0, star:1}}");

        waitUntil(() -> !question.get("answerImgUrl").isJsonNull());
        // The image id in the log is the key of the server's attachment record, whose status 1 and
        // path the url must match.
        JsonObject attach = server.attaches.get(question.get("answerImgId").getAsString());
        assertEquals(1, attach.get("status").getAsInt());
        assertTrue(question.get("answerImgUrl").getAsString().endsWith(attach.get("path").getAsString()));
        assertArrayEquals("wrong answer".getBytes(), server.objects.values().iterator().next());
        // Uploaded at last, the image leaves the device.
        waitUntil(() -> !new File(FlyFileUtils.getTempCachePath(attach.get("name").getAsString())).exists());
    }

    @Test
    public void pageSeekBarOfACourseVideoJumpsToTheTappedPage() throws Exception {
        startApp();
        openCourse("[{chapterId:1, lessonId:101, studyType:1, startPage:0, endPage:3, courseName:'Storm', url:'101/index.js'}]");
        game.sendCourseLevelConfigToNative("{args:{courseConfig:{pages:[{type:'game'},{type:'video'},{type:'game'},{type:'game'}]}}}");
        game.updateLessonStatus("{page:[3,4]}");
        notice("video", "{act:'videoUrl', url:'101/intro.mp4'}");
        VideoView video = activity.findViewById(R.id.video_view);
        assertEquals(FlyFileUtils.getResourcePath("course/101/intro.mp4"), shadowOf(video).getVideoPath());

        tapGame();
        assertNotNull(backButton());
        // Three steps, the video page left out: the middle one is page 3.
        CustomSeekBar seekBar = find(CustomSeekBar.class);
        // Set to a step once laid out, the thumb goes there at once; another bar's steps are its own.
        seekBar.setIndex(2);
        // The track is inset 50 px on each side, so with three steps index 2 sits at (width - 100)
        // / 2 * 2 + 50, the right end: for width 500 that is 200 * 2 + 50 = 450.
        assertEquals((seekBar.getWidth() - 100) / 2 * 2 + 50, (float) ReflectionHelpers.getField(seekBar, "mProgress"), 0);
        new CustomSeekBar(activity).setCount(5);
        // Tapping at half the width picks index 1 of steps 0 to 2, and with game pages 1, 3 and 4
        // that index is page 3.
        seekBar.draw(new Canvas(Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888)));
        tap(seekBar, seekBar.getWidth() / 2f);
        // The jump goes out as level 3 with subj 1, and the seek bar and back button are then
        // removed.
        assertEquals("{\"action\":\"jumpToPage\",\"args\":{\"level\":3,\"subj\":1}}", call("callLaya").toString());
        assertNull(find(CustomSeekBar.class));
        assertNull(backButton());

        // Quitting through the back dialog logs the unfinished course.
        tapGame();
        backButton().performClick();
        // The back dialog offers a restart here, unlike for the summary course below.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_restart_course).getVisibility());
        activity.findViewById(R.id.btn_quit_course).performClick();
        later(() -> ConchJNI.scripts.toString().contains(AppConstants.indexUrl));
        waitUntil(() -> server.studyLogs.size() == 1);
        // Quitting logs status 1 for lesson 101 before the course is over.
        assertEquals(1, server.studyLogs.get(0).get("status").getAsInt());
        assertEquals(101, server.studyLogs.get(0).get("lessonId").getAsInt());

        // A two-page course after it: the last step is its page 2.
        openCourse("[{chapterId:1, lessonId:103, studyType:1, startPage:0, endPage:1, courseName:'Duo', url:'103/index.js'}]");
        game.sendCourseLevelConfigToNative("{args:{courseConfig:{pages:[{type:'game'},{type:'game'}]}}}");
        notice("video", "{act:'videoUrl', url:'103/intro.mp4'}");
        tapGame();
        seekBar = find(CustomSeekBar.class);
        // 50 px in from the right edge is the last step, which in a two-game-page course is level
        // 2.
        tap(seekBar, seekBar.getWidth() - 50);
        assertEquals(2, ((JSONObject) call("callLaya")).getJSONObject("args").getInt("level"));
    }

    @Test
    public void summaryVideoShowsTheVideoProgressBarAndANormalPageOnlyTheBackButton() throws Exception {
        startApp();
        openCourse("[{chapterId:11, lessonId:1101, studyType:11, startPage:0, endPage:1, courseName:'Summary', url:'1101/index.js'}]");
        game.sendCourseLevelConfigToNative("{args:{courseConfig:{pages:[{type:'video'},{type:'game'}]}}}");
        notice("video", "{act:'videoUrl', url:'1101/sum.mp4'}");
        VideoView video = activity.findViewById(R.id.video_view);
        // With a 120000 ms duration, a tap at half the big bar seeks to 60000 ms and sets the fake
        // bar to 50.
        shadowOf(video).setDuration(120000);

        tapGame();
        assertNull(find(CustomSeekBar.class));
        SeekBar progress = activity.findViewById(R.id.sb_big_progress);
        tap(progress, progress.getWidth() / 2f);
        assertEquals(60000, video.getCurrentPosition());
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.sb_fake_progress)).getProgress());

        // A summary course cannot be restarted; continuing plays the video on.
        backButton().performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_restart_course).getVisibility());
        // Opening the back dialog pauses the video; continuing starts it again, after which the
        // controls are removed.
        assertFalse(video.isPlaying());
        activity.findViewById(R.id.btn_continue_study).performClick();
        assertTrue(video.isPlaying());
        later(() -> backButton() == null && activity.findViewById(R.id.sb_big_progress) == null);

        // nomal is the notice name as the game sends it, and it hides the video view.
        notice("nomal", "{}");
        assertEquals(View.GONE, video.getVisibility());
        tapGame();
        assertNotNull(backButton());
        assertNull(activity.findViewById(R.id.sb_big_progress));
    }

    @Test
    public void gameMakesFoldersInItsTemporaryCacheAndPlaysAndStopsSounds() throws Exception {
        startApp();
        openCourse("[{chapterId:3, lessonId:301, studyType:3, startPage:0, endPage:1, courseName:'Rhythm', url:'301/index.js'}]");
        // The records folder must exist before the old take can be written into it.
        new File(FlyFileUtils.getTempCachePath("records")).mkdir();
        File old = screenshot("records/p1.wav", "old take");
        game.createFolder("records/2", "records/p1.wav:full");
        assertTrue(new File(FlyFileUtils.getTempCachePath("records/2")).isDirectory());
        assertEquals(old.getPath(), call("createFolder"));
        assertFalse(old.exists());
        // Recorded calls are cleared so the next call("createFolder") reads the second request's
        // result, not the first one's.
        ExportJavaFunction.calls.clear();
        game.createFolder("../outside", "");
        assertFalse(new File(FlyFileUtils.getTempCachePath("../outside")).exists());
        assertNull(call("createFolder"));

        // Course sounds resolve under course/ in the resources, and the 1000 ms media info lets
        // the shadow player prepare that path.
        String sound = FlyFileUtils.getResourcePath("course/301/ding.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        game.playSound("{url:'301/ding.mp3'}");
        // idle() lets queued main-looper tasks run before the player's state is read.
        idle();
        assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        game.stopSound("{}");
        idle();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // The cloud animation stays visible until mate with minorType closeTaskReward hides it.
        View cloud = activity.findViewById(R.id.cloud_anim);
        assertEquals(View.VISIBLE, cloud.getVisibility());
        game.mate("{minorType:'closeTaskReward'}");
        later(() -> cloud.getVisibility() == View.GONE);
    }

    /**
     * A tap at x = 10 on the game container brings up the course controls over the game.
     */
    private void tapGame() {
        tap(activity.findViewById(R.id.container), 10);
    }

    /**
     * The back button is found in the mask layer by its content description text; null means the
     * controls are not showing.
     */
    private View backButton() {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.fl_mask).findViewsWithText(found, "返回", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
