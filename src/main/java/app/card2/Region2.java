/*
 * Holds one rectangular text area of a card template: its position and size, font and colour
 * settings, line spacing, separator and an ordered list of Item entries. Regions compare only by
 * their y coordinate, which lets CardTemplate sort them from top to bottom. Items keep their
 * arrival order, and getPrefixByType looks one up by its type.
 */
package app.card2;

import java.util.LinkedList;

public class Region2 implements Comparable{

	private String id;
	private int x;
	private int y;
	private int width;
	private int height;
	private String separator;
	private int linespace;
	private int alignment;
	private int absolutHeight;
	private String absoluteHeightRegion;
	private String color;
	private String font;
	private int fontSize;
	private String fontStyle;

	/**
	 * Raw LinkedList of Item, created on the first addItem; it is null until then, and getItems
	 * returns that null.
	 */
	private LinkedList items;

	public void addItem(String prefix, String type){
		if(items==null){
			items = new LinkedList();
		}
		Item item = new Item();
		item.setPrefix(prefix);
		item.setType(type);
		items.add(item);
	}

	/**
	 * Raw Comparable: the argument is cast and delegated, so comparing with anything but a Region2
	 * throws ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		return compareTo((Region2) another);
	}

	/**
	 * Orders by y only and returns -1, 0 or 1: regions at y 40 and y 120 compare as -1, while two
	 * regions at y 40 compare as 0 whatever their x.
	 */
	public int compareTo(Region2 region2){
		if(getY()<region2.getY()){
			return -1;
		}
		return getY()==region2.getY() ? 0 : 1;
	}
	
	public void addItem(Item item){
		if(items==null){
			items = new LinkedList();
		}
		items.add(item);
	}
	
	public int getAbsolut_height() {
		return absolutHeight;
	}

	public String getAbsolute_height_region() {
		return absoluteHeightRegion;
	}

	public int getAlignment() {
		return alignment;
	}

	public String getColor() {
		return color;
	}

	public String getFont() {
		return font;
	}

	public int getFont_size() {
		return fontSize;
	}

	public String getFont_style() {
		return fontStyle;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public LinkedList<Item>  getItems() {
		return items;
	}

	public int getLinespace() {
		return linespace;
	}

	/**
	 * Returns the prefix of the first item whose type equals the argument exactly, with case
	 * counting. It returns an empty string if that item has no prefix, and null if no item matches
	 * or there are no items. Example: an item with prefix "Tel: " and type "phone" gives "Tel: "
	 * for "phone" but null for "Phone".
	 */
	public String getPrefixByType(String type) {
		if(items!=null){
			for(Item item:(LinkedList<Item>) items){
				if(type.equals(item.getType())){
					return item.getPrefix();
				}
			}
		}
		return null;
	}
	
	public String getSeparator() {
		return separator;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setAbsolut_height(int absolut_height) {
		this.absolutHeight = absolut_height;
	}

	public void setAbsolute_height_region(String absolute_height_region) {
		this.absoluteHeightRegion = absolute_height_region;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public void setFont_size(int font_size) {
		this.fontSize = font_size;
	}

	public void setFont_style(String font_style) {
		this.fontStyle = font_style;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLinespace(int linespace) {
		this.linespace = linespace;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}
}
