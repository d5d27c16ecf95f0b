/*
 * Builds small PDFs in memory and checks their form-field output: one test searches the whole file
 * as text, the other reloads the file with PDFBox and reads the content stream of the first page.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

/** Form fields added to a new PDF document. */
class PdfFormFieldTest {

    /**
     * Green is at index 1 of the two options, so the selection index array right after the value
     * is expected to be [1].
     */
    @Test
    void choiceFieldBecomesAComboBoxOfferingItsOptions() throws Exception {
        PdfDocument document = new PdfDocument();
        document.addPage(595, 842);
        ChoiceField colour = new ChoiceField("colour", "green", 0, new PdfFieldParent(50, 700, 120, 20), false);
        colour.setOptions(List.of("red", "green"));
        document.addFormField(colour);

        // ISO-8859-1 maps every byte to one char, so binary streams in the file cannot break the
        // decoding and the dictionary text stays searchable.
        String pdf = new String(document.buildFile().getRawBytes(), StandardCharsets.ISO_8859_1);

        assertTrue(pdf.contains("/Opt [(red) (green)]"), pdf);
        assertTrue(pdf.contains("/V (green)\n/I [1]"), pdf);
    }

    /**
     * The fill colour (rg) and stroke colour (RG) must come before the re path and the B
     * fill-and-stroke operator. The expected y of 722 is 842 minus 100 minus 20: the top-down y
     * and the height, flipped as on a page 842 points high.
     */
    @Test
    void backgroundRectangleSetsItsColoursBeforeThePathItPaints() throws Exception {
        PdfDocumentBuilder builder = new PdfDocumentBuilder();
        PdfTextField field = builder.addPage().addElement(new PdfTextField());
        field.setX(50).setY(100).setWidth(120).setHeight(20);
        field.setFieldName("city");
        field.setBounds((RectangleShape) new RectangleShape().setFillColor(Color.white).setStrokeColor(Color.red));

        try (PDDocument pdf = Loader.loadPDF(builder.build().getRawBytes())) {
            String content = new String(pdf.getPage(0).getContents().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(content.contains("1 1 1 rg\n1 0 0 RG\n50 722 120 20 re\nB\n"), content);
        }
    }
}
