/*
 * Abstract source of an emoji package's zip bytes, read through stream().
 */
package com.prirotor.emoji;

import java.io.InputStream;

public abstract class EmojiLoader {
	
	public abstract InputStream stream();

}
