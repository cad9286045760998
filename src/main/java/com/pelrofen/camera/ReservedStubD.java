/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelrofen.camera;

public abstract class ReservedStubD {
}
