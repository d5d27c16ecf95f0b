package seltato;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the signature annotation of a document: a JSON object whose keys name the
 * position of the signature (page, left, top, width, height, the predefined slot, the form
 * field, the keyword or template, visibility). The page is zero-based.
 */
public class PdfSignatureAppender {

    /**
     * Reads a stored signature annotation. Keys that are missing keep the defaults of
     * DocumentInfo.
     *
     * @throws StatusException if the text is no JSON object
     */
    public static DocumentInfo parseSignature(String sigAnnotation) throws StatusException {
        // Text that is not JSON is rethrown as a StatusException that keeps the parser error as
        // its cause.
        Map<String, Object> json;
        try {
            json = JsonParser.parse(sigAnnotation).toMap();
        } catch (JsonParseException e) {
            throw new StatusException("Cannot parse the signature annotation: " + e.getMessage(), e);
        }

        DocumentInfo item = new DocumentInfo();
        Integer width = MapValues.getInteger(json, "width");
        if (width != null) {
            item.setWidth(width.intValue());
        }
        Integer height = MapValues.getInteger(json, "height");
        if (height != null) {
            item.setHeight(height.intValue());
        }
        item.setFormField(MapValues.getString(json, "formfield", "formfieldname"));
        // An "invisible" key set to true is read after "display" and wins over it.
        if (json.containsKey("display")) {
            item.setDisplay(MapValues.getBoolean(json, "display").booleanValue());
        }
        if (MapValues.isTrue(json, "invisible")) {
            item.setDisplay(false);
        }

        // An explicit "position" wins; the predefined keys are read only when it is missing.
        Integer position = MapValues.getInteger(json, "position");
        if (position != null) {
            item.setPosition(position.intValue());
        } else if (json.containsKey("predefinedpage")) {
            item.setPosition(predefinedPosition(json));
        }

        // keyword mode: the alignment flags are kept in the page index, the template id in the
        // timestamp and the keyword in the signature label
        Long templateId = MapValues.getLong(json, "sigPosTemplateId");
        String keyword = MapValues.getString(json, "sigPosKeyword");
        String horizontal = MapValues.getString(json, "sigPosHorizontalAlignment");
        String vertical = MapValues.getString(json, "sigPosVerticalAlignment");
        // Any one of the four keyword keys sets all three fields, and keys that are missing are
        // passed on as null.
        if (templateId != null || keyword != null || horizontal != null || vertical != null) {
            item.setTimestamp(templateId);
            item.setSignatureLabel(keyword);
            // Both alignments share the page index as bit flags joined by OR, which toMap splits
            // again with fromFlags.
            item.setPageIndex(HorizontalAlignment.parse(horizontal).getBitMask()
                    | VerticalAlignment.fromLabel(vertical).getFlag());
        }

        // Left and top count only together with a page and default to 0; the order page, left, top
        // is the one toMap reads back.
        Integer page = MapValues.getInteger(json, "page");
        if (page != null) {
            Integer left = MapValues.getInteger(json, "left");
            Integer top = MapValues.getInteger(json, "top");
            item.setPositionArray(new int[] { page.intValue(), left == null ? 0 : left.intValue(),
                    top == null ? 0 : top.intValue() });
            item.setFieldSelected(MapValues.isTrue(json, "usepercent"));
        }
        return item;
    }

    /**
     * The keys of a signature annotation that parseSignature reads; keys without a value are left
     * out.
     */
    public static Map<String, Object> toMap(DocumentInfo item) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("width", item.getWidth());
        map.put("height", item.getHeight());
        // An empty form field name is left out, like a null one.
        if (!StringUtils.isNullOrEmpty(item.getFormField())) {
            map.put("formfield", item.getFormField());
        }
        map.put("display", item.isDisplay());
        // A position of 0 is not written, so reading the map back keeps the default of
        // DocumentInfo.
        if (item.getPosition() != 0) {
            map.put("position", item.getPosition());
        }
        // Alignment keys are written only when some flag is set; template id and keyword are
        // written on their own.
        if (item.getPageIndex() != 0) {
            HorizontalAlignment horizontal = HorizontalAlignment.fromFlags(item.getPageIndex());
            VerticalAlignment vertical = VerticalAlignment.fromFlags(item.getPageIndex());
            if (horizontal != null) {
                map.put("sigPosHorizontalAlignment", horizontal.getLabel());
            }
            if (vertical != null) {
                map.put("sigPosVerticalAlignment", vertical.getLabel());
            }
        }
        if (item.getTimestamp() != null) {
            map.put("sigPosTemplateId", item.getTimestamp());
        }
        if (item.getSignatureLabel() != null) {
            map.put("sigPosKeyword", item.getSignatureLabel());
        }
        int[] pos = item.getPositionArray();
        // An array shorter than three entries writes no page keys at all.
        if (pos != null && pos.length >= 3) {
            map.put("page", pos[0]);
            map.put("left", pos[1]);
            map.put("top", pos[2]);
            map.put("usepercent", item.isFieldSelected());
        }
        return map;
    }

    /**
     * The slot from 1 to 18 given by the page group, the column and the row: the inverse of the
     * predefined keys of WflPfDocSigAnnotDao.toAnnotationMap.
     */
    private static int predefinedPosition(Map<String, Object> json) {
        String page = MapValues.getString(json, "predefinedpage");
        // Example: "lastpage", "bottom", "center" gives 6 + 3 + 2 = 11; any other page value with
        // top left gives 1, and "newpage", bottom, right gives 18.
        int position = "lastpage".equals(page) ? 6 : "newpage".equals(page) ? 12 : 0;
        if ("bottom".equals(MapValues.getString(json, "predefinedvertical"))) {
            position += 3;
        }
        String horizontal = MapValues.getString(json, "predefinedhorizontal");
        return position + ("right".equals(horizontal) ? 3 : "center".equals(horizontal) ? 2 : 1);
    }

    /**
     * Writes the signer's lines into the appearance text of a signature: the display name (else
     * the common name, else title, given name and surname), then position, unit and organisation,
     * each line only when it is set.
     */
    public static void applyAppearance(DocumentInfo signature, int margin, String displayName, String commonName,
            String title, String surname, String givenName, String position, String unit, String organization) {
        // Example: with display name and common name blank, title "Dr", given name "A" and surname
        // "B" give "Dr A B"; blank parts are dropped.
        String name = StringUtils.isNotBlank(displayName) ? displayName : StringUtils.isNotBlank(commonName) ? commonName
                : String.join(" ", java.util.stream.Stream.of(title, givenName, surname).filter(StringUtils::isNotBlank).toArray(String[]::new));
        StringBuilder text = new StringBuilder(name);
        for (String line : new String[] { position, unit, organization }) {
            if (StringUtils.isNotBlank(line)) {
                // The line break goes only between lines, so an empty name does not start the text
                // with a blank line.
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        signature.setMargin(margin);
        signature.setDescription(text.toString());
    }
}
