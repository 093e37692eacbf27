/*
 * Covers app start: the launcher intent passes through SplashActivity into MainActivity, and the
 * user agreement shows on first run. The first test checks that a second splash in the same
 * process starts nothing while the main screen lives, and that a new splash opens it again once it
 * is destroyed. The second test grants storage and phone permissions. It then checks that
 * disagreeing only shows a toast, that a title link opens a detail view named after the link, and
 * that confirming records the agreement and loads the engine.
 */
package com.evlelor.fly.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.evlelor.fly.AppTestCase;
import com.evlelor.fly.R;
import com.evlelor.fly.core.common.AppConstants;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.activity.SplashActivity;
import com.evlelor.fly.ui.view.UserAgreeView;
import com.evlelor.fly.ui.view.UserAgreeViewDetail;
import com.evlelor.fly.util.UserAgreementUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

    @Test
    public void launcherOpensMainActivityOnceAndTheAgreementShows() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.evlelor.fly");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // A second launch while MainActivity is alive starts no activity.
        assertNull(shadowOf(again).getNextStartedActivity());

        startMain(false);
        // With startMain(false) the agreement view is on screen.
        assertNotNull(find(UserAgreeView.class));

        // Backing out of the main screen and launching again, in the same process, opens it again.
        controller.pause().stop().destroy();
        SplashActivity relaunched = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementDisagreeKeepsItTitlesOpenDetailsConfirmStartsTheSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        startMain(false);
        UserAgreeView agreeView = find(UserAgreeView.class);

        agreeView.findViewById(R.id.tv_dialog_user_agree_disagree_btn).performClick();
        idle();
        // Disagree shows one toast and leaves the agreement unrecorded, with the view still there
        // to be used below.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(UserAgreementUtils.isUserAgreed());

        TextView content = agreeView.findViewById(R.id.tv_dialog_user_agree_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] titles = text.getSpans(0, text.length(), ClickableSpan.class);
        // The content holds three linked titles; the second one is tapped.
        assertEquals(3, titles.length);
        titles[1].onClick(content);
        TextView detailTitle = find(UserAgreeViewDetail.class).findViewById(R.id.tv_dialog_user_agree_detail_title);
        // Each link covers its title plus one mark character on each side, so trimming one
        // character from each end gives the detail's title.
        assertEquals(text.subSequence(text.getSpanStart(titles[1]) + 1, text.getSpanEnd(titles[1]) - 1).toString(),
                detailTitle.getText().toString());

        agreeView.findViewById(R.id.fl_dialog_user_agree_confirm_btn).performClick();
        assertTrue(UserAgreementUtils.isUserAgreed());
        assertNull(find(UserAgreeView.class));
        // Confirm hides the agreement and starts loading; the engine must be loaded before the
        // file and toast checks.
        waitUntil(this::engineLoaded);
        assertTrue(new File(AppConstants.indexUrl.substring("file://".length())).isFile());
        // The analytics and share start-up that Confirm runs shows no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
