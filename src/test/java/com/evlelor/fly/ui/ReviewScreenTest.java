/*
 * Plays review courses end to end through the course bridge: a two-lesson course review, a
 * wrong-answer review, and the parent check on leaving. The game side is simulated with
 * updateLessonStatus, notices and getLaunchParam. What the app sends back is read from the
 * recorded callLaya and getLaunchParam replies and from the engine scripts. Each test opens the
 * course from the shell, waits until ReviewFragment is visible, steps through pages and checks the
 * report overlay filled from the server's results. Helpers find views by id, and the parent gate
 * is answered by pressing digit buttons.
 */
package com.evlelor.fly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evlelor.fly.R;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.laya.course.CourseTestCase;
import com.evlelor.fly.ui.fragment.ReviewFragment;
import com.evlelor.fly.ui.fragment.WrongSubjectDetailFragment;
import com.evlelor.fly.ui.view.ParentValidateView;
import com.evlelor.fly.ui.view.VideoView;
import com.evlelor.fly.util.FlyFileUtils;
import com.google.gson.Gson;

import java.util.ArrayList;

import layaair.game.browser.ConchJNI;

import org.json.JSONObject;
import org.junit.Test;

public class ReviewScreenTest extends CourseTestCase {

    @Test
    public void courseReviewOfTwoLessonsShowsTheServersReportAndItsFeedbackOpensALesson() throws Exception {
        startApp();
        // A temp course for lesson 501 is registered first; the feedback link later reopens it,
        // which is why its index.js path, not the review's, is expected after the click.
        shell("course", "{type:'temp', param:[{lessonId:501, studyType:1, courseType:2, courseName:'Shapes', url:'501/index.js'}]}");
        // The test server names lessons by id, so its report carries Shapes and Numbers.
        server.lessonNames.put("501", "Shapes");
        server.lessonNames.put("502", "Numbers");
        openCourse("[{lessonId:501, studyType:1, reviewType:1, courseName:'Shapes', endPage:2, url:'501/review.js'},"
                + " {lessonId:502, studyType:1, reviewType:1, courseName:'Numbers', endPage:1, url:'502/review.js'}]");
        ReviewFragment review = reviewScreen();
        JSONObject launch = (JSONObject) call("getLaunchParam");
        // A review launch carries appid 204 and courseType 35, unlike the plain lesson launched at
        // the end, which gets courseType 2 and no appid.
        assertEquals(204, launch.getInt("appid"));
        assertEquals(35, launch.getInt("courseType"));
        assertEquals("Shapes", text(review.getView(), R.id.tv_preview_title));
        review.getView().findViewById(R.id.img_play_music).performClick();
        // Tapping the title's speaker sends one bare playTitleSound command to the game.
        assertEquals("{\"cmd\":\"playTitleSound\"}", call("callLaya").toString());

        // Shapes: page 1 right, page 2 answered wrong once.
        game.updateLessonStatus("{page:[1,2]}");
        // A page of [1,2] is page 1 of 2, which the counter shows as 1/2.
        assertEquals("1/2", text(review.getView(), R.id.tv_chapter_page));
        notice("interactiveClass", "{act:'nextPage'}");
        game.updateLessonStatus("{page:[2,2]}");
        notice("captureScreenComplete", "{page:2, filePath:'" + screenshot("s2.png", "wrong try") + "'}");
        notice("interactiveClass", "{act:'complete'}");
        // The next lesson starts by itself.
        later(() -> ConchJNI.scripts.toString().contains("502/review.js"));
        assertEquals("Numbers", text(review.getView(), R.id.tv_preview_title));
        // The game asks for launch parameters again for the new lesson, as openCourse does for the
        // first.
        game.getLaunchParam("{}");
        game.updateLessonStatus("{page:[1,1]}");
        notice("interactiveClass", "{act:'complete'}");

        waitUntil(() -> activity.findViewById(R.id.tv_review_report_tips) != null);
        View report = activity.findViewById(R.id.fl_mask);
        assertEquals("Shapes", text(report, R.id.tv_review_report_course_name));
        // Shapes reports 2 questions with 1 correct, a score of 50, that is 1 of 2; Numbers below
        // has 1 question and scores 100.
        assertEquals("2", text(report, R.id.tv_review_report_course_count));
        assertEquals("1", text(report, R.id.tv_review_report_correct_count));
        assertEquals("50", text(report, R.id.tv_review_report_score));
        assertEquals("Numbers", text(report, R.id.tv_review_report_course_name2));
        assertEquals("1", text(report, R.id.tv_review_report_course_count2));
        assertEquals("100", text(report, R.id.tv_review_report_score2));
        // The second-lesson row is visible in this two-lesson report and gone in the one-lesson
        // report of the next test.
        assertEquals(View.VISIBLE, report.findViewById(R.id.ll_review_report_horizontal_item).getVisibility());

        // The feedback names Shapes: its link leaves the review for that lesson of the list.
        TextView tips = report.findViewById(R.id.tv_review_report_tips);
        Spanned feedback = (Spanned) tips.getText();
        ClickableSpan[] links = feedback.getSpans(0, feedback.length(), ClickableSpan.class);
        // The feedback holds exactly one link: the lesson name wrapped in book-title marks.
        assertEquals(1, links.length);
        assertEquals("《Shapes》", feedback.subSequence(feedback.getSpanStart(links[0]), feedback.getSpanEnd(links[0])).toString());
        links[0].onClick(tips);
        // The click removes the report at once; the lesson then loads from the resource path and
        // the review fragment leaves the top.
        assertNull(activity.findViewById(R.id.tv_review_report_tips));
        later(() -> ConchJNI.scripts.toString().contains(FlyFileUtils.getResourcePath("501/index.js")));
        later(() -> activity.getTopFragment() == null);
        game.getLaunchParam("{}");
        launch = (JSONObject) call("getLaunchParam");
        assertEquals(2, launch.getInt("courseType"));
        // The relaunched lesson's parameters drop the review's appid and use the temp course's
        // courseType 2.
        assertFalse(launch.has("appid"));
    }

