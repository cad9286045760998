package com.pelrofen.camera;

/**
 * Half press (focus) and click of the shutter button.
 */
public interface ShutterButtonListener extends ShutterButton.OnShutterButtonListener {
}
