package com.pelrofen.drawcard;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws one region's text on a card: the text wraps at the region's width, each line one line
 * height (font height + line space) below the last, and lines that would pass the region's height
 * are left out. x is where the paint's alignment anchors, y the first line's baseline.
 */
public class TextDrawUtil {
	private final Canvas canvas;
	private String text;
	private int x, y, lineHeight, width, height;
	private Paint paint;

	public TextDrawUtil(Canvas canvas) {
		this.canvas = canvas;
	}

	public void initText(String text, int x, int y, int fontHeight, int linespace, int align,
			int width, int height, Paint paint) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.lineHeight = fontHeight + linespace;
		this.width = width;
		this.height = height;
		this.paint = paint;
	}

	/** Returns the anchor x and the baseline y of the last line drawn. */
	public int[] drawText() {
		int baseline = y;
		int start = 0;
		boolean first = true;
		while (start < text.length()) {
			int count = Math.max(1, paint.breakText(text, start, text.length(), true, width, null));
			if (!first && baseline + lineHeight - y > height) {
				break;
			}
			if (!first) {
				baseline += lineHeight;
			}
			canvas.drawText(text, start, start + count, x, baseline, paint);
			start += count;
			first = false;
		}
		return new int[] {x, baseline};
	}
}
