/*
 * Reads emoji packages, which are zip archives holding header.xml, a thumbnail and PNG part
 * images. parse finds header.xml and turns its Package element and child part elements into an
 * EmojiHeader. parseThumb decodes the entry named by the header's thumb. fillBitmap walks every
 * PNG entry, matches it to a header item by entry name and adds it to the Emoji with a type
 * derived from the item's tag. Each method scans the stream it is given from the start and closes
 * it, so each call needs a fresh stream.
 */
package com.prirotor.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import com.prirotor.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EmojiParser {

	private static final boolean DBG_CONFIG = false;
	
	private static final String TAG = "EmojiParser";

	/** Entry name which including info about a emoji package */
	private static final String ENTRY_HEADER = "header.xml";
	
	private static final String TAG_HEADER = "Package";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_IMAGE = "image";
	private static final String ATTR_BASE = "base";
	
	private static final String ATTR_OFFSETX = "offsetX";
	private static final String ATTR_OFFSETY = "offsetY";
	
	private static final String TAG_MOUTH = "Mouth";
	private static final String TAG_EYE = "Eye";
	private static final String TAG_NOSE = "Nose";
	private static final String TAG_HEAD = "Head";
	
	/**
	 * Returns null when no header.xml entry exists or when its XML does not parse.
	 */
	public static EmojiHeader parse(InputStream inputStream) {
		InputStream headerStream = entryFromStream(inputStream, ENTRY_HEADER);
		if (headerStream == null) return null;
		
		EmojiHeader header = parseHeader(headerStream);
		try {
			// Closing the entry stream closes the zip stream and the stream passed in.
			headerStream.close();
		} catch (IOException e) {
		}
		return header;
	}
	
	/**
	 * Parse thumb from input stream
	 */
	public static Bitmap parseThumb(InputStream inputStream, EmojiHeader header) {
		// A null thumb name matches no entry, so decodeStream gets a null stream and the result is
		// null.
		InputStream thumbStream = entryFromStream(inputStream, header.thumb);
		Bitmap thumb = BitmapFactory.decodeStream(thumbStream);
		if (thumbStream != null) {
			try {
				thumbStream.close();
			} catch (IOException e) {
			}
		}
		return thumb;
	}
	
	/**
	 * set up emoji data to injected emoji instance from input stream,
	 * which containing full emoji bitmap(non cropped) 
	 */
	public static void fillBitmap(InputStream inputStream, EmojiHeader header, Emoji emoji) {
	    // Entries are matched to header items by exact, case-sensitive name through the header's
	    // map, unlike the case-insensitive lookup in entryFromStream.
	    ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(inputStream));
            
            ZipEntry ze;
            String zentryName;
            while ((ze = zis.getNextEntry()) != null) {
                zentryName = ze.getName();
                
                // filter directory
                if (ze.isDirectory()) {
                    Log.v(TAG, String.format("skip dir %s in zip", zentryName));
                    continue;
                }
                
                // The suffix test is case-sensitive, so an entry named "eye.PNG" is only logged as
                // unknown.
                if (zentryName.endsWith(".png")) {
                    // Decoding reads straight from the zip stream, which is positioned at the
                    // current entry.
                    Bitmap bitmap = BitmapFactory.decodeStream(zis);
                    if (bitmap != null) {
                        int type = 0;
                        EmojiHeader.Item item = header.get(zentryName);
                        // A PNG that no header item names is recycled right away.
                        if (item == null) {
                            bitmap.recycle();
                            continue;
                        }
                        
                        // Tag names match case-insensitively here. An unmatched name keeps type 0
                        // and is still added, and relayout never sets a center for type 0.
                        if (item.name.equalsIgnoreCase(TAG_EYE)) type = Emoji.Item.TYPE_EYE;
                        else if (item.name.equalsIgnoreCase(TAG_NOSE)) type = Emoji.Item.TYPE_NOSE;
                        else if (item.name.equalsIgnoreCase(TAG_MOUTH)) type = Emoji.Item.TYPE_MOUTH;
                        else if (item.name.equalsIgnoreCase(TAG_HEAD)) type = Emoji.Item.TYPE_HEAD;
                        else Log.w(TAG, String.format("unsupported element<%s> in emoji package", item.name));
                        
                        emoji.addItem(type, bitmap, item.offset.x, item.offset.y);
                        
                    } else {
                        Log.w(TAG, "entry is not image");
                    }
                } else {
                    Log.w(TAG, String.format("unknow entry in emoji package", zentryName));
                }
                
                // The current entry is closed before the next getNextEntry call.
                zis.closeEntry();
            }
            
        } catch (IOException e) {
            // Parts added before an IOException stay in the Emoji.
            Log.e(TAG, e.getMessage());
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
	}
	
	/**
	 * parse header info from an input stream,
	 * which compiled in xml format
	 */
	private static EmojiHeader parseHeader(InputStream inputStream) {
		EmojiHeader header = new EmojiHeader();

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, "utf-8");
			
			int type;
			// Skips everything before the first start tag; a document with no start tag gives
			// null.
			while ((type = parser.next()) != XmlPullParser.START_TAG
					&& type != XmlPullParser.END_DOCUMENT) {
				// Skip leading text needless.
				Log.d(TAG, "skip..");
			}
			
			if (type != XmlPullParser.START_TAG) {
				return null;
			}
			
			String tagName = parser.getName();
			
			// The root must be exactly "Package".
			if (!tagName.equals(TAG_HEADER)) {
				Log.e(TAG, "xml header is illegal");
				return null;
			}
			
			// package name
			String name = parser.getAttributeValue(null, ATTR_NAME);
			// thumb image
			String image = parser.getAttributeValue(null, ATTR_IMAGE);
			// base eye-distance
			String base_str = parser.getAttributeValue(null, ATTR_BASE);
			
			int base = 0;
			try {
				if (base_str != null) {
					// Integer.decode accepts decimal, "0x1E" (30), and leading-zero octal, so
					// "010" is 8; an invalid value leaves base at 0.
					base = Integer.decode(base_str);
				}
			} catch (NumberFormatException e) {
				Log.w(TAG, e.getMessage());
			}
			
			header.name = name;
			header.thumb = image;
			header.base = base;
			
			// The loop ends at Package's own end tag, whose depth equals this one, or at the end
			// of the document.
			int outerDepth = parser.getDepth();
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
					&& (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
				// next() yields only start tags, end tags, text and end of document, so only start
				// tags get past this check.
				if (type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT) {
					continue;
				}
				
				tagName = parser.getName();
				String faceName = parser.getAttributeValue(null, ATTR_IMAGE);
				String offsetX_str = parser.getAttributeValue(null, ATTR_OFFSETX);
				String offsetY_str = parser.getAttributeValue(null, ATTR_OFFSETY);
				int offsetX = 0;
				int offsetY = 0;
				try {
				    if (offsetX_str != null) {
				        offsetX = Integer.decode(offsetX_str);
				    }
				    if (offsetY_str != null) {
				        offsetY = Integer.decode(offsetY_str);
				    }
				} catch (NumberFormatException e) {
				    Log.w(TAG, e.getMessage());
				}
				
				// Items are keyed by the image attribute, so two parts naming the same image keep
				// only the last one.
				header.addItem(tagName, faceName, offsetX, offsetY);
				
				// The check here is case-sensitive. An unknown tag has already been recorded by
				// addItem, and the parser is then moved past it.
				if (!tagName.equals(TAG_EYE) && !tagName.equals(TAG_NOSE)
						&& !tagName.equals(TAG_MOUTH) && !tagName.equals(TAG_HEAD)) {
					Log.w(TAG, "Unknown element under <theme>: " + tagName);
					XmlUtils.skipCurrentTag(parser);
				}
			}
			
		} catch (XmlPullParserException e) {
			// Any parse error discards the partly filled header.
			Log.e(TAG, e.getMessage());
			header = null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			header = null;
		}
		return header;
	}
	
	/**
	 * Returns the zip stream itself, positioned at the matching entry, so reads yield only that
	 * entry's bytes and closing it closes the source. When nothing matches, the zip stream is
	 * closed and null is returned.
	 */
	private static InputStream entryFromStream(InputStream inputStream,
			String entryName) {
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(inputStream));
			
			ZipEntry ze;
			String zentryName;
			while ((ze = zis.getNextEntry()) != null) {
				zentryName = ze.getName();
				// Entry names match case-insensitively, so "HEADER.XML" is also found.
				if (zentryName.equalsIgnoreCase(entryName)) {
					return zis;
				} else {
					zis.closeEntry();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
		
		if (zis != null) {
			try {
				zis.close();
			} catch (IOException e) {
			}
		}
		return null;
	}
	
}
