/*
 * Reads, saves and clears the eID settings of each organisation, which are kept as one EidConfig
 * row per orgId. It also derives URLs, private keys and the usable configuration type from a
 * loaded config. Lookups build an example object with only orgId set and pass it to findByExample
 * or countRows. Writes use upsertBo when there is no row yet and replaceBo otherwise, with the
 * orgId-only example selecting the row to update. Type 1 settings are SAML URLs and keys, type 2
 * settings are OIDC endpoint and client credentials, and configTypeSelect records which type is
 * selected.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

/**
 * Service for eID-Logik
 */
public class EidConfigService extends BusinessLogic<EidConfig> {
	public EidConfigService (AppContext appContext, SecAppServerThread secAppServerThread) {
		super (appContext, secAppServerThread);
	}

	/**
	 * Supplies the empty business object that the inherited lookup and write methods work with.
	 */
	@Override
	protected @NotNull EidConfig newBo () {
		return new EidConfig ();
	}

	/**
	 * Get the current configuration for the organisation
	 *
	 * @param orgId the company to which it belongs
	 */
	public @NotNull EidConfig getConfig (@NotNull Long orgId, @NotNull Connection connection) throws StatusException , SQLException {
		// findConfig is called with createIfMissing true, so an organisation without a row gets a
		// fresh config instead of null.
		EidConfig eidConfig = findConfig (orgId, true, connection);
		Objects.requireNonNull (eidConfig, "eID config is null");
		return eidConfig;
	}

	/**
	 * Get the current configuration for the organisation
	 *
	 * @param orgId the company for which to get the config
	 * @param createIfMissing true, if entity should be created if there hasn't been an entity for the given company until now
	 */
	public @Nullable EidConfig findConfig (@NotNull Long orgId, boolean createIfMissing, @NotNull Connection connection) throws StatusException , SQLException {
		Objects.requireNonNull (orgId, "Cannot get eID settings for an orgid because orgid is null!");
		EidConfig eidConfig = new EidConfig ();
		eidConfig.setOrgId (orgId);
		List<EidConfig> configs = findByExample (eidConfig, connection);
		if (configs.isEmpty ()) {
			// Without a stored row, the new config carries only orgId and configTypeSelect 1 and
			// is not written to the database here.
			if (createIfMissing) {
				EidConfig eidConfigrtn = new EidConfig ();
				eidConfigrtn.setOrgId (orgId);
				eidConfigrtn.setConfigTypeSelect (Long.valueOf (1L));
				return eidConfigrtn;
			} else {
				return null;
			}
		} else {
			// More than one row for an orgId breaks the one-row-per-organisation rule and is
			// reported instead of picking one.
			if (configs.size () > 1)
				throw new StatusException ("Found " + configs.size () + " entries in EidConfig for orgid '" + orgId + "'. Must be exactly 1!");
			return configs.get (0);
		}
	}

	/**
	 * Set the eID configuration
	 *
	 * @param eidConfig the config to set
	 */
	public void saveConfig (@NotNull EidConfig eidConfig, @NotNull Connection connection) throws StatusException , SQLException, LookupException, BoException {
		Objects.requireNonNull (eidConfig, "Can't set eID Config because the BO is null");
		if (eidConfig.getOrgId () == null) throw new StatusException ("Cannot update eID config for an orgid because orgid is null!");
		EidConfig eidConfigSearch = new EidConfig ();
		eidConfigSearch.setOrgId (eidConfig.getOrgId ());
		// Only whether a row exists matters, so the result is reduced to 0 or 1 before choosing
		// between insert and replace.
		long count = findByExample (eidConfigSearch, connection).isEmpty () ? 0 : 1;
		if (count == 0) {
			upsertBo (eidConfig, connection);
		} else {
			replaceBo (eidConfig, eidConfigSearch, connection);
		}
	}

	public static String getMetadataUrl (@NotNull EidConfig config) {
		// Example: a receiver URL X yields X?metadata=true.
		return config.getSamlReqReceiverUrl () + "?metadata=true";
	}

