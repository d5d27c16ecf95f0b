/*
 * Keeps parsed SAML metadata per URL in a process-wide map and downloads it again when it is
 * missing, expired or explicitly requested. getMetadata serves a cached entry while isValid holds,
 * which tolerates up to 180 seconds past validUntil. Otherwise it falls through to fetchMetadata,
 * which runs synchronized and checks the map again before downloading.
 */
package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SamlMetadataCache {
    /**
     * Keyed by the exact metadata URL string; an entry stays until it expires or is fetched again.
     */
    private static Map<String, SamlMetadata> cache = new HashMap<>();

    public static SamlMetadata getMetadata(String url)
            throws IOException, StatusException, ParseException, CertException {

        SamlMetadata metadata = cache.get(url);

        if ((metadata == null) || (!metadata.isValid())) {
            return fetchMetadata(url, false);
        }

        Logger.logVerbose("SAML Metadata found in cache for " + url);
        return metadata;
    }

    /**
     * With force set, even a valid entry is downloaded again. The map is updated only after a
     * successful download and parse, so a failed forced refresh keeps the old entry, while an
     * expired entry has already been removed.
     */
    public static synchronized SamlMetadata fetchMetadata(String url, boolean force)
            throws IOException, StatusException, ParseException, CertException {

        SamlMetadata metadata = cache.get(url);

        if (metadata != null) {
            Logger.logVerbose("SAML Metadata found in cache for " + url);

            if (!metadata.isValid()) {
                Logger.logVerbose("SAML Metadata has expired -> removing cached version");
                metadata =  null;
                cache.remove(url);
            } else if (force) {
                Logger.logVerbose("A fresh copy of the SAML Metadata was requested -> removing cached version");
                metadata = null;
            }
        }

        if (metadata == null) {
            Logger.logVerbose("Downloading SAML Metadata from " + url);
            metadata = downloadMetadata(url);
            // put replaces any entry still held for the URL, including one kept during a forced
            // refresh.
            cache.put(url, metadata);
            Logger.logVerbose("Successfully downloaded SAML Metadata from " + url + " with "  + metadata.getSigningCerts().size() + " Signing Certs and " + metadata.getEncryptionCerts().size() + " Encryption Certs" + " for Single-Sign-On-Server " + metadata.getSsoUrl());
        }

        return metadata;
    }

    private static SamlMetadata downloadMetadata(String url)
            throws IOException, StatusException, ParseException, CertException {
        AppContext appContext = AppContext.getInstance();
        HttpResponse response = HttpRequest.httpGet(url, appContext.getConfig().isUseJdkUrlConnection(),
                appContext.getTlsSessionCache(), appContext.getConnectTimeout(),
                appContext.getReadTimeout(), false);
        // The response body is decoded as UTF-8, then parsed, validated and signature-checked by
        // the SamlMetadata constructor, whose exceptions propagate to the caller.
        String metadataXml = new String(response.getContent(), StandardCharsets.UTF_8);

        return new SamlMetadata(metadataXml, null);
    }
}
