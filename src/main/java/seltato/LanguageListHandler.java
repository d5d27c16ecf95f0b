/*
 * Answers GET with language records keyed by their two-letter code. It returns all languages when
 * there is no path parameter, and otherwise those found for each code in the first parameter's
 * array. POST and PUT are refused.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import welroren.bo.Language;

public class LanguageListHandler extends RestRequestHandler
{
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return GET_ONLY;
	}

	@Override
	protected void executeGet(AppContext appContext, Connection con) throws SQLException
	{
		LanguageDao dao = new LanguageDao(appContext, getAuthContext());

		List<Language> list;
		if(hasParam())
		{
			String languageCodes[] = getParamArray(0);
			list = new ArrayList<>();
			for(String languageCode : languageCodes)
			{
				// extract the main language from the language interface, e.g. "de_de"
				if(languageCode.length() > 2)
				{
					// Codes longer than two characters are cut to their first two, so "de_de" is
					// looked up as "de".
					languageCode = languageCode.substring(0, 2);
				}
				Language lan = new Language();
				lan.setLanguageCode2(languageCode);
				list.addAll(dao.findLanguages(lan, con));
			}
		}
		else
		{
			list = dao.getAllLanguages(con);
		}

		for(Language language : list)
		{
			// Entries are keyed by two-letter code, so a later entry with the same code replaces
			// an earlier one. Requesting "de" and "de_at" yields one entry.
			resultMap.put(language.getLanguageCode2(), toDataMap(language));
		}
	}

	@Override
	protected void executePost(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw (methodNotAllowedError());
	}

	@Override
	protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException
	{
		throw methodNotAllowedError();
	}
}
