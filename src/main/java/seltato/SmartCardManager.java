/*
 * Runs a daemon thread that finds a card reader, polls it every 500 ms for a token and turns an
 * inserted card into a SmartCard object. During each poll the thread holds the manager's monitor
 * while it writes the reader, the card and the status flags, then calls notifyAll. waitForCard and
 * restartSearch wait on that same monitor until a reader, a card, a failure or a cancellation is
 * recorded. Registered insertion listeners receive each new card and may veto it. A veto, a failed
 * identification or a missing reader becomes a StatusException for the waiting caller, and
 * startSearch must run before closeReader or joinSearchThread, which use the thread it creates.
 */
package seltato;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

/**
 * Search for card reader and smart card.
 */
public final class SmartCardManager implements SearchControl {
    /**
     * Set by the search thread when findReader returns a reader, and set to null on close,
     * disconnect or a failed poll; while it is null the thread searches again on its next pass.
     */
    private CardReader2 reader;
    /**
     * Holds the identified card, or null while no card is identified; cleared when a processed
     * card is removed.
     */
    private SmartCard card;
    private CardContext terminal;

    private boolean autoSelect;

    private TextLookup keyConfig;

    private CardOptions cardOptions;

    /**
     * Volatile because other threads set it while the search loop reads it on each pass; the loop
     * ends only after the current poll and its 500 ms sleep.
     */
    private volatile boolean stopRequested;

    /**
     * True once identification has run for the present card, even if it produced no card; this
     * stops updateCardState from identifying again on every poll, and resetCard clears it only
     * when retryReader is set.
     */
    private boolean initialized;
    /**
     * True while a present card has been seen, so resetCard clears the card and calls the removal
     * listeners once per removal rather than on every empty poll.
     */
    private boolean processed;
    /**
     * Set at the end of every poll; waitForCard(true) and restartSearch wait for it.
     */
    private boolean searchDone;
    private List<CardInsertionListener> listeners;
    private TokenListener statusCallback;
    private String readerNameFilter;
    private ReaderConfig searchParams;
    /**
     * Set when no reader is found and retries are off; it ends waits with code 605.
     */
    private boolean noReaderFound;
    /**
     * The veto from the first listener that rejected the card; waitForCard turns it into a
     * StatusException.
     */
    private PropertyVetoException vetoException;
    private boolean cancelled;
    /**
     * When true, a missing reader is searched for again every 2 s and a removed card clears
     * initialized so the next card is identified; when false, a missing reader ends the thread.
     */
    private boolean retryReader;
    private GeneralOptions options;
    /**
     * Identification failure kept for waitForCard(true), which throws it once and clears it.
     */
    private StatusException pendingError;
    private WinTools winTools;
    private CardSearchThread searchThread;

    public SmartCardManager(CardContext terminal, String readerNameFilter, boolean retryReader, ReaderConfig searchParams, WinTools winTools, GeneralOptions options, boolean autoSelect, TextLookup keyConfig, CardOptions cardOptions) {
        this.terminal = terminal;
        stopRequested = false;
        initialized = false;
        processed = false;
        this.searchParams = searchParams;
        this.winTools = winTools;
        this.options = options;
        this.retryReader = retryReader;
        this.autoSelect = autoSelect;
        this.keyConfig = keyConfig;
        this.cardOptions = cardOptions;
        searchDone = false;
        listeners = new ArrayList<CardInsertionListener>();
        // A null filter is stored as an empty string, so findReader never gets null for it.
        this.readerNameFilter = (readerNameFilter != null) ? readerNameFilter : "";
        noReaderFound = false;
        vetoException = null;
        cancelled = false;
    }

    public SmartCard getCard() {
        return card;
    }

