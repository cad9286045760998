/*
 * Draws a contact placeholder tile: a filled circle or rounded rectangle whose color is picked
 * from a color key, with the display name drawn centered on it. Callers set the name and key
 * through setContactDetails and the shape through setOval or setCornerRadius, then the framework
 * calls draw, which skips invisible or empty bounds and hands off to drawTile. Colors, font and
 * letter ratio come from Resources when they are given. The tile color array and the letter ratio
 * are static, so all instances share them.
 */
package com.pelrofen.widget;

import com.pelrofen.camcard.enterprise.R;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.resource.ResourceIds;
import app.resource.StringResources;

import java.io.UnsupportedEncodingException;

public class LetterTileDrawable extends Drawable {
	public static final int TYPE_PERSON = 1;
	public static final int TYPE_BUSINESS = 2;
	public static final int TYPE_VOICEMAIL = 3;
	public static final int TYPE_DEFAULT = TYPE_PERSON;
	public static final int NUM_OF_TILE_COLORS = 8;
	private static final int[] tileColors = {
			0x33B679, 0x536173, 0x855E86, 0xDF5948, 0xAEB857,
			0x547BCA, 0xAE6B23, 0xE5AE4F
	};
	private String displayName;
	private String colorKey;
	private int defaultColor = Color.LTGRAY;
	private int fontColor = Color.WHITE;
	private Paint textPaint;
	private Rect textBounds;
	private float scale = 1.0F;
	private float offset = 0.0F;
	private float cornerRadius = 0.0F;
	private boolean oval = false;

	/**
	 * Static, so each constructor call given non-null Resources overwrites it for every instance.
	 */
	private static float letterToTileRatio = 0.67F;
	private static final char[] letterBuffer = new char[1];
	/**
	 * Static and loaded once, by the first instance given non-null Resources. Every instance given
	 * non-null Resources still loads its own font color, default color and typeface.
	 */
	private static TypedArray tileColorArray;
	private final Paint bitmapPaint = new Paint();

	public LetterTileDrawable(Resources r) {
		this.textPaint = new Paint();
		this.textBounds = new Rect();
		this.bitmapPaint.setFilterBitmap(true);
		this.bitmapPaint.setDither(true);
		// With null Resources the paint keeps the default typeface and the colors set on the
		// fields. Tile colors fall back to the tileColors table only while no instance has loaded
		// tileColorArray.
		if (r != null) {
			if (tileColorArray == null) {
				tileColorArray = r.obtainTypedArray(ResourceIds.letter_tile_colors);
			}
			this.defaultColor = r.getColor(R.color.letter_tile_default_color);
			this.fontColor = r.getColor(R.color.letter_tile_font_color);
			letterToTileRatio =
					r.getFraction(R.dimen.letter_to_tile_ratio, 1, 1);
			this.textPaint.setTypeface(Typeface.create(r.getString(
					StringResources.letter_tile_letter_font_family), Typeface.NORMAL));
		}
		this.textPaint.setTextAlign(Paint.Align.CENTER);
		this.textPaint.setLinearText(true);
		this.textPaint.setAntiAlias(true);
	}

