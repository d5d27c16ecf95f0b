/*
 * Runs a shell command string through cmd.exe /c on Windows or sh -c elsewhere, from the working
 * directory, and logs its output line by line.
 */
package seltato;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class ProcessRunner {

	/**
	 * Limits how long runCommand waits for the process after its output has been read.
	 */
	private static int timeoutSeconds = 30;

	/**
	 * Executes a command and logs the output
	 * @param command Command to run
     */
	public static void runCommand(String command) throws IOException, InterruptedException {

		boolean isWindows = System.getProperty("os.name")
				.toLowerCase().startsWith("windows");

		ProcessBuilder builder = new ProcessBuilder();
		builder.directory(new File("."));
		builder.redirectErrorStream(true);
		if (isWindows) {
			builder.command("cmd.exe", "/c", command);
		} else {
			builder.command("sh", "-c", command);
		}

		Process process = builder.start();
		Logger.logVerbose(String.format("Process started: %s%n", command));

		OutputStream stdin = process.getOutputStream();
		InputStream stdout = process.getInputStream();
		InputStream stdoutErr = process.getErrorStream();

		// logStream reads until the stream ends and runs on the calling thread, so waitFor starts
		// only after stdout closes. Because of redirectErrorStream, stderr already arrives through
		// stdout.
		logStream(stdout);
		logStream(stdoutErr);

		boolean timeout = !process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
		stdin.flush();
		stdin.close();

		// A timed-out process is killed, but runCommand returns normally and does not check the
		// exit code.
		if (timeout) {
			Logger.logVerbose("Process aborted");
			process.destroyForcibly();
		}
	}

	/**
	 * Reads a stream and logs the lines
	 * @param stream The stream to scan for log entries
     */
	private static void logStream(InputStream stream) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line = reader.readLine();
			while (line != null) {
				Logger.logVerbose(line);
				line = reader.readLine();
			}
		}
	}
}
