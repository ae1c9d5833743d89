/*
 * Supplies size and spacing values for drawing notation, keyed by a size level whose tables list 4
 * through 8, and measured average glyph widths from bundled fonts. Each static method compares its
 * float argument for exact equality against the listed levels and returns a fallback otherwise;
 * several scale by AppSettings.screenDensity. getInstance builds one shared object on first call:
 * it loads fonts from assets, then measures character widths through measureText, which takes its
 * size from regularTextSize or boldTextSize. getTypeface loads text fonts lazily and caches them
 * on that object. AppSettings.appContext and screenDensity must be set before the first
 * getInstance call.
 */
package app.midi;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import app.notation.Clef;

public final class TextMetrics {
    /**
     * Null until getInstance finishes its first call; the same object is returned afterwards.
     */
    public static TextMetrics instance;

    // Sizes up to 8 are truncated to whole pixels, larger ones are not.
    public static float regularTextSize(float f) {
        if (f == 4.0f) {
            return (int) (AppSettings.screenDensity * 30.0f);
        }
        if (f == 5.0f) {
            return (int) (AppSettings.screenDensity * 37.5f);
        }
        if (f == 6.0f) {
            return (int) (AppSettings.screenDensity * 45.0f);
        }
        if (f == 7.0f) {
            return (int) (AppSettings.screenDensity * 52.5f);
        }
        if (f == 8.0f) {
            return (int) (AppSettings.screenDensity * 60.0f);
        }
        if (f == 9.0f) {
            return AppSettings.screenDensity * 67.5f;
        }
        if (f == 10.0f) {
            return AppSettings.screenDensity * 75.0f;
        }
        if (f == 11.0f) {
            return AppSettings.screenDensity * 82.5f;
        }
        if (f == 12.0f) {
            return AppSettings.screenDensity * 90.0f;
        }
        if (f == 13.0f) {
            return AppSettings.screenDensity * 97.5f;
        }
        if (f == 14.0f) {
            return AppSettings.screenDensity * 105.0f;
        }
        if (f == 15.0f) {
            return AppSettings.screenDensity * 112.5f;
        }
        if (f == 16.0f) {
            return AppSettings.screenDensity * 120.0f;
        }
        return (int) (AppSettings.screenDensity * 30.0f);
    }

    /**
     * Fixed sizes, not scaled by density, each about three quarters of the regular base value
     * (22.5 = 0.75 × 30 at level 4). On a density-2 screen, level-4 bold text is therefore 22.5
     * against 60 for regular. Values outside 4 to 8 return 22.
     */
    public static float boldTextSize(float f) {
        if (f == 4.0f) {
            return 22.5f;
        } else if (f == 5.0f) {
            return 28.12f;
        } else if (f == 6.0f) {
            return 33.75f;
        } else if (f == 7.0f) {
            return 39.37f;
        } else if (f == 8.0f) {
            return 45.0f;
        }
        return 22.0f;
    }

