/*
 * Abstract base class with no members, so subclasses inherit nothing from it.
 */
package com.pelrofen.camcard;

public abstract class BaseView {

}
