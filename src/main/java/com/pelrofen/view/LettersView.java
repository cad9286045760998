/*
 * Draws a vertical index bar with one character of a letter string per row, highlights the touched
 * row and reports it through a callback. onDraw splits the view height into equal steps, and
 * getTouchLetters reuses those steps to map a touch's y position to a character index, so both
 * depend on step, lenLetters and selectPos. setSortLetters can replace the string and works out
 * whether it is ascending from its first two characters, and that flag is passed to the callback
 * together with the position and the character.
 */
package com.pelrofen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrofen.camcard.R;

public class LettersView extends View {
    private static final String TAG = "LettersView";
    private Paint mPaint;
    private Context tmpI;
    private final int MAX_SIZE = 27;
    private String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

    private int selectPos = -1;
    private LettersCallBack lettersCallBack;
    /**
     * Replaced in the constructor by a dimension resource; onDraw uses the same value as the text
     * size and as the x offset of each character.
     */
    private int padding = 15;

    public LettersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tmpI = context;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        setPadding(3, 3, 3, 3);
        letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        lenLetters = letters.length();
        isASC = true;
        padding = context.getResources().getDimensionPixelSize(R.dimen.letters_view_padding);
    }

    public void setLettersCallBack(LettersCallBack lcb) {
        lettersCallBack = lcb;
    }

    public void setSortLetters(String sortLetters) {
        // A null or blank string is ignored, so the previous letters stay.
        if(sortLetters != null
                && sortLetters.trim().length() > 0) {
            letters = sortLetters;
            lenLetters = sortLetters.length();
            // For example, "ZYX" gives false and "ABC" gives true; a one-character string counts
            // as descending.
            isASC = sortLetters.length() > 1 && sortLetters.charAt(0) < sortLetters.charAt(1);
            invalidate();
        }
    }

    private int width, height, step, lenLetters;
    private boolean isASC;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getWidth();
        height = getHeight();
        // Integer division: a height of 550 with 27 letters gives a step of 20, and the leftover
        // pixels are handled by getMarginSize.
        step = height / lenLetters;
        int Margin = getMarginSize();
        for (int i = 0; i < lenLetters; i++) {
            String tmpStr = letters.substring(i, i + 1);
            if (i == selectPos) {
                mPaint.setColor(Color.parseColor("#1b648a"));

            } else {
                mPaint.setColor(Color.BLACK);
            }
            mPaint.setTextSize(padding);
            canvas.drawText(tmpStr, padding, step*i + Margin, mPaint);
        }
    }

    /**
     * Returns the baseline of the first row: half a step plus half of the space left over. With
     * height 550, step 20 and 27 letters: 10 + (550 - 520 - 20) / 2 = 15.
     */
    private int getMarginSize() {
        int Margin = step / 2;
        if (lenLetters > 1) {
            int Margin2 = (height - step * (lenLetters-1) - Margin * 2) / 2;
            if (Margin2 > 0) {
                Margin += Margin2;
            }
        }
        return Margin;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getTouchLetters((int) event.getY());
                // The pressed background stays until UP or CANCEL removes it.
                setBackgroundResource(R.drawable.letters_pressed);
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getY();

                getTouchLetters((int) y);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Lifting the finger or a cancelled gesture clears the highlight and the pressed background.
                selectPos = -1;
                setBackgroundDrawable(null);
                invalidate();
                break;
        }
        // Returns true for every action so the view keeps receiving MOVE and UP events for the
        // gesture.
        return true;
    }

    private String getTouchLetters(int y) {
        // Example: y = 105 with step 20 gives row 5, 'F' in the default string; touches above or
        // below the bar are clamped to the first or last row.
        selectPos = (y / step);
        if (selectPos >= lenLetters) {
            selectPos = lenLetters - 1;
        }
        if (selectPos < 0) {
            selectPos = 0;
        }
        String selectStr = "";
        selectStr = letters.substring(selectPos, selectPos + 1);
        if (null != lettersCallBack) {
            lettersCallBack.handleSelectedChar(selectPos, selectStr, isASC);
        }

        invalidate();
        return selectStr;
    }

    public interface LettersCallBack {
        public void handleSelectedChar(int position, String letter, boolean asc);
    }

}
