package seltato;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the signer trigger a signature by sending a JSON request to the docusign
 * signature appliance.
 */
public class DocusignSigApplianceApi
{
    private String applianceHost;
    
    /**
     * Will throw an exception if the licence option is missing.
     */
    public DocusignSigApplianceApi(String host) throws StatusException
    {
        // Checked on every construction, so no instance exists without the licence option.
        if (!AppContext.getContext().getLicence().isOptionEnabled())
        {
            throw new StatusException("Cannot create instance of DocusignSigApplianceApi. Licence option is missing.");
        }
        applianceHost = host;
    }
    
    /**
     * Sign the given buffer using the Docusign signature appliance and the 
     * digest specified.
     * 
     * @param digest The digest used to sign the buffer. Usually this should be
     * compatible to the private key used within the signature appliance. No 
     * check will be performed.
     * @return The decoded signature from the appliance's response.
     */
    public byte[] signBuffer(byte[] buffer, Digest digest, String txId, String txData)
    throws IOException, ParseException, UnsupportedEncodingException
    {
        // The appliance is always addressed on port 8081.
        String url = "https://" + applianceHost + ":8081/sapiws/v1/digital_signature";
        Map<String, String> headers = new HashMap<String, String>();
        // The header is sent when either part is set. A null part becomes the text "null": txId
        // "a" with no txData sends Base64 of "a:null".
        if (null != txId || null != txData)
        {
            String txValue = txId + ":" + txData;
            headers.put("Authorization", "Basic " + new String(Base64Codec.encode(txValue.getBytes(
                StandardCharsets.UTF_8), false)));
        }
            
        // create the signature request atom
        Map<String, Object> signBuffer = new HashMap<String, Object>();
        signBuffer.put("bufferToSign", new String(Base64Codec.encode(buffer, false), StandardCharsets.UTF_8));
        // The hash flag is sent as the string "true", not as a JSON boolean.
        signBuffer.put("bufferHash", "true");
        signBuffer.put("hashAlgorithm", digest.getAlgorithm());
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("signBuffer", signBuffer);
        byte[] body = JsonFormatter.toJson(req, true, true).getBytes(StandardCharsets.UTF_8);
        
        // send the request
        HttpResponse httpResponse = null;
        try
        {
            // The TLS minor version range is passed as 0 to Integer.MAX_VALUE.
            httpResponse = HttpRequest.httpRequest(
                url, "PUT", headers, body, "application/json",
                false, true, AppContext.getContext().getTrustProvider(), 0, Integer.MAX_VALUE,
                null, false); 
        }
        catch (StatusException e)
        {
            throw new IOException("Could not send a BufferSign request to the Docusign " + 
                "signature appliance at " + url + ": " + e.getMessage(), e);
        }
        
        // parse the response and extract the signature
        String json = null;
        try
        {
            String charset = httpResponse.getCharset();
            // The charset falls back to UTF-8 when the response names none.
            json = new String(httpResponse.getBody(), charset != null ? charset : "UTF-8");
            String s = JsonParser.parse(json).getString("signature");
            if (null == s)
            {
                throw new ParseException("Missing signature in the BufferSign response of the Docusign " + 
                    "signature appliance at " + url + ": " + json, 0);
            }     
            return Base64Codec.decode(s);           
        }
        catch (AuthException2 parseException)
        {
            String warning = "Unparseable response for the BufferSign request from the Docusign " + 
                "signature appliance at " + url + ": " + json;
            Logger.logException(parseException, warning);           
            throw new ParseException(warning + ": " + parseException.getMessage(), 0);
        }
    }
}
