package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Seals hashes remotely at a Swisscom or seal-me signature server.
 */
public class RemoteSigner {
	
	/**
	 * The provider configuration.
	 */
	private RemoteSigProv provider;
	/**
	 * The ID of the seal process at the remote signature provider.
	 */
	private String processId;
	/**
	 * The temporary sign unit where the signing certificate used for the remote signature provider is stored temporarily.
	 */
	private SignUnit2 signUnit;
	
	/**
	 * Constructor.
	 */
	public RemoteSigner() {
		
	}

	/**
	 * Send the given hashes to a remote signature provider for sealing.
	 * 
	 * @param toSign The list of hashes to seal.
	 * @param providerId The ID of the remote signature provider to look up.
	 * @param orgId The organization ID of the organization for which the provider is looked up. Must not be null.
	 * @param isProd The production flag passed to the provider lookup.
	 * @param con An open SQL connection.
	 * @return A list of signatures of the given hashes.
	 * @throws StatusException In case internal components are unavailable or incompatible.
	 * @throws SQLException In case the database access fails.
	 * @throws SignException In case the signing fails.
	 * @throws ErrorCodeException In case the parameters are invalid or the provider type is not supported.
	 */
	public List<byte[]> sealHashes(List<SignJob>toSign,Long providerId,Long orgId,Boolean isProd,Connection con)throws ErrorCodeException, SQLException, StatusException, SignException {
		// A missing organisation ID is rejected before the provider registry is asked, so the
		// lookup always gets an organisation.
		if (orgId==null) {
			throw new ErrorCodeException("Cannot sign given hashes remotely. OrgID is null.");
		}
		// An empty or null job list is an error, not an empty result.
		if (CollectionUtils.isNullOrEmpty(toSign)) {
			throw new ErrorCodeException("Cannot sign given hashes remotely. List with signrequest objects is null or empty.");
		}
		AppContext app=AppContext.getInstance();
		// Look for the provider that shall be used to sign.
		this.provider=SecPkiSessionRegistry.getInstance().getRemoteSigProvService().getActiveProvForSealing(providerId, true, isProd, orgId);
		// The finally block closes the temporary sign unit whichever path created it, also when
		// sealing throws. The unit lives in a field, so one RemoteSigner instance serves one seal
		// request at a time.
		try {
			if (RemSigProvTypeService.isSwisscom(this.provider.getProviderType())) {
				return sealWithSwisscom(toSign,app,con);
			}
			else if (RemSigProvTypeService.isSignMe(this.provider.getProviderType())) {
				return sealWithSealMe(toSign,app,con);
			}
			else {
				// No sign unit is created on this path, so the finally block has nothing new to
				// close.
				throw new ErrorCodeException("The remote signature provider '"+this.provider.toString()+"' was set up to sign documents and protocols. Only a remote signature provider of type Swisscom or sign-me is supported.");
			}
		}
		finally {
			// Null only if no seal path on this instance reached createSignUnit.
			if (this.signUnit!=null) {
				Logger.logTrace("Closing the temporary sign unit "+this.signUnit+" since the Swisscom or seal-me seal request has ended.");
				// Close the temporary sign unit.
				this.signUnit.closeSignUnit();
			}
		}
	}
	
	/**
	 * Sends a list of hashes to sign to the seal-me server in chunks of at most 64 hashes.
	 * 
	 * @param toSign The list of hashes to seal.
	 * @param app The SecPKI app context with the configuration of this server instance. 
	 * @param con An open SQL connection.
	 * @return A list containing signature values (seals) for each of the given hashes.
	 * @throws StatusException In case internal components are unavailable or the sealing fails.
	 * @throws SQLException In case the database access fails.
	 */
	private final List<byte[]> sealWithSealMe(List<SignJob>toSign,AppContext app,Connection con)throws StatusException, SQLException, ErrorCodeException {
		RemoteSignMeProcess sealMe=RemoteSignMeProcess.fromRemoteProvider(this.provider);
		// Instantiate a sign unit to sign for the remote signature provider.
		SignUnit2 signUnit=createSignUnit(app,con);
		// The first authentication certificate identifies this server. Its common name and decimal
		// serial number select the bearer once, and that bearer is reused for every chunk.
		X509CertImpl clientCert=signUnit.getCertificateChain()[0];
		List<byte[]>signatures=new ArrayList<byte[]>();
		int offset=0;
		// The provider certificate under which the documents shall be signed at the seal-me server.
		String bearerCertSerial=clientCert.getSerialNumber().toString(10);
		String bearerId=RemoteSignMeProcess.lookupPerson(clientCert.getSubject().getCommonName(), bearerCertSerial);
		while (offset<toSign.size()) {
			// Jobs are sent in chunks of at most 64, each in its own remote process. For example,
			// 150 jobs go out as 64, 64 and 22.
			int length=Math.min(64, toSign.size()-offset);
			List<SignProcessDocument>documents=new ArrayList<SignProcessDocument>(length);
			// The inner loop also advances offset, so the outer loop ends once every job has been
			// placed in a chunk.
			for (int i=0;i<length;i++,offset++) {
				// Start preparing the seal-me sign job.
				SignJob signJob=toSign.get(offset);
				SignProcessDocument document=new SignProcessDocument();
				// The job's SHA-256 goes in as the signature bytes, and the certificate alias and
				// label travel in the mime type and note fields.
				document.setSignatureBytes(signJob.getSha256());
				document.setMimeType(signJob.getCertAlias());
				document.setNote(signJob.getLabel());
				documents.add(document);
			}
			// Pass the seal-me sign request to the seal-me signature server.
			this.processId=null;
			try {
				long ts=System.currentTimeMillis();
				SignatureProcess description=sealMe.createSignProcess(bearerId, null, documents, null, false);
				this.processId=description.getProcessId();
				sealMe.sealMe(bearerId, this.processId, signUnit);
				// The process is checked once, without polling. A process that has not finished
				// shows up as REQUESTED and fails the whole call.
				List<ItemProcessingResult>results=sealMe.checkSignProcess(this.processId, true, false, false, false).getItemResults();
				if (CollectionUtils.isNullOrEmpty(results)) {
					throw new StatusException("Could not get any ItemProcessingResult from the seal-me server for the remote sealing process id '"+this.processId+"'.");
				}
				// Only the first item's state decides for the whole chunk. On success, every
				// item's content is appended in the order the server returns the items.
				ProcessResult res=results.get(0).getSignatureState();
				if (res==ProcessResult.OK_UNVERIFIED || res==ProcessResult.OK_VERIFIED) {
					// Sealing was successful.
					Logger.logInfo("Seal-me sealing process "+this.processId+" signing completed in "+(System.currentTimeMillis()-ts)+" ms.");
					for (ItemProcessingResult result:results) {
						signatures.add(result.getContent());
					}
				}
				else if (res==ProcessResult.REQUESTED) {
					throw new StatusException("The remote sealing process with ID '"+this.processId+"' is still in the requested state.");
				}
				else if (res==ProcessResult.CANCELLED) {
					throw new StatusException("The remote sealing process with ID '"+this.processId+"' was canceled.");
				}
				else if (res==ProcessResult.NOK_TIMEOUT) {
					throw new StatusException("The remote sealing process with ID '"+this.processId+"' has timed out.");
				}
				else {
					throw new StatusException("The remote sealing process with ID '"+this.processId+"' has the error state "+res+".");
				}
			}
			catch (SignMeException e) {
				// An exception in any chunk leaves the method, so signatures already collected
				// from earlier chunks are not returned.
				throw new StatusException("The seal-me remote sealing process with ID '"+this.processId+"' has failed with error code "+e.getErrorCode()+".",e);
			}
		}
		return signatures;
	}
	
