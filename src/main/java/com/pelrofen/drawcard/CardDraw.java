/*
 * Loads card templates into one static list, either from XML files in a directory tree or from a
 * zip stream, and attaches background and thumbnail bitmaps to them by file or entry name. It then
 * renders a VCardEntry onto a template as a bitmap. init must run before any drawCard call that
 * takes a template id or no template, since those read the shared list. Drawing paints the
 * background, then walks the template's regions in order. For each region it joins the item values
 * into one string and passes it to TextDrawUtil, and records the resulting point so later regions
 * can be placed below it.
 */
package com.pelrofen.drawcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelrofen.drawcard.cardentry.VCardEntryHelper;
import app.card2.CardTemplate;
import app.card2.TemplateParser;
import app.card2.Item;
import app.card2.Region2;
import com.pelrofen.vcard.VCardEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把VcardEntry生成图片
 * 
 */
public class CardDraw {
	/**
	 * Set after the first init, so later calls reload only while the list is still empty.
	 */
	static boolean hasInit = false;

	private CardDraw() {
	}

	/**
	 * Shared by every init and draw call; templates loaded from a path and from a zip accumulate
	 * here.
	 */
	private static List<CardTemplate> listTemplates = new ArrayList<CardTemplate>();

	/**
	 * 当庞大的数据和模板文件需要加载时候需要调用该初始化，推荐放在独立的线程
	 * 
	 * @param pathName
	 *            放置主题包的路径
	 * @param inputStream
	 *            主题zip包的输入流
	 * 
	 * @return 放回解析主题个数,返回0无可用主题.
	 */
	public static int init(String pathName, InputStream inputStream) {

		// A second call after three templates have loaded does nothing and returns 3, while a call
		// after an init that found none tries again.
		if (!hasInit || listTemplates.size() < 1) {
			if (pathName != null) {
				init(pathName);
			}
			if (inputStream != null) {
				init(inputStream);
			}
			hasInit = true;
		}

		return listTemplates.size();
	}

