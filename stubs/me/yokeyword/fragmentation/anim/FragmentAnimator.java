// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, AndroidX flavour), which no registry serves: only the members this app calls.
package me.yokeyword.fragmentation.anim;

/**
 * The animation resources of a start() and of its pop; 0 means no animation.
 */
public class FragmentAnimator {
    private final int enter;
    private final int exit;
    private final int popEnter;
    private final int popExit;

    public FragmentAnimator(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public int getEnter() {
        return enter;
    }

    public int getExit() {
        return exit;
    }

    public int getPopEnter() {
        return popEnter;
    }

    public int getPopExit() {
        return popExit;
    }
}
