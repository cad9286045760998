/*
 * Receives the adapter row position when a row's delete button is tapped.
 */
package com.pelrofen.camera.multicard;

public interface OnMultiCardDeleteBtnClick {
    public void onClick(int position);
}
