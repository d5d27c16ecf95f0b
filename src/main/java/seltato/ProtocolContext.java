package seltato;

import java.util.List;

/**
 * Context of the running application.
 */
public interface ProtocolContext {

	/**
	 * @return the store for TLS sessions, @see {@link TlsSessionCache}
	 */
	TlsSessionCache getStore();

	/**
	 * @return the configured retry count
	 */
	int getRetryCount();
	/**
	 * @return the configured timeout
	 */
	int getTimeout();

	/**
	 * @return configuration as held by current application
	 */
	JarArchive getConfiguration();

	/**
	 * Returns the list of licence-chunks.
	 *
	 * @return all the licence chunks available
	 */
	List<byte[]> getChunks();

	/**
	 * Records a licence usage.
	 *
	 * @param signedData
	 *            the signed data-package
	 * @param userId
	 *            the user-object
	 * @param contractId
	 *            the contract-object
	 * @param clientInfo
	 *            the client-info
	 * @throws LicenceCounterException
	 *             the licence-counter exception
	 * @throws ContingentException
	 *             the contingent exception
	 */
	void recordLicenceUsage(ArchiveSignedData signedData, Long userId, Long contractId,
			String clientInfo) throws LicenceCounterException, ContingentException;


	/**
	 * Same as {@link #getStore()}.
	 */
	default TlsSessionCache getSessionCache() {
		return getStore();
	}

	/**
	 * Same as {@link #getConfiguration()}.
	 */
	default JarArchive getJarArchive() {
		return getConfiguration();
	}

	/**
	 * @return the highest number of HTTP redirects followed for one download
	 */
	int getMaxRedirects();

	/**
	 * @return DER encoded certificates trusted in addition to the configured trust stores, or
	 *         null
	 */
	List<byte[]> getExtraTrustedCerts();

	/**
	 * Counts a created signature against the licence, as {@link #recordLicenceUsage}.
	 */
	default void countSignature(ArchiveSignedData signedData, Long userId, Long contractId,
			String clientInfo) throws LicenceCounterException, ContingentException {
		recordLicenceUsage(signedData, userId, contractId, clientInfo);
	}

}
