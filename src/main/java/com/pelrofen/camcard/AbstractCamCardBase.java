/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.pelrofen.camcard;

public abstract class AbstractCamCardBase {

}
