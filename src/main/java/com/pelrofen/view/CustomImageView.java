/*
 * Adds touch handling on top of ImageViewTouchBase. A GestureDetector takes single and double taps
 * first; other events drive a small state machine in touchMode, which zooms with a two-finger
 * pinch or pans with one finger. onTouchDown records the starting finger distance and scale, or
 * the last point. onPointerMove zooms or pans from those values. onTouchUp resets the mode and
 * recomputes borderState through reachBorder. An OperatingListener hears when a gesture starts and
 * ends, and when a one-finger pan hits a recorded edge. Scale 1 goes with PADDING_SIZE side
 * margins in a RelativeLayout parent, and larger scales with none.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class CustomImageView extends ImageViewTouchBase {
    ///////测量缩放
    private float oldLength = 0;
    /**
     * The scale when the pinch began. The new scale is this value times the ratio of the current
     * finger distance to the starting one.
     */
    private float startScale;
    /**
     * The value is 2 after a first finger goes down, 1 after a second finger goes down (pinch), 3
     * once a one-finger gesture moves, and 0 after a finger lifts.
     */
    private int touchMode;
    // 是否支持全局缩放
    private boolean resizeEnabled = true;
    private boolean debug = false;
    private Bitmap bitmap;
    private OperatingListener operatingListener;
    // 在边界状态 0未到边界, 1左边界, 2右边界, 3、都到边界
    int borderState = 0;
    private float lastX;
    private float lastY;
    public static final int PADDING_SIZE = 10;

    // 单击或双击的监听器
    private GestureDetector gestureDetector = null;
    private SingleTapListener singleTapListener = null;

    public Bitmap getBmp() {
        return bitmap;
    }

    /**
     * 默认OnGestureListener监听器，用来检测单击或双击操作
     *
     */
    private class GestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            // 长按不做处理
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (singleTapListener != null) {
                singleTapListener.onSingleTap();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap toggles the zoom: below maxZoom it jumps to maxZoom and drops the
            // margins, otherwise it returns to 1 and restores them.
            if (getScale() < maxZoom()) {
                setLayoutMargin(false);
                zoomTo(maxZoom());
            } else {
                setLayoutMargin(true);
                zoomTo(1.0F);
            }

            return true;
        }
    }

    /**
     * 判断当前状态是否在边界
     * @return 0表示中部|1.左边界|2.右边界|3.完美点
     */
    public int reachBorder(){
        if (displayedBitmap.getBitmap() == null) {
            return 0;
        }

        Matrix m = getImageViewMatrix();
        RectF bounds = new RectF(0, 0, displayedBitmap.getBitmap().getWidth(), displayedBitmap
                .getBitmap().getHeight());

        m.mapRect(bounds);
        float width = bounds.width();
        float imageWidth = getWidth();
        // Example in a 900 pixel wide view: a bitmap mapped to 800 wide returns 3. Mapped to 1200
        // wide, it returns 1 only if its left edge is exactly at 0 and 2 only if its right edge is
        // exactly at 900, because the comparisons are exact float equality.
        if (width < imageWidth){
            return 3;
        }
        if (bounds.left == 0){
            return 1;
        }
        if (bounds.right == imageWidth){
            return 2;
        }
        return 0;
    }

    /**
     * 根据x，y获得移动距离
     * @return 移动距离
     */
    public static float calLen(float startX, float startY, float endX,
                               float endY) {
        float len = 0F;
        // This is the Euclidean distance; for example, (0,0) and (3,4) give 5.
        len = (float) Math.abs(Math.pow(startX - endX, 2)
                + Math.pow(startY - endY, 2));
        len = (float) Math.sqrt(len);

        return len;
    }


    public Bitmap getBitmapDisplayed() {
        return displayedBitmap.getBitmap();
    }

    public void setListener(OperatingListener operatingListener) {
        this.operatingListener = operatingListener;
    }

    public interface OperatingListener {
        public void onOperating(boolean start);

    }

    public interface LongPressListener {
    }

    public interface ZoomListener {
    }

    public void setZoomListener(ZoomListener zoomListener) {
    }

    public interface SingleTapListener {
        public void onSingleTap();
    }

    private void initGesture(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture(context);
    }

    public CustomImageView(Context context) {
        super(context);
        initGesture(context);
    }

    public void setOnLongPressListener(LongPressListener listener) {
    }

    public void setOnSingleTapListener(SingleTapListener listener) {
        singleTapListener = listener;
    }


    /**
     * Compares screen coordinates with strict bounds, so a point exactly on the view's edge counts
     * as outside.
     */
    public boolean isInsideView(float x, float y){
        int[] location1 = new int[2];
        this.getLocationOnScreen(location1);
        int startX = location1[0];
        int startY = location1[1];
        int endX = startX + this.getWidth();
        int endY = startY + this.getHeight();
        if(x > startX && x < endX && y > startY && y < endY){
            return true;
        }else{
            return false;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any event the detector reports as handled bypasses the mode machine below.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // The action is not masked, so ACTION_POINTER_2_DOWN and ACTION_POINTER_2_UP match only
        // the pointer with index 1.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 2;
                onTouchDown(event);
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN:
                touchMode = 1;
                onTouchDown(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode != 1) {
                    touchMode = 3;
                }
                onPointerMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;

            case MotionEvent.ACTION_POINTER_2_UP:
                touchMode = 0;
                onTouchUp(event);
                break;
        }
        // Every event is consumed, including actions the switch ignores.
        return true;
    }

    public void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
        setImageBitmapResetBase(bitmap, true);
    }

    /**
     * Requires this view to have RelativeLayout.LayoutParams. Reset gives PADDING_SIZE margins on
     * both sides; otherwise both margins become 0. Nothing changes when resizing is off.
     */
    private void setLayoutMargin(boolean reset) {
        if (!resizeEnabled){
            return;
        }
        RelativeLayout.LayoutParams imageParams =  (RelativeLayout.LayoutParams) this
                .getLayoutParams();
        if (reset) {
            imageParams.leftMargin = PADDING_SIZE;
            imageParams.rightMargin = PADDING_SIZE;
        } else {
            imageParams.leftMargin = 0;
            imageParams.rightMargin = 0;
        }
        this.setLayoutParams(imageParams);
    }

    private void onTouchUp(MotionEvent event) {
        switch (touchMode) {
            case 1:
                if (operatingListener != null) {
                    operatingListener.onOperating(false);
                }
                break;
            case 2:
                if (operatingListener != null) {
                    operatingListener.onOperating(false);
                }
                break;
            default:
                break;
        }
        touchMode = 0;
        // The edge state is taken after each lift so the next one-finger move can tell whether it
        // starts against an edge.
        borderState = reachBorder();
    }

    private void onPointerMove(MotionEvent event) {
        switch (touchMode) {
            case 0:
                break;
            case 1:
                if (event.getPointerCount() == 2) {

                    float currentLen = calLen(event.getX(0), event.getY(0),
                            event.getX(1), event.getY(1));

                    // Example: a pinch started at scale 1.5 with fingers 200 apart and spread to
                    // 300 gives 2.25. Any result under 1.02 is set to 1 and restores the margins.
                    float nowScale = startScale * currentLen / oldLength;

                    if (nowScale < 1.02) {
                        nowScale = 1.0F;
                        setLayoutMargin(true);
                    } else {
                        setLayoutMargin(false);
                    }

                    zoomTo(nowScale);

                    Log.v("DEBUG", "CurrentLen: "
                            + calLen(event.getX(0), event.getY(0),
                                    event.getX(1), event.getY(1)));

                }
                break;
            case 3:
                // A move away from a recorded edge state in its paired direction (state 2 with
                // leftward motion, state 1 with rightward) does not pan. Instead the listener
                // hears false and the state is cleared. lastX and lastY are not updated, so the
                // next move's delta still counts from the earlier point.
                if ((borderState == 2 && event.getX() - lastX < 0)
                        || (borderState == 1 && event.getX() - lastX > 0)) {
                    if (operatingListener != null) {
                        operatingListener.onOperating(false);
                    }
                    borderState = 0;
                    break;
                }
                panBy(event.getX() - lastX, event.getY() - lastY);
                center(true, true);
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
    }

    private void onTouchDown(MotionEvent event) {
        switch (touchMode) {
            case 1:
                if (operatingListener != null) {
                    operatingListener.onOperating(true);
                }
                oldLength = calLen(event.getX(0), event.getY(0), event.getX(1),
                        event.getY(1));
                // The 50 pixel floor keeps the scale ratio in onPointerMove from jumping when the
                // fingers start close together.
                if (oldLength < 50F) {
                    oldLength = 50F;
                }
                startScale = getScale();
                if (debug) {
                    Log.v("DEBUG", "orgLen: "
                            + new Float(oldLength).toString());
                }
                break;
            case 2:
                // A single finger reports false at scale 1 or below and true when zoomed in, and
                // then records the start point for panning.
                if (getScale() <= 1.0F) {
                    if (operatingListener != null ) {
                        operatingListener.onOperating(false);
                    }
                } else {
                    if (operatingListener != null) {
                        operatingListener.onOperating(true);
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;

            default:
                break;
        }
    }

    @Override
    protected void scaleAround(float deltaScale, float centerX,
            float centerY) {
        // With resizing turned off, scaling requests are ignored here.
        if (!resizeEnabled) {
            return;
        }
        super.scaleAround(deltaScale, centerX, centerY);
    }

    /**
     * Restores scale 1 and centring first, then the side margins, which need RelativeLayout
     * params.
     */
    public void reset() {
        resetMatrix();
        zoomTo(1.0F);
        center(true, true);
        setLayoutMargin(true);
    }

    public void setResize(boolean enabled) {
        resizeEnabled = enabled;
    }

    /**
     * Tells a caller whether this view should take an event. A down must land inside the view, and
     * any action code at or above ACTION_POINTER_2_DOWN (compared unmasked) needs both pointers
     * inside. A move is taken while zoomed with the finger inside, or while a pinch or pan is in
     * progress. Other actions need the finger inside and a scale above 1.
     */
    public boolean shouldAcceptMotionEvent(MotionEvent event) {
        final int action = event.getAction();
        boolean fingerOutofImage = true;
        boolean zoomedIn = false;
        if (action >= MotionEvent.ACTION_POINTER_2_DOWN) {
            fingerOutofImage = isInsideView(event.getX(0), event.getY(0))
                    && isInsideView(event.getX(1), event.getY(1));
        } else {
            fingerOutofImage = isInsideView(event.getX(), event.getY());
        }
        zoomedIn = fingerOutofImage && getScale() > 1.0F;
        boolean imgAreaAccept = action == MotionEvent.ACTION_DOWN ? fingerOutofImage
                : zoomedIn;
        boolean isZoomOut = action >= MotionEvent.ACTION_POINTER_2_DOWN ? fingerOutofImage
                : imgAreaAccept;
        if (action == MotionEvent.ACTION_MOVE) {
            return zoomedIn
                    || (touchMode == 1 || touchMode == 3);
        }
        return isZoomOut;
    }

    @Override
    public void zoomToPoint(float scale, float pointX, float pointY) {
        // Like scaleAround, this returns without zooming when resizing is off.
        if (!resizeEnabled) {
            return;
        }
        super.zoomToPoint(scale, pointX, pointY);
    }
}
