/*
 * Converts between a DocumentView and its stored QRCodeView form. The outbound direction writes
 * the id, entity, view type and view kind names, and the details as JSON. The inbound direction
 * rebuilds a PortfolioView and parses the stored JSON details back into content.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

public class QRCodeMapper {
    public static QRCodeView toQrCodeView(@NotNull DocumentView internal) {
        QRCodeView qrCodeView = new QRCodeView();
        qrCodeView.setId(internal.getId());
        qrCodeView.setEntity(internal.getEntity().toString());
        qrCodeView.setViewType(internal.getCurrentViewType().name());
        qrCodeView.setViewKind(internal.getViewKind().name());
        // Serialized with JsonFormatter; fromQrCodeView reads this field back through JsonParser.
        qrCodeView.setDetails(JsonFormatter.toJson(internal.getDetails()));

        return qrCodeView;
    }

    public static DocumentView fromQrCodeView(@NotNull QRCodeView external) throws JsonParseException {
        return new PortfolioView(
                new DocumentEntity(external.getEntity()),
                external.getId(),
                ViewVersion.valueOf(external.getViewVersion()),
                JsonParser.parse(external.getDetails()).getContent());
    }
}
