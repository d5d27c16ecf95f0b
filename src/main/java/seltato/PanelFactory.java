package seltato;

import javax.swing.JPanel;

/**
 * The panel of the signature token and the signer that shows its dialogs in that panel, shared by
 * the signing pages.
 */
public class PanelFactory {

    private final JPanel signerPanel;

    private final CryptoFacade signer;

    /**
     * @param signerPanel the panel the signer shows the token dialogs in
     * @param signer      the signer created with that panel
     */
    public PanelFactory(JPanel signerPanel, CryptoFacade signer) {
        this.signerPanel = signerPanel;
        this.signer = signer;
    }

    /**
     * @return the panel the signer shows the token dialogs in
     */
    public JPanel getSignerPanel() {
        return signerPanel;
    }

    /**
     * @return the signer that signs the pages
     */
    public CryptoFacade getSigner() {
        return signer;
    }

    /**
     * This is an alias of getSigner and returns the same object.
     */
    public CryptoFacade getCryptoFacade() {
        return getSigner();
    }

    /**
     * @return the panel the signer shows the token dialogs and its progress in
     */
    public JPanel getSignPanel() {
        return getSignerPanel();
    }

    /**
     * This and getSignPanel both return the one signer panel.
     */
    public JPanel getProgressPanel() {
        return getSignerPanel();
    }

    /**
     * @return true if there is no local signer, so the pages are signed by the server
     */
    public boolean isRemoteSigning() {
        // Decided only by a null signer; the panel may still be set.
        return null == signer;
    }
}
