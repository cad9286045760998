/*
 * Draws the card-detection overlay over a camera preview: a dimmed mask with the detected card's
 * quadrilateral cut out, a stroked outline, and a centred status label. Each frame's detection
 * arrives through drawBorders, which smooths the corners and hands a BorderResult to
 * applyBorderResult. That sets the status code and starts the nested BorderScroller easing the
 * outline toward the new corners. onDraw maps the preview coordinates through a lazily built
 * matrix, draws the outline and picks the label from mCurrentCode. While the code is capturable, a
 * pooled runnable keeps posting redraws and a timed animation runs.
 */
package com.pelrofen.camcard.enterprise.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camera.CameraUtil;
import com.pelrofen.camera.multi.PointUtils;
import com.pelrofen.camera.multi.ThreadPoolSingleton;

public class ImageProcessViewWithValueAnimator extends View {

  public final static int CODE_CAPTUREABLE = 0;
  public final static int CODE_NO_CARD = 1;
  public final static int CODE_SMALL = 2;
  public final static int CODE_SHAKEN = 3;
  public final static int CODE_SKEW = 4;
  public final static int CODE_STABLE = 5;
  public final static int CODE_HORIZONTAL = 6;
  public final static int MIN_STABLE_COUNT_PRE = 10;
  /**
   * Written and read from more than one thread, hence volatile; -1 means no status yet and falls
   * to the default label in onDraw.
   */
  public volatile int mCurrentCode = -1;
  public int mDotCount = 0;
  private Context context;
  private BorderScroller scroller;
  // 用来描绘边框的画笔
  private Paint borderFillPaint = null;
  private Paint borderStrokePaint = null;
  private Paint textPaint = null;
  private Paint textBackgroundPaint = null;
  private Paint.FontMetrics fontMetrics = null;
  /**
   * Quadrilateral of the current border in preview coordinates, rebuilt by correctBorder and drawn
   * through the matrix.
   */
  private volatile Path borderPath = new Path();
  /**
   * Preview rectangle plus border path under EVEN_ODD fill, so only the area outside the card gets
   * the fill paint.
   */
  private volatile Path maskPath = new Path();
  private Path clipPath = null;
  private Matrix matrix = null;
  private int strokeWidth = 1;
  private int dotRadius = 3;//圆点半径
  private int boxSize = 80;
  private float verticalPadding = 16;
  private float horizontalPadding = 16;
  private int pictureRotation = 0;
  private int previewWidth;
  private int previewHeight;
  private int[] smoothedBorder;
  /**
   * Off by default; until setAutoModel(true), onDraw only draws text queued through drawText.
   */
  private boolean autoModel = false;
  /**
   * True while the status is capturable; the progress runnable loops on it from a pool thread.
   */
  private volatile boolean running = false;
  private volatile boolean hideBorders = false;
  private boolean animating = false;
  private String textReady;
  private String textCapturing;
  private String textFindingBorder;
  private String textSkew;
  private String textTooFar;
  private String textNoCard;
  private MessageListener messageListener;
  private BorderResult lastResult;
  private Paint defaultPaint = new Paint();
  private boolean selfDrawText = true;
  private RectF previewRect;
  //canvas for onDraw
  private Canvas lastCanvas;
  // text from drawText, drawn over the next frame
  private String pendingText;

  public ImageProcessViewWithValueAnimator(Context context) {
    super(context);
    init(context);
  }

