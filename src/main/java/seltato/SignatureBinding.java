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

}