	private void drawTile(Canvas canvas) {
		// textPaint paints both the tile and the text. setColor replaces the alpha too, so the
		// alpha from setAlpha is applied again after it.
		this.textPaint.setColor(getTileColor(this.colorKey));
		this.textPaint.setAlpha(this.bitmapPaint.getAlpha());

		Rect bounds = getBounds();
		if (this.oval) {
			int size = Math.min(bounds.height(), bounds.width());
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), size / 2, this.textPaint);
		} else {
			RectF rect = new RectF();
			rect.set(bounds);
			canvas.drawRoundRect(rect, this.cornerRadius, this.cornerRadius, this.textPaint);
		}
		// An empty name is replaced by "?" and the field keeps it, so later draws also show "?"
		// until setContactDetails changes it.
		if (TextUtils.isEmpty(this.displayName)) {
			this.displayName = "?";
		}
		letterBuffer[0] = Character.toUpperCase(this.displayName.charAt(0));
		int size = Math.min(getBounds().width(), getBounds().height());
		float factor;
		// scale is recomputed here on every draw: a two-character name gets 0.7 and any other
		// length gets 1.
		if (displayName.length() == 2) {
			scale = 0.7f;
		} else {
			scale = 1f;
		}
		if (isWestChar(displayName)) {
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			factor = 0.5f;
		} else {
			textPaint.setTypeface(Typeface.DEFAULT);
			factor = 0.4f;
		}
		// Example: a 100 px square tile with the default ratio 0.67 gives 67 px text for one
		// character and 0.7 × 0.67 × 100 = 46.9 px for two.
		this.textPaint.setTextSize(scale * letterToTileRatio * size);
		this.textPaint.getTextBounds(this.displayName, 0, this.displayName.length(),
				this.textBounds);
		this.textPaint.setColor(this.fontColor);

		// Align.CENTER centers the text horizontally. The baseline moves down by factor times the
		// measured text height to center it vertically. Example: centerY 50, offset 0, text height
		// 48 and a western name give a baseline at 50 + 0.5 × 48 = 74.
		canvas.drawText(this.displayName, bounds.centerX(), bounds.centerY() + this.offset * bounds.height() +
				factor * this.textBounds.height(), this.textPaint);
	}

	private int getTileColor(String colorKey) {
		if (TextUtils.isEmpty(colorKey)) {
			return this.defaultColor;
		}
		// The same key always lands in the same slot, so one contact keeps one color. Example: a
		// hash of -13 gives 13 % 8 = 5.
		int color = Math.abs(colorKey.hashCode()) %
				NUM_OF_TILE_COLORS;
		if (tileColorArray != null) {
			return tileColorArray.getColor(color, this.defaultColor);
		}
		return tileColors[color];
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (!isVisible() || bounds.isEmpty()) {
			return;
		}
		drawTile(canvas);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	// A first character below U+2000 counts as western
	public boolean isWestChar(String name) {
		if (TextUtils.isEmpty(name)) {
			return true;
		}
		byte[] t1 = null;
		try {
			// "UnicodeLittle" writes a two-byte byte-order mark and then the character as
			// little-endian UTF-16. A single char therefore gives four bytes, with the low byte at
			// index 2 and the high byte at index 3.
			t1 = name.substring(0, 1).getBytes("UnicodeLittle");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (t1 == null) {
			return true;
		}
		if (t1.length == 1) {
			return true;
		} else if (t1.length == 4) {
			// Adding 256 turns Java's signed bytes into 0–255 before they form the code unit.
			// Example: 'A' gives bytes 0x41 and 0, so i is 65, which is below 8192 and counts as
			// western.
			int i2 = t1[3];
			if (i2 < 0) {
				i2 += 256;
			}
			int i3 = t1[2];
			if (i3 < 0) {
				i3 += 256;
			}
			int i = 256 * i2 + i3;
			if (i < 8192) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setAlpha(int alpha) {
		this.bitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(
			ColorFilter cf) {
		this.bitmapPaint.setColorFilter(cf);
		this.textPaint.setColorFilter(cf);
	}

	public void setColors(int fontColor, int tileColor) {
		this.fontColor = fontColor;
		this.defaultColor = tileColor;
	}

	/**
	 * The email address is the color key, so tiles for the same address share a color, while the
	 * name only supplies the text.
	 */
	public void setContactDetails(String displayName, String emailAddress) {
		this.displayName = displayName;
		this.colorKey = emailAddress;
	}

	public void setCornerRadius(float radius) {
		this.cornerRadius = radius;
	}

	public void setOffset(float offset) {
		this.offset = offset;
	}

	public void setOval(boolean isOval) {
		this.oval = isOval;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}
}