    // Average glyph widths are measured over strings of 1000 repeated characters.
    public static TextMetrics getInstance() {
        // Widths are measured once, so they reflect the screen density at the first call; a later
        // change to screenDensity does not update them.
        if (TextMetrics.instance == null) {
            TextMetrics textMetrics = new TextMetrics();
            textMetrics.symbolWidthLevel4 = 0.0f;
            textMetrics.symbolWidthLevel5 = 0.0f;
            textMetrics.symbolWidthLevel6 = 0.0f;
            textMetrics.symbolWidthLevel7 = 0.0f;
            textMetrics.symbolWidthLevel8 = 0.0f;
            textMetrics.ampersandWidthLevel4 = 0.0f;
            textMetrics.ampersandWidthLevel5 = 0.0f;
            textMetrics.ampersandWidthLevel6 = 0.0f;
            textMetrics.ampersandWidthLevel7 = 0.0f;
            textMetrics.ampersandWidthLevel8 = 0.0f;
            textMetrics.cyrillicWidthLevel4 = 0.0f;
            textMetrics.cyrillicWidthLevel5 = 0.0f;
            textMetrics.cyrillicWidthLevel6 = 0.0f;
            textMetrics.cyrillicWidthLevel7 = 0.0f;
            textMetrics.cyrillicWidthLevel8 = 0.0f;
            textMetrics.cyrillicIoWidthLevel4 = 0.0f;
            textMetrics.cyrillicIoWidthLevel5 = 0.0f;
            textMetrics.cyrillicIoWidthLevel6 = 0.0f;
            textMetrics.cyrillicIoWidthLevel7 = 0.0f;
            textMetrics.cyrillicIoWidthLevel8 = 0.0f;
            textMetrics.dollarWidthLevel4 = 0.0f;
            textMetrics.dollarWidthLevel5 = 0.0f;
            textMetrics.dollarWidthLevel6 = 0.0f;
            textMetrics.dollarWidthLevel7 = 0.0f;
            textMetrics.dollarWidthLevel8 = 0.0f;
            textMetrics.symbolBoldWidthLevel4 = 0.0f;
            textMetrics.symbolBoldWidthLevel5 = 0.0f;
            textMetrics.symbolBoldWidthLevel6 = 0.0f;
            textMetrics.symbolBoldWidthLevel7 = 0.0f;
            textMetrics.symbolBoldWidthLevel8 = 0.0f;
            textMetrics.ampersandBoldWidthLevel4 = 0.0f;
            textMetrics.ampersandBoldWidthLevel5 = 0.0f;
            textMetrics.ampersandBoldWidthLevel6 = 0.0f;
            textMetrics.ampersandBoldWidthLevel7 = 0.0f;
            textMetrics.ampersandBoldWidthLevel8 = 0.0f;
            textMetrics.cyrillicBoldWidthLevel4 = 0.0f;
            textMetrics.cyrillicBoldWidthLevel5 = 0.0f;
            textMetrics.cyrillicBoldWidthLevel6 = 0.0f;
            textMetrics.cyrillicBoldWidthLevel7 = 0.0f;
            textMetrics.cyrillicBoldWidthLevel8 = 0.0f;
            textMetrics.cyrillicIoBoldWidthLevel4 = 0.0f;
            textMetrics.cyrillicIoBoldWidthLevel5 = 0.0f;
            textMetrics.cyrillicIoBoldWidthLevel6 = 0.0f;
            textMetrics.cyrillicIoBoldWidthLevel7 = 0.0f;
            textMetrics.cyrillicIoBoldWidthLevel8 = 0.0f;
            textMetrics.dollarBoldWidthLevel4 = 0.0f;
            textMetrics.dollarBoldWidthLevel5 = 0.0f;
            textMetrics.dollarBoldWidthLevel6 = 0.0f;
            textMetrics.dollarBoldWidthLevel7 = 0.0f;
            textMetrics.dollarBoldWidthLevel8 = 0.0f;
            // Fonts are loaded before any measurement because measureText draws with musiQwikFont.
            // Moving the measuring blocks above this point would measure with an unset typeface.
            textMetrics.musiQwikFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/MusiQwikPTParts.ttf");
            Typeface extraFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/MusiQwikPTPartsL.ttf");
            textMetrics.musiSyncFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/MusiSyncPTm.ttf");

            // Each block builds a run of 1000 copies of one character. It measures the run's
            // bounding box at levels 4 to 8, regular and bold, and divides by 1000 for an average
            // width per character with sub-pixel precision. A bounds width of 23456 gives 23.456.
            String charString = "";
            for (int i = 0; i < 1000; i++) {
                charString = charString + '\u03ff';
            }
            // Regular widths go through regularTextSize and so scale with density; the bold ones
            // below use boldTextSize and do not.
            textMetrics.symbolWidthLevel4 = textMetrics.measureText(charString, 4.0f, false) / 1000.0f;
            textMetrics.symbolWidthLevel5 = textMetrics.measureText(charString, 5.0f, false) / 1000.0f;
            textMetrics.symbolWidthLevel6 = textMetrics.measureText(charString, 6.0f, false) / 1000.0f;
            textMetrics.symbolWidthLevel7 = textMetrics.measureText(charString, 7.0f, false) / 1000.0f;
            textMetrics.symbolWidthLevel8 = textMetrics.measureText(charString, 8.0f, false) / 1000.0f;
            textMetrics.symbolBoldWidthLevel4 = textMetrics.measureText(charString, 4.0f, true) / 1000.0f;
            textMetrics.symbolBoldWidthLevel5 = textMetrics.measureText(charString, 5.0f, true) / 1000.0f;
            textMetrics.symbolBoldWidthLevel6 = textMetrics.measureText(charString, 6.0f, true) / 1000.0f;
            textMetrics.symbolBoldWidthLevel7 = textMetrics.measureText(charString, 7.0f, true) / 1000.0f;
            textMetrics.symbolBoldWidthLevel8 = textMetrics.measureText(charString, 8.0f, true) / 1000.0f;

            // The string is reset before each block; otherwise the next loop would append to the
            // previous 1000 characters, and dividing by 1000 would double the widths.
            charString = "";
            for (int i = 0; i < 1000; i++) {
                charString = charString + '&';
            }
            textMetrics.ampersandWidthLevel4 = textMetrics.measureText(charString, 4.0f, false) / 1000.0f;
            textMetrics.ampersandWidthLevel5 = textMetrics.measureText(charString, 5.0f, false) / 1000.0f;
            textMetrics.ampersandWidthLevel6 = textMetrics.measureText(charString, 6.0f, false) / 1000.0f;
            textMetrics.ampersandWidthLevel7 = textMetrics.measureText(charString, 7.0f, false) / 1000.0f;
            textMetrics.ampersandWidthLevel8 = textMetrics.measureText(charString, 8.0f, false) / 1000.0f;
            textMetrics.ampersandBoldWidthLevel4 = textMetrics.measureText(charString, 4.0f, true) / 1000.0f;
            textMetrics.ampersandBoldWidthLevel5 = textMetrics.measureText(charString, 5.0f, true) / 1000.0f;
            textMetrics.ampersandBoldWidthLevel6 = textMetrics.measureText(charString, 6.0f, true) / 1000.0f;
            textMetrics.ampersandBoldWidthLevel7 = textMetrics.measureText(charString, 7.0f, true) / 1000.0f;
            textMetrics.ampersandBoldWidthLevel8 = textMetrics.measureText(charString, 8.0f, true) / 1000.0f;

            // Same procedure for the next character, filling its own ten fields.
            charString = "";
            for (int i = 0; i < 1000; i++) {
                charString = charString + '\u0400';
            }
            textMetrics.cyrillicWidthLevel4 = textMetrics.measureText(charString, 4.0f, false) / 1000.0f;
            textMetrics.cyrillicWidthLevel5 = textMetrics.measureText(charString, 5.0f, false) / 1000.0f;
            textMetrics.cyrillicWidthLevel6 = textMetrics.measureText(charString, 6.0f, false) / 1000.0f;
            textMetrics.cyrillicWidthLevel7 = textMetrics.measureText(charString, 7.0f, false) / 1000.0f;
            textMetrics.cyrillicWidthLevel8 = textMetrics.measureText(charString, 8.0f, false) / 1000.0f;
            textMetrics.cyrillicBoldWidthLevel4 = textMetrics.measureText(charString, 4.0f, true) / 1000.0f;
            textMetrics.cyrillicBoldWidthLevel5 = textMetrics.measureText(charString, 5.0f, true) / 1000.0f;
            textMetrics.cyrillicBoldWidthLevel6 = textMetrics.measureText(charString, 6.0f, true) / 1000.0f;
            textMetrics.cyrillicBoldWidthLevel7 = textMetrics.measureText(charString, 7.0f, true) / 1000.0f;
            textMetrics.cyrillicBoldWidthLevel8 = textMetrics.measureText(charString, 8.0f, true) / 1000.0f;

            charString = "";
            for (int i = 0; i < 1000; i++) {
                charString = charString + '\u0401';
            }
            textMetrics.cyrillicIoWidthLevel4 = textMetrics.measureText(charString, 4.0f, false) / 1000.0f;
            textMetrics.cyrillicIoWidthLevel5 = textMetrics.measureText(charString, 5.0f, false) / 1000.0f;
            textMetrics.cyrillicIoWidthLevel6 = textMetrics.measureText(charString, 6.0f, false) / 1000.0f;
            textMetrics.cyrillicIoWidthLevel7 = textMetrics.measureText(charString, 7.0f, false) / 1000.0f;
            textMetrics.cyrillicIoWidthLevel8 = textMetrics.measureText(charString, 8.0f, false) / 1000.0f;
            textMetrics.cyrillicIoBoldWidthLevel4 = textMetrics.measureText(charString, 4.0f, true) / 1000.0f;
            textMetrics.cyrillicIoBoldWidthLevel5 = textMetrics.measureText(charString, 5.0f, true) / 1000.0f;
            textMetrics.cyrillicIoBoldWidthLevel6 = textMetrics.measureText(charString, 6.0f, true) / 1000.0f;
            textMetrics.cyrillicIoBoldWidthLevel7 = textMetrics.measureText(charString, 7.0f, true) / 1000.0f;
            textMetrics.cyrillicIoBoldWidthLevel8 = textMetrics.measureText(charString, 8.0f, true) / 1000.0f;

            charString = "";
            for (int i = 0; i < 1000; i++) {
                charString = charString + '$';
            }
            textMetrics.dollarWidthLevel4 = textMetrics.measureText(charString, 4.0f, false) / 1000.0f;
            textMetrics.dollarWidthLevel5 = textMetrics.measureText(charString, 5.0f, false) / 1000.0f;
            textMetrics.dollarWidthLevel6 = textMetrics.measureText(charString, 6.0f, false) / 1000.0f;
            textMetrics.dollarWidthLevel7 = textMetrics.measureText(charString, 7.0f, false) / 1000.0f;
            textMetrics.dollarWidthLevel8 = textMetrics.measureText(charString, 8.0f, false) / 1000.0f;
            textMetrics.dollarBoldWidthLevel4 = textMetrics.measureText(charString, 4.0f, true) / 1000.0f;
            textMetrics.dollarBoldWidthLevel5 = textMetrics.measureText(charString, 5.0f, true) / 1000.0f;
            textMetrics.dollarBoldWidthLevel6 = textMetrics.measureText(charString, 6.0f, true) / 1000.0f;
            textMetrics.dollarBoldWidthLevel7 = textMetrics.measureText(charString, 7.0f, true) / 1000.0f;
            textMetrics.dollarBoldWidthLevel8 = textMetrics.measureText(charString, 8.0f, true) / 1000.0f;
            // Assigned only after every width is measured, so later callers never receive a
            // half-filled object.
            TextMetrics.instance = textMetrics;
        }
        return TextMetrics.instance;
    }

