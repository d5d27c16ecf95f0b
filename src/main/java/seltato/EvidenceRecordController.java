/*
 * Serves REST requests about evidence records for a signature hash. GET looks up the stored
 * over-signatures for a hex hash and either returns the raw evidence record bytes as a download or
 * parses the record, validates its archive timestamps and keeps the objects for rendering. POST
 * with "computeHash" returns the SHA-256 hex digest of an uploaded file. Each execute method
 * leaves its result in the inherited resultMap, which getTemplateBuilder reads afterwards to
 * choose and fill a page, so rendering must come after the request has been executed.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EvidenceRecordController extends RestRequestHandler {
    @Override
    protected void executeGet(AppContext appContext, Connection connection)
			throws SQLException, StatusException, ErrorCodeException {
        // The result is built only when isRedirectEnabled() is true; otherwise resultMap is left
        // as it is and the import page is rendered from it.
        if (isRedirectEnabled()) {
            String hashHex = getParam(0);
            // resultMap is replaced by either a download map holding only "file" or the details
            // map with the three keys set at the end of buildEvidenceRecord.
            resultMap = buildEvidenceRecord(hashHex, appContext, connection);
        }
    }

	@Override
	protected void executePost(AppContext appContext, Connection connection) throws SQLException, StatusException,
			ErrorCodeException {
		// Only a single path parameter is handled; with any other count the method returns without
		// touching resultMap.
		if (getParamCount() == 1) {
			if ("computeHash".equalsIgnoreCase(getParam(0))) {
				computeFileHash(appContext, connection);
			} else {
				throw unknownParameterError();
			}
		}
	}

    @Override
	protected void executePut(AppContext appContext, Connection connection) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

	/**
	 * Checks the permission first, then reads the whole "doc_file" upload, digests it in one
	 * update call and stores the hex digest under "filehashhex" for the import template.
	 */
	private void computeFileHash(AppContext appContext, Connection connection) throws ErrorCodeException {
		if (!accessChecker.isAllowed("welroren.secsignid.rest.v1.EvidenceRecord.computeHashOfFile", appContext,
				connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName()
					+ "' is not allowed to import users from a csv file.", 403);
		}

		HttpResponse file = getRequest().getFile("doc_file");

		Sha256Digest d = new Sha256Digest();
		d.update(file.getContent());
		resultMap.put("filehashhex", HexUtil.toHex(d.digest()));
	}
    
    /**
     * The first path parameter is the hash in hex, and an optional second one equal to "ers"
     * requests a download. More than two parameters are rejected before any permission check or
     * lookup.
     */
    private Map<String, Object> buildEvidenceRecord(
			String hashHex, AppContext appContext, Connection connection) throws ErrorCodeException {
		if (getParamCount() > 2) {
			throw wrongParameterCountError();
		}
		
		if (!accessChecker.isAllowed(
				"welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord", appContext, connection)) {
			throw new ErrorCodeException("User '" + accessChecker.getUserName() + "' is not allowed to get details of a softkey.", 403);
		}

        Long orgId = getEffectiveOrgId();
        
        byte[] sigHash;
        try {
			// Input that cannot be decoded from hex is reported as 400, before the archive store
			// is queried.
			sigHash = HexUtil.fromHex(hashHex);
		} catch (Exception e) {
			throw new ErrorCodeException("The specified hash is not in hexadecimal notation.", 400, e);
		}
		
        HashArchiveStore store = new HashArchiveStore(appContext, getAuthContext());
        OverSignatureResponse result;
        try {
        	OverSignaturesRequest query = new OverSignaturesRequest();
        	query.setSignatureHash(sigHash);
        	// Any exception from the lookup, runtime ones included, is turned into a 404 that
        	// carries the store's message.
        	result = store.getOverSignaturesForDocument(query, orgId, connection);
		} catch (Exception e) {
			throw new ErrorCodeException("The evidence record look-up failed for the specified hash: "
					+ e.getMessage(), 404, e);
		}

		ArchiveTimeStamp[] ats;
        EvidenceRecord ers;
        int ersStatus = result.getStatusCode();
        Logger.logInfo("ersStatus = " + ersStatus);
		// Status 4048 means the hash sits in a hash tree that has no archive timestamp yet. Both
		// values stay null and are still stored below, so the details page shows a notice instead
		// of failing. Any "ers" parameter is ignored in this case.
		if (ersStatus == 4048) {
			Logger.logVerbose("The specified hash was found in a"
					+ " hashtree but there is no archive timestamp for that hash tree yet: "
					+ result.getStatusMsg());
			
			// no archive timestamp yet; the details page renders a notice instead
			ats = null;
			ers = null;
		} else if (ersStatus != 0) {
			throw new ErrorCodeException(
					"No evidence record could be constructed for the specified hash: " + result.getStatusMsg(), 404);
		} else {
			byte[][] ersvec = result.getEvidenceRecords();
	        // Only the first evidence record returned is used; an empty array or a null first
	        // entry gives a 404.
	        if (null == ersvec || ersvec.length < 1 || null == ersvec[0]) {
	        	throw new ErrorCodeException("No evidence record returned for the specified hash.", 404);
	        }
	        
	        // Export returns the stored bytes before they are parsed or their timestamps checked,
	        // and it needs its own permission on top of the one checked for viewing.
	        if (getParamCount() == 2) {
	        	// exporting the evidence record
	        	
	        	Map<String, Object> downloadEvidenceRecord = new HashMap<>();
	        	if ("ers".equalsIgnoreCase(getParam(1))) {
	        		Logger.logInfo("Exporting the evidence record for signature hash " + hashHex + ".");

	        		if (!accessChecker.isAllowed(
	        				"welroren.secsignid.rest.v1.EvidenceRecord.exportEvidenceRecord", appContext, connection)) {
	        			throw new ErrorCodeException("User '" + accessChecker.getUserName()
	        					+ "' is not allowed to export an evidence record.", 403);
	        		}

	        		// The download is named after the requested hash, so a request for "ab12"
	        		// yields "ab12.ers".
	        		downloadEvidenceRecord.put("file", new HttpResponse(ersvec[0], hashHex + ".ers"));

	        		return downloadEvidenceRecord;
	        	} else {
	        		throw unknownParameterError();
	        	}
	        }

	        try {
	        	ers = new EvidenceRecord(new ByteArrayInputStream(ersvec[0]));

	        	// let the evidence record do the hard work and validate the timestamps as it knows how
	        	CertChainValidator2 valParams = appContext.getCertValidator(connection).getChainValidator(orgId, connection);
	        	int timeTol = appContext.getConfig().getOversigTSPServerFutureTimetolerance();
	        	
	        	ats = ers.getTimeStamps();
	        	
	            // A record without timestamps throws a ParseException inside the try, so the catch
	            // below reports it as a 404, like any parse or validation error.
	            int atCount = ats == null ? 0 : ats.length;
	            if (atCount < 1) {
	            	throw new ParseException("The generated evidence record does not contain any archive timestamp.", 0);
	            }
	            // Every timestamp is imported with the organisation's chain validator and the
	            // configured future-time tolerance, and the first one that fails aborts the whole
	            // record.
	            for (int i = 0; i < atCount; i++) {
	            	ers.importTimeStamp(i, valParams, timeTol);
	            }
			} catch (Exception e) {
				throw new ErrorCodeException(
						"No evidence record could not be built for the specified hash.", 404, e);
			}
		}

        // All three keys are put even when their values are null, because getTemplateBuilder
        // chooses the details page by key presence alone.
        Map<String, Object> evidenceRecord = new HashMap<>();
        evidenceRecord.put("archiveTimeStamps", ats);
        evidenceRecord.put("evidenceRecord", ers);
        evidenceRecord.put("sigHash", sigHash);     // bytes

        return evidenceRecord;
    }
    
    @Override
    public StringBuilder getTemplateBuilder()
    {
        StringBuilder result;
        // containsKey is true even for the null value stored in the 4048 case, so that case still
        // reaches renderDetails.
        if (resultMap.containsKey("archiveTimeStamps")) {
            result = renderDetails();
        } else {
            // Other results, such as the POST digest map, fill the placeholders of the import
            // page.
            result = loadTemplate("pattern/pattern_evidencerecord_import.html");
            StringUtils.replacePlaceholders(result, toStringMap(resultMap));
        }
        return result;
    }
    
    private final StringBuilder renderDetails()
    {
        StringBuilder template = loadTemplate("pattern/pattern_evidencerecord_details.html");
        
        EvidenceRecord ers = (EvidenceRecord) resultMap.get("evidenceRecord");
        ArchiveTimeStamp[] ats = (ArchiveTimeStamp[]) resultMap.get("archiveTimeStamps");
        byte[] sigHash = (byte[]) resultMap.get("sigHash");
        
        StringBuilder htHtml = new StringBuilder();
        StringBuilder atHtml = new StringBuilder();
        StringBuilder ersHtml = new StringBuilder();
        // A null timestamp array only arises from status 4048; the same translated notice then
        // fills all three sections.
        if (null == ats) {
            Logger.logWarning("Archive timestamp to render is missing. Will "
                    + "include a message that there is no archive timestamp for"
                    + " the found hash in the tree yet.");
            String msg = getTranslatedText("10000335");

            htHtml.append(msg);
            atHtml.append(msg);
            ersHtml.append(msg);
        } else {
            ersHtml.append(null == ers ? "ERS details to render missing" : ers.toString());

            // Collects the nodes of the first timestamp's hash tree and reverses the order of
            // enumeration. Each node is indented once per ancestor, so a node with two ancestors
            // gets two em spaces.
            ArrayList<HashNode> htLeaves = new ArrayList();
            {
                Enumeration htenum = ats[0].getHashTree().enumerateSubtree();
                while (htenum.hasMoreElements()) {
                    htLeaves.add((HashNode) htenum.nextElement());
                }
                Collections.reverse(htLeaves);
            }
            for (HashNode htNode : htLeaves) {
                htHtml.append("<p>");
                HashNode htParentNode = htNode;
                while (null != (htParentNode = htParentNode.getParent())) {
                    htHtml.append("&emsp;");
                }

                boolean isSignatureHash;
                try {
                    // A node is printed in bold only if it is a leaf whose computed hash equals
                    // the requested signature hash.
                    isSignatureHash = (htNode instanceof HashLeafNode)
                            && Arrays.equals(sigHash, htNode.computeHashes().getHash());
                } catch (ParseException ex) {
                    Logger.logException(ex, "Could not check if the current hash "
                            + "in the tree is the signature hash");
                    isSignatureHash = false;
                }
                if (isSignatureHash) {
                    htHtml.append("<b>");
                }
                htHtml.append(htNode.getLabel());
                if (isSignatureHash) {
                    htHtml.append("</b>");
                }
                
                htHtml.append("</p>");
            }

            String langCode = getLocale().getLanguage();
            // Only the language of the request locale is used, with long date and time styles.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.LONG, new Locale(langCode));
            for (ArchiveTimeStamp at : ats) {
                atHtml.append("<p>");
                
                TimeStampInfo tstInfo = at.getTimestampInfo();
                atHtml.append(dateFormat.format(tstInfo.getGenTime()));
                atHtml.append("&emsp;");
                atHtml.append(tstInfo.getTsa().getName());
                
                atHtml.append("</p>");
            }
        }
   
        Map<String, String> textReplacements = new HashMap<>();
        textReplacements.put("%ersdetails%", ersHtml.toString());
        textReplacements.put("%sighashhex%", HexUtil.toHex(sigHash));
        // The page offers the download only when timestamps are present: "true" normally, "false"
        // in the 4048 case.
        textReplacements.put("%ersdownloadpossible%", Boolean.valueOf(null != ats).toString());
        StringUtils.replacePlaceholders(template, textReplacements);
        
        // Hash tree and timestamp markup go through the section replacement rather than the plain
        // placeholder replacement used just above.
        Map<String, String> sectionReplacements = new HashMap<>();
        sectionReplacements.put("%reducedhashtree%", htHtml.toString());
        sectionReplacements.put("%archivetimestamps%", atHtml.toString());
        StringUtils.replaceSections(template, sectionReplacements, false);

        return template;
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedMethods;
    }
}
