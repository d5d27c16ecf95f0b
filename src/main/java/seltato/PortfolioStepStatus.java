/*
 * Step states, each carrying a fixed code string that toString returns in place of the constant
 * name.
 */
package seltato;

public enum PortfolioStepStatus {
    UNKNOWN("90002314"),
    IN_PROGRESS("90002315"),
    STEP_UPDATE("90002316"),
    FINISHED("90002317"),
    DENIED_ERROR("90002318"),
    DELETED("90002319");

    private final String code;

    PortfolioStepStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
