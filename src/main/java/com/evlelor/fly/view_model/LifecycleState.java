/*
 * The two states a view model passes through, CREATED then CLEARED.
 */
package com.evlelor.fly.view_model;

enum LifecycleState {
    CREATED,
    CLEARED
}
