/*
 * Keeps yearly usage counts for verifications, log-ins, SMS, identifications and signature
 * creations, checks each against the limit in the licence, and writes them to one database row.
 * Each count method raises an in-memory total and a matching pending field together, then calls
 * checkAndWarnLicence, which throws above the limit and warns from 90 percent. Methods that also
 * charge a user contingent take both increments back when that update fails. A background thread
 * started by the sole constructor runs persistCounters at the configured interval, and
 * updateStoredCounters does the same on demand. persistCounters reloads the stored totals (or
 * zeroes them when the counting year has rolled over), adds the pending amounts, clears them and
 * writes the row, all under the instance lock.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import welroren.secpki.bo.LicenceCounter;

/**
 * Counter for the number of signatures and signed pages.
 */
public class LicenceCounters {

    /**
     * Set by the constructor and never cleared; getInstance returns null until a LicenceCounters
     * has been created.
     */
    private static LicenceCounters instance;
    /**
     * Each metric is a pair: the total, which the limit checks compare against, and the pending
     * amount added since the last database write. persistCounters replaces each total with the
     * stored value plus pending, so a count reaches the database only through its pending field.
     */
    private long signatureVerifications, pendingSignatureVerifications;
    private long signedPagesVerifications, pendingSignedPagesVerifications;
    private long qualifiedSignatureVerifications, pendingQualifiedSignatureVerifications;
    private long emailSignatureVerifications, pendingEmailSignatureVerifications;
    private long remoteSealVerifications, pendingRemoteSealVerifications;
    private long secSignIdLogIns, pendingSecSignIdLogIns;
    private long passwordLogIns, pendingPasswordLogIns;
    private long fidoLogIns, pendingFidoLogIns;
    private long totpLogIns, pendingTotpLogIns;
    private long mailOtpLogIns, pendingMailOtpLogIns;
    private long smsCount, pendingSmsCount;
    private long simpleSignatureCreations, pendingSimpleSignatureCreations;
    private long advancedSignatureCreations, pendingAdvancedSignatureCreations;
    private long remoteIdentifications, pendingRemoteIdentifications;
    private long advancedSealSignatures, pendingAdvancedSealSignatures;
    private long qualifiedSealIdSignatures, pendingQualifiedSealIdSignatures;
    private long qualifiedSignatures, pendingQualifiedSignatures;
    private long qualifiedSealSignatures, pendingQualifiedSealSignatures;
    private long simpleRemoteSignatures, pendingSimpleRemoteSignatures;
    private long advancedRemoteSignatures, pendingAdvancedRemoteSignatures;
    private long qualifiedRemoteSignatures, pendingQualifiedRemoteSignatures;
    private long qualifiedRemoteSealSignatures, pendingQualifiedRemoteSealSignatures;
    private long eIdIdentifications, pendingEIdIdentifications;
    /**
     * Taken once from the application context in the constructor; its limits are read on every
     * check, and a limit of zero or less switches the check off.
     */
    private LicenceConfig licence;
    /**
     * Time of the last admin notification. One field serves every area, so a notification for one
     * area holds back notifications for all areas for the next 24 hours.
     */
    private Date lastWarningDate;

    /**
     * A second construction throws IllegalStateException before any state changes. The instance is
     * published before the thread starts, and that thread persists on its first pass, loading the
     * stored totals; until then every total starts from zero.
     */
    public LicenceCounters() {
        if (null != instance) {
            throw new IllegalStateException("There can only be one instance of LicenceCounters.");
        }
        
        instance = this;
        this.licence = AppContext.getInstance().getLicence();
        final Thread dbUpdateThread = new Thread(new CounterUpdateTask());
        // The name joins a fixed prefix, an id of the new thread and the id of the creating
        // thread, separated by '>'.
        dbUpdateThread.setName("LicCntDb-" + ObjectIds.idOf(dbUpdateThread) + '>' + ObjectIds.currentThreadId());
        AppLogger.logInfo("Starting licence counters with database update thread " + dbUpdateThread.getName());
        dbUpdateThread.start();
    }

    /**
     * @return the singleton instance
     */
    public static LicenceCounters getInstance() {
        return instance;
    }

    /**
     * Both counters rise before the check, so a call that exceeds the limit throws but still
     * leaves its count in place.
     */
    public synchronized void countSignatureVerification() throws LicenceCounterException {
        pendingSignatureVerifications++;
        signatureVerifications++;

        checkAndWarnLicence("signature verification", signatureVerifications, licence.getMaxSignatureVerifications());
    }

    public long getSignatureVerifications() {
        return signatureVerifications;
    }

    /**
     * Adds the given number of pages to both counters and checks the new total. For example, 3
     * pages on a total of 997 with a limit of 1000 gives 1000, which warns but does not throw.
     */
    public synchronized void countSignedPages(int pages) throws LicenceCounterException {
        signedPagesVerifications += pages;
        pendingSignedPagesVerifications += pages;

        checkAndWarnLicence("signed document pages verification", signedPagesVerifications,
                licence.getMaxSignedPagesVerifications());
    }

    public long getSignedPages() {
        return signedPagesVerifications;
    }

