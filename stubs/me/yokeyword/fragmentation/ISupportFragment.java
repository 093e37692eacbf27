// Stand-in for the Fragmentation library (me.yokeyword.fragmentation, AndroidX flavour), which no registry serves: only the members this app calls.
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportFragment {
    /**
     * Returns true when the fragment consumed the BACK press.
     */
    boolean onBackPressedSupport();

    FragmentAnimator onCreateFragmentAnimator();
}
