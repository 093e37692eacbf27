/*
 * Declares an empty class with no fields or methods.
 */
package com.evlelor.fly.base;

public class BaseMarker {
}
