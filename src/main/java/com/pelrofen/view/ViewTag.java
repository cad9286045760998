/*
 * Declares an empty interface that adds no methods or behavior.
 */
package com.pelrofen.view;

public interface ViewTag{ }
