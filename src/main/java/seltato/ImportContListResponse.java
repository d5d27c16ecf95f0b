package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ImportCont;

/**
 * The response to a request for the containers of an import medium of the archive.
 */
public class ImportContListResponse extends SecPKIResponse {

	/**
	 * Must agree on both sides of the serialisation, or instances cannot be read back.
	 */
	private static final long serialVersionUID = 20250801001L;

	private List<ImportCont> importConts;

	public ImportContListResponse() {
	}

	/**
	 * For error answers that carry only a status.
	 */
	public ImportContListResponse(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

	/**
	 * @return the containers of the medium, may be null
	 */
	public List<ImportCont> getImportConts() {
		// Callers must handle null as well as an empty list.
		return importConts;
	}

	public void setImportConts(List<ImportCont> importConts) {
		this.importConts = importConts;
	}
}
