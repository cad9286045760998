/*
 * Renders a contact card into a bitmap by laying out text regions from a card template over the
 * template's background image. Templates are held in one shared static list, filled by init from a
 * folder tree of XML files and images, from a zip stream, or from both; every drawCard overload
 * draws from that list or from a template passed in. While drawing, each region's last baseline is
 * recorded by id so that later regions can be placed below an earlier one. init must load at least
 * one template before the overloads that take no template or take a template id can return a
 * bitmap.
 */
package app.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.pelrofen.encryptfile.FileCryptUtil;
import com.pelrofen.vcard.VCardEntry;

import app.card2.CardTemplate;
import app.card2.Item;
import app.card2.Region2;
import app.card2.TemplateParser;

import com.pelrofen.drawcard.cardentry.VCardEntryHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class CardRenderer {
	
	/**
	 * Draws at the template's own size, then stretches the result to the requested size, each axis
	 * scaled on its own; for example, a 1000x600 template drawn at 500x300 gets the factors 0.5
	 * and 0.5, while 500x600 would distort it to 0.5 and 1.0.
	 */
	public static Bitmap drawCard(int width, int height, VCardEntry card, CardTemplate template) {
		Bitmap orgBitmap = drawCard(card, template);
		Matrix matrix = new Matrix();
		matrix.postScale((float)(width / (orgBitmap.getWidth() + 0.0)),
			(float)(height / (orgBitmap.getHeight() + 0.0)));	
		return Bitmap.createBitmap(orgBitmap, 
			0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, true);
	}
	
	/**
	 * Uses the first loaded template, so init must have loaded at least one template or get(0)
	 * throws.
	 */
	public static Bitmap drawCard(VCardEntry card) {
		return drawCard(card, cardTemplates.get(0));
	}	
	
	/**
	 * The canvas is always the template's size. Regions are drawn in list order and share one
	 * Paint whose typeface, color, size and alignment each region sets again. Region positions are
	 * stored in regionsMap by id, and later regions read them.
	 */
	public static Bitmap drawCard(VCardEntry card, CardTemplate cardTemplate) {
		// 画布bitmap
		Bitmap bitmap = Bitmap.createBitmap(cardTemplate.getWidth(), 
				cardTemplate.getHeight(), Bitmap.Config.ARGB_8888);
		// 背景bitmap
		Bitmap bgBitmap = cardTemplate.getBgImage();
		if (bgBitmap != null) {
			// A background whose size differs from the template is stretched to match, so it
			// covers the canvas exactly from the origin.
			if (bgBitmap.getWidth() != cardTemplate.getWidth() 
					|| bgBitmap.getHeight() != cardTemplate.getHeight()) {
				Matrix matrix = new Matrix();
				matrix.postScale((float) cardTemplate.getWidth() / bgBitmap.getWidth(), 
					 (float) cardTemplate.getHeight() / bgBitmap.getHeight());
				bgBitmap = Bitmap.createBitmap(bgBitmap, 0, 0, bgBitmap.getWidth(), 
						bgBitmap.getHeight(), matrix, true);
			}
		}
		Canvas canvas = new Canvas(bitmap);
		// 画笔
		Paint paint = new Paint();
		paint.setColor(0xff000000);
		paint.setStrokeWidth(4);
		paint.setTextSize(24.0f);
		paint.setAntiAlias(true); 
		// The background goes down first so the region text is drawn on top; with no background
		// image the card is filled light gray instead.
		if (bgBitmap != null) {
			canvas.drawBitmap(bgBitmap, 0, 0, paint);
		} else {
			canvas.drawColor(0xffeeeeee);
		}
		// 设置region坐标
		Map<String, Point> regionsMap = new HashMap<String, Point>();
		VCardEntryHelper vcardReader = VCardEntryHelper.getInstance(card);
		// 用于存储值前面拼接分隔符的字符串
		StringBuilder buff = new StringBuilder();
		// 文本内容绘制工具类
		TextDrawer drawer = new TextDrawer(canvas);
		
	    for (Region2 region : cardTemplate.getRegions()) {
	    	int x = 0;
	    	int y = 0;
	    	int regionWidth = region.getWidth(); // regin的宽度
			int regionHeight = region.getHeight(); // region的高度
			int lineSpace = region.getLinespace(); // 行间距
			int textSize = region.getFont_size(); // 字体大小
			String ftStyle = region.getFont_style(); // 字体的风格
			// Style names are matched without regard to case; an unknown or null style falls back
			// to NORMAL, just as "normal" does.
			if ("normal".equalsIgnoreCase(ftStyle)) {
				paint.setTypeface(Typeface.create(region.getFont(), Typeface.NORMAL));
			} else if ("bold".equalsIgnoreCase(ftStyle)) {
				paint.setTypeface(Typeface.create(region.getFont(), Typeface.BOLD));
			} else if ("italic".equalsIgnoreCase(ftStyle)) {
				paint.setTypeface(Typeface.create(region.getFont(), Typeface.ITALIC));
			} else if ("bold_italic".equalsIgnoreCase(ftStyle)) {
				paint.setTypeface(Typeface.create(region.getFont(), Typeface.BOLD_ITALIC));
			} else {
				paint.setTypeface(Typeface.create(region.getFont(), Typeface.NORMAL));
			}
			// The color is trimmed so surrounding whitespace does not make parseColor reject it.
			paint.setColor(Color.parseColor(region.getColor().trim())); // 字体颜色
			paint.setTextSize(textSize); // 字体大小
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Height from the top of the font to its descent, rounded up: with top -26.4 and
			// descent 6.2 this gives ceil(32.6) = 33.
			int textHeight = (int) Math.ceil(fm.descent - fm.top); // 获取字体高度
			
	    	String absolutHeightRegionId = region.getAbsolute_height_region(); // 获取此region的上一个region的id
	    	int height = region.getAbsolut_height(); // 此region与上一个region之间的垂直间距
	    	x = region.getX(); // 获取此region的X坐标
	    	y = region.getY(); // 获取此region的Y坐标
	    	// A region that names another region is placed below it: the gap plus this text height
	    	// is added to that region's recorded baseline. If that region has no recorded point
	    	// yet, its template y is used and the gap is ignored.
	    	if (absolutHeightRegionId != null) {
				Point point = regionsMap.get(absolutHeightRegionId);
				if (point == null) {
					y = cardTemplate.getRegionById(absolutHeightRegionId).getY();
				} else {
					y = point.y + height + textHeight;
				}
			}
			
			int alignment = region.getAlignment(); // 0:left 1:center 2:right
			// CENTER and RIGHT text is drawn around the x anchor, so x moves to the middle or to
			// the right edge of the region; TextDrawer clips around that same anchor.
			switch (alignment) {
			case 0:
				paint.setTextAlign(Paint.Align.LEFT);
				break;
			case 1:
				paint.setTextAlign(Paint.Align.CENTER);
				x = x + regionWidth / 2;
				break;
			case 2:
				paint.setTextAlign(Paint.Align.RIGHT);
				x = x + regionWidth;
				break;
			default:
				paint.setTextAlign(Paint.Align.LEFT);
				break;
			}
			
			String separator = region.getSeparator();
			List<Item> list = region.getItems();
			int size = list.size();
			
			// Values are keyed by item type, so two items of the same type both read the last
			// value stored for it.
			Map<String, String> itemMap = new HashMap<String, String>();
			for (int i = 0; i < size; ++i) {
				Item item = list.get(i);
				String type = item.getType();
				String prefix = item.getPrefix();
				String content = vcardReader.getBasicValueByItemType(type);
				// Null or whitespace-only values are stored as null, and both joining modes skip
				// them.
				if (TextUtils.isEmpty(content != null ? content.trim() : null)) {
					itemMap.put(type, null);
					continue;
				}
				if (TextUtils.isEmpty(prefix)) {
					itemMap.put(type, content);
				} else {
					itemMap.put(type, prefix + content);
				}
			}
			
			Point point = null;
			// In AUTO mode the values go into two columns, each half the region's width. Value i
			// goes to column i % 2 and row i / 2, so value 3 sits at x + regionWidth/2 + 1 and y +
			// textHeight. Rows advance by textHeight only, without lineSpace.
			if (separator.equals("AUTO")) {
				List<String> strList = new ArrayList<String>();
				for (int i = 0; i < size; ++i) {
					Item item = list.get(i);
					String type = item.getType();
					String content = itemMap.get(type);
					if (!TextUtils.isEmpty(content)) {
						strList.add(content.trim());
					}
				}
				if (strList.size() > 0) {
					for (int i = 0; i < strList.size(); i++) {
						   String str = strList.get(i);
						   drawer.initText(str,
								x + (i % 2) * (regionWidth / 2+1), 
								(y + (i / 2) * textHeight),
								textHeight, lineSpace, alignment,
								regionWidth / 2, regionHeight, paint);
						   int[] pos = drawer.drawText();
						   point = new Point(pos[0], pos[1]);
					}
					// The recorded point is the baseline of the last value drawn, so regions
					// placed below this one start under its last row.
					if (point != null) {
					   regionsMap.put(region.getId(), point);
					   continue;
					}
				} else {
					continue;
				}
			} else {
				// Every other separator joins the non-empty values into one string, which is drawn
				// as a single text block at the region's anchor.
				boolean isAppend = false;
				for (int i = 0; i < size; ++i) {
					Item item = list.get(i);
					String type = item.getType();
					String content = itemMap.get(type);
					if (!TextUtils.isEmpty(content)) {
						// Runs of whitespace, line breaks included, shrink to one space; a value
						// that is then only whitespace is dropped.
						content = content.replaceAll("(\\s+)", " ");
						if (content.trim().length() < 1) {
							content = "";
						}
						if (!TextUtils.isEmpty(content)) {
							// A separator goes in only after some value has already been added, so
							// skipped values leave no doubled or leading separators.
							if (i > 0 && isAppend) {
								buff.append(separator);
							}
							buff.append(content);
							isAppend = true;
						}
					}
				}
				String mergeStr = buff.toString().trim();
				if (!TextUtils.isEmpty(mergeStr)) {
					drawer.initText(mergeStr, x, y, textHeight, lineSpace,
							alignment, regionWidth, regionHeight, paint);
					int[] pos = drawer.drawText();
					point = new Point(pos[0], pos[1]);
					regionsMap.put(region.getId(), point);
					// buff is shared by all regions, so it must be cleared here or the next region
					// would start with this text.
					buff.delete(0, buff.length()); // 清空
					continue;
				}
			}
			
			// A region that drew nothing inherits the point of the nearest region in its chain of
			// references that has one, so regions below it close up the space.
			String absoluteHeightRegion = region.getAbsolute_height_region();
			while (absoluteHeightRegion != null) {
				if (regionsMap.containsKey(absoluteHeightRegion)) {
					point = regionsMap.get(absoluteHeightRegion);
					regionsMap.put(region.getId(), point);
					break;
				} else {
					absoluteHeightRegion = cardTemplate.getRegionById(absoluteHeightRegion)
							.getAbsolute_height_region();
				}
			}
			// With no such point, a point is made above the region's own y, so a region below it
			// lands about where this one would have been: with y 200, textHeight 33 and gap 10, it
			// gets 200 - 33 - 17 + 10 + 33 = 193.
			if (!regionsMap.containsKey(region.getId())) { 
				regionsMap.put(region.getId(), new Point(region.getX(),
						region.getY() - textHeight  - 17));
			}

	    } // for
	    
		return bitmap;
	}
	
	/**
	 * Returns null if no templates are loaded or none has this id; if several share the id, the
	 * last match wins. The same holds for the overload below.
	 */
	public static Bitmap drawCard(int width, int height, VCardEntry card, String templateId) {
		Bitmap bitmap = null;
		if (cardTemplates != null && cardTemplates.size() > 0) {
			for (CardTemplate template : cardTemplates) {
				if (templateId.equals(template.getId())) {
					bitmap = drawCard(width, height, card, template);
				}
			}
		}
		return bitmap;
	}
	
	public static Bitmap drawCard(VCardEntry card, String templateId) {
		Bitmap bitmap = null;
		if (cardTemplates != null && cardTemplates.size() > 0) {
			for (CardTemplate template : cardTemplates) {
				if (templateId.equals(template.getId())) {
					bitmap = drawCard(card, template);
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * Shared by every caller and filled only by the two loaders, which only append to it.
	 */
	private static List<CardTemplate> cardTemplates = new ArrayList<CardTemplate>();
	
	/**
	 * The whole zip is read in one pass, and every entry is buffered in memory. An entry that
	 * fails is logged and skipped, so the rest still load.
	 */
	private static void loadZipTemplates(InputStream templatePck) {
		ZipInputStream zipin = new ZipInputStream(templatePck);
		ZipEntry zipEntry = null;
		
		Map bitmaps = new HashMap<String, Bitmap>();
		try {
			while ((zipEntry = zipin.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					continue;
				}
				try {
					ByteArrayOutputStream baos = 
							new ByteArrayOutputStream();
					byte buff[] = new byte[1024];
					int len = -1;
					while ((len = zipin.read(buff)) != -1) {
						baos.write(buff, 0, len);
					}
					byte contents[] = baos.toByteArray();
					// XML entries become templates; every other file is decoded as a bitmap, keyed
					// by its full path inside the zip, which the template's image names must
					// match.
					if (entryName.endsWith(".xml")) {
						CardTemplate template = 
								TemplateParser.parse(new ByteArrayInputStream(contents));
						cardTemplates.add(template);
					} else {
						bitmaps.put(entryName, BitmapFactory.decodeByteArray(
								contents, 0, contents.length));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Images are attached after the whole zip is read, so entry order does not matter;
			// this also covers templates loaded earlier from a folder.
			for (CardTemplate template : cardTemplates) {
				Bitmap bgBitmap =  (Bitmap) bitmaps.get(template.getBgImageName());
				Bitmap thumbnailBitmap = (Bitmap) bitmaps.get(template.getThumbnailName());
				if (bgBitmap != null) {
					template.setBgImage(bgBitmap);
				}
				if (thumbnailBitmap != null) {
					template.setThumbnailImage(thumbnailBitmap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				zipin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks the folder tree depth-first. For each XML file, it loads only the background and
	 * thumbnail images that sit beside it in the same folder, matched by exact file name.
	 */
	private static void loadTemplateDirectory(String path) {
		File dir = new File(path);
		File parent = dir.getAbsoluteFile().getParentFile();
		File listFiles[] = parent != null ? parent.listFiles() : null;
		try {
			if (dir.isDirectory()) {
				for (File file : dir.listFiles()) {
					loadTemplateDirectory(file.getPath());
				}
			} else {
				if (dir.exists() && dir.getName().endsWith(".xml")) {				
					CardTemplate template = TemplateParser.parse(FileCryptUtil.getCorrectInputStream(dir));
					for (File f : listFiles) {
						if (f.getName().equals(template.getBgImageName())) {
							Bitmap bgBitmap = BitmapFactory.decodeStream(FileCryptUtil.getCorrectInputStream(f));
							template.setBgImage(bgBitmap);
						} else if (f.getName().equals(template.getThumbnailName())) {
							Bitmap thumbnailBitamp = BitmapFactory.decodeStream(FileCryptUtil.getCorrectInputStream(f));
							template.setThumbnailImage(thumbnailBitamp);
						}
					}
					cardTemplates.add(template);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<CardTemplate> getCardTemplates() {
		return cardTemplates;
	}
	
	/**
	 * Set after the first load attempt, even one that loaded nothing.
	 */
	static boolean initialized;
	/**
	 * @param path 模版目录或XML文件的路径，可为null。
	 * @param templatePck 模版Zip包的输入流，可为null。
	 * @return 已加载的模版数量
	 */
	public static synchronized int init(String path ,InputStream templatePck) {
		// Loading runs again while the list is still empty, so a failed first call can be retried;
		// once templates are loaded, later calls just return the count.
		if (!initialized || cardTemplates.size() < 1) {
			if (path != null) {
				loadTemplateDirectory(path);
			}
			if (templatePck != null) {
				loadZipTemplates(templatePck);
			}
			initialized = true;
		}
		return cardTemplates.size();
	}
}
