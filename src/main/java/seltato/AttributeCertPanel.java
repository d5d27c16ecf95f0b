/*
 * Runs one step of a sign or login dialog: it reads the user's signing certificate from the sign
 * units, can check it against a remote certificate service, and finds a stored attribute
 * certificate or loads one from a file. onEnter starts InitSignTask on a new thread, which fills
 * the certificate fields, may start VerifyCertTask on a further thread, and tries to load a stored
 * attribute certificate. Both tasks and the file path call refreshState, which enables forward
 * once the check has run and the attribute certificate rule holds, and auto-forwards at most once
 * per entry. onForward registers an unknown user with the service, then cancels or passes the
 * forward on.
 */
package seltato;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import welroren.secpki.bo.CertificateCheckResult;
import welroren.secpki.bo.ResVerifyCertificate;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

public class AttributeCertPanel extends StatusPage {

    /**
     * Directory of the last file chooser, reused as its start directory; it is updated even when
     * that dialog is cancelled.
     */
    private File lastDirectory;
    /**
     * Read only in onForward: when true the page cancels instead of passing the forward on to the
     * parent page.
     */
    private boolean forLogin; //true wenn wg login
    /**
     * Starts true and is overwritten from the signer certificate in InitSignTask; when false the
     * forward rule in refreshState is met without any attribute certificate and the load button is
     * hidden, and when true onForward shows a notice if none is loaded.
     */
    private boolean attrCertsOptional = true;
    /**
     * Becomes true after VerifyCertTask gets status 0, or at once when checking is disabled in the
     * configuration; refreshState keeps forward disabled while it is false, and onReset clears it.
     */
    private boolean certChecked;
    /**
     * Set by VerifyCertTask when the check result carries no user id; onForward then registers the
     * user with the certificate bytes gathered in this class.
     */
    private boolean userUnknown;
    /**
     * Set once refreshState has auto-forwarded during the current entry of the page.
     */
    private boolean autoForwarded;

    /**
     * Signing certificate parsed in InitSignTask; it stays null when parsing fails and is passed
     * to the check, the attribute lookup and the person data of a new user.
     */
    private X509CertImpl signerCert;
    /**
     * Raw bytes kept for onForward: the first three come from the sign units result, the attribute
     * bytes from the last loaded attribute certificate; each non-null array becomes one
     * certificate of a new user.
     */
    private byte[] signCertBytes;
    private byte[] encCertBytes;
    private byte[] authCertBytes;
    private byte[] attrCertBytes;

    /**
     * Only records the mode; components are built later, in onInitialize.
     */
    public AttributeCertPanel(boolean forLogin) {
        this.forLogin = forLogin;
    }

    //Component initialization
    @Override
    public void onInitialize() {
        buildLayout();
    }

    //Layout
    private JLabel headerLabel = new JLabel();
    /**
     * Fixed components of the page; the header, title, attribute and progress parts are hidden by
     * onReset and shown again by InitSignTask.
     */
    private JLabel titleLabel = new JLabel();
    private JPanel contentPanel = new JPanel();
    private TitledBorder contentBorder;
    private TitledBorder statusBorder;

    private JLabel attrStatusLabel = new JLabel();
    private JLabel attrLabel = new JLabel();
    private JPanel attrPanel = new JPanel();
    private ImageButton loadButton = new ImageButton();
    private JLabel pathLabel = new JLabel();
    private JTextArea infoArea = new JTextArea();
    private JScrollPane infoScroll = new JScrollPane();
    private JLabel signerLabel = new JLabel();
    private JPanel progressPanel = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private JLabel progressLabel = new JLabel();
    private TitledBorder progressBorder;

