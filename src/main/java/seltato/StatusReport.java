package seltato;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One entry of a statusReports array. Reports sort by effectiveDate, and reports with no date sort
 * last.
 */
public class StatusReport extends MetadataFieldReader implements Comparable<StatusReport> {
    private JsonObject statement;
    private static List<String> certifiedStatuses = Arrays.asList(
            "FIDO_CERTIFIED",
            "FIDO_CERTIFIED_L1",
            "FIDO_CERTIFIED_L1plus",
            "FIDO_CERTIFIED_L2",
            "FIDO_CERTIFIED_L2plus",
            "FIDO_CERTIFIED_L3",
            "FIDO_CERTIFIED_L3plus");

    public StatusReport(JsonObject statement) {
        this.statement = statement;
    }

    public String getStatus() {
        return getStringField("status", statement);
    }

    public String getEffectiveDate() {
        return getStringField("effectiveDate", statement);
    }

    public String getAuthenticatorVersion() {
        return getStringField("authenticatorVersion", statement);
    }

    public String getCertificate() {
        return getStringField("certificate", statement);
    }

    public String getUrl() {
        return getStringField("url", statement);
    }

    public String getCertificationDescriptor() {
        return getStringField("certificationDescriptor", statement);
    }

    public String getCertificateNumber() {
        return getStringField("certificateNumber", statement);
    }

    public String getCertificationPolicyVersion() {
        return getStringField("certificationPolicyVersion", statement);
    }

    public String getCertificationRequirementsVersion() {
        return getStringField("certificationRequirementsVersion", statement);
    }

    @Override
    public int compareTo(StatusReport statusReport) { // sorts by effectiveDate, older dates first, empty dates last
        // Equal strings, including two empty dates, compare as equal before any parsing happens.
        if (this.getEffectiveDate().equals(statusReport.getEffectiveDate())) { // if effectiveDate is the same, order is the same
            return 0;
        }
        if (this.getEffectiveDate().isEmpty()) { // if this has an empty effectiveDate, then it goes last
            return 1;
        }
        if (statusReport.getEffectiveDate().isEmpty()) { // if other is empty, then order is opposite, i.e. this goes first
            return -1;
        }
        // resolved edge cases till now, now we can just compare the effectiveDates!
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date thisEffectiveDate;
        Date anotherEffectiveDate;
        try {
            thisEffectiveDate = parseFormat.parse(this.getEffectiveDate());
            anotherEffectiveDate = parseFormat.parse(statusReport.getEffectiveDate());
        } catch (ParseException e) {
            // A date that isn't "yyyy-MM-dd" makes compareTo throw, which stops any sort that uses
            // it.
            throw new IllegalArgumentException("Can't parse effective date", e);
        }
        if (thisEffectiveDate.before(anotherEffectiveDate)) { // older dates go first
            return -1;
        }
        return 1;
    }

    public boolean isFidoCertifiedStatus() {
        // This list holds the same statuses that MetadataEntry.isCertified accepts.
        return certifiedStatuses.contains(this.getStatus());
    }
}
