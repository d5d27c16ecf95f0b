/*
 * Converts document bytes from one format to another by running the soffice executable headless on
 * temporary files. convert writes the input to a uniquely named file in the working directory and
 * calls convertFile, which builds the soffice command and runs it through runProcess. convert then
 * reads the result back into memory and deletes both files. The constructor reads two values from
 * the configuration: the install directory, used as a path prefix, and the separator for CSV
 * input.
 */
package seltato;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LibreOfficeConverter implements DocumentConverter {
    private final String libreOfficeLocation;
    private final String csvSeparator;

    /**
     * Construction fails with IllegalStateException if the location is missing or no soffice file
     * exists there. A null or empty separator defaults to ";".
     */
    public LibreOfficeConverter(AppContext appc) {
        libreOfficeLocation = appc.getConfig().getLibreOfficeLocation();
        String separator = appc.getConfig().getCsvSeparator();
        if (separator == null || separator.isEmpty()) {
            this.csvSeparator = ";";
        } else {
            this.csvSeparator = separator;
        }

        if (this.libreOfficeLocation == null)
            throw new IllegalStateException("Missing property 'secappserver.libreoffice.location'");

        // The location is concatenated without a separator, so it must end with one:
        // "/opt/lo/program/" gives "/opt/lo/program/soffice".
        String sofficePath = this.libreOfficeLocation + "soffice";
        if (Files.notExists(Paths.get(sofficePath)))
            throw new IllegalStateException("File soffice not found at " + this.libreOfficeLocation);
    }

    /**
     * Runs one conversion and writes the result into the directory that contains outputLocation.
     * Process failures and timeouts reach the caller as IllegalStateException.
     */
    public void convertFile(String inputPath, String outputFileExtension, String outputLocation) {

        if (this.libreOfficeLocation == null)
            throw new IllegalStateException("LibreOffice location is a mandatory property to convert documents");

        String infilter = null;

        // The suffix test is case-sensitive and has no dot, so "data.CSV" gets no filter.
        if (inputPath.endsWith("csv")) {
            // Takes the first byte of the separator in the platform charset and writes it as a
            // decimal number. For ";" that is 59, so the option ends in ":59".
            final String separatorAsASCIICharacter = String.valueOf(this.csvSeparator.getBytes()[0]);
            infilter = "--infilter=Text - txt - csv (StarCalc):" + separatorAsASCIICharacter;
        }

        File outputLocationFile = new File(outputLocation);
        // The output file is created only to resolve its directory. soffice names its result after
        // the input file, and convert gives both files the same base name, so the result
        // lands at outputLocation.
        if (!outputLocationFile.exists()) {
            try {
                outputLocationFile.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create temporary file " + outputLocation, e);
            }
        }
        // getAbsoluteFile makes sure a bare file name still resolves to the working directory
        // instead of a null parent.
        String outDir = outputLocationFile.getAbsoluteFile().getParent();

        List<String> convertCommand = new ArrayList<>();
        convertCommand.add(this.libreOfficeLocation + "soffice");
        convertCommand.add("--headless");
        convertCommand.add("--convert-to");
        convertCommand.add(outputFileExtension);
        convertCommand.add(inputPath);
        convertCommand.add("--outdir");
        convertCommand.add(outDir);
        if (infilter != null) {
            convertCommand.add(infilter);
        }
        Logger.logVerbose(String.format("Running Command: %s%n", String.join(" ", convertCommand)));

        try {
            runProcess(convertCommand);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Error at running convert command", e);
        }
    }

    /**
     * Starts the command with stderr merged into stdout, then closes stdin so soffice sees end of
     * input. A daemon thread logs each output line, so this reader never keeps the JVM alive.
     */
    private static void runProcess(List<String> command) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(new File("."));
        builder.redirectErrorStream(true);
        Process process = builder.start();
        process.getOutputStream().close();
        // Output is read on a separate thread, so the 30 s limit below applies even if the stream stays open.
        Thread outputReader = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    Logger.logVerbose(line);
                }
            } catch (IOException e) {
                Logger.logVerbose("Error reading process output: " + e);
            }
        });
        outputReader.setDaemon(true);
        outputReader.start();
        // On timeout the process is killed and an exception reaches the caller.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            Logger.logVerbose("Process aborted");
            process.destroyForcibly();
            throw new IOException("Process timed out");
        }
        // A nonzero exit code becomes an IOException, which convertFile wraps in an
        // IllegalStateException.
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new IOException("Process exited with code " + exitCode);
        }
    }

    @Override
    public byte[] convert(byte[] input, String inputFileExtension, String outputFileExtension) {
        // For example, "docx" to "pdf" uses "tempFile-<id>.docx" and "tempFile-<id>.pdf".
        String baseName = "tempFile-" + UUID.randomUUID();
        String inputPath = baseName + "." + inputFileExtension;
        String outputPath = baseName + "." + outputFileExtension;

        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);
        byte[] result;

        try {
            try (FileOutputStream out = new FileOutputStream(inputPath)) {
                out.write(input);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Error at creating temporary file to convert document to '"
                    + outputFileExtension + "'-Format", ex);
        }

        // If the conversion throws, both temporary files are deleted before the exception is
        // rethrown, so a failed call leaves no files behind.
        try {
            convertFile(inputPath, outputFileExtension, outputPath);
        } catch (IllegalStateException e) {
            inputFile.delete();
            outputFile.delete();
            throw e;
        }

        // The result array is sized from the output file's length at this point, after soffice has
        // finished.
        result = new byte[(int) outputFile.length()];

        try {
            try (FileInputStream in = new FileInputStream(outputFile)) {
                in.read(result);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error at reading converted document", e);
        }

        // On success, both temporary files are removed only after the converted bytes are in
        // memory.
        inputFile.delete();
        outputFile.delete();

        return result;
    }

}
