/*
 * Builds two read-only tables of default workflow setting values, keyed by setting name, once when
 * the class loads, and also serves as the business-logic class for WorkflowSettings objects. The
 * static block fills a numeric table and then a string table. The string table also gets one
 * generated entry for each key from getDeletionSettingKeys, so that method must work before the
 * class finishes initializing, and every key it returns must match a rule in the block. Both
 * tables are wrapped as unmodifiable before assignment, so callers only read fixed data. The
 * instance side only passes construction and object creation through to BusinessLogic.
 */
package seltato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.workflow.bo.WorkflowSettings;

/**
 * The static tables belong to no instance, so callers can read them without constructing this
 * class or supplying an AppContext.
 */
public class WorkflowSettingsDefaults extends BusinessLogic<WorkflowSettings> {

    /**
     * Public and final, and holds only the ten forbidsamesigner_* keys. The same ten keys appear
     * in stringDefaults with the value "false", so one key gives a numeric code here and a flag
     * there. The map is wrapped unmodifiable, so put or remove through this field throws
     * UnsupportedOperationException.
     */
    public static final Map<String, Long> longDefaults;
    /**
     * Holds every string default, with booleans and integers stored as text:
     * Boolean.toString(true) gives "true" and Integer.toString(0) gives "0", so readers must parse
     * values back. It is assigned only at the end of the static block and is read through
     * getStringDefaults.
     */
    private static Map<String, String> stringDefaults;