    // building layout components
    private final void buildLayout() {
        // Builds the three titled borders, runs the parent initialization, then places every
        // component with a null layout and fixed pixel bounds, so moving anything means editing
        // its Rectangle by hand.
        ButtonFactory buttonFactory = getDialog().getEnvironment().getButtonFactory();
        contentBorder = new TitledBorder(BorderFactory.createLineBorder(
                Color.lightGray, 1),
                                                           AbstractScreen
                .getMessageText(24000004));
        progressBorder = new TitledBorder(BorderFactory.createLineBorder(
                Color.lightGray, 1),
                                               AbstractScreen.getMessageText(
                24000019));
        progressBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));

        contentBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));
        statusBorder = new TitledBorder(BorderFactory.createLineBorder(
                Color.lightGray, 1),
                                          AbstractScreen.getMessageText(
                91000047));
        statusBorder.setTitleFont(new Font("Dialog", Font.PLAIN, 14));

        super.onInitialize();
        setLayout(null);
        setBackground(Color.white);
        this.setSize(838, 768);
        headerLabel.setForeground(Color.black);
        headerLabel.setAlignmentX((float)0.0);
        headerLabel.setRequestFocusEnabled(true);
        headerLabel.setText(AbstractScreen.getMessageText(24000002));
        headerLabel.setBounds(new Rectangle(21, 34, 174, 20));
        headerLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
        titleLabel.setBounds(new Rectangle(200, 34, 579, 20));
        titleLabel.setText(AbstractScreen.getMessageText(24000001));
        titleLabel.setIconTextGap(4);
        titleLabel.setRequestFocusEnabled(true);
        titleLabel.setOpaque(false);
        titleLabel.setBorder(null);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));

        contentPanel.setBackground(Color.WHITE);
        contentPanel.setBorder(contentBorder);
        contentPanel.setBounds(new Rectangle(0, 7, 801, 520));
        contentPanel.setLayout(null);
        contentPanel.setOpaque(true);
        // The sign panel comes from the panel factory; InitSignTask hides it again once the
        // certificates have been read.
        JPanel aPanel = getDialog().getPanelFactory().getSignPanel();
        aPanel.setVisible(true);
        aPanel.setBackground(Color.WHITE);
        aPanel.setBounds(new Rectangle(3, 16, 795, 500));
        aPanel.setLayout(null);
        setStatusText((String)null);

        attrStatusLabel.setForeground(Color.black);
        attrStatusLabel.setBorder(null);
        attrStatusLabel.setOpaque(false);
        attrStatusLabel.setRequestFocusEnabled(true);
        attrStatusLabel.setIconTextGap(4);
        attrStatusLabel.setBounds(new Rectangle(125, 25, 579, 20));
        attrStatusLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));

        attrLabel.setBounds(new Rectangle(21, 25, 100, 20));
        attrLabel.setText(AbstractScreen.getMessageText(24000005));
        attrLabel.setIconTextGap(4);
        attrLabel.setRequestFocusEnabled(true);
        attrLabel.setOpaque(false);
        attrLabel.setBorder(null);
        attrLabel.setForeground(Color.black);
        attrLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));

        attrPanel.setLayout(null);
        attrPanel.setBounds(new Rectangle(0, 456, 795, 115));
        attrPanel.setBorder(statusBorder);
        attrPanel.setBackground(Color.white);
        loadButton.setBounds(new Rectangle(125, 20, 200, 17));
        loadButton.setText("Attributzertifikat einlesen");
        // Clicks reach chooseFile through ChooseFileListener.
        loadButton.addActionListener(new ChooseFileListener(this));
        buttonFactory.configureImageButton(
                "gfx/b_att_zert_einlesen_off.gif",
                "gfx/b_att_zert_einlesen_on.gif", loadButton,
                MessageCatalog.getText(91000100), 200);

        pathLabel.setForeground(Color.black);
        pathLabel.setBorder(null);
        pathLabel.setOpaque(false);
        pathLabel.setRequestFocusEnabled(true);
        pathLabel.setIconTextGap(4);
        pathLabel.setText(AbstractScreen.getMessageText(24000006));
        pathLabel.setBounds(new Rectangle(21, 45, 100, 20));
        pathLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
        infoArea.setText("");
        infoScroll.setBounds(new Rectangle(122, 49, 657, 60));
        infoArea.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
        infoArea.setEditable(false);
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);
        infoScroll.setViewportView(infoArea);

        signerLabel.setForeground(Color.black);
        signerLabel.setBorder(null);
        signerLabel.setOpaque(false);
        signerLabel.setRequestFocusEnabled(true);
        signerLabel.setToolTipText("");
        signerLabel.setIconTextGap(4);
        signerLabel.setText(AbstractScreen.getMessageText(24020004));
        signerLabel.setBounds(new Rectangle(22, 20, 174, 20));
        signerLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));

        progressPanel.setLayout(null);
        progressPanel.setBounds(new Rectangle(0, 576, 795, 75));
        progressPanel.setBackground(Color.white);
        progressPanel.setBorder(progressBorder);
        progressBar.setBounds(new Rectangle(200, 19, 278, 23));
        progressLabel.setFont(new java.awt.Font("Dialog", Font.PLAIN, 14));
        progressLabel.setForeground(Color.black);
        progressLabel.setBorder(null);
        progressLabel.setOpaque(false);
        progressLabel.setRequestFocusEnabled(true);
        progressLabel.setIconTextGap(4);
        progressLabel.setText("...");
        progressLabel.setBounds(new Rectangle(200, 44, 505, 20));


        // contentPanel sits at the top, attrPanel (y 456) holds the load area and progressPanel (y
        // 576) the check progress.
        add(contentPanel, null);
        contentPanel.add(aPanel, null);
        contentPanel.add(headerLabel, null);
        contentPanel.add(titleLabel, null);

        add(attrPanel, null);
        attrPanel.add(loadButton, null);
        attrPanel.add(attrLabel, null);
        attrPanel.add(attrStatusLabel, null);
        attrPanel.add(pathLabel, null);
        attrPanel.add(infoScroll, null);

        add(progressPanel, null);
        progressPanel.add(progressLabel, null);
        progressPanel.add(progressBar, null);
        progressPanel.add(signerLabel, null);

    }


    //Wird von neuem Thread aufgerufen der signierfläche vorbereitet
    class InitSignTask implements Runnable {

        /**
         * Reads the certificates from the sign units; if that throws, the current page is finished
         * with code -12 and nothing after it runs.
         */
        @Override
        public void run() {
            CryptoFacade facade = getDialog().getPanelFactory().getCryptoFacade();

            SignResult sr;
            try {
                sr = facade.initSignUnits(true);
            } catch(Exception ex) {
                Logger.logInfo("initSignUnits failed: "+ex.getMessage());
                Logger.logException(ex);
                ((StatusPage)getDialog().getScreens().getCurrentPage()).finish(-12,
                    MessageCatalog.getText(13000000));
                return;
            }
            // The result's content, signature and certificate arrays are kept as the signing,
            // encryption and authentication certificate bytes.
            signCertBytes = sr.getContent();
            encCertBytes = sr.getSignature();
            authCertBytes = sr.getCertificate();

            // The header starts as a plain message and gets the signer's display name in front of
            // it once the certificate parses.
            String headerText = AbstractScreen.getMessageText(24000012);
            signerCert = null;
            try {
                signerCert = new X509CertImpl(signCertBytes);
                headerText = signerCert.getSubject().getDisplayName() + " " +
                        headerText;
                // A parse failure is only logged: signerCert stays null and attrCertsOptional
                // keeps its value from before, which is true at first.
                attrCertsOptional = signerCert.isUnrestrictedCa();
            }
            catch (Exception ex1) {
                Logger.logException(ex1);

            }

            // When attribute certificates are not optional, the merged attributes of the signer
            // certificate are shown instead and loading is hidden; a null array leaves the text
            // empty, an empty one shows a single default message.
            if(!attrCertsOptional) {
                //make info for certificate
                StringBuilder infoBuilder = new StringBuilder();
                String[] info = ArchiveSignedData.mergeAttributes(signerCert,
                        Collections.emptyList());
                if (null != info) {
                    if (info.length < 1) info = new String[] {
                            AbstractScreen.getMessageText(
                                             91000011)};

                    for (String attr : info) {
                        infoBuilder.append(attr + "\r\n");
                    }
                }

                infoArea.setText(infoBuilder.toString());
                infoArea.setCaretPosition(0);
                attrStatusLabel.setText(AbstractScreen.getMessageText(
                							24000018));
                attrStatusLabel.setVisible(true);
                loadButton.setVisible(false);
            }

            getDialog().getPanelFactory().getSignPanel().setVisible(false);
            headerLabel.setVisible(true);
            setStatusText("Login");
            titleLabel.setText(headerText);
            titleLabel.setVisible(true);
            // The panel now ends at y 455, just above attrPanel at y 456.
            contentPanel.setBounds(new Rectangle(0, 55, 795, 400));
            progressPanel.setVisible(true);

            // With checking enabled the check runs on its own thread and sets certChecked when
            // done; otherwise certChecked is set here at once so refreshState can enable forward.
            if(getDialog().getEnvironment().getConfig().isCertCheckEnabled()) {
                //check user's login certificate at secPKI
                (new Thread(new VerifyCertTask(signerCert))).start();
            }
            else {
         	   progressLabel.setText(AbstractScreen.getMessageText(24020018));
         	   certChecked = true;
            }

            // A lookup failure is shown to the user but does not stop the page; attrCert then
            // stays null and a certificate can still be loaded from a file.
            AttributeCertificate attrCert = null;
            try {
    			attrCert = getAuthDialog().findAttributeCert(signerCert);
            } catch(StatusException ex) {
                Logger.logException(ex);
                getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
                        AbstractScreen.getMessageText(24000013)+ex.getMessage())
                        .setVisible(true);
            }

            // The found message is set only when loading succeeded; loadAttributeCert shows its
            // own error otherwise.
            if(null != attrCert) {
                if(loadAttributeCert(attrCert)) {
                    String msgStr = AbstractScreen.getMessageText(
                    							24000014);
                    attrStatusLabel.setText(msgStr);
                }
            }
            // The button was disabled in onEnter and is enabled here only after the sign units are
            // ready.
            attrPanel.setVisible(true);
            loadButton.setEnabled(true);

            // Runs even while the check is still going; VerifyCertTask calls refreshState again
            // when it finishes.
            refreshState();
        }
    }


    @Override
    public void onReset() {
        // certChecked is cleared between prepareReset and completeReset, so forward stays disabled
        // until the next check, and the panels stay hidden until InitSignTask shows them.
        prepareReset();
        certChecked = false;
        headerLabel.setVisible(false);
        titleLabel.setVisible(false);
        attrStatusLabel.setVisible(false);
        attrPanel.setVisible(false);
        progressPanel.setVisible(false);
        completeReset();
    }


    @Override
    public void onEnter() {
    	getDialog().getEnvironment().getConfig();
        // autoForwarded is cleared under the lock that claimAutoForward also uses, before the task
        // starts, so each entry allows one automatic forward.
        loadButton.setEnabled(false);
        synchronized(this) {
            autoForwarded = false;
        }
        new Thread(new InitSignTask()).start();
    }


    /**
     * Encodes the certificate, registers it with the crypto facade, shows its description and
     * refreshes the forward state, then returns true. Any exception is logged and shown as a
     * message, the status label is hidden, the load button is shown again and false is returned.
     * Called from InitSignTask for a stored certificate and from chooseFile for a file.
     */
    private final boolean loadAttributeCert(AttributeCertificate attrCert) {
        try {
            CryptoFacade cryptoFacade = getDialog().getPanelFactory().getCryptoFacade();
            attrCertBytes = attrCert.getEncoded();

            cryptoFacade.addAttributeCert(attrCertBytes);
            loadButton.setVisible(false);
            infoArea.setText(attrCert.getDescription());
            infoArea.setCaretPosition(0);

            refreshState();
            attrStatusLabel.setVisible(true);
            getForwardButton().requestFocus();

            return true;
        }
        catch(Exception ex) {
            Logger.logException(ex);
            String errorMsg = AbstractScreen.getMessageText(
            								24000007) +
                              ex.getMessage();

            attrStatusLabel.setVisible(false);
            getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
            		errorMsg).setVisible(true);
            loadButton.setVisible(true);
            return false;
        }
    }


    /**
     * Lets the user pick one file with the atz extension, builds an attribute certificate from it
     * and loads it; it is package visible so ChooseFileListener can call it.
     */
    final void chooseFile(ActionEvent ev) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(AbstractScreen.getMessageText(24000008));
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(new FileExtensionFilter("atz"));
        if (null != lastDirectory) fc.setCurrentDirectory(lastDirectory);

        int state = fc.showOpenDialog(getParentComponent());
        // Kept even when the dialog is cancelled, so the next dialog opens where this one ended.
        lastDirectory = fc.getCurrentDirectory();

        if (state == JFileChooser.APPROVE_OPTION) {
            FileInputStream fis = null;
            AttributeCertificate attrCert = null;
            try {
                fis = new FileInputStream(fc.getSelectedFile());
                // A read or parse failure lands in the catch below and shows the file path with an
                // error text; a load failure is reported inside loadAttributeCert and only sets
                // attrCert back to null.
                attrCert = new AttributeCertificate(fis);

                if(!loadAttributeCert(attrCert))
                    attrCert = null;
                else attrStatusLabel.setText(AbstractScreen.getMessageText(24000009));
            }
            catch(Exception ex) {
                Logger.logException(ex);
                String errorMsg = fc.getSelectedFile().getAbsolutePath() +
                                  AbstractScreen.getMessageText(24000010);
                getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
                		errorMsg).setVisible(true);
            }
            finally {
                // Closes the stream in every case and only logs a failed close.
                if(null != fis) {
                    try {
                        fis.close();
                    }
                    catch(Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }
            // Only a certificate that loaded is stored; a store failure is shown, but the loaded
            // certificate stays registered with the crypto facade.
            if(null != attrCert) {
                try {
					getAuthDialog().storeAttributeCert(attrCert);
                }
                catch(Exception ex) {
                    Logger.logException(ex);
                    getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
                    		ex.getMessage()).setVisible(true);
                }
            }
        } //if (fc.showOpenDialog
    }


    /**
     * Forward is enabled only when certChecked is true and at least one attribute certificate is
     * registered, or the configuration does not require one, or attrCertsOptional is false.
     * Example: checked, count 0, required by config and attrCertsOptional true give false, so
     * forward stays disabled until a certificate is loaded.
     */
    private final void refreshState() {
    	boolean requirementsSatisfied = false;

    	if(certChecked) {
    		CryptoFacade cryptoFacade = getDialog().getPanelFactory().getCryptoFacade();
    		int attCount=0;
			try {
				// A failed count query is logged and counted as zero.
				attCount = cryptoFacade.getAttributeCertCount();
			} catch(CodedException ex) {
        		Logger.logError("Could not get the attribute cert count from SecSigner: "+ex.getMessage());
			}
    		if(attCount > 0)
        		requirementsSatisfied = true;
        	else
        		if((!getDialog().getEnvironment().getConfig().isAttributeCertRequired())||
        				!attrCertsOptional)
        			requirementsSatisfied = true;
    	}
        setForwardEnabled(requirementsSatisfied);

        //sollte alles da sein automatisch die Ssignierflächeanzeigen
        if(requirementsSatisfied) {
        	getForwardButton().requestFocus();

        	// claimAutoForward is tested last, so the flag is taken only when auto forward is
        	// configured; of the calls from both task threads, only one per entry forwards.
        	if(getDialog().getEnvironment().getConfig().isAutoForward()
        			&& claimAutoForward())
        		onForward((ActionEvent)null);
        }
    }

    /**
     * Test-and-set under the object's lock: returns true for the first caller after onEnter
     * cleared the flag and false for every caller after it.
     */
    private synchronized boolean claimAutoForward() {
        if(autoForwarded)
            return false;
        autoForwarded = true;
        return true;
    }

    //Progressbalken wird in eigenem Thread getriggert
    class VerifyCertTask implements Runnable {
        private X509CertImpl userCert;

        public VerifyCertTask(X509CertImpl userCert) {
            this.userCert = userCert;
        }

        @Override
        public void run() {
            // The bar is set to 1 of 5 here and to 5 at the end, with no steps between, after
            // success and failure alike.
            progressBar.setMaximum(5);
            progressBar.setVisible(true);
            progressBar.setValue(1);

            progressLabel.setText(AbstractScreen.getMessageText(24020005));

            try {
                ResVerifyCertificate resp;
				// A StatusException from this call, or the one thrown below for a missing result,
				// goes to the catch, which finishes the page with the exception's status.
				resp = getAuthDialog().verifyCertificate(userCert);
                int statusCode = resp.getStatusCode();
                if(0 == statusCode) {
                    CertificateCheckResult checkResult =
                            resp.getCertCheckResult();
                    if(null == checkResult)
                        throw new StatusException(
                                "Cert check result missing in response from SecPKI.");

                    Logger.logInfo(
                            "Login cert check result message from SecPKI: "+
                            checkResult.getCertStatusCheckMsg());
                    // Check type 0 and any other type pick between two progress texts; other types
                    // are also logged.
                    if(0 == checkResult.getCertStatChkTypeId())
                        progressLabel.setText(AbstractScreen.getMessageText(
                        							24000021));
                    else {
                        progressLabel.setText(AbstractScreen.getMessageText(
                        							24000022));
                        Logger.logInfo("check type="+checkResult.getCertStatChkTypeId());
                    }

                    // Set only after a successful check; refreshState reads it to enable forward.
                    certChecked = true;

                    // Is user's login certificate new to SecPKI?
                    userUnknown = (null == checkResult.getPKIUserId());
                    if(userUnknown) {
                        Logger.logInfo("User's certificate is not known in SecPKI. Will create an account at login.");
                    }

                    refreshState();
                }
                else {
                    // Maps the service status to a negative finish code: for example 2003 gives
                    // -25, and any status not listed gives -1. The status message is shown before
                    // the page is finished with that code.
                    int retCode;
                    switch(statusCode) {
                        case 1013:
                            retCode = -23;
                            break;
                        case 1014:
                            retCode = -24;
                            break;
						case 2003:
    						retCode = -25;
    						break;
                        case 2015:
                        	retCode = -22;
                        	break;
                        case 301:
                        	retCode = -21;
                        	break;
                        case 1200:
                        	retCode = -20;
                        	break;
                        case 1201:
                        	retCode = -19;
                        	break;
                        case 105:
                        	retCode = -18;
                        	break;
                        case 115:
                        	retCode = -17;
                        	break;
                        default:
                            retCode = -1;
                    }
                    getDialog().getScreens().getMessageDialogs().create(getParentComponent(), AbstractScreen.getMessageText(24000020) + " "
                            +AbstractScreen.getMessageText(24020015)+" "
                            +resp.getStatusMsg())
                    .setVisible(true);

                    finish(retCode, resp.getStatusMsg());
                }
            }
            catch(StatusException ex) {
                progressLabel.setText(ex.getMessage());
                Logger.logException(ex);
                getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
                        AbstractScreen.getMessageText(24000023) + " "
                        +AbstractScreen.getMessageText(24020015)+" "
                        +ex.getMessage()).setVisible(true);

                finish(ex.getStatus(), ex.getMessage());
            }

            progressBar.setValue(5);
        }
    }

    //Weiter: Nutzer bei Bedarf hinzufügen, dann abbrechen oder weiterschalten
    @Override
    public void onForward(ActionEvent e) {

    	// A failed count query is logged and taken as zero; with zero certificates and
    	// attrCertsOptional true the user only gets a notice, and the forward still goes on.
    	CryptoFacade cryptoFacade = getDialog().getPanelFactory().getCryptoFacade();
		int attCount=0;
		try {
			attCount = cryptoFacade.getAttributeCertCount();
		} catch(CodedException ex) {
    		Logger.logError("Could not get the attribute cert count from SecSigner: "+ex.getMessage());
		}

    	if((0==attCount) && attrCertsOptional)
    		getDialog().getScreens().getMessageDialogs().create(getParentComponent(),
			AbstractScreen.getMessageText(24000016)).setVisible(true);

        // For a user the check did not know, builds a user id holding each non-null certificate
        // byte array with its type id (sign 1, enc 2, auth 4, attr 3), each hashed, plus person
        // data filled from the signer certificate.
        if(userUnknown) {
            // Add user at SecPKI
            UserId userId = new UserId();
            userId.setUserIdTypeId(1L);
            if(null != signCertBytes) {
                UserCertificate newCert = new UserCertificate();
                newCert.setCertificateTypeId(1L);
                newCert.setCertificate(signCertBytes);
                CertificateHashUtil.computeHash(newCert);
                userId.addUserCertificate(newCert);
            }
            if(null != encCertBytes) {
                UserCertificate newCert = new UserCertificate();
                newCert.setCertificateTypeId(2L);
                newCert.setCertificate(encCertBytes);
                CertificateHashUtil.computeHash(newCert);
                userId.addUserCertificate(newCert);
            }
            if(null != authCertBytes) {
                UserCertificate newCert = new UserCertificate();

                newCert.setCertificateTypeId(4L);
                newCert.setCertificate(authCertBytes);
                CertificateHashUtil.computeHash(newCert);
                userId.addUserCertificate(newCert);
            }
            if(null != attrCertBytes) {
                UserCertificate newCert = new UserCertificate();

                newCert.setCertificateTypeId(3L);
                newCert.setCertificate(attrCertBytes);
                CertificateHashUtil.computeHash(newCert);
                userId.addUserCertificate(newCert);
            }

            Person person = new Person();
            CertificateHashUtil.fillPerson(signerCert, person);
            userId.setPerson(person);
            UserPinResponse uprsp = null;
            String msgStr = null;
            try {
				// An exception or a non-zero status gives an error text and status 0 a success
				// text; the message is shown and the page moves on either way.
				uprsp = getAuthDialog().addUser(userId);
            } catch (StatusException e1) {
                Logger.logException(e1);
                msgStr = AbstractScreen.getMessageText(	24000025) + e1.getMessage();
            }

            if(null != uprsp) {
                if(0 == uprsp.getStatusCode()) {
                	msgStr = AbstractScreen.getMessageText(24000024);
                }
                else {
                    msgStr = AbstractScreen.getMessageText(	24000025) + uprsp.getStatusMsg();
                }
            }
            getDialog().getScreens().getMessageDialogs().create(getParentComponent(),msgStr).setVisible(true);
        }
        // In login mode the step is cancelled instead of passing the forward to the parent page.
        if (forLogin)
        	cancel();
        else
        	super.onForward(e);
    }
}
