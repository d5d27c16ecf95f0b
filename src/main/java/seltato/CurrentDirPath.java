/*
 * Builds a relative current-directory prefix from the platform's file separator.
 */
package seltato;

import java.io.File;

public class CurrentDirPath {


    private static String currentDirPrefix = "."+File.separator;
}
