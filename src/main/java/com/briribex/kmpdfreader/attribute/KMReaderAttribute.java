/*
 * Reader-wide settings: owns an annotation attribute set that is loaded and stored together with
 * this object, plus a bookmark bitmap and two fill paints for search hits that are prepared on
 * load. The constructor creates a KMAttributeDataFether from the context and shares it with the
 * annotation attributes; setAttributeDataFether swaps the store for both at once.
 */
package com.briribex.kmpdfreader.attribute;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;

import com.briribex.kmpdfreader.R;

public class KMReaderAttribute implements IAttributeCallback {

	private String moduleName = "KMReaderAttr";
	private IAttributeDataFether attributeDataFether;
	public Bitmap bookmarkImage;
	public Rect bookmarkImageRect;
	public Paint searchtextNormalPaint = new Paint();
	public Paint searchtextfocusedPaint = new Paint();
	public final Object commonResInitLock = new Object();
	private KMAnnotAttribute annotAttribute;
	private Context context;
	private int normalKeyWordColor = 0x77ffff00;
	private int focusedKeyWordColor = 0x77ff0000;
	
	public KMReaderAttribute(Context context) {
		this.context = context;
		this.attributeDataFether = new KMAttributeDataFether(context);
		annotAttribute = new KMAnnotAttribute(context);
		annotAttribute.setAttributeDataFether(attributeDataFether);
	}
	
	public void setAttributeDataFether(IAttributeDataFether attributeDataFether) {
		this.attributeDataFether = attributeDataFether;
		this.annotAttribute.setAttributeDataFether(attributeDataFether);
	}
	
	public KMAnnotAttribute getAnnotAttribute() {
		return annotAttribute;
	}

	@Override
	public void onload() {
		// Annotation settings load first; everything after this is built from resources and fixed
		// fields rather than the store.
		annotAttribute.onload();
		
		// The bitmap is decoded only when absent or recycled, under a lock exposed as a public
		// field, so repeated loads reuse it; the rect is set only if decoding produced a usable
		// bitmap.
		synchronized (commonResInitLock) {
			if(bookmarkImage == null || bookmarkImage.isRecycled()) {
				bookmarkImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.view_pic_bookmark);
				if(bookmarkImage!=null && !bookmarkImage.isRecycled()){
					bookmarkImageRect = new Rect(0, 0, bookmarkImage.getWidth(), bookmarkImage.getHeight());
				}
			}			
		}
		// Paint colors come from fixed fields and are reapplied on each load, which is why onstore
		// only delegates.
		searchtextNormalPaint.setAntiAlias(true);
		searchtextNormalPaint.setStyle(Paint.Style.FILL);
		searchtextNormalPaint.setColor(normalKeyWordColor);
		searchtextfocusedPaint.setAntiAlias(true);
		searchtextfocusedPaint.setStyle(Paint.Style.FILL);
		searchtextfocusedPaint.setColor(focusedKeyWordColor);
	}

	@Override
	public void onstore() {
		annotAttribute.onstore();
	}
}
