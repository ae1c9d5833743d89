/*
 * Supplies the typefaces, font sizes and glyph measurements that staff drawing needs, both on
 * screen and for PDF output. One shared instance is created on the first call to getInstance. Its
 * constructor loads three asset fonts and then measures five staff glyphs at staff sizes 4 to 8
 * for both targets, storing per-character widths that the width getters return later. The other
 * typefaces load on first request and stay cached. Most size getters are tables keyed by an exact
 * staff size from 4 to 8: screen values are scaled by ApplicationData.density, PDF values are not,
 * and every other size gets a fallback value.
 */
package com.sc.pianosight.render.helper;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.sc.pianosight.model.music.Clef;

public class MusicStaffFontFactory {
	
	/**
	 * Shared instance, created by getInstance on first use and then reused for every later call.
	 */
	static MusicStaffFontFactory INSTANCE = null;
	
	/**
	 * The first three typefaces are loaded in the constructor. The others stay null until their
	 * getter first runs, and after that the getter returns the cached object.
	 */
	Typeface staffFont, staffFontSignature, keyboardFont, textFont, textFontItalic, textFontBold, textFontBoldItalic, chordFont, dynamicFont, fingerFont;
	
	/**
	 * Per-character screen widths of five staff glyphs at staff sizes 4 to 8, measured once by
	 * calculateNoteCharWidths. Each stays 0 until the constructor has run that measurement.
	 */
	private float emptyNoteCharWidthSize4 = 0;
	private float emptyNoteCharWidthSize5 = 0;
	private float emptyNoteCharWidthSize6 = 0;
	private float emptyNoteCharWidthSize7 = 0;
	private float emptyNoteCharWidthSize8 = 0;
	private float barLineSingleWidthSize4 = 0;
	private float barLineSingleWidthSize5 = 0;
	private float barLineSingleWidthSize6 = 0;
	private float barLineSingleWidthSize7 = 0;
	private float barLineSingleWidthSize8 = 0;
	private float barLineDoubleWidthSize4 = 0;
	private float barLineDoubleWidthSize5 = 0;
	private float barLineDoubleWidthSize6 = 0;
	private float barLineDoubleWidthSize7 = 0;
	private float barLineDoubleWidthSize8 = 0;
	private float barLineFinalWidthSize4 = 0;
	private float barLineFinalWidthSize5 = 0;
	private float barLineFinalWidthSize6 = 0;
	private float barLineFinalWidthSize7 = 0;
	private float barLineFinalWidthSize8 = 0;
	private float repeatEndWidthSize4 = 0;
	private float repeatEndWidthSize5 = 0;
	private float repeatEndWidthSize6 = 0;
	private float repeatEndWidthSize7 = 0;
	private float repeatEndWidthSize8 = 0;
	/**
	 * PDF counterparts of the widths above. They are measured with the PDF text size from
	 * getFontSizeOfStaffSizePDF rather than the density-scaled screen size.
	 */
	private float emptyNoteCharWidthSize4PDF = 0;
	private float emptyNoteCharWidthSize5PDF = 0;
	private float emptyNoteCharWidthSize6PDF = 0;
	private float emptyNoteCharWidthSize7PDF = 0;
	private float emptyNoteCharWidthSize8PDF = 0;
	private float barLineSingleWidthSize4PDF = 0;
	private float barLineSingleWidthSize5PDF = 0;
	private float barLineSingleWidthSize6PDF = 0;
	private float barLineSingleWidthSize7PDF = 0;
	private float barLineSingleWidthSize8PDF = 0;
	private float barLineDoubleWidthSize4PDF = 0;
	private float barLineDoubleWidthSize5PDF = 0;
	private float barLineDoubleWidthSize6PDF = 0;
	private float barLineDoubleWidthSize7PDF = 0;
	private float barLineDoubleWidthSize8PDF = 0;
	private float barLineFinalWidthSize4PDF = 0;
	private float barLineFinalWidthSize5PDF = 0;
	private float barLineFinalWidthSize6PDF = 0;
	private float barLineFinalWidthSize7PDF = 0;
	private float barLineFinalWidthSize8PDF = 0;
	private float repeatEndWidthSize4PDF = 0;
	private float repeatEndWidthSize5PDF = 0;
	private float repeatEndWidthSize6PDF = 0;
	private float repeatEndWidthSize7PDF = 0;
	private float repeatEndWidthSize8PDF = 0;
	
	/**
	 * ApplicationData.appContext must already be set before the first getInstance call, because
	 * all three asset loads go through it. The staff font must be assigned before
	 * calculateNoteCharWidths runs, since every measurement sets that typeface on its Paint.
	 */
	private MusicStaffFontFactory() {		
		this.staffFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/MusiQwikPTParts.ttf");
		this.staffFontSignature = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/MusiQwikPTPartsL.ttf");
		this.keyboardFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/MusiSyncPTm.ttf");
		
		calculateNoteCharWidths();
	}
		
