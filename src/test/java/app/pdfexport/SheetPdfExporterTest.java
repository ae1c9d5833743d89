/*
 * Robolectric tests for PDF export, which read the written file back with PDFBox. The first test
 * goes through the song screen's export button: it confirms the dialog, answers the
 * document-creation request with a temporary file, and checks for one landscape page with ink in
 * the body and the footer. The second test lengthens a two-staff song and writes it straight to
 * memory with SheetPdfExporter, then checks for several portrait pages, each with ink.
 */
package app.pdfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import app.notation.Measure;
import app.notation.Score;
import app.notation.Staff;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.ScreenFlow;
import com.sc.pianosightfree.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A song is exported as a PDF (SheetPdfExporter, StaffRenderer), from the song screen's export button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SheetPdfExporterTest {
    /**
     * Each test gets a new temporary folder, which JUnit removes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportButtonWritesTheSongOnALandscapePage() throws Exception {
        SongDetailActivity activity = ScreenFlow.openSong("Ode to Joy");
        activity.findViewById(R.id.btnExport).performClick();
        ScreenFlow.pressOk();
        File file = folder.newFile("Ode to Joy.pdf");
        // pick returns the intent the screen started and answers it with the file's Uri, which is
        // where the PDF gets written.
        Intent create = ScreenFlow.pick(activity, Uri.fromFile(file));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Ode to Joy", create.getStringExtra(Intent.EXTRA_TITLE));

        // The success message shows only after the export has finished.
        assertEquals(activity.getString(R.string.export_file_success), ScreenFlow.message());
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(1, pdf.getNumberOfPages());
            PDPage page = pdf.getPage(0);
            // A page of 792 by 612 points is US Letter turned to landscape.
            assertEquals(792, page.getMediaBox().getWidth(), 0);
            assertEquals(612, page.getMediaBox().getHeight(), 0);
            // Title and staves above, the footer with the title and page number at the foot.
            assertTrue(ScreenFlow.ink(page, 0, 300) > 1000);
            assertTrue(ScreenFlow.ink(page, 570, 600) > 0);
        }
    }

    @Test
    public void longTwoStaffSongRunsOnOverPortraitPages() throws Exception {
        ScreenFlow.launch();
        Score song = ScreenFlow.twoStaffSong();
        for (Object track : song.tracks) {
            ArrayList bars = ((Staff) track).bars;
            // The loop walks a copy of the first 8 bars, because adding to bars while walking a
            // subList view of it would throw ConcurrentModificationException. Each staff gains 6
            // copies of each bar, making 8 + 48 = 56 bars.
            for (Object bar : new ArrayList(bars.subList(0, 8))) {
                for (int copy = 0; copy < 6; copy++) {
                    bars.add(new Measure((Measure) bar));
                }
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The PDF is written to a memory stream, so no file picker takes part.
        new SheetPdfExporter(song, true, output, true).writePdf();

        try (PDDocument pdf = Loader.loadPDF(output.toByteArray())) {
            assertTrue(pdf.getNumberOfPages() > 1);
            for (PDPage page : pdf.getPages()) {
                // Every page is 612 by 792 points, US Letter upright.
                assertEquals(612, page.getMediaBox().getWidth(), 0);
                assertEquals(792, page.getMediaBox().getHeight(), 0);
                // Each page needs ink between heights 100 and 700, so no blank page is written.
                assertTrue(ScreenFlow.ink(page, 100, 700) > 1000);
            }
        }
    }
}
