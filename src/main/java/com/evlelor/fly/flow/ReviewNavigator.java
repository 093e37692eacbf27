/*
 * Switches fragments in the main activity and forwards review updates to a shown ReviewFragment.
 * bindActivity must be called before any other method, since each of them reads the stored
 * activity. showFragment skips a fragment that matches the top fragment's class. replaceFragment
 * either starts the fragment on top of the stack or, when the stack is empty, loads it as the root
 * in the fragment container.
 */
package com.evlelor.fly.flow;

import com.evlelor.fly.R;
import com.evlelor.fly.bean.ReviewReportResult;
import com.evlelor.fly.ui.activity.MainActivity;
import com.evlelor.fly.ui.fragment.ReviewFragment;

import me.yokeyword.fragmentation.ISupportFragment;
import me.yokeyword.fragmentation.SupportFragment;

public class ReviewNavigator {

    private static ReviewNavigator instance;

    public static ReviewNavigator getInstance() {
        if (instance == null) {
            instance = new ReviewNavigator();
        }

        return instance;
    }

    private MainActivity activity;

    public void bindActivity(MainActivity activity) {
        this.activity = activity;
    }

    public void showFragment(SupportFragment fragment) {
        if (activity.getTopFragment() != null) {
            // isInstance checks the new fragment against the top fragment's class, so an instance
            // of a subclass of that class is also skipped.
            if (!activity.getTopFragment().getClass().isInstance(fragment)) {
                replaceFragment(fragment);
            }
        } else {
            replaceFragment(fragment);
        }
    }

    /**
     * 打开fragment，没有顶层fragment时作为根fragment加载
     */
    public void replaceFragment(SupportFragment toFragment) {
        if (activity.getTopFragment() != null) {
            activity.start(toFragment);
        } else {
            activity.loadRootFragment(R.id.fragment, toFragment);
        }
    }

    /**
     * Drops the text when findFragment returns null, meaning no ReviewFragment is found.
     */
    public void updateReviewText(String text) {
        ReviewFragment reviewFragment = activity.findFragment(ReviewFragment.class);
        if (reviewFragment != null) {
            reviewFragment.pushTitle(text);
        }
    }

    /**
     * Unlike updateReviewText, the report is shown only when a ReviewFragment is the top fragment,
     * not merely somewhere in the stack.
     */
    public void updateReviewResult(ReviewReportResult reportResult, int reviewType) {
        ISupportFragment mainFrag = activity.getTopFragment();
        if (activity.getTopFragment() != null && mainFrag instanceof ReviewFragment) {
            ReviewFragment reviewFragment = (ReviewFragment) mainFrag;
            reviewFragment.showReviewReport(reportResult, reviewType);
        }
    }

}
