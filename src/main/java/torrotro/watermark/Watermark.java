/*
 * Stamps image signatures onto every page of a PDF and saves the result over the same file. It
 * draws a default image from the classpath first, then each image file whose path was passed to
 * the constructor. Each image is decoded, embedded losslessly, scaled so its height is a fifth of
 * the page's art box height, and appended to the page content at one fixed location. I/O failures
 * are logged rather than thrown.
 */
package torrotro.watermark;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

import torrotro.Main;

public class Watermark {
  private static final String defaultSignature = "freeMarkerTemplates/img/logo.png";
  /**
   * Shared drawing position for every image. The negative y is read in the y-flipped space that
   * addImageToPage sets up.
   */
  private static final Point defaultSignatureLocation = new Point(10, -10);
  /**
   * File-system paths of extra signature images, drawn after the default image on each page.
   */
  private final List<String> signatures = new ArrayList<>();

  public Watermark(String... signatures) {
    this.signatures.addAll(Arrays.asList(signatures));
  }

  /**
   * Watermark a PDF file using the default signature and all signature files indicated
   *
   * @param pdf original pdf file to sign
   */
  public void watermarkPDF(File pdf) {
    try (PDDocument document = PDDocument.load(pdf)) {

      updatePdfDetails(document);

      for (PDPage page : document.getPages()) {

        // A fresh stream is fetched for each page because addImageToPage closes the stream it
        // reads.
        InputStream defaultProvengoSignature = getDefaultProvengoSignature();
        if (defaultProvengoSignature != null) {
          addImageToPage(
              document,
              page,
              (int) defaultSignatureLocation.getX(),
              (int) defaultSignatureLocation.getY(),
              defaultProvengoSignature);
        } else {
          // A missing resource is only logged; the file-based signatures are still drawn.
          Main.log.error("Fail to load Provengo signature");
        }

        // All signatures share one location, so each later image is painted over the earlier ones.
        for (String signature : signatures) {
          FileInputStream signatureStream = new FileInputStream(signature);
          addImageToPage(
              document,
              page,
              (int) defaultSignatureLocation.getX(),
              (int) defaultSignatureLocation.getY(),
              signatureStream);
        }
      }
      // Reached only if every page was stamped without an IOException; otherwise the error is
      // logged and the file is not saved.
      document.save(pdf);
    } catch (IOException e) {
      Main.log.error("Fail to add signature file because " + e.getMessage());
    }
  }

  private static InputStream getDefaultProvengoSignature() {
    return Thread.currentThread().getContextClassLoader().getResourceAsStream(defaultSignature);
  }

  private void addImageToPage(
      PDDocument document, PDPage page, int x, int y, InputStream inputStreamImage)
      throws IOException {
    BufferedImage image;
    // Closes the stream right after decoding, whether or not ImageIO.read succeeds.
    try (inputStreamImage) {
      image = ImageIO.read(inputStreamImage);
    }
    PDImageXObject pdImageXObject = LosslessFactory.createFromImage(document, image);
    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
    float scale = getScaleImage(page, image);
    PDPageContentStream contentStream =
        new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true);

    contentStream.saveGraphicsState();
    contentStream.setGraphicsStateParameters(state);
    // With y flipped, an image 100 pixels high on a page whose art box is 792 high gets a scale of
    // 1.584. It is drawn 158.4 units tall from y = -168.4 to -10, which is 10 to 168.4 in page
    // units.
    contentStream.transform(Matrix.getScaleInstance(1, -1));
    contentStream.drawImage(
        pdImageXObject,
        x,
        y - image.getHeight() * scale,
        pdImageXObject.getWidth() * scale,
        pdImageXObject.getHeight() * scale);

    contentStream.restoreGraphicsState();

    contentStream.close();
  }

  private Float getScaleImage(PDPage page, BufferedImage image) {
    float precedent = 0.2f;
    // Only the height sets the scale; the drawn width follows from the image's aspect ratio.
    return (precedent * page.getArtBox().getHeight()) / image.getHeight();
  }

  private static void updatePdfDetails(PDDocument document) {
    PDDocumentInformation pdd = document.getDocumentInformation();
    pdd.setCreationDate(Calendar.getInstance());
    // Only the creation date and creator are replaced; the other information entries are kept.
    pdd.setCreator("Provengo");
  }
}