    /**
     * Charges one count per signer of the signature, choosing the counter from that signer's
     * certificate; a null signature is logged and nothing is counted. The subDomain argument is
     * passed on as the reference for each contingent update.
     */
    public synchronized void countSignature(ArchiveSignedData signature, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        if (signature == null) {
            AppLogger.logVerbose("Can't count signature as SignedData is null");
            return;
        }

        int signers = signature.getSignerCount();
        // A licence or contingent exception for one signer ends the loop, so signers before it
        // stay counted and later signers are not counted.
        for (int i = 0; i < signers; i++) {
            try {
                X509CertImpl signerCert = signature.getCertificateAt(i);

                // Qualified certificates go to the qualified seal or qualified signature counter.
                // Non-qualified seals go to the seal-id counter when the certificate is a seal id
                // from the named issuer organization (compared without regard to case), otherwise
                // to the advanced seal counter. All other certificates go to advanced signature
                // creation.
                if (signerCert.isQualified()) {
                    if (signerCert.isSeal()) {
                        countQualifiedSealSignature(1, userId, contingentId, subDomain);
                    } else {
                        countQualifiedSignature(1, userId, contingentId, subDomain);
                    }
                } else {
                    if (signerCert.isSeal()) {
                        if (signerCert.isSealId() && "D-Trust GmbH".equalsIgnoreCase(signerCert.getIssuerOrganization())) {
                            countQualifiedSealIdSignature(1, userId, contingentId, subDomain);
                        } else {
                            countAdvancedSealSignature(1, userId, contingentId, subDomain);
                        }
                    } else {
                        countAdvancedSignatureCreation(1, userId, contingentId, subDomain);
                    }
                }
            } catch (ParseException e) {
                // A certificate that cannot be parsed skips only that signer, and the loop goes on
                // with the next one.
                AppLogger.logException(e);
                AppLogger.logWarning("Can't parse certificate of signature: " + e.getMessage());
            }
        }
    }