	/**
	 * Sends a list of hashes to sign to the Swisscom server.
	 * 
	 * @param toSign The list of hashes to sign.
	 * @param app The SecPKI app context with the configuration of this server instance. 
	 * @param con An open SQL connection.
	 * @return A list containing signature values (seals) for each of the given hashes.
	 * @throws StatusException In case internal components are unavailable or the sealing fails.
	 * @throws SQLException In case the database access fails.
	 */
	private final List<byte[]> sealWithSwisscom(List<SignJob>toSign,AppContext app,Connection con)throws StatusException, SQLException {
		// Customize a Swisscom remote signature service client object.
		RemoteSignatureApi api=RemoteSignatureApi.create(this.createSignUnit(app,con), provider);
		// The claimed identity configured for the provider.
		String claimedId=provider.getClaimedIdentity();
		// Call the Swisscom signature provider.
		SignRequest3 signResponse=null;
		Sha256Digest digestFactory=new Sha256Digest();
		try {
			// All jobs go in a single call, without the 64-job chunking of the other path. Any
			// exception, checked or unchecked, becomes a StatusException.
			signResponse=api.signWithAis(claimedId, false, null, toSign.toArray(new SignJob[0]), false, digestFactory,null,null);
		} catch (Exception e) {
			throw new StatusException("Swisscom sealing failed: "+e.getMessage(),e);
		}
		// An error in the response fails the call even if results are present.
		if (signResponse.getError()!=null) {
			throw new StatusException("Swisscom sealing error: "+signResponse.getError());
		}
		// Read the process ID.
		this.processId=signResponse.getProcessId();
		// Each result's suffix is its signature value, returned in the order of getResults.
		Logger.logInfo("Swisscom seal process "+this.processId+" signing completed.");
		// Return the signature values of the sealed hashes.
		return Arrays.stream(signResponse.getResults()).map(t -> t.getSuffix()).collect(Collectors.toList());
	}

	/**
	 * Creates a sign unit object to be used for the authentication of this server at the remote signature provider.
	 * @param app The SecPKI app context with the configuration of this server instance.
	 * @param con An open SQL connection.
	 * @return The sign unit object.
	 * @throws SignException In case the credentials cannot be decrypted.
	 * @throws StatusException In case internal systems are unavailable or incompatible. 
	 * @throws SQLException In case the database is unavailable.
	 */
	private final SignUnit2 createSignUnit(AppContext app,Connection con)throws SignException, StatusException, SQLException {
		// Create the authentication sign unit from the configuration of the remote signature provider.
		SoftSignUnitManager signUnitMgr=new SoftSignUnitManager(app, null);
		// The unit is stored in the field as well as returned, so sealHashes can close it. A
		// second call would overwrite the field, and only the last unit would be closed there.
		// Each seal path calls this once.
		return this.signUnit=signUnitMgr.createAuthSignUnit(this.provider,con);
	}
	
	/**
	 * The configuration of the remote signature provider.
	 * 
	 * @return The provider configuration.
	 */
	public RemoteSigProv getProvider() {
		return provider;
	}

	/**
	 * Returns the ID of the remote signature process after the seal request process has completed.
	 * 
	 * @return The remote signature process handle.
	 */
	public String getProcessId() {
		// After chunked sealing this is the ID of the last chunk's process, or null if that chunk
		// failed before its process was created.
		return processId;
	}
}
