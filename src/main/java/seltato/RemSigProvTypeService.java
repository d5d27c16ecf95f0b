/*
 * Classifies remote signature provider type ids by fixed numeric codes and turns them into display
 * names, alongside the usual BusinessLogic binding for RemSigProvType. Each Number overload maps
 * null to -1, which matches none of the codes, and then delegates to its int form.
 */
package seltato;

import welroren.secpki.bo.RemSigProvType;

public class RemSigProvTypeService extends BusinessLogic<RemSigProvType> {

    public static boolean isSignMe(Number remSigProvTypeId) {
        // intValue truncates, so a Long outside the int range is compared after wrapping.
        return isSignMe(remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1);
    }

    public static boolean isSignMe(int remSigProvTypeId) {
        // Codes 1 and 2 both count, matching the sign-me and sign-me Test names in providerName,
        // and 3 and 4 pair the same way for Swisscom.
        return remSigProvTypeId == 1 || remSigProvTypeId == 2;
    }

    public static boolean isSwisscom(Number remSigProvTypeId) {
        return isSwisscom(remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1);
    }

    public static boolean isSwisscom(int remSigProvTypeId) {
        return remSigProvTypeId == 3 || remSigProvTypeId == 4;
    }

    public static boolean isCloudSignatureConsortium(Number remSigProvTypeId) {
        return isCloudSignatureConsortium(remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1);
    }

    public static boolean isCloudSignatureConsortium(int remSigProvTypeId) {
        return remSigProvTypeId == 7;
    }

    public static boolean isDocusign(Number remSigProvTypeId) {
        return isDocusign(remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1);
    }

    public static boolean isDocusign(int remSigProvTypeId) {
        return remSigProvTypeId == 5;
    }

    /**
     * Code 6 and any other unlisted value, including -1 for null, fall to the default. For
     * example, 6 gives unknown (6).
     */
    public static String providerName(Long remSigProvTypeId) {
        int remSigProvTypeIdI = remSigProvTypeId != null ? remSigProvTypeId.intValue() : -1;
        switch(remSigProvTypeIdI) {
            case 1:
                return "sign-me";
            case 2:
                return "sign-me Test";
            case 3:
                return "Swisscom";
            case 4:
                return "Swisscom Test";
            case 5:
                return "Docusign DSA";
            case 7:
                return "Cloud Signature Consortium API provider";
            default:
                return "unknown (" + remSigProvTypeIdI + ")";
        }
    }

    public RemSigProvTypeService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RemSigProvType newBo() {
        return new RemSigProvType();
    }

}
