package seltato;

import welroren.common.GeneralOptions;
import welroren.windows.WinTools;

/**
 * The reader side of a sign unit: it runs the search for the reader and the card, tells the sign
 * unit about inserted and removed cards, and gives the cards their reader.
 */
public class CardContext {

    /** Card type of the German ID card (nPA). */
    public static final long TYPE_NPA = 128L;

    /** Answers to reset of the German ID card, contact and contactless. */
    private static final String[] NPA_ATRS = {
        "3B8A80018031F873F741E082900075",
        "3B8480018082900097",
    };

    private final CardConfig config;
    private final String readerName;
    private final boolean singleReader;
    private final CardInsertionListener listener;
    private final TokenListener progressListener;
    private final ReaderConfig readerConfig;
    private final WinTools winTools;
    private final GeneralOptions options;
    private final boolean autoSelect;
    private final TextLookup keyConfig;
    private final CardOptions cardOptions;
    private SmartCardManager manager;

    public CardContext(CardConfig config, String readerName, boolean singleReader, CardInsertionListener listener,
            TokenListener progressListener, ReaderConfig readerConfig, WinTools winTools, GeneralOptions options,
            boolean autoSelect, TextLookup keyConfig, CardOptions cardOptions) {
        this.config = config;
        this.readerName = readerName;
        this.singleReader = singleReader;
        this.listener = listener;
        this.progressListener = progressListener;
        this.readerConfig = readerConfig;
        this.winTools = winTools;
        this.options = options;
        this.autoSelect = autoSelect;
        this.keyConfig = keyConfig;
        this.cardOptions = cardOptions;
    }

    /**
     * Starts the search for the reader and the card. With waitForCard the call returns once a card
     * was found and identified (or fails).
     */
    public void initialize(boolean waitForCard) throws StatusException {
        SmartCardManager current;
        // The manager is created once under the lock, so concurrent calls start only one search.
        synchronized (this) {
            if (null == manager) {
                // A unit bound to one named reader keeps looking for it until it appears.
                manager = new SmartCardManager(this, readerName, singleReader, readerConfig, winTools, options, autoSelect,
                        keyConfig, cardOptions);
                // A search without a listener reports no insertions or removals.
                if (null != listener) {
                    manager.addListener(listener);
                }
                manager.setStatusCallback(progressListener);
                manager.startSearch(config);
            }
            current = manager;
        }
        // Waiting happens outside the lock, so stop, abort and close can still run while a caller
        // waits for a card.
        if (waitForCard) {
            current.waitForCard(true);
        }
    }

    /** Stops the search; the reader stays open. */
    public synchronized void stop() {
        // The manager is kept, so a later initialize does not start the search again. Only close
        // allows a new start.
        if (null != manager) {
            manager.stopSearch();
        }
    }

    /** Cancels the search and closes the reader. */
    public synchronized void abort() {
        if (null != manager) {
            manager.cancel();
        }
    }

    public synchronized void close() {
        if (null != manager) {
            // The search stops before shutdown. Clearing the manager lets the next initialize
            // build a fresh one.
            manager.stopSearch();
            manager.shutdown();
            manager = null;
        }
    }

    public synchronized CardReader2 getReader() {
        return null == manager ? null : manager.getReader();
    }

    public String getReaderName() {
        CardReader2 reader = getReader();
        // Before a reader is found or after close, the name the unit was configured with is
        // returned.
        return null != reader ? reader.getDescription() : readerName;
    }

    /** The type of the card with this answer to reset; 0 for an unknown card. */
    public long identifyCardType(byte[] atr) {
        if (null == atr) {
            return 0L;
        }
        // The whole ATR must match one of NPA_ATRS exactly. The upper case here requires NPA_ATRS
        // to stay upper case.
        String hex = HexUtil.toHex(atr).toUpperCase();
        for (String npa : NPA_ATRS) {
            if (npa.equals(hex)) {
                return TYPE_NPA;
            }
        }
        return 0L;
    }
}
