/*
 * Keeps the color and alpha for underline annotations and persists them under "underline_color"
 * and "underline_alpha" in the given module; setAttributeDataFether must precede onload and
 * onstore.
 */
package com.briribex.kmpdfreader.attribute;

public class KMUnderlineAttr implements IAttributeCallback {

	private String moduleName;
	private IAttributeDataFether attributeDataFether;

	private int color = 0xe140fb;
	private int alpha = 0xff;

	KMUnderlineAttr(String moduleName) {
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
		// Each fallback is the field's initial value, so keys missing from the store leave the
		// defaults in place.
		color = attributeDataFether.getIntValue(moduleName, "underline_color", 0xe140fb);
		alpha = attributeDataFether.getIntValue(moduleName, "underline_alpha", 0xff);
	}

	@Override
	public void onstore() {
		attributeDataFether.setIntValue(moduleName, "underline_color", color);
		attributeDataFether.setIntValue(moduleName, "underline_alpha", alpha);
	}
}
