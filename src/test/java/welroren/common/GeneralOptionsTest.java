/*
 * Checks how GeneralOptions reads typed settings through PropertyUtil, from a test properties file
 * or from in-memory Properties. It covers configured values winning over defaults, blank values
 * falling back, the reading of boolean words and malformed numbers.
 */
package welroren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class GeneralOptionsTest {

    @Test
    void readsConfiguredValueAndDefaultFromSettingsFile() throws IOException {
        File file = new File(getClass().getResource("/security-test.properties").getFile());
        GeneralOptions options = new GeneralOptions(new PropertyUtil(file.getPath()));

        // The file's value 20 wins over the default 50 passed in.
        assertEquals(20, options.getLogMaxLogType(50));
        assertFalse(options.isLogFileActive());
        assertEquals(3, options.getTlsMinVersionMinor());
    }

    @Test
    void malformedIntegerNamesTheKey() {
        Properties p = new Properties();
        p.setProperty("welroren.tls.minversion.minor", "three");
        GeneralOptions options = new GeneralOptions(new PropertyUtil(p));

        // A non-numeric value fails with a message that names the key.
        NumberFormatException e = assertThrows(NumberFormatException.class, options::getTlsMinVersionMinor);
        assertTrue(e.getMessage().contains("welroren.tls.minversion.minor"));
    }

    @Test
    void blankIntegerAndBooleanFallBackToDefaultAndUnknownWordIsFalse() {
        Properties p = new Properties();
        p.setProperty("welroren.tls.maxversion.minor", "  ");
        p.setProperty("welroren.log.stdout", "maybe");
        p.setProperty("welroren.log.gzip", " YES ");
        GeneralOptions options = new GeneralOptions(new PropertyUtil(p));

        // A blank value counts as unset, giving the default 4.
        assertEquals(4, options.getTlsMaxVersionMinor());
        // An unknown word reads as false, while " YES " is trimmed and read case-insensitively as
        // true; the unset filename-date flag defaults to true.
        assertFalse(options.isLogStdoutActive());
        assertTrue(options.isLogGzip());
        assertTrue(options.isLogFilenameDate());
    }
}
