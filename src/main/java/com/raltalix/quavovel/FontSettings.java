/*
 * Lazily loads three typefaces from the app's assets and keeps each in a static field, so every
 * caller after the first gets the same Typeface object. Each getter takes the application object
 * only to reach its AssetManager.
 */
package com.raltalix.quavovel;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public final class FontSettings {

	private static Typeface	mFontNormal			= null;
	private static Typeface	mFontBold			= null;
	private static Typeface	mFontAwesome		= null;

	private static AssetManager getAssets(Quavovel context){
		return context.getAssets();
	}

	/**
	 * Any failure while reading or parsing the asset is caught and turned into null. Because the
	 * getters test their field for null, a failed load is tried again on the next call.
	 */
	private static Typeface getFont(Quavovel context, String assetName){
		try{
			return Typeface.createFromAsset(getAssets(context), assetName);
		} catch (Throwable e) {
		}

		return null;
	}

	public static Typeface getFontNormal(Quavovel context){
		if (mFontNormal == null){
			mFontNormal = getFont(context, "Helvetica.ttf");
		}

		return mFontNormal;
	}

	public static Typeface getFontBold(Quavovel context){
		if (mFontBold == null){
			mFontBold = getFont(context, "HelveticaBold.ttf");
		}

		return mFontBold;
	}

	public static Typeface getFontAwesome(Quavovel context){
		if (mFontAwesome == null){
			mFontAwesome = getFont(context, "fontawesome-webfont.ttf");
		}

		return mFontAwesome;
	}

}
