/*
 * Renders a Score as a multi-page PDF with Android's PdfDocument and writes it to the OutputStream
 * passed to the constructor. The constructor copies the score's Placement with its sizes scaled to
 * 0.75 and looks up three typefaces. writePdf then sizes the page, asks StaffLayout for the
 * systems, works out how many systems fit on the first and later pages, and draws each page in
 * turn. On each page it draws the header (first page only), then one StaffRenderer per track for
 * each system, then braces and instrument labels, then the footer. Before drawing, it stretches
 * every system but the last by moving note x positions in the layout's Column objects in place.
 * writePdf builds and closes its own PdfDocument, so document is set only while a call is running.
 */
package app.pdfexport;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import com.sc.pianosightfree.R;

import app.notation.InstrumentTables;
import app.notation.ListUtils;
import app.notation.Clef;
import app.notation.NoteChord;
import app.notation.Placement;
import app.notation.Score;
import app.notation.Staff;
import app.midi.AppSettings;
import app.midi.ScoreHelper;
import app.midi.StaffLayout;
import app.midi.TextMetrics;
import render.StaffRenderer;
import app.util.AssetHelper;
import layout.Bar;
import layout.BeamGroup;
import layout.BeamNote;
import layout.Column;
import layout.GlyphSpec;
import layout.Line;
import layout.NoteMark;
import layout.ScoreSheet;
import layout.Glyph;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Writes a score as a PDF document: title, info and composer lines, then the staff lines of
 * StaffLayout drawn by StaffRenderer, page by page with the title and page number at the foot.
 * Every field is typed Object or int and holds what writePdf needs (source is the Score, output
 * the OutputStream, style the scaled Placement; gravity and pageHeight the page size).
 */
public class SheetPdfExporter {
  /**
   * Holds the PdfDocument only while writePdf runs; the finally block closes it and sets it back
   * to null.
   */
  public Object document;
  public final Object source;
  public final boolean landscape;
  public final Object output;
  /**
   * Passed to StaffLayout when laying out lines and copied into each renderer's showFingerings.
   */
  public boolean showLabels;
  /**
   * The scaled Placement built in the constructor; layout widths, track heights and every renderer
   * use it instead of score.layout.
   */
  public Object style;
  public Object regularFont;
  public Object boldFont;
  /**
   * Final and set once in the constructor; writePdf draws the title lines and the footer title
   * with it.
   */
  public final Object titleFont;
  /**
   * Page width in points, assigned by writePdf: 612 when landscape is true and 792 otherwise. Text
   * centring and the right margin are measured from it.
   */
  public int gravity;
  /**
   * Starts as the other page dimension, then writePdf raises it when one system plus the header
   * cannot fit. The footer is placed relative to its final value.
   */
  public int pageHeight;

  /**
   * The layout metrics are scaled to 0.75 for the PDF canvas. For example, a noteSpace of 400
   * becomes 300. staffSize is copied unscaled, and staffHeight is truncated to int.
   */
  public SheetPdfExporter(Score score, boolean landscape, OutputStream output, boolean showLabels) {
    super();
    this.source = score;
    this.landscape = landscape;
    this.output = output;
    this.showLabels = showLabels;
    // The copy is a new Placement, so score.layout is never changed. Only the six fields set below
    // are filled; any other field keeps the value new Placement() gives it.
    Placement scaled = new Placement();
    this.style = scaled;
    Placement layout = score.layout;
    scaled.lyricFontSize = layout.lyricFontSize * 0.75F;
    scaled.chordFontSize = layout.chordFontSize * 0.75F;
    scaled.staffSize = layout.staffSize;
    scaled.noteSpace = layout.noteSpace * 0.75F;
    scaled.quarterNoteSpace = layout.quarterNoteSpace * 0.75F;
    scaled.staffHeight = (int) (layout.staffHeight * 0.75F);
    // The two boolean flags choose the style. writePdf uses (true, false) for the composer note
    // and (false, true) for the title and footer title.
    this.regularFont = TextMetrics.getInstance().getTypeface(false, false);
    this.boldFont = TextMetrics.getInstance().getTypeface(true, false);
    this.titleFont = TextMetrics.getInstance().getTypeface(false, true);
  }