	public static @NotNull String getServiceUrl (@NotNull EidConfig config) {
		// Uses the configured issuer URL when set, otherwise the organisation base URL from
		// OrgConfigDao.
		return config.getIssuerUrl () != null ? config.getIssuerUrl () : OrgConfigDao.getBaseUrl (config.getOrgId ()); 
	}

	public static @NotNull String getBaseUrl (@NotNull EidConfig config) {
		// Same fallback as getServiceUrl but based on the OIDC issuer URL; getOidcResponseUrl
		// builds on this value.
		return config.getOidcIssuerUrl () != null ? config.getOidcIssuerUrl () : OrgConfigDao.getBaseUrl (config.getOrgId ());
	}

	public static @NotNull String getOidcResponseUrl (@NotNull EidConfig config) {
		// Example: base URL B yields B/eIdOidcResponse.
		return getBaseUrl (config) + "/" + "eIdOidcResponse";
	}

	public static KeyEntry getSigningKey (@NotNull EidConfig config) throws ErrorCodeException {
		try {
			// The stored key bytes are read with a password made of a fixed prefix followed by the
			// orgId, so each organisation's key has its own password.
			return KeyEncryptor.toKeyEntry (KeyEncryptor.readKey (new ByteArrayInputStream (config.getReqSigningPrivKey ()),
					"<signing-key-password-prefix>" + config.getOrgId ()));
		} catch (ParseException | IOException | CryptoException e) {
			// Parse, I/O and crypto failures all become one ErrorCodeException with code 500 that
			// keeps the original as its cause.
			throw new ErrorCodeException ("Can't read SAML request signing key from DB", 500, e);
		}
	}

	public static KeyEntry getDecryptionKey (@NotNull EidConfig config) throws ErrorCodeException {
		try {
			// Same scheme as getSigningKey, with its own prefix and the response decryption key
			// bytes.
			return KeyEncryptor.toKeyEntry (KeyEncryptor.readKey (new ByteArrayInputStream (config.getRespDecrypPrivKey ()),
					"<decryption-key-password-prefix>" + config.getOrgId ()));
		} catch (ParseException | IOException | CryptoException e) {
			throw new ErrorCodeException ("Can't read SAML response decryption key from DB", 500, e);
		}
	}

	public static Long getConfigType (@Nullable EidConfig eidConfig) {
		if (eidConfig == null) return null;
		// A type counts only when every field it needs is set. A null config, an incomplete
		// selection or any other type value yields null. For example, type 2 with oidcClientSecret
		// missing returns null.
		if (eidConfig.getConfigTypeSelect ().intValue () == 1 && isEidComplete (eidConfig)) return 1L;
		if (eidConfig.getConfigTypeSelect ().intValue () == 2 && isAusweisIdentComplete (eidConfig)) return 2L;
		return null;
	}

	private static boolean isEidComplete (@NotNull EidConfig eidConfig) {
		return eidConfig.getSamlReqReceiverUrl () != null && eidConfig.getReqSigningPrivKey () != null && eidConfig.getRespDecrypPrivKey () != null;
	}

	private static boolean isAusweisIdentComplete (@NotNull EidConfig eidConfig) {
		return eidConfig.getOidcEndpoint () != null && eidConfig.getOidcClientId () != null && eidConfig.getOidcClientSecret () != null;
	}

