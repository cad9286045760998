package com.pelrofen.camera;

/**
 * The Switcher moved; on is true for batch capture. Returns whether the change is taken.
 */
public interface SwitchListener {
    boolean onSwitchChanged(boolean on);
}
