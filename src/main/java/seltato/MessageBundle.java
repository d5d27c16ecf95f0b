/*
 * Builds, once when the class is initialised, a static two-level table of error texts: the outer
 * map is keyed by language code, "en" and "de", and each inner map by message key. Both languages
 * carry the same 22 keys. Where a text has %s markers, the English and German versions have the
 * same number of them, standing for the same values in the same order. The texts cover mail error
 * subjects, database and configuration errors, missing users and groups, seal and sign configs,
 * and signature directories that are missing or not directories.
 */
package seltato;

import java.util.HashMap;

/**
 * Holds the localized error messages of the file signing.
 */
public class MessageBundle extends BusinessLogic {
    /** Message bundle, keyed by language. */
    private static final HashMap<String, HashMap<String, String>> MESSAGES
            = new HashMap<String, HashMap<String, String>>();
    static {
        // One variable is reused for each language, pointed at a fresh map before that language's
        // entries are added.
        HashMap<String, String> hm;

        // English
        hm = new HashMap<String, String>();
        // The map is registered under its language before it is filled; because MESSAGES holds
        // this same map object, the puts that follow still land in it.
        MESSAGES.put("en", hm);
        // The two mail texts have no %s marker and are complete as stored.
        hm.put("email_error_cancel", "Error: Electronic archiving, document signature cancel");
        hm.put("email_error_report", "Error: Electronic archiving, document signature report");
        // This text has no marker and ends with a colon and a space, so it reads as a prefix to
        // whatever follows it.
        hm.put("database_error", "SecPKI Server, Database error. Cannot start file signing: ");
        // Two markers take the two conflicting property names: with 'a' and 'b' it reads "Either
        // property 'a' or 'b' may be set. Both are set."
        hm.put("config_error_duplicate", "SecPKI Server, configuration error. Either property '%s' or '%s' may be set. Both are set.");
        // One marker, for the name of the missing property.
        hm.put("config_error_missing", "SecPKI Server, configuration error. Property '%s' is missing and not set.");
        // Three markers: the property name first, then its two permitted values.
        hm.put("config_error_wrongvalue", "SecPKI Server, configuration error. Property '%s' must have either the value '%s' or '%s'.");
        hm.put("config_error_wrongvalue_mode", "SecPKI Server, configuration error: Invalid directory mode. Property '%s' must have either the value '%s' or '%s'.");
        // No marker: the three allowed modes 0, 1 and 2 are written into the text itself.
        hm.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, configuration error: Invalid signature file name mode. The signature file name mode must be 0, 1 or 2.");
        // The single marker takes the user ID as text; the group text below works the same way.
        hm.put("user_notfound", "SecPKI Server, configuration error. User with ID '%s' was not found in the database.");
        hm.put("group_notfound", "SecPKI Server, configuration error. User group with ID '%s' was not found in the database.");
        // Seal and sign config texts come in _name and _id variants, each taking the name or the
        // ID as its one marker.
        hm.put("config_error_sealconfig_name", "SecPKI Server, configuration error. Could not find seal config '%s'.");
        hm.put("config_error_sealconfig_id", "SecPKI Server, configuration error. Could not find seal config with ID '%s'.");
        hm.put("config_error_signconfig_name", "SecPKI Server, configuration error. Could not find sign config '%s'.");
        hm.put("config_error_signconfig_id", "SecPKI Server, configuration error. Could not find sign config with ID '%s'.");
        // Each directory kind (source, target, defect, tmp) has a pair of texts under a _noaccess
        // key and a _notadir key, each with one marker for the directory path.
        hm.put("file_error_source_dir_noaccess", "SecPKI Server, system environment error. Signature source directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        hm.put("file_error_source_dir_notadir", "SecPKI Server, system environment error. Signature  source directory '%s' is not a directory. Please contact Server Admin.");
        hm.put("file_error_target_dir_noaccess", "SecPKI Server, system environment error. Signature target directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        hm.put("file_error_target_dir_notadir", "SecPKI Server, system environment error. Signature target directory '%s' is not a directory. Please contact Server Admin.");
        hm.put("file_error_defect_dir_noaccess", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        hm.put("file_error_defect_dir_notadir", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' is not a directory. Please contact Server Admin.");
        hm.put("file_error_temp_dir_notadir", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        hm.put("file_error_temp_dir_noaccess", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' is not a directory. Please contact Server Admin.");

        // German
        hm = new HashMap<String, String>();
        // The German table is built the same way and holds exactly the English keys, so a key
        // found for one language is found for the other.
        MESSAGES.put("de", hm);
        hm.put("email_error_cancel", "Fehler: Elektronische Archivierung, Dokument-Signatur Abbruch");
        hm.put("email_error_report", "Fehler: Elektronische Archivierung, Dokument-Signatur Report");
        hm.put("database_error", "SecPKI Server, Datenbankfehler. Dateisignatur kann nicht gestartet werden: ");
        // Keeps the English marker order: two property names.
        hm.put("config_error_duplicate", "SecPKI Server, Konfigurationsfehler. Entweder Property '%s' oder '%s' darf gesetzt werden. Es sind beide gesetzt.");
        hm.put("config_error_missing", "SecPKI Server, Konfigurationsfehler. Property '%s' fehlt und ist nicht gesetzt.");
        // Property name, then the two allowed values, as in the English text.
        hm.put("config_error_wrongvalue", "SecPKI Server, Konfigurationsfehler. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");

        hm.put("config_error_wrongvalue_mode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Verzeichnismodus. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
        // As in English, the values 0, 1 and 2 are written into the text and there is no marker.
        hm.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Dateinamensmodus. Der Dateimodus muss entweder den Werte 0, 1 oder 2 haben.");

        hm.put("user_notfound", "SecPKI Server, Konfigurationsfehler. Nutzer mit ID '%s' wurde nicht in der Datenbank gefunden.");
        hm.put("group_notfound", "SecPKI Server, Konfigurationsfehler. Nutzergruppe mit ID '%s' wurde nicht in der Datenbank gefunden.");
        hm.put("config_error_sealconfig_name", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration '%s' konnte nicht gefunden werden.");
        hm.put("config_error_sealconfig_id", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
        hm.put("config_error_signconfig_name", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration '%s' konnte nicht gefunden werden.");
        hm.put("config_error_signconfig_id", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
        // The directory texts again take only the path as their single marker.
        hm.put("file_error_source_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        hm.put("file_error_source_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
        hm.put("file_error_target_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        hm.put("file_error_target_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
        hm.put("file_error_defect_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        hm.put("file_error_defect_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
        hm.put("file_error_temp_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        hm.put("file_error_temp_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

    }

    class MessageBundleStub {}

    /**
     * No business object type belongs to this class, so the factory returns null instead of an
     * instance.
     */
    @Override
    protected Entity newBo() {
        return null;
    }
}
