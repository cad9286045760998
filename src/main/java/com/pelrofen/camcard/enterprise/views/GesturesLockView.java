/*
 * A 3×3 pattern lock: onLayout builds nine circular touch areas, onTouchEvent records the order in
 * which the finger crosses them, and onDraw paints the rings, dots and connecting line from that
 * state. When the finger lifts, the indices of the touched points are joined into a string and
 * passed through TianShuAPI.toMD5; in verify mode the result is compared with the key from
 * setIsVerifyMode. The listener then gets the result, and a Timer thread resets the view one
 * second later. While that reset is pending, or after setTouchable(false), touches are consumed
 * but ignored.
 */
package com.pelrofen.camcard.enterprise.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.tianshu.TianShuAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

public class GesturesLockView extends View {

    private int normalColor = Color.rgb(108, 119, 138);
    private int selectedRingColor = Color.rgb(21, 54, 103);
    private int selectedFillColor = Color.rgb(2, 210, 255);
    private int untouchedFillColor = Color.rgb(100, 100, 100);
    private int lineColor = Color.argb(127, 2, 210, 255);
    private int errorRingColor = Color.argb(127,255,0,0);
    private int errorFillColor = Color.rgb(255, 0, 0);

    private Paint normalPaint = null;
    private Paint selectedPaint = null;
    private Paint fillPaint = null;
    private Paint linePaint = null;
    /**
     * Null until the first layout with a non-zero width, then created once and kept.
     */
    private CircularTouchArea[] points = null;
    /**
     * Indices of the touched points in touch order, each at most once; selectedMeanings holds the
     * matching meanings, which equal the indices because onLayout gives point i meaning i.
     */
    private List selectedIndexes = new ArrayList();
    private List selectedMeanings = new ArrayList();
    private int touchX = 0;
    private int touchY = 0;
    private Path linePath = new Path();
    private GestureListener listener = null;
    // 处于用户输入阶段，false表示已经输入完了
    private boolean inputState = true;
    /**
     * Updated only in verify mode, so outside it the listener receives the last value, which
     * starts as true.
     */
    private boolean verified = true;
    private boolean verifyMode = true;
    private boolean gestureStarted = false;
    private boolean touchable = true;
    private boolean error = false;
    private String verifyKey = null;
    private int circleRadius = 0;
    private int spacing = 0;
    private int dotRadius = 0;

    public GesturesLockView(Context context) {
        super(context);
        initPaints(context);
    }

    public GesturesLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public GesturesLockView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    @TargetApi(21)
    public GesturesLockView(Context context, AttributeSet attrs,
                            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints(context);
    }

    private void drawDot(CircularTouchArea point, Canvas canvas) {
        canvas.drawCircle(point.getCenterX(), point.getCenterY(), dotRadius, fillPaint);
    }

    /**
     * 绘制线段
     *
     * @param canvas
     */
    private void drawSelectedLine(Canvas canvas) {
        // Builds a polyline through the centres of the selected points in order. While the finger
        // is down it ends at the current touch position; afterwards it ends at the last selected
        // centre, so the trailing segment has zero length.
        linePath.reset();
        int nodeCount = selectedIndexes.size();
        if (nodeCount <= 0) {
            return;
        }
        for (int i = 0; i < nodeCount; i++) {
            int pointIndex = (Integer) selectedIndexes.get(i);
            float x = points[pointIndex].getCenterX();
            float y = points[pointIndex].getCenterY();
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
        }
        if (inputState) {
            linePath.lineTo(touchX,touchY);
        } else {
            linePath.lineTo(points[(Integer)selectedIndexes.get(nodeCount - 1)].getCenterX(),
                    points[(Integer)selectedIndexes.get(nodeCount - 1)].getCenterY());
        }
        canvas.drawPath(linePath, linePaint);
    }

    private void initPaints(Context context) {
        circleRadius = CCEUtils.transformDpToPixel(25, context);
        spacing = CCEUtils.transformDpToPixel(50,	context);
        dotRadius = CCEUtils.transformDpToPixel(15, context);
        normalColor = context.getResources().getColor(R.color.color_blue_ccs);
        selectedFillColor = context.getResources().getColor(R.color.color_inner_cycle_touched);
        untouchedFillColor = context.getResources().getColor(R.color.color_transparent);
        lineColor = context.getResources().getColor(R.color.color_blue_ccs);
        // 初始化圆环画笔
        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setStrokeWidth(5);
        normalPaint.setStyle(Paint.Style.STROKE);
        normalPaint.setColor(normalColor);
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(10);
        selectedPaint.setStyle(Paint.Style.STROKE);
        // 设置填充画笔
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        // 设置画线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(CCEUtils.transformDpToPixel(5,context));
    }

    private void resetState() {
        touchX = 0;
        touchY = 0;
        for (CircularTouchArea p : points) {
            p.setTouched(false);
        }
        selectedIndexes.clear();
        selectedMeanings.clear();
        linePath.reset();
        inputState = true;
        error = false;
        postInvalidate();
    }