    @Test
    public void wrongAnswerReviewGoesThroughTheWrongPagesAndItsReportPagesThroughTheWrongAnswers() throws Exception {
        startApp();
        // A video is served only for question 2, so the watch-video row shows for question 2 and
        // is hidden for question 4.
        server.addFile("/files/video/601/2.mp4", new byte[]{0, 0, 0, 24});
        // With questionIndex [2,4], only pages 2 and 4 of 4 are reviewed, yet the game is launched
        // at page 1.
        openCourse("[{lessonId:601, studyType:1, reviewType:2, courseName:'Shapes', questionIndex:[2,4], endPage:4, url:'601/review.js'}]");
        ReviewFragment review = reviewScreen();
        assertEquals(1, ((JSONObject) call("getLaunchParam")).getInt("page"));

        game.updateLessonStatus("{page:[2,4]}");
        assertEquals("1/2", text(review.getView(), R.id.tv_chapter_page));
        notice("captureScreenComplete", "{page:2, filePath:'" + screenshot("w2.png", "B") + "'}");
        // A nextPage on page 2 jumps the game straight to page 4, skipping page 3, which is not a
        // wrong page.
        notice("interactiveClass", "{act:'nextPage'}");
        JSONObject jump = (JSONObject) call("callLaya");
        assertEquals("jumpToPage", jump.getString("action"));
        assertEquals(4, jump.getJSONObject("args").getInt("level"));
        game.updateLessonStatus("{page:[4,4]}");
        assertEquals("2/2", text(review.getView(), R.id.tv_chapter_page));
        notice("captureScreenComplete", "{page:4, filePath:'" + screenshot("w4a.png", "B") + "'}");
        // Page 4 gets two screenshots, B and then C; the detail for question 4 later shows the
        // text for C, the last one sent.
        notice("captureScreenComplete", "{page:4, filePath:'" + screenshot("w4b.png", "C") + "'}");
        // A nextPage on the last wrong page ends the review and brings up the report.
        notice("interactiveClass", "{act:'nextPage'}");

        waitUntil(() -> activity.findViewById(R.id.tv_review_report_tips) != null);
        View report = activity.findViewById(R.id.fl_mask);
        assertEquals("2", text(report, R.id.tv_review_report_course_count));
        assertEquals("0", text(report, R.id.tv_review_report_correct_count));
        // Both pages were answered wrong again: 0 of 2 correct gives a score of 0, and the
        // second-lesson row is gone.
        assertEquals("0", text(report, R.id.tv_review_report_score));
        assertEquals(View.GONE, report.findViewById(R.id.ll_review_report_horizontal_item).getVisibility());

        report.findViewById(R.id.fl_review_report_watch_error).performClick();
        later(() -> activity.getTopFragment() instanceof WrongSubjectDetailFragment
                && text(detail(), R.id.tv_wrong_subject_detail_expert_analysis).length() > 0);
        // The detail screen covers the report, hiding its tips until back is pressed.
        assertFalse(report.findViewById(R.id.tv_review_report_tips).isShown());
        assertEquals("第2题：你选了B。", text(detail(), R.id.tv_wrong_subject_detail_expert_analysis));
        View watchVideo = detail().findViewById(R.id.ll_wrong_subject_detail_watch_video);
        assertEquals(View.VISIBLE, watchVideo.getVisibility());
        detail().findViewById(R.id.tv_wrong_subject_detail_next_subject).performClick();
        assertEquals("第4题：你选了C。", text(detail(), R.id.tv_wrong_subject_detail_expert_analysis));
        assertEquals(View.GONE, watchVideo.getVisibility());
        // Stepping back to question 2 brings the video row back before it is tapped.
        detail().findViewById(R.id.tv_wrong_subject_detail_pre_subject).performClick();
        watchVideo.performClick();
        idle();
        VideoView video = activity.findViewById(R.id.video_view);
        // The player gets the test server's URL for the lesson's question-2 video.
        assertEquals(server.getBaseUrl() + "/files/video/601/2.mp4", shadowOf(video).getVideoPath());

        detail().findViewById(R.id.ll_back_btn).performClick();
        idle();
        assertTrue(activity.getTopFragment() instanceof ReviewFragment);
        assertTrue(report.findViewById(R.id.tv_review_report_tips).isShown());

        // A second entry without wrong-answer ids still shows, beside the first entry's.
        review.showReviewReport(new Gson().fromJson("{reviewReportLists:[{sourceName:'Shapes', wrongAnswerLogIds:[1]},"
                + " {sourceName:'Numbers'}], reviewFeedback:''}", ReviewReportResult.class), 2);
    }

