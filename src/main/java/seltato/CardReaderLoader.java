package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.CardReader;

/**
 * Loads the CardReader rows of the data base that match a pattern.
 */
public class CardReaderLoader extends BusinessLogic<CardReader> {
    public CardReaderLoader(AppContext appContext, SecAppServerThread appServer) {
        super(appContext, appServer);
    }

    @Override
    protected CardReader newBo() {
        return new CardReader();
    }

    /**
     * The rows matching the set attributes of the pattern.
     */
    public List<CardReader> load(CardReader pattern, Connection connection) throws SQLException {
        // SQL errors are not caught here and reach the caller.
        return findByExample(pattern, connection);
    }
}
