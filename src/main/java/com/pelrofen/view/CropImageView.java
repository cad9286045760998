/*
 * Keeps each crop frame's matrix in step with the image: after layout and zoom it copies the
 * view's image matrix into every frame, and after a pan it shifts each frame by the same amount,
 * then has the frame re-map itself. A touch acts as one drag: on ACTION_DOWN the first frame hit
 * becomes the target, each move passes it the change since the last point, and up or cancel ends
 * the drag. Frames are drawn over the image in list order.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Image view that carries crop frames (HighlightView) over the image and lets a touch move or
 * resize the frame under it.
 */
public class CropImageView extends ImageViewTouchBase {
	public ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
	HighlightView motionHighlightView = null;
	float lastX, lastY;
	int motionEdge;

	public CropImageView(Context context) {
		super(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (displayedBitmap.getBitmap() != null) {
			for (HighlightView hv : mHighlightViews) {
				hv.matrix.set(getImageMatrix());
				hv.invalidate();
			}
		}
	}

	@Override
	public void zoomTo(float scale, float centerX, float centerY) {
		super.zoomTo(scale, centerX, centerY);
		updateHighlights();
	}

	@Override
	protected void postTranslate(float deltaX, float deltaY) {
		super.postTranslate(deltaX, deltaY);
		for (HighlightView hv : mHighlightViews) {
			// A pan only adds a translation to the user's matrix, so each frame takes the same
			// shift instead of a fresh copy of the image matrix.
			hv.matrix.postTranslate(deltaX, deltaY);
			hv.invalidate();
		}
	}

	private void updateHighlights() {
		for (HighlightView hv : mHighlightViews) {
			hv.matrix.set(getImageMatrix());
			hv.invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (HighlightView hv : mHighlightViews) {
					int edge = hv.getHit(event.getX(), event.getY());
					if (edge != HighlightView.GROW_NONE) {
						motionEdge = edge;
						motionHighlightView = hv;
						lastX = event.getX();
						lastY = event.getY();
						motionHighlightView.setMode((edge == HighlightView.MOVE)
								? HighlightView.ModifyMode.Move
								: HighlightView.ModifyMode.Grow);
						// Only the first frame hit, in list order, takes the touch; this break
						// leaves the loop, and the next one leaves the switch.
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (motionHighlightView != null) {
					motionHighlightView.setMode(HighlightView.ModifyMode.None);
				}
				motionHighlightView = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (motionHighlightView != null) {
					motionHighlightView.handleMotion(motionEdge, event.getX() - lastX,
							event.getY() - lastY);
					// Storing the last point makes each move a change from the previous event, not
					// from the touch-down point.
					lastX = event.getX();
					lastY = event.getY();
				}
				break;
		}
		// Every event is consumed, even one that hits no frame.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < mHighlightViews.size(); i++) {
			mHighlightViews.get(i).draw(canvas);
		}
	}

	public void add(HighlightView hv) {
		mHighlightViews.add(hv);
		invalidate();
	}
}