  public ImageProcessViewWithValueAnimator(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ImageProcessViewWithValueAnimator(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void applyBorderResult(BorderResult borderResult) {
    // A border seen for at least 10 frames counts as capturable whatever its code, e.g. frameCount
    // 12 with CODE_SKEW becomes CODE_CAPTUREABLE.
    if (borderResult.frameCount >= MIN_STABLE_COUNT_PRE) {
      borderResult.code = CODE_CAPTUREABLE;
    }

    mCurrentCode = borderResult.code;
    lastResult = borderResult;
    boolean isRunning = borderResult.code == CODE_CAPTUREABLE;
    // Animation turns on only when the status changes into capturable, and any later result turns
    // it off again.
    animating = false;
    if (isRunning != running) {
      running = isRunning;
      if (running) {
        animating = true;
      }
    }

    int[] currentBorder = borderResult.corners;
    if (currentBorder != null) {
      // Eases the drawn outline from where it is now to the new corners over 200 ms instead of
      // jumping.
      scroller.startScroller(currentBorder, 200);
      hideBorders = false;
      invalidate();
    } else {
      hideBorders = true;
      invalidate();
    }
    if (animating) {
      // Starts the redraw loop only on that transition, so at most one loop starts per entry into
      // the capturable state.
      ThreadPoolSingleton.getInstance().executeTask(progressRunnable);
    }
  }

  private void drawBorderPath(Canvas canvas) {

    // borderPath is only filled once the matrix exists (see correctBorder), so the matrix set
    // below is never null here.
    if (!borderPath.isEmpty()) {
      // Clears the previous frame's overlay before drawing the new one.
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      int saveCount = canvas.save();
      canvas.setMatrix(matrix);
      canvas.drawPath(maskPath, borderFillPaint);
      borderStrokePaint.setStrokeWidth(strokeWidth);
      // The outline is white while no card is found and the accent colour otherwise.
      borderStrokePaint.setColor(mCurrentCode == CODE_NO_CARD ? Color.WHITE : 0xFF1DA9FF);
      canvas.drawPath(borderPath, borderStrokePaint);

      canvas.restoreToCount(saveCount);
    }
  }
  private double phase = 0, period = 460;

  /**
   * Animated frame: draws the outline as last computed, advances the timers, and adds the ready
   * label while running.
   */
  private void drawAnimation(Canvas canvas) {
    int actualWidth = canvas.getWidth();
    int actualHeight = canvas.getHeight();

    drawBorderPath(canvas);

    // On the first frame lastFrameTime is 0, so delta is the whole uptime; updateAnimation absorbs
    // that into its pause.
    long delta = (SystemClock.uptimeMillis() - lastFrameTime);
    updateAnimation(delta);
    // Advances 320 degrees per second, e.g. a 16 ms frame adds 5.12 degrees, wrapped below 360.
    rotationAngle += delta * SPEED * NUM_SPOKES / 1000.0f;
    if (rotationAngle > 360) {
      rotationAngle = rotationAngle % 360;
    }

    lastFrameTime = SystemClock.uptimeMillis();

    if (!running) {
      return;
    }
    // 最后绘制文字
    drawLabel(canvas, textReady);
  }

  /**
   * Draws text centred on the canvas over a box padded on every side. For a 100 px text and 15 px
   * padding the half-width is 65, the box is 130 px wide and the text starts 50 px left of centre.
   * The label sits with its baseline on the vertical centre, and the box runs from ascent minus
   * padding to descent plus padding.
   */
  private void drawLabel(Canvas canvas, String text) {
    if (!selfDrawText) {
      return;
    }
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();
    int centerX = canvasWidth / 2;
    int centerY = canvasHeight / 2;
    float length = textPaint.measureText(text);
    int localWidth = (int) (length / 2 + horizontalPadding);
    float localDotY = centerY;

    float top = localDotY + fontMetrics.ascent - verticalPadding;
    float bottom = localDotY + fontMetrics.descent + verticalPadding;
    canvas.drawRect(centerX - localWidth, top, centerX + localWidth,
            bottom, textBackgroundPaint);
    canvas.drawText(text, centerX - localWidth + horizontalPadding, localDotY, textPaint);
  }

  private void init(Context context) {

    this.context = context;
    scroller = new BorderScroller();

    Paint paint = new Paint();
    paint.setAlpha(0xfa);
    // The hardware layer is composited with this paint's alpha, so the whole overlay is drawn
    // slightly translucent.
    setLayerType(LAYER_TYPE_HARDWARE, paint);

    Resources res = context.getResources();
    textReady = res.getString(R.string.cc_base_6_26_capture_good_to_go);
    textCapturing = res.getString(R.string.cc_auto_camera_capturing);
    textNoCard = res.getString(R.string.cc_base_6_26_capture_detect_border_no_card);
    textFindingBorder = res.getString(R.string.cc_auto_camera_finding_border);
    textSkew = res.getString(R.string.cc_auto_camera_skew);
    textTooFar = res.getString(R.string.cc_base_6_26_capture_too_far);

    boxSize = CameraUtil.dip2px(getContext(), 70);
    verticalPadding = CameraUtil.dip2px(getContext(), 10);
    horizontalPadding = CameraUtil.dip2px(getContext(), 15);

    // 边框宽带
    strokeWidth = CameraUtil.dip2px(context, 1);
    // 描绘圆点的半径
    dotRadius = CameraUtil.dip2px(context, 3);
    // 背景字体大小
    int textRadius = CameraUtil.dip2px(context, 12);

    borderStrokePaint = new Paint();
    borderStrokePaint.setAntiAlias(true);
    borderStrokePaint.setColor(0xFF1DA9FF);
    borderStrokePaint.setStyle(Paint.Style.STROKE);
    borderStrokePaint.setStrokeWidth(strokeWidth);

    borderFillPaint = new Paint();
    borderFillPaint.setAntiAlias(true);
    borderFillPaint.setColor(0x1A000000);
    borderFillPaint.setStyle(Paint.Style.FILL);

    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(textRadius);
    textPaint.setPathEffect(null);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.LEFT);
    // Font metrics are cached once here, so a later text size change would need them re-read for
    // drawLabel's box to fit.
    fontMetrics = textPaint.getFontMetrics();

    int dip2px = CameraUtil.dip2px(context, 4);
    textBackgroundPaint = new Paint();
    textBackgroundPaint.setAntiAlias(true);
    textBackgroundPaint.setColor(0xB21DA9FF);
    textBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    textBackgroundPaint.setPathEffect(new CornerPathEffect(dip2px));
  }

  private void initMatrix(Canvas canvas) {
    // Built once, on the first draw after a preview size is known, from preview size, rotation and
    // canvas size. Later calls to setPreviewSize or setPictureRotation do not rebuild it.
    if (matrix == null && previewHeight > 0 && previewWidth > 0) {
      float x1 = previewWidth;
      float y1 = previewHeight;
      float x2 = canvas.getWidth();
      float y2 = canvas.getHeight();
      System.out.println(x1 + " -- " + y1 + " -- " + x2 + " -- " + y2 + " -- " + pictureRotation + " -- " );
      matrix = PointUtils.getMatrix(x1, y1, pictureRotation, x2, y2);
    }
  }

  private long lastFrameTime = 0;
  private float rotationAngle = (float) 0;
  private float alphaValue = 0.0f;
  private long elapsedTime = 0;
  private boolean forward = true;
  private static final float NUM_SPOKES = 1.0f;
  private static final float SPEED = 320.0f;

  /*
   * After a 200 ms pause, eases alphaValue along a cosine curve over one period,
   * flipping direction at the end of each period.
   */
  private void updateAnimation(long deltaTime) {
    // Worked values: phase 0 gives f = 0.5 + cos(π)/2 = 0, phase 230 of 460 gives cos(1.5π) = 0 so
    // f = 0.5 and alpha 127, and phase 460 gives f = 1 and alpha 254.
    if (elapsedTime < 200) {
      elapsedTime += deltaTime;
      return;
    }
    phase += deltaTime;
    if (phase > period) {
      phase -= period;
      // Resetting elapsedTime restarts the 200 ms pause before each new period.
      elapsedTime = 0;
      forward = !forward;
    }
    float f = (float) 0.5 + (float) Math.cos((phase / period + 1.0) * Math.PI) / 2f;
    if (forward) {
      alphaValue = 254f * f;
      return;
    }
    float mAlphaValue = 254f * (1f - f);
    // On the backward half the drop in alpha since the last frame is added to rotationAngle.
    rotationAngle += alphaValue - mAlphaValue;
    alphaValue = mAlphaValue;
  }

  /**
   * Replaces a smoothed corner only when the new one lies more than 20 px away (squared distance
   * above distanceThreshold). A move of (15, 10) gives 225 + 100 = 325 and keeps the old corner,
   * which suppresses jitter. Both arrays need at least 8 entries, read as x,y pairs.
   */
  private void smoothBorder(int[] last) {
    int dist;
    for (int i = 0; i < 8; i = i + 2) {
      dist = (int) Math.pow(smoothedBorder[i] - last[i], 2) + (int) Math.pow(smoothedBorder[i + 1] - last[i + 1], 2);
      if (dist > distanceThreshold) {
        smoothedBorder[i] = last[i];
        smoothedBorder[i + 1] = last[i + 1];
      }
    }
  }

  /**
   * Does nothing until onDraw has built the matrix, leaving the previous paths in place.
   */
  public void correctBorder(int[] border) {
    if (border == null || matrix == null) {
      return;
    }
    borderPath.reset();
    borderPath.moveTo(border[0], border[1]);
    borderPath.lineTo(border[2], border[3]);
    borderPath.lineTo(border[4], border[5]);
    borderPath.lineTo(border[6], border[7]);
    borderPath.close();

    if (previewRect == null) {
      // Created once from the preview size at the first call; later size changes do not resize the
      // mask.
      previewRect = new RectF(0, 0, previewWidth, previewHeight);
    }
    maskPath.reset();
    maskPath.addRect(previewRect, Path.Direction.CW);
    maskPath.addPath(borderPath);
    maskPath.setFillType(Path.FillType.EVEN_ODD);
    maskPath.close();
  }

  /**
   * Entry point for each detection frame. The preview size is stored first because initMatrix and
   * correctBorder depend on it.
   */
  public void drawBorders(int[] border, int previewWidth, int previewHeight, int frameCount, int code) {
    this.previewWidth = previewWidth;
    this.previewHeight = previewHeight;

    if (smoothedBorder == null) {
      // While smoothedBorder is null, the raw border, which may be null, goes straight to
      // applyBorderResult.
      applyBorderResult(new BorderResult(border, previewWidth, previewHeight, frameCount, code));
      return;
    }
    if (border == null) {
      // A missing border with smoothing active zeroes the smoothed corners and returns without
      // applying a result, so the previous status and outline stay.
      for (int i = 0; i < smoothedBorder.length; i++) {
        smoothedBorder[i] = 0;
      }
      return;
    }
    smoothBorder(border);

    applyBorderResult(new BorderResult(smoothedBorder, previewWidth, previewHeight, frameCount, code));

  }

  /**
   * 请求重绘，在下一帧的最上层绘制文字
   *
   * @param message 要绘制的文字
   */
  public boolean drawText(String message) {
    // Returns false before the first onDraw, when no canvas has been kept yet. A canvas is only
    // valid during its onDraw, so the text is kept and drawn last in the next one.
    if (lastCanvas != null) {
      pendingText = message;
      invalidate();
      return true;
    }
    return false;
  }

  /**
   * Pending text is drawn once and then dropped, so every drawText call shows for a single frame.
   */
  private void drawPendingText(Canvas canvas) {
    if (pendingText != null) {
      drawLabel(canvas, pendingText);
      pendingText = null;
    }
  }

  private int distanceThreshold = 400;

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // Kept so drawText can tell whether a draw has happened yet.
    lastCanvas = canvas;

    initMatrix(canvas);
    if (!autoModel) {
      drawPendingText(canvas);
      return;
    }

    if (hideBorders) {
      canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    } else {
      if (animating) {
        drawAnimation(canvas);
      } else {
        // Uses the scroller's interpolated corners, so the outline moves smoothly between
        // detections.
        correctBorder(scroller.getCurrentBorder());
        drawBorderPath(lastCanvas);
      }
    }
    String message = textReady;
    // The default case catches -1 and any unknown code together with CODE_NO_CARD; CODE_HORIZONTAL
    // shows the no-card text and CODE_SHAKEN the ready text.
    switch (mCurrentCode) {
      case CODE_CAPTUREABLE:
        message = textReady;
        break;
      case CODE_STABLE:
        message = textCapturing;
        break;
      case CODE_HORIZONTAL:
        message = textNoCard;
        break;
      case CODE_SKEW:
        message = textSkew;
        break;
      case CODE_SMALL:
        message = textTooFar;
        break;
      default:
      case CODE_NO_CARD:
        message = textFindingBorder;
        break;
      case CODE_SHAKEN:
        message = textReady;
        break;
    }
    drawLabel(canvas, message);
    // Drawn after the status label so queued text stays on top.
    drawPendingText(canvas);
    if (messageListener != null) {
      // The listener is called on every auto-mode frame, not only when the message changes.
      messageListener.onMessage(message);
    }
    // After more than 100 frames the status is forced to capturable, and this applies from the
    // next frame's label.
    if (lastResult != null && lastResult.frameCount > 100) {
      mCurrentCode = CODE_CAPTUREABLE;
    }
    // Redraws about every 16 ms while the scroller is still moving; it returns true for one more
    // frame after the outline reaches its target.
    if (scroller.computeScrollOffset()) {
      postInvalidateDelayed(16);
    }
  }
  /**
   * Runs on the shared thread pool, posting a redraw roughly every 10 ms until running turns false
   * through a non-capturable result or stopProgress. It then resets the animation state.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      while (running) {
        animating = true;
        hideBorders = false;
        postInvalidateDelayed(20);
        try {
          Thread.sleep(10);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      resetProgress();
    }
  };

  public void resetProgress() {
    running = false;
    forward = true;
    dirtyRect = null;
    lastFrameTime = 0;
    rotationAngle = 0;
    alphaValue = 0;
    elapsedTime = 0;
    phase = 0;
  }
  private RectF dirtyRect = null;

  /**
   * Turning auto mode off unhides borders and redraws, though onDraw then draws only pending text.
   */
  public void setAutoModel(boolean isOn) {
    autoModel = isOn;
    if (!isOn) {
      this.hideBorders = false;
      invalidate();
    }
  }

