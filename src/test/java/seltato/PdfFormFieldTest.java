package seltato;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Form fields added to a new PDF document. */
class PdfFormFieldTest {

    @Test
    void choiceFieldBecomesAComboBoxOfferingItsOptions() throws Exception {
        PdfDocument document = new PdfDocument();
        document.addPage(595, 842);
        ChoiceField colour = new ChoiceField("colour", "green", 0, new PdfFieldParent(50, 700, 120, 20), false);
        colour.setOptions(List.of("red", "green"));
        document.addFormField(colour);

        String pdf = new String(document.buildFile().getRawBytes(), StandardCharsets.ISO_8859_1);

        assertTrue(pdf.contains("/Opt [(red) (green)]"), pdf);
        assertTrue(pdf.contains("/V (green)\n/I [1]"), pdf);
    }
}