    /**
     * Grows by 0.5 density-scaled units per level, from 9.5 at level 4 to 11.5 at level 8. Density
     * 3 at level 6 gives 31.5. Other values reuse the level-4 spacing.
     */
    public static float staffSpacing(float f) {
        if (f == 4.0f) {
            return AppSettings.screenDensity * 9.5f;
        }
        if (f == 5.0f) {
            return AppSettings.screenDensity * 10.0f;
        }
        if (f == 6.0f) {
            return AppSettings.screenDensity * 10.5f;
        }
        if (f == 7.0f) {
            return AppSettings.screenDensity * 11.0f;
        }
        if (f == 8.0f) {
            return AppSettings.screenDensity * 11.5f;
        }
        return AppSettings.screenDensity * 9.5f;
    }

    /**
     * Unscaled values stepping by 0.5 from 7.5 to 9 for levels 4 to 7, then jumping to 10 at level
     * 8; unlisted values return 7.5.
     */
    public static float stemLength(float f) {
        if (f == 4.0f) {
            return 7.5f;
        }
        if (f == 5.0f) {
            return 8.0f;
        }
        if (f == 6.0f) {
            return 8.5f;
        }
        if (f == 7.0f) {
            return 9.0f;
        }
        if (f == 8.0f) {
            return 10.0f;
        }
        return 7.5f;
    }

