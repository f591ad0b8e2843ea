/*
 * Keeps the color and alpha for squiggly annotations and saves or restores them under
 * "squiggly_color" and "squiggly_alpha" in the given module; the fetcher must be set before onload
 * or onstore.
 */
package com.briribex.kmpdfreader.attribute;

public class KMSquigglyAttr implements IAttributeCallback {

	private String moduleName;
	private IAttributeDataFether attributeDataFether;
	
	private int color = 0x3fc4ff;
	private int alpha = 0xff;
	
	KMSquigglyAttr(String moduleName) {
		this.moduleName = moduleName;
	}
	
	void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
		this.attributeDataFether = attributeDataFether;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
	
	@Override
	public void onload() {
		// Fallbacks equal the field initializers, so keys not yet stored give the construction
		// values.
		color = attributeDataFether.getIntValue(moduleName, "squiggly_color", 0x3fc4ff);
		alpha = attributeDataFether.getIntValue(moduleName, "squiggly_alpha", 0xff);
	}

	@Override
	public void onstore() {
		attributeDataFether.setIntValue(moduleName, "squiggly_color", color);
		attributeDataFether.setIntValue(moduleName, "squiggly_alpha", alpha);
	}
}
