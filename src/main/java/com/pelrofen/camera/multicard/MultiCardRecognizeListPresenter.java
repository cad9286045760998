/*
 * Only declares the callback a view implements to refresh its card display.
 */
package com.pelrofen.camera.multicard;

public class MultiCardRecognizeListPresenter {

    public interface IMultiCardRecognizeView{
        void updateMultiCardDisplay();
    }

}