  /**
   * Scans the tracks in order and returns true at the first instrument that uses a keyboard staff,
   * so an empty track list gives false. writePdf calls it once for each margin and adds 12 points
   * to that margin when it is true.
   */
  public boolean hasExtraRows() {
    ArrayList tracks = ((Score) this.source).tracks;
    int size = tracks.size();
    int i = 0;
    while (i < size) {
      Object track = tracks.get(i);
      i++;
      if (InstrumentTables.usesKeyboardStaff(((Staff) track).instrument)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds a fresh black Paint on every call, so typeface and size never carry over from one
   * string to the next. y is the text baseline, as in Canvas.drawText.
   */
  public static void drawText(Canvas canvas, String text, float x, float y, Typeface typeface, float textSize) {
    Paint paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setTypeface(typeface);
    paint.setTextSize(textSize);
    canvas.drawText(text, x, y, paint);
  }

  /**
   * Lays out and draws the whole score, then writes the PDF to output. It must run after the
   * constructor has set style and the fonts. It rebuilds document and may raise pageHeight, so
   * each call starts again from landscape.
   */
  public void writePdf() {
    Typeface boldTypeface = (Typeface) this.boldFont;
    Typeface titleTypeface = (Typeface) this.titleFont;
    Typeface regularTypeface = (Typeface) this.regularFont;
    Placement placement = (Placement) this.style;
    Score score = (Score) this.source;
    boolean landscape = this.landscape;
    // page size in points
    this.gravity = landscape ? 612 : 792;
    // pageHeight always takes the dimension gravity did not take, so the pair is 612 by 792 or 792
    // by 612 before any growth below.
    this.pageHeight = !landscape ? 612 : 792;
    // A new document is created on each call; the previous one was closed and dropped in the
    // finally block.
    this.document = new PdfDocument();
    int firstMargin;
    // score.showTrackNames means instrument names are drawn at x=40. The margins grow to 100 on the first
    // system and 70 on the rest, matching braceX below.
    if (score.showTrackNames) {
      firstMargin = 100;
    } else {
      firstMargin = 40;
    }

    if (this.hasExtraRows()) {
      firstMargin += 12;
    }

    int otherMargin;
    if (score.showTrackNames) {
      otherMargin = 70;
    } else {
      otherMargin = 40;
    }

    if (this.hasExtraRows()) {
      otherMargin += 12;
    }

    int pageWidth = this.gravity;
    float staffScale = placement.staffSize;
    float clefSize = TextMetrics.clefSize(placement.staffSize);
    Score layoutScore = (Score) this.source;
    float layoutHeight = placement.quarterNoteSpace;
    boolean showLabels = this.showLabels;
    // Both widths keep a 40-point right margin. For example, with gravity 792, showTrackNames and
    // a keyboard track, firstMargin is 112 and otherMargin is 82. That gives a firstWidth of 640
    // and an otherWidth of 670.
    float otherWidth = pageWidth - otherMargin - 40;
    float firstWidth = pageWidth - firstMargin - 40;
    // Each element of lines is one system: a list of Line objects. Column i of every Line is later
    // collected into track i's sheet, and measureNumber advances by the number of Line objects.
    ArrayList lines = new StaffLayout(true, layoutScore, firstWidth, otherWidth, staffScale * 2.75F, clefSize, 0, layoutHeight, null, null, showLabels).layoutLines();
    int trackCount = score.tracks.size();
    // The system height is the sum of per-track heights. Each track adds 10 per lyric line beyond
    // the first. For example, with 2 tracks, staffHeight 80 and at most 3 and 1 lyric lines, the height
    // is 160 + 20 = 180.
    int systemHeight = (int) (trackCount * placement.staffHeight);

    for (int track = 0; track < trackCount; track++) {
      int chordSize = score.maxLyricLines(track);
      int extraHeight;
      if (chordSize > 1) {
        chordSize--;
        extraHeight = chordSize * 10;
      } else {
        extraHeight = 0;
      }

      systemHeight += extraHeight;
    }

    int textWidth = this.gravity - 80;
    String title = score.title;
    float maxTextWidth = textWidth;
    // Title lines wrap at the text width of gravity minus 80 and take 18 points each at 16 points.
    // The info and composer lines below take 13 points each at 9 points.
    ArrayList titleLines = ScoreHelper.wrapText(title, maxTextWidth, titleTypeface, 16.0F);
    int headerHeight = titleLines.size() * 18;
    String extraInfo = score.extraInfo;
    ArrayList extraInfoLines;
    // A null or empty extraInfo leaves extraInfoLines null and adds nothing to headerHeight. The
    // drawing code checks for that null before looping.
    if (extraInfo != null && extraInfo.length() > 0) {
      extraInfoLines = ScoreHelper.wrapText(score.extraInfo, maxTextWidth, regularTypeface, 9.0F);
      headerHeight = extraInfoLines.size() * 13 + headerHeight;
    } else {
      extraInfoLines = null;
    }

    String composerNote = score.composerNote;
    ArrayList composerNoteLines;
    if (composerNote != null && composerNote.length() > 0) {
      composerNoteLines = ScoreHelper.wrapText(score.composerNote, maxTextWidth, boldTypeface, 9.0F);
      headerHeight = composerNoteLines.size() * 13 + headerHeight;
    } else {
      composerNoteLines = null;
    }

    // An extra 13 is reserved for the tempo line, which is drawn only when score.showTempo.
    int totalHeaderHeight = score.showTempo ? headerHeight + 13 : headerHeight;
    // grow the page when a single system does not fit
    if (systemHeight > this.pageHeight - 80 - totalHeaderHeight) {
      // For example, with pageHeight 612, a header of 31 and systemHeight 520, 520 exceeds 612 -
      // 80 - 31 = 501. pageHeight becomes 520 + 80 + 31 = 631, so the first page holds exactly one
      // system.
      this.pageHeight = systemHeight + 80 + totalHeaderHeight;
    }

    int usableHeight = this.pageHeight - 80;
    // Integer division rounds down to whole systems. For example, with usableHeight 532, header 31
    // and systemHeight 180, the first page holds 501 / 180 = 2 and later pages hold 532 / 180 = 2.
    // The page growth above keeps firstPageLines at least 1.
    int firstPageLines = (usableHeight - totalHeaderHeight) / systemHeight;
    int linesPerPage = usableHeight / systemHeight;
    int pageCount;
    if (lines.size() > firstPageLines) {
      // This is a ceiling division for the pages after the first. For example, with 7 systems, 2
      // on the first page and 3 per page after that, (7 - 2 + 3 - 1) / 3 + 1 = 3 pages, holding 2,
      // 3 and 2 systems.
      pageCount = (lines.size() - firstPageLines + linesPerPage - 1) / linesPerPage + 1;
    } else {
      pageCount = 1;
    }

    int page = 0;
    // Counts the measures drawn so far across all pages. It feeds the number shown on the top
    // track of each later system.
    int measureNumber = 0;
    while (page < pageCount) {
      int width = this.gravity;
      int height = this.pageHeight;
      // Pages are numbered from 0 in PageInfo. The printed footer number is page + 1.
      PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width, height, page).create();
      PdfDocument.Page pdfPage = ((PdfDocument) this.document).startPage(info);
      Canvas canvas = pdfPage.getCanvas();
      int firstLine;
      if (page == 0) {
        firstLine = 0;
      } else {
        // Page p starts after the first page's systems plus p - 1 full pages. For example, with
        // firstPageLines 2 and linesPerPage 3, page 2 starts at system 5.
        firstLine = (page - 1) * linesPerPage + firstPageLines;
      }

      int y;
      if (page == 0) {
        // The header starts 40 points down. Each drawn line moves y by the same amount
        // totalHeaderHeight reserved for it, so the systems start right below the header.
        y = 40;

        for (int i = 0; i < titleLines.size(); i++) {
          String text = (String) titleLines.get(i);
          float lineWidth = ScoreHelper.measureTextWidth(text, titleTypeface, 16.0F);
          // Each wrapped title line is centred on its own measured width.
          drawText(canvas, text, (this.gravity - lineWidth) / 2.0F, y, (Typeface) this.titleFont, 16.0F);
          y += 18;
        }

        if (extraInfoLines != null) {
          for (int i = 0; i < extraInfoLines.size(); i++) {
            String text = (String) extraInfoLines.get(i);
            float lineWidth = ScoreHelper.measureTextWidth(text, regularTypeface, 9.0F);
            drawText(canvas, text, (this.gravity - lineWidth) / 2.0F, y, (Typeface) this.regularFont, 9.0F);
            y += 13;
          }
        }

        String note = score.composerNote;
        if (note != null && note.length() > 0) {
          for (int i = 0; i < composerNoteLines.size(); i++) {
            String text = (String) composerNoteLines.get(i);
            float lineWidth = ScoreHelper.measureTextWidth(text, boldTypeface, 9.0F);
            // Composer lines are right-aligned so they end 40 points from the right edge of the
            // page.
            drawText(canvas, text, this.gravity - 40 - lineWidth, y, (Typeface) this.boldFont, 9.0F);
            y += 13;
          }
        }

        if (score.showTempo) {
          Typeface tempoFont = TextMetrics.getInstance().musiSyncFont;
          // Draws the literal string "q" in musiSyncFont at x 40, 3 points below the tempo
          // baseline. The " = tempo" text follows at x 47, with the tempo truncated to an int.
          drawText(canvas, "q", 40.0F, y + 3, tempoFont, TextMetrics.tieOffset(placement.staffSize));
          String tempoText = " = " + (int) score.tempo;
          float tempoSize = TextMetrics.restOffset(placement.staffSize);
          drawText(canvas, tempoText, 47.0F, y, (Typeface) this.regularFont, tempoSize);
          y += 13;
        }
      } else {
        // Later pages have no header, so their systems begin at the 40-point top margin.
        y = 40;
      }

      ArrayList renderers = new ArrayList<>();
      int lineCount;
      if (page == 0) {
        lineCount = firstPageLines;
      } else {
        lineCount = linesPerPage;
      }

      // The last page may hold fewer systems than it has room for, so the count is cut to the
      // systems that remain.
      if (firstLine + lineCount >= lines.size()) {
        lineCount = lines.size() - firstLine;
      }

      for (int lineOnPage = 0; lineOnPage < lineCount; lineOnPage++) {
        int lineIndex = firstLine + lineOnPage;
        // trackColumns gathers, for each column index, that column from every Line in the system.
        // Each list becomes one track's ScoreSheet.
        ArrayList trackColumns = new ArrayList<>();
        List lineGroup = (List) lines.get(lineIndex);
        for (Line line : (List<Line>) lineGroup) {
          ArrayList columns = line.getColumns();
          for (int i = 0; i < columns.size(); i++) {
            // Index i equals the current size when this branch runs, so add(i, ...) appends a new
            // list for a column index seen for the first time.
            if (i >= trackColumns.size()) {
              trackColumns.add(i, new ArrayList());
            }

            ((List) trackColumns.get(i)).add((Column) columns.get(i));
          }
        }

        ArrayList sheets = new ArrayList<>();
        if (page < lines.size()) {
          boolean isFirstLine = lineIndex == 0;
          boolean isLastLine = lineIndex == lines.size() - 1;
          for (int track = 0; track < trackCount; track++) {
            // One ScoreSheet per track, in track order. renderers and the later loops fetch sheets
            // by that same track index.
            ScoreSheet sheet = new ScoreSheet();
            sheets.add(sheet);
            sheet.columns = (List) trackColumns.get(track);
          }

          // stretch every line but the last one to the full line width
          if (!isLastLine) {
            float targetWidth;
            if (isFirstLine) {
              targetWidth = firstWidth;
            } else {
              targetWidth = otherWidth;
            }

            int sheetCount = sheets.size();
            int index = 0;
            ScoreSheet reference;
            boolean useUpper;
            // This searches the sheets for the first one whose column from AssetHelper.fromEnd has
            // a beam note with glyphs. The upper list is checked before the lower. useUpper
            // records which list supplies the base x positions. If nothing qualifies, reference
            // stays null and the line is not stretched.
            while (true) {
              if (index >= sheetCount) {
                useUpper = false;
                reference = null;
                break;
              }

              reference = (ScoreSheet) sheets.get(index);
              index++;
              if (reference.columns.size() > 0) {
                Column referenceColumn = (Column) AssetHelper.fromEnd(reference.columns, 1);
                ArrayList upper = referenceColumn.upperNotes;
                if (upper != null && upper.size() > 0) {
                  ArrayList glyphs = ((BeamNote) AssetHelper.fromEnd(referenceColumn.upperNotes, 1)).glyphs;
                  if (glyphs != null && glyphs.size() > 0) {
                    useUpper = true;
                    break;
                  }
                }

                ArrayList lower = referenceColumn.lowerNotes;
                if (lower != null && lower.size() > 0) {
                  ArrayList glyphs = ((BeamNote) AssetHelper.fromEnd(referenceColumn.lowerNotes, 1)).glyphs;
                  if (glyphs != null && glyphs.size() > 0) {
                    useUpper = false;
                    break;
                  }
                }
              }
            }

            if (reference != null) {
              ArrayList baseXs = new ArrayList<>();
              int slotCount = 0;
              float usedWidth = 0.0F;
              for (Column column : (List<Column>) reference.columns) {
                // slotCount counts, per column, the larger of its upper and lower note counts.
                // usedWidth adds up the natural column widths that the stretch has to fill out to
                // targetWidth.
                slotCount += Math.max(column.upperNotes.size(), column.lowerNotes.size());
                usedWidth += column.width;
                ArrayList notes;
                if (useUpper) {
                  notes = column.upperNotes;
                } else {
                  notes = column.lowerNotes;
                }

                for (int i = 0; i < notes.size(); i++) {
                  baseXs.add(Float.valueOf(((BeamNote) notes.get(i)).x));
                }
              }

              // The spare width is shared equally across all slots. For example, a targetWidth of
              // 640, usedWidth of 560 and 16 slots give 5 points per slot.
              float spacing = (targetWidth - usedWidth) / slotCount;
              // Every track's sheet uses the same spacing and the same reference x list, so notes
              // at the same slot line up vertically across tracks.
              for (int s = 0; s < sheets.size(); s++) {
                ScoreSheet sheet = (ScoreSheet) sheets.get(s);
                int slot = 0;
                float placedWidth = 0.0F;
                for (Column column : (List<Column>) sheet.columns) {
                  for (int n = 0; n < column.upperNotes.size(); n++) {
                    // Note n in a column reads the reference x at running slot index slot + n and
                    // moves right by n slots of spacing. Note 0 keeps its x, so each column grows
                    // from its left edge.
                    int baseIndex = slot + n;
                    float shift = n * spacing;
                    BeamNote note = (BeamNote) column.upperNotes.get(n);
                    if (n > 0) {
                      // The note's own x is set from the reference base, while its glyphs and
                      // marks are moved by the shift relative to where they already are. Mark x
                      // values are truncated to int.
                      note.x = (Float) baseXs.get(baseIndex) + shift;
                      ArrayList glyphs = note.glyphs;
                      if (glyphs != null) {
                        for (int i = 0; i < glyphs.size(); i++) {
                          ((GlyphSpec) glyphs.get(i)).x += shift;
                        }
                      }

                      ArrayList marks = note.marks;
                      if (marks != null) {
                        for (int i = 0; i < marks.size(); i++) {
                          NoteMark mark = (NoteMark) marks.get(i);
                          mark.x = (int) (mark.x + shift);
                        }
                      }

                      // Grace notes and their glyphs move by the same shift as the note they
                      // belong to.
                      ArrayList subNotes = note.graceNotes;
                      if (subNotes != null) {
                        for (int i = 0; i < subNotes.size(); i++) {
                          BeamNote subNote = (BeamNote) subNotes.get(i);
                          subNote.x += shift;
                          ArrayList subGlyphs = subNote.glyphs;
                          for (int j = 0; j < subGlyphs.size(); j++) {
                            ((GlyphSpec) subGlyphs.get(j)).x += shift;
                          }
                        }
                      }
                    }
                  }

                  // The lower notes use the same slot index and the same reference x list as the
                  // upper notes above.
                  for (int n = 0; n < column.lowerNotes.size(); n++) {
                    int baseIndex = slot + n;
                    float shift = n * spacing;
                    BeamNote note = (BeamNote) column.lowerNotes.get(n);
                    if (n > 0) {
                      note.x = (Float) baseXs.get(baseIndex) + shift;
                      ArrayList glyphs = note.glyphs;
                      if (glyphs != null) {
                        for (int i = 0; i < glyphs.size(); i++) {
                          ((GlyphSpec) glyphs.get(i)).x += shift;
                        }
                      }

                      ArrayList marks = note.marks;
                      if (marks != null) {
                        for (int i = 0; i < marks.size(); i++) {
                          NoteMark mark = (NoteMark) marks.get(i);
                          mark.x = (int) (mark.x + shift);
                        }
                      }

                      ArrayList subNotes = note.graceNotes;
                      if (subNotes != null) {
                        for (int i = 0; i < subNotes.size(); i++) {
                          BeamNote subNote = (BeamNote) subNotes.get(i);
                          subNote.x += shift;
                          ArrayList subGlyphs = subNote.glyphs;
                          for (int j = 0; j < subGlyphs.size(); j++) {
                            ((GlyphSpec) subGlyphs.get(j)).x += shift;
                          }
                        }
                      }
                    }
                  }

                  // The column that AssetHelper.fromEnd returns absorbs whatever width is left.
                  // This makes the line end exactly at targetWidth despite rounding in the
                  // per-slot growth.
                  if (column == AssetHelper.fromEnd(sheet.columns, 1)) {
                    column.width = targetWidth - placedWidth;
                  } else {
                    int slots = Math.max(column.upperNotes.size(), column.lowerNotes.size());
                    // Each earlier column grows by its slot count times spacing. For example, a
                    // width of 40 with 3 slots and spacing 5 becomes 55, and placedWidth keeps the
                    // running total for the final column.
                    placedWidth += column.width = slots * spacing + column.width;
                    slot += slots;
                  }
                }
              }
            }
          }
        }

        // Each track gets its own StaffRenderer, drawn in a rectangle that starts at y. y then
        // moves to that rectangle's bottom, so the tracks stack down the page.
        for (int track = 0; track < trackCount; track++) {
          boolean firstSystem;
          if (lineIndex == 0) {
            firstSystem = true;
          } else {
            firstSystem = false;
          }

          lines.size();
          // Uses the same 10 points per extra lyric line as systemHeight, so the stacked track
          // rectangles add up to exactly one systemHeight.
          int chordSize = score.maxLyricLines(track);
          int baseHeight = (int) placement.staffHeight;
          int extraHeight;
          if (chordSize > 1) {
            chordSize--;
            extraHeight = chordSize * 10;
          } else {
            extraHeight = 0;
          }

          int trackHeight = baseHeight + extraHeight;
          int left = firstSystem ? firstMargin : otherMargin;
          int right = this.gravity - 40;
          int bottom = trackHeight + y;
          // The rectangle spans from the first-system or later-system margin to 40 points from the
          // right edge, and is trackHeight tall.
          Rect rect = new Rect(left, y, right, bottom);
          StaffRenderer renderer = new StaffRenderer();
          TextMetrics metrics = TextMetrics.getInstance();
          renderer.metrics = metrics;
          renderer.style = placement;
          renderer.bounds = rect;
          renderer.textFont = metrics.getTypeface(false, false);
          renderer.markFont = metrics.getTypeface(true, false);
          renderer.directionFont = metrics.getTypeface(false, true);
          renderer.chordFont = metrics.getTypeface(true, true);
          // The font is loaded once from the app's assets and cached on the TextMetrics singleton,
          // so later tracks and pages reuse it.
          if (metrics.sharedFont == null) {
            metrics.sharedFont = Typeface.createFromAsset(AppSettings.appContext.getAssets(), "font/Amaranth.ttf");
          }

          renderer.dynamicsFont = metrics.sharedFont;
          AppSettings.appContext.getResources().getDrawable(R.drawable.piano_keys_oatave_transparent_bg_126, null);
          AppSettings.appContext.getResources().getDrawable(R.drawable.piano_keys_oatave_transparent_bg_105, null);
          AppSettings.appContext.getResources().getDrawable(R.drawable.piano_keys_oatave_transparent_bg_84, null);
          AppSettings.appContext.getResources().getDrawable(R.drawable.piano_keys_oatave_transparent_bg_74, null);
          AppSettings.appContext.getResources().getDrawable(R.drawable.piano_keys_oatave_transparent_bg_63, null);
          renderer.upperNotes = new ArrayList<>();
          renderer.upperXs = new ArrayList<>();
          renderer.lowerNotes = new ArrayList<>();
          renderer.lowerXs = new ArrayList<>();
          renderer.upperGroups = new ArrayList<>();
          renderer.lowerGroups = new ArrayList<>();
          renderer.upperTuplets = new ArrayList<>();
          renderer.lowerTuplets = new ArrayList<>();
          renderer.upperClefs = new ArrayList<>();
          renderer.lowerClefs = new ArrayList<>();
          renderer.clefOverrides = new HashMap<>();
          renderer.upperStemTops = new ArrayList<>();
          renderer.graceXs = new HashMap<>();
          renderers.add(renderer);
          // Only the top track of each system after the first shows a measure number, which is the
          // first measure of that system. For example, after systems of 4 and 3 measures, the
          // third system shows 8; every other case gets -1.
          renderer.measureNumber = track == 0 && !firstSystem ? measureNumber + 1 : -1;
          renderer.showFingerings = this.showLabels;
          renderer.sheet = score;
          Staff staff = (Staff) score.tracks.get(track);
          renderer.staff = staff;
          renderer.instrument = staff.instrument;
          renderer.clef = staff.clef;
          renderer.keySignature = score.keySignature;
          ScoreSheet sheet;
          if (page < lines.size()) {
            sheet = (ScoreSheet) sheets.get(track);
            Column lastColumn = (Column) AssetHelper.fromEnd(sheet.columns, 1);
            // the latest note with a following note decides the slope
            boolean upperSloped = false;
            // Scans the last column's upper notes from the end, skipping entries without a
            // noteStop. The first chord found ends the scan. If that chord has no next chord, the
            // flag stays false.
            for (int n = lastColumn.upperNotes.size() - 1; n >= 0; n--) {
              NoteChord chord = ((BeamNote) lastColumn.upperNotes.get(n)).noteStop;
              if (chord == null) {
                continue;
              }

              NoteChord next = score.nextChord(chord);
              if (next != null) {
                upperSloped = next.sloped;
              }

              break;
            }

            sheet.upperTieContinues = upperSloped;
            boolean lowerSloped = false;
            for (int n = lastColumn.lowerNotes.size() - 1; n >= 0; n--) {
              NoteChord chord = ((BeamNote) lastColumn.lowerNotes.get(n)).noteStop;
              if (chord == null) {
                continue;
              }

              NoteChord next = score.nextChord(chord);
              if (next != null) {
                lowerSloped = next.sloped;
              }

              break;
            }

            sheet.lowerTieContinues = lowerSloped;
          } else {
            sheet = null;
          }

          ArrayList lowerClefs = renderer.lowerClefs;
          ArrayList lowerGroups = renderer.lowerGroups;
          ArrayList upperGroups = renderer.upperGroups;
          ArrayList lowerXs = renderer.lowerXs;
          ArrayList upperXs = renderer.upperXs;
          ArrayList lowerNotes = renderer.lowerNotes;
          // Moves y to this track's bottom so the next track's rectangle starts directly below.
          y = bottom;
          HashMap subNoteClefs = renderer.clefOverrides;
          HashMap subNoteXs = renderer.graceXs;
          ArrayList upperClefs = renderer.upperClefs;
          ArrayList upperNotes = renderer.upperNotes;
          renderer.systemLayout = sheet;
          TextMetrics rendererMetrics = renderer.metrics;
          renderer.symbolFont = rendererMetrics.musiQwikFont;
          Placement config = renderer.style;
          renderer.symbolSize = TextMetrics.boldTextSize(config.staffSize);
          float scaleLevel = config.staffSize;
          // Only staffSize values of exactly 4, 5, 6, 7 or 8 pick a stored width; any other size
          // gives a barlineOffset of 0.
          renderer.barlineOffset = scaleLevel == 4.0F ? rendererMetrics.symbolBoldWidthLevel4
              : scaleLevel == 5.0F ? rendererMetrics.symbolBoldWidthLevel5
              : scaleLevel == 6.0F ? rendererMetrics.symbolBoldWidthLevel6
              : scaleLevel == 7.0F ? rendererMetrics.symbolBoldWidthLevel7
              : scaleLevel == 8.0F ? rendererMetrics.symbolBoldWidthLevel8 : 0.0F;
          // For example, at scale 6 with staffHeight 80: spacing is 27, staffTop is 26.5, staffBottom
          // is 53.5, and centerY is 40. centerY always equals staffHeight / 2. lineGap is 3.375.
          float lineSpacing = 4.5F * scaleLevel;
          renderer.barGlyphHeight = lineSpacing;
          float halfHeight = config.staffHeight / 2.0F;
          float halfSpacing = lineSpacing / 2.0F;
          float staffTop = halfHeight - halfSpacing;
          renderer.staffTop = staffTop;
          renderer.staffBottom = lineSpacing + staffTop;
          renderer.staffMiddle = halfSpacing + staffTop;
          renderer.halfSpace = scaleLevel * 0.5625F;
          upperNotes.clear();
          lowerNotes.clear();
          upperXs.clear();
          lowerXs.clear();
          upperGroups.clear();
          lowerGroups.clear();
          upperClefs.clear();
          lowerClefs.clear();
          subNoteXs.clear();
          subNoteClefs.clear();
          float boundsWidth = renderer.bounds.width();
          if (sheet != null) {
            // columnX is the running left edge of each column. It turns the column-relative note x
            // values into positions along the whole staff.
            float columnX = 0.0F;
            for (Column column : (List<Column>) sheet.columns) {
              ArrayList upperBeam = column.upperNotes;
              for (int i = 0; i < upperBeam.size(); i++) {
                BeamNote note = (BeamNote) upperBeam.get(i);
                // Notes without glyphs are skipped entirely. This keeps upperNotes, upperXs and
                // upperClefs at the same length and in the same order.
                if (note.glyphs != null) {
                  upperNotes.add(note.noteStop);
                  upperXs.add(Float.valueOf(columnX + note.x));
                  upperClefs.add(column.measure.clef);
                  ArrayList subNotes = note.graceNotes;
                  if (subNotes != null) {
                    for (int j = 0; j < subNotes.size(); j++) {
                      BeamNote subNote = (BeamNote) subNotes.get(j);
                      // Grace notes are keyed by their own NoteChord. The renderer looks up their
                      // x and clef in these maps instead of the note lists.
                      subNoteXs.put(subNote.noteStop, columnX + subNote.x);
                      subNoteClefs.put(subNote.noteStop, column.measure.clef);
                    }
                  }

                  NoteChord chord = note.noteStop;
                  // This is the chord's position in its measure's notes. It is compared with each
                  // Bar's startIndex..endIndex range to decide whether the note lies under a beam.
                  int indexInChord = column.measure.notes.indexOf(chord);
                  Iterator iterator = column.upperBeams.iterator();
                  // notes inside a bar get no offset
                  while (true) {
                    float offset;
                    if (iterator.hasNext()) {
                      Bar bar = (Bar) iterator.next();
                      if (indexInChord < bar.startIndex || indexInChord > bar.endIndex) {
                        continue;
                      }

                      offset = 0.0F;
                    } else if (chord.isRest()) {
                      offset = renderer.staffTop;
                    } else {
                      // The chord was just added to upperNotes, so indexOf finds it and returns
                      // the clef recorded for that position.
                      Clef clef = (Clef) upperClefs.get(upperNotes.indexOf(chord));
                      boolean flipped;
                      // When the chord has two voices, voice 1 is flipped. Otherwise the chord
                      // decides for itself from the clef.
                      if (StaffRenderer.hasTwoVoices(chord)) {
                        if (chord.voice == 1) {
                          flipped = true;
                        } else {
                          flipped = false;
                        }
                      } else {
                        flipped = chord.isStemFlipped(clef);
                      }

                      int pitch = chord.maxPitch();
                      float top = renderer.staffTop;
                      float lineGap = renderer.halfSpace;
                      float noteY = TextMetrics.computePianoSheetNotePosition(pitch, clef, top, lineGap, flipped);
                      if (flipped) {
                        // A flipped stem is raised by six half spaces. For example, a halfSpace of
                        // 3.375 raises it by 20.25.
                        noteY -= lineGap * 6.0F;
                      }

                      // Any tupletType other than 1 lifts the stem top a further 12 points.
                      offset = chord.tupletType != 1 ? noteY - 12.0F : noteY;
                    }

                    // Adds one entry per upper note that has glyphs, so upperStemTops stays
                    // index-aligned with upperNotes. Lower notes get no entry.
                    renderer.upperStemTops.add(Float.valueOf(offset));
                    break;
                  }
                }
              }

              ArrayList lowerBeam = column.lowerNotes;
              for (int i = 0; i < lowerBeam.size(); i++) {
                BeamNote note = (BeamNote) lowerBeam.get(i);
                if (note.glyphs != null) {
                  lowerNotes.add(note.noteStop);
                  lowerXs.add(Float.valueOf(columnX + note.x));
                  lowerClefs.add(column.measure.clef);
                  ArrayList subNotes = note.graceNotes;
                  if (subNotes != null) {
                    for (int j = 0; j < subNotes.size(); j++) {
                      BeamNote subNote = (BeamNote) subNotes.get(j);
                      subNoteXs.put(subNote.noteStop, columnX + subNote.x);
                      subNoteClefs.put(subNote.noteStop, column.measure.clef);
                    }
                  }
                }
              }

              columnX += column.width;
            }

            float halfBounds = boundsWidth / 2.0F;
            // The staff is drawn at least half the bounds wide, even when the columns add up to
            // less.
            renderer.staffWidth = columnX < halfBounds ? halfBounds : columnX;
            for (int c = 0; c < renderer.systemLayout.columns.size(); c++) {
              Column column = (Column) renderer.systemLayout.columns.get(c);
              // Only notes with a noteStop go to the beam and tuplet builders. A NEUTRAL clef
              // selects buildBeamGroup and buildNeutralTuplet; any other clef selects the tab and
              // regular builders.
              ArrayList upperWithNotes = new ArrayList<>();
              ArrayList upperBeam = column.upperNotes;
              for (int i = 0; i < upperBeam.size(); i++) {
                BeamNote note = (BeamNote) upperBeam.get(i);
                if (note.noteStop != null) {
                  upperWithNotes.add(note);
                }
              }

              int upperCount = upperWithNotes.size();
              Clef neutral = Clef.NEUTRAL;
              if (upperCount > 0) {
                for (Bar bar : (List<Bar>) column.upperBeams) {
                  upperGroups.add(renderer.clef == neutral ? renderer.buildBeamGroup(bar, upperWithNotes, true) : renderer.buildTabBeamGroup(bar, upperWithNotes, true, false));
                }

                for (BeamGroup group : (List<BeamGroup>) column.upperTuplets) {
                  Glyph layout = renderer.clef == neutral ? renderer.buildNeutralTuplet(group, upperWithNotes, true) : renderer.buildTuplet(group, upperWithNotes, true);
                  renderer.upperTuplets.add(layout);
                }
              }

              ArrayList lowerWithNotes = new ArrayList<>();
              ArrayList lowerBeam = column.lowerNotes;
              for (int i = 0; i < lowerBeam.size(); i++) {
                BeamNote note = (BeamNote) lowerBeam.get(i);
                if (note.noteStop != null) {
                  lowerWithNotes.add(note);
                }
              }

              if (lowerWithNotes.size() > 0) {
                for (Bar bar : (List<Bar>) column.lowerBeams) {
                  lowerGroups.add(renderer.clef == neutral ? renderer.buildBeamGroup(bar, lowerWithNotes, false) : renderer.buildTabBeamGroup(bar, lowerWithNotes, false, false));
                }

                for (BeamGroup group : (List<BeamGroup>) column.lowerTuplets) {
                  Glyph layout = renderer.clef == neutral ? renderer.buildNeutralTuplet(group, lowerWithNotes, false) : renderer.buildTuplet(group, lowerWithNotes, false);
                  renderer.lowerTuplets.add(layout);
                }
              }
            }
          } else {
            // Without a sheet, the staff spans the full width of the bounds.
            renderer.staffWidth = boundsWidth;
          }

          // systemShift becomes the lyric count of the first upper chord that has lyrics, or stays
          // 0 when none has any.
          renderer.systemShift = 0;
          for (int i = 0; i < upperNotes.size(); i++) {
            NoteChord chord = (NoteChord) upperNotes.get(i);
            ArrayList lyrics = chord.lyrics;
            if (lyrics != null && lyrics.size() > 0) {
              renderer.systemShift = chord.lyrics.size();
              break;
            }
          }

          // Every track after the first draws a left bar, and every track except the last draws an
          // end bar.
          renderer.drawLeftBar = track > 0;
          renderer.drawEndBar = track < trackCount - 1;
          renderer.draw(canvas);
        }

        // Recomputes the top of this system the same way the renderer rectangles were placed. For
        // example, on page 0 with a header of 31 and systemHeight 180, the second system starts at
        // 180 + 40 + 31 = 251.
        float labelY = lineOnPage * systemHeight + 40 + (page == 0 ? totalHeaderHeight : 0.0F);
        int track = 0;
        while (track < trackCount) {
          boolean firstSystem;
          if (lineIndex == 0) {
            firstSystem = true;
          } else {
            firstSystem = false;
          }

          int chordSize = score.maxLyricLines(track);
          int extraHeight;
          if (chordSize > 1) {
            chordSize--;
            extraHeight = chordSize * 10;
          } else {
            extraHeight = 0;
          }

          Staff staff = (Staff) score.tracks.get(track);
          Staff nextStaff;
          if (track < trackCount - 1) {
            nextStaff = (Staff) score.tracks.get(track + 1);
          } else {
            nextStaff = null;
          }

          // a keyboard staff followed by its locked partner gets one brace for both
          if (InstrumentTables.usesKeyboardStaff(staff.instrument) && !staff.locked && nextStaff != null && nextStaff.instrument == staff.instrument && nextStaff.locked) {
            float baseHeight = placement.staffHeight;
            float extra = extraHeight;
            float pairHeight = baseHeight * 2.0F + extra;
            // The brace size is chosen from one staff height plus the lyric extra, while
            // pairHeight covers both staves and is used only to centre the brace.
            float braceHeight = baseHeight + extra;
            boolean showNames = score.showTrackNames;
            float fontSize = 40.0F;
            float braceX = showNames ? firstSystem ? 100 : 70 : 40.0F;
            StringBuilder builder = new StringBuilder("");
            // The brace character is picked from 15-point bands of braceHeight, with one character
            // below 90 and another from 240 up. For example, a braceHeight of 100 falls in the
            // 90–105 band and takes '+'.
            String brace = builder.append(braceHeight < 90.0F ? '\u0330'
                : braceHeight < 105.0F ? '+'
                : braceHeight < 120.0F ? ','
                : braceHeight < 135.0F ? '-'
                : braceHeight < 150.0F ? '.'
                : braceHeight < 165.0F ? '/'
                : braceHeight < 180.0F ? '0'
                : braceHeight < 195.0F ? '1' : braceHeight < 210.0F ? '2' : braceHeight < 225.0F ? '3' : braceHeight < 240.0F ? '4' : '5')
                .toString();
            // The font size comes from braceHeight + 1: below 67.5 gives 28, below 78.75 gives 32,
            // below 101.25 gives 36, and anything else keeps 40. For example, a braceHeight of 80
            // gives a key of 81 and size 36.
            float sizeKey = braceHeight + 1.0F;
            if (sizeKey < 67.5F) {
              fontSize = 28.0F;
            } else if (sizeKey < 78.75F) {
              fontSize = 32.0F;
            } else if (sizeKey < 90.0F || sizeKey < 101.25F) {
              fontSize = 36.0F;
            }

            // The brace baseline sits at the vertical middle of the two staves. The instrument
            // name below is drawn 2 points lower at x 40.
            float braceY = pairHeight / 2.0F + labelY;
            drawText(canvas, brace, braceX, braceY, TextMetrics.getInstance().musiQwikFont, fontSize);
            if (score.showTrackNames) {
              drawText(canvas, firstSystem ? InstrumentTables.nameOfInstrument(staff.instrument) : InstrumentTables.abbreviationOf(staff.instrument), 40.0F, braceY + 2.0F,
                  (Typeface) this.regularFont, 8.0F);
            }

            // The locked partner shares this brace and label, so it is skipped, and labelY moves
            // past both staves at once.
            track += 2;
            labelY += pairHeight;
          } else {
            if (score.showTrackNames) {
              drawText(canvas, firstSystem ? InstrumentTables.nameOfInstrument(staff.instrument) : InstrumentTables.abbreviationOf(staff.instrument), 40.0F, placement.staffHeight / 2.0F + labelY + 2.0F,
                  (Typeface) this.regularFont, 8.0F);
            }

            track++;
            // A single staff advances labelY by its own height, including its extra lyric lines.
            labelY = placement.staffHeight + extraHeight + labelY;
          }
        }

        measureNumber = lineGroup.size() + measureNumber;
      }

      // The footer title is 8 points, centred, and sits 22 points above the bottom edge.
      float titleWidth = ScoreHelper.measureTextWidth(score.title, titleTypeface, 8.0F);
      drawText(canvas, score.title, (this.gravity - titleWidth) / 2.0F, this.pageHeight - 22, (Typeface) this.titleFont, 8.0F);
      page++;
      // page was just incremented, so the printed number counts from 1. It sits 12 points above
      // the bottom, roughly centred.
      drawText(canvas, "" + page, this.gravity / 2 - 4, this.pageHeight - 12, (Typeface) this.regularFont, 10.0F);
      ((PdfDocument) this.document).finishPage(pdfPage);
    }

    // The PDF is written once, after all pages are finished. An IOException is rethrown as a
    // RuntimeException, and the finally block closes the document whether writing succeeds or
    // fails.
    try {
      ((PdfDocument) this.document).writeTo((OutputStream) this.output);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      ((PdfDocument) this.document).close();
      this.document = null;
    }
  }
}
