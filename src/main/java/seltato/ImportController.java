package seltato;

import java.util.List;

import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;

/**
 * Controller of the import of a signed certificate batch ({@link CertImportPanel}): it sends the
 * trust centre configuration of the batch, the comparison of its CA certificates with those of the
 * server and their import to the server, and gives the page its file dialogs.
 */
public class ImportController extends AbstractScreen {

  /**
   * The import is a single page: the page of the given name is the certificate import.
   */
  @Override
  public ScreenView createView(String name) {
    // Each call builds a new page, whatever the name; the name only labels it.
    CertImportPanel page = new CertImportPanel();
    page.setController(this);
    page.init();
    page.initialize();
    page.setPageName(name);
    return page;
  }

  /**
   * @return the main window with the factory of its file dialogs
   */
  public Repository getDialogFactory() {
    return getRepository();
  }

  /**
   * Makes the trust centres of the batch the configuration of the server.
   *
   * @return true if the server applied it
   */
  public boolean applyConfig(TrustedCA[] trustedCAs, Integer[][] idRanges) {
    ApplyTrustCenterConfigRequest request = new ApplyTrustCenterConfigRequest();
    request.setTrustedCAs(trustedCAs);
    request.setIdRanges(idRanges);
    AckResponse response = getClientContext().send(request, AckResponse.class);
    // No answer is reported as status -1. The failure is shown to the user and false is returned,
    // where compareCerts throws instead.
    if (null == response || 0 != response.getStatusCode()) {
      getClientContext().showStatus(null == response ? -1 : response.getStatusCode(),
          null == response ? null : response.getStatusMsg(), true);
      return false;
    }
    return true;
  }

  /**
   * Compares the CA certificates of the batch with those of the server.
   *
   * @return the certificates new to the server and those the server has but the batch has not
   * @throws StatusException if the server could not compare them
   */
  public TrustedCACertsPairResponse compareCerts(TrustedCACerts[] certificates, Integer[][] idRanges)
      throws StatusException {
    CompareCertsRequest request = new CompareCertsRequest();
    request.setCertificates(certificates);
    request.setIdRanges(idRanges);
    TrustedCACertsPairResponse response = getClientContext().send(request, TrustedCACertsPairResponse.class);
    if (null == response || 0 != response.getStatusCode()) {
      // No answer becomes status -1 with the message "No answer".
      throw new StatusException(null == response ? -1 : response.getStatusCode(),
          null == response ? "No answer" : response.getStatusMsg());
    }
    return response;
  }

  /**
   * Imports the new CA certificates and removes those missing from the batch.
   */
  public ImportResponse importCerts(List<TrustedCACerts> newCertificates, TrustedCACerts[] removedCertificates,
      String batchFileName, byte[] batchFileData) {
    ImportCertsRequest request = new ImportCertsRequest();
    // newCertificates must not be null. An empty list sends an empty array.
    request.setNewCertificates(newCertificates.toArray(new TrustedCACerts[0]));
    request.setRemovedCertificates(removedCertificates);
    request.setBatchFileName(batchFileName);
    request.setBatchFileData(batchFileData);
    // The response is returned unchecked. It may be null or carry an error status, so the caller
    // must test both.
    return getClientContext().send(request, ImportResponse.class);
  }
}
