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

}
