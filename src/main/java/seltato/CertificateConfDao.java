package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CertificateConf;

/**
 * Data Access Object für CertificateConf.
 */
public class CertificateConfDao extends BusinessLogic<CertificateConf> {

	public CertificateConfDao(AppContext context, SecAppServerThread session) {
		super(context, session);
	}

	@Override
	protected CertificateConf newBo() {
		return new CertificateConf();
	}

	/**
	 * Returns the certificate configuration of an org. If this org has no certificate config, a default certificate config will be returned.
	 *
	 * @param orgId The organizations ID.
	 *
	 * @param con The JDBC connection to the database.
	 *
	 * @return A certificate config.
	 *
	 * @throws StatusException The given orgId is {@code null} or more than one certificate configuration was found.
	 * @throws SQLException An SQL exception occurred during the search for the certificate config.
	 * Note: only one certificate config per org is supported yet.
	 */
	public CertificateConf getConfig(Long orgId, Connection con) throws StatusException, SQLException {
		// Never returns null. A missing config yields an unsaved default.
		return findConfig(orgId, true, con);
	}

	/**
	 * Returns the certificate configuration of an org. If useDefaultConfig is true and this org has no certificate config,
	 * a default certificate config will be returned.
	 * If useDefaultConfig is false and this org has no certificate config, null will be returned.
	 *
	 * @param orgId The organizations ID.
	 * @param useDefault If this parameter is true, the default certificate config will be used if none is found.
	 *
	 * @param con The JDBC connection to the database.
	 *
	 * @return A certificate config. Returns {@code null}, if the useDefaultConfig is false and a certificate config does not exist.
	 *
	 * @throws StatusException The given orgId is {@code null} or more than one certificate configuration was found.
	 * @throws SQLException An SQL exception occurred during the search for the certificate config.
	 * Note: only one certificate config per org is supported yet.
	 */
	public CertificateConf findConfig(final Long orgId, final boolean useDefault, final Connection con) throws StatusException, SQLException {
		// A null orgId raises StatusException, as documented, instead of a NullPointerException.
		if (orgId == null) {
			throw new StatusException("Cannot get certificate configuration for an orgid. OrgID is null!");
		}

		final CertificateConf exampleConfig = new CertificateConf();
		exampleConfig.setOrgId(orgId);
		final List<CertificateConf> exampleList = findByExample(exampleConfig, con);

		// No stored row: with useDefault a new default is returned but not written to the
		// database; without it the result is null.
		if (exampleList.isEmpty()) {
			if (useDefault) {
				Logger.logVerbose("Did not find an entry in database table CertificateConf for orgid '" + orgId + "'. Using default certificate config.");
			} else {
				Logger.logVerbose("Did not find an entry in database table CertificateConf for orgid '" + orgId + "'.");
				return null;
			}
			return createDefaultConfig(orgId);

		} else if (exampleList.size() != 1) {
			throw new StatusException("Found " + exampleList.size() + " entries in database table CertificateConf for orgid '" + orgId + "'. Must be exactly 1.");
		}

		// Es gibt genau einen Treffer. Dieser wird als Zertifikatskonfiguration genommen.
		return exampleList.get(0);
	}

	/**
	 * Updates the certificate configuration of an org.
	 * If this org has no certificate config, a new entry will be added with the given certificate config.
	 *
	 * @param cfConf The new certificate config.
	 * @param orgId The organizations ID.
	 *
	 * @param con The JDBC connection to the database.
	 *
	 * @throws StatusException An argument is {@code null}, more than one certificate configuration was found or storing failed.
	 * @throws SQLException An SQL exception occurred during the update of the certificate config.
	 * Note: Only one certificate config per org is supported yet.
	 */
	public void updateConfig(CertificateConf cfConf, Long orgId, final Connection con) throws StatusException, SQLException {
		if (orgId == null) {
			throw new StatusException("Cannot update certificate configuration. OrgId is null.");
		}

		if (cfConf == null) {
			throw new StatusException("Cannot update certificate configuration. Certificate config is null.");
		}

		final CertificateConf exampleConfig = new CertificateConf();
		exampleConfig.setOrgId(orgId);
		final List<CertificateConf> exampleList = findByExample(exampleConfig, con);

		// With no row for the org, a default row is inserted first, so that the replace below has
		// a row matching exampleConfig.
		if (exampleList.isEmpty()) {
			final CertificateConf defConf = createDefaultConfig(orgId);
			try {
				upsertBo(defConf, con);
			} catch (BoException ex) {
				throw new StatusException("Cannot insert certificate config for org id " + orgId, ex);
			}
		} else if (exampleList.size() > 1) {
			throw new StatusException("Cannot update certificate configuration. Found " + exampleList.size() + " entries for org id " + orgId + " in database. Must be exactly 1.");
		}
		try {
			// cfConf is written as passed in; its orgId is not set to orgId here.
			replaceBo(cfConf, exampleConfig, con);
		} catch (BoException ex) {
			throw new StatusException("Cannot update certificate config for org id " + orgId, ex);
		}
	}

	/**
	 * Creates a CertificateConf object with default values for a given org.
	 *
	 * @param orgId Id of the org to reference in the config.
	 *
	 * @return New default CertificateConf instance.
	 */
	public static CertificateConf createDefaultConfig(Long orgId) {
		// Only orgId is set; all other fields keep the defaults of a new CertificateConf. Nothing
		// is stored.
		final CertificateConf defConf = new CertificateConf();
		defConf.setOrgId(orgId);
		return defConf;
	}

}
