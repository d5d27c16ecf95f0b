package seltato;

/**
 * Kind of signature view.
 */
public enum SignatureViewKind {
    /**
     * The single constant has the same name as DocumentViewType.PORTFOLIO_VIEW.
     */
    PORTFOLIO_VIEW
}
