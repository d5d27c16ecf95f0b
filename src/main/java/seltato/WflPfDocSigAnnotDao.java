package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfDocSigAnnot;

public class WflPfDocSigAnnotDao extends BusinessLogic<WflPfDocSigAnnot> {

    public WflPfDocSigAnnotDao(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WflPfDocSigAnnot newBo() {
        return new WflPfDocSigAnnot();
    }

    /** Same as {@link #updateBo}. */
    public long update(WflPfDocSigAnnot annotation, Connection connection) throws StatusException, SQLException, LookupException {
        return updateBo(annotation, connection);
    }

    public List<WflPfDocSigAnnot> findByPortfolioAndStep(Long portfolioId, Long portfolioStepId, Connection connection) throws SQLException {
        Objects.requireNonNull(portfolioId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioId is null.");
        Objects.requireNonNull(portfolioStepId, "Cannot get list of all signature annotations on workflow portfolio documents. PortfolioStepId is null.");

        WflPfDocSigAnnot annot = new WflPfDocSigAnnot();
        annot.setWorkflPortfolioId(portfolioId);
        annot.setWorkflPfStepId(portfolioStepId);
        return findByExample(annot, connection);
    }

    /**
     * The given id is matched against each annotation's workflow document id.
     */
    public List<WflPfDocSigAnnot> findByDocId(@NotNull Long portfolioId, Connection connection) throws SQLException {
        Objects.requireNonNull(portfolioId, "Cannot return list of all signature annotations for document ID: null.");
        WflPfDocSigAnnot annot = new WflPfDocSigAnnot();
        annot.setWorkflowDocumentId(portfolioId);
        return findByExample(annot, connection);
    }

    /**
     * Returns null for a null or empty annotation. Otherwise the parsed values come first, then
     * the original string under encoded plus width and height. Exactly one sigtype is chosen, in
     * this order: formfield when a form field is named, invisible when the signature is not
     * displayed, predefined for a predefined position, a keyword or template placement, and manual
     * otherwise.
     */
    public static Map<String, Object> toAnnotationMap(String sigAnnotation) throws StatusException {
        if (StringUtils.isNullOrEmpty(sigAnnotation)) {
            return null;
        }

        final DocumentInfo signatureItem = PdfSignatureAppender.parseSignature(sigAnnotation);
        Map<String, Object> map = PdfSignatureAppender.toMap(signatureItem);
        map.put("encoded", sigAnnotation);
        map.put("width", signatureItem.getWidth());
        map.put("height", signatureItem.getHeight());

        if (!StringUtils.isNullOrEmpty(signatureItem.getFormField())) {
            map.put("formfieldname", signatureItem.getFormField());
            map.put("sigtype", "formfield");
        } else {
            boolean display = signatureItem.isDisplay();
            if (!display) {
                map.put("invisible", true);
                map.put("sigtype", "invisible");
            } else {
                boolean sigInRange = signatureItem.isPredefinedPosition();
                if (sigInRange) {
                    map.put("sigtype", "predefined");
                    int signPosition = signatureItem.getPosition();

                    // Predefined positions run from 1 to 18, in groups of six per page choice and
                    // in rows of three columns. For example, position 11 lies in 7..12, so
                    // lastpage; (11 - 2) % 3 == 0, so center; and it is outside 7..9, so bottom. A
                    // position outside 1..18 gets no predefinedpage key.
                    if (signPosition >= 1 && signPosition <= 6) {
                        map.put("predefinedpage", "firstpage");
                    } else if (signPosition >= 7 && signPosition <= 12) {
                        map.put("predefinedpage", "lastpage");
                    } else if (signPosition >= 13 && signPosition <= 18) {
                        map.put("predefinedpage", "newpage");
                    }

                    final int leftOrder = 1;
                    final int centerOrder = 2;
                    if ((signPosition - leftOrder) % 3 == 0) {
                        map.put("predefinedhorizontal", "left");
                    } else if ((signPosition - centerOrder) % 3 == 0) {
                        map.put("predefinedhorizontal", "center");
                    } else if ((signPosition - 3) % 3 == 0) {
                        map.put("predefinedhorizontal", "right");
                    }

                    if ((signPosition >= 1 && signPosition <= 3)
                            || (signPosition >= 7 && signPosition <= 9)
                            || (signPosition >= 13 && signPosition <= 15)) {
                        map.put("predefinedvertical", "top");
                    } else {
                        map.put("predefinedvertical", "bottom");
                    }

                } else if (signatureItem.getPageIndex() != 0 && (signatureItem.getTimestamp() != null || signatureItem.getSignatureLabel() != null)) {
                    // This branch is taken for a non-zero page index together with a timestamp or
                    // a label. The page index then holds the alignment flags, each falling back to
                    // CENTER when fromFlags finds none. A non-null timestamp is emitted as
                    // sigPosTemplateId and wins over the label.
                    Long templateId = signatureItem.getTimestamp();
                    String keyword = signatureItem.getSignatureLabel();

                    HorizontalAlignment horizontal = HorizontalAlignment.fromFlags(signatureItem.getPageIndex());
                    if (horizontal == null) {
                        horizontal = HorizontalAlignment.CENTER;
                    }

                    VerticalAlignment vertical = VerticalAlignment.fromFlags(signatureItem.getPageIndex());
                    if (vertical == null) {
                        vertical = VerticalAlignment.CENTER;
                    }

                    map.put("sigPosHorizontalAlignment", horizontal.getLabel());
                    map.put("sigPosVerticalAlignment", vertical.getLabel());

                    if (templateId != null) {
                        map.put("sigPosTemplateId", templateId);
                        map.put("sigtype", "predefinedAdvancedKeyword");
                    } else {
                        map.put("sigPosKeyword", keyword);
                        map.put("sigtype", "predefinedKeyword");
                    }
                    // Placement here is given by alignment plus template or keyword, so page, top
                    // and left are set to 0.
                    map.put("page", 0);
                    map.put("top", 0);
                    map.put("left", 0);
                } else {
                    map.put("sigtype", "manual");

                    int[] pos;
                    boolean usePercent;
                    // A stored position array is used as is, with usePercent taken from
                    // isFieldSelected; otherwise the position is parsed from the annotation and
                    // always treated as percent. Either way the array is read as page, left, top.
                    if (signatureItem.getPositionArray() != null) {
                        pos = signatureItem.getPositionArray();
                        usePercent = signatureItem.isFieldSelected();
                    } else {
                        pos = signatureItem.parsePosition();
                        usePercent = true;
                    }

                    map.put("page", pos[0]);
                    map.put("left", pos[1]);
                    map.put("top", pos[2]);
                    map.put("usepercent", usePercent);
                }

            }
        }

        return map;
    }

    /**
     * SQLException and StatusException from deleteBo are both rethrown as a StatusException that
     * names the id.
     */
    public void deleteAnnot(@NotNull Long docAnnId, Connection connection) throws StatusException {
        Objects.requireNonNull(docAnnId, "Cannot delete signature annotation. Signature annotation ID is null.");

        WflPfDocSigAnnot annot = new WflPfDocSigAnnot();
        annot.setId(docAnnId);

        try {
            deleteBo(annot, connection);
        } catch (SQLException | StatusException e) {
            throw new StatusException("Error deleting signature annotation with ID: " + docAnnId, e);
        }
    }

    /**
     * Starts from toAnnotationMap of the stored annotation string. Without a workflow document id
     * the entry gets docid null and signstack true; with one, wrkfldocid and docid both carry it
     * and signstack stays false. The annotation id is added only once it is set, so an unsaved
     * annotation has no wflpfdocsigannotid key.
     */
    public static Map<String, Object> toDocMap(final WflPfDocSigAnnot annot) throws StatusException, ErrorCodeException {
        Map<String, Object> map = toAnnotationMap(annot.getSigAnnotation());
        map.put("wrkfldocid", annot.getWorkflowDocumentId());
        map.put("signstack", false);

        if (annot.getId() != null) {
            map.put("wflpfdocsigannotid", annot.getId());
        }

        if(annot.getWorkflowDocumentId() != null){
            map.put("docid", annot.getWorkflowDocumentId());
        } else {
            map.put("docid", null);
            map.put("signstack", true);
        }
        return map;
    }
}
