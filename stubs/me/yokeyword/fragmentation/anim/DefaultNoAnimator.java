// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, AndroidX flavour), which no registry serves: only the members this app calls.
package me.yokeyword.fragmentation.anim;

public class DefaultNoAnimator extends FragmentAnimator {
    public DefaultNoAnimator() {
        super(0, 0, 0, 0);
    }
}
