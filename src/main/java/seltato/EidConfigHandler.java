package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

import welroren.mobile.bo.EidConfig;

/**
 * REST handler of the eID configuration of an organisation: the selected type (1 eID service over
 * SAML, 2 AusweisIdent over OpenID Connect), the address of the eID service, the service URL of
 * this server and the keys that sign the requests and decrypt the responses, or the client of the
 * OpenID Connect provider. The keys are given as PEM (or Base64 DER) private keys, optionally
 * encrypted with "keypassword", and stored encrypted as {@link EidConfigService} reads them.
 */
public class EidConfigHandler extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethodsGetPost;
    }

    @Override
    protected void executeGet(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        checkAccess("welroren.secsignid.rest.v2.EidConfiguration.getSettings", appContext, connection);
        EidConfig config = new EidConfigService(appContext, getAuthContext()).getConfig(getEffectiveOrgId(), connection);
        resultMap.put("configtype", config.getConfigTypeSelect());
        // the type whose settings are complete, null for none
        resultMap.put("activeconfigtype", EidConfigService.getConfigType(config));
        resultMap.put("samlreqreceiverurl", config.getSamlReqReceiverUrl());
        resultMap.put("issuerurl", EidConfigService.getServiceUrl(config));
        // Keys and the client secret are reported only as present or absent, never with their
        // values.
        resultMap.put("reqsigningkey", config.getReqSigningPrivKey() != null);
        resultMap.put("respdecrypkey", config.getRespDecrypPrivKey() != null);
        resultMap.put("oidcendpoint", config.getOidcEndpoint());
        resultMap.put("oidcclientid", config.getOidcClientId());
        resultMap.put("oidcclientsecret", config.getOidcClientSecret() != null);
        resultMap.put("oidcissuerurl", config.getOidcIssuerUrl());
    }

    /**
     * Stores the settings that are given; the others keep their values.
     */
    @Override
    protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException, ErrorCodeException {
        checkAccess("welroren.secsignid.rest.v2.EidConfiguration.changeSettings", appContext, connection);
        EidConfigService service = new EidConfigService(appContext, getAuthContext());
        EidConfig config = service.getConfig(getEffectiveOrgId(), connection);
        Long configType = getLongValue("configtype");
        // An absent configtype keeps the stored one. Any value other than 1 or 2 is rejected with
        // 400 before anything is saved.
        if (configType != null) {
            if (configType.intValue() != 1 && configType.intValue() != 2) {
                throw new ErrorCodeException("The eID config type " + configType + " is unknown.", 400);
            }
            config.setConfigTypeSelect(configType);
        }
        // Each setting is written only when its parameter is present.
        if (hasParameter("samlreqreceiverurl")) {
            config.setSamlReqReceiverUrl(getParameter("samlreqreceiverurl"));
        }
        if (hasParameter("issuerurl")) {
            config.setIssuerUrl(getParameter("issuerurl"));
        }
        if (hasParameter("reqsigningkey")) {
            // The two keys use different password prefixes, each followed by the organisation id.
            config.setReqSigningPrivKey(encryptKey(getParameter("reqsigningkey"), "<signing-key-password-prefix>" + config.getOrgId()));
        }
        if (hasParameter("respdecrypkey")) {
            config.setRespDecrypPrivKey(encryptKey(getParameter("respdecrypkey"), "<decryption-key-password-prefix>" + config.getOrgId()));
        }
        if (hasParameter("oidcendpoint")) {
            config.setOidcEndpoint(getParameter("oidcendpoint"));
        }
        if (hasParameter("oidcclientid")) {
            config.setOidcClientId(getParameter("oidcclientid"));
        }
        if (hasParameter("oidcclientsecret")) {
            config.setOidcClientSecret(getParameter("oidcclientsecret"));
        }
        if (hasParameter("oidcissuerurl")) {
            config.setOidcIssuerUrl(getParameter("oidcissuerurl"));
        }
        // Saved once after all changes, so a key rejected with 400 leaves the stored configuration
        // untouched.
        service.saveConfig(config, connection);
        Logger.logInfo("Stored the " + config + " of organisation " + config.getOrgId() + ".");
        // Reports the type whose settings are complete after this change, or null.
        resultMap.put("activeconfigtype", EidConfigService.getConfigType(config));
    }

    private void checkAccess(String process, AppContext appContext, Connection connection) throws ErrorCodeException {
        // The licence is checked first, so without eID in the licence every caller gets 503, even
        // one that lacks access rights.
        if (!appContext.getLicence().isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file.");
            throw new ErrorCodeException("eID not enabled on the server.", 503);
        }
        if (!accessChecker.checkAccess(process, (ProviderSupplier) appContext, connection)) {
            throw new ErrorCodeException("User " + accessChecker.getUserName() + " is not allowed to " + (process.endsWith("getSettings") ? "get" : "change")
                    + " the eID settings", 403);
        }
    }

    /** The given key, encrypted with the password under which the configuration reads it. */
    private byte[] encryptKey(String key, String password) throws ErrorCodeException {
        try {
            // The same keypassword parameter decrypts both keys of one request.
            KeyEntry entry = KeyEncryptor.toKeyEntry(KeyEncryptor.readKey(new ByteArrayInputStream(key.getBytes(StandardCharsets.UTF_8)), getParameter("keypassword")));
            byte[] salt = new byte[16];
            // A fresh random 16-byte salt for each stored key, so equal keys are stored
            // differently.
            AppContext.getSecureRandom().nextBytes(salt);
            return KeyEncryptor.encrypt((RsaPrivateCrtKey) entry, password, salt, 10000);
        } catch (IOException | ParseException | CryptoException | ClassCastException e) {
            // Only RSA CRT private keys are accepted; any other key type fails the cast and gives
            // 400.
            throw new ErrorCodeException("The key is no RSA private key: " + e.getMessage(), 400, e);
        }
    }
}