    /** Wait until a card reader has been found.
     *
     * If the waitForInit parameter is true, it also waits for identification
     * of the inserted card to be finished.
     *
     * @param waitForInit true if the func should also wait for initialization
     *                    of the card
     */
    public synchronized void waitForCard(boolean waitForInit) throws StatusException {
        // First phase: wait on this monitor until the thread records a reader or one of the three
        // ending states; every notifyAll rechecks the condition, and an interrupt only resumes the
        // wait.
        while (reader == null && !noReaderFound && !cancelled && vetoException == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        // Checks run in a fixed order: no reader, then cancellation, then veto, so a missing
        // reader wins over a later cancel.
        if (noReaderFound) {
            throw new StatusException(605, "No reader found");
        }

        if (cancelled) {
            throw new StatusException(602, "Smart card search canceled");
        }

        if (vetoException != null) {
            int code = 602;
            PropertyChangeEvent propertyChangeEvent = vetoException.getPropertyChangeEvent();
            // A veto whose event property name matches the cancel marker gives code 615; any other
            // veto, or one with no event, gives 602 with the veto message.
            if (null != propertyChangeEvent &&
                    "prop-veto-cancel-SecSigner".equals(propertyChangeEvent.getPropertyName())) {
                Logger.logWarning("A smart card insertion listener has rejected the inserted card and requests SecSigner to cancel.");
                code = 615;
            }

            throw new StatusException(code, vetoException.getMessage());
        }

        // With waitForInit false, the call returns once a reader exists, and the card may still be
        // null.
        if (!waitForInit) {
            return;
        }

        // Second phase: wait until a poll has finished and identification has run, or until
        // cancel; an empty poll sets searchDone but not initialized, so the wait lasts until a
        // card is inserted.
        while (!cancelled && (!searchDone || !initialized)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Logger.logWarning("interrupted during waitForSmartCardInit: " + e.getMessage());
            }
        }

        if (cancelled) {
            throw new StatusException(602, "Canceled during smart card search");
        }
        if (vetoException != null) {
            int code = 602;
            PropertyChangeEvent propertyChangeEvent = vetoException.getPropertyChangeEvent();
            if (null != propertyChangeEvent &&
                    "prop-veto-cancel-SecSigner".equals(propertyChangeEvent.getPropertyName())) {
                Logger.logWarning("A smart card insertion listener has rejected the inserted card and requests SecSigner to cancel.");
                code = 615;
            }
            throw new StatusException(code, vetoException.getMessage());
        }
        // The stored error is cleared before it is thrown, so a later call does not throw it
        // again.
        if (null != pendingError) {
            StatusException t = pendingError;
            pendingError = null;
            throw t;
        }
        // Reached when identification ran but produced no card, for example when a card
        // constructor threw CardStatusException and it was only logged.
        if (null == card) {
            throw new StatusException(606, "No card found.");
        }
    }

