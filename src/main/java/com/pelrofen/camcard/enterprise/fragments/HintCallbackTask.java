/*
 * Posted by initView with a three-second delay; it routes the image process view's callback text
 * into the hint label.
 */
package com.pelrofen.camcard.enterprise.fragments;

// 延迟设置提示文字回调
    class HintCallbackTask implements Runnable {
        final CaptureFragment owner;

        HintCallbackTask(CaptureFragment owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.imageProcessView.setCallback(s -> {
                owner.hintView.setText(s);
            });
        }
    }
