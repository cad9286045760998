/*
 * Class with no fields or methods, so an instance carries nothing beyond its type.
 */
package com.pelrofen.camera.multi;

public class MultiCardUpdateEvent {
}
