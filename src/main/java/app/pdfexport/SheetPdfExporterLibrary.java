/*
 * Builds and shows a popup menu anchored to a view. The constructor stores the context, the menu,
 * the anchor, landscape and pageHeight. getPopup builds the popup once, choosing its kind from the
 * display's smaller side, wires in the menu, dismiss listener, anchor, callback, label flag and
 * gravity, and caches it in regularFont. showAt can place it at a point before showing it, and
 * onDismissed drops the cached popup, so the next getPopup builds a fresh one.
 */
package app.pdfexport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.sc.pianosightfree.R;

import app.view.ViewLayout;
import app.view.ViewTags;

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
import app.layout.Bar;
import app.layout.BeamGroup;
import app.layout.BeamNote;
import app.layout.Column;
import app.layout.GlyphSpec;
import app.layout.Line;
import app.layout.NoteMark;
import app.layout.ScoreSheet;
import app.layout.StemLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

public class SheetPdfExporterLibrary {
  // Library code (androidx appcompat MenuPopupHelper: the popup menu) that the decompiler merged into SheetPdfExporter; not the app's, kept out of the build.
  public Object document;
  public final Object source;
  public final boolean landscape;
  public final Object output;
  public boolean showLabels;
  public Object style;
  public Object regularFont;
  public Object boldFont;
  public final Object titleFont;
  public int gravity;
  public int pageHeight;

  public SheetPdfExporterLibrary(Context context, MenuBuilder menu, View anchor, boolean landscape, int pageHeight, int popupStyleRes) {
    super();
    this.gravity = Gravity.START;
    // Created once and handed to every popup that getPopup builds.
    this.titleFont = new MenuDismissListener(this, 0);
    this.source = context;
    this.output = menu;
    this.style = anchor;
    this.landscape = landscape;
    this.pageHeight = pageHeight;
  }

  public void onDismissed() {
    this.regularFont = null;
    // boldFont is never set in this class; when it is null, a dismissal only drops the cached
    // popup.
    PopupWindow.OnDismissListener listener = (PopupWindow.OnDismissListener) this.boldFont;
    if (listener != null) {
      listener.onDismiss();
    }

  }

  public boolean isPopupShowing() {
    BasePopup popup = (BasePopup) this.regularFont;
    boolean showing;
    if (popup != null && popup.isShowing()) {
      showing = true;
    } else {
      showing = false;
    }

    return showing;
  }

  public BasePopup getPopup() {
    Context context = (Context) this.source;
    // A popup is built only on the first call or after onDismissed cleared regularFont. Later
    // calls return the cached one, so changes to showLabels, gravity or document reach only a
    // popup built afterwards.
    if ((BasePopup) this.regularFont == null) {
      WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      DisplayUtils.getDisplaySize(display, size);
      BasePopup popup;
      // Comparing the smaller display side makes the choice the same in either orientation; a 1080
      // by 2340 screen compares 1080 with the dimension resource.
      if (Math.min(size.x, size.y) >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
        popup = new WideMenuPopup(context, (View) this.style, this.pageHeight, this.landscape);
      } else {
        popup = new NarrowMenuPopup((Context) this.source, (MenuBuilder) this.output, (View) this.style, this.pageHeight, this.landscape);
      }

      popup.setMenu((MenuBuilder) this.output);
      popup.setOnDismissListener((MenuDismissListener) this.titleFont);
      popup.setAnchorView((View) this.style);
      // document is public and is never assigned here, so it must be set before the first getPopup
      // for the popup to get a callback.
      popup.setCallback((MenuCallback) this.document);
      popup.setShowLabels(this.showLabels);
      popup.setGravity(this.gravity);
      this.regularFont = popup;
    }

    return (BasePopup) this.regularFont;
  }

  public void showAt(int x, int y, boolean useOffsets, boolean touchModal) {
    BasePopup popup = this.getPopup();
    popup.setTouchModal(touchModal);
    if (useOffsets) {
      // In a right-to-left layout the START gravity resolves to RIGHT, so the x shift below
      // applies there too.
      int currentGravity = this.gravity;
      View anchor = (View) this.style;
      WeakHashMap registry = ViewTags.registry;
      // right-aligned popups are offset by the anchor width
      if ((Gravity.getAbsoluteGravity(currentGravity, ViewLayout.layoutDirection(anchor)) & 7) == 5) {
        x -= ((View) this.style).getWidth();
      }

      popup.setHorizontalOffset(x);
      popup.setVerticalOffset(y);
      // anchorRect is a 48dp square centred on the adjusted point: at density 2.0, halfSize is 48,
      // so x 100 and y 200 give Rect(52, 152, 148, 248).
      int halfSize = (int) (((Context) this.source).getResources().getDisplayMetrics().density * 48.0F / 2.0F);
      popup.anchorRect = new Rect(x - halfSize, y - halfSize, x + halfSize, y + halfSize);
    }

    // Without useOffsets the popup shows with whatever offsets and anchor rect it already had.
    popup.show();
  }
}
