package com.pelrofen.camcard;

/**
 * Marker interface with no methods.
 */
public interface LaunchCallback {
}
