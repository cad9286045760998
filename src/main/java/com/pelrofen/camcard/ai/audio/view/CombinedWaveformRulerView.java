/*
 * Draws one column of a horizontally scrolling RecyclerView that shows a recording. The column has
 * a vertical amplitude bar centred in the item, a ruler tick at the bottom, and a time label over
 * every tenth position. All position-dependent drawing reads the adapter position from the view's
 * RecyclerView layout params. The caller feeds amplitude and the paused state, each of which
 * triggers a redraw, and may shift the labels with a time offset in seconds.
 */
package com.pelrofen.camcard.ai.audio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.camcard.enterprise.R;

import java.util.Locale;

import app.util2.ToastUtils;

public class CombinedWaveformRulerView extends View {
    private final Paint waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 刻度线画笔
    /**
     * With the 0.01 factor in formatTime, each item spans 10 × 0.01 = 0.1 s. For example, position
     * 600 is labelled 60 s, shown as "01:00".
     */
    private final int itemDuration = 10;
    private final int itemCount = 250;
    /**
     * Tick width, centred on the column like the waveform bar.
     */
    private final int lineWidth = dpToPx(1);
    private final int majorTickHeight = dpToPx(6); // 主要刻度线高度（每5个item）
    private final int minorTickHeight = dpToPx(4); // 次要刻度线高度

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float timeOffset = 0; // 记录时间初始偏移量（秒）

    private int amplitude = 0;
    private boolean paused = false;

    public CombinedWaveformRulerView(Context context) {
        super(context);
        initPaints(context);
    }

    public CombinedWaveformRulerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    private int dpToPx(int dp) {
        return ToastUtils.dp2px(dp);
    }

    private int getItemPosition() {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) getLayoutParams();
        // The view must be laid out as a RecyclerView child. An unbound item yields -1, and since
        // -1 % 10 is -1 in Java, it gets a minor tick and no label.
        return layoutParams.getViewAdapterPosition();
    }

    /**
     * 格式化时间为 mm:ss 或 h:mm:ss 格式
     */
    private String formatTime() {
        // itemPosition 从 0 开始，每个 item 对应 0.1 秒
        int seconds = (int) (getItemPosition() * 0.01 * itemDuration + timeOffset);
        // The cast truncates: position 15 with no offset gives 1.5 s, stored as 1. A fractional
        // offset such as 0.5 is likewise dropped at labelled positions.
        int min = seconds / 60;
        int sec = seconds % 60;

        int h = min / 60;
        // Hours appear only from 3600 s on, and minutes then wrap at 60. For example, 3725 s
        // becomes "1:02:05", while 125 s stays "02:05".
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, min % 60, sec);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", min, sec);
        }
    }

    private void initPaints(Context context) {

        // 设置波形颜色
        waveformPaint.setColor(context.getColor(R.color.color_005fd0));

        // 设置刻度线颜色
        tickPaint.setColor(context.getColor(R.color.color_d9d9d9));

        textPaint.setColor(context.getColor(R.color.color_d9d9d9));
        textPaint.setTextSize(dpToPx(10));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Set in the constructor so every created item is 10 dp wide and as tall as the list, with
        // the RecyclerView params that getItemPosition casts to.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(dpToPx(10), ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Despite the name, this holds the full view height. The bar is centred on half of it, and
        // the tick hangs from its bottom edge.
        int paddingTop = getHeight();
        // 绘制动态波形
        int waveformCenterY = paddingTop / 2;
        // Amplitude is read as a bar height in dp, split evenly around the centre. An amplitude of
        // 20 spans 10 dp above and 10 dp below the middle.
        int waveformTop = waveformCenterY - dpToPx(amplitude) / 2;
        int waveformBottom = waveformCenterY + dpToPx(amplitude) / 2;

        int width = dpToPx(2);
        // Centres the 2 dp bar in the 10 dp column: (10 − 2) / 2 = 4 dp on each side.
        int offset = (getWidth() - width) / 2;
        RectF rectF = new RectF(offset, waveformTop, width + offset, waveformBottom);
        // Paused columns are drawn grey, so stretches recorded while paused stand out from the
        // blue recorded ones.
        int color = paused ? getContext().getColor(R.color.color_e7e7e7) : getContext().getColor(R.color.color_005fd0);
        waveformPaint.setColor(color);
        canvas.drawRoundRect(rectF, dpToPx(2), dpToPx(2), waveformPaint);

        // 绘制底部刻度线
        int rulerHeight = 1 * minorTickHeight;
        // Positions ending in 0 or 5, that is every 0.5 s, get the taller tick. For example,
        // position 25 has a tall tick and no label, while 30 has a tall tick and the label
        // "00:03".
        boolean isMajorTick = (getItemPosition() % 10 == 0) || (getItemPosition() % 10 == 5);
        if (isMajorTick) {
            rulerHeight = majorTickHeight;
        }
        float left = getWidth() / 2f - lineWidth / 2f;
        float top = paddingTop - rulerHeight;
        float right = getWidth() / 2f + lineWidth / 2f;
        float bottom = paddingTop;
        canvas.drawRect(left, top, right, bottom, tickPaint);

        // 每10个item绘制时间刻度文字
        if (getItemPosition() % 10 == 0) {
            String timeText = formatTime();
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Lifts the text so its descent ends 2 dp above the top of the tick.
            float textY = top - dpToPx(2) - fm.descent;
            canvas.drawText(timeText, getWidth() / 2f, textY, textPaint);
        }
    }

    /**
     * 设置振幅值并重绘波形
     */
    public void setAmplitude(int amplitude) {
        this.amplitude = amplitude;
        // Invalidates only this column. Other items keep their own amplitude values.
        invalidate();
    }

    /**
     * 设置时间初始偏移
     */
    public void setInitialTimeOffsetSeconds(float offset) {
        // Does not invalidate, so the new offset shows only when the item is next drawn, for
        // example after being rebound.
        this.timeOffset = offset;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        invalidate();
    }
}
