/*
 * Mutable bean for the parts of an attestation statement: an algorithm number, a signature, a
 * certificate list, certificate info, a public area, a version string and a response. Callers fill
 * it through setters and read it through getters, and toString renders it for logging, with each
 * binary field shown as Base64.
 */
package seltato;

import java.util.List;

public class AttestationStatement {
    /**
     * Primitive, so it reads 0 until setAlg is called, and toString prints it whether or not it
     * was set.
     */
    private long alg;
    private BinaryData sig;
    private List<BinaryData> x5c;
    private BinaryData certInfo;
    private BinaryData pubArea;
    private String ver;
    private BinaryData response;

    public AttestationStatement() {
    }

    public long getAlg() {
        return this.alg;
    }

    public void setAlg(long alg) {
        this.alg = alg;
    }

    public BinaryData getSig() {
        return this.sig;
    }

    public void setSig(BinaryData sig) {
        this.sig = sig;
    }

    public List<BinaryData> getX5c() {
        return this.x5c;
    }

    public void setX5c(List<BinaryData> x5c) {
        this.x5c = x5c;
    }

    public String getVer() {
        return this.ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public BinaryData getResponse() {
        return this.response;
    }

    public void setResponse(BinaryData response) {
        this.response = response;
    }

    public BinaryData getCertInfo() {
        return this.certInfo;
    }

    public void setCertInfo(BinaryData certInfo) {
        this.certInfo = certInfo;
    }

    public BinaryData getPubArea() {
        return this.pubArea;
    }

    public void setPubArea(BinaryData pubArea) {
        this.pubArea = pubArea;
    }

    @Override
    public String toString() {
        // Builds a bracketed summary in which alg always appears, other fields appear only when
        // non-null, and x5c appears only when non-empty. Each entry keeps its trailing ", ", so a
        // statement with only alg 5 set gives "[alg: 5, ]".
        String output = "[";
        output = output + "alg: " + this.alg + ", ";
        if (this.sig != null) {
            output = output + "sig: " + Base64Codec.encode(this.sig.getBytes()) + ", ";
        }
        if (this.x5c != null && !this.x5c.isEmpty()) {
            output = output + "[x5c: ";
            // Each certificate gets its own brackets inside the "[x5c: ...]" group; a null element
            // reaches getBytes and throws NullPointerException.
            for (BinaryData cert : this.x5c) {
                output = output + "[" + Base64Codec.encode(cert.getBytes()) + "], ";
            }
            output = output + "], ";
        }
        if (this.ver != null) {
            output = output + "ver: " + this.ver + ", ";
        }
        if (this.response != null) {
            output = output + "response: " + Base64Codec.encode(this.response.getBytes()) + ", ";
        }
        if (this.certInfo != null) {
            output = output + "certInfo: " + Base64Codec.encode(this.certInfo.getBytes()) + ", ";
        }
        if (this.pubArea != null) {
            output = output + "pubArea: " + Base64Codec.encode(this.pubArea.getBytes()) + ", ";
        }
        output = output + "]";
        return output;
    }
}