    /**
     * Linear in the level with no table or fallback: 1.5 density-scaled units per level. Level 6
     * at density 2 gives 18, and fractional or negative levels pass straight through.
     */
    public static float beamSpacing(float f) {
        return AppSettings.screenDensity * (f * 1.5f);
    }

    /**
     * Table for levels 4 to 8, otherwise 1.25 times the level: level 10 gives 12.5 and level 3
     * gives 3.75. The table does not follow that formula; level 8 gives 11, not 10.
     */
    public static float clefSize(float f) {
        if (f == 4.0f) {
            return 5.0f;
        }
        if (f == 5.0f) {
            return 7.0f;
        }
        if (f == 6.0f) {
            return 8.0f;
        }
        if (f == 7.0f) {
            return 9.0f;
        }
        if (f == 8.0f) {
            return 11.0f;
        }
        return f * 1.25f;
    }

    /**
     * Counts steps from a reference index that depends on the clef: 19 for F, 18 for C, 17 for any
     * other clef. The step count times f2 is added to f, and when z is false a further 0.3 × f2 is
     * added. For i = 15, Clef.F, f = 100, f2 = 10 and z false: (19 - 15) × 10 + 100 + 3 = 143.
     * Larger i gives a smaller result, and i above the reference makes the step count negative.
     */
    public static float computePianoSheetNotePosition(int i, Clef clef, float f, float f2, boolean z) {
        int noteYOffset = 17 - i;
        if (clef == Clef.C) {
            noteYOffset = 18 - i;
        } else if (clef == Clef.F) {
            noteYOffset = 19 - i;
        }
        float x = noteYOffset * f2;
        // The 0.0d and 0.3d literals make the sum double, which is then narrowed back to float.
        return (float) (x + f + (z ? 0.0d : f2 * 0.3d));
    }

