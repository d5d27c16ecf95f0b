package welroren.secappserver.pki;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import seltato.AckResponse;
import seltato.AppContext;
import seltato.ApplyTrustCenterConfigRequest;
import seltato.CompareCertsRequest;
import seltato.CrlService;
import seltato.GetTrustedCAsRequest;
import seltato.ImportCertsRequest;
import seltato.ImportResponse;
import seltato.Logger;
import seltato.SecAppServerThread;
import seltato.SecPkiCrlRequest;
import seltato.SeltaToRequestHandler;
import seltato.TrustCenterDetail;
import seltato.TrustedCACertsDao;
import seltato.TrustedCACertsPairResponse;
import seltato.TrustedCAListResponse;
import seltato.X509CertImpl;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * secPKI's handler of the trust centre requests: the trusted CAs, the trust centre configuration
 * of a signed certificate batch, the comparison and import of its CA certificates (the
 * administration client's certificate import), and the download of a trusted CA's CRLs. The
 * session dispatches a request here by the method its name ends with (see
 * SecAppServerThread.invokeRequest); each method answers with the response of its request class.
 */
public class PKITrustcenterSecAppServer extends SeltaToRequestHandler
{
  /** The work of one request: its response, from the request and the database connection. */
  private interface RequestJob
  {
    SecPKIResponse process(SecPKIRequest request, Connection conn) throws Exception;
  }

  public PKITrustcenterSecAppServer(AppContext context, SecAppServerThread requestSession, Socket socket)
  {
    super(context, requestSession, socket);
  }

  /**
   * Lists the trusted CAs, with their certificates when the request asks for them.
   */
  public void getTrustedCAs()
  {
    process("getTrustedCAs", (request, conn) -> {
      List<TrustedCA> cas = new TrustCenterDetail(context, session).getTrustedCAs(conn);
      // One lookup per trusted CA when certificates are asked for.
      if (((GetTrustedCAsRequest) request).getWithCertificates())
      {
        TrustedCACertsDao certs = new TrustedCACertsDao(context, session);
        for (TrustedCA ca : cas)
        {
          TrustedCACerts example = new TrustedCACerts();
          // An example with only the CA id set selects that CA's certificates.
          example.setTrustedCaId(ca.getId());
          ca.setCaCerts(certs.findByExample(example, conn));
        }
      }
      TrustedCAListResponse response = new TrustedCAListResponse(0, "OK");
      response.setTrustedCAs(cas);
      return response;
    });
  }

  /**
   * Makes the trust centres of the request those of the server: a new one is added with its id,
   * a changed one takes the batch's name, and one of the batch's id ranges that the batch no longer
   * names is deleted with its certificates.
   */
  public void applyTrustCenterConfig()
  {
    process("applyTrustCenterConfig", (request, conn) -> {
      ApplyTrustCenterConfigRequest req = (ApplyTrustCenterConfigRequest) request;
      TrustCenterDetail trustCenters = new TrustCenterDetail(context, session);
      Map<Long, TrustedCA> stored = new HashMap<Long, TrustedCA>();
      for (TrustedCA ca : trustCenters.getTrustedCAs(conn))
        stored.put(ca.getId(), ca);
      for (TrustedCA ca : req.getTrustedCAs())
      {
        // Removing what the request names leaves in stored only the CAs the request no longer
        // names.
        TrustedCA present = stored.remove(ca.getId());
        if (null == present)
        {
          // A new CA keeps the id from the request, so the batch's ids match the server's.
          ca.setTrustedCaId(ca.getId());
          trustCenters.insertBo(ca, conn, false);
        }
        else if (!Objects.equals(ca.getName(), present.getName()))
        {
          // Only the name is compared and taken over; other fields of a present CA stay as stored.
          present.setName(ca.getName());
          trustCenters.updateBo(present, conn);
        }
      }
      TrustedCACertsDao certs = new TrustedCACertsDao(context, session);
      for (TrustedCA ca : stored.values())
      {
        // Unnamed CAs outside the batch's ranges are kept. With ranges {{100,199}}, an unnamed CA
        // 150 is deleted and an unnamed CA 250 stays.
        if (inRanges(ca.getId(), req.getIdRanges()))
        {
          TrustedCACerts example = new TrustedCACerts();
          example.setTrustedCaId(ca.getId());
          // The certificates go before the CA row that they belong to.
          certs.deleteByExample(example, conn);
          trustCenters.deleteBo(trustCenters.createBoWithId(ca.getId()), conn);
        }
      }
      // Caches are reloaded on this connection before the response is sent.
      context.reloadCertificateCaches(conn);
      AckResponse response = new AckResponse(0, "OK");
      response.acknowledge();
      return response;
    });
  }

  /**
   * Compares the CA certificates of a batch with those of the server: the primary list holds the
   * batch's certificates the server does not have, the secondary one the server's certificates of
   * the batch's id ranges that the batch does not hold; the label names a batch certificate that
   * could not be read and was left out.
   */
  public void compareCerts()
  {
    process("compareCerts", (request, conn) -> {
      CompareCertsRequest req = (CompareCertsRequest) request;
      TrustedCACertsDao certs = new TrustedCACertsDao(context, session);
      Map<Long, String> trustCenterNames = new HashMap<Long, String>();
      for (TrustedCA ca : new TrustCenterDetail(context, session).getTrustedCAs(conn))
        trustCenterNames.put(ca.getId(), ca.getName());
      Set<String> storedCerts = new HashSet<String>();
      // An empty example selects the stored certificates of every CA.
      List<TrustedCACerts> stored = certs.findByExample(new TrustedCACerts(), conn);
      for (TrustedCACerts row : stored)
        storedCerts.add(Base64.getEncoder().encodeToString(row.getCertificate()));
      TrustedCACertsPairResponse response = new TrustedCACertsPairResponse(0, "OK");
      List<TrustedCACerts> newCerts = new ArrayList<TrustedCACerts>();
      Set<String> batchCerts = new HashSet<String>();
      for (TrustedCACerts cert : req.getCertificates())
      {
        String encoded;
        try
        {
          // Batch certificates are compared by the encoding from X509CertImpl, stored ones by
          // their stored bytes; only identical bytes match.
          encoded = Base64.getEncoder().encodeToString(new X509CertImpl(cert.getCertData()).getEncoded());
        }
        catch (Exception ex)
        {
          Logger.logWarning("A certificate of trust centre " + cert.getTrustCenter() + " in the batch cannot be read: " + ex.getMessage());
          // Each unreadable certificate overwrites the label, so only the last one is named.
          response.setLabel("trust centre " + cert.getTrustCenter() + ": " + ex.getMessage());
          // A skipped certificate is also missing from batchCerts, so a stored copy of it within
          // the ranges is listed as removed.
          continue;
        }
        // Collected whether new or not, so stored certificates the batch still holds are not
        // listed as removed.
        batchCerts.add(encoded);
        if (!storedCerts.contains(encoded))
          newCerts.add(cert);
      }
      List<TrustedCACerts> removedCerts = new ArrayList<TrustedCACerts>();
      for (TrustedCACerts row : stored)
      {
        // Only stored certificates of CAs within the batch's id ranges can count as removed.
        if (inRanges(row.getTrustedCaId(), req.getIdRanges()) && !batchCerts.contains(Base64.getEncoder().encodeToString(row.getCertificate())))
        {
          // Filled like the batch's certificates; the trust centre name is null when no CA has
          // that id.
          row.setCertData(row.getCertificate());
          row.setTrustCenter(trustCenterNames.get(row.getTrustedCaId()));
          removedCerts.add(row);
        }
      }
      response.setPrimaryCaCerts(newCerts.toArray(new TrustedCACerts[0]));
      response.setSecondaryCaCerts(removedCerts.toArray(new TrustedCACerts[0]));
      return response;
    });
  }

  /**
   * Imports the new CA certificates of a batch into the trust centres they name and deletes the
   * removed ones; the response tells whether a certificate named a trust centre the server does
   * not have, or was already stored.
   */
  public void importCerts()
  {
    process("importCerts", (request, conn) -> {
      ImportCertsRequest req = (ImportCertsRequest) request;
      Map<String, Long> trustCenterIds = new HashMap<String, Long>();
      for (TrustedCA ca : new TrustCenterDetail(context, session).getTrustedCAs(conn))
        trustCenterIds.put(ca.getName(), ca.getId());
      TrustedCACertsDao certs = new TrustedCACertsDao(context, session);
      ImportResponse response = new ImportResponse(0, "OK");
      int imported = 0;
      for (TrustedCACerts cert : req.getNewCertificates())
      {
        Long caId = trustCenterIds.get(cert.getTrustCenter());
        // A certificate for an unknown trust centre is skipped and only flagged.
        if (null == caId)
        {
          response.setMissingTrustCenter(true);
          continue;
        }
        // An unreadable certificate throws here and rolls back the whole batch, unlike
        // compareCerts, which skips it.
        X509CertImpl certificate = new X509CertImpl(cert.getCertData());
        TrustedCACerts row = new TrustedCACerts();
        row.setTrustedCaId(caId);
        row.setHolder(certificate.getSubject().getName());
        row.setSerialNumber(certificate.getSerialNumber().toString());
        // A duplicate is one with the same CA, holder and serial number, counted before the
        // certificate bytes are set.
        if (certs.countRows(row, conn) > 0)
        {
          response.setAlreadyPresent(true);
          continue;
        }
        row.setCertificate(certificate.getEncoded());
        row.setTrustCenter(cert.getTrustCenter());
        row.setValidFrom(certificate.getNotBefore());
        row.setValidUntil(certificate.getNotAfter());
        certs.insertBo(row, conn);
        imported++;
      }
      int removed = 0;
      // A null removal list counts as empty; rows are deleted by id alone, without checking their
      // trust centre.
      for (TrustedCACerts cert : null == req.getRemovedCertificates() ? new TrustedCACerts[0] : req.getRemovedCertificates())
        removed += (int) certs.deleteBo(certs.createBoWithId(cert.getId()), conn);
      // The byte count is 0 when the batch carries no file data.
      Logger.logInfo("Certificate batch " + req.getBatchFileName() + " (" + (null == req.getBatchFileData() ? 0 : req.getBatchFileData().length)
          + " bytes): " + imported + " CA certificates imported, " + removed + " removed.");
      context.reloadCertificateCaches(conn);
      return response;
    });
  }

  /**
   * Downloads and imports the CRLs from the URLs stored for the trusted CA of the request.
   */
  public void reqDownloadCRLs()
  {
    process("reqDownloadCRLs", (request, conn) -> {
      SecPkiCrlRequest req = (SecPkiCrlRequest) request;
      return new CrlService(context, session).downloadCrls(req, req.getTrustedCaId(), conn);
    });
  }

  /**
   * @return whether the id lies in one of the ranges (each the lowest and the highest id)
   */
  private static boolean inRanges(Long id, Integer[][] ranges)
  {
    // A null id or null ranges give false. Each range is {lowest, highest}, both inclusive:
    // {{10,20}} holds 10 and 20 but not 21.
    for (int i = 0; null != id && null != ranges && i < ranges.length; i++)
    {
      if (id >= ranges[i][0] && id <= ranges[i][1])
        return true;
    }
    return false;
  }

  /**
   * Runs the job on the session's connection and sends its response (which commits); on a failure
   * the work is rolled back and the error sent.
   */
  private void process(String requestName, RequestJob job)
  {
    Connection conn = null;
    try
    {
      conn = openConnection();
      // The job and the sending share one try, so a failure in either is rolled back.
      sendResponse(job.process(getRequest(), conn), conn);
    }
    catch (Exception ex)
    {
      Logger.logException(ex, "Rollback " + requestName);
      try
      {
        // A failed rollback is only logged; the client still receives the error.
        getStore().rollback(conn, ex);
      }
      catch (SQLException e)
      {
        Logger.logException(e, "Rollback " + requestName + " failed");
      }
      sendError("Interner Verarbeitungsfehler: Bitte wiederholen Sie den Vorgang. " + ex.getMessage());
    }
    finally
    {
      release();
    }
  }
}
