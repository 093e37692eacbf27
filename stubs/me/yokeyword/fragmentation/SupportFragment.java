// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, AndroidX flavour), which no registry serves: only the members this app calls.
package me.yokeyword.fragmentation;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import me.yokeyword.fragmentation.anim.DefaultNoAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * The fragment counts as visible while it is resumed and not hidden. The first time it becomes
 * visible, onLazyInitView runs once, before onSupportVisible.
 */
public class SupportFragment extends Fragment implements ISupportFragment {
    private Bundle savedInstanceState;
    private boolean supportVisible;
    private boolean lazyInitDone;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        setSupportVisible(!isHidden());
    }

    @Override
    public void onPause() {
        super.onPause();
        setSupportVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            setSupportVisible(!hidden);
        }
    }

    private void setSupportVisible(boolean visible) {
        if (visible == supportVisible) {
            return;
        }
        supportVisible = visible;
        if (visible) {
            if (!lazyInitDone) {
                lazyInitDone = true;
                onLazyInitView(savedInstanceState);
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultNoAnimator();
    }

    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    /**
     * Adds toFragment on top of this fragment, in the same container.
     */
    public void start(ISupportFragment toFragment) {
        SupportActivity.startOnTop(getParentFragmentManager(), this, toFragment);
    }

    public void pop() {
        getParentFragmentManager().popBackStack();
    }
}
