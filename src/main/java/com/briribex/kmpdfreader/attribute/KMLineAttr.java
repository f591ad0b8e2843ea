/*
 * Holds the settings for drawing line annotations and saves or restores them through an
 * IAttributeDataFether under "line_" keys in the given module; setAttributeDataFether must be
 * called before onload or onstore. Width lives both in a plain field and in the border style: the
 * getter prefers the style, the setter writes both, and setBorderStyle copies the style's width
 * into the field.
 */
package com.briribex.kmpdfreader.attribute;

import android.text.TextUtils;

import com.briribex.kmpdfkit.annotation.KMBorderStyle;
import com.briribex.kmpdfkit.annotation.KMBorderStyle.Style;
import com.briribex.kmpdfkit.annotation.KMPDFLineAnnotation.LineType;

public class KMLineAttr implements IAttributeCallback {

	private String moduleName;
	private IAttributeDataFether attributeDataFether;
	
	private int lineColor = 0xdd2c00;
	private int lineAlpha = 0xff;
	private int fillColor = 0xffffff;
	private int fillAlpha = 0x00;
	private float borderWidth = 10f;
	private LineType headType;
	private LineType tailType;
	private KMBorderStyle borderStyle;
	
	KMLineAttr(String moduleName) {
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

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public int getFillAlpha() {
		return fillAlpha;
	}

	public void setFillAlpha(int fillAlpha) {
		this.fillAlpha = fillAlpha;
	}

	/**
	 * After onload this always reads the style, so the result comes from "line_bs_borderWidth"
	 * rather than "line_borderWidth".
	 */
	public float getBorderWidth() {
		if (borderStyle != null ) {
			return borderStyle.getBorderWidth();
		}
		return borderWidth;
	}

	public void setBorderWidth(float borderWidth) {
		if (borderStyle != null ) {
			borderStyle.setBorderWidth(borderWidth);
		}
		this.borderWidth = borderWidth;
	}

	public LineType getHeadType() {
		return headType;
	}

	public LineType getTailType() {
		return tailType;
	}
	
	public void setLineType(LineType headType, LineType tailType) {
		this.headType = headType;
		this.tailType = tailType;
	}
	
	public KMBorderStyle getBorderStyle() {
		return borderStyle;
	}
	
	public void setBorderStyle(KMBorderStyle borderStyle) {
		this.borderStyle = borderStyle;
		if(borderStyle != null)
			this.borderWidth = borderStyle.getBorderWidth();
	}

	@Override
	public void onload() {
		
		// Each fallback equals the field's initial value, so keys never stored yield the
		// construction defaults.
		lineColor = attributeDataFether.getIntValue(moduleName, "line_linecolor", 0xdd2c00);
		lineAlpha = attributeDataFether.getIntValue(moduleName, "line_linealpha", 0xff);
		fillColor = attributeDataFether.getIntValue(moduleName, "line_fillcolor", 0xffffff);
		fillAlpha = attributeDataFether.getIntValue(moduleName, "line_fillalpha", 0x00);
		borderWidth = attributeDataFether.getFloatValue(moduleName, "line_borderWidth", 10f);
		// End types are stored as LineType ids and mapped back with LineType.valueOf, falling back
		// to the id of LINETYPE_NONE.
		headType = LineType.valueOf(attributeDataFether.getIntValue(moduleName, "line_headlinetype", LineType.LINETYPE_NONE.id));
		tailType = LineType.valueOf(attributeDataFether.getIntValue(moduleName, "line_taillinetype", LineType.LINETYPE_NONE.id));
		
		int style_id = attributeDataFether.getIntValue(moduleName, "line_bs_id", 0);
		float line_bs_borderWidth = attributeDataFether.getFloatValue(moduleName, "line_bs_borderWidth", 10f);
		// A fresh style replaces any earlier one on every load, discarding one passed to
		// setBorderStyle and leaving borderStyle non-null.
		borderStyle = new KMBorderStyle();
		borderStyle.setStyle(Style.valueOf(style_id));
		borderStyle.setBorderWidth(line_bs_borderWidth);
		// The dash pattern is comma-separated: the fallback "8,8" splits into two pieces and
		// parses to {8.0f, 8.0f}. If any piece is not a number, the exception is caught before
		// setDashArr runs, so no stored pattern is applied; an empty string skips parsing the same
		// way.
		String dashstr = attributeDataFether.getString(moduleName, "line_bs_dash", "8,8");
		try {
			if( !TextUtils.isEmpty(dashstr) ) {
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
		attributeDataFether.setIntValue(moduleName, "line_linecolor", lineColor);
		attributeDataFether.setIntValue(moduleName, "line_linealpha", lineAlpha);
		attributeDataFether.setIntValue(moduleName, "line_fillcolor", fillColor);
		attributeDataFether.setIntValue(moduleName, "line_fillalpha", fillAlpha);
		attributeDataFether.setFloatValue(moduleName, "line_borderWidth", borderWidth);
		attributeDataFether.setIntValue(moduleName, "line_headlinetype", headType.id);
		attributeDataFether.setIntValue(moduleName, "line_taillinetype", tailType.id);
		// Null only after setBorderStyle(null); the "line_bs_" keys then keep whatever was stored
		// before.
		if (borderStyle != null) {
			attributeDataFether.setIntValue(moduleName, "line_bs_id", borderStyle.getStyle().id);
			attributeDataFether.setFloatValue(moduleName, "line_bs_borderWidth", borderStyle.getBorderWidth());
			float[] dashArr = borderStyle.getDashArr();
			StringBuilder builder = new StringBuilder();
			// Floats are appended as text such as "8.0", so {8.0f, 8.0f} is stored as "8.0,8.0",
			// which onload parses back to the same array.
			for (int i = 0, count = dashArr.length; i < count; i ++) {
				if (i != 0) {
					builder.append(",");
				}
				builder.append(dashArr[i]);
			}
			attributeDataFether.setString(moduleName, "line_bs_dash", builder.toString());
		}
	}
}
