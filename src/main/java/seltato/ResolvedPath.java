package seltato;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Holds a file, its normalized absolute path and the root it must stay under. Callers do the
 * containment test.
 */
public class ResolvedPath {

	// fixed reference to a file
	private final File file;
	// the normalized path of the file
	private final Path absolutePath;
	// the normalized path of the root
	private final Path rootPath;

	public static ResolvedPath create(File f, Path rootPath) {
		return new ResolvedPath(f, rootPath);
	}

	public ResolvedPath(File file, Path rootPath) {
		this.file = file;
        // "root/a/../b" normalizes to "root/b".
        absolutePath = Paths.get(file.getAbsoluteFile().toURI()).normalize();
        this.rootPath = rootPath;
    }

    public File getFile() {
        return file;
    }

    public Path getAbsolutePath() {
        return absolutePath;
    }

    public Path getRootPath() {
        return rootPath;
    }
}