	/**
	 * Recurses into directories. Each .xml file becomes a template whose images are looked up by
	 * name among the files in its own directory. Any exception is printed and that file is
	 * skipped.
	 */
	private static void init(String pathName) {
		File file = new File(pathName);
		File parent = file.getParentFile();
		File[] fileLibs = parent.listFiles();
		try {
			if (file.isDirectory()) {
				File[] listFile = file.listFiles();
				for (File item : listFile) {
					init(item.getPath());
				}
				return;
			}
			if (file.exists() && file.getName().endsWith(".xml")) {
				CardTemplate ct;
				FileInputStream xmlIs = new FileInputStream(file);
				try {
					ct = TemplateParser.parse(xmlIs);
				} finally {
					// Closed in finally so the stream is released even when parsing throws.
					xmlIs.close();
				}
				// Because of the else-if, a file matching the background name is never also
				// checked against the thumbnail name.
				for (File fl : fileLibs) {
					if (fl.getName().equals(ct.getBgImageName())) {
						Bitmap bitmap = decodeFile(fl);
						ct.setBgImage(bitmap);
					}
					else if (fl.getName().equals(ct.getThumbnailName())) {
						Bitmap bitmap = decodeFile(fl);
						ct.setThumbnailImage(bitmap);
					}
					
				}
				listTemplates.add(ct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the stream even when decoding fails; BitmapFactory returns null for data it cannot
	 * decode.
	 */
	private static Bitmap decodeFile(File fl) throws IOException {
		FileInputStream fis = new FileInputStream(fl);
		try {
			return BitmapFactory.decodeStream(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * 解析zip 文件流
	 * 
	 * @param zipFileInputStream
	 */
	private static void init(InputStream zipFileInputStream) {

		// Reads each file entry fully into memory. XML entries become templates, and any other
		// entry is decoded as a bitmap keyed by its full entry name, so image names in a template
		// must match the path inside the zip.
		ZipInputStream zipIs = new ZipInputStream(zipFileInputStream);
		Map<String, Bitmap> mapBitmap = new HashMap<String, Bitmap>();
		ZipEntry zipEntry = null;
		try {
			while ((zipEntry = zipIs.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				if (!zipEntry.isDirectory()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte data[] = new byte[1024];
					int count;
					// read returns -1 at the end of the current entry, not the end of the whole
					// zip.
					while ((count = zipIs.read(data)) != -1) {
						baos.write(data, 0, count);
					}
					byte[] subBytes = baos.toByteArray();
					if (entryName.endsWith(".xml")) {
						CardTemplate ct = TemplateParser.parse(new ByteArrayInputStream(subBytes));
						listTemplates.add(ct);
					}
					else {
						Bitmap bitmap = BitmapFactory.decodeByteArray(subBytes, 0, subBytes.length);
						mapBitmap.put(entryName, bitmap);
					}
				}
			}

			// Runs after all entries are read, so images may come before or after their XML. It
			// also visits templates loaded earlier from a path, setting an image only when the zip
			// holds one by that name.
			Iterator<CardTemplate> iterator = listTemplates.iterator();
			while (iterator.hasNext()) {
				CardTemplate cardTemplate = iterator.next();
				Bitmap bg = mapBitmap.get(cardTemplate.getBgImageName());
				Bitmap thumb = mapBitmap.get(cardTemplate.getThumbnailName());
				if (bg != null) {
					cardTemplate.setBgImage(bg);
				}
				if (thumb != null) {
					cardTemplate.setThumbnailImage(thumb);
				}
			}

		} catch (Exception e) {
			// A failing entry stops the rest of the zip; templates already added stay in the list
			// without images from this zip.
			e.printStackTrace();
		} finally {
			try {
				zipIs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Returns the shared list itself, so changes made through it affect every later draw.
	 */
	public static List<CardTemplate> getCardTemplates() {
		return listTemplates;
	}

	/**
	 * 指定宽度、高度和模板，根据VCardEntry对象生成名片图片.
	 */
	public static Bitmap drawCard(int width, int height, VCardEntry cardEntity, CardTemplate cardTemplate) {
		// Renders at the template's own size and then stretches to the requested size. A 600x360
		// template asked for 300x300 gets scales 0.5 and about 0.83, so the aspect ratio is not
		// kept.
		Bitmap cardBitmap = CardDraw.drawCard(cardEntity, cardTemplate);
		Matrix matrix = new Matrix();
		float widthScale = (float) (width / ((cardBitmap.getWidth()) + 0.0));
		float heightScale = (float) (height / ((cardBitmap.getHeight()) + 0.0));
		matrix.postScale(widthScale, heightScale);
		cardBitmap = Bitmap.createBitmap(cardBitmap, 0, 0, cardBitmap.getWidth(), cardBitmap.getHeight(), matrix, true);
		return cardBitmap;
	}

	/**
	 * 根据VCardEntry对象生成名片图片,不指定模板绘在第一个模板上.
	 */
	public static Bitmap drawCard(VCardEntry cardEntity) {
		// Throws IndexOutOfBoundsException when no template has been loaded.
		return CardDraw.drawCard(cardEntity, getCardTemplates().get(0));
	}

	/**
	 * 根据VCardEntry对象在指定模板上生成名片图片.
	 */
	public static Bitmap drawCard(VCardEntry cardEntity, CardTemplate cardTemplate) {
		// The output size comes from the template, and a background of another size is stretched
		// to fit it.
		Bitmap bmpRet = Bitmap.createBitmap(cardTemplate.getWidth(), cardTemplate.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap bitmap = cardTemplate.getBgImage();
		if (bitmap != null) {
			if (bitmap.getWidth() != cardTemplate.getWidth() || bitmap.getHeight() != cardTemplate.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.postScale(cardTemplate.getWidth() / (float) bitmap.getWidth(), cardTemplate.getHeight()/ (float) bitmap.getHeight());
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
			}
		}
		Canvas canvas = new Canvas(bmpRet);
		// One Paint is reused for all regions; each region resets its typeface, color, size and
		// alignment before drawing.
		Paint mPaint = new Paint();
		mPaint.setColor(Color.BLACK); 
		mPaint.setStrokeWidth(4);
		mPaint.setTextSize(24);
		mPaint.setAntiAlias(true);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, mPaint);
		}
		else {
			//如果没有背景图，则为后面十六进制颜色值
			canvas.drawColor(0xffeeeeee);
		}
		Map<String,Point> drawedPoint = new HashMap<String,Point>();
		VCardEntryHelper helper = VCardEntryHelper.getInstance(cardEntity);
		
		StringBuilder sbMore = new StringBuilder();
		TextDrawUtil td = new TextDrawUtil(canvas); 
		
		for (Region2 region : cardTemplate.getRegions()) {

			int regionWidth, regionHeight, linespace, fontSize;
			String fontType;
			regionWidth = region.getWidth();
			regionHeight = region.getHeight();
			linespace = region.getLinespace();
			fontSize = region.getFont_size();
			fontType = region.getFont_style();
			
			// Style names match case-insensitively; null or any unrecognised style gives a normal
			// face.
			if ("normal".equalsIgnoreCase(fontType)) {
				mPaint.setTypeface(Typeface.create(region.getFont(),Typeface.NORMAL));
			} else if ("bold".equalsIgnoreCase(fontType)) { 
				mPaint.setTypeface(Typeface.create(region.getFont(),Typeface.BOLD));
			} else if ("italic".equalsIgnoreCase(fontType)) {  
				mPaint.setTypeface(Typeface.create(region.getFont(),Typeface.ITALIC));
			} else if ("bold_italic".equalsIgnoreCase(fontType)) {  
				mPaint.setTypeface(Typeface.create(region.getFont(),Typeface.BOLD_ITALIC));
			}  else {
				mPaint.setTypeface(Typeface.create(region.getFont(),Typeface.NORMAL));
			}
			// Color.parseColor throws IllegalArgumentException for an unknown color string, and
			// the region color must not be null.
			mPaint.setColor(Color.parseColor(region.getColor().trim()));
			mPaint.setTextSize(fontSize);
			Paint.FontMetrics fm = mPaint.getFontMetrics();
			// Distance from the font's top to its descent, rounded up; for example, top -22.3 and
			// descent 5.9 give 29.
			int descDiff = (int)Math.ceil(fm.descent - fm.top);

			String absolut_height_region;
			int ahr = 0;
			int xforLayout = region.getX();
			int yforLayout = region.getY();
			absolut_height_region = region.getAbsolute_height_region();
			// A region tied to another one is placed below where that one ended: with a recorded y
			// of 120, ahr 10 and descDiff 29, y becomes 159. If the referenced region has no point
			// yet, for example because it comes later in the template, its configured y is used
			// instead.
			if (absolut_height_region != null) {
				ahr = region.getAbsolut_height();
				Point point = drawedPoint.get(absolut_height_region);
				if (point == null) {
					yforLayout = cardTemplate.getRegionById(absolut_height_region)
					.getY();
				} else {
					yforLayout = point.y + ahr + descDiff;
				}
			}

			int itemAlign = region.getAlignment();
			// Paint anchors text at x according to its alignment. With x 40 and width 200,
			// centered text is drawn from 140 and right-aligned text from 240.
			switch (itemAlign) {
			case 0:
				mPaint.setTextAlign(Paint.Align.LEFT);
				break;
			case 1:
				mPaint.setTextAlign(Paint.Align.CENTER);
				xforLayout += regionWidth / 2;
				break;
			case 2:
				mPaint.setTextAlign(Paint.Align.RIGHT);
				xforLayout += regionWidth;
				break;
			// Any other value aligns left, as 0 does.
			default:
				mPaint.setTextAlign(Paint.Align.LEFT);
			}


			String separator = region.getSeparator();
			List<Item> listItems = region.getItems();
			int itemCount = listItems.size();
			// Keyed by item type, so two items of the same type share one value. Blank values are
			// stored as null so the second pass skips them.
			Map<String,String> initialMapData = new HashMap<String,String>();
			for (int j = 0; j < itemCount; j++) {
				Item item = listItems.get(j);

				String itemType = item.getType();
				String prefix = item.getPrefix();
				
			
				String value = helper.getBasicValueByItemType(itemType);
				
				// Trimmed before the check, so a whitespace-only value counts as empty and its
				// prefix is not shown.
				if (TextUtils.isEmpty(value == null ? value : value.trim())) {
					initialMapData.put(itemType, null);
				}
				else{
					if (TextUtils.isEmpty(prefix)) {
						initialMapData.put(itemType, value);
					}
					else {
						value = prefix + value;  //加上prefix
						initialMapData.put(itemType, value);
					}
				
				}

			}
	
			// The separator goes only between non-empty values: values A and B with separator " |
			// " give "A | B", and with A blank the result is just "B".
			boolean showSeparator = false;
			for (int j = 0; j < itemCount; j++) {
				Item item = listItems.get(j);

				String itemType = item.getType();
				
				String value = initialMapData.get(itemType);
				if (TextUtils.isEmpty(value)) {
					continue;
				}
				// Collapses each whitespace run, newlines included, to a single space.
				value = value.replaceAll("(\\s+)", " ");
				if (value.trim().length() < 1) {
					value = "";
				}
				if (!TextUtils.isEmpty(value)) {
					if ( (j > 0) && showSeparator) {
						sbMore.append(separator);
					}
					sbMore.append(value);
					showSeparator = true;
				}
			}
			// sbMore is reused across regions, so it must be emptied after each drawn region.
			String contentToShow = sbMore.toString().trim();

			if (!TextUtils.isEmpty(contentToShow)) {
				td.initText(contentToShow, xforLayout, yforLayout, descDiff, linespace, itemAlign, regionWidth, regionHeight, mPaint);
				// The two values drawText returns are stored as this region's point; dependent
				// regions add their offset to its y.
				int[] ret = td.drawText();
				drawedPoint.put(region.getId(), new Point(ret[0],ret[1]));
				
				sbMore.delete(0, sbMore.length());
			} else {
				// An empty region takes the point of the nearest drawn region up its chain of
				// references, so a region tied to it lands as though the empty one were absent.
				String aah = region.getAbsolute_height_region();
				while (aah != null ) {
					if (drawedPoint.containsKey(aah)) {
						drawedPoint.put(region.getId(), drawedPoint.get(aah));
						break;
					}
					aah = cardTemplate.getRegionById(aah).getAbsolute_height_region();
				}
				// Reached when no region in the chain has been drawn; a dependent then adds its
				// ahr and descDiff to this y.
				if (!drawedPoint.containsKey(region.getId())) {
					//在绘制之前补上基线的偏移
					drawedPoint.put(region.getId(), new Point(region.getX(), region.getY() - descDiff - 17));
				}
			}
			
		}
		return bmpRet;
	}

	/**
	 * 指定宽度、高度，根据VCardEntry对象在指定id的模板上生成名片图片,不存在该模板返回null.
	 */
	public static Bitmap drawCard(int width, int height, VCardEntry cardEntity, String templateId) {
		// Scans every template, so the last match wins when ids repeat. Returns null when nothing
		// matches, and templateId must not be null.
		Bitmap ret = null;
		if (listTemplates != null && listTemplates.size() > 0) {
			for (CardTemplate temp : listTemplates) {
				if (templateId.equals(temp.getId())) {
					ret = drawCard(width, height, cardEntity, temp);
				}
			}
		}
		return ret;
	}

	/**
	 * 根据VCardEntry对象在指定id的模板上生成名片图片,不存在该模板返回null.
	 */
	public static Bitmap drawCard(VCardEntry cardEntity, String templateId) {
		// Same lookup as the sized variant, but the bitmap keeps the template's own size.
		Bitmap ret = null;
		if (listTemplates != null && listTemplates.size() > 0) {
			for (CardTemplate temp : listTemplates) {
				if (templateId.equals(temp.getId())) {
					ret = drawCard(cardEntity, temp);
				}
			}
		}
		return ret;
	}
}
