package com.evlelor.fly.laya.course;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.flow.LayaSessionManager;
import com.evlelor.fly.util.FlyFileUtils;
import com.fendadex.js.JSCommonAPI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import layaair.game.browser.ConchJNI;
import layaair.game.browser.ExportJavaFunction;

import org.junit.After;

/**
 * A course game on top of the app: courses are opened from the shell as the H5 side does, and the
 * game then talks to the app through JSCommonAPI's course methods.
 */
public abstract class CourseTestCase extends AppTestCase {
    /** The game's end of the bridge; the app keeps it only weakly, so the test holds it. */
    protected final JSCommonAPI game = new JSCommonAPI();

    /** Starts the app against the server stand-in; object storage is the stand-in too. */
    protected void startApp() throws Exception {
        startMain(true);
        serverInfo();
        ossOnServer();
    }

    /**
     * Opens the course items from the shell; when the app has shut the H5 UI the engine answers,
     * the course page starts and the game asks for its launch parameters.
     */
    protected void openCourse(String items) throws Exception {
        ConchJNI.scripts.clear();
        shell("course", "{type:'open', param:" + items + "}");
        later(() -> lastSent("action_shutdown_h5_ui") != null);
        shell("action_shutdown_h5_ui", "{returnToMain:0}");
        game.getLaunchParam("{}");
        idle();
    }

    protected void notice(String type, String data) {
        game.noticeNative("{args:{type:'" + type + "', data:" + data + "}}");
        idle();
    }

    /** The value of the last course reply with this method. */
    protected Object call(String method) {
        Object value = null;
        for (Object[] call : ExportJavaFunction.calls) {
            if (call[1].equals(method)) {
                value = call[2];
            }
        }
        return value;
    }

    protected long countCalls(String method, String value) {
        return ExportJavaFunction.calls.stream().filter(c -> c[1].equals(method) && c[2].toString().equals(value)).count();
    }

    /** A screenshot file as the engine leaves it in the app's temporary cache. */
    protected File screenshot(String name, String content) throws Exception {
        File file = new File(FlyFileUtils.getTempCachePath(name));
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    protected static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The app's singletons outlive the test: its delayed work (overlay auto-hide, dialog
     * countdowns) is let run, and a course left running, which would keep listening to the game
     * in the next test, is ended.
     */
    @After
    public void endCourse() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        CourseFlowController course = LayaSessionManager.getInstance().pageController;
        if (course != null && !course.isPageReady()) {
            course.finishCourse(false);
        }
    }
}
