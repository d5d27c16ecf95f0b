/*
 * Loads and stores the QR code view of a document entity, converting between the stored QRCodeView
 * and DocumentView with QRCodeMapper, all on the caller's connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

public class QRCodeViewService extends BusinessLogic<QRCodeView> {
    public QRCodeViewService(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected QRCodeView newBo() {
        return new QRCodeView();
    }


    public DocumentView findQRCodeView(@NotNull DocumentEntity documentEntity, @NotNull Connection connection)
            throws JsonParseException, SQLException, StatusException {
        Objects.requireNonNull(documentEntity, "QRCodeViewRef is required and cannot be null.");

        // The entity is matched by its toString form, so the stored value must have been written
        // in that same form. The first match wins, and no match throws StatusException instead of
        // returning null.
        var qrCodeView = new QRCodeView();
        qrCodeView.setEntity(documentEntity.toString());
        var views = this.findByExample(qrCodeView, connection);

        if(!views.isEmpty()){
            return QRCodeMapper.fromQrCodeView(views.get(0));
        }else{
            throw new StatusException("QR View could not be found");
        }

    }


    public void saveQRCodeView(@NotNull DocumentView documentView, @NotNull Connection connection) throws BoException, SQLException, StatusException {

        Objects.requireNonNull(documentView, "QRView is required and cannot be null.");
        // Only the view and its id are required. The entity is used just in the log line.
        Objects.requireNonNull(documentView.getId(), "Org ID is required and cannot be null.");

        var document = QRCodeMapper.toQrCodeView(documentView);
        this.upsertBo(document, connection);

        Logger.logInfo("Successfully persisted QRView" + documentView.getEntity());
    }
}
