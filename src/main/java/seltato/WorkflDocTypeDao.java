package seltato;

import welroren.workflow.bo.WorkflDocument;

/**
 * The document types of a workflow document (column documentType of WorkflDocument).
 */
public final class WorkflDocTypeDao {

    /** A document of the portfolio that is shown and signed. */
    public static final int DOCUMENT = 1;
    /** A PDF document with form fields the signer fills in. */
    public static final int INFO = 2;
    /** The web form of a form instance of the portfolio. */
    public static final int FORM = 3;
    /** A document sealed by the server. */
    public static final int SEAL = 4;
    /** A document stamped by the server. */
    public static final int STAMP = 5;

    /**
     * Constants and static checks only; no instances.
     */
    private WorkflDocTypeDao() {
    }

    /** Whether the document is the web form of a form instance (type 3). */
    public static boolean isFormType(WorkflDocument document) {
        // A web form (3) and a PDF with form fields (2) are different types, so a document is at
        // most one of them.
        return isType(document, FORM);
    }

    /** Whether the document is a PDF document with form fields (type 2). */
    public static boolean isInfoType(WorkflDocument document) {
        return isType(document, INFO);
    }

    private static boolean isType(WorkflDocument document, int type) {
        // A null document or a null type gives false instead of a NullPointerException when
        // unboxing.
        return document != null && document.getDocumentType() != null && document.getDocumentType().intValue() == type;
    }
}