    /**
     * Maps the type value that the terminal derives from the ATR to a display name and a SmartCard
     * subclass; it is called only from updateCardState under the monitor, and the card is set to
     * null first so that any failure leaves no card.
     */
    private final void identifyCard(byte[] atr) throws StatusException {
        Logger.logInfo("Identifying inserted smart card");
        card = null;

        long cardt = terminal.identifyCardType(atr);
        // The name lookup uses separate ifs; an unmatched value keeps "unknown", and that is also
        // what the callback receives before the zero check.
        String cartName = "unknown";
        if (cardt == 32L) {
            cartName = "A-Trust";
        }
        if (cardt == 2097152L) {
            cartName = "A-Trust ECC ACOS";
        }
        if (cardt == 2147483648L) {
            cartName = "A-Trust ECC CardOS 5.3";
        }
        if (cardt == 524288L) {
            cartName = "Deutsche Telekom TeleSec ECC";
        }
        if (cardt == 64L) {
            cartName = "BNotK UA";
        }
        if (cardt == 1024L) {
            cartName = "Siemens Mitarbeiterkarte V4.2C";
        }
        if (cardt == 8L) {
            cartName = "Siemens Mitarbeiterkarte V5.3";
        }
        if (cardt == 33554432L) {
            cartName = "Deutsche Rentenversicherung";
        }
        if (cardt == 32768L) {
            cartName = "D-Trust card V4.1/V4.4";
        }
        if (cardt == 4L) {
            cartName = "elektronische Gesundheitskarte";
        }
        if (cardt == 16L) {
            cartName = "e-card B\u00fcrgerkarte";
        }
        if (cardt == 128L) {
            cartName = "Personalausweis";
        }
        if (cardt == 34359738368L) {
            cartName = "eA light CardOS 5.0";
        }

        // The type is logged in hex, so a value of 32 appears as "20".
        Logger.logInfo("Most likely card type=" + Long.toHexString(cardt) + " (" + cartName + ")");
        if (null != statusCallback) {
            statusCallback.onError(1, cartName);
        }
        // Zero is the only value rejected here; an unlisted nonzero value matches no branch below,
        // leaves the card null and ends in the unknown-type callback.
        if (cardt == 0) {
            throw new StatusException(606, "Inserted card type is unknown.");
        }
        try {

            // The construction branches follow the same values as the name table; a
            // CardStatusException from any of them is logged instead of thrown.
            if (cardt == 32L) {
                card = new ATrustCard(terminal);
            } else if (cardt == 2097152L) {
                card = new EccCard(terminal, false);
            } else if (cardt == 2147483648L) {
                card = new EccCard(terminal, true);
            } else if (cardt == 524288L) {
                // The default choice comes from the options; the branch below can override it.
                boolean useNetKeyInsteadOfSigG = this.getOptions().isTcosCardSignWithNetkeyInsteadOfSigg();

                // This runs only with a callback and the choice option on. The card is opened once
                // with the default application to read its signature certificate. A certificate
                // name starting with "TKS" selects the alternate mode without asking; otherwise,
                // or when the certificate is missing or cannot be parsed, the user is asked
                // through askUseNetKey.
                if (null != statusCallback && this.getOptions().isTcosCardSignWithNetkeyChoice()) {
                    // check whether we have a qualified certificate and/or ask the user
                    card = CardTokenImpl.create(terminal, !useNetKeyInsteadOfSigG);

                    byte[] certificate = card.getSignatureCertificateBytes();
                    try {
                        if (null == certificate) {
                            throw new Exception("SmartCard lacks signature certificate.");
                        }
                        X509CertImpl cert = new X509CertImpl(certificate);
                        if (cert.getName().startsWith("TKS")) {
                            Logger.logInfo("TeleSec card lacks qualified certificate.");
                            useNetKeyInsteadOfSigG = true;
                        } else {
                            useNetKeyInsteadOfSigG = statusCallback.askUseNetKey();
                        }
                    } catch (Exception x) {
                        Logger.logVerbose("TeleSec card: " + x.getMessage());
                        useNetKeyInsteadOfSigG = statusCallback.askUseNetKey();
                    }
                }
                // The card is always reopened with the final choice, which replaces the probe
                // instance made above.
                card = CardTokenImpl.create(this.terminal, !useNetKeyInsteadOfSigG);

            } else if (cardt == 64L) {
                card = new BNotKCard(terminal);
            } else if (cardt == 1024L) {
                card = new SiemensPinCard(terminal, false);
            } else if (cardt == 8L) {
                card = new SiemensPinCard(terminal, true);
            } else if (cardt == 33554432L) {
                card = CardTokenBase.detectCardType(terminal);
            } else if (cardt == 32768L) {
                card = DTrustCard.create(terminal, keyConfig);
            } else if (cardt == 4L) {
                card = EgkCard.create(terminal);
            } else if (cardt == 16L) {
                card = new EcardPinCard(terminal, atr);
            } else if (cardt == 128L) {
                card = new NpaCard(terminal, autoSelect, null, cardOptions);
            } else if (cardt == 34359738368L) {
                card = new EaLightCard(terminal);
            }
        } catch (CardStatusException e) {
            Logger.logException(e, cartName + " smart card not available");
        }
        if (null != card) {
            Logger.logInfo("Smart card found: " + card.getCardName());
            Logger.logInfo("Smart card reader firmware: " + card.getReaderFirmware());
            // Thrown after card has been assigned and cleared again. With null options this check is
            // skipped and any reader is accepted.
            if (null != options && !options.isSupportReaderPcscWithoutSecurePin() && !card.usesSecurePinEntry()) {
                // Because the card is cleared, updateCardState skips the listeners and stores this
                // exception as pendingError.
                SmartCard rejected = card;
                card = null;
                throw new StatusException("Card reader " + terminal.getReaderName() + " is not accepted, because it does not support secure PIN entry in combination with a smartcard of type " + rejected.getCardName());
            }
            if (null != statusCallback) {
                statusCallback.onError(1, card.getCardName());
            }
        } else {
            // The callback gets code 1 with a card name when a card was built, and code 2 with the
            // fixed unknown text when none was.
            if (null != statusCallback) {
                statusCallback.onError(2, "Unbekannter Typ");
            }
        }
    }

    /**
     * Reports the fixed PKCS#11 type name first, then opens the card through the reader; this path
     * has no secure-PIN check, unlike identifyCard.
     */
    private final void identifyPkcs11Card(Pkcs11Card pkcs11) throws StatusException {
        if (null != statusCallback) {
            statusCallback.onError(1, Pkcs11Card2.TYPE_NAME);

        }
        card = Pkcs11Card2.open(pkcs11, terminal);
        if (null != card) {
            Logger.logInfo("PKCS#11 SmartCard found: " + card.getCardName());
            Logger.logInfo("PKCS#11 Smartcard reader firmware: " + card.getReaderFirmware());
        } else {
            if (null != statusCallback) {
                statusCallback.onError(2, "Unbekannter Typ");
            }
        }
    }

    /**
     * Only sets the flag; it does not wake waiters or close the reader.
     */
    public void stopSearch() {
        stopRequested = true;
    }

    /**
     * Needs startSearch to have created the thread.
     */
    public void joinSearchThread() throws InterruptedException {
        searchThread.join();
    }

