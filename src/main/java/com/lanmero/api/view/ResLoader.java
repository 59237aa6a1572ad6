/*
 * Loads one Android resource of a chosen kind by id and returns it as a plain Object, so callers
 * must cast the result to the type that matches the requested ResType.
 */
package com.lanmero.api.view;

import android.content.Context;
import android.view.animation.AnimationUtils;

public class ResLoader {

	public static Object loadRes(ResType resType, Context context, int resId) {
		Object res = null;
		// A null context or an id below 1 returns null without touching Resources, so callers can
		// pass 0 to mean no resource.
		if (context == null || resId < 1)
			return res;
		// A null resType throws NullPointerException here, because Java switches on an enum cannot
		// take null.
		switch (resType) {
		case Animation:
			res = AnimationUtils.loadAnimation(context, resId);
			break;
		case Boolean:
			// Primitive results are autoboxed: Boolean yields a Boolean, Color and Integer an
			// Integer, and Dimension a Float.
			res = context.getResources().getBoolean(resId);
			break;
		case Color:
			res = context.getResources().getColor(resId);
			break;
		case ColorStateList:
			res = context.getResources().getColorStateList(resId);
			break;
		case Dimension:
			res = context.getResources().getDimension(resId);
			break;
		case DimensionPixelOffset:
			res = context.getResources().getDimensionPixelOffset(resId);
			break;
		case DimensionPixelSize:
			res = context.getResources().getDimensionPixelSize(resId);
			break;
		case Drawable:
			res = context.getResources().getDrawable(resId);
			break;
		case Integer:
			res = context.getResources().getInteger(resId);
			break;
		case IntArray:
			res = context.getResources().getIntArray(resId);
			break;
		case Movie:
			res = context.getResources().getMovie(resId);
			break;
		case String:
			res = context.getResources().getString(resId);
			break;
		case StringArray:
			res = context.getResources().getStringArray(resId);
			break;
		case Text:
			res = context.getResources().getText(resId);
			break;
		case TextArray:
			res = context.getResources().getTextArray(resId);
			break;
		case Xml:
			res = context.getResources().getXml(resId);
			break;
		// Any ResType value not listed above leaves res null.
		default:
			break;
		}

		return res;
	}

}
