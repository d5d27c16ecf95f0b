package seltato;

import welroren.bo.SigAnnotation;

/**
 * A plain holder; the annotation is stored and returned as the same reference.
 */
public class SignatureBinding extends TransferObject {

    private static final long serialVersionUID = 20230418001L;

    private SigAnnotation annotation;

    /**
     * Boxed, so it may be null when unset; isVerified then returns null, and unboxing it throws.
     */
    private Boolean verified;

    private Long signerId;

    /**
     * @return annotation
     */
    public SigAnnotation getAnnotation() {
        return this.annotation;
    }

    /**
     * @param annotation the annotation to set
     */
    public void setAnnotation(final SigAnnotation annotation) {
        this.annotation = annotation;
    }

    /**
     * @return verified
     */
    public Boolean isVerified() {
        return this.verified;
    }

    /**
     * @param verified the verified to set
     */
    public void setVerified(final Boolean verified) {
        this.verified = verified;
    }

    /**
     * @return signerId
     */
    public Long getSignerId() {
        return this.signerId;
    }

    /**
     * @param signerId the signerId to set
     */
    public void setSignerId(final Long signerId) {
        this.signerId = signerId;
    }


    /** The stored signature position this binding stands for, null for a new one. */
    private Long id;

    /** The document the signature is placed on. */
    private Long documentId;

    /** The page and the rectangle of the signature on it. */
    private Integer page;
    private Integer x;
    private Integer y;
    private Integer width;
    private Integer height;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(final Long documentId) {
        this.documentId = documentId;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(final Integer page) {
        this.page = page;
    }

    public Integer getX() {
        return x;
    }

    public void setX(final Integer x) {
        this.x = x;
    }

    public Integer getY() {
        return y;
    }

    public void setY(final Integer y) {
        this.y = y;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(final Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(final Integer height) {
        this.height = height;
    }
}
