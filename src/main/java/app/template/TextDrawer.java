/*
 * Draws one block of text on a canvas, one line at a time, using the position, size, alignment and
 * paint that initText stores. initText must run before drawText, which reads that state;
 * CardRenderer keeps one instance for each card and sets it up again for each block.
 */
package app.template;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

public class TextDrawer {

	private Canvas canvas;
	private Paint paint;
	int x, y, textHeight, width, height, lineSpace, alignment;
	
	/** 文字原始大小 */
	float uTextSize;
	String[] lines;

	public TextDrawer(Canvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Returns a two-element array in which only index 1 is set: the baseline of the last line
	 * drawn. Index 0 stays 0.
	 */
	public int[] drawText() {
		int[] pos = new int[2];
		
		for (int i = 0; i < lines.length; i++) {
			int currentlineBase = y + (i * textHeight) + (i * lineSpace);
			String text = lines[i];
			int count = text.length();
			float tWidth = 0.f;
			float[] widths = new float[count];
			paint.getTextWidths(text, widths);
			for (int j = 0; j < count; j++) {
				tWidth += widths[j];
				// When the summed glyph widths pass the region width at character j, the text is
				// cut to j - 3 characters plus "..."; with 10-pixel glyphs and width 100 it passes
				// at j = 10, leaving 7 characters and the ellipsis.
				if (tWidth > width) {
					text = text.substring(0, Math.max(0, j - 3)) + "...";
					break;
				}
			}

			int curlineHeight = currentlineBase;
			pos[1] = curlineHeight;
			canvas.save();
			// The clip box spans the region width around the anchor and runs from one
			// line-plus-gap above the baseline to 10 pixels below it, so any overflow is cut off.
			switch (alignment) {
			case 0:
				canvas.clipRect(x, curlineHeight - textHeight - lineSpace,
						x + width, curlineHeight + 10);
				break;

			case 1:
				canvas.clipRect(x - width / 2, curlineHeight - textHeight - lineSpace,
						x + width / 2, curlineHeight + 10);
				break;

			case 2:
				canvas.clipRect(x - width, curlineHeight - textHeight - lineSpace,
						x, curlineHeight + 10);
				break;
			default:
				canvas.clipRect(x, curlineHeight - textHeight - lineSpace,
						x + width, curlineHeight + 10);
				break;
			}
			
			if (text != null && !TextUtils.isEmpty(text.trim())) {
				canvas.drawText(text, x, curlineHeight, paint);
			}
			
			canvas.restore();
			// Resets the paint to the size captured in initText, before the next line is drawn.
			paint.setTextSize(uTextSize);
		}
		
		return pos;
	}

	/**
	 * @param text 要绘制的文本内容
	 * @param x 此文本内容的X坐标
	 * @param y 此文本内容的Y坐标
	 * @param textHeight 文本的高度
	 * @param lineSpace 行间距
	 * @param alignment 对齐方式
	 * @param regionWidth region的宽度
	 * @param regionHeight region的高度
	 * @param paint 画笔
	 */
	public void initText(String text, int x, int y, int textHeight,
			int lineSpace, int alignment, int regionWidth, int regionHeight,
			Paint paint) {
		this.x = x;
		this.y = y;
		this.paint = paint;
		
		uTextSize = paint.getTextSize();
		width = regionWidth;
		height = regionHeight;
		this.textHeight = textHeight;
		this.lineSpace = lineSpace;
		this.alignment = alignment;
		
		// Lines are split on the two-character text backslash-n, not on real newline characters,
		// and any backslash-r pairs are removed first.
		lines = text.replace("\\r", "").split("\\\\n");
	}
}
