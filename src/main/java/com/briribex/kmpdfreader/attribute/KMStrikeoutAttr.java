/*
 * Keeps the color and alpha for strikeout annotations and persists them under "strikeout_color"
 * and "strikeout_alpha" in the given module; setAttributeDataFether must precede onload and
 * onstore.
 */
package com.briribex.kmpdfreader.attribute;

public class KMStrikeoutAttr implements IAttributeCallback {

	private String moduleName;
	private IAttributeDataFether attributeDataFether;

	private int color = 0xff80ab;
	private int alpha = 0xff;

	KMStrikeoutAttr(String moduleName) {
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
		// Each fallback is the field's initial value, so an empty store leaves the defaults in
		// place.
		color = attributeDataFether.getIntValue(moduleName, "strikeout_color", 0xff80ab);
		alpha = attributeDataFether.getIntValue(moduleName, "strikeout_alpha", 0xff);
	}

	@Override
	public void onstore() {
		attributeDataFether.setIntValue(moduleName, "strikeout_color", color);
		attributeDataFether.setIntValue(moduleName, "strikeout_alpha", alpha);
	}
}
