package seltato;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.ImportMedium;

/**
 * The response to a request for the import media of the archive, with the media found.
 */
public class ImportMediumListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 20250801001L;

	private List<ImportMedium> importMediums;

	public ImportMediumListResponse() {
	}

	public ImportMediumListResponse(int statusCode, String statusMessage) {
		super(statusCode, statusMessage);
	}

	/**
	 * @return the media found, may be null
	 */
	public List<ImportMedium> getImportMediums() {
		return importMediums;
	}

	public void setImportMediums(List<ImportMedium> importMediums) {
		this.importMediums = importMediums;
	}
}
