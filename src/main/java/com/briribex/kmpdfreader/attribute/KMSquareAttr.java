/*
 * Holds the settings for square annotations (border color and alpha, background color and alpha,
 * width and border style) and persists them under "square_" keys in the given module through the
 * fetcher, which must be set before onload or onstore. The border width is mirrored between a
 * field and the style; whenever a style exists, the style's value is the one reported.
 */
package com.briribex.kmpdfreader.attribute;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMBorderStyle.Style;

public class KMSquareAttr implements IAttributeCallback {

	private String moduleName;
	private IAttributeDataFether attributeDataFether;
	
	private int lineColor = 0xdd2c00;
	private int lineAlpha = 0xff;
	private int bgColor = 0xdd2c00;
	private int bgAlpha = 0x00;
	private float borderWidth = 10f;
	private KMBorderStyle borderStyle;
	
	KMSquareAttr(String moduleName) {
		this.moduleName = moduleName;
	}
	
	void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
		this.attributeDataFether = attributeDataFether;
	}

	
	public int getLineColor() {
		return lineColor;
	}

	public void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	public int getLineAlpha() {
		return lineAlpha;
	}

	public void setLineAlpha(int lineAlpha) {
		this.lineAlpha = lineAlpha;
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
	}

	public int getBgAlpha() {
		return bgAlpha;
	}

	public void setBgAlpha(int bgAlpha) {
		this.bgAlpha = bgAlpha;
	}

	/**
	 * onload always creates a style, so after loading this returns "square_bs_borderWidth", not
	 * "square_borderWidth".
	 */
	public float getBorderWidth() {
		if (borderStyle != null ) {
			return borderStyle.getBorderWidth();
		}
		return borderWidth;
	}

	/**
	 * The style is updated too, since the getter reads it first.
	 */
	public void setBorderWidth(float borderWidth) {
		if (borderStyle != null ) {
			borderStyle.setBorderWidth(borderWidth);
		}
		this.borderWidth = borderWidth;
	}

	public KMBorderStyle getBorderStyle() {
		return borderStyle;
	}

	public void setBorderStyle(KMBorderStyle borderStyle) {
		this.borderStyle = borderStyle;
		if(borderStyle != null) {
			this.borderWidth = borderStyle.getBorderWidth();
		}
	}

	@Override
	public void onload() {
		// Fallbacks match the field initializers, so an empty store yields the construction
		// defaults.
		lineColor = attributeDataFether.getIntValue(moduleName, "square_linecolor", 0xdd2c00);
		lineAlpha = attributeDataFether.getIntValue(moduleName, "square_linealpha", 0xff);
		bgColor = attributeDataFether.getIntValue(moduleName, "square_bgcolor", 0xdd2c00);
		bgAlpha = attributeDataFether.getIntValue(moduleName, "square_bgalpha", 0x00);
		borderWidth = attributeDataFether.getFloatValue(moduleName, "square_borderWidth", 10f);
		
		int style_id = attributeDataFether.getIntValue(moduleName, "square_bs_id", 0);
		float square_bs_borderWidth = attributeDataFether.getFloatValue(moduleName, "square_bs_borderWidth", 10f);
		// Rebuilt on every load; a style set earlier through setBorderStyle is dropped.
		borderStyle = new KMBorderStyle();
		borderStyle.setStyle(Style.valueOf(style_id));
		borderStyle.setBorderWidth(square_bs_borderWidth);
		// "8,8", the fallback, becomes {8.0f, 8.0f}. A non-numeric piece throws before setDashArr
		// and the exception is swallowed, so the loaded pattern is not applied; an empty string is
		// skipped.
		String dashstr = attributeDataFether.getString(moduleName, "square_bs_dash", "8,8");
		try {
			if (!TextUtils.isEmpty(dashstr)) {
				String[] dashaarstr = dashstr.split(",");
				float[] dashaar = new float[dashaarstr.length];
				for(int i = 0; i < dashaar.length; i++) {
					dashaar[i] = Float.valueOf(dashaarstr[i]);
				}
				borderStyle.setDashArr(dashaar);
			}
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public void onstore() {
		attributeDataFether.setIntValue(moduleName, "square_linecolor", lineColor);
		attributeDataFether.setIntValue(moduleName, "square_linealpha", lineAlpha);
		attributeDataFether.setIntValue(moduleName, "square_bgcolor", bgColor);
		attributeDataFether.setIntValue(moduleName, "square_bgalpha", bgAlpha);
		attributeDataFether.setFloatValue(moduleName, "square_borderWidth", borderWidth);
		// Style keys are left untouched when the style was cleared with setBorderStyle(null).
		if (borderStyle != null){
			attributeDataFether.setIntValue(moduleName, "square_bs_id", borderStyle.getStyle().id);
			attributeDataFether.setFloatValue(moduleName, "square_bs_borderWidth", borderStyle.getBorderWidth());
			float[] dashArr = borderStyle.getDashArr();
			StringBuilder builder = new StringBuilder();
			// Joined with commas; {8.0f, 8.0f} is written as "8.0,8.0", which onload reads back
			// unchanged.
			for (int i = 0, count = dashArr.length; i < count; i ++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(dashArr[i]);
			}
			attributeDataFether.setString(moduleName, "square_bs_dash", builder.toString());
		}
	}
}