	public void deleteServiceConfig (@NotNull Long orgId, @NotNull Connection connection) throws ErrorCodeException , SQLException, LookupException, StatusException, BoException {
		Objects.requireNonNull (orgId, "Cannot delete eID service config for an orgid because orgid is null!");
		EidConfig eidConfigSearch = new EidConfig ();
		eidConfigSearch.setOrgId (orgId);
		// Only the type 1 fields are cleared, leaving the OIDC fields and the selected type as
		// they are. Unless exactly one row exists, a warning is logged and nothing changes.
		long count = countRows (eidConfigSearch, connection);
		if (count == 1) {
			EidConfig eidConfig = new EidConfig ();
			// The new object carries no orgId, because the match comes from eidConfigSearch; the
			// listed attributes name the columns that are set to null.
			eidConfig.setNullAttributes (
					"reqSigningPrivKey",
					"respDecrypPrivKey",
					"samlReqReceiverUrl",
					"issuerUrl"
			);

			long updateCount = replaceBo (eidConfig, eidConfigSearch, connection);
			// Any update count other than 1 becomes an error with code 500.
			if (updateCount != 1) {
				throw new ErrorCodeException ("Can't delete eID service config from db because updateCount is " + updateCount, 500);
			}
			Logger.logVerbose ("Deleted eID Service config for orgId " + orgId);
		} else {
			Logger.logWarning ("Can't delete eID service config for orgId " + orgId + " because there are " + count + " EidConfig rows.");
		}
	}

	/**
	 * Works like deleteServiceConfig but clears the type 2 OIDC fields, including oidcIssuerUrl,
	 * so getBaseUrl falls back to the organisation base URL afterwards.
	 */
	public void deleteAusweisIdentConfig (@NotNull Long orgId, @NotNull Connection connection) throws ErrorCodeException , SQLException, LookupException, StatusException, BoException {
		Objects.requireNonNull (orgId, "Cannot delete eID AusweisIDent config for an orgid because orgid is null!");
		EidConfig eidConfigSearch = new EidConfig ();
		eidConfigSearch.setOrgId (orgId);
		long count = countRows (eidConfigSearch, connection);
		if (count == 1) {
			EidConfig eidConfig = new EidConfig ();
			eidConfig.setNullAttributes (
					"oidcEndpoint",
					"oidcClientId",
					"oidcClientSecret",
					"oidcIssuerUrl"
			);

			long updateCount = replaceBo (eidConfig, eidConfigSearch, connection);
			if (updateCount != 1) {
				throw new ErrorCodeException ("Can't delete AusweisIdent config from db because updateCount is " + updateCount, 500);
			}
			Logger.logVerbose ("Deleted AusweisIdent config for orgId " + orgId);
		} else {
			Logger.logWarning ("Can't delete AusweisIdent config for orgId " + orgId + " because there are " + count + " EidConfig rows.");
		}
	}

	/**
	 * Update the currently selected eID configuration type
	 * @param orgId organisation id
	 * @param configType new configuration type
	 */
	public void updateConfigType (@NotNull Long orgId, @NotNull Long configType, @NotNull Connection connection) throws ErrorCodeException, StatusException, SQLException, BoException {
		Objects.requireNonNull (orgId, "Cannot update eID config type for an orgid because orgid is null!");
		// Only types 1 and 2 are accepted; the explicit null check also covers callers that ignore
		// the annotation.
		if (configType == null || (configType.intValue () != 1 && configType.intValue () != 2))
			throw new ErrorCodeException ("Can't update eID config type because it's unknown", 500);

		EidConfig eidConfigSearch = new EidConfig ();
		eidConfigSearch.setOrgId (orgId);
		// For an existing single row only configTypeSelect is replaced, so the stored settings of
		// both types survive a switch.
		if (countRows (eidConfigSearch, connection) == 1) {
			EidConfig eidConfig = new EidConfig ();
			eidConfig.setConfigTypeSelect (configType);
			long updateCount = replaceBo (eidConfig, eidConfigSearch, connection);
			if (updateCount != 1) {
				throw new ErrorCodeException ("Can't change eID config type because updateCount is " + updateCount, 500);
			}
			Logger.logVerbose ("Changed selected eID config type for orgId " + orgId);
		} else {
			// When the count is not exactly one, a row holding only orgId and the type is written
			// through upsertBo.
			EidConfig eidConfig = new EidConfig ();
			eidConfig.setConfigTypeSelect (configType);
			eidConfig.setOrgId (orgId);
			upsertBo (eidConfig, connection);
			Logger.logVerbose ("Changed selected eID config type for orgId " + orgId);
		}
	}

}