    /**
     * Dry run for a planned creation of noF signatures: every check adds noF to the current count
     * without storing it, and the contingent is checked on the given connection instead of being
     * charged. A type with no case leaves the ContingentUpdate with only the user id set, yet
     * checkUserContingent still runs.
     */
    public synchronized void countSignatureCreationDb(int signatureCreationType, int noF, Long userId, Long contingentId,
            final Connection con) throws LicenceCounterException, ContingentException {
        // checks the licence and contingent limits without increasing the counters
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        // Types 2 and 24 share the simple counter. Types 3 and 4 also check the local and combined
        // sums. Types 8, 9, 17 and 18 also check the remote and combined sums.
        switch (signatureCreationType) {
        case 2:
        case 24:
            // Example: simpleSignatureCreations 95, noF 10 and a limit of 100 gives 105, which
            // throws before the contingent is looked at.
            checkAndWarnLicence("simple signature creation", simpleSignatureCreations + noF,
                    licence.getMaxSimpleSignatureCreations());
            // Contingent changes are sent as negative amounts, so noF of 3 becomes -3.
            contingentUpdate.setSimpleSig(Long.valueOf(-noF));
            break;
        case 3:
            checkAndWarnLicence("advanced signature creation", advancedSignatureCreations + noF,
                    licence.getMaxAdvancedSignatureCreations());
            checkAndWarnLicence("local signature creation", localSignatureCount() + noF,
                    licence.getMaxLocalSignatureCreations());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setAdvancedSig(Long.valueOf(-noF));
            break;
        case 4:
            checkAndWarnLicence("qualified signature creation", qualifiedSignatures + noF,
                    licence.getMaxQualifiedSignatures());
            checkAndWarnLicence("local signature creation", localSignatureCount() + noF,
                    licence.getMaxLocalSignatureCreations());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setQualifiedSig(Long.valueOf(-noF));
            break;
        case 8:
            checkAndWarnLicence("advanced remote signature creation", advancedRemoteSignatures + noF,
                    licence.getMaxAdvancedRemoteSignatures());
            checkAndWarnLicence("remote signature creation", remoteSignatureCount() + noF,
                    licence.getMaxRemoteSignatures());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setAdvancedRmtSig(Long.valueOf(-noF));
            break;
        case 9:
            checkAndWarnLicence("qualified remote signature creation", qualifiedRemoteSignatures + noF,
                    licence.getMaxQualifiedRemoteSignatures());
            checkAndWarnLicence("remote signature creation", remoteSignatureCount() + noF,
                    licence.getMaxRemoteSignatures());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setQualifiedRmtSig(Long.valueOf(-noF));
            break;
        case 17:
            checkAndWarnLicence("qualified remote seal signature creation", qualifiedRemoteSealSignatures + noF,
                    licence.getMaxQualifiedRemoteSealSignatures());
            checkAndWarnLicence("remote signature creation", remoteSignatureCount() + noF,
                    licence.getMaxRemoteSignatures());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setQualifiedRmtSeal(Long.valueOf(-noF));
            break;
        case 18:
            checkAndWarnLicence("simple remote signature creation", simpleRemoteSignatures + noF,
                    licence.getMaxSimpleRemoteSignatures());
            checkAndWarnLicence("remote signature creation", remoteSignatureCount() + noF,
                    licence.getMaxRemoteSignatures());
            checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount() + noF,
                    licence.getMaxLocalAndRemoteSignatures());
            contingentUpdate.setSimpleRmtSig(Long.valueOf(-noF));
            break;

        }
        UserContingentUpdater.checkUserContingent(contingentUpdate, contingentId, con);
    }

    /**
     * Counts noF created signatures of the given type and charges them to the user contingent
     * under the given reference. Types 2 and 24 both go to the simple counter, and a type without
     * a case counts nothing and returns normally.
     */
    public synchronized void countSignatureCreation(int signatureCreationType, int noF, Long userId, Long contingentId,
            String reference) throws LicenceCounterException, ContingentException {
        switch (signatureCreationType) {
        case 2:
        case 24:
            countSimpleSignatureCreation(noF, userId, contingentId, reference);
            break;
        case 8:
            countAdvancedRemoteSignature(noF, userId, contingentId, reference);
            break;
        case 9:
            countQualifiedRemoteSignature(noF, userId, contingentId, reference);
            break;
        case 17:
            countQualifiedRemoteSealSignature(noF, userId, contingentId, reference);
            break;
        case 18:
            countSimpleRemoteSignature(noF, userId, contingentId, reference);
            break;
        }
    }

    /**
     * Local sum of the advanced, advanced seal, seal-id, qualified and qualified seal counts.
     * Simple signature creations belong to neither this sum nor the remote one.
     */
    private final long localSignatureCount() {
        return advancedSignatureCreations + advancedSealSignatures + qualifiedSealIdSignatures + qualifiedSignatures
                + qualifiedSealSignatures;
    }

    private final long remoteSignatureCount() {
        return simpleRemoteSignatures + advancedRemoteSignatures + qualifiedRemoteSignatures
                + qualifiedRemoteSealSignatures;
    }

    /**
     * Sum of the local and remote groups, checked against the shared local-and-remote limit.
     */
    private final long localAndRemoteSignatureCount() {
        return localSignatureCount() + remoteSignatureCount();
    }

    /**
     * Pattern shared by every private count method: raise total and pending by n, run the licence
     * checks, then charge -n to the user contingent. A LicenceCounterException leaves the
     * increment in place, while a ContingentException from the update takes n back off both fields
     * before it is rethrown. Reached only from countSignatureCreation, for types 2 and 24.
     */
    private final synchronized void countSimpleSignatureCreation(int n, Long userId, Long contingentId, String reference)
            throws LicenceCounterException, ContingentException {
        simpleSignatureCreations += n;
        pendingSimpleSignatureCreations += n;
        checkAndWarnLicence("simple signature creation", simpleSignatureCreations,
                licence.getMaxSimpleSignatureCreations());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setSimpleSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            simpleSignatureCreations -= n;
            pendingSimpleSignatureCreations -= n;
            throw e;
        }
    }

    public long getSimpleSignatureCreations() {
        return simpleSignatureCreations;
    }

    /**
     * Reached only from countSignature, one count per non-qualified, non-seal signer. The local
     * and combined sums checked here already include the n just added.
     */
    private final synchronized void countAdvancedSignatureCreation(int n, Long userId, Long contingentId,
            String reference) throws LicenceCounterException, ContingentException {
        advancedSignatureCreations += n;
        pendingAdvancedSignatureCreations += n;
        checkAndWarnLicence("advanced signature creation", advancedSignatureCreations,
                licence.getMaxAdvancedSignatureCreations());
        checkAndWarnLicence("local signature creation", localSignatureCount(), licence.getMaxLocalSignatureCreations());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setAdvancedSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            advancedSignatureCreations -= n;
            pendingAdvancedSignatureCreations -= n;
            throw e;
        }
    }

    public long getAdvancedSignatureCreations() {
        return advancedSignatureCreations;
    }

    /**
     * Check-only form of countRemoteIdentification: compares remoteIdentifications + n with the
     * limit and checks the contingent on the given connection, leaving every counter unchanged.
     */
    public synchronized void countRemoteIdentificationDb(int n, Long userId, Long contingentId, final Connection con)
            throws LicenceCounterException, ContingentException {
        // checks the licence and contingent limits without increasing the counters
        checkAndWarnLicence("remote identification", remoteIdentifications + n, licence.getMaxRemoteIdentifications());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setIdentification(Long.valueOf(-n));
        UserContingentUpdater.checkUserContingent(contingentUpdate, contingentId, con);
    }

    /**
     * Same order as the private count methods: increment, licence check, contingent charge, and
     * both increments taken back if the charge throws ContingentException.
     */
    public synchronized void countRemoteIdentification(int n, Long userId, Long contingentId, String reference)
            throws LicenceCounterException, ContingentException {
        remoteIdentifications += n;
        pendingRemoteIdentifications += n;
        checkAndWarnLicence("remote identification", remoteIdentifications, licence.getMaxRemoteIdentifications());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setIdentification(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            remoteIdentifications -= n;
            pendingRemoteIdentifications -= n;
            throw e;
        }
    }

    public long getRemoteIdentifications() {
        return remoteIdentifications;
    }

    /**
     * Only checks that n more eID identifications would stay within the limit; nothing is stored
     * and no contingent is involved.
     */
    public synchronized void checkEIdIdentification(int n) throws LicenceCounterException {
        checkAndWarnLicence("eID identification", eIdIdentifications + n, licence.getMaxEIdIdentifications());
    }

    /**
     * Counts eID identifications without a contingent, so nothing here is ever taken back once
     * added.
     */
    public synchronized void countEIdIdentification(int n) throws LicenceCounterException {
        eIdIdentifications += n;
        pendingEIdIdentifications += n;
        checkAndWarnLicence("eID identification", eIdIdentifications, licence.getMaxEIdIdentifications());
    }

    public long getEIdIdentifications() {
        return eIdIdentifications;
    }

    /**
     * Reached only from countSignature for non-qualified seals that are not seal ids from the
     * named issuer. Advanced seals count toward the local sum, so the local and combined limits
     * are checked too.
     */
    private final synchronized void countAdvancedSealSignature(int n, Long userId, Long contingentId, String reference)
            throws LicenceCounterException, ContingentException {
        advancedSealSignatures += n;
        pendingAdvancedSealSignatures += n;
        checkAndWarnLicence("advanced seal signature creation", advancedSealSignatures,
                licence.getMaxAdvancedSealSignatures());
        checkAndWarnLicence("local signature creation", localSignatureCount(), licence.getMaxLocalSignatureCreations());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setAdvancedSeal(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            advancedSealSignatures -= n;
            pendingAdvancedSealSignatures -= n;
            throw e;
        }
    }

    public long getAdvancedSealSignatures() {
        return advancedSealSignatures;
    }

    /**
     * Reached only from countSignature. Seal-id signatures count toward the local sum as well as
     * their own limit.
     */
    private final synchronized void countQualifiedSealIdSignature(int n, Long userId, Long contingentId,
            String reference) throws LicenceCounterException, ContingentException {
        qualifiedSealIdSignatures += n;
        pendingQualifiedSealIdSignatures += n;
        checkAndWarnLicence("qualified seal id signature creation", qualifiedSealIdSignatures,
                licence.getMaxQualifiedSealIdSignatures());
        checkAndWarnLicence("local signature creation", localSignatureCount(), licence.getMaxLocalSignatureCreations());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setQualifiedSealId(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            qualifiedSealIdSignatures -= n;
            pendingQualifiedSealIdSignatures -= n;
            throw e;
        }
    }

    public long getQualifiedSealIdSignatures() {
        return qualifiedSealIdSignatures;
    }

    /**
     * Reached only from countSignature for qualified non-seal signers; the subDomain argument
     * becomes the contingent reference.
     */
    private final synchronized void countQualifiedSignature(int n, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        qualifiedSignatures += n;
        pendingQualifiedSignatures += n;
        checkAndWarnLicence("qualified signature creation", qualifiedSignatures, licence.getMaxQualifiedSignatures());
        checkAndWarnLicence("local signature creation", localSignatureCount(), licence.getMaxLocalSignatureCreations());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setQualifiedSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, subDomain);
        } catch (ContingentException e) {
            qualifiedSignatures -= n;
            pendingQualifiedSignatures -= n;
            throw e;
        }
    }

    public long getQualifiedSignatures() {
        return qualifiedSignatures;
    }

    /**
     * Reached only from countSignature for qualified seal signers; checked against its own limit,
     * the local sum and the combined sum.
     */
    private final synchronized void countQualifiedSealSignature(int n, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        qualifiedSealSignatures += n;
        pendingQualifiedSealSignatures += n;
        checkAndWarnLicence("qualified seal signature creation", qualifiedSealSignatures,
                licence.getMaxQualifiedSealSignatures());
        checkAndWarnLicence("local signature creation", localSignatureCount(), licence.getMaxLocalSignatureCreations());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setQualifiedSeal(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, subDomain);
        } catch (ContingentException e) {
            qualifiedSealSignatures -= n;
            pendingQualifiedSealSignatures -= n;
            throw e;
        }
    }

    public long getQualifiedSealSignatures() {
        return qualifiedSealSignatures;
    }

    /**
     * Reached from countSignatureCreation for type 18. Remote types check their own limit, the
     * remote sum and the combined sum.
     */
    private final synchronized void countSimpleRemoteSignature(int n, Long userId, Long contingentId, String reference)
            throws LicenceCounterException, ContingentException {
        simpleRemoteSignatures += n;
        pendingSimpleRemoteSignatures += n;
        checkAndWarnLicence("simple remote signature creation", simpleRemoteSignatures,
                licence.getMaxSimpleRemoteSignatures());
        checkAndWarnLicence("remote signature creation", remoteSignatureCount(), licence.getMaxRemoteSignatures());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setSimpleRmtSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
        } catch (ContingentException e) {
            simpleRemoteSignatures -= n;
            pendingSimpleRemoteSignatures -= n;
            throw e;
        }
    }

    public long getSimpleRemoteSignatures() {
        return simpleRemoteSignatures;
    }

    /**
     * Reached from countSignatureCreation for type 8, with the reference of that call arriving as
     * subDomain.
     */
    private final synchronized void countAdvancedRemoteSignature(int n, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        advancedRemoteSignatures += n;
        pendingAdvancedRemoteSignatures += n;
        checkAndWarnLicence("advanced remote signature creation", advancedRemoteSignatures,
                licence.getMaxAdvancedRemoteSignatures());
        checkAndWarnLicence("remote signature creation", remoteSignatureCount(), licence.getMaxRemoteSignatures());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setAdvancedRmtSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, subDomain);
        } catch (ContingentException e) {
            advancedRemoteSignatures -= n;
            pendingAdvancedRemoteSignatures -= n;
            throw e;
        }
    }

    public long getAdvancedRemoteSignatures() {
        return advancedRemoteSignatures;
    }

    /**
     * Reached from countSignatureCreation for type 9.
     */
    private final synchronized void countQualifiedRemoteSignature(int n, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        qualifiedRemoteSignatures += n;
        pendingQualifiedRemoteSignatures += n;
        checkAndWarnLicence("qualified remote signature creation", qualifiedRemoteSignatures,
                licence.getMaxQualifiedRemoteSignatures());
        checkAndWarnLicence("remote signature creation", remoteSignatureCount(), licence.getMaxRemoteSignatures());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setQualifiedRmtSig(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, subDomain);
        } catch (ContingentException e) {
            qualifiedRemoteSignatures -= n;
            pendingQualifiedRemoteSignatures -= n;
            throw e;
        }
    }

    public long getQualifiedRemoteSignatures() {
        return qualifiedRemoteSignatures;
    }

    /**
     * Reached from countSignatureCreation for type 17.
     */
    private final synchronized void countQualifiedRemoteSealSignature(int n, Long userId, Long contingentId,
            String subDomain) throws LicenceCounterException, ContingentException {
        qualifiedRemoteSealSignatures += n;
        pendingQualifiedRemoteSealSignatures += n;
        checkAndWarnLicence("qualified remote seal signature creation", qualifiedRemoteSealSignatures,
                licence.getMaxQualifiedRemoteSealSignatures());
        checkAndWarnLicence("remote signature creation", remoteSignatureCount(), licence.getMaxRemoteSignatures());
        checkAndWarnLicence("local and remote signature creation", localAndRemoteSignatureCount(),
                licence.getMaxLocalAndRemoteSignatures());
        ContingentUpdate contingentUpdate = new ContingentUpdate();
        contingentUpdate.setUserIdId(userId);
        contingentUpdate.setQualifiedRmtSeal(Long.valueOf(-n));
        try {
            UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, subDomain);
        } catch (ContingentException e) {
            qualifiedRemoteSealSignatures -= n;
            pendingQualifiedRemoteSealSignatures -= n;
            throw e;
        }
    }

    public long getQualifiedRemoteSealSignatures() {
        return qualifiedRemoteSealSignatures;
    }

    public long getQualifiedSignatureVerifications() {
        return qualifiedSignatureVerifications;
    }

    /**
     * Counts one e-mail signature verification and takes one back off both plain verification
     * counters. Only the e-mail limit is checked here.
     */
    public synchronized void countEmailSignatureVerification() throws LicenceCounterException {
        emailSignatureVerifications++;
        pendingEmailSignatureVerifications++;
        // an e-mail signature verification is not counted as a plain signature verification
        signatureVerifications--;
        pendingSignatureVerifications--;
        checkAndWarnLicence("e-mail signature verification", emailSignatureVerifications,
                licence.getMaxEmailSignatureVerifications());
    }

    public long getEmailSignatureVerifications() {
        return emailSignatureVerifications;
    }

    public long getRemoteSealVerifications() {
        return remoteSealVerifications;
    }

    /**
     * Each log-in counter works the same way: one added to total and pending, then a check against
     * its own limit; none of them has a contingent.
     */
    public synchronized void countSecSignIdLogIn() throws LicenceCounterException {
        secSignIdLogIns++;
        pendingSecSignIdLogIns++;
        checkAndWarnLicence("SecSign ID log-in", secSignIdLogIns, licence.getMaxSecSignIdLogIns());
    }

    public long getSecSignIdLogIns() {
        return secSignIdLogIns;
    }

    public synchronized void countPasswordLogIn() throws LicenceCounterException {
        passwordLogIns++;
        pendingPasswordLogIns++;
        checkAndWarnLicence("Password log-in", passwordLogIns, licence.getMaxPasswordLogIns());
    }

    public long getPasswordLogIns() {
        return passwordLogIns;
    }

    public synchronized void countFidoLogIn() throws LicenceCounterException {
        fidoLogIns++;
        pendingFidoLogIns++;
        checkAndWarnLicence("FIDO log-in", fidoLogIns, licence.getMaxFidoLogIns());
    }

    public long getFidoLogIns() {
        return fidoLogIns;
    }

    public synchronized void countTotpLogIn() throws LicenceCounterException {
        totpLogIns++;
        pendingTotpLogIns++;

        checkAndWarnLicence("TOTP log-in", totpLogIns, licence.getMaxTotpLogIns());
    }

    public long getTotpLogIns() {
        return totpLogIns;
    }

    public synchronized void countMailOtpLogIn() throws LicenceCounterException {
        mailOtpLogIns++;
        pendingMailOtpLogIns++;
        checkAndWarnLicence("Mail OTP log-in", mailOtpLogIns, licence.getMaxMailOtpLogIns());
    }

    public long getMailOtpLogIns() {
        return mailOtpLogIns;
    }

    /**
     * Counts one SMS for the licence and, when a user id is given, charges -n to that user's
     * contingent. With a null user id, only the licence counters move and a verbose line is
     * logged.
     */
    public synchronized void countSms(int n, Long userId, Long contingentId,
            String reference) throws LicenceCounterException, ContingentException {
        smsCount++;
        pendingSmsCount++;
        checkAndWarnLicence("SMS", smsCount, licence.getMaxSms());
        if (userId != null) {
            ContingentUpdate contingentUpdate = new ContingentUpdate();
            contingentUpdate.setUserIdId(userId);
            contingentUpdate.setSms(Long.valueOf(-n));
            try {
                UserContingentUpdater.updateUserContingent(contingentUpdate, contingentId, reference);
            } catch (ContingentException e) {
                smsCount -= n;
                pendingSmsCount -= n;
                throw e;
            }
        } else {
            AppLogger.logVerbose("No user id given for SMS user contingent counter increase.");
        }
    }

    public long getSmsCount() {
        return smsCount;
    }

    /**
     * Compares a value with a limit for the named area. Above the limit it throws; from 90 percent
     * it logs a warning and may notify the admin; otherwise it logs the value at verbose level. A
     * maxValue of zero or less disables both the throw and the warning. Example with maxValue
     * 1000: 1001 throws, 900 warns since 900 >= 900.0, and 899 is only logged.
     */
    private final void checkAndWarnLicence(String area, long value, long maxValue) throws LicenceCounterException {
        final String headline;
        String message = null;
        final Date licenceDate = licence.getLicenceDate();
        // Both dates are used only in the message texts, formatted as day.month.year.
        final Date currentYearStartDate = LicenceConfig.getCurrentYearStartDate();

        // Strictly greater, so a value equal to the limit passes and only reaches the warning
        // branch.
        if (maxValue > 0 && value > maxValue) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            String excdMessage = "In the counting period starting on " + sdf.format(currentYearStartDate) + " "
                    + value + " " + area + "s have been performed. Your license file of " + sdf.format(licenceDate)
                    + " is valid for up to " + maxValue + " " + area + "s per year. "
                    + "Please contact Contoso to extend your license.";
            throw new LicenceCounterException(excdMessage);
        }

        if (maxValue > 0 && value >= 0.9 * maxValue) {
            headline = "SecPKI license: " + area + " volume about to be exhausted.";
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            message = "In the counting period starting on " + sdf.format(currentYearStartDate) + " " + value + " "
                    + area + "s have been performed. Your license file of " + sdf.format(licenceDate)
                    + " is valid for up to " + maxValue + " " + area + "s per year. "
                    + "Please contact Contoso if you wish to extend your license.";
            AppLogger.logWarning(message);
        } else {
            AppLogger.logVerbose("Current licence counter of " + area + "s: " + value);
            headline = null;
        }

        // notify at most once per day
        if (null != message && (lastWarningDate == null 
                || System.currentTimeMillis() - lastWarningDate.getTime() > 86400000L)) {
            // lastWarningDate changes only when a notification is actually sent, so the one-day
            // gap counts from the last notification sent, not from the last warning logged.
            AppContext.getInstance().sendAdminNotification(headline, message, false);
            lastWarningDate = new Date();
        }
    }

    /**
     * Expects autocommit to be off, with the caller committing or rolling back. Being
     * synchronized, it blocks every count method while totals are reloaded and pending fields
     * cleared. Totals end as the stored values (or zero) plus pending, and the result is written
     * back.
     */
    private final synchronized void persistCounters(final Connection con)
            throws InconsistentDataException, SQLException, BoException {
        LicenceCounter newCounter = new LicenceCounter();
        LicenceCounter oldCounter = null;
        LicenceCounterService service = new LicenceCounterService(AppContext.getInstance(), null);
        // The table must hold no row, which leads to an insert, or exactly one, which leads to an
        // update. More rows throw before any field changes.
        List<LicenceCounter> resultList = service.loadAll(con);

        if (!resultList.isEmpty()) {
            if (resultList.size() != 1) {
                throw new InconsistentDataException("Found more than one row in table LicenceCounter.");
            }

            LicenceCounter dbCounter = resultList.get(0);
            Date lastReset = dbCounter.getLastResetDate();

            // A stored reset date before the current counting year starts a new year: in-memory
            // totals drop to zero and the row gets today's reset date. Pending counts are then
            // added on top, so 5 pending signature verifications give a stored value of 5.
            if (lastReset.before(LicenceConfig.getCurrentYearStartDate())) {
                AppLogger.logInfo("The last licence counters reset date was on " + lastReset
                        + " which was before the start of the current licence counting year. "
                        + "Hence, the counters will be reset now.");
                newCounter.setLastResetDate(new Date());
                signatureVerifications = 0;
                signedPagesVerifications = 0;
                simpleSignatureCreations = 0;
                advancedSignatureCreations = 0;
                remoteIdentifications = 0;
                eIdIdentifications = 0;
                advancedSealSignatures = 0;
                qualifiedSealIdSignatures = 0;
                qualifiedSignatures = 0;
                qualifiedSealSignatures = 0;
                simpleRemoteSignatures = 0;
                advancedRemoteSignatures = 0;
                qualifiedRemoteSignatures = 0;
                qualifiedRemoteSealSignatures = 0;
                qualifiedSignatureVerifications = 0;
                emailSignatureVerifications = 0;
                remoteSealVerifications = 0;
                secSignIdLogIns = 0;
                passwordLogIns = 0;
                fidoLogIns = 0;
                totpLogIns = 0;
                mailOtpLogIns = 0;
                smsCount = 0;
            } else {
                // The stored totals replace the in-memory ones, so the database row, not this
                // instance, is the base the pending amounts are added to.
                signatureVerifications = dbCounter.getSignatureVerifications();
                signedPagesVerifications = dbCounter.getSignedPagesVerifications();
                simpleSignatureCreations = dbCounter.getSimpleSignatureCreations();
                advancedSignatureCreations = dbCounter.getAdvancedSignatureCreations();
                remoteIdentifications = dbCounter.getRemoteIdentifications();
                eIdIdentifications = dbCounter.getEIdIdentifications();
                advancedSealSignatures = dbCounter.getAdvancedSealSignatures();
                qualifiedSealIdSignatures = dbCounter.getQualifiedSealIdSignatures();
                qualifiedSignatures = dbCounter.getQualifiedSignatures();
                qualifiedSealSignatures = dbCounter.getQualifiedSealSignatures();
                simpleRemoteSignatures = dbCounter.getSimpleRemoteSignatures();
                advancedRemoteSignatures = dbCounter.getAdvancedRemoteSignatures();
                qualifiedRemoteSignatures = dbCounter.getQualifiedRemoteSignatures();
                qualifiedRemoteSealSignatures = dbCounter.getQualifiedRemoteSealSignatures();
                qualifiedSignatureVerifications = dbCounter.getQualifiedSignatureVerifications();
                emailSignatureVerifications = dbCounter.getEmailSignatureVerifications();
                remoteSealVerifications = dbCounter.getRemoteSealVerifications();
                secSignIdLogIns = dbCounter.getSecSignIdLogIns();
                passwordLogIns = dbCounter.getPasswordLogIns();
                fidoLogIns = dbCounter.getFidoLogIns();
                totpLogIns = dbCounter.getTotpLogIns();
                mailOtpLogIns = dbCounter.getMailOtpLogIns();
                smsCount = dbCounter.getSmsCount();
            }

            // Only the stored id is carried into oldCounter, which is passed to update together
            // with the new values.
            oldCounter = new LicenceCounter();
            oldCounter.setId(dbCounter.getId());
        }

        // Example: a stored value of 120 and 7 pending gives a total of 127, both in memory and in
        // the row.
        signatureVerifications += pendingSignatureVerifications;
        signedPagesVerifications += pendingSignedPagesVerifications;
        simpleSignatureCreations += pendingSimpleSignatureCreations;
        advancedSignatureCreations += pendingAdvancedSignatureCreations;
        remoteIdentifications += pendingRemoteIdentifications;
        eIdIdentifications += pendingEIdIdentifications;
        advancedSealSignatures += pendingAdvancedSealSignatures;
        qualifiedSealIdSignatures += pendingQualifiedSealIdSignatures;
        qualifiedSignatures += pendingQualifiedSignatures;
        qualifiedSealSignatures += pendingQualifiedSealSignatures;
        simpleRemoteSignatures += pendingSimpleRemoteSignatures;
        advancedRemoteSignatures += pendingAdvancedRemoteSignatures;
        qualifiedRemoteSignatures += pendingQualifiedRemoteSignatures;
        qualifiedRemoteSealSignatures += pendingQualifiedRemoteSealSignatures;
        qualifiedSignatureVerifications += pendingQualifiedSignatureVerifications;
        emailSignatureVerifications += pendingEmailSignatureVerifications;
        remoteSealVerifications += pendingRemoteSealVerifications;
        secSignIdLogIns += pendingSecSignIdLogIns;
        passwordLogIns += pendingPasswordLogIns;
        fidoLogIns += pendingFidoLogIns;
        totpLogIns += pendingTotpLogIns;
        mailOtpLogIns += pendingMailOtpLogIns;
        smsCount += pendingSmsCount;

        // Clearing pending here keeps the next pass from adding the same amounts a second time.
        pendingSignatureVerifications = 0;
        pendingSignedPagesVerifications = 0;
        pendingEIdIdentifications = 0;
        pendingEmailSignatureVerifications = 0;
        pendingRemoteIdentifications = 0;
        pendingSimpleSignatureCreations = 0;
        pendingAdvancedSignatureCreations = 0;
        pendingAdvancedSealSignatures = 0;
        pendingQualifiedSealIdSignatures = 0;
        pendingQualifiedSignatures = 0;
        pendingSimpleRemoteSignatures = 0;
        pendingAdvancedRemoteSignatures = 0;
        pendingQualifiedRemoteSignatures = 0;
        pendingQualifiedRemoteSealSignatures = 0;
        pendingQualifiedSignatureVerifications = 0;
        pendingQualifiedSealSignatures = 0;
        pendingRemoteSealVerifications = 0;
        pendingSecSignIdLogIns = 0;
        pendingPasswordLogIns = 0;
        pendingFidoLogIns = 0;
        pendingTotpLogIns = 0;
        pendingMailOtpLogIns = 0;
        pendingSmsCount = 0;

        newCounter.setSignatureVerifications(signatureVerifications);
        newCounter.setSignedPagesVerifications(signedPagesVerifications);
        newCounter.setSimpleSignatureCreations(simpleSignatureCreations);
        newCounter.setAdvancedSignatureCreations(advancedSignatureCreations);
        newCounter.setRemoteIdentifications(remoteIdentifications);
        newCounter.setEIdIdentifications(eIdIdentifications);
        newCounter.setAdvancedSealSignatures(advancedSealSignatures);
        newCounter.setQualifiedSealIdSignatures(qualifiedSealIdSignatures);
        newCounter.setQualifiedSignatures(qualifiedSignatures);
        newCounter.setQualifiedSealSignatures(qualifiedSealSignatures);
        newCounter.setSimpleRemoteSignatures(simpleRemoteSignatures);
        newCounter.setAdvancedRemoteSignatures(advancedRemoteSignatures);
        newCounter.setQualifiedRemoteSignatures(qualifiedRemoteSignatures);
        newCounter.setQualifiedRemoteSealSignatures(qualifiedRemoteSealSignatures);
        newCounter.setQualifiedSignatureVerifications(qualifiedSignatureVerifications);
        newCounter.setEmailSignatureVerifications(emailSignatureVerifications);
        newCounter.setRemoteSealVerifications(remoteSealVerifications);
        newCounter.setSecSignIdLogIns(secSignIdLogIns);
        newCounter.setPasswordLogIns(passwordLogIns);
        newCounter.setFidoLogIns(fidoLogIns);
        newCounter.setTotpLogIns(totpLogIns);
        newCounter.setMailOtpLogIns(mailOtpLogIns);
        newCounter.setSmsCount(smsCount);

        // With no stored row, a new one is inserted, and today becomes its reset date.
        if (null == oldCounter) {
            AppLogger.logInfo("Creating new licence counters.");
            newCounter.setLastResetDate(new Date());
            service.insert(newCounter, con);
        } else {
            // Any update count other than one throws InconsistentDataException, which makes the
            // caller roll back.
            long changed = service.update(newCounter, oldCounter, con);
            if (1 != changed) {
                throw new InconsistentDataException("The update in table LicenceCounter has changed " + changed + " rows.");
            }
        }
    }

    /**
     * Writes the pending counts to the database at once, in the calling thread, as the update
     * thread does at its interval; nothing happens before the counters are created.
     */
    public static void updateStoredCounters() {
        // Reads the field once, so the null check and the persist call work on the same reference.
        LicenceCounters counters = instance;
        if (counters == null) {
            return;
        }
        // Same steps as the update thread: autocommit off, persist, commit. Any exception is
        // logged and rolled back, the connection is released in every case, and nothing is thrown
        // to the caller.
        final DatabaseAccess dba = AppContext.getInstance().getDatabaseAccess();
        Connection con = null;
        try {
            con = dba.getConnection();
            con.setAutoCommit(false);
            counters.persistCounters(con);
            con.commit();
        } catch (Exception e) {
            AppLogger.logException(e, "Rollback licence counter update due to");
            try {
                dba.rollback(con, e);
            } catch (SQLException e1) {
                AppLogger.logException(e1, "Rollback licence counter update failed");
            }
        } finally {
            try {
                dba.release(con);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    /**
     * An inner class, so it can call persistCounters on its enclosing instance; the loop has no
     * exit condition.
     */
    class CounterUpdateTask implements Runnable {

        @Override
        public void run() {
            while (true) {
                Connection con = null;
                AppContext appContext = AppContext.getInstance();
                // The interval is read again on each pass, so a changed setting applies from the
                // next sleep; Thread.sleep takes it in milliseconds.
                long updateTime = appContext.getConfiguration().getLicenceCounterUpdateInterval();
                final DatabaseAccess dba = appContext.getDatabaseAccess();

                try {
                    con = dba.getConnection();
                    con.setAutoCommit(false);
                    // Persisting comes before sleeping, so the first pass runs as soon as the
                    // thread starts and loads the stored totals.
                    persistCounters(con);
                    con.commit();
                } catch (Exception e) {
                    AppLogger.logException(e, "Rollback licence counter update due to");
                    try {
                        dba.rollback(con, e);
                    } catch (SQLException e1) {
                        AppLogger.logException(e1, "Rollback licence counter update failed");
                    }
                } finally {
                    try {
                        dba.release(con);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }
                }

                try {
                    // An interrupt during sleep is only logged, and the loop goes straight on to
                    // the next pass.
                    Thread.sleep(updateTime);
                } catch (InterruptedException e1) {
                    AppLogger.logException(e1, "Licence counter update interrupted during sleep");
                }
            }
        }
    }
}
