package seltato;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * One entry of the metadata TOC, built from its JSON object. Absent optional keys leave the
 * matching fields null.
 */
public class MetadataEntry {

    private AuthenticatorInfo authenticatorInfo;
    private List<CertificationInfo> biometricStatusReports;
    private List<StatusReport> statusReports;
    private String rogueListUrl;
    private String rogueListHash;

    public MetadataEntry(JsonObject entry) throws AuthException2 {
        if (entry.has("metadataStatement")) {
            // Without "metadataStatement", getAuthenticatorInfo returns null.
            this.authenticatorInfo = new AuthenticatorInfo(entry.getObject("metadataStatement"));
        }
        if (entry.has("biometricStatusReports")) {
            // This list exists only when the key is present, so getBiometricStatusReports may
            // return null.
            this.biometricStatusReports = new LinkedList<>();
            JsonArray reports = entry.getArray("biometricStatusReports");
            for (int i = 0; i < reports.size(); i++) {
                this.biometricStatusReports.add(new CertificationInfo(reports.getObject(i)));
            }
        }
        // Unlike the biometric reports, statusReports is always a list. It is empty when the key
        // is missing, so the isCertified checks never meet null.
        this.statusReports = new LinkedList<>();
        JsonArray reports = entry.getArray("statusReports");
        if (reports != null) {
            for (int i = 0; i < reports.size(); i++) {
                this.statusReports.add(new StatusReport(reports.getObject(i)));
            }
        }
        if (entry.has("rogueListURL")) {
            this.rogueListUrl = entry.getString("rogueListURL");
        }
        if (entry.has("rogueListHash")) {
            this.rogueListHash = entry.getString("rogueListHash");
        }
    }

    public AuthenticatorInfo getAuthenticatorInfo() {
        return this.authenticatorInfo;
    }

    public List<CertificationInfo> getBiometricStatusReports() {
        return this.biometricStatusReports;
    }

    public List<StatusReport> getStatusReports() {
        return this.statusReports;
    }

    public String getRogueListUrl() {
        // A missing value is returned as "" rather than null.
        return rogueListUrl != null ? this.rogueListUrl : "";
    }

    public String getRogueListHash() {
        return this.rogueListHash != null ? this.rogueListHash : "";
    }

    /**
     * Check whether this entry is certified to any certification level
     *
     * @return true if the entry is certified, else false.
     */
    public boolean isCertified() {
        // Any report with one of these statuses counts. The plain "FIDO_CERTIFIED" is accepted
        // here but by none of the level checks below.
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED",
                "FIDO_CERTIFIED_L1",
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        // Any matching report counts, whatever the other reports say and in whatever order they
        // come. An entry with no reports gives false.
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 1 or higher
     *
     * @return true if the entry is certified for level 1 or higher, else false.
     */
    public boolean isCertifiedL1OrHigher() {
        // Each level check accepts its own level and every higher one, in the order L1 < L1plus <
        // L2 < L2plus < L3 < L3plus.
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED_L1",
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 1plus or higher
     *
     * @return true if the entry is certified for level 1plus or higher, else false.
     */
    public boolean isCertifiedL1PlusOrHigher() {
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED_L1plus",
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 2 or higher
     *
     * @return true if the entry is certified for level 2 or higher, else false.
     */
    public boolean isCertifiedL2OrHigher() {
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED_L2",
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 2plus or higher
     *
     * @return true if the entry is certified for level 2plus or higher, else false.
     */
    public boolean isCertifiedL2PlusOrHigher() {
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED_L2plus",
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 3 or higher
     *
     * @return true if the entry is certified for level 3 or higher, else false.
     */
    public boolean isCertifiedL3OrHigher() {
        List<String> validStatus = Arrays.asList(
                "FIDO_CERTIFIED_L3",
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether this entry is certified for certification level 3plus
     *
     * @return true if the entry is certified for level 3plus, else false.
     */
    public boolean isCertifiedL3Plus() {
        // Only the top level is accepted.
        List<String> validStatus = Collections.singletonList(
                "FIDO_CERTIFIED_L3plus");
        for (StatusReport report : statusReports) {
            if (validStatus.contains(report.getStatus())) {
                return true;
            }
        }
        return false;
    }
}
