/*
 * Integer property named "size" with a localized title, an allowed range of 1 to 100, and a
 * default of 10.
 */
package com.dradara.sdk.properties;

public class SizeProperty extends IntegerProperty {
	
	private static final String SIZE_KEY = "Plugin.Property.size";
	
	private static final String NAME = "size";
	private static final String TITLE_KEY7 = SIZE_KEY+".title";
	
	public SizeProperty(){
		setRange(1, 100);
	}
	
	@Override
	public Integer getDefault(){
		// 10 lies inside the 1 to 100 range set in the constructor.
		return 10;
	}
	
	@Override
	public String getName(){
		return NAME;
	}
	
	@Override
	public String getTitle(){
		return localized(TITLE_KEY7);
	}
}
