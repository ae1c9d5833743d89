package app.pdfexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.notation.Measure;
import app.notation.Score;
import app.notation.Staff;
import com.sc.pianosight.SongDetailActivity;
import com.sc.pianosight.SongScreenHelper;
import com.sc.pianosightfree.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: a song is exported as a PDF (SheetPdfExporter, StaffRenderer), from the song screen's export button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SheetPdfExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The dark pixels of the page's picture in the rows top..bottom. */
    private static int ink(PDPage page, int top, int bottom) throws IOException {
        PDResources resources = page.getResources();
        BufferedImage image = ((PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next())).getImage();
        int count = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                count += (image.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void exportButtonWritesTheSongOnALandscapePage() throws Exception {
        SongDetailActivity activity = SongScreenHelper.open("Ode to Joy");
        activity.findViewById(R.id.btnExport).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent create = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("Ode to Joy", create.getStringExtra(Intent.EXTRA_TITLE));

        File file = folder.newFile("Ode to Joy.pdf");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.export_file_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(1, pdf.getNumberOfPages());
            PDPage page = pdf.getPage(0);
            assertEquals(792, page.getMediaBox().getWidth(), 0);
            assertEquals(612, page.getMediaBox().getHeight(), 0);
            // Title and staves above, the footer with the title and page number at the foot.
            assertTrue(ink(page, 0, 300) > 1000);
            assertTrue(ink(page, 570, 600) > 0);
        }
    }

    @Test
    public void longTwoStaffSongRunsOnOverPortraitPages() throws Exception {
        SongScreenHelper.open("Ode to Joy");
        Score song = SongScreenHelper.twoStaffSong();
        for (Object track : song.tracks) {
            ArrayList bars = ((Staff) track).bars;
            for (Object bar : new ArrayList(bars.subList(0, 8))) {
                for (int copy = 0; copy < 6; copy++) {
                    bars.add(new Measure((Measure) bar));
                }
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        new SheetPdfExporter(song, true, output, true).writePdf();

        try (PDDocument pdf = Loader.loadPDF(output.toByteArray())) {
            assertTrue(pdf.getNumberOfPages() > 1);
            for (PDPage page : pdf.getPages()) {
                assertEquals(612, page.getMediaBox().getWidth(), 0);
                assertEquals(792, page.getMediaBox().getHeight(), 0);
                assertTrue(ink(page, 100, 700) > 1000);
            }
        }
    }
}
