package seltato;

import java.io.File;
import java.text.NumberFormat;
import java.util.Comparator;

import welroren.bo.Schedule;
import welroren.secpki.bo.ImportMedium;

/**
 * DAO for import media. Its comparator orders files by numeric name.
 */
public class ImportMediumDao extends BusinessLogic<ImportMedium> {

    /**
     * Number format with at least three integer digits and without grouping.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance();

    public ImportMediumDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);

        // For example, 7 is formatted as "007" and 1234 as "1234", not "1,234".
        numberFormat.setMinimumIntegerDigits(3);
        numberFormat.setGroupingUsed(false);
    }

    @Override
    protected ImportMedium newBo() {
        return new ImportMedium();
    }

    /**
     * Comparison of two files by their names.
     * The names are converted to long values and then compared numerically.
     * If the file names are equal, the message <code>filename1 hat denselben
     * numerischen Namen wie filename2</code> is reported for the schedule.
     */
    class FileNameComparator implements Comparator<File> {
        private Schedule schedule;

        /**
         * Please refer to the Java interface {@code Comparator}.
         *
         * @param o1 First object.
         * @param o2 Second object.
         * @return -1, 0 or 1 if the file name of file {@code o1} is smaller, equals or bigger than that of file {@code o2}.
         */
        @Override
        public int compare(final File o1, final File o2) {
            final long l1;
            try {
                l1 = Long.parseLong(o1.getName());
            } catch (final Exception ex) {
                Logger.logException(ex);
                // Treat file o1 as bigger than file o2, unless o2 is not numeric either.
                try {
                    Long.parseLong(o2.getName());
                } catch (final Exception ex2) {
                    return Integer.signum(o1.getName().compareTo(o2.getName()));
                }
                return 1;
            }
            final long l2;
            try {
                l2 = Long.parseLong(o2.getName());
            } catch (final Exception ex) {
                Logger.logException(ex);
                // Assume that name of file o2 is bigger than that of file o1.
                return -1;
            }

            // Parsing ignores leading zeros, so "007" and "7" compare as equal.
            if (l1 < l2)
                return -1;
            if (l1 > l2)
                return 1;
            // The mail is sent on every compare that returns 0. A sort may compare the same pair
            // more than once and so send several mails.
            final String mail = o1.getAbsolutePath() + " hat denselben numerischen Namen wie " + o2.getAbsolutePath();
            BusinessLogic.sendScheduleMail(schedule, "Fehler: Elektronische Archivierung, DVD-Import Dateinamenskonflikt", mail);
            return 0;
        }

    }

    class DvdImportMarker {

    }

    private class ImportHelper {

    }

}