    /**
     * Package-private; a null config makes the thread build a default CardConfig from the options,
     * and the thread name joins the thread id and the caller id.
     */
    final void startSearch(CardConfig config) {
        searchThread = new CardSearchThread(this, config);
        searchThread.setName("Card-" + IdentityUtil.threadId(searchThread) + ">" + IdentityUtil.callerId());
        Logger.logVerbose("New SmartCard search thread created, designation is " + searchThread.getName());
        searchThread.start();
    }

    /**
     * Does something only when no search thread is alive. It clears searchDone and the stop flag,
     * starts a thread with a default config, and blocks until the first poll finishes or no reader
     * is found.
     */
    public void restartSearch() {
        boolean alive = false;
        if (searchThread != null) {
            alive = searchThread.isAlive();
        }
        if (!alive) {
            searchDone = false;
            stopRequested = false;
            startSearch(null);
            synchronized (this) {
                while (!searchDone && !noReaderFound) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // The card may come from the new poll or may remain from before; if the select fails,
            // resetCard drops it and tells the listeners it was removed.
            if (null != card) {
                try {
                    card.select();
                } catch (Exception e) {
                    Logger.logWarning("The newly created search thread tried a select on the inserted card which did not succeed. The card needs a reset: " + e.getLocalizedMessage());
                    resetCard();
                }
            }
        }
    }

    public CardReader2 getReader() {
        return reader;
    }

    public GeneralOptions getOptions() {
        return this.options;
    }


    /**
     * Checks the reader for a card and identifies a newly inserted one.
     */
    private final synchronized void updateCardState() throws StatusException {
        // Runs on the search thread with the monitor held. A present card is identified only on
        // the first poll that finds no card and initialized false, so a card is identified once
        // per insertion.
        boolean cardPresent = false;

        if (reader != null) {
            cardPresent = reader.isTokenPresent();
        }

        if (cardPresent) {
            processed = true;
            if (card == null && !initialized) {
                if (null != statusCallback) {
                    statusCallback.startProgress();
                }

                byte[] atr = reader.getAtr();
                try {
                    // The generic path is taken unless the reader is a Pkcs11Card and the options
                    // are null or allow PKCS#11. For example, with null options and a Pkcs11Card
                    // reader both operands are false, so the PKCS#11 path runs.
                    if ((null != options && !options.isSupportReaderPkcs11()) || !(reader instanceof Pkcs11Card)) {
                        identifyCard(atr);
                    } else {
                        identifyPkcs11Card((Pkcs11Card) reader);
                    }
                } catch (StatusException ex) {
                    // The error is stored rather than thrown, so initialized is still set and the
                    // poll still ends with notifyAll.
                    pendingError = ex;
                }
                if (null != card) {
                    // Listeners are called in the order they were added, and the first veto stops
                    // the rest.
                    for (CardInsertionListener listener : listeners) {
                        try {
                            listener.onCardInserted(card, statusCallback, null);
                        } catch (PropertyVetoException e) {
                            Logger.logException(e);
                            vetoException = e;
                            break;
                        }
                    }
                }
                // Set even after a failure or a veto, so a present card is not identified again
                // every 500 ms.
                this.initialized = true;
                if (null != statusCallback) {
                    statusCallback.stopProgress();
                }
            }
        } else {
            // Runs when there is no reader or the reader reports no token.
            resetCard();
        }

        // Every poll that completes ends here and wakes both waitForCard and restartSearch.
        searchDone = true;
        notifyAll();
    }

    /**
     * Runs on every empty poll, so cardRemoved reaches the callback on each such poll while a
     * reader exists. The card is cleared and the listeners are told only once per processed card.
     * Without retryReader, initialized stays true, so a later card is not identified.
     */
    private final void resetCard() {
        if (null != statusCallback && null != reader) {
            statusCallback.cardRemoved();
        }

        if (processed) {
            processed = false;
            card = null;
            if (retryReader) {
                initialized = false;
            }
            for (CardInsertionListener listener : listeners) {
                listener.onCardRemoved();
            }
        }
    }

    /**
     * Listeners are called on the search thread, in the order they were added.
     */
    public void addListener(CardInsertionListener l) {
        listeners.add(l);
    }

    /**
     * A null callback is ignored and the previous one is kept; attach hands the callback this
     * manager so it can cancel or shut down the search.
     */
    public void setStatusCallback(TokenListener statusCallback) {
        if (null != statusCallback) {
            this.statusCallback = statusCallback;
            statusCallback.attach(this);
        }
    }

    /**
     * Uses the thread name, so startSearch must have run. The reader is set to null in finally
     * even if disconnect fails, which makes a running thread search again.
     */
    public void closeReader() {

        Logger.logInfo(searchThread.getName() + " closing reader");
        synchronized (this) {
            Logger.logInfo(searchThread.getName() + " close");
            if (null != reader) {
                try {
                    reader.disconnect();
                } catch (Exception e) {
                    Logger.logError("Error when closing card reader : " + e.getMessage());
                } finally {
                    reader = null;
                }
            }
        }
    }

    /**
     * Sets the cancel flag and stops the loop, closes the reader, sets the global wait mode to 2,
     * then wakes waitForCard so that it throws 602.
     */
    @Override
    public void cancel() {
        cancelled = true;
        stopSearch();
        closeReader();
        CardReader2.setWaitMode(2);
        synchronized (this) {
            notifyAll(); // notify the waitForCard() function
        }
    }

    /**
     * Closes the reader and sets wait mode 1 without setting the stop flag, so a running thread
     * finds the reader null and searches again.
     */
    @Override
    public void shutdown() {
        closeReader();

        CardReader2.setWaitMode(1);
    }

    /**
     * Inner class, so it reads and writes the manager's fields directly.
     */
    class CardSearchThread extends Thread {
        private SmartCardManager owner;
        private CardConfig searcher;

        public CardSearchThread(SmartCardManager owner, CardConfig searcher) {
            // A daemon thread does not keep the JVM running.
            setDaemon(true);
            this.owner = owner;
            this.searcher = (searcher == null) ? new CardConfig(options) : searcher;
        }

        @Override
        public void run() {
            // Called once on this thread, before any polling.
            SecPkiSessionRegistry.getInstance().ensureRequestScope();
            while (!stopRequested) {
                // A config that asks for a restart is replaced by a fresh one built from the
                // options and marked as searched.
                if (searcher.needsRestart()) {
                    Logger.logInfo("Restarting card reader search");
                    this.searcher = new CardConfig(options);

                    searcher.markSearched();
                }

                if (null == reader) {
                    try {
                        reader = CardReader2.findReader(owner, readerNameFilter, searcher, statusCallback, searchParams, winTools, options);
                    } catch (Exception e) {
                        Logger.logException(e);
                        Logger.logError("Exception while searching card reader");
                    }
                    searcher.markSearched();

                    // With retries on, a fresh config is prepared for the next attempt; with
                    // retries off, the failure is recorded and reported to the callback with code
                    // 2.
                    if (null == reader) {
                        if (retryReader) {
                            Logger.logInfo("Restarting card reader search, because the reader could not be found. Maybe it is not connected.");
                            this.searcher = new CardConfig(options);
                        } else {
                            Logger.logError("No card reader found. Giving up.");
                            noReaderFound = true;
                            if (null != statusCallback) {
                                String msg = MessageCatalog.getText(10280110);
                                statusCallback.reportStatus(2, msg);
                            }
                        }
                    } else {
                        Logger.logInfo("Card reader found: " + reader.getDescription());
                    }

                    // Waiters are woken in both cases, so waitForCard sees either the new reader
                    // or noReaderFound.
                    synchronized (owner) {
                        owner.notifyAll();
                    }

                    // With retries on, the thread sleeps 2 s and skips the poll; with retries off,
                    // it returns at once and the cleanup after the loop does not run.
                    if (null == reader) {
                        if (retryReader) {
                            try {
                                sleep(2000);
                            } catch (Exception x) {
                                Logger.logVerbose("sleep before reopening lost reader interrupted");
                            }
                            continue;
                        } else {
                            return;
                        }
                    }

                }

                // Any exception from the poll disconnects and drops the reader, resets the card
                // and prepares a fresh config, so the next pass searches again.
                try {
                    synchronized (owner) {
                        updateCardState();
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                    Logger.logError("Exception while searching for smart cards: " + e + " Reseting card reader");
                    try {
                        if (null != reader) {
                            reader.disconnect();
                        }
                    } catch (Exception ex) {
                        Logger.logError("Error when closing card reader : " + ex.getMessage());
                    } finally {
                        reader = null;
                    }
                    resetCard();
                    searcher = new CardConfig(options);
                }
                try {
                    // Sets the polling interval between card-state checks.
                    sleep(500);
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }
            }

            // Reached only after the loop ends at a stop request; the progress display is closed
            // and any reader still open is disconnected.
            if (null != statusCallback) {
                statusCallback.stopProgress();
            }

            if (stopRequested && reader != null) {
                try {
                    reader.disconnect();
                } catch (Exception e) {
                    Logger.logError("Error when closing card reader : " + e.getMessage());
                } finally {
                    reader = null;
                }
            }
        }
    }

}
