/*
 * Draws one line of main text followed by a tip string and an optional icon, shrinking and
 * ellipsizing only the main text when width runs out so the tip and icon stay whole. onMeasure
 * does all the sizing: it measures both parts, decides whether the text is truncated and builds a
 * one-line StaticLayout, leaving onDraw to read those fields and paint. Text comes from
 * setTextContent and its update helpers, or from the TextView's own text through onTextChanged.
 * Both paints are recopied from the TextView paint on each use, so size and typeface follow it
 * while colors come from attributes.
 */
package com.pelrofen.camcard.enterprise.views;

import com.pelrofen.camcard.enterprise.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;


// 文本右侧包含文本和icon, 当文本过长时优先展示右侧的文本和icon
public class RightContentTextView extends AppCompatTextView {

    private int contentColor = Color.WHITE;
    private int tipColor = Color.WHITE;
    private String textContent = "";
    private String tipContent = "";
    /**
     * Its bounds are set only in setTextContent; until then its width and height are zero in
     * tipWidth and in drawing.
     */
    private Drawable icon;
    private int iconPadding;
    private TextPaint contentPaint; // 文本画笔
    private TextPaint tipPaint; // 文本画笔
    /**
     * Built in onMeasure; null before the first measure, and when there is no room for text or the
     * text is empty.
     */
    private StaticLayout contentLayout;
    private float contentWidth; // 单行文本的宽度
    private float tipWidth; // 右侧文本和icon的总宽度
    /**
     * Set by onMeasure when text, gap and tail together exceed the inner width; onDraw and
     * computeStartX then pin the tail to the right edge.
     */
    private boolean truncated = false;

    public RightContentTextView(@NonNull Context context) {
        super(context);
        initAttrs(null);
    }

