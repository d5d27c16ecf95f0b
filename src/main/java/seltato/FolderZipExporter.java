/*
 * Produces a zip download of a folder. The returned content holds a callback that writes every
 * document of the folder into a ZipOutputStream over the given stream, and with recursive also the
 * documents of all its subfolders. Entry paths join folder names with slashes beneath the root
 * folder's name.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class FolderZipExporter
{
	@Injectable
	private PortalFolderManager  folderService;

	@Injectable
	private PortalDocumentManager documentService;

	public HttpResponse createZipDownload(@NotNull PortalFolder folder, boolean recursive)
	{

		Objects.requireNonNull(folder, "Cannot create gzip from portal folder. Portal folder is null.");

		// The archive is written inside the lambda, not here; its checked failures are rethrown as
		// SharedAccessException.
		return new ConsumerFileContent(
				(stream, closeStream) -> {
					try
					{
						writeZipArchive(folder, recursive, stream, closeStream);
					}
					catch (IOException | SQLException | ErrorCodeException e)
					{
						throw new SharedAccessException("Could not write folder content into the outputstream: " + e.getMessage(), e);
					}
				},
				folder.getName() + ".zip");
	}

	private void writeZipArchive(@NotNull PortalFolder folder, boolean recursive, OutputStream stream, Boolean closeStream) throws IOException,
			SQLException, ErrorCodeException
	{
		final ZipOutputStream zip = new ZipOutputStream(stream);

		final String currentFolderPath = buildFolderEntryName(folder);

		writeFolderTree(folder, currentFolderPath, recursive, zip);

		zip.flush();

		// finish completes the archive without closing the target. Only a closeStream of exactly
		// TRUE closes it; null or FALSE leave the stream open.
		zip.finish();

		if (SoapRequestUtils.isExactlyTrue(closeStream))
		{
			zip.close();
		}
	}

	private @NotNull String buildFolderEntryName(@NotNull PortalFolder folder)
	{
		// When the default applies, folder id 7 gives the name folder-7.
		return StringUtils.orDefault(folder.getName(), "folder-" + folder.getId());
	}

	private void writeFolderTree(@NotNull PortalFolder folder, @NotNull String folderPath, boolean recursive, @NotNull ZipOutputStream zip)
			throws IOException, SQLException, ErrorCodeException
	{
		writeDocuments(folder.getId(), folderPath, zip);

		if (recursive)
		{
			final List<PortalFolder> subfolders = folderService.getSubFolders(folder.getId(), Boolean.FALSE);

			for (PortalFolder f : subfolders)
			{
				// Each level appends its own name, so a file in subfolder B of root A lands at
				// A/B/file.
				writeFolderTree(f, folderPath + "/" + buildFolderEntryName(f), recursive, zip);
			}
		}
	}

	private void writeDocuments(Long folderId, String folderPath, ZipOutputStream zip) throws IOException, SQLException, ErrorCodeException
	{
		final List<PortalDocument> documents = documentService.getFolderDocuments(folderId, Boolean.FALSE);

		for (PortalDocument d : documents)
		{
			// Entry names come straight from document names, so two documents with the same name
			// in one folder give a duplicate entry, which ZipOutputStream rejects with a
			// ZipException.
			final ZipEntry documentEntry = new ZipEntry(folderPath + "/" + d.getName());

			zip.putNextEntry(documentEntry);

			DocumentStorageService.getInstance().writeDocumentTo(d, zip, Boolean.FALSE);

			zip.closeEntry();
			zip.flush();
		}
	}

}
