// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, AndroidX flavour), which no registry serves: only the members this app calls.
package me.yokeyword.fragmentation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Every fragment it shows goes on the back stack, the root included, so pop() can also remove
 * the root and leave the container empty.
 */
public class SupportActivity extends AppCompatActivity {

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        Fragment fragment = (Fragment) toFragment;
        String tag = fragment.getClass().getName();
        getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Adds toFragment on top of the top fragment, in the same container.
     */
    public void start(ISupportFragment toFragment) {
        startOnTop(getSupportFragmentManager(), (Fragment) getTopFragment(), toFragment);
    }

    /**
     * Adds toFragment to the container of from and hides from; popping shows from again.
     */
    static void startOnTop(FragmentManager fragmentManager, Fragment from, ISupportFragment toFragment) {
        Fragment fragment = (Fragment) toFragment;
        String tag = fragment.getClass().getName();
        FragmentAnimator animator = toFragment.onCreateFragmentAnimator();
        fragmentManager.beginTransaction()
                .setCustomAnimations(animator.getEnter(), animator.getExit(),
                        animator.getPopEnter(), animator.getPopExit())
                .add(from.getId(), fragment, tag)
                .hide(from)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * The last added fragment of this library, or null when there is none.
     */
    public ISupportFragment getTopFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof ISupportFragment) {
                return (ISupportFragment) fragments.get(i);
            }
        }
        return null;
    }

    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /**
     * BACK goes to the top fragment first, and to onBackPressedSupport when it is not consumed.
     */
    @Override
    public void onBackPressed() {
        ISupportFragment topFragment = getTopFragment();
        if (topFragment == null || !topFragment.onBackPressedSupport()) {
            onBackPressedSupport();
        }
    }

    /**
     * Pops when more than one fragment is stacked, otherwise finishes the activity.
     */
    public void onBackPressedSupport() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            pop();
        } else {
            finish();
        }
    }
}
