/*
 * Builds a recognition result card from supplied items, without any image data. Rotation is always
 * 0, items stay null until setItems, and each item carries only a type and content, reporting null
 * bounds.
 */
package com.pelrofen.camcard.entity;

import com.pelrofen.nativelib.BCREngine;

public class ContactData extends BCREngine.ResultCard {
	BCREngine.ResultItem[] items;
	@Override
	public int getRotation() {
		return 0;
	}

	@Override
	public BCREngine.ResultItem[] getItems() {
		return items;
	}

	@Override
	public void setItems(BCREngine.ResultItem[] items) {
		this.items = items;
	}
	
	
	public static class ConatctItem extends BCREngine.ResultItem{
        int type;
        String content;
		public ConatctItem(int type , String content){
			super(type , content);
			this.type = type;
			this.content = content;
		}
		
		@Override
		public int getType() {
			return type;
		}

		@Override
		public int[] getBounds() {
			return null;
		}

		@Override
		public String getContent() {
			return content;
		}
		
	}

}