  public void setPictureRotation(int pictureRotation) {
    this.pictureRotation = pictureRotation;
  }

  public void setPreviewSize(int width, int height) {
    this.previewWidth = width;
    this.previewHeight = height;
  }

  public void setCallback(MessageListener listener) {
    messageListener = listener;
  }

  /**
   * Setting the code to -1 makes the next auto-mode frame show the finding-border label.
   */
  public void stopProgress() {
    running = false;
    hideBorders = true;
    mDotCount = 0;
    mCurrentCode = -1;
    invalidate();
  }

  public void setSelfDrawText(boolean selfDrawText) {
    this.selfDrawText = selfDrawText;
  }

  public interface MessageListener {
    void onMessage(String text);
  }

  /**
   * Holds the given corner array itself rather than a copy, so when drawBorders passes
   * smoothedBorder, later smoothing changes it too.
   */
  static class BorderResult {
    int[] corners;
    int width;
    int height;
    int frameCount;
    int code;

    public BorderResult(int[] corners, int width, int height, int frameCount, int code) {
      this.corners = corners;
      this.width = width;
      this.height = height;
      this.frameCount = frameCount;
      this.code = code;
    }
  }

  /**
   * Eases an 8-value corner array from a start to a target. startScroller sets the endpoints, and
   * each computeScrollOffset call interpolates currentBorder by elapsed time.
   */
  private static class BorderScroller {
    private final int[] zeroBorder = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final Interpolator interpolator;
    private ScrollMode mode;
    private int[] startBorder = new int[8];
    private int[] currentBorder = new int[8];
    private int[] targetBorder = new int[8];
    private int[] deltaBorder = new int[8];
    private boolean finished;
    private long startTime;
    private int duration;
    private float invDuration;

