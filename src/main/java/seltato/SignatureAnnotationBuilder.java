package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflowContext;

/**
 * Places the automatic signature positions of an organisation on a PDF document: each active
 * position is looked for by its keyword, aligned as it says.
 */
public final class SignatureAnnotationBuilder {

    /** The size of a signature field whose position gives none. */
    private static final double DEFAULT_WIDTH = 220.0;
    /**
     * With DEFAULT_WIDTH, used when a position gives no anchor size.
     */
    private static final double DEFAULT_HEIGHT = 70.0;

    private SignatureAnnotationBuilder() {
    }

    /**
     * The signature fields that the positions find in the document, in the order of the positions
     * and then of the pages. Inactive positions and positions without keyword find nothing.
     */
    public static List<TextAnnotation> buildSignaturesForPositions(List<AutoSigPos> positions, PdfDocument2 doc,
            String headerColor, WorkflowContext context, Long orgId, Long userId, AppContext appContext, Connection connection) {
        List<TextAnnotation> signatures = new ArrayList<>();
        SignaturePlacer placer = new SignaturePlacer(doc);
        try {
            for (AutoSigPos position : positions) {
                // A null active flag counts as active; only an explicit FALSE skips the position.
                if (Boolean.FALSE.equals(position.getActive()) || StringUtils.isBlank(position.getSearchPhrase())) {
                    continue;
                }
                KeywordPlacement placement = new KeywordPlacement(position.getSearchPhrase());
                // Width and height fall back independently. A position with only a width of 150
                // gets 150 by 70.
                placement.configure(position.getAnchorWidth() != null ? position.getAnchorWidth().doubleValue() : DEFAULT_WIDTH,
                        position.getAnchorHeight() != null ? position.getAnchorHeight().doubleValue() : DEFAULT_HEIGHT,
                        HorizontalAlignment.parse(position.getXAlignment()), VerticalAlignment.fromLabel(position.getYAlignment()));
                // Each placement is searched on its own, so the matches keep the order of the
                // positions.
                for (PdfSigPosition found : placer.findMatches(java.util.Collections.singletonList(placement))) {
                    // Every match is expected to be a TextAnnotation; any other kind throws
                    // ClassCastException.
                    signatures.add((TextAnnotation) found);
                }
            }
        } finally {
            // The placer is closed even when a position fails.
            placer.close();
        }
        return signatures;
    }
}