    public RightContentTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public RightContentTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setMaxLines(1);
        setHorizontallyScrolling(true);
        setEllipsize(TextUtils.TruncateAt.END);
        // Field initializers for textContent run only after super() returns, so this reads back
        // whatever text the superclass constructor applied.
        textContent = getText().toString();
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.RightContentTextView);
            try {
                // Entries are read by index, so these positions must match the attribute order of
                // R.styleable.RightContentTextView. iconPadding falls back to 4 pixels, since
                // getDimension returns pixels and the default is used as is.
                contentColor = ta.getColor(0, Color.WHITE);
                tipColor = ta.getColor(3, Color.WHITE);
                iconPadding = (int) ta.getDimension(2, 4f);
                int iconId = ta.getResourceId(1, 0);
                icon = iconId != 0 ? ContextCompat.getDrawable(getContext(), iconId) : null;
            } finally {
                ta.recycle();
            }
        }
    }

    public String getTextContent() {
        return textContent;
    }

    /**
     * Tail width is the tip text plus the icon, with iconPadding between them only when both
     * exist. A tip measuring 30, a 16-wide icon and padding 4 give 50.
     */
    private void updateTipWidth() {
        tipWidth = 0;
        if (!TextUtils.isEmpty(tipContent)) {
            tipWidth += getTipPaint().measureText(tipContent);
        }
        if (!TextUtils.isEmpty(tipContent) && icon != null) {
            tipWidth += iconPadding;
        }
        if (icon != null) {
            tipWidth += icon.getBounds().width();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int lengthAfter) {
        super.onTextChanged(text, start, before, lengthAfter);
        // Only non-empty text that differs from textContent is taken; it clears the tip and icon,
        // so a later setText drops any tail set earlier. Empty text leaves textContent unchanged.
        if (!TextUtils.isEmpty(text) &&
                (
                        TextUtils.isEmpty(textContent) ||
                                !text.toString().equals(textContent)
                )) {
            textContent = text.toString();
            tipContent = "";
            icon = null;
            tipWidth = 0;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 不调用super.onDraw, 避免原生字符被绘制一次

        TextPaint contentPaint = getContentPaint();
        TextPaint tipPaint = getTipPaint();

        // 绘制区域
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        // 文本垂直居中基线
        float verticalCenter = top + (getHeight() - top - bottom) / 2f;
        float baseLineY = computeBaseline(verticalCenter, contentPaint);
        float tipBaseLineY = computeBaseline(verticalCenter, tipPaint);
        float startX = computeStartX(left, right);// 起始绘制位置, 尽可能展示tip, 剩余空间全部用于绘制文本

        // 绘制文本
        if (contentLayout != null) {
            float layoutH = contentLayout.getHeight();
            // The layout is built without font padding, so centering by its own height puts the
            // line in the middle of the view.
            float contentVerticalCenter = top + (getHeight() - top - bottom - layoutH) / 2f;
            canvas.save();
            canvas.translate(startX, contentVerticalCenter);
            contentLayout.draw(canvas);
            canvas.restore();
            startX += contentLayout.getWidth();
        } else if (!TextUtils.isEmpty(textContent)) {
            // startX不变
            canvas.drawText(textContent, startX, baseLineY, contentPaint);
            startX += contentWidth;
        }

        // 绘制尾部文本和icon
        if (truncated) {// 文本被截断, 尾巴直接UI定位
            // The tail's left edge sits its own width away from the right padding, whatever the
            // text's end.
            startX = getWidth() - right - tipWidth;
        } else {
            // Otherwise the tail follows the text after one iconPadding gap, matching the space
            // reserved in onMeasure.
            startX += tipWidth > 0 ? iconPadding : 0;// 否则需要保证尾巴前面有间距, 自己计算起始位置
        }
        if (!TextUtils.isEmpty(tipContent)) {
            canvas.drawText(tipContent, startX, tipBaseLineY, tipPaint);
            startX += tipPaint.measureText(tipContent);
            if (icon != null) {
                startX += iconPadding;
            }
        }
        if (icon != null) {
            int iconH = icon.getBounds().height();
            float y = verticalCenter - iconH / 2f;
            canvas.save();
            canvas.translate(startX, y);
            icon.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * 测量的基础是单行, 测量时需要将所有文本测量出来, 当文本过长时根据实际的宽度剩余, 对超长文本进行进一步的文本尺寸测量
     * 测量的结果确定到field中, onDraw只负责绘制
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure keeps the TextView's own measured size; this method only derives the
        // drawing fields from the resulting width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        TextPaint textPaint = getContentPaint();
        updateTipWidth();

        int widthSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        contentWidth = TextUtils.isEmpty(textContent) ? 0 : textPaint.measureText(textContent);
        // Example: inner width 200, text 180, tail 50 and padding 4 need 234, so the text is
        // truncated into 200 - 50 - 4 = 146 pixels. If the tail alone fills the width,
        // showTextWidth is zero or below and no layout is built.
        float spaceNeed = contentWidth + (tipWidth > 0 ? iconPadding : 0) + tipWidth;
        if (spaceNeed <= widthSize && contentWidth >= 0) {// 宽度够展示
            truncated = false;
            // Rounded up so the layout is never narrower than the measured text, which would make
            // it ellipsize.
            contentLayout = buildLayout(textContent, (int) Math.ceil(contentWidth), textPaint);

        } else {// 宽度不够展示, 计算省略号文本的size并绘制
            truncated = true;
            float spaceForShowTextContent = widthSize - tipWidth - (tipWidth > 0 ? iconPadding : 0);
            int showTextWidth = (int) spaceForShowTextContent;
            if (showTextWidth <= 0 || TextUtils.isEmpty(textContent)) {// 展示不下了
                contentLayout = null;
            } else {
                // 计算展示的文本内容
                CharSequence ellipsizeContent = TextUtils.ellipsize(textContent, textPaint, showTextWidth, TextUtils.TruncateAt.END);
                contentLayout = buildLayout(ellipsizeContent.toString(), showTextWidth, textPaint);
            }
        }
    }

    // 构建一个文本单行展示的layout
    private StaticLayout buildLayout(CharSequence text, int width, TextPaint textPaint) {
        // Clamped to at least 1 so a zero width never reaches the builder; the text is ellipsized
        // first, and the layout also caps itself at one line with an end ellipsis.
        width = Math.max(width, 1);
        if (TextUtils.isEmpty(text)) {
            text = "";
        }
        CharSequence ellipsizeText = TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END);
        StaticLayout staticLayout = StaticLayout.Builder.obtain(ellipsizeText, 0, ellipsizeText.length(), textPaint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)// 去掉顶部和底部的间距
                .setMaxLines(1)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE) // 连字符处理方式
                .build();
        return staticLayout;
    }

    private float computeStartX(int left, int right) {
        float startX = left;
        // gravity仅支持水平方向, 默认居左
        int gravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

        int viewWidth = getWidth();
        // 文本的实际宽度
        float textWidth = contentLayout != null ? contentLayout.getWidth() : contentWidth;

        float padding = tipWidth > 0 ? iconPadding : 0;

        // Truncated text is aligned within the space left of the tail; otherwise text, gap and
        // tail are aligned as one block. Right gravity, untruncated: width 220, right padding 10,
        // text 100, gap 4 and tail 50 give 220 - 10 - 154 = 56.
        if (truncated) {
            // 文本宽度可用区域
            float viewValidWidth = viewWidth - left - right - tipWidth - padding;
            if (gravity == Gravity.RIGHT || gravity == Gravity.END) {
                startX = viewWidth - right - tipWidth - padding - textWidth;
            } else if (gravity == Gravity.CENTER_HORIZONTAL) {
                startX = left + (viewValidWidth - textWidth) / 2;
            }
        } else {
            float contentRealWidth = textWidth + padding + tipWidth;
            float realSpace = viewWidth - left - right;
            if (gravity == Gravity.RIGHT || gravity == Gravity.END) {
                startX = viewWidth - right - contentRealWidth;
            } else if (gravity == Gravity.CENTER_HORIZONTAL) {
                startX = left + (realSpace - contentRealWidth) / 2;
            }
        }

        return startX;
    }

    private float computeBaseline(float centerY, Paint paint) {
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Ascent is negative, so this moves the baseline below the center by half the
        // ascent-plus-descent span. Ascent -20, descent 5 and center 30 give a baseline of 37.5.
        float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2;
        return baseline;
    }

    private TextPaint getContentPaint() {
        if (contentPaint == null) {
            // Copied from getPaint on each call so size and typeface changes are picked up; only
            // the color is overridden.
            contentPaint = new TextPaint(getPaint());
        } else {
            contentPaint.set(getPaint());
        }
        // 设置颜色
        contentPaint.setColor(contentColor);
        return contentPaint;
    }

    private TextPaint getTipPaint() {
        if (tipPaint == null) {
            tipPaint = new TextPaint(getPaint());
        } else {
            tipPaint.set(getPaint());
        }
        // 设置颜色
        tipPaint.setColor(tipColor);
        return tipPaint;
    }

    // 更新文本内容, 会触发重新draw和重新measure
    public void setTextContent(String textContent, String tipContent) {
        this.textContent = TextUtils.isEmpty(textContent) ? "" : textContent;
        this.tipContent = TextUtils.isEmpty(tipContent) ? "" : tipContent;
        if (icon != null) {
            // Sets bounds from the drawable's intrinsic size, which is what gives the icon a
            // non-zero width in updateTipWidth.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        requestLayout();// 重新测量
        invalidate(); // 重新绘制
    }

    public void updateTextContent(String newText) {
        setTextContent(newText, tipContent);
    }

    public void updateTipContent(String newTipText) {
        setTextContent(textContent, newTipText);
    }
}
