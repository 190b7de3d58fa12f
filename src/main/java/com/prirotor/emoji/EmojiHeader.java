package com.prirotor.emoji;

import android.graphics.Point;

import java.util.HashMap;

/**
 * Parsed header.xml of one package: name, thumb entry name, base eye distance and face parts.
 */
public class EmojiHeader {
	
	static class Item {
		String name;
		String image;
		Point offset;
	}
	
	// base distance of left eye and right eye
	public int base;
	
	//name of this emoji package
	public String name;
	
	public String thumb;
	
	// image name as key 
	public HashMap<String, Item> mFaceParts = new HashMap<String, Item>();
	
	EmojiHeader() {

	}
	
	void addItem(String name, String image, int x, int y) {
		Item item = new Item();
		item.name = name;
		item.image = image;
		item.offset = new Point(x, y);
		// Keyed by image entry name, so two parts naming the same image keep only the last.
		mFaceParts.put(image, item);
	}
	
	public Item get(String item) {
		return mFaceParts.get(item);
	}

}