    /**
     * Levels 4 to 8 rise by 0.1 density units from 1.0. Other values continue linearly from level
     * 8 at 0.05 per level: level 10 gives 1.5 × density and level 3 gives 1.35 × density.
     */
    public static float dotSize(float f) {
        if (f == 4.0f) {
            return 1.0f * AppSettings.screenDensity;
        }
        if (f == 5.0f) {
            return 1.1f * AppSettings.screenDensity;
        }
        if (f == 6.0f) {
            return 1.2f * AppSettings.screenDensity;
        }
        if (f == 7.0f) {
            return 1.3f * AppSettings.screenDensity;
        }
        if (f == 8.0f) {
            return 1.4f * AppSettings.screenDensity;
        }
        return (1.4f + ((f - 8.0f) * 0.05f)) * AppSettings.screenDensity;
    }

    /**
     * Unitless multipliers with uneven steps (0.1, 0.15, 0.125, 0.075). Unlisted levels get 1.0,
     * which is below the level-8 value of 1.05.
     */
    public static float accidentalScale(float f) {
        if (f == 4.0f) {
            return 0.6f;
        }
        if (f == 5.0f) {
            return 0.7f;
        }
        if (f == 6.0f) {
            return 0.85f;
        }
        if (f == 7.0f) {
            return 0.975f;
        }
        if (f == 8.0f) {
            return 1.05f;
        }
        return 1.0f;
    }