    public BorderScroller() {
      this(null);
    }

    public BorderScroller(Interpolator interpolator) {
      if (interpolator == null) {
        this.interpolator = new DecelerateInterpolator(2.0f);
      } else {
        this.interpolator = interpolator;
      }
      reset();
      mode = ScrollMode.FLING;
    }

    public boolean computeScrollOffset() {
      if (finished) {
        return false;
      }

      switch (mode) {
        case SCROLL_MODE:
          long systemClock = AnimationUtils.currentAnimationTimeMillis();
          int timePassed = (int) (systemClock - startTime);

          if (timePassed < duration) {
            // With the default DecelerateInterpolator(2), halfway through 200 ms the input is 0.5
            // and the output is 1 - 0.5^4 = 0.9375. A corner moving 100 px is then already 94 px
            // along.
            float sc = interpolator.getInterpolation(timePassed * invDuration);
            for (int i = 0; i < targetBorder.length; i++)
              currentBorder[i] = startBorder[i] + Math.round(deltaBorder[i] * sc);
          } else {
            System.arraycopy(targetBorder, 0, currentBorder, 0, targetBorder.length);
            finished = true;
          }
          break;
        case FLING:
          // Jump mode has nothing to interpolate, so it reports one more frame and stops.
          finished = true;
          break;
      }

      return true;
    }

