/*
 * Sets a note count on each folder or document of a list, running one count query per element on
 * the injected connection, and returns the same list.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

@Service(module = PortalModule.PORTAL, scope = ScopeMode.REQUEST)
public class FolderDocumentCounter
{

	@Injectable()
	private Connection connection;

	private final PortalNoteDao countDao()
	{
		return BusinessLogicRegistry.getInstance(PortalNoteDao.class);
	}

	final List<PortalFolder> fillFolderCounts(@NotNull List<PortalFolder> folders) throws SQLException
	{
		for (PortalFolder f : folders)
		{
			// The long count is cast to int, so a value beyond Integer.MAX_VALUE would wrap.
			f.setNoteCount((int) countDao().countByFolderId(f.getId(), connection));
		}

		return folders;
	}

	final @NotNull List<PortalDocument> fillDocumentCounts(@NotNull List<PortalDocument> documents) throws SQLException
	{
		PortalNoteDao dao = BusinessLogicRegistry.getInstance(PortalNoteDao.class);

		for (PortalDocument d : documents)
		{
			d.setNoteCount((int) dao.countByDocumentId(d.getId(), connection));
		}

		return documents;
	}

}
