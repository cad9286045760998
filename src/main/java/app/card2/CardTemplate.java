/*
 * Describes a card layout: its size, colour, background and thumbnail images, and a list of
 * positioned text regions. The SAX handler fills the scalar fields and image names, adds regions
 * one by one, and then calls sortRegions so they end up in top-to-bottom order. The Bitmap fields
 * are set separately, because parsing stores only the image names.
 */
package app.card2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;

public class CardTemplate {
	
	private String id;
	private String name;
	private String color;
	private String bgImageName;
	private Bitmap bgImage;
	private String thumbnailName;
	private Bitmap thumbnailImage;
	private int width;
	private int height;
	/**
	 * Raw list of Region2, created on the first addRegion; it stays null for a template with no
	 * regions, so getRegions can return null.
	 */
	private ArrayList regions;
	
	public void addRegion(Region2 region){
		if(regions==null){
			regions = new ArrayList();
		}
		regions.add(region);
	}

	public Bitmap getBgImage() {
		return bgImage;
	}

	public String getBgImageName() {
		return bgImageName;
	}

	public String getColor() {
		return color;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Linear search that returns the first region whose id matches ignoring case, or null when
	 * none matches or no region was added.
	 */
	public Region2 getRegionById(String id){
		if(regions==null){
			return null;
		}
		for(Region2 region:(ArrayList<Region2>) regions){
			if(region.getId().equalsIgnoreCase(id)){
				return region;
			}
		}
		
		return null;
	}

	public ArrayList<Region2> getRegions() {
		return regions;
	}

	public Bitmap getThumbnailImage() {
		return thumbnailImage;
	}

	public String getThumbnailName() {
		return thumbnailName;
	}

	public int getWidth() {
		return width;
	}

	public void setBgImage(Bitmap bgImage) {
		this.bgImage = bgImage;
	}

	public void setBgImageName(String bgImageName) {
		this.bgImageName = bgImageName;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbnailImage(Bitmap thumbnailImage) {
		this.thumbnailImage = thumbnailImage;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}

	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Sorts in place by Region2.compareTo, which orders by ascending y; Collections.sort is
	 * stable, so regions on the same y keep their insertion order.
	 */
	public void sortRegions(){
		if(regions!=null){
			Collections.sort(regions);
		}
	}
}
