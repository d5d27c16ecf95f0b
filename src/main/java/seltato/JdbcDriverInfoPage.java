/*
 * Setup wizard page that fills placeholders from the configured JDBC driver info. For each
 * supported database type it also fills a script-style object listing the driver jars found under
 * lib/<type>, with any version notes read from that directory's support text file. It does not
 * call the base fillPlaceholders, so common placeholders stay unfilled.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDriverInfoPage extends HtmlTemplatePage {

    public JdbcDriverInfoPage(SetupWizardRequestHandler request, final String htmlPattern) {
        super(request, htmlPattern, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void fillPlaceholders(final StringBuilder pageContent) {
        // Each inner map supplies "name", "value" and "enabled". A name "mysql" yields the tags
        // %mysql% and %Enabled_mysql%, and a missing value becomes the text "null" through
        // String.valueOf.
        Map<String, Map<String, String>> jdbcDriverInfo = CertificateSettings.getJdbcDriverInfo();
        final Map<String, String> placeHolders = new HashMap<>();
        if (jdbcDriverInfo != null) {
            for (final Map<String, String> driverMap : jdbcDriverInfo.values()) {
                String driverName = driverMap.get("name");
                placeHolders.put("%" + driverName + "%", String.valueOf(driverMap.get("value")));
                placeHolders.put("%Enabled_" + driverName + "%", String.valueOf(driverMap.get("enabled")));
            }
        }

        putJdbcDriverInfo(placeHolders);

        StringUtils.replacePlaceholders(pageContent, placeHolders, false);
    }

    private static void putJdbcDriverInfo(final Map<String, String> placeHolders) {
        String[] types = {"mysql", "sqlserver", "oracle", "postgresql"};
        String jdbcPath = System.getProperty("user.dir") + "/lib/";
        for (String type : types) {
            File path = new File(jdbcPath + type);
            // A missing directory is only logged. listFiles then returns null, so this type ends
            // up with an empty jar list.
            if (!path.exists()) {
                String warningMsg = "Can't read jdbc driver files for " + type + ". Path does not exist: " + jdbcPath + type;
                Logger.logError(warningMsg);
            }
            File[] files = path.listFiles((File dir, String name) -> name.endsWith(".jar"));
            List<String> jdbcFilenameList = new ArrayList<>(0);
            if (files != null) {
                jdbcFilenameList = new ArrayList<>(files.length);
                for (File file : files) {
                    jdbcFilenameList.add(file.getName());
                }
            }

            String driverInfo = "";
            String serverInfo = "";
            Map<String, String> fileVersionInfoMap = new HashMap<>();
            try {
                // Two prefixed lines give the driver and server support summaries. Any other
                // non-empty line that starts with a jar file name supplies that jar's version
                // note, which is the rest of the line trimmed. A later matching line overwrites an
                // earlier one.
                List<String> lines = Files.readAllLines(Paths.get(jdbcPath + type + "/database-and-java-versions-supported.txt"));
                for (String line : lines) {
                    if (line.startsWith("JDBC driver supports Database versions")) {
                        driverInfo = line;
                    } else if (line.startsWith("SecSign-ID-Server supports Database")) {
                        serverInfo = line;
                    } else if (!line.isEmpty()) {
                        for (String jdbcFilename : jdbcFilenameList) {
                            if (line.startsWith(jdbcFilename)) {
                                String json = line.substring(jdbcFilename.length()).trim();
                                if (!json.isEmpty()) {
                                    fileVersionInfoMap.put(jdbcFilename, json);
                                }
                            }
                        }
                    }
                }
            } catch (IOException ex) {
                // On a read error, both summaries stay empty and no jar gets a version note.
                Logger.logError("Can't read jdatabase-and-java-versions-supported.txt for " + type + ":" + ex);
            }
            // For a jar "a.jar" with note "x", this produces {"jars":[['a.jar','x'],],
            // "driverinfo":'...', "serverinfo":'...'}. A jar without a note gets only its name in
            // brackets.
            String jarsJson = "{\"jars\":[";
            for (String jdbcFilename : jdbcFilenameList) {
                jarsJson += "['" + jdbcFilename + "'" + (fileVersionInfoMap.containsKey(jdbcFilename) ? "," + "'" + fileVersionInfoMap.get(jdbcFilename) + "'" : "") + "],";
            }
            jarsJson += "], \"driverinfo\":'" + driverInfo + "', \"serverinfo\":'" + serverInfo + "'}";
            placeHolders.put("%jdbc-driver-info-" + type + "%", jarsJson);
        }
    }

}