    /**
     * Five times the level for levels 4 to 8, not scaled by density; other values return the
     * level-4 result of 20.
     */
    public static float tieOffset(float f) {
        if (f == 4.0f) {
            return 20.0F;
        } else if (f == 5.0f) {
            return 25.0F;
        } else if (f == 6.0f) {
            return 30.0F;
        } else if (f == 7.0f) {
            return 35.0F;
        } else if (f == 8.0f) {
            return 40.0F;
        }
        return 20.0F;
    }

    /**
     * Twice the level for levels 4 to 8 (level 7 gives 14); other values return 8.
     */
    public static float restOffset(float f) {
        if (f == 4.0f) {
            return 8.0F;
        } else if (f == 5.0f) {
            return 10.0F;
        } else if (f == 6.0f) {
            return 12.0F;
        } else if (f == 7.0f) {
            return 14.0F;
        } else if (f == 8.0f) {
            return 16.0F;
        }
        return 8.0F;
    }

    /**
     * For levels 4 to 8 returns (2 × level + 2) density-scaled units; level 6 at density 2 gives
     * 28.
     */
    public static float barlineWidth(float f) {
        if (f == 4.0f) {
            return 10.0f * AppSettings.screenDensity;
        }
        if (f == 5.0f) {
            return 12.0f * AppSettings.screenDensity;
        }
        if (f == 6.0f) {
            return 14.0f * AppSettings.screenDensity;
        }
        if (f == 7.0f) {
            return 16.0f * AppSettings.screenDensity;
        }
        if (f == 8.0f) {
            return 18.0f * AppSettings.screenDensity;
        }
        return 10.0f;
    }

    /**
     * Steps by 0.5 from 7.5 at level 4 to 9.5 at level 8, not scaled by density; other values
     * return 10.
     */
    public static float stemWidth(float f) {
        if (f == 4.0f) {
            return 7.5f;
        }
        if (f == 5.0f) {
            return 8.0f;
        }
        if (f == 6.0f) {
            return 8.5f;
        }
        if (f == 7.0f) {
            return 9.0f;
        }
        if (f == 8.0f) {
            return 9.5f;
        }
        return 10f;
    }

    /**
     * Average per-character widths filled by getInstance, one field per level 4 to 8; the Bold
     * groups are measured at boldTextSize. All stay 0 until getInstance has run on this object.
     */
    public float symbolWidthLevel4;
    public float symbolWidthLevel5;
    public float symbolWidthLevel6;
    public float symbolWidthLevel7;
    public float symbolWidthLevel8;
    public float ampersandWidthLevel4;
    public float ampersandWidthLevel5;
    public float ampersandWidthLevel6;
    public float ampersandWidthLevel7;
    public float ampersandWidthLevel8;
    public float cyrillicWidthLevel4;
    public float cyrillicWidthLevel5;
    public float cyrillicWidthLevel6;
    public float cyrillicWidthLevel7;
    public float cyrillicWidthLevel8;
    public float cyrillicIoWidthLevel4;
    public float cyrillicIoWidthLevel5;
    public float cyrillicIoWidthLevel6;
    public float cyrillicIoWidthLevel7;
    public float cyrillicIoWidthLevel8;
    public float dollarWidthLevel4;
    public float dollarWidthLevel5;
    public float dollarWidthLevel6;
    public float dollarWidthLevel7;
    public float dollarWidthLevel8;
    public float symbolBoldWidthLevel4;
    public float symbolBoldWidthLevel5;
    public float symbolBoldWidthLevel6;
    public float symbolBoldWidthLevel7;
    public float symbolBoldWidthLevel8;
    public float ampersandBoldWidthLevel4;
    public float ampersandBoldWidthLevel5;
    public float ampersandBoldWidthLevel6;
    public float ampersandBoldWidthLevel7;
    public float ampersandBoldWidthLevel8;
    public float cyrillicBoldWidthLevel4;
    public float cyrillicBoldWidthLevel5;
    public float cyrillicBoldWidthLevel6;
    public float cyrillicBoldWidthLevel7;
    public float cyrillicBoldWidthLevel8;
    public float cyrillicIoBoldWidthLevel4;
    public float cyrillicIoBoldWidthLevel5;
    public float cyrillicIoBoldWidthLevel6;
    public float cyrillicIoBoldWidthLevel7;
    public float cyrillicIoBoldWidthLevel8;
    public float dollarBoldWidthLevel4;
    public float dollarBoldWidthLevel5;
    public float dollarBoldWidthLevel6;
    public float dollarBoldWidthLevel7;
    public float dollarBoldWidthLevel8;
    /**
     * The only typeface measureText uses; set by getInstance before any width is measured.
     */
    public Typeface musiQwikFont;
    public Typeface extraFont;
    public Typeface musiSyncFont;
    public Typeface sharedFont;
    public Typeface altFont;
    /**
     * Text typefaces created by getTypeface on first request and reused afterwards; each is null
     * until then.
     */
    public Typeface carlitoFont;
    public Typeface carlitoBoldFont;
    public Typeface carlitoItalicFont;
    public Typeface carlitoBoldItalicFont;