    public int[] getCurrentBorder() {
      return currentBorder;
    }

    public boolean isAllZero(int[] data) {
      if (data == null || data.length == 0) {
        return true;
      }
      for (int i : data) {
        if (i != 0)
          return false;
      }
      return true;
    }

    public void reset() {
      System.arraycopy(zeroBorder, 0, startBorder, 0, startBorder.length);
      System.arraycopy(zeroBorder, 0, currentBorder, 0, currentBorder.length);
      System.arraycopy(zeroBorder, 0, targetBorder, 0, targetBorder.length);
      System.arraycopy(zeroBorder, 0, deltaBorder, 0, deltaBorder.length);
      finished = true;
    }

    public void startScroller(int[] target, int duration) {
      finished = true;
      // When nothing has been shown yet (all zero), the outline jumps straight to the target;
      // otherwise it eases from its current position. The target needs at least 8 entries.
      if (!isAllZero(currentBorder)) {
        System.arraycopy(currentBorder, 0, startBorder, 0, startBorder.length);
        System.arraycopy(target, 0, targetBorder, 0, targetBorder.length);
        for (int i = 0; i < targetBorder.length; i++) {
          deltaBorder[i] = targetBorder[i] - startBorder[i];
        }
        mode = ScrollMode.SCROLL_MODE;
      } else {
        System.arraycopy(target, 0, startBorder, 0, startBorder.length);
        System.arraycopy(target, 0, currentBorder, 0, currentBorder.length);
        System.arraycopy(target, 0, targetBorder, 0, targetBorder.length);
        System.arraycopy(zeroBorder, 0, deltaBorder, 0, deltaBorder.length);
        mode = ScrollMode.FLING;
      }
      startTime = AnimationUtils.currentAnimationTimeMillis();
      this.duration = duration;
      invDuration = 1.0f / duration;
      finished = false;
    }

    private enum ScrollMode {
      SCROLL_MODE, FLING
    }
  }
}
