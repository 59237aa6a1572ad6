package com.lanmero.api.view;

/** The kinds of resource that {@link ResLoader#loadRes} can load. */
public enum ResType {
	Animation, Boolean, Color, ColorStateList, Dimension, DimensionPixelOffset, DimensionPixelSize,
	Drawable, Integer, IntArray, Movie, String, StringArray, Text, TextArray, Xml
}
