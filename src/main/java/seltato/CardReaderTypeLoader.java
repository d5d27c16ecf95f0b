package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CardReaderType;

/**
 * Loads the CardReaderType rows of the data base that match a pattern.
 */
public class CardReaderTypeLoader extends BusinessLogic<CardReaderType> {
    public CardReaderTypeLoader(AppContext appContext, SecAppServerThread appServer) {
        super(appContext, appServer);
    }

    @Override
    protected CardReaderType newBo() {
        return new CardReaderType();
    }

    /**
     * The rows matching the set attributes of the pattern.
     */
    public List<CardReaderType> load(CardReaderType pattern, Connection connection) throws SQLException {
        // SQL errors are not caught here and reach the caller.
        return findByExample(pattern, connection);
    }
}
