package seltato;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.BulkSignProcess;

/**
 * Bulk signing: parsing signer input, managing BulkSignProcess entries and signing the spooled
 * documents.
 */
public interface BulkSignService {
    /**
     * Does the actual signing.
     * 
     * @param documents A {@link List} of {@link HttpResponse}s of the documents.
     * @param signatureOnLast Whether to place the signature on the last page. If {@code false}, the signature will be placed on the first page.
     * @throws ParseException If a {@code JSONObject} could not be created because of malformed intput
     * @throws IOException If there was an input/output error.
     * @throws ErrorCodeException If there was an unexpected error.
     */
    public void signItems(List<HttpResponse> documents, Boolean signatureOnLast) throws ParseException, ErrorCodeException, IOException, SQLException, BoException;
    
    /**
     * Parses what the user put in as an identifier field into {@code signerIds} list and {@code signerMails} list in the returned map. 
     * 
     * @param identifierInput A string containing, comma-separated, the user's input into the {@code @identifier} field.
     * @return A {@code Map} containing the signer IDs and the signer mails.
     */
    @NotNull
    public Map<String, List<String>> parseIdentifiers(final String identifierInput) throws SQLException, StatusException, ErrorCodeException;
    
    /**
     * Parses what the user put in as a name field into the returned map. 
     * 
     * @param signerNameInput A string containing, comma-separated, the user's input.
     * @return A {@code Map} containing the signer names.
     */
    @NotNull
    public Map<String, List<String>> parseNames(final String signerNameInput) throws ErrorCodeException;
    
    /**
     * Extracts valid signerIds or mails out of the given {@code params} map and returns the result. 
     * 
     * @param params The map in which the data will be searched for mails or signerIds.
     * @return A {@code Map} with the same keys as {@link #parseIdentifiers(String)} which contains only valid data.
     */
    @NotNull
    public Map<String, List<String>> normalizeParams(final Map<String, List<String>> params) throws ErrorCodeException;
    
    /** 
     * Applies the user's chosen settings for a bulksign to the {@code BulkSignProcess} table. 
     * 
     * @param params The {@code Map} object to be forwarded from the BulkSignFilter. 
     * @param importType The signer import type.
     * @param item The spooled file.
     * @param title The title of the BulkSignProcess.
     * @param message The message to sign with.
     */
    public void applyBulkOptions(final Map<String, List<String>> params, BulkSignActionHandler.SignerImportType importType, HttpResponse item, 
    	    String title, String message, Boolean textOverlay) throws ErrorCodeException, SQLException, BoException;
    
    /**
     * Validates the entire {@link BulkSignProcess}-to-be in terms of the user's input.
     * 
     * @param params The user's input containing what they have entered into the bulksign area.
     */
    public void validateParams(final Map<String, Object> params) throws ErrorCodeException, SQLException, BoException;
    
    /**
     * Returns a clone of the {@code BulkSignProcess} with the ID {@code id}.
     * 
     * @param id THe ID of the {@code BulkSignProcess}.
     * @return The cloned {@code BulkSignProcess}.
     */
    public BulkSignProcess getBulkProcess(Long id) throws StatusException, SQLException, BoException, ErrorCodeException, CloneNotSupportedException;
    
    /**
     * Cancels a given {@link BulkSignProcess} described by the ID {@code id} in the organization with the ID {@code orgId}.
     * 
     * @param id The ID of the targeted {@link BulkSignProcess}.
     * @param orgId The ID of the organization.
     */
    public void cancelBulkProcess(Long id, Long orgId) throws SQLException, StatusException, LookupException;
    
    /**
     * Attempts to retrieve a {@link BulkSignProcess} object with the id {@code id}.
     * 
     * @param id The bulksign process id.
     * @return The BulkSignProcess object found.
     */
    public BulkSignProcess findBulkProcess(Long id) throws BoException, SQLException, StatusException, ErrorCodeException;
    
    /**
     * Clears the bulksign queue.
     */
    public void clearBulkQueue();
    
    /**
     * Reports an error for the sign portal with ID signPortalId. Nothing is thrown back to the
     * caller, so it can be used on error paths.
     */
    public void reportError(ErrorCodeException error, final Long signPortalId);
    
    /**
     * Saves the given {@link BulkSignProcess}.
     * 
     * @param bulkSignProcess The process to save.
     */
    public void saveBulkProcess(BulkSignProcess bulkSignProcess) throws ErrorCodeException;
    /**
     * Resumes the {@link BulkSignProcess}. 
     * 
     * @param id The ID of the targeted bulksign process.
     * @param orgId The ID of the organization.
     */
    public void resumeBulkProcess(Long id, Long orgId) throws StatusException, SQLException, BoException, ErrorCodeException;
    
    /**
     * Run the BulkSign Scheduler manually.
     */
    public void startBulkSignScheduler();
    
    /**
     * Returns a map typed Map<String, Object>, the same shape validateParams takes, unlike the
     * List-valued maps of the parse and normalize methods.
     */
    Map<String, Object> buildParams(); 
}
