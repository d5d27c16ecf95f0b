/*
 * Response carrying a flag and a timestamp, each boxed so it stays null until its setter runs.
 */
package seltato;

import welroren.secpki.api.SecPKIResponse;

public class PinTanFlagsResponse extends SecPKIResponse {
    private static final long serialVersionUID = 100014L;

    private Boolean flag;
    private Long timestamp;

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
