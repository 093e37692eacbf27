/*
 * Runs the app from its launcher intent against a local FlyServer and follows SplashActivity's
 * hand-off to MainActivity. It then writes the main window's view tree as indented text, and a PNG
 * rendering of it, to target/start. It asserts nothing and is a runner rather than a check. NATIVE
 * graphics mode is what lets draw put real pixels into the bitmap.
 */
package com.evlelor.fly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evlelor.fly.core.http.ApiFactory;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.activity.SplashActivity;

import backend.FlyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in its host as the launcher does and writes the main screen's
 * view tree and a screenshot to target/start/. Run with: mvn -B test -Dtest=FlyStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class FlyStart {

    @Test
    public void start() throws Exception {
        FlyServer server = new FlyServer();
        server.start();
        System.out.println("server stand-in at " + server.getBaseUrl());
        // Both the statistics URL property and ApiFactory's base URL point at the local server, so
        // the app's API and statistics calls go there.
        System.setProperty("fly.statistics.url", server.getBaseUrl());
        ApiFactory.apiBaseUrl = server.getBaseUrl();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evlelor.fly");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash's forward is not followed automatically here: its started intent is read from
        // the shadow and used to build MainActivity, so MainActivity receives whatever extras the
        // splash put on it.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Drains posted main-looper work so that the layout has settled before it is dumped and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File("target/start");
        out.mkdirs();
        View root = main.getWindow().getDecorView();
        try (PrintWriter writer = new PrintWriter(new File(out, "view-tree.txt"), "UTF-8")) {
            dump(root, "", writer);
        }
        // createBitmap rejects a zero width or height, so this relies on the decor view having
        // been laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("view tree and screenshot written to " + out.getAbsolutePath());
        server.stop();
    }

    private static void dump(View view, String indent, PrintWriter writer) {
        // Ids whose top byte is 0, such as 5 (5 >>> 24 = 0), are not resource ids and have no
        // entry name, so they print without one; 0x7f0a0012 >>> 24 = 0x7f gets its #name.
        String id = view.getId() == View.NO_ID || view.getId() >>> 24 == 0 ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Each line holds the class name, the optional #entry, width x height, and " hidden" for
        // INVISIBLE or GONE.
        writer.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " hidden"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited in index order, each two spaces deeper, so the file reads as a
            // depth-first tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", writer);
            }
        }
    }
}
