package seltato;

import welroren.common.GeneralOptions;

/**
 * State of one card reader search: which PKCS#11 libraries were tried already, whether PKCS#11
 * failed as a whole, and whether the search ran. A search that has tried everything needs a fresh
 * config to start over.
 */
public class CardConfig {

    private final boolean tryAllLibraries;
    private boolean pkcs11Failed;
    private boolean searched;
    private boolean cardOsTried;
    private boolean safeNetTried;
    private boolean aladdinTried;
    private boolean safeSignTried;
    private boolean charismathicsTried;
    private boolean cryptovisionTried;
    private boolean nexusTried;
    private boolean zkaTried;
    /** The handles of the connector cards a unit was built for in this search. */
    private final java.util.Set<String> cardHandles = new java.util.HashSet<>();

    public CardConfig(GeneralOptions options) {
        // Null options means only the configured libraries are tried, not all of them.
        this.tryAllLibraries = null != options && options.isPkcs11TryAllLibraries();
    }

    public boolean isTryAllLibraries() {
        return tryAllLibraries;
    }

    /** No PKCS#11 library can be loaded, or every supported one was tried. */
    public boolean isPkcs11Exhausted() {
        // The flags are set once and never cleared, so an exhausted config stays exhausted. The
        // only way out is a new CardConfig.
        return pkcs11Failed || (cardOsTried && safeNetTried && aladdinTried && safeSignTried
                && charismathicsTried && cryptovisionTried && nexusTried && zkaTried);
    }

    public void markPkcs11Failed() {
        pkcs11Failed = true;
    }

    /**
     * Lists the libraries not yet tried. For example, with only CardOS and ZKA tried it gives
     * "SafeNet, Aladdin, SafeSign, Charismathics, Cryptovision, Nexus". With none left and
     * tryAllLibraries set it gives "no more libraries (all libraries)".
     */
    public String describePkcs11Attempts() {
        StringBuilder sb = new StringBuilder();
        append(sb, !cardOsTried, "CardOS");
        append(sb, !safeNetTried, "SafeNet");
        append(sb, !aladdinTried, "Aladdin");
        append(sb, !safeSignTried, "SafeSign");
        append(sb, !charismathicsTried, "Charismathics");
        append(sb, !cryptovisionTried, "Cryptovision");
        append(sb, !nexusTried, "Nexus");
        append(sb, !zkaTried, "ZKA");
        if (sb.length() == 0) {
            sb.append("no more libraries");
        }
        if (tryAllLibraries) {
            sb.append(" (all libraries)");
        }
        return sb.toString();
    }

    /**
     * Adds the ", " separator only after the first name, so there is no leading comma.
     */
    private static void append(StringBuilder sb, boolean open, String name) {
        if (open) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(name);
        }
    }

    /** Whether a unit was built for the connector card of this handle already. */
    public boolean containsCard(String cardHandle) {
        return cardHandles.contains(cardHandle);
    }

    /** Records that a unit was built for the connector card of this handle. */
    public void addCard(String cardHandle) {
        // Adding the same handle again has no effect.
        cardHandles.add(cardHandle);
    }

    public void markSearched() {
        searched = true;
    }

    /** A search ran and left nothing to try, so the next one starts from a fresh config. */
    public boolean needsRestart() {
        // An exhausted config does not force a restart before markSearched, so a search that has
        // not yet run keeps its config.
        return searched && isPkcs11Exhausted();
    }

    public boolean isCardOsTried() { return cardOsTried; }
    public void setCardOsTried() { cardOsTried = true; }
    public boolean isSafeNetTried() { return safeNetTried; }
    public void setSafeNetTried() { safeNetTried = true; }
    public boolean isAladdinTried() { return aladdinTried; }
    public void setAladdinTried() { aladdinTried = true; }
    public boolean isSafeSignTried() { return safeSignTried; }
    public void setSafeSignTried() { safeSignTried = true; }
    public boolean isCharismathicsTried() { return charismathicsTried; }
    public void setCharismathicsTried() { charismathicsTried = true; }
    public boolean isCryptovisionTried() { return cryptovisionTried; }
    public void setCryptovisionTried() { cryptovisionTried = true; }
    public boolean isNexusTried() { return nexusTried; }
    public void setNexusTried() { nexusTried = true; }
    public boolean isZkaTried() { return zkaTried; }
    public void setZkaTried() { zkaTried = true; }
}
