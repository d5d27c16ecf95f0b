/*
 * Validates a chain of archive timestamps held in timeStamps, where each later entry must cover
 * the encoded info of the entry before it. validateTimeStamp checks one index. For later entries
 * it hashes the previous entry's TimeStampInfo and requires that hash as a leaf of the current
 * hash tree, found through getHashLookup's per-index cache. It then asks
 * TimeStampInfo.verifyHashes to match a tree root, trying up to three root forms for the first
 * entry. Each entry is checked at the date of the next entry, and the last at the supplied date or
 * now. importTimeStamp runs one check and turns a failure into a logged ParseException.
 */
package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ArchiveTimeStampValidator extends AsnObject {

    /**
     * Ordered chain: entry i is checked at entry i+1's date, and entry i+1's tree must contain a
     * hash of entry i's info. Nothing in this class assigns it.
     */
    protected ArchiveTimeStamp[] timeStamps;

    /**
     * Per-index map from leaf hash to leaf node. getHashLookup fills it lazily and nothing removes
     * entries, so a map shows the tree as it was when first requested.
     */
    private HashMap<Integer, HashMap<BinaryData, HashLeafNode>> hashCache = new HashMap<Integer, HashMap<BinaryData, HashLeafNode>>();

    /**
     * Checks the entry at index docId against the current time without the signature check,
     * passing trustedRoot as the document id. Returns quietly when valid; otherwise it logs the
     * summary and every message, then throws.
     */
    public void importTimeStamp(int docId, CertChainValidator2 validator,
                                int trustedRoot)
            throws ParseException {
        ArrayList list = new ArrayList();

        ValidationResult res = validateTimeStamp(
                new Date(), docId, validator, trustedRoot, list, false);

        if (res.isValid()) {
            // Keine Fehler.
            return;
        }

        String posLog = "The archive timestamp " + docId + " to be imported is not valid.";
        Logger.logError(posLog);

        for (String msg : res.getMessages()) {
            Logger.logError(msg);
        }

        // Offset 0 because the failure is not tied to a position in any text.
        throw new ParseException(posLog, 0);
    }

    public abstract Integer getId();

    public ArchiveTimeStamp[] getTimeStamps() {
        return timeStamps;
    }

    // Verifies a timestamp
    protected ValidationResult validateTimeStamp(Date currentDate,
                                                 int timestampIndex,
                                                 CertChainValidator2 levelValidator,
                                                 int documentId,
                                                 List<LogMessage> logMessages,
                                                 boolean signatureCheck)
            throws ParseException, CertificateException2 {

        List<String> validationMsgs = new ArrayList<String>();
        List<String> validationFields = new ArrayList<String>();
        boolean warnings = false;

        TimeStampInfo timeStampInfo = timeStamps[timestampIndex].
                getTimestampInfo();

        HashNode hashTree = timeStamps[timestampIndex].getHashTree();

        Date timeStampDate = timeStampInfo.getDate();

        // For index > 0, timestampInfo holds the previous entry's encoded info. The three hash
        // arrays receive the tree's candidate roots, and digest stays null whenever a hash tree
        // exists.
        byte[] timestampInfo = null;
        byte[] digest = null;
        byte[] sortedBinary = null;
        byte[] sortedAsn = null;
        byte[] overHash = null;

        // First timestamp
        if (timestampIndex == 0) {
            // The first entry has no predecessor to hash, so it can only be verified through its
            // own hash tree; without one, validation throws.
            if (null == hashTree) {
                String posLog = MessageCatalog.getText(90000099);
                validationMsgs.add(posLog);
                validationFields.add(timeStamps[0].toString());
                throw new ParseException(posLog, 0);
            }
        }
        else {
            // A failure to encode the previous entry is logged and rethrown as a ParseException
            // that carries the cause's message.
            try {
                // Retrieve saved TimeStampInfo from previous archive timestamp
                timestampInfo = timeStamps[timestampIndex - 1].getTimestampInfo().getEncoded();
            } catch (Exception ex) {

                Logger.logException(ex);
                String logErrMess = MessageCatalog.getText(90000089) + ex.getMessage();
                validationMsgs.add(logErrMess);
                validationFields.add(ex.toString());
                throw new ParseException(logErrMess, 0);
            }
        }

        // Check hashTree for validity
        if (null != hashTree) {
            // computeHashes yields three candidate roots (binary-sorted, sorted, and the
            // original-order over-hash), and each is tried in turn by verifyHashes below.
            try {
                HashTreeRoot htr = hashTree.computeHashes();
                sortedBinary = htr.getBinaryHash();
                sortedAsn = htr.getSortedHash();
                overHash = htr.getOriginalHash();

            } catch (Exception ex) {
                Logger.logException(ex);
                String logErrMess = MessageCatalog.getText(90000089) + ex.getMessage();
                validationMsgs.add(logErrMess);
                validationFields.add(ex.toString());
                throw new ParseException(logErrMess, 0);
            }


            if (timestampIndex != 0) {
                // The previous info is hashed with the algorithm named in this entry's own digest
                // info, so the result can match a leaf this entry's tree was built with.
                Digest messageDigest = DigestFactory.getDigest(
                        timeStampInfo.getDigestInfo().getIdentifier());
                messageDigest.update(timestampInfo);
                byte[] currentSortedHash = messageDigest.digest();

                // In der vorigen Iteration hatte dieser Hashwert an
                // irgendeiner Stelle im Baum vorkommen müssen. Ansonsten
                // handelt es sich bei den Zeitstempeln mit größerem
                // Index um evtl. gefälscht unterschobene Zeitstempel.
                HashLeafNode foundNode =
                        getHashLookup(timestampIndex).get(
                                new BinaryData(currentSortedHash));

                // A missing leaf ends validation with an exception rather than with an invalid
                // result.
                if (null == foundNode) {
                    String posLog = MessageCatalog.getText(90001100);
                    validationMsgs.add(posLog);
                    validationFields.add(
                            timeStamps[timestampIndex].toString());
                    throw new ParseException(posLog, 0);
                }
            }

        } else {// No hashtree,
            // Reached only for index > 0, since index 0 without a tree threw above. The encoded
            // previous info itself goes to verifyHashes, and the roots stay null.
            digest = timestampInfo;
        }


        // Log entry 1013 records the entry's own date and is added before any verification outcome
        // is known.
        if (null != logMessages) {
            logMessages.add(new LogMessage(1013, timeStampDate));
        }

        Date timestampVerificationDate = null;

        // Example with three entries: index 0 is checked at entry 1's date, index 1 at entry 2's
        // date, and index 2 at currentDate, or at now when that is null.
        if (timestampIndex >= (timeStamps.length - 1)) {   // Last timestamp: use the given date or now
            timestampVerificationDate = (null == currentDate) ? new Date() : currentDate;
        } else {  // Retrieve Date of next timestamp
            timestampVerificationDate = timeStamps[timestampIndex + 1].getTimestampInfo().getDate();
        }

        Logger.logTrace("Validating the timestamp's algorithms for the date " +
                timestampVerificationDate);

        boolean verifyOverHashes = false;
        boolean verifySortedAsn = false;
        boolean verifyDigest = false;

        try {

            boolean doCheckCertValidity = true;
            // Verifikation der Binary Sorted Hashes
            ArrayList val1Messages = new ArrayList();
            ArrayList val1Reasons = new ArrayList();
            ArrayList val1LogMessages = new ArrayList();
            ArrayList val1Warnings = new ArrayList();

            Logger.logVerbose("Checking whether the timestamp matches the binary " +
                    "sorted hashes.");
            // Every entry first tries the binary-sorted root. Each attempt writes into its own
            // lists, so only the messages of the attempt that is kept reach validationMsgs.
            verifyDigest = timeStampInfo.verifyHashes(digest,
                    sortedBinary, timestampVerificationDate, levelValidator,
                    val1Messages, val1Reasons, val1Warnings, val1LogMessages,
                    documentId, signatureCheck, doCheckCertValidity);

            // Falls 1. Zeitstempel: Verifizierung des vorsortierten Hashes
            if (!verifyDigest && (timestampIndex == 0)) {

                // Verifikation der Hashes in Orig.Order
                ArrayList val2Messages = new ArrayList();
                ArrayList val2Reasons = new ArrayList();
                ArrayList val2LogMessages = new ArrayList();
                ArrayList val2Warnings = new ArrayList();

                Logger.logVerbose("Checking whether the timestamp matches the " +
                        "hashes in their original order.");
                // These fallbacks run only for index 0; later entries accept only the
                // binary-sorted root.
                verifySortedAsn = timeStampInfo.verifyHashes(digest,
                        sortedAsn, timestampVerificationDate, levelValidator,
                        val2Messages, val2Reasons, val2Warnings, val2LogMessages,
                        documentId, signatureCheck, doCheckCertValidity);

                if (!verifySortedAsn) {
                    // Verifikation der OverHashes in Orig.Order
                    ArrayList val3Messages = new ArrayList();
                    ArrayList val3Reasons = new ArrayList();
                    ArrayList val3LogMessages = new ArrayList();
                    ArrayList val3Warnings = new ArrayList();

                    Logger.logVerbose("Checking whether the timestamp matches the " +
                            "binary sorted overhashes over document hashes in " +
                            "their original order.");

                    // Last fallback: the root built from over-hashes in original order.
                    verifyOverHashes = timeStampInfo.verifyHashes(digest,
                            overHash, timestampVerificationDate,
                            levelValidator, val3Messages, val3Reasons,
                            val3Warnings, val3LogMessages, documentId,
                            signatureCheck, doCheckCertValidity);

                    // If verified with OverHashes in Original Order
                    if (verifyOverHashes) {
                        validationMsgs.addAll(val3Messages);
                        validationFields.addAll(val3Reasons);
                        if (null != logMessages) {
                            logMessages.addAll(val3LogMessages);
                        }
                    }
                } else { // verify with Sorted ASN success..
                    validationMsgs.addAll(val2Messages);
                    validationFields.addAll(val2Reasons);
                    if (null != logMessages) {
                        logMessages.addAll(val2LogMessages);
                    }
                }
            }  // end verify sorted ASN, 1st timestamp

            // If neither the original order nor the over hashes verified,
            // add the binary sorted validation to the log
            if (!verifySortedAsn && !verifyOverHashes) {
                // Also reached when the binary-sorted check succeeded, whose messages are then
                // kept. When all three attempts fail, only the first attempt's messages are
                // reported.
                validationMsgs.addAll(val1Messages);
                validationFields.addAll(val1Reasons);
                if (null != logMessages) {
                    logMessages.addAll(val1LogMessages);
                }

            }

        } catch (Exception ex) {
            // Any exception during verification, unchecked ones included, becomes a ParseException
            // with the cause's message.
            Logger.logException(ex);
            String posLog = "Fehler bei der Verifikation des Zeitstempels: " + ex.getMessage();
            validationMsgs.add(posLog);
            validationFields.add(ex.toString());
            throw new ParseException(posLog, 0);
        }


        // The entry counts as valid if any one of the three root forms matched.
        boolean verified = verifyDigest || verifySortedAsn || verifyOverHashes;
        HashTreeNode rootNode = timeStamps[timestampIndex].getHashTree();

        if (null != rootNode) {
            // Records which form matched: 1 for binary-sorted, 2 for sorted, 3 for over-hashes.
            // The value 3 is also set when none matched.
            rootNode.setRootHashOrder(verifyDigest ? 1 : verifySortedAsn ? 2 : 3);
        }

        Logger.logVerbose("Archive time stamp " +
                timestampIndex + " of " + timeStampDate +
                " valid in original order = " + verifySortedAsn +
                ", in binary sorted order = " +
                verifyDigest +
                ", in original order over binary sorted sub-over-hashes = " +
                verifyOverHashes + ".");


        // A root mismatch returns an invalid result, while structural failures above throw
        // instead.
        return new ValidationResult(timeStampInfo, timeStampDate,
                verified, validationMsgs,
                validationFields, warnings);

    }

    /**
     * Precondition: timeStamps[index] must have a hash tree, because enumerateSubtree is called on
     * it directly.
     */
    protected Map<BinaryData, HashLeafNode> getHashLookup(int index) {

        HashMap<BinaryData, HashLeafNode> map =
                hashCache.get(index);

        if (null == map) {

            HashNode hashTree =
                    timeStamps[index].getHashTree();

            map = new HashMap<BinaryData, HashLeafNode>();

            // Cached on first use, so later calls for the same index reuse the map without walking
            // the tree again.
            hashCache.put(index, map);

            // Gehe den gesamten Hash Baum des Zeitstempels durch und suche den
            // Hash der vorhergehenden Iteration:
            Enumeration nodes = hashTree.enumerateSubtree();

            // Gehe alle Elemente im Hashbaum die Leafs sind durch
            while (nodes.hasMoreElements()) {

                HashNode curr =
                        (HashNode) nodes.nextElement();

                // Inner nodes are skipped, because only leaf hashes can match a previous entry's
                // info hash.
                if (!(curr instanceof HashLeafNode)) {
                    continue;
                }

                HashLeafNode leaf = (HashLeafNode) curr;

                // The bytes are wrapped because a raw byte[] key would match only the same array
                // instance. If two leaves share a hash, the later one replaces the earlier.
                map.put(new BinaryData(leaf.getHash()),
                        (HashLeafNode) curr);

            }

        }

        return map;
    }

}
