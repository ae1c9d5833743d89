// Stand-in for Android's native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric lacks.
package com.sc.pianosight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Stands in for Android's native PDF writer, which Robolectric lacks: each page is drawn on a bitmap, and PDFBox writes the pages. */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * The real PdfDocument this shadow is attached to; startPage stores each new page into its
     * mCurrentPage field.
     */
    @RealObject
    private PdfDocument document;
    /** The drawn pages, in order. */
    public final List<Bitmap> pages = new ArrayList<>();

    /**
     * No native document is created; the handle is returned as 1, a nonzero value, and
     * nativeWriteTo below never reads the handle it is given.
     */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /**
     * Each page gets a new white ARGB bitmap the size of the page. The bitmap is added to pages at
     * start, so pages keeps the order in which pages were started. The Page is built by reflection
     * around a Canvas over that bitmap, so whatever is drawn on the page's canvas lands in the
     * bitmap. mCurrentPage is set on the real document as the real startPage would set it.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        pages.add(bitmap);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(document, "mCurrentPage", page);
        return page;
    }

    /**
     * Every bitmap in pages becomes one PDF page at one point per pixel; the chunk buffer is not
     * used.
     */
    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (Bitmap bitmap : pages) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                // One int per pixel in row-major order, stride equal to width, so a 595 by 842
                // page needs 500,990 entries.
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // TYPE_INT_RGB drops the alpha byte; pages start erased to opaque white.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(width, height));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    // LosslessFactory keeps the pixels exact, and the image fills the page from
                    // its origin.
                    content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
                }
            }
            pdf.save(out);
        }
    }
}
