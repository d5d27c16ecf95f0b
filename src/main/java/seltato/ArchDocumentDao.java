/*
 * Reads and updates archived document records through the generic BusinessLogic base, which builds
 * empty records with newBo. listDocuments queries by example on the parent object id, and
 * findDocument turns any lookup failure into null. A document's download count is kept in its own
 * field, or, when that field equals zero by SoapRequestUtils.equalsLong, in the map that has an
 * INTERNAL key inside the JSON metadata's "array" list. getDownloadCount reads the count from
 * whichever place holds it, and updateDocument moves it into the field.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.archive.bo.ArchDocument;

public class ArchDocumentDao extends BusinessLogic<ArchDocument>
{

	public ArchDocumentDao(AppContext appContext, SecAppServerThread logonProvider)
	{
		super(appContext, logonProvider);
	}

	@Override
	protected ArchDocument newBo()
	{
		return new ArchDocument();
	}

	public List<ArchDocument> listDocuments(Long archObjId, boolean loadContent, boolean loadSignature,
											Connection conn) throws SQLException
	{
		ArchDocument docExample=new ArchDocument();
		docExample.setArchObjId(archObjId);
		if (!loadContent)
			docExample.setContent((byte[])null);
		if (!loadSignature)
			docExample.setSignatures((byte[])null);
		return findByExample(docExample, conn);
	}

	public ArchDocument findDocument(Long id, Connection conn)
	{
		try
		{
			return findById(id, conn);
		}
		catch (SQLException | StatusException e)
		{
			// SQL and status failures both give null, so a caller cannot tell a missing row from a
			// failed query.
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Long getDownloadCount(ArchDocument document) throws JsonParseException
	{
		// Example: a field of 0 and metadata
		// {"array":[{"a":1},{"INTERNAL":1,"documentDownloadCount":5}]} gives 5, while a field of 7
		// gives 7 without parsing the metadata.
		if (SoapRequestUtils.equalsLong(document.getDownloadCount(), 0L))
		{
			Map<String, Object> internalMetaDataMap = null;
			if (document.getMetaData() != null)
			{
				// The metadata must be a JSON object whose "array" member is a list of maps, and
				// only the first map with an INTERNAL key is used.
				List<Map<String, Object>> metaDataList = ((List<Map<String, Object>>) (List<?>) JsonParser.parse(document.getMetaData()).getObject().get("array"));
				for (Map<String, Object> mapObj : metaDataList)
				{
					if (mapObj.containsKey("INTERNAL"))
					{
						internalMetaDataMap = mapObj;
						break;
					}
				}
			}
			if (internalMetaDataMap == null)
			{
				// A null metadata value, or a list with no INTERNAL map, counts as zero downloads.
				return 0L;
			}
			// An INTERNAL map without documentDownloadCount also gives 0.
			return (Long) internalMetaDataMap.getOrDefault("documentDownloadCount", 0L);
		}
		else
		{
			return document.getDownloadCount();
		}

	}

	@SuppressWarnings("unchecked")
	public void updateDocument(ArchDocument document, Long downloadCount, Connection connection)
		throws StatusException, SQLException, JsonParseException, LookupException
	{
		// When the count column is zero or empty, the first INTERNAL entry is taken out of the metadata
		// and the remaining list is re-serialized as UTF-8 JSON before storing.
		if (SoapRequestUtils.equalsLong(document.getDownloadCount(), 0L))
		{
			Map<String, Object> internalMetaDataMap = null;
			List<Map<String, Object>> metaDataList = new ArrayList<>();
			if (document.getMetaData() != null)
			{
				metaDataList = ((List<Map<String, Object>>) (List<?>) JsonParser.parse(document.getMetaData()).getObject().get("array"));
				for (Map<String, Object> mapObj : metaDataList)
				{
					if (mapObj.containsKey("INTERNAL"))
					{
						internalMetaDataMap = mapObj;
						break;
					}
				}
			}

			if (internalMetaDataMap != null)
			{
				// Once the map is removed, getDownloadCount no longer falls back to the old
				// metadata count for this document.
				metaDataList.remove(internalMetaDataMap);
				document.setMetaData(JsonFormatter.toJson(metaDataList).getBytes(StandardCharsets.UTF_8));
			}
		}

		// The new count goes into the count column of the document's row.
		document.setDownloadCount(downloadCount);
		// The field and any rewritten metadata are stored together in one update on the caller's
		// connection.
		updateBo(document, connection);
	}
}
