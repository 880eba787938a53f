/*
 * Stamps a logo PDF, loaded from the classpath, behind every page of an input PDF and writes the
 * result to a separate output path. The logo's first page is imported as a form into a one-page
 * overlay document sized like the input's first page. PDFBox's Overlay then places that page
 * beneath the content of each input page, after the document metadata has been rewritten.
 */
package torrotro.watermark;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

public class Overlayer {

  /**
   * Fraction of the page width and height used to shift the logo away from the bottom-left corner.
   */
  static final float BL_OFFSET = 0.01f;

  private final Path in;
  private final Path out;

  public Overlayer(Path in, Path out) {
    this.in = in;
    this.out = out;
  }

  public void overlay() throws IOException {
    // Declared outside the try-with-resources so the finally block can close them; only sourceDoc
    // is closed by the try itself.
    PDDocument logoDoc = null;
    PDDocument overlayDoc = null;
    try (PDDocument sourceDoc = PDDocument.load(in.toFile())) {
      PDPage sourcePage = sourceDoc.getPage(0);
      try (InputStream logoStream =
          Thread.currentThread().getContextClassLoader().getResourceAsStream("Watermark.pdf")) {
        logoDoc = PDDocument.load(logoStream);
      }
      PDPage logoPage = logoDoc.getPage(0);

      overlayDoc = new PDDocument();
      // Scales the logo to a tenth of the largest size that fits the page. For a 612 by 792 page
      // and a 200 by 100 logo, hRatio is 7.92 and wRatio is 3.06, so ratio becomes 0.306.
      float hRatio = sourcePage.getMediaBox().getHeight() / logoPage.getMediaBox().getHeight();
      float wRatio = sourcePage.getMediaBox().getWidth() / logoPage.getMediaBox().getWidth();
      float ratio = Math.min(hRatio, wRatio);
      ratio *= 0.1f;

      PDPage overlayPage = new PDPage();
      // The overlay page copies each box of the input's first page, so every input page receives
      // this same geometry, even if its own size differs.
      overlayPage.setArtBox(sourcePage.getArtBox());
      overlayPage.setBleedBox(sourcePage.getBleedBox());
      overlayPage.setCropBox(sourcePage.getCropBox());
      overlayPage.setMediaBox(sourcePage.getMediaBox());
      overlayPage.setTrimBox(sourcePage.getTrimBox());
      overlayDoc.addPage(overlayPage);

      try (PDPageContentStream contents = new PDPageContentStream(overlayDoc, overlayPage)) {
        LayerUtility layerUtility = new LayerUtility(overlayDoc);
        PDFormXObject form = layerUtility.importPageAsForm(logoDoc, logoPage);

        contents.saveGraphicsState();
        PDRectangle pageBox = overlayPage.getMediaBox();
        float x = pageBox.getWidth() * BL_OFFSET;
        float y = pageBox.getHeight() * BL_OFFSET;

        Matrix matrix = Matrix.getScaleInstance(ratio, ratio);
        matrix.concatenate(Matrix.getTranslateInstance(x, y));
        contents.transform(matrix);
        contents.drawForm(form);
        contents.restoreGraphicsState();
      }

      // Metadata goes on the input document because Overlay returns that same document with the
      // overlay applied, and that is what gets saved.
      addDocumentData(sourceDoc);

      try (Overlay overlay = new Overlay()) {
        overlay.setInputPDF(sourceDoc);
        // BACKGROUND draws the logo beneath the existing page content rather than over it.
        overlay.setOverlayPosition(Overlay.Position.BACKGROUND);
        overlay.setAllPagesOverlayPDF(overlayDoc);

        // The empty map supplies no page-specific overlays, so the all-pages overlay is used on
        // each page.
        overlay.overlay(Collections.emptyMap()).save(out.toFile());
      }
    } finally {
      if (logoDoc != null) {
        logoDoc.close();
      }
      if (overlayDoc != null) {
        overlayDoc.close();
      }
    }
  }

  private void addDocumentData(PDDocument doc) {
    PDDocumentInformation pdd = doc.getDocumentInformation();
    // Replaces any existing creation date, creator, producer and author. The author is the name of
    // the operating-system user running the JVM.
    pdd.setCreationDate(Calendar.getInstance());
    pdd.setCreator("Provengo");
    pdd.setProducer("Provengo Toolset");
    pdd.setAuthor(System.getProperty("user.name"));
  }

}
