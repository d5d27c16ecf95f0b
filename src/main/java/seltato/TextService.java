/*
 * Manages Text bos and delegates their translations to one SecTranslationDao created with the same
 * context and session. Creating a text upserts an empty Text and can then attach translations by
 * its id. Deleting a text and updating its translations both first delete all translations for
 * that text id.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Text;

public class TextService extends BusinessLogic<Text> {

	private final SecTranslationDao translationService;
	

	public TextService(AppContext context, SecAppServerThread session)
	{
		super(context, session);
		translationService = new SecTranslationDao(context, session);
	}

	@Override
	protected Text newBo()
	{
		return new Text();
	}

	public Text findTextById(Long id, Connection connection) throws SQLException, StatusException {
		return findById(id, connection);
	}
	

	@NotNull
	public List<Text> findAll(Connection connection) throws SQLException {
		return loadAll(connection);
	}
	
	
	/**
	 * Checks run before any write: a null text throws a NullPointerException, and a text without
	 * an id throws a BoException.
	 */
	public void updateText(@NotNull Text text, Connection connection) throws StatusException, BoException, SQLException {
		Objects.requireNonNull(text, "Given Text object must not be null.");
		if( text.getId() == null ) 	
			throw new BoException("Cannot insert text with ID: null.");
		insertNewBo(text, connection);
	}

	public Text createText( Connection connection ) throws StatusException
	{
		final Text ret = new Text();
		try {
			upsertBo(ret, connection);
		} catch (BoException | StatusException | SQLException e) {
			throw new StatusException( "Cannot insert new text instance: " + e.getMessage(), e );
		}
		return ret;    
		
	}
	
	public Text createTextWithTranslations(Map<String, String> key2TranslationMap, Connection connection) throws StatusException, SQLException
	{
		final Text ret = createText(connection);
		// addTranslations throws a NullPointerException for a null id, so this step depends on
		// upsertBo having left an id on ret.
		addTranslations( ret.getId(), key2TranslationMap, connection );
		return ret;
	}

	public void addTranslations(@NotNull Long textId, Map<String, String> key2TranslationMap, Connection connection) throws StatusException, SQLException {
		Objects.requireNonNull(textId, "Cannot add translation for text. TextId is null.");
		translationService.addTranslations(textId, key2TranslationMap, connection);
	}

	public void deleteText(@NotNull Long id, Connection connection) throws StatusException, SQLException {
		Objects.requireNonNull(id, "Cannot delete translation for text. TextId is null.");
		// Translations go first, then the Text row, addressed by a template that holds only the
		// id.
		translationService.deleteByTextId(id, connection);
		
		final Text text = new Text();
		text.setId(id);
		deleteBo(text, connection);
	}

	public void updateTranslations(@NotNull Long id, Map<String, String> key2TranslationMap, Connection connection) throws StatusException, SQLException {
		Objects.requireNonNull(id, "Cannot update translation for text. TextId is null.");
		// The text's translations are replaced as a whole. For example, existing de and en entries
		// with a map holding only en leave just en, re-added from the map.
		translationService.deleteByTextId(id, connection);
		translationService.addTranslations(id, key2TranslationMap, connection);
	}

}
