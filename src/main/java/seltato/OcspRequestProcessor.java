package seltato;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.List;

import welroren.dave.bo.CertOcspResp;

/**
 * Answers one OCSP request (RFC 6960) that came over HTTP: a POST with the DER request as body
 * (application/ocsp-request) or a GET with the Base64 request after the path. The answer is the
 * stored OCSP response of the certificate (table CertOcspResp). No responder key is at hand, so no
 * response is signed here: a request that no stored response fits gets a response with only the
 * status.
 */
class OcspRequestProcessor
{

   private static final String OCSP_RESPONSE_TYPE = "application/ocsp-response";

   private OutputStream out;
   private AppContext serverContext;
   private Connection connection;


   /**
    * Reads the request from the stream and writes the answer.
    *
    * @param client the address of the requester
    * @param allowedAddresses the addresses of the clients whose requests are accepted; empty
    *           accepts every client
    * @param connection the connection the stored responses are read on
    */
   public OcspRequestProcessor(BufferedInputStream in,
                               OutputStream out,
                               InetAddress client,
                               HashSet<InetAddress> allowedAddresses,
                               AppContext serverContext,
                               Connection connection) throws IOException
   {
      this.out = out;
      this.serverContext = serverContext;
      this.connection = connection;

      // The request is parsed from the stream before the address check.
      HttpRequest3 request = new HttpRequest3(in);

      // An empty set accepts every client. Otherwise the address must equal one in the set.
      if (!allowedAddresses.isEmpty() && !allowedAddresses.contains(client))
      {
         Logger.logWarning("OCSP request from " + client.getHostAddress() +
                           " refused since the address is not among the allowed clients.");
         // A refused client still gets HTTP 200 with an OCSP status, not an HTTP error.
         sendOcspResponse(new OcspResponse(OcspResponse.statusUnauthorized).getEncoded());
         return;
      }

      OcspRequest ocspRequest;
      try
      {
         if (request.isPost())
         {
            // Only a POST carries a body. A GET carries the request in its path.
            request.readBody(in);
            ocspRequest = new OcspRequest(new ByteArrayInputStream(request.getBody()));
         }
         else if ("GET".equals(request.getMethod()))
         {
            ocspRequest = parseGetRequest(request.getPath());
         }
         else
         {
            // Other methods get 405 with an empty body and no content type.
            send(405, null, new byte[0]);
            return;
         }
      }
      catch (ParseException e)
      {
         Logger.logWarning("Malformed OCSP request from " + client.getHostAddress() + ": " + e.getMessage());
         // A request that cannot be parsed gets the malformed status, also with HTTP 200.
         sendOcspResponse(new OcspResponse(OcspResponse.statusMalformed).getEncoded());
         return;
      }

      sendOcspResponse(findStoredResponse(ocspRequest));
   }


   /**
    * Reads the request of a GET: the Base64 text after the responder's path. Base64 may hold '/'
    * itself, so the text after each '/' is tried from the left.
    */
   private static OcspRequest parseGetRequest(String path) throws ParseException
   {
      // Thrown as is when the path holds no '/'.
      ParseException failure = new ParseException("No OCSP request in the path " + path, 0);
      // For "/ocsp/MEIw" the text "ocsp/MEIw" is tried first, then "MEIw". The first text that
      // parses is used.
      for (int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1))
      {
         try
         {
            byte[] der = Base64Codec.decode(path.substring(slash + 1));
            return new OcspRequest(new ByteArrayInputStream(der));
         }
         catch (IllegalArgumentException e)
         {
            // Only the failure of the last text tried is kept and thrown.
            failure = new ParseException("The path " + path + " holds no Base64 OCSP request: " + e.getMessage(), 0);
         }
         catch (ParseException e)
         {
            failure = e;
         }
      }
      throw failure;
   }


   /**
    * The stored response for the single certificate of the request, else a response with the
    * status unauthorized (no stored response fits) or internalError (unknown issuer, database
    * failure).
    */
   private byte[] findStoredResponse(OcspRequest ocspRequest)
   {
      // A request naming no certificate is answered as malformed.
      if (ocspRequest.getRequestCount() < 1)
      {
         Logger.logWarning("OCSP request without any certificate.");
         return new OcspResponse(OcspResponse.statusMalformed).getEncoded();
      }
      // A stored response names one certificate, and a response for several would have to be
      // signed here.
      if (ocspRequest.getRequestCount() > 1)
      {
         Logger.logWarning("OCSP request for " + ocspRequest.getRequestCount() +
                           " certificates cannot be answered with a stored response.");
         return new OcspResponse(OcspResponse.statusUnauthorized).getEncoded();
      }

      CertId certId = ocspRequest.getRequest(0);
      // Decimal text, the form the stored rows are matched by.
      String serialNumber = certId.getSerialNumber().toString(10);
      try
      {
         // A failure to find the issuer comes as StatusException and becomes internalError.
         Long issuerId = OcspResponseImporter.findOcspCertIdIssuerId(certId, true, connection);

         CertOcspResp filter = new CertOcspResp();
         filter.setIssuerId(issuerId);
         filter.setSerialNumber(serialNumber);
         List<CertOcspResp> rows = new OcspResponseImporter(serverContext, null).findByExample(filter, connection);

         // No row, several rows or a row without a response all give unauthorized. Among several
         // rows none is chosen.
         if (rows.size() != 1 || null == rows.get(0).getOcspResponse())
         {
            Logger.logWarning("No stored OCSP response for the certificate with SN=" + serialNumber +
                              " of the issuer " + issuerId + " (" + rows.size() + " entries found).");
            return new OcspResponse(OcspResponse.statusUnauthorized).getEncoded();
         }
         Logger.logDebug("Sending the stored OCSP response for the certificate with SN=" + serialNumber +
                         " of the issuer " + issuerId + ".");
         // The stored bytes go out unchanged and unparsed.
         return rows.get(0).getOcspResponse();
      }
      catch (StatusException e)
      {
         Logger.logError(e.getMessage());
         return new OcspResponse(OcspResponse.statusInternalError).getEncoded();
      }
      catch (SQLException e)
      {
         Logger.logException(e, "Could not read the stored OCSP response for the certificate with SN=" + serialNumber);
         return new OcspResponse(OcspResponse.statusInternalError).getEncoded();
      }
   }


   private void sendOcspResponse(byte[] response) throws IOException
   {
      send(200, OCSP_RESPONSE_TYPE, response);
   }


   private void send(int status, String mimeType, byte[] body) throws IOException
   {
      // The content type is null for the 405 answer. The length always comes from the body.
      String header = new ResponseHeaderBuilder().setStatus(status)
                                                 .setMimeType(mimeType)
                                                 .setContentLength(body.length)
                                                 .build();
      // The header goes out as ISO-8859-1 bytes, then the body, then one flush.
      out.write(header.getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
      out.flush();
   }


}
