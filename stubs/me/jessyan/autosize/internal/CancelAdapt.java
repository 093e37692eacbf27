// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize.internal;

/**
 * Marks an activity that keeps the original screen metrics.
 */
public interface CancelAdapt {
}
