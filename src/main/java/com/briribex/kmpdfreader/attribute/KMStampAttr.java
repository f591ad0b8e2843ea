/*
 * Records which kind of stamp to place and its content, in memory only, with no load or store.
 * Each setter stores its value and switches stampType to the matching kind; values of other kinds
 * are not cleared, so stampType tells which getter holds the current choice.
 */
package com.briribex.kmpdfreader.attribute;

import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation.DigitalStamp;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation.StampType;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation.StandardStamp;
import com.briribex.kmpdfkit.annotation.KMPDFStampAnnotation.TextStamp;

public class KMStampAttr  {

	/**
	 * Stays UNKNOWN_STAMP until one of the setters is called.
	 */
	private StampType stampType = StampType.UNKNOWN_STAMP;
	private StandardStamp standardStamp = StandardStamp.UNKNOWN;
	private TextStamp textStamp;
	private DigitalStamp digitalStamp; 
	private String imagePath;
	private boolean isSignature;
	
	KMStampAttr() {
	}

	public StampType getStampType() {
		return stampType;
	}

	public StandardStamp getStandardStamp() {
		return standardStamp;
	}

	public void setStandardStamp(StandardStamp standardStamp) {
		this.standardStamp = standardStamp;
		this.stampType = StampType.STANDARD_STAMP;
		// Only the image setter can mark a signature, so each other setter resets the flag.
		this.isSignature = false;
	}

	public TextStamp getTextStamp() {
		return textStamp;
	}

	public void setTextStamp(TextStamp textStamp) {
		this.textStamp = textStamp;
		this.stampType = StampType.TEXT_STAMP;
		this.isSignature = false;
	}

	public DigitalStamp getDigitalStamp() {
		return digitalStamp;
	}

	public void setDigitalStamp(DigitalStamp digitalStamp) {
		this.digitalStamp = digitalStamp;
		this.stampType = StampType.DIGITAL_STAMP;
		this.isSignature = false;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * The only setter that takes the signature flag from the caller.
	 */
	public void setImagePath(String imagePath, boolean isSignature) {
		this.imagePath = imagePath;
		this.stampType = StampType.IMAGE_STAMP;
		this.isSignature = isSignature;
	}

	public boolean isSignature() {
		return isSignature;
	}
}
