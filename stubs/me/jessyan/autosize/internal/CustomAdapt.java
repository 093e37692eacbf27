// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize.internal;

/**
 * An activity adapted to its own design size: getSizeInDp dp across the width, or the height
 * when isBaseOnWidth is false.
 */
public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
