package seltato;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A utility class to transform a text matrix into a new PDF document.
 *
 */
public class TablePdfBuilder
{

    /**
     * Build a new PDF document with given text matrix.
     * 
     * @param gridSource text source
     * @return generated document
     */
    public static final PdfDocument2 buildDocument(TextGridSource gridSource)
        throws IOException, ParseException, PdfException
    {
        // The default row padding is 5 points.
        return buildDocument(gridSource, 5);
    }

    /**
     * Build a new PDF document with given text matrix.
     * 
     * @param gridSource text source
     * @param rowPadding padding between rows
     * @return generated document
     */
    public static final PdfDocument2 buildDocument(TextGridSource gridSource, int rowPadding)
        throws IOException, ParseException, PdfException
    {
        return buildDocument(gridSource, null, rowPadding);
    }

    /**
     * Build a new PDF document with given text matrix.
     * 
     * @param gridSource text source
     * @param documentInfo document properties
     * @param rowPadding padding between rows
     * @return generated document
     */
    public static final PdfDocument2 buildDocument(
        TextGridSource gridSource, Map<String, String> documentInfo, int rowPadding
    ) throws IOException, ParseException, PdfException
    {
        // The objects are built here, then serialized and parsed again, so the caller gets a
        // document read back from its bytes.
        PdfDocument2 doc = new PdfDocument2();
        PdfDictionary trailer = new PdfDictionary(doc);
        PdfDictionary root = new PdfDictionary(doc); // Document Catalog
        PdfDictionary documentInfoDict = new PdfDictionary(doc);
        PdfDictionary rootPages = new PdfDictionary(doc);
        PdfDictionary resources = new PdfDictionary(doc);
        PdfDictionary fonts = new PdfDictionary(doc);

        byte[] id = PdfDocument.generateDocumentId();

        trailer.put("Root", doc.createEntry(root));
        trailer.put("Info", doc.createEntry(documentInfoDict));
        // A new file has no earlier version, so both ID entries are the same value.
        trailer.put("ID", new PdfArray(new byte[][] {id, id}));

        root.put("Type", PdfName.CATALOG);
        // Pages must be set before addPage, which copies root.get("Pages") into each page's
        // Parent.
        root.put("Pages", doc.createEntry(rootPages));

        documentInfoDict.put("Creator", new PdfString("WelroRen PDFConverter"));
        documentInfoDict.put("Producer", new PdfString("WelroRen PDFConverter"));
        Date now = new Date();
        documentInfoDict.put("CreationDate", PdfDateUtils.format(now));
        documentInfoDict.put("ModDate", PdfDateUtils.format(now));
        
        // Caller entries are put after the defaults, so they overwrite Creator, Producer and the
        // dates.
        if (CollectionUtils.isMapNotEmpty(documentInfo))
        {
            for (Map.Entry<String, String> entry : documentInfo.entrySet())
            {
                documentInfoDict.put(entry.getKey(), new PdfString(entry.getValue()));
            }
        }

        int pageNumber = 0;
        int currentRow = 0;
        int maxRows = gridSource.getTexts().length;

        PdfArray kids = new PdfArray();

        // Each pass fills one page, and writeTextRows returns the first row not written. A row
        // taller than a page is written from the top of a fresh page, so each pass writes a row.
        while (currentRow < maxRows)
        {
            PdfDictionary content = addPage(doc, root, resources, kids);

            StringBuilder contentStream = new StringBuilder();
            // q/Q saves and restores the graphics state around the page's drawing.
            contentStream.append("q\n");

            currentRow = writeTextRows(contentStream, gridSource, currentRow, rowPadding);

            contentStream.append("Q\n");
            content.setStream(contentStream.toString().getBytes(new PdfDocCharset()), true);
            pageNumber++;
        }

        // With zero rows, one blank page is still added so the document has a page.
        if (pageNumber < 1)
        {
            // add a blank page
            addPage(doc, root, resources, kids);
            pageNumber = 1;
        }

        rootPages.put("Type", PdfName.PAGES);
        rootPages.put("Kids", kids);
        rootPages.put("Count", new PdfInteger(pageNumber));

        // Add fonts to the page resources
        resources.put("Font", fonts);
        // These names must match the ones writeTextRows picks: TF regular, TFO italic, TFB bold.
        // All pages share this one resources dictionary.
        String fontName = "TF";
        fonts.put(fontName, doc.createEntry(createFontDict(fontName, doc)));
        fontName = "TFO";
        fonts.put(fontName, doc.createEntry(Fonts.createHelveticaObliqueFont(fontName, doc)));
        fontName = "TFB";
        fonts.put(fontName, doc.createEntry(Fonts.createHelveticaBoldFont(fontName, doc)));

        doc.setTrailer(trailer);
        byte[] bytes = doc.toByteArray();

        return new PdfDocument2(bytes);
    }

    /**
     * Add a page to a document.
     * 
     * @param doc document
     * @param root document catalog
     * @param resources page resources
     * @param kids collection of page references
     * @return page's content stream
     */
    private static PdfDictionary addPage(
        PdfDocument2 doc, PdfDictionary root, PdfDictionary resources, PdfArray kids
    ) {
        PdfDictionary pageDict = new PdfDictionary(doc);
        PdfDictionary content = new PdfDictionary(doc);

        kids.add(doc.createEntry(pageDict));
        PdfArray mediaBox = new PdfArray();
        mediaBox.add(PdfInteger.ZERO);
        mediaBox.add(PdfInteger.ZERO);
        // The page is 768 x 1094 points. writeTextRows uses 50-point margins: x from 50, y from
        // 1044 down to 50.
        mediaBox.add(new PdfInteger(768));
        mediaBox.add(new PdfInteger(1094));

        pageDict.put("Type", PdfName.PAGE);
        pageDict.put("Resources", resources);
        pageDict.put("MediaBox", mediaBox);
        pageDict.put("Contents", doc.createEntry(content));
        pageDict.put("Parent", root.get("Pages"));

        return content;
    }

