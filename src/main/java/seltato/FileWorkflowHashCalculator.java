/*
 * Computes a Sha256Digest over a workflow document, either from its in-memory content or by
 * streaming the file whose path is held in its signature text. A document with neither a path nor
 * content yields a digest with nothing fed into it. A read failure is logged and rethrown as an
 * IllegalStateException.
 */
package seltato;

import java.io.FileInputStream;
import java.io.IOException;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.STATELESS)
public class FileWorkflowHashCalculator implements WorkflowHashCalculator {

	@Override
	public Sha256Digest computeHash(final WorkflDocumentView workflDocument) {

		final Sha256Digest hash = new Sha256Digest();

		// The signature text is used as a file path, and null means the bytes come from the
		// document itself.
		final String documentFilePath = workflDocument.getSignatureText();
		if(null == documentFilePath) {

			final byte[] documentContent = workflDocument.getDocumentContent();
			// With no path and no content, the untouched digest is returned.
			if(null != documentContent) {

				hash.update(documentContent);
			}
		} else {

			Logger.logVerbose("Reading the document from the storage file " + documentFilePath + " to compute its hash for the workflow history.");

			FileInputStream fis = null;
			try {

				fis = new FileInputStream(documentFilePath);
				// Passes the file's bytes into hash through the Digest array.
				StreamUtils.copyNotifying(fis, null, new Digest[] { hash });
			} catch(final IOException ioex) {

				// Read errors are logged and then rethrown, so no digest over partial data is
				// returned.
				Logger.logException(ioex);
				Logger.logError("Could not read the workflow document with ID " + workflDocument + " from " + documentFilePath + " to compute its hash: " + ioex.getMessage());
				throw new IllegalStateException("Could not read the workflow document from " + documentFilePath + " to compute its hash", ioex);
			} finally {

				if(null != fis) {

					try {

						// A failed close is only logged, so a hash that was already fully computed
						// is still returned.
						fis.close();
					} catch(final IOException ioex) {

						Logger.logException(ioex);
						Logger.logError("Could not close the FileInputStream after computing the hash over the workflow document with ID " + workflDocument.getDocumentId() + " from " + documentFilePath + ": " + ioex.getMessage());
					}
				}
			}
		}

		return hash;
	}
}
