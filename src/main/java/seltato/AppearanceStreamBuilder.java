package seltato;

import java.awt.Color;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class AppearanceStreamBuilder {

    /**
     * Builds a text appearance stream with one text line for each '\n'-separated part of {@code fieldText}.
     *
     * @param fieldText                The field text. Separated by '\n' for multiple lines.
     * @param fieldAppearance          The field area.
     * @param overallWidth             Amount subtracted from the field area height before placing the lines.
     * @param paddingLeft              Overall field left padding.
     * @param paddingEachLineLeft      Each line's left padding.
     * @param fontName                 The font name to be used.
     * @param fontColor                Font color, may be null.
     * @return The built appearance stream.
     * @throws ParseException if the font size cannot be computed.
     */
    public static StringBuilder buildAppearance(final String fieldText,
                                         final PdfFieldParent fieldAppearance,
                                         final float overallWidth,
                                         final float paddingLeft,
                                         final float paddingEachLineLeft,
                                         final String fontName,
                                         final Color fontColor) throws ParseException {
        final StringBuilder appearance = new StringBuilder();
        // split drops trailing empty parts, so "a\n\n" gives one line. "\n" gives no lines at all,
        // which leaves the font size at 10 and emits no text.
        final List<String> lines = Arrays.asList(fieldText.split("\n"));
        // Longest is measured in characters, not rendered width.
        final Optional<String> longestLine = lines.stream().max(Comparator.comparing(line -> line.length()));

        // Compute font size from the longest line, each line getting an equal share of the height.
        float fontSize = 10.0F;
        if (longestLine.isPresent()) {
            // Each line gets an equal share of the remaining height. A height of 60 with
            // overallWidth 0 and 3 lines gives 20 per line.
            fontSize = TextField2.computeFontSize(0.0F, paddingLeft, paddingEachLineLeft,
                    new PdfFieldParent(fieldAppearance.x, fieldAppearance.y, fieldAppearance.width,
                            (fieldAppearance.height - overallWidth) / lines.size()),
                    longestLine.get());
        }

        EmbeddedFont font = null;
        final byte[] fontData = FontResources.getFontData(fontName);
        // When no font data is found, font stays null and the lines carry only the font name.
        if (fontData != null) {
            font = new EmbeddedFont(fontData);
        }

        final List<TextChunk> textLines = new LinkedList<>();
        for (String line : lines) {
            final TextChunk textLine = new TextChunk();
            textLine.setText(line);
            textLine.setFontSize(fontSize);
            textLine.setFontName(fontName);
            textLine.setFont(font);
            textLines.add(textLine);
        }

        final StringBuilder content = new StringBuilder();
        final float offsetX = 0.0F;
        final float offsetY = 0.0F;
        final float x = offsetX + paddingLeft;
        // Lines start below the top minus overallWidth, and each line moves down by its own line
        // height before it is written.
        float y = fieldAppearance.height - offsetY - overallWidth;
        for (TextChunk textLine : textLines) {
            y -= textLine.getLineHeight();
            float[] colorComponents = null;
            if (fontColor != null) {
                // Gives the color's components in its own color space, for example three floats
                // for RGB.
                colorComponents = fontColor.getColorComponents(null);
            }
            content.append(textLine.toContentStream(x, y, colorComponents));
        }
        // "/Tx BMC" ... "EMC" is the PDF marked-content wrapper for the variable text of a text
        // field.
        appearance.append("/Tx BMC\n").append(content).append("EMC\n").append("\n");
        return appearance;
    }
}