    /**
     * Creates a simple font dictionary.
     * 
     * @param encoding font resource name
     * @param doc document
     * @return font dictionary
     */
    private static PdfDictionary createFontDict(String encoding, PdfDocument2 doc) throws ParseException
    {
        return Fonts.createEncodingDict(encoding, doc);
    }

    private static int writeTextRows(
        StringBuilder contentStream, TextGridSource gridSource, int row, int rowPadding
    ) {
        int currentRow = row;
        int startY = 1044;
        String [][] texts = gridSource.getTexts();
        Font[][] fonts = gridSource.getFonts();
        Color[][] textColors = gridSource.getTextColors();
        Color[][] backgroundColors = gridSource.getBackgroundColors();

        int maxRows = texts.length;
        int minY = 50; // Minimum Y position for text

        // Rows stop when the cursor reaches the 50-point bottom margin.
        while (currentRow < maxRows && startY > minY)
        {
            // Move down by the largest font size of the row.
            startY -= maxFontSize(fonts[currentRow]);
            int startX = 50; // Starting X position
            int columns = texts[currentRow].length ;
            // Width left after two 50-point margins and 5-point gaps, split evenly. For 3 columns:
            // (768-100-10)/3 = 219. A row with no columns divides by zero.
            int maxTextWidth = (768 - 100 - (columns - 1) * 5) / columns;
            int maxHeight = startY;
            List<List<String>> wrappedTextArray = new ArrayList<>();

            int[] fontSizes = new int[columns];
            int[] fontStyles = new int[columns];
            int[] textY = new int[columns];

            for (int column = 0; column < columns; column++)
            {
                fontSizes[column] = fonts[currentRow][column].getSize();
                fontStyles[column] = fonts[currentRow][column].getStyle();

                // Calculate wrapped text and maximum height for the current row
                List<String> wrappedText = PdfStrings.wrapText(texts[currentRow][column], maxTextWidth, fontSizes[column]);
                wrappedTextArray.add(wrappedText);
                // Bottom of the cell's text. For startY 1032, size 12, padding 5 and 3 lines: 1032
                // - 17*3 + 5 = 986.
                textY[column] = startY - (fontSizes[column] + rowPadding) * wrappedText.size() + rowPadding ;

                // The whole row is measured before anything is drawn. A row that does not fit is
                // left entirely for the next page, unless it is the first row of this page.
                if (textY[column] <= minY && currentRow > row)
                {
                    return currentRow; // No space left on the page
                }
            }

            for (int column = 0; column < columns; column++)
            {

                // backgroundColors fills the cell rectangle. textColors, when given, is the fill
                // colour for the text, and black is used otherwise.
                if (null != backgroundColors)
                {
                    // Draw colored background
                    contentStream.append(ColorOperators.toOperands(backgroundColors[currentRow][column])).append(" rg").append("\n");
                    contentStream.append(startX).append(" ")
                        .append(textY[column]).append(" ")
                        .append(maxTextWidth).append(" ")
                        .append(startY - textY[column]  + fontSizes[column] + rowPadding).append(" ").append("re").append("\n");
                    contentStream.append("h f*").append("\n"); // Fill and close the path
                }

                if (null != textColors)
                {
                    // Draw text
                    contentStream.append(ColorOperators.toOperands(textColors[currentRow][column])).append(" rg").append("\n");
                }
                else
                {
                    contentStream.append("0 0 0 rg").append("\n");
                }

                List<String> wrappedText = PdfStrings.wrapText(texts[currentRow][column], maxTextWidth, fontSizes[column]);
                int currentY = startY;

                for (String line : wrappedText)
                {
                    TextChunk chunk = new TextChunk();
                    chunk.setText(line);
                    chunk.setFontSize(fontSizes[column]);

                    // Only exactly BOLD or ITALIC pick another font. BOLD|ITALIC falls back to TF.
                    if (fontStyles[column] == Font.BOLD)
                    {
                        chunk.setFontName("TFB");
                    }
                    else if (fontStyles[column] == Font.ITALIC)
                    {
                        chunk.setFontName("TFO");
                    }
                    else
                    {
                        chunk.setFontName("TF");
                    }
                    contentStream.append(chunk.toContentStream(startX, currentY, null));
                    currentY -= (fontSizes[column] + rowPadding);
                }

                // Update maximum height
                if (currentY <= maxHeight)
                {
                    maxHeight = currentY;
                }

                // Adjust startX for the next column
                startX += maxTextWidth + 5; // Maximum column width
            }

            // Adjust startY for the next row
            startY = maxHeight - rowPadding; // Consider row padding
            currentRow++;
        }

        return currentRow;
    }

    /**
     * Get the maximum font size.
     */
    private static int maxFontSize(Font[] fonts)
    {
        // A null row counts as size 0. Null fonts inside a row are not handled.
        if (null == fonts)
        {
            return 0;
        }
        
        int result = 0;

        for (Font font : fonts)
        {
            int size = font.getSize();

            if (size > result)
            {
                result = size;
            }
        }
        
        return result;
    }

}