    @Test
    public void leavingAReviewAsksTheParentOnceADay() throws Exception {
        startApp();
        openCourse("[{lessonId:701, studyType:1, reviewType:1, courseName:'Shapes', endPage:2, url:'701/review.js'}]");
        // The lesson ends and the review goes on to its report: no course-complete dialog comes up
        // whose countdown would send the app home under it.
        notice("interactiveClass", "{act:'complete'}");
        // The 4-second mark outlasts any dialog countdown; checking after it shows the index page
        // was never loaded behind the report.
        long countdownOver = SystemClock.uptimeMillis() + 4000;
        later(() -> SystemClock.uptimeMillis() > countdownOver && activity.findViewById(R.id.tv_review_report_tips) != null);
        assertFalse(ConchJNI.scripts.toString().contains(AppConstants.indexUrl));
        reviewScreen().getView().findViewById(R.id.ll_back_btn).performClick();
        ParentValidateView gate = find(ParentValidateView.class);
        // The gate asks for the product of the two shown operands; for example, 3 and 4 need 12.
        int product = Integer.parseInt(text(gate, R.id.first_operand)) * Integer.parseInt(text(gate, R.id.second_operand));

        // A wrong answer, one more than the product, leaves the gate open.
        enter(gate, product + 1);
        assertNotNull(find(ParentValidateView.class));
        // Each delete removes one typed digit; two deletes clear an answer of up to two digits
        // before the right one is entered.
        gate.findViewById(R.id.fl_delete_number).performClick();
        gate.findViewById(R.id.fl_delete_number).performClick();
        enter(gate, product);
        assertNull(find(ParentValidateView.class));
        later(() -> ConchJNI.scripts.toString().contains(AppConstants.indexUrl) && activity.getTopFragment() == null);
        // Leaving sends exactly one study log, for lesson 701.
        waitUntil(() -> server.studyLogs.size() == 1);
        assertEquals(701, server.studyLogs.get(0).get("lessonId").getAsInt());

        // Checked today: the next review lets the child leave at once.
        openCourse("[{lessonId:702, studyType:1, reviewType:1, courseName:'Numbers', endPage:2, url:'702/review.js'}]");
        // The scripts are cleared so the index URL seen next can only come from this second exit.
        ConchJNI.scripts.clear();
        reviewScreen().getView().findViewById(R.id.ll_back_btn).performClick();
        // No gate appears this time, because the parent answered correctly earlier the same day.
        assertNull(find(ParentValidateView.class));
        later(() -> ConchJNI.scripts.toString().contains(AppConstants.indexUrl) && activity.getTopFragment() == null);
    }

    /**
     * Types a number by clicking, for each digit, every Button whose text is that digit; other
     * views with the same text, such as the operands, are skipped.
     */
    private static void enter(View gate, int number) {
        for (char digit : String.valueOf(number).toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            gate.findViewsWithText(keys, String.valueOf(digit), View.FIND_VIEWS_WITH_TEXT);
            for (View key : keys) {
                if (key instanceof Button) {
                    key.performClick();
                }
            }
        }
    }

    private View detail() {
        return ((WrongSubjectDetailFragment) activity.getTopFragment()).getView();
    }

    private ReviewFragment reviewScreen() {
        // Both conditions must hold before views inside the fragment are read.
        later(() -> activity.getTopFragment() instanceof ReviewFragment && ((ReviewFragment) activity.getTopFragment()).isVisible());
        return (ReviewFragment) activity.getTopFragment();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
