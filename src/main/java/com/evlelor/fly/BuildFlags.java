/*
 * Holds one build switch, DEBUG_ENABLED, set to false.
 */
package com.evlelor.fly;

public final class BuildFlags {
    public static final Boolean DEBUG_ENABLED = false;
}