    static {

        // Filled as a plain local HashMap and wrapped afterwards; since ld never leaves the block,
        // nothing else keeps a writable reference to the entries.
        Map<String, Long> ld = new HashMap<>();

        // Numeric codes of the forbid-same-signer settings
        ld.put("forbidsamesigner_viewcheck", 1L);
        ld.put("forbidsamesigner_initials", 24L);
        ld.put("forbidsamesigner_simplesig", 2L);
        ld.put("forbidsamesigner_advsig", 3L);
        ld.put("forbidsamesigner_qualsig", 4L);
        ld.put("forbidsamesigner_seal", 5L);
        ld.put("forbidsamesigner_remote_advsig", 8L);
        ld.put("forbidsamesigner_remote_qualsig", 9L);
        ld.put("forbidsamesigner_remote_seal", 17L);
        ld.put("forbidsamesigner_secsigner", 10000L);
        // As a final static field, longDefaults must be assigned exactly once in this block, and
        // this is that single assignment.
        longDefaults = Collections.unmodifiableMap(ld);

        // HashMap accepts null values, and the default_workflow_name_pattern entry below relies on
        // that. A second put with an existing key replaces the earlier value, so the last put for
        // a key wins.
        Map<String, String> sd = new HashMap<>();

        sd.put("showsignatureportalpages", Boolean.toString(true));
        sd.put("showsignatureportal_workflow_options_before_quickactions", Boolean.toString(true));
        sd.put("showsignatureportalpage_unstarted_workflows", Boolean.toString(false));
        sd.put("showsignatureportalpage_archive", Boolean.toString(true));
        sd.put("showsignatureportalpage_deleted_workflows", Boolean.toString(true));
        sd.put("showsignatureportalpage_deleted_workflows_usermenu", Boolean.toString(true));

        sd.put("showuserdetails_dashboard", Boolean.toString(true));
        sd.put("showuserdetails_usermenu", Boolean.toString(true));

        sd.put("showuser", Boolean.toString(true));
        sd.put("showexternaluser", Boolean.toString(true));
        sd.put("showusergroups", Boolean.toString(true));
        sd.put("showplaceholder", Boolean.toString(true));
        sd.put("showexterninfopage", Boolean.toString(true));

        sd.put("externprocurabbrv", Boolean.toString(false));

        sd.put("showdwnlprotocolbtn", Boolean.toString(false));
        sd.put("notificationnotimeout", Boolean.toString(false));
        sd.put("showdownloadbtn_status_external_signer", Boolean.toString(true));
        sd.put("showdownloadbtn_status_finished", Boolean.toString(false));
        sd.put("showdownloadbtn_status_external_signer_finished", Boolean.toString(false));

        sd.put("enforcepdfonly", Boolean.toString(false));

        sd.put("signature_verification_newest_sig_first", Boolean.toString(true));

        // Here and in the three trios below, the suffixes only/error, warning and ignore form a
        // set in which exactly one default is "true". For example, verifyacceptqualsigwarning is
        // "true" while the only and ignore variants are "false".
        sd.put("verifyacceptqualsigonly", Boolean.toString(false));
        sd.put("verifyacceptqualsigwarning", Boolean.toString(true));
        sd.put("verifyacceptqualsigignore", Boolean.toString(false));

        sd.put("unsignedpdfdocversionserror", Boolean.toString(false));
        sd.put("unsignedpdfdocversionswarning", Boolean.toString(true));
        sd.put("unsignedpdfdocversionsignore", Boolean.toString(false));

        sd.put("untrustedissuercerterror", Boolean.toString(true));
        sd.put("untrustedissuercertwarning", Boolean.toString(false));
        sd.put("untrustedissuercertignore", Boolean.toString(false));

        sd.put("unknownissuercerterror", Boolean.toString(true));
        sd.put("unknownissuercertwarning", Boolean.toString(false));
        sd.put("unknownissuercertignore", Boolean.toString(false));

        sd.put("workflow_declinable", Boolean.toString(true));
        sd.put("workflow_declinable_ext_user", Boolean.toString(true));
        sd.put("anonymize_externaluser", Boolean.toString(true));

        // Unlike the flags around it, this value is free text, not a boolean or a number.
        sd.put("signme_phonenr_allowed_shadow_accounts", "signme_mobilephonenr");

        sd.put("secsigner_signeddocs_must_be_approved", Boolean.toString(true));

        // Both numbers are stored as text, "0" and "1", like every integer in this table.
        sd.put("secsigner_certificate_expiration_warning", Integer.toString(0));
        sd.put("secsigner_certificate_expiration_warning_max_count", Integer.toString(1));

        sd.put("assign_user_secsigner_certificates", Boolean.toString(false));

        sd.put("invalidateEndsWorkflow", Boolean.toString(true));
        sd.put("invalidateEntryInPdf", Boolean.toString(true));
        sd.put("invalidateNeedsApproval", Boolean.toString(false));
        // Stores the enum's lowercase value, "cancel_workflow", not the constant name
        // CANCEL_WORKFLOW, so code comparing this setting with the enum must use getValue(), not
        // name(). Using the nested enum here triggers its own initialization, which needs no
        // static state of the outer class.
        sd.put("invalidateAllDocuments", InvalidationAction.CANCEL_WORKFLOW.getValue());
        sd.put("invalidateOnlyLastSigner", Boolean.toString(false));
        sd.put("invalidateDownloadNoteWithSingleFile", Boolean.toString(false));
        sd.put("invalidateDownloadNoteInZipArchives", Boolean.toString(false));
        sd.put("invalidateDownloadDocuments_starter", Boolean.toString(true));
        sd.put("invalidateDownloadDocuments_observer", Boolean.toString(true));
        sd.put("invalidateDownloadDocuments_signer", Boolean.toString(true));
        sd.put("invalidateDownloadDocuments_external", Boolean.toString(true));
        sd.put("invalidateMailDocuments_regular_starter", Boolean.toString(true));
        sd.put("invalidateMailDocuments_regular_manager", Boolean.toString(true));
        sd.put("invalidateMailDocuments_regular_observer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_regular_signer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_regular_external", Boolean.toString(true));
        sd.put("invalidateMailDocuments_error_starter", Boolean.toString(true));
        sd.put("invalidateMailDocuments_error_manager", Boolean.toString(true));
        sd.put("invalidateMailDocuments_error_observer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_error_signer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_error_external", Boolean.toString(true));
        sd.put("invalidateMailDocuments_cancel_starter", Boolean.toString(true));
        sd.put("invalidateMailDocuments_cancel_manager", Boolean.toString(true));
        sd.put("invalidateMailDocuments_cancel_observer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_cancel_signer", Boolean.toString(true));
        sd.put("invalidateMailDocuments_cancel_external", Boolean.toString(true));

        // Generates the deletion defaults instead of listing them. Each key is matched by
        // substring, the first matching branch stores its value, and continue skips the later
        // checks. For example, "groupDeletion_informAdmin" fails the first four checks and gets
        // "false" from the informAdmin branch, while "groupDeletion_setPlaceholders" gets "true"
        // from the second branch.
        for (String deletionKey : getDeletionSettingKeys()) {
            if (deletionKey.contains("forceDeleteReferences")) {
                sd.put(deletionKey, Boolean.toString(false));
                continue;
            }
            if (deletionKey.contains("setPlaceholders")) {
                sd.put(deletionKey, Boolean.toString(true));
                continue;
            }
            if (deletionKey.contains("forceDeleteFinished")) {
                sd.put(deletionKey, Boolean.toString(false));
                continue;
            }
            if (deletionKey.contains("informWorkflowManagers")) {
                sd.put(deletionKey, Boolean.toString(true));
                continue;
            }
            if (deletionKey.contains("informAdmin")) {
                sd.put(deletionKey, Boolean.toString(false));
                continue;
            }
            if (deletionKey.contains("addToProtocol")) {
                sd.put(deletionKey, Boolean.toString(false));
                continue;
            }
            // A key that matches no branch throws here during static initialization. The JVM
            // reports this as ExceptionInInitializerError, and later uses of the class raise
            // NoClassDefFoundError. Any key added to getDeletionSettingKeys therefore needs a
            // matching branch above.
            throw new IllegalArgumentException(deletionKey);
        }

        sd.put("allow_rem_sig_account_internaluser", Boolean.toString(true));
        sd.put("signme_shadowaccounts_internaluser", Boolean.toString(false));
        sd.put("signme_shadowaccounts_externaluser", Boolean.toString(false));
        sd.put("allow_rem_sig_account_externaluser", Boolean.toString(true));
        sd.put("store_remotesigprov_account_externaluser", Boolean.toString(true));
        sd.put("store_remotesigprov_accountdata_in_profile", Boolean.toString(false));

        sd.put("allow_user_changes_by_external_for_account_registration", Boolean.toString(true));
        sd.put("allow_user_changes_by_internal_for_account_registration", Boolean.toString(true));

        sd.put("delete_remotesigprov_account_internaluser_inactive", Integer.toString(0));
        sd.put("delete_remotesigprov_account_externaluser_inactive", Integer.toString(0));

        sd.put("remotesigprov_account_ident_expiration_warning", Integer.toString(0));
        sd.put("remotesigprov_account_ident_expiration_warning_max_count", Integer.toString(1));

        sd.put("ident_data_comparison_case_sensitive", Boolean.toString(false));

        // Written as the literal "0" instead of Integer.toString(0); the stored text is the same
        // either way.
        sd.put("remotesignature_timeadjust", "0");

        // estimated size of pdf with dataelements signature
        sd.put("signature_pdfestsigbytelen", Integer.toString(70000));

        // enabled by default
        sd.put("signature_pdf_jpg_conversion", Boolean.toString(true));
        sd.put("signature_pdf_png_transparency", Boolean.toString(true));

        sd.put("signature_pdf_max_dim_signer_icon", Integer.toString(1500));

        sd.put("forms_feature_enabled", String.valueOf(false));

        // A single string holding a list separated by a comma and a space, so splitting on ","
        // alone leaves a leading space on every entry after the first.
        sd.put("alloweduplfileext", "PDF, PNG, JPG, JEPG, GIF");
        sd.put("allow_pdf_document_merge", String.valueOf(false));

        sd.put("convert_documents", String.valueOf(false));

        sd.put("add_protocol_to_simple_signed_documents", String.valueOf(false));
        sd.put("add_protocol_to_all_documents", String.valueOf(false));

        sd.put("inform_workflow_starter_days_before_portfolio_deletion", Integer.toString(0));

        sd.put("fixed_signature_image_enabled", String.valueOf(false));
        sd.put("fixed_signature_images_activated_from_days", Integer.toString(0));
        sd.put("fixed_signature_images_activated_from_days_reminder", Integer.toString(0));

        sd.put("signer_role_in_workflow", "signer_role_norole");

        // The zip settings below come in blocks of eight that share one suffix set: starter,
        // observer, signer, external, directsig, sigverification, qr_code_internal and
        // qr_code_public. A new suffix has to be added to every block to keep them aligned.
        sd.put("addvrfyreportinzip_starter", Boolean.toString(true));
        sd.put("addvrfyreportinzip_observer", Boolean.toString(true));
        sd.put("addvrfyreportinzip_signer", Boolean.toString(true));
        sd.put("addvrfyreportinzip_external", Boolean.toString(true));
        sd.put("addvrfyreportinzip_directsig", Boolean.toString(true));
        sd.put("addvrfyreportinzip_sigverification", Boolean.toString(true));
        sd.put("addvrfyreportinzip_qr_code_internal", Boolean.toString(true));
        sd.put("addvrfyreportinzip_qr_code_public", Boolean.toString(true));

        sd.put("addprotocolinzip_starter", Boolean.toString(true));
        sd.put("addprotocolinzip_observer", Boolean.toString(true));
        sd.put("addprotocolinzip_signer", Boolean.toString(false));
        sd.put("addprotocolinzip_external", Boolean.toString(false));
        sd.put("addprotocolinzip_directsig", Boolean.toString(false));
        sd.put("addprotocolinzip_sigverification", Boolean.toString(false));
        sd.put("addprotocolinzip_qr_code_internal", Boolean.toString(true));
        sd.put("addprotocolinzip_qr_code_public", Boolean.toString(true));

        sd.put("adddocumentsinzip_starter", Boolean.toString(false));
        sd.put("adddocumentsinzip_observer", Boolean.toString(false));
        sd.put("adddocumentsinzip_signer", Boolean.toString(false));
        sd.put("adddocumentsinzip_external", Boolean.toString(false));
        sd.put("adddocumentsinzip_directsig", Boolean.toString(false));
        sd.put("adddocumentsinzip_sigverification", Boolean.toString(false));
        sd.put("adddocumentsinzip_qr_code_internal", Boolean.toString(false));
        sd.put("adddocumentsinzip_qr_code_public", Boolean.toString(false));

        sd.put("addsignaturesinzip_starter", Boolean.toString(true));
        sd.put("addsignaturesinzip_observer", Boolean.toString(true));
        sd.put("addsignaturesinzip_signer", Boolean.toString(true));
        sd.put("addsignaturesinzip_external", Boolean.toString(true));
        sd.put("addsignaturesinzip_directsig", Boolean.toString(true));
        sd.put("addsignaturesinzip_sigverification", Boolean.toString(true));
        sd.put("addsignaturesinzip_qr_code_internal", Boolean.toString(true));
        sd.put("addsignaturesinzip_qr_code_public", Boolean.toString(true));

        sd.put("genzipforsingledoc_starter", Boolean.toString(false));
        sd.put("genzipforsingledoc_observer", Boolean.toString(false));
        sd.put("genzipforsingledoc_signer", Boolean.toString(false));
        sd.put("genzipforsingledoc_external", Boolean.toString(false));
        sd.put("genzipforsingledoc_directsig", Boolean.toString(false));
        sd.put("genzipforsingledoc_sigverification", Boolean.toString(false));
        sd.put("genzipforsingledoc_qr_code_internal", Boolean.toString(false));
        sd.put("genzipforsingledoc_qr_code_public", Boolean.toString(false));

        sd.put("allowedexternaluser_initials", Boolean.toString(true));
        sd.put("allowedexternaluser_simplesig", Boolean.toString(true));
        sd.put("allowedexternaluser_remote_simplesig", Boolean.toString(false));
        sd.put("allowedexternaluser_remote_advsig", Boolean.toString(false));
        sd.put("allowedexternaluser_remote_qualsig", Boolean.toString(true));
        sd.put("allowedexternaluser_remote_seal", Boolean.toString(false));
        sd.put("allowedexternaluser_secsigner", Boolean.toString(false));

        // Forbidsamesigner:
        sd.put("forbidsamesigner_viewcheck", Boolean.toString(false));
        sd.put("forbidsamesigner_initials", Boolean.toString(false));
        sd.put("forbidsamesigner_simplesig", Boolean.toString(false));
        sd.put("forbidsamesigner_advsig", Boolean.toString(false));
        sd.put("forbidsamesigner_qualsig", Boolean.toString(false));
        sd.put("forbidsamesigner_seal", Boolean.toString(false));
        sd.put("forbidsamesigner_remote_advsig", Boolean.toString(false));
        sd.put("forbidsamesigner_remote_qualsig", Boolean.toString(false));
        sd.put("forbidsamesigner_remote_seal", Boolean.toString(false));
        sd.put("forbidsamesigner_secsigner", Boolean.toString(false));

        // Allowed postal finish per step type for external users.
        sd.put("allowed_postalfinish_extuser_initals", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_simplesig", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_remote_simplesig", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_remote_advsig", String.valueOf(true));
        sd.put("allowed_postalfinish_extuser_remote_qualsig", String.valueOf(true));
        sd.put("allowed_postalfinish_extuser_remote_seal", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_viewcheck", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_checkdocuments", String.valueOf(false));
        sd.put("allowed_postalfinish_extuser_uploaddocuments", String.valueOf(false));

        sd.put("showerrormsg_in_modal_dlg", String.valueOf(false));
        sd.put("clearerrormsg_in_seconds", Integer.toString(10));

        sd.put("show_signing_tutorial", String.valueOf(true));

        sd.put("dnscheck_email_address", Boolean.toString(false));

        sd.put("redirecturl_add_portfolioid", Boolean.toString(false));

        sd.put("delegate_absent_user", String.valueOf(false));

        sd.put("check_permissions", String.valueOf(false));

        sd.put("check_permissions_on_wf_start", String.valueOf(false));

        // Stores a null value. get returns null here just as it does for an absent key, so only
        // containsKey tells the two cases apart, and a caller that dereferences the looked-up
        // value without a null check fails on this key.
        sd.put("default_workflow_name_pattern", null);
        sd.put("showdocname_in_sigrequest_list", Boolean.toString(false));
        sd.put("showdocname_in_startedworkflow_list", Boolean.toString(true));
        sd.put("show_unstarted_workflows_in_startedworklow_list", Boolean.toString(false));
        sd.put("show_directsignature_portfolios_in_startedworklow_list", Boolean.toString(false));
        sd.put("clustered_workflows_in_sigrequest_list", Boolean.toString(false));

        // Stored as the text "20", like the other integer defaults.
        sd.put("max_number_of_workflows_in_collection", Integer.toString(20));

        sd.put("show_templates_list_if_available", String.valueOf(true));
        sd.put("show_signrequests_if_available_list_in_splitview", String.valueOf(false));
        sd.put("show_started_workflows_if_available_list_in_splitview", String.valueOf(false));

        sd.put("workflow_starter_overrides_seal_config", Boolean.toString(false));
        sd.put("signature_portal_api_overrides_seal_config", Boolean.toString(false));

        sd.put("workflow_starter_overrides_wrflstarter_mail_config", Boolean.toString(false));
        sd.put("signature_portal_api_overrides_wrflstarter_mail_config", Boolean.toString(false));

        sd.put("workflow_starter_overrides_signer_mail_config", Boolean.toString(false));
        sd.put("signature_portal_api_overrides_signer_mail_config", Boolean.toString(false));

        // Mail settings for workflow participants on cancellation
        sd.put("mailaddressoncancl_adddocuments", String.valueOf(true));
        sd.put("mailaddressoncancl_addsignatures", String.valueOf(true));
        sd.put("mailaddressoncancl_addvrfyreport", String.valueOf(true));
        sd.put("mailaddressoncancl_addprotocol", String.valueOf(true));

        // Mail settings for workflow participants on error
        sd.put("mailaddressonerror_adddocuments", String.valueOf(true));
        sd.put("mailaddressonerror_addsignatures", String.valueOf(true));
        sd.put("mailaddressonerror_addvrfyreport", String.valueOf(true));
        sd.put("mailaddressonerror_addprotocol", String.valueOf(true));

        // Mail settings for signers
        sd.put("signer_mail_documents_zip", Boolean.toString(true));
        sd.put("signer_mail_documents_as_attachment", Boolean.toString(true));
        sd.put("signer_mail_documents_as_download_link", Boolean.toString(false));

        // Mail settings for external users
        sd.put("external_user_mail_documents_zip", Boolean.toString(true));
        sd.put("external_user_mail_documents_as_attachment", Boolean.toString(true));
        sd.put("external_user_mail_documents_as_download_link", Boolean.toString(false));

        // Mail settings for workflow starter
        sd.put("workflow_starter_mail_documents_zip", Boolean.toString(true));
        sd.put("workflow_starter_mail_documents_as_attachment", Boolean.toString(true));
        sd.put("workflow_starter_mail_documents_as_download_link", Boolean.toString(false));

        // Mail settings for workflow manager
        sd.put("workflow_manager_mail_documents_zip", Boolean.toString(true));
        sd.put("workflow_manager_mail_documents_as_attachment", Boolean.toString(true));
        sd.put("workflow_manager_mail_documents_as_download_link", Boolean.toString(false));

        // Mail settings for workflow observer
        sd.put("workflow_observer_mail_documents_zip", Boolean.toString(true));
        sd.put("workflow_observer_mail_documents_as_attachment", Boolean.toString(true));
        sd.put("workflow_observer_mail_documents_as_download_link", Boolean.toString(false));

        // Mail settings for archive
        sd.put("archive_mail_documents_zip", Boolean.toString(true));

        //Mail settings for error notification
        sd.put("workflow_error_mail_documents_zip", Boolean.toString(true));

        //Mail settings for cancel notification
        sd.put("workflow_cancel_mail_documents_zip", Boolean.toString(true));

        // Authentication options for seal approval
        sd.put("seal-approval-no-auth", Boolean.toString(true));
        sd.put("seal-approval-auth-sms-otp", Boolean.toString(false));
        sd.put("seal-approval-auth-mail-otp", Boolean.toString(false));
        sd.put("seal-approval-auth-password", Boolean.toString(false));
        // String.valueOf(1) stores the text "1", not a boolean, even though the neighbouring seal
        // entries are flags.
        sd.put("sig_approval_for_seal", String.valueOf(1));

        sd.put("allow_search_external_user", Boolean.toString(true));

        sd.put("decrypt_purview_pdfs", Boolean.toString(false));

        sd.put("docprocserverenabled", Boolean.toString(false));
        sd.put("docprocserverurl", "https://docproc.example");

        // Assigned only after every put, including the generated deletion entries, so the map
        // returned by getStringDefaults is always complete.
        stringDefaults = Collections.unmodifiableMap(sd);
    }

    /**
     * The actions a document invalidation can lead to, each carrying the lowercase text stored in
     * settings such as invalidateAllDocuments. There is no lookup from text back to a constant, so
     * matching a stored value means comparing it with getValue() of each constant.
     */
    public enum InvalidationAction {

        ASK_FOR_APPROVAL("ask_for_approval"),
        CANCEL_WORKFLOW("cancel_workflow"),
        CONTINUE_WORKFLOW("continue_workflow"),
        INFORM_MANAGER("inform_manager");

        /**
         * Set once by the constructor and final, so each constant's text never changes.
         */
        private final String value;

        InvalidationAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Returns eleven deletion setting keys: five with the secSignIDDeletion prefix and six with
     * groupDeletion, which alone has informAdmin. A new ArrayList is built on every call, so
     * callers may change the result without affecting other callers. The static initializer calls
     * it, which works because it reads no static field.
     */
    public static List<String> getDeletionSettingKeys() {

        List<String> deletionKeys = new ArrayList<>();
        deletionKeys.add("secSignIDDeletion_forceDeleteReferences");
        deletionKeys.add("groupDeletion_forceDeleteReferences");

        deletionKeys.add("secSignIDDeletion_setPlaceholders");
        deletionKeys.add("groupDeletion_setPlaceholders");

        deletionKeys.add("secSignIDDeletion_forceDeleteFinished");
        deletionKeys.add("groupDeletion_forceDeleteFinished");

        deletionKeys.add("secSignIDDeletion_informWorkflowManagers");
        deletionKeys.add("groupDeletion_informWorkflowManagers");
        deletionKeys.add("groupDeletion_informAdmin");

        deletionKeys.add("secSignIDDeletion_addToProtocol");
        deletionKeys.add("groupDeletion_addToProtocol");

        return deletionKeys;
    }

    /**
     * Returns the same unmodifiable map on every call, not a copy, so any attempt to change it
     * throws UnsupportedOperationException. The map includes the null value stored for
     * default_workflow_name_pattern.
     */
    public static Map<String, String> getStringDefaults() {
        return stringDefaults;
    }

    /**
     * Passes both arguments unchanged to BusinessLogic; the static default tables do not use them.
     */
    public WorkflowSettingsDefaults(AppContext appContext, SecAppServerThread serverThread) {
        super(appContext, serverThread);
    }

    /**
     * Supplies BusinessLogic with a new WorkflowSettings instance on every call. It does not read
     * the default tables itself.
     */
    @Override
    protected WorkflowSettings newBo() {
        return new WorkflowSettings();
    }
}