    /**
     * The Timer runs resetState on its own thread, and resetState repaints through postInvalidate,
     * which may be called off the UI thread.
     */
    private void resetDelayed(long delayedMillis) {
        if (delayedMillis > 0) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    resetState();

                }
            }, delayedMillis);
        } else {
            resetState();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                // Error colours apply to every point when a verify-mode gesture has finished
                // without a match, or when setIsError(true) was called.
                if ((!inputState&&!verified&&verifyMode)||error) {
                    selectedPaint.setColor(errorRingColor);
                    fillPaint.setColor(errorFillColor);
                    linePaint.setColor(errorRingColor);
                } else {
                    if (points[i].isTouched()) {
                        selectedPaint.setColor(selectedRingColor);
                        fillPaint.setColor(selectedFillColor);
                        linePaint.setColor(lineColor);
                    } else {
                        fillPaint.setColor(selectedFillColor);
                        linePaint.setColor(lineColor);
                    }
                }
                if (points[i].isTouched()) {
                    // During input the dot always uses the selected fill, even when error colours
                    // were picked above, so only the ring shows the error then.
                    if (inputState) {
                        fillPaint.setColor(selectedFillColor);
                    }
                    canvas.drawCircle(points[i].getCenterX(), points[i].getCenterY(), points[i].getRadius(), selectedPaint);
                    drawDot(points[i], canvas);
                } else {
                    fillPaint.setColor(untouchedFillColor);
                    canvas.drawCircle(points[i].getCenterX(), points[i].getCenterY(), points[i].getRadius(), normalPaint);
                    drawDot(points[i], canvas);
                }
            }
        }
        // The line is drawn after the loop, so linePaint carries the colour picked for the last
        // point: the error colour in the error case, lineColor otherwise.
        drawSelectedLine(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left,
                            int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (points == null && getWidth() > 0) {
            points = new CircularTouchArea[9];
            int centreX = getWidth() / 2;
            for (int i = 0; i < points.length; i++) {
                // Points are numbered row by row, and col runs -1, 0, 1 around the horizontal
                // centre, each step being one diameter plus the spacing. With a 25dp radius and
                // 50dp spacing a step is 100dp, so centres lie 100dp either side of the middle and
                // 50, 150 and 250dp from the top.
                int row = i / 3;
                int col = (i % 3) - 1;
                int r = circleRadius, s = spacing;
                CircularTouchArea point = new CircularTouchArea();
                point.setMeaning(i);
                point.setCenterX(centreX + col * (r * 2 + s));
                point.setCenterY(r * 2 + row * (r * 2 + s));
                point.setRadius(circleRadius);
                points[i] = point;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions, so the height is resolved from the same
        // constraint as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputState||!touchable) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // Each event adds at most one new point, the first in index order whose circle
                // holds the touch; a point that is already selected is marked touched again but
                // does not stop the scan.
                for (int i = 0; i < points.length; i++) {
                    if (points[i].isPointIn(touchX, touchY)) {
                        // onGestureStart fires once per gesture, on the first point hit rather
                        // than on the first touch; the flag is cleared on ACTION_UP.
                        if (!gestureStarted) {
                            gestureStarted = true;
                            if(listener!=null){
                                listener.onGestureStart();
                            }
                        }
                        points[i].setTouched(true);
                        if (!selectedIndexes.contains(i)) {
                            selectedIndexes.add(i);
                            selectedMeanings.add(points[i].getMeaning());
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                gestureStarted = false;
                inputState = false;
                StringBuffer sb = new StringBuffer();
                Iterator it = selectedMeanings.iterator();
                while (it.hasNext()) {
                    sb.append(it.next());
                }
                // Example: crossing the top row left to right and then the centre gives "0124",
                // and the listener's third argument is its length, 4, the number of points
                // crossed.
                String key = sb.toString();
                // A release with no point touched resets at once and calls no listener.
                if(TextUtils.isEmpty(key)){
                    resetState();
                }else{
                    key = TianShuAPI.toMD5(key);
                    if (verifyMode) {
                        verified = TextUtils.equals(verifyKey,key);
                    }
                    if (listener != null) {
                        listener.OnGestureFinish(verified,key,sb.toString().length());
                    }
                    resetDelayed(1000);
                }
                break;
        }
        invalidate();

        // Returning true for every event keeps this view receiving the rest of the gesture,
        // including while touches are being ignored.
        return true;

    }

    public void setIsError(boolean error){
        this.error = error;
    }

    public void setIsVerifyMode(boolean verifyMode,String key){
        this.verifyMode = verifyMode;
        this.verifyKey = key;
        // The mode and key are stored before the check, so they stay set when the exception is
        // thrown.
        if (verifyMode&& TextUtils.isEmpty(key)) {
            throw  new RuntimeException("key不能未空");
        }
    }

    public void setOnGestureFinishListener(GestureListener listener) {
        this.listener = listener;
    }

    public interface GestureListener {
        void OnGestureFinish(boolean success, String gesturesKey,int countMin);
        void onGestureStart();
    }
    public void setTouchable(boolean touchable){
        this.touchable = touchable;
    }
}