	/**
	 * Builds the instance lazily, so the font loading and glyph measuring cost is paid only once,
	 * on the first call.
	 */
	public static MusicStaffFontFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MusicStaffFontFactory();
		}
		return INSTANCE;
	}
	
	/**
	 * Measures the ink bounds of text drawn in the staff font at the text size mapped from
	 * staffSize. The result is Rect.width(), so it is a whole number of pixels. A null text throws
	 * at text.length(). A new Paint and Rect are made on every call, so calls share no state.
	 */
	public float getTextWidth(String text, float staffSize, boolean isPdf) {
		Paint myPaint = new Paint();
		Rect bounds = new Rect();
		myPaint.setTypeface(this.staffFont);
		// PDF measurement uses the unscaled PDF size table. Screen measurement uses the
		// density-scaled table. So the same glyph gives different widths for the two targets.
		float textSize = isPdf ? this.getFontSizeOfStaffSizePDF(staffSize) : this.getFontSizeOfStaffSize(staffSize);
		myPaint.setTextSize(textSize);
		myPaint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}
	
	/**
	 * Fills the width fields for five glyphs, ten staff-size and target combinations each. Each
	 * glyph is repeated 1000 times and the total width is divided by the length. Because
	 * getTextBounds returns whole pixels, this averaging recovers sub-pixel precision: a total of
	 * 7512 px gives 7.512 per character instead of a width rounded to 7 or 8.
	 */
	private void calculateNoteCharWidths() {
		// Builds the 1000-character run that is measured for the empty-note widths. The same
		// pattern repeats for each glyph below, each time resetting text to empty first.
		String text = "";
		for (int i=0; i<1000; i++) {
			text = text + "Ͽ";
		}
		
		this.emptyNoteCharWidthSize4 = this.getTextWidth(text, 4f, false)/(float)text.length();
		this.emptyNoteCharWidthSize5 = this.getTextWidth(text, 5f, false)/(float)text.length();
		this.emptyNoteCharWidthSize6 = this.getTextWidth(text, 6f, false)/(float)text.length();
		this.emptyNoteCharWidthSize7 = this.getTextWidth(text, 7f, false)/(float)text.length();
		this.emptyNoteCharWidthSize8 = this.getTextWidth(text, 8f, false)/(float)text.length();		
		this.emptyNoteCharWidthSize4PDF = this.getTextWidth(text, 4f, true)/(float)text.length();
		this.emptyNoteCharWidthSize5PDF = this.getTextWidth(text, 5f, true)/(float)text.length();
		this.emptyNoteCharWidthSize6PDF = this.getTextWidth(text, 6f, true)/(float)text.length();
		this.emptyNoteCharWidthSize7PDF = this.getTextWidth(text, 7f, true)/(float)text.length();
		this.emptyNoteCharWidthSize8PDF = this.getTextWidth(text, 8f, true)/(float)text.length();
		
		// Reset before building the next run, so that text.length() stays 1000 and the division
		// gives a per-character width.
		text = "";
		for (int i=0; i<1000; i++) {
			text = text + "&";
		}
		
		this.barLineSingleWidthSize4 = this.getTextWidth(text, 4f, false)/(float)text.length();
		this.barLineSingleWidthSize5 = this.getTextWidth(text, 5f, false)/(float)text.length();
		this.barLineSingleWidthSize6 = this.getTextWidth(text, 6f, false)/(float)text.length();
		this.barLineSingleWidthSize7 = this.getTextWidth(text, 7f, false)/(float)text.length();
		this.barLineSingleWidthSize8 = this.getTextWidth(text, 8f, false)/(float)text.length();
		this.barLineSingleWidthSize4PDF = this.getTextWidth(text, 4f, true)/(float)text.length();
		this.barLineSingleWidthSize5PDF = this.getTextWidth(text, 5f, true)/(float)text.length();
		this.barLineSingleWidthSize6PDF = this.getTextWidth(text, 6f, true)/(float)text.length();
		this.barLineSingleWidthSize7PDF = this.getTextWidth(text, 7f, true)/(float)text.length();
		this.barLineSingleWidthSize8PDF = this.getTextWidth(text, 8f, true)/(float)text.length();
		
		text = "";
		for (int i=0; i<1000; i++) {
			text = text + "Ѐ";
		}
		
		this.barLineDoubleWidthSize4 = this.getTextWidth(text, 4f, false)/(float)text.length();
		this.barLineDoubleWidthSize5 = this.getTextWidth(text, 5f, false)/(float)text.length();
		this.barLineDoubleWidthSize6 = this.getTextWidth(text, 6f, false)/(float)text.length();
		this.barLineDoubleWidthSize7 = this.getTextWidth(text, 7f, false)/(float)text.length();
		this.barLineDoubleWidthSize8 = this.getTextWidth(text, 8f, false)/(float)text.length();
		this.barLineDoubleWidthSize4PDF = this.getTextWidth(text, 4f, true)/(float)text.length();
		this.barLineDoubleWidthSize5PDF = this.getTextWidth(text, 5f, true)/(float)text.length();
		this.barLineDoubleWidthSize6PDF = this.getTextWidth(text, 6f, true)/(float)text.length();
		this.barLineDoubleWidthSize7PDF = this.getTextWidth(text, 7f, true)/(float)text.length();
		this.barLineDoubleWidthSize8PDF = this.getTextWidth(text, 8f, true)/(float)text.length();
		
		text = "";
		for (int i=0; i<1000; i++) {
			text = text + "Ё";
		}
		
		this.barLineFinalWidthSize4 = this.getTextWidth(text, 4f, false)/(float)text.length();
		this.barLineFinalWidthSize5 = this.getTextWidth(text, 5f, false)/(float)text.length();
		this.barLineFinalWidthSize6 = this.getTextWidth(text, 6f, false)/(float)text.length();
		this.barLineFinalWidthSize7 = this.getTextWidth(text, 7f, false)/(float)text.length();
		this.barLineFinalWidthSize8 = this.getTextWidth(text, 8f, false)/(float)text.length();
		this.barLineFinalWidthSize4PDF = this.getTextWidth(text, 4f, true)/(float)text.length();
		this.barLineFinalWidthSize5PDF = this.getTextWidth(text, 5f, true)/(float)text.length();
		this.barLineFinalWidthSize6PDF = this.getTextWidth(text, 6f, true)/(float)text.length();
		this.barLineFinalWidthSize7PDF = this.getTextWidth(text, 7f, true)/(float)text.length();
		this.barLineFinalWidthSize8PDF = this.getTextWidth(text, 8f, true)/(float)text.length();
		
		text = "";
		for (int i=0; i<1000; i++) {
			text = text + "$";
		}
		
		this.repeatEndWidthSize4 = this.getTextWidth(text, 4f, false)/(float)text.length();
		this.repeatEndWidthSize5 = this.getTextWidth(text, 5f, false)/(float)text.length();
		this.repeatEndWidthSize6 = this.getTextWidth(text, 6f, false)/(float)text.length();
		this.repeatEndWidthSize7 = this.getTextWidth(text, 7f, false)/(float)text.length();
		this.repeatEndWidthSize8 = this.getTextWidth(text, 8f, false)/(float)text.length();
		this.repeatEndWidthSize4PDF = this.getTextWidth(text, 4f, true)/(float)text.length();
		this.repeatEndWidthSize5PDF = this.getTextWidth(text, 5f, true)/(float)text.length();
		this.repeatEndWidthSize6PDF = this.getTextWidth(text, 6f, true)/(float)text.length();
		this.repeatEndWidthSize7PDF = this.getTextWidth(text, 7f, true)/(float)text.length();
		this.repeatEndWidthSize8PDF = this.getTextWidth(text, 8f, true)/(float)text.length();
	}
	
	/**
	 * Typeface used for staff glyphs, including all width measurements in this class.
	 */
	public Typeface getStaffFont() {
		return this.staffFont; 
	}
	
	public Typeface getStaffFontSignature() {
		return this.staffFontSignature; 
	}
	
	public Typeface getKeyboardFont() {
		return this.keyboardFont; 
	}
	
	/**
	 * Screen size is 7.5 per staff-size step times the density factor: 4 gives 30, and 8 gives 60,
	 * each times density. The comparison uses exact float equality, so a size such as 4.5 falls to
	 * the fallback value, the same as size 4.
	 */
	public float getFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return ApplicationData.density*30.0f;
		}
		else if (staffSize == 5f) {
			return ApplicationData.density*37.5f;
		}
		else if (staffSize == 6f) {
			return ApplicationData.density*45.0f;
		}
		else if (staffSize == 7f) {
			return ApplicationData.density*52.5f;
		}
		else if (staffSize == 8f) {
			return ApplicationData.density*60.0f;
		}
		else {
			return ApplicationData.density*30.0f;
		}
    }
	
	/**
	 * Tempo size is 7 per staff-size step times density, for example 5 gives 35 times density. Any
	 * other size gets the size-4 value.
	 */
	public float getTempoFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return ApplicationData.density*28.0f;
		}
		else if (staffSize == 5f) {
			return ApplicationData.density*35.0f;
		}
		else if (staffSize == 6f) {
			return ApplicationData.density*42.0f;
		}
		else if (staffSize == 7f) {
			return ApplicationData.density*49.0f;
		}
		else if (staffSize == 8f) {
			return ApplicationData.density*56.0f;
		}
		else {
			return ApplicationData.density*28.0f;
		}
    }
	
	/**
	 * Sizes 5 to 8 follow 3 per step (15, 18, 21, 24), while 4 maps to 10. The fallback of 24 is
	 * not multiplied by density, unlike the table entries.
	 */
	public float getTempoValueFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return ApplicationData.density*10.0f;
		}
		else if (staffSize == 5f) {
			return ApplicationData.density*15.0f;
		}
		else if (staffSize == 6f) {
			return ApplicationData.density*18.0f;
		}
		else if (staffSize == 7f) {
			return ApplicationData.density*21.0f;
		}
		else if (staffSize == 8f) {
			return ApplicationData.density*24.0f;
		}
		else {
			return 24.0f;
		}
    }
	
	/**
	 * Starts at 9.5 for size 4 and rises by 0.5 per step up to 11.5, all times density. Any other
	 * size gets 9.5 times density.
	 */
	public float getMarkerFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return ApplicationData.density*9.5f;
		}
		else if (staffSize == 5f) {
			return ApplicationData.density*10.0f;
		}
		else if (staffSize == 6f) {
			return ApplicationData.density*10.5f;
		}
		else if (staffSize == 7f) {
			return ApplicationData.density*11.0f;
		}
		else if (staffSize == 8f) {
			return ApplicationData.density*11.5f;
		}
		else {
			return ApplicationData.density*9.5f;
		}
    }
	
	/**
	 * The result ignores staffSize and is a fixed 12 times density.
	 */
	public float getMeasureLineNumberFontSizeOfStaffSize(float staffSize) {
		return ApplicationData.density*12.0f;
    }
	
	/**
	 * The result ignores staffSize and is a fixed 9 times density, even though it is the PDF
	 * variant.
	 */
	public float getMeasureLineNumberFontSizeOfStaffSizePDF(float staffSize) {
		return ApplicationData.density*9.0f;
    }
	
	/**
	 * Follows 2 times staff size plus 2, times density: size 6 gives 14 times density. The
	 * fallback of 10 is unscaled.
	 */
	public float getTupletFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return ApplicationData.density*10.0f;
		}
		else if (staffSize == 5f) {
			return ApplicationData.density*12.0f;
		}
		else if (staffSize == 6f) {
			return ApplicationData.density*14.0f;
		}
		else if (staffSize == 7f) {
			return ApplicationData.density*16.0f;
		}
		else if (staffSize == 8f) {
			return ApplicationData.density*18.0f;
		}
		else {
			return 10.0f;
		}
    }
	
	/**
	 * Picks a character by height in bands that are 15 times density wide, starting below 90 times
	 * density. Each threshold is truncated to int before the comparison. With density 2 and height
	 * 200, the first test fails (200 is not below 180) and the second passes (200 is below 210),
	 * so '+' is returned. Heights of 240 times density or more return '5'.
	 */
	public char getStaffBraceAscii(float height) {
        if (height < (int) (ApplicationData.density * 90))
            return '\u0330';
        else if (height < (int) (ApplicationData.density * 105))
            return '+';
        else if (height < (int) (ApplicationData.density * 120))
            return ',';
        else if (height < (int) (ApplicationData.density * 135))
            return '-';
        else if (height < (int) (ApplicationData.density * 150))
            return '.';
        else if (height < (int) (ApplicationData.density * 165))
            return '/';
        else if (height < (int) (ApplicationData.density * 180))
            return '0';
        else if (height < (int) (ApplicationData.density * 195))
            return '1';
        else if (height < (int) (ApplicationData.density * 210))
            return '2';
        else if (height < (int) (ApplicationData.density * 225))
            return '3';
        else if (height < (int) (ApplicationData.density * 240))
            return '4';
        else
            return '5';
    }
	
	/**
	 * Italic together with bold is tested first, so that combination gets its own typeface instead
	 * of falling into the italic-only branch. Each of the four variants is loaded at most once and
	 * then cached in its field.
	 */
	public Typeface getTextFont(boolean italic, boolean bold) {
		if (italic && bold) {
			if (textFontBoldItalic == null) {
				textFontBoldItalic = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-BoldItalic.ttf");
			}
			return textFontBoldItalic;
		}
		else if (italic) {
			if (textFontItalic == null) {
				textFontItalic = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-Italic.ttf");
			}
			return textFontItalic;
		}
		else if (bold) {
			if (textFontBold == null) {
				textFontBold = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito-Bold.ttf");
			}
			return textFontBold;
		}
		else {
			if (textFont == null) {
				textFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito.ttf");
			}
			return textFont;
		}
	}
	
	/**
	 * Lazily loads and caches the chord typeface, so later calls return the same object.
	 */
	public Typeface getChordFont() {
		if (chordFont == null) {
			chordFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/HelveticaNeuePT.ttf");
		}
		return chordFont;
	}
	
	/**
	 * Lazily loads and caches the dynamics typeface.
	 */
	public Typeface getDynamicFont() {
		if (dynamicFont == null) {
			dynamicFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Amaranth.ttf");
		}
		return dynamicFont;
	}
	
	/**
	 * Loads the same asset file as the plain text font but keeps it in its own field. The two
	 * getters therefore return separate Typeface objects.
	 */
	public Typeface getFingerFont() {
		if (fingerFont == null) {
			fingerFont = Typeface.createFromAsset(ApplicationData.appContext.getAssets(), "font/Carlito.ttf");
		}
		return fingerFont;
	}
	
	/**
	 * Returns the measured screen width for sizes 4 to 8. Any other size gets an estimate of 1.833
	 * times staff size times density: size 10 at density 2 gives 36.66.
	 */
	public float getEmptyNoteCharWidthOfFontSize(float staffSize) {
		if (staffSize == 4f) {
			return this.emptyNoteCharWidthSize4;
		}
		else if (staffSize == 5f) {
			return this.emptyNoteCharWidthSize5;
		}
		else if (staffSize == 6f) {
			return this.emptyNoteCharWidthSize6;
		}
		else if (staffSize == 7f) {
			return this.emptyNoteCharWidthSize7;
		}
		else if (staffSize == 8f) {
			return this.emptyNoteCharWidthSize8;
		}
		else {
			return 1.833f*staffSize*ApplicationData.density;
		}
	}
	
	/**
	 * Returns 0 for any size outside 4 to 8, so callers that add this width to a layout add no
	 * space for unmeasured sizes.
	 */
	public float getBarLineSingleWidthOfFontSize(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineSingleWidthSize4;
		}
		else if (staffSize == 5f) {
			return this.barLineSingleWidthSize5;
		}
		else if (staffSize == 6f) {
			return this.barLineSingleWidthSize6;
		}
		else if (staffSize == 7f) {
			return this.barLineSingleWidthSize7;
		}
		else if (staffSize == 8f) {
			return this.barLineSingleWidthSize8;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Same lookup as the single bar line, using the double bar measurements, with 0 for unmeasured
	 * sizes.
	 */
	public float getBarLineDoubleWidthOfFontSize(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineDoubleWidthSize4;
		}
		else if (staffSize == 5f) {
			return this.barLineDoubleWidthSize5;
		}
		else if (staffSize == 6f) {
			return this.barLineDoubleWidthSize6;
		}
		else if (staffSize == 7f) {
			return this.barLineDoubleWidthSize7;
		}
		else if (staffSize == 8f) {
			return this.barLineDoubleWidthSize8;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Final bar line lookup, with 0 for any size that was not measured.
	 */
	public float getBarLineFinalWidthOfFontSize(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineFinalWidthSize4;
		}
		else if (staffSize == 5f) {
			return this.barLineFinalWidthSize5;
		}
		else if (staffSize == 6f) {
			return this.barLineFinalWidthSize6;
		}
		else if (staffSize == 7f) {
			return this.barLineFinalWidthSize7;
		}
		else if (staffSize == 8f) {
			return this.barLineFinalWidthSize8;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Repeat-end glyph lookup, with 0 for any size that was not measured.
	 */
	public float getRepeatEndWidthOfFontSize(float staffSize) {
		if (staffSize == 4f) {
			return this.repeatEndWidthSize4;
		}
		else if (staffSize == 5f) {
			return this.repeatEndWidthSize5;
		}
		else if (staffSize == 6f) {
			return this.repeatEndWidthSize6;
		}
		else if (staffSize == 7f) {
			return this.repeatEndWidthSize7;
		}
		else if (staffSize == 8f) {
			return this.repeatEndWidthSize8;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * PDF variant of the single bar line lookup, using widths measured at the PDF text size.
	 */
	public float getBarLineSingleWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineSingleWidthSize4PDF;
		}
		else if (staffSize == 5f) {
			return this.barLineSingleWidthSize5PDF;
		}
		else if (staffSize == 6f) {
			return this.barLineSingleWidthSize6PDF;
		}
		else if (staffSize == 7f) {
			return this.barLineSingleWidthSize7PDF;
		}
		else if (staffSize == 8f) {
			return this.barLineSingleWidthSize8PDF;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * PDF double bar width, with 0 outside sizes 4 to 8.
	 */
	public float getBarLineDoubleWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineDoubleWidthSize4PDF;
		}
		else if (staffSize == 5f) {
			return this.barLineDoubleWidthSize5PDF;
		}
		else if (staffSize == 6f) {
			return this.barLineDoubleWidthSize6PDF;
		}
		else if (staffSize == 7f) {
			return this.barLineDoubleWidthSize7PDF;
		}
		else if (staffSize == 8f) {
			return this.barLineDoubleWidthSize8PDF;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * PDF final bar width, with 0 outside sizes 4 to 8.
	 */
	public float getBarLineFinalWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return this.barLineFinalWidthSize4PDF;
		}
		else if (staffSize == 5f) {
			return this.barLineFinalWidthSize5PDF;
		}
		else if (staffSize == 6f) {
			return this.barLineFinalWidthSize6PDF;
		}
		else if (staffSize == 7f) {
			return this.barLineFinalWidthSize7PDF;
		}
		else if (staffSize == 8f) {
			return this.barLineFinalWidthSize8PDF;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * PDF repeat-end width, with 0 outside sizes 4 to 8.
	 */
	public float getRepeatEndWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return this.repeatEndWidthSize4PDF;
		}
		else if (staffSize == 5f) {
			return this.repeatEndWidthSize5PDF;
		}
		else if (staffSize == 6f) {
			return this.repeatEndWidthSize6PDF;
		}
		else if (staffSize == 7f) {
			return this.repeatEndWidthSize7PDF;
		}
		else if (staffSize == 8f) {
			return this.repeatEndWidthSize8PDF;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * A formula rather than a measurement, so it covers any size: 5 at density 2 gives 25.
	 */
	public float getWholeNoteCharWidthOfFontSize(float staffSize) {
		return 2.5f*staffSize*ApplicationData.density;
	}
	
	/**
	 * 1.5 times staff size times density: size 4 at density 1 gives 6.
	 */
	public float getNormalNoteCharWidthOfFontSize(float staffSize) {
		return 1.5f*staffSize*ApplicationData.density;
	}
	
	/**
	 * Staff height is 6 times the size times density, exactly 8 times
	 * getStaffHalfLineHeightOfFontSize for the same input.
	 */
	public float getStaffHeightOfFontSize(float fontSize) {
		return 6.0f*fontSize*ApplicationData.density;
	}
	
	public float getStaffHalfLineHeightOfFontSize(float fontSize) {
		return 0.75f*fontSize*ApplicationData.density;
	}
	
	/**
	 * Unlike the screen variant, a size outside 4 to 8 returns 0 here, not an estimate.
	 */
	public float getEmptyNoteCharWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return this.emptyNoteCharWidthSize4PDF;
		}
		else if (staffSize == 5f) {
			return this.emptyNoteCharWidthSize5PDF;
		}
		else if (staffSize == 6f) {
			return this.emptyNoteCharWidthSize6PDF;
		}
		else if (staffSize == 7f) {
			return this.emptyNoteCharWidthSize7PDF;
		}
		else if (staffSize == 8f) {
			return this.emptyNoteCharWidthSize8PDF;
		}
		else {
			return 0;
		}
	}
	
	public float getNoteHeadY(int index, Clef clef, float staffTopY, float staffHalfLineHeight, boolean isUp) {
		int pianoIndex = 17 - index;
		if (clef == Clef.C) {
			pianoIndex = pianoIndex + 1;
		}
		else if (clef == Clef.F) {
			pianoIndex = pianoIndex + 2;
		}
		// The sum is computed in double because of the 0.3d literal, then cast back to float.
		return (float) (staffTopY + pianoIndex*staffHalfLineHeight + (isUp? 0.0d : 0.3d*staffHalfLineHeight));
	}
	
	/**
	 * For an upward note the top lies six half-lines above the head; otherwise the head Y itself
	 * is the top.
	 */
	public float getNoteTopY(int index, Clef clef, float staffTopY, float staffHalfLineHeight, boolean isUp) {
		float noteHeadY = getNoteHeadY(index, clef, staffTopY, staffHalfLineHeight, isUp);
		return isUp ? noteHeadY - 6*staffHalfLineHeight : noteHeadY;
	}
	
	/**
	 * isDown is inverted into the isUp argument, so a downward note's head gets the 0.3 half-line
	 * offset before six half-lines are added below it.
	 */
	public float getNoteBottomY(int index, Clef clef, float staffTopY, float staffHalfLineHeight, boolean isDown) {
		float noteHeadY = this.getNoteHeadY(index, clef, staffTopY, staffHalfLineHeight, !isDown);
		return isDown ? noteHeadY + 6*staffHalfLineHeight : noteHeadY;
	}
	
	/**
	 * Rises by 0.1 per step from 1 at size 4 to 1.4 at size 8, times density. The fallback of 1 is
	 * unscaled.
	 */
	public float getStemWidthOfFontSize(float fontSize) {
		if (fontSize == 4f) {
			return ApplicationData.density*1;
		}
		else if (fontSize == 5f) {
			return ApplicationData.density*1.1f;
		}
		else if (fontSize == 6f) {
			return ApplicationData.density*1.2f;
		}
		else if (fontSize == 7f) {
			return ApplicationData.density*1.3f;
		}
		else if (fontSize == 8f) {
			return ApplicationData.density*1.4f;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * Rises by 0.5 per step from 2.2 at size 4, times density. Any other size gets 1 times
	 * density.
	 */
	public float getBeamLineWidthOfFontSize(float fontSize) {
		if (fontSize == 4f) {
			return ApplicationData.density*2.2f;
		}
		else if (fontSize == 5f) {
			return ApplicationData.density*2.7f;
		}
		else if (fontSize == 6f) {
			return ApplicationData.density*3.2f;
		}
		else if (fontSize == 7f) {
			return ApplicationData.density*3.7f;
		}
		else if (fontSize == 8f) {
			return ApplicationData.density*4.2f;
		}
		else {
			return ApplicationData.density*1;
		}
	}
	
	/**
	 * Exactly half the size for sizes 4 to 8, with no density factor. Any other size gets 1.
	 */
	public float getBeamLineWidthPDFOfFontSize(float fontSize) {
		if (fontSize == 4f) {
			return 2.0f;
		}
		else if (fontSize == 5f) {
			return 2.5f;
		}
		else if (fontSize == 6f) {
			return 3.0f;
		}
		else if (fontSize == 7f) {
			return 3.5f;
		}
		else if (fontSize == 8f) {
			return 4.0f;
		}
		else {
			return 1.0f;
		}
	}
	
	/**
	 * The input is raised by 1 before the band tests. The bounds 67.5, 78.75, 90 and 101.25 equal
	 * getStaffHeightOfFontSizePDF for font sizes 15, 17.5, 20 and 22.5. Example: height 80 becomes
	 * 81, which is below 90, giving 36. The fourth band also returns 36, so only heights from
	 * 100.25 upward reach 40.
	 */
	public float getBraceFontSizeOfStaffHeight(float height) {
		float tmpHeight = height + 1;
		if (tmpHeight < 67.5f)  {
			return 28.0f;
		}
		else if (tmpHeight < 78.75f)  {
			return 32.0f;
		}
		else if (tmpHeight < 90.0f)  {
			return 36.0f;
		}
		else if (tmpHeight < 101.25f)  {
			return 36.0f;
		}
		else {
			return 40.0f;
		}
	}
	
	/**
	 * Fixed sizes with no density factor. Sizes 7 and 8 share 11, and unknown sizes get 9.5.
	 */
	public float getChordFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return 9.5f;
		}
		else if (staffSize == 5f) {
			return 10.0f;
		}
		else if (staffSize == 6f) {
			return 10.5f;
		}
		else if (staffSize == 7f) {
			return 11.0f;
		}
		else if (staffSize == 8f) {
			return 11.0f;
		}
		else {
			return 9.5f;
		}
	}
	
	/**
	 * Starts at 11.5 for size 4 and rises by 0.5 per step, with no density factor.
	 */
	public float getDynamicsFontSizeOfStaffSize(float staffSize) {
		if (staffSize == 4f) {
			return 11.5f;
		}
		else if (staffSize == 5f) {
			return 12.0f;
		}
		else if (staffSize == 6f) {
			return 12.5f;
		}
		else if (staffSize == 7f) {
			return 13.0f;
		}
		else if (staffSize == 8f) {
			return 13.5f;
		}
		else {
			return 11.5f;
		}
	}
	
	/**
	 * PDF dynamics size rises by 0.5 per step from 8, and unknown sizes get 8.
	 */
	public float getDynamicsFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 8.0f;
		}
		else if (staffSize == 5f) {
			return 8.5f;
		}
		else if (staffSize == 6f) {
			return 9.0f;
		}
		else if (staffSize == 7f) {
			return 9.5f;
		}
		else if (staffSize == 8f) {
			return 10.0f;
		}
		else {
			return 8.0f;
		}
	}
	
	/**
	 * Each entry is 0.75 of the unscaled screen size (30 times 0.75 is 22.5), with the 5 and 7
	 * entries cut to two decimals. The fallback is 22, not 22.5.
	 */
	public float getFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 22.5f;
		}
		else if (staffSize == 5f) {
			return 28.12f;
		}
		else if (staffSize == 6f) {
			return 33.75f;
		}
		else if (staffSize == 7f) {
			return 39.37f;
		}
		else if (staffSize == 8f) {
			return 45.0f;
		}
		else {
			return 22.0f;
		}
	}
	
	/**
	 * Same table as getFontSizeOfStaffSize without the density factor, including the fallback of
	 * 30.
	 */
	public float getFontSizeOfStaffSizeWithoutDensity(float staffSize) {
		if (staffSize == 4f) {
			return 30.0f;
		}
		else if (staffSize == 5f) {
			return 37.5f;
		}
		else if (staffSize == 6f) {
			return 45.0f;
		}
		else if (staffSize == 7f) {
			return 52.5f;
		}
		else if (staffSize == 8f) {
			return 60.0f;
		}
		else {
			return 30.0f;
		}
	}
	
	/**
	 * PDF marker size rises by 0.5 per step from 7.5, except size 8, which jumps to 10.
	 */
	public float getMarkerFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 7.5f;
		}
		else if (staffSize == 5f) {
			return 8.0f;
		}
		else if (staffSize == 6f) {
			return 8.5f;
		}
		else if (staffSize == 7f) {
			return 9.0f;
		}
		else if (staffSize == 8f) {
			return 10.0f;
		}
		else {
			return 7.5f;
		}
	}
	
	/**
	 * A hand-set table for sizes 4 to 8. Any other size gets 1.25 times staff size: size 10 gives
	 * 12.5.
	 */
	public float getNormalNoteCharWidthOfFontSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 5.0f;
		}
		else if (staffSize == 5f) {
			return 7.0f;
		}
		else if (staffSize == 6f) {
			return 8.0f;
		}
		else if (staffSize == 7f) {
			return 9.0f;
		}
		else if (staffSize == 8f) {
			return 11.0f;
		}
		else {
			return 1.25f*staffSize;
		}
	}
	
	/**
	 * Same bands and characters as getStaffBraceAscii, with fixed thresholds instead of
	 * density-scaled ones, so a height of 100 returns '+'.
	 */
	public char getStaffBraceAsciiPDF(float height) {
        if (height < 90f)
            return '\u0330';
        else if (height < 105f)
            return '+';
        else if (height < 120f)
            return ',';
        else if (height < 135f)
            return '-';
        else if (height < 150f)
            return '.';
        else if (height < 165f)
            return '/';
        else if (height < 180f)
            return '0';
        else if (height < 195f)
            return '1';
        else if (height < 210f)
            return '2';
        else if (height < 225f)
            return '3';
        else if (height < 240f)
            return '4';
        else
            return '5';
    }
	
	/**
	 * 0.5625 is 0.75 times the screen factor of 0.75, and there is no density here: font size 22.5
	 * gives about 12.66.
	 */
	public float getStaffHalfLineHeightOfFontSizePDF(float fontSize) {
		return 0.5625f*fontSize;
	}
	
	/**
	 * 4.5 times the font size, again 8 half-lines: font size 22.5 gives 101.25.
	 */
	public float getStaffHeightOfFontSizePDF(float fontSize) {
		return 4.5f*fontSize;
	}
	
	/**
	 * PDF stem widths run from 0.6 to 1.05 with uneven steps. Any other size gets 1.
	 */
	public float getStemWidthOfFontSizePDF(float fontSize) {
		if (fontSize == 4f) {
			return 0.6f;
		}
		else if (fontSize == 5f) {
			return 0.7f;
		}
		else if (fontSize == 6f) {
			return 0.85f;
		}
		else if (fontSize == 7f) {
			return 0.975f;
		}
		else if (fontSize == 8f) {
			return 1.05f;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * 5 per staff-size step, so size 6 gives 30. Unknown sizes get 20.
	 */
	public float getTempoFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 20.0f;
		}
		else if (staffSize == 5f) {
			return 25.0f;
		}
		else if (staffSize == 6f) {
			return 30.0f;
		}
		else if (staffSize == 7f) {
			return 35.0f;
		}
		else if (staffSize == 8f) {
			return 40.0f;
		}
		else {
			return 20.0f;
		}
	}
	
	/**
	 * 2 per staff-size step, so size 7 gives 14. Unknown sizes get 8.
	 */
	public float getTempoValueFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 8.0f;
		}
		else if (staffSize == 5f) {
			return 10.0f;
		}
		else if (staffSize == 6f) {
			return 12.0f;
		}
		else if (staffSize == 7f) {
			return 14.0f;
		}
		else if (staffSize == 8f) {
			return 16.0f;
		}
		else {
			return 8.0f;
		}
	}
	
	/**
	 * Rises by 0.5 per step from 7.5. Unknown sizes get 10, which is larger than any table entry.
	 */
	public float getTupletFontSizeOfStaffSizePDF(float staffSize) {
		if (staffSize == 4f) {
			return 7.5f;
		}
		else if (staffSize == 5f) {
			return 8.0f;
		}
		else if (staffSize == 6f) {
			return 8.5f;
		}
		else if (staffSize == 7f) {
			return 9.0f;
		}
		else if (staffSize == 8f) {
			return 9.5f;
		}
		else {
			return 10.0f;
		}
	}
	
	/**
	 * 2.75 times staff size, with no density factor: size 8 gives 22.
	 */
	public float getWholeNoteCharWidthOfFontSizePDF(float staffSize) {
		return 2.75f*staffSize;
	}
}