    /**
     * Returns the measured ampersand widths for levels 4 to 8. Any other value, including larger
     * levels, gets the level-8 width.
     */
    public final float getSymbolWidth(float f) {
        if (f == 4.0f) {
            return ampersandWidthLevel4;
        }
        if (f == 5.0f) {
            return ampersandWidthLevel5;
        }
        if (f == 6.0f) {
            return ampersandWidthLevel6;
        }
        if (f == 7.0f) {
            return ampersandWidthLevel7;
        }
        if (f == 8.0f) {
            return ampersandWidthLevel8;
        }
        return ampersandWidthLevel8;
    }

    /**
     * Bold counterpart reading the ampersand bold widths. Unlike getSymbolWidth, unlisted values
     * return 0 rather than the level-8 width.
     */
    public final float getBoldSymbolWidth(float f) {
        if (f == 4.0f) {
            return ampersandBoldWidthLevel4;
        } else if (f == 5.0f) {
            return ampersandBoldWidthLevel5;
        } else if (f == 6.0f) {
            return ampersandBoldWidthLevel6;
        } else if (f == 7.0f) {
            return ampersandBoldWidthLevel7;
        } else if (f == 8.0f) {
            return ampersandBoldWidthLevel8;
        } else {
            return 0.0f;
        }
    }

    /**
     * z selects the italic file and z2 the bold file; both together pick bold-italic. Each
     * typeface is created from assets on first request and kept in its field, so later calls with
     * the same flags return the same object.
     */
    public final Typeface getTypeface(boolean z, boolean z2) {
        if (z && z2) {
            if (this.carlitoBoldItalicFont == null) {
                this.carlitoBoldItalicFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-BoldItalic.ttf");
            }
            return this.carlitoBoldItalicFont;
        } else if (z) {
            if (this.carlitoItalicFont == null) {
                this.carlitoItalicFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Italic.ttf");
            }
            return this.carlitoItalicFont;
        } else if (z2) {
            if (this.carlitoBoldFont == null) {
                this.carlitoBoldFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito-Bold.ttf");
            }
            return this.carlitoBoldFont;
        } else {
            if (this.carlitoFont == null) {
                this.carlitoFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Carlito.ttf");
            }
            return this.carlitoFont;
        }
    }

    /**
     * Builds a fresh Paint on each call with musiQwikFont and a size from boldTextSize or
     * regularTextSize. It returns the width of the string's tight bounding box; because that comes
     * from an integer Rect, the result is always a whole number.
     */
    public final float measureText(String string, float textSize, boolean bIsBold) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(musiQwikFont);
        paint.setTextSize(bIsBold ? boldTextSize(textSize) : regularTextSize(textSize));
        paint.getTextBounds(string, 0, string.length(), bounds);
        int width = bounds.width();
        return width;
    }
}
