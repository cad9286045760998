/*
 * Empty interface that declares no methods, so implementing it adds only a type.
 */
package com.pelrofen.camera.multi;

public interface IContactCursorView {
}
