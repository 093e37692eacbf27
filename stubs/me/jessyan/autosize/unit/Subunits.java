// Stand-in for the AndroidAutoSize library (me.jessyan.autosize), which no registry serves: only the members this app calls.
package me.jessyan.autosize.unit;

public enum Subunits {
    NONE,
    MM
}
