/*
 * Builds a SigAnnotation that holds the layout of a visible PDF signature for an organization, in
 * one of two fixed layouts chosen by the annotation type. The default layout shows signer,
 * organization, email, date, time and hash details in a wide box. The QR layout hides all text
 * fields, uses a square box and downloads a preview image as its sign image. Both fetch the
 * signer's logo the same way: first from the file configured in the server options, then from the
 * organization's theme.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;

public class SigAnnotationBuilder {
    /**
     * A null type id never reaches isQrCodeType and gets the default layout. Only a non-null id
     * that SigAnnotType accepts as a QR type gets the QR layout.
     */
    @NotNull
    public static SigAnnotation createAnnotation(Long orgId, Integer sigAnnotTypeId, AppContext context, Connection connection) {
        if ( sigAnnotTypeId != null && SigAnnotType.isQrCodeType(sigAnnotTypeId) ) {
            return createQrAnnotation(orgId, sigAnnotTypeId, context, connection);
        }
        return createDefaultAnnotation(orgId, sigAnnotTypeId, context, connection);
    }

    /**
     * Returns a new annotation each call and never null. Numeric codes such as alignment, font and
     * display modes are passed through unchanged from these constants.
     */
    @NotNull
    private static SigAnnotation createDefaultAnnotation(Long orgId, Integer sigAnnotTypeId, AppContext context, Connection connection){
        final SigAnnotation sigAnnotation = new SigAnnotation();
        sigAnnotation.setOrgId(orgId);

        sigAnnotation.setShowIssuer(false);
        sigAnnotation.setShowSignerName(true);
        sigAnnotation.setShowSerialNumber(false);
        sigAnnotation.setShowCertificate(false);
        sigAnnotation.setTextAlignment(1);
        sigAnnotation.setRotation(0);

        sigAnnotation.setShowTitle(false);
        sigAnnotation.setShowOrganization(true);
        sigAnnotation.setShowEmail(true);
        sigAnnotation.setFontId(1);

        sigAnnotation.setShowSignerLabel(true);
        sigAnnotation.setShowOrganizationLabel(true);
        sigAnnotation.setShowEmailLabel(true);
        sigAnnotation.setShowDate(true);
        sigAnnotation.setShowDateLabel(true);
        sigAnnotation.setShowTime(true);
        sigAnnotation.setShowCountry(false);
        sigAnnotation.setShowLocality(false);
        sigAnnotation.setShowPolicy(false);

        // Both colors come from the same light blue constant, but the background value first goes
        // through toColorValue before being turned into a setting value.
        sigAnnotation.setRectColor(SettingsUtil.toSettingValue(DocumentInfo.LIGHT_BLUE_COLOR));

        sigAnnotation.setShowBorder(false);
        sigAnnotation.setRectDisplayMode(1);
        sigAnnotation.setBackgroundColor(SettingsUtil.toSettingValue(SettingsUtil.toColorValue(DocumentInfo.LIGHT_BLUE_COLOR)));

        // The default layout draws no sign image; only the signer's logo below is set.
        sigAnnotation.setSignImage(null);
        sigAnnotation.setImageAlignment(1);
        // Get signers logo image: first from the configured logo file,
        // then from the organization's theme
        ServerOptions options = context.getOptions();
        // The image stays null when no file is configured or reading fails, which is what sends
        // control to the theme fallback below.
        byte[] image = null;
        String fileName = options.getFileSignaturePdfLogo(-1);
        if ( fileName != null ) {
            try {
                image = FileUtil.readBytes(fileName);
            } catch (Exception e) {
                // The read error is logged and swallowed, so a bad file path falls back to the
                // theme logo instead of failing the build.
                Logger.logException(e, "Cannot read read pdf signature signers logo from file '"+fileName+"' to be used as signers icon in a pdf signature.");
            }
        }
        if ( image == null ) {
            // The theme comes from the AppContext singleton, not from the context argument that
            // supplied the options.
            OrgTheme orgTheme = AppContext.getInstance().getOrgTheme(orgId);
            try {
                image = orgTheme.getServiceLogoBytes(connection);
            } catch ( Exception e ) {
                // If the theme logo also fails, the error is only logged and the logo stays null,
                // so the annotation is still returned, just without a logo.
                Logger.logException(e, "Cannot load servers service nor app logo to be used as signers icon in a pdf signature.");
            }
        }
        sigAnnotation.setSignersLogo(image);

        sigAnnotation.setShowAppName(false);
        sigAnnotation.setAppDisplayMode(2);

        sigAnnotation.setDateFormat(1);

        sigAnnotation.setShowSubject(true);
        sigAnnotation.setSubjectTranslated(true);

        sigAnnotation.setReasonTranslated(true);
        sigAnnotation.setShowReason(false);
        sigAnnotation.setShowReasonLabel(false);

        sigAnnotation.setLocationTranslated(true);

        sigAnnotation.setContactTranslated(true);
        sigAnnotation.setShowHashValue(true);
        sigAnnotation.setShowHashType(true);
        sigAnnotation.setShowSignDate(true);

        sigAnnotation.setFontSize(10);
        sigAnnotation.setLineSpacing(20);

        sigAnnotation.setFillBorder(false);
        sigAnnotation.setTextColor(SettingsUtil.toSettingValue(DocumentInfo.BLACK_COLOR));

        // The default box is wide and short: 220 by 70.
        sigAnnotation.setWidth(220);
        sigAnnotation.setHeight(70);

        sigAnnotation.setMarginTop(0);
        sigAnnotation.setMarginRight(0);
        sigAnnotation.setMarginBottom(0);
        sigAnnotation.setMarginLeft(0);
        sigAnnotation.setPadding(0);

        // The type id is stored as given, including null.
        sigAnnotation.setSigAnnotTypeId(sigAnnotTypeId);

        return sigAnnotation;

    }

    /**
     * Like the default layout, but every text field and label is off, the box is 100 by 100, and
     * the sign image is a downloaded QR preview. It also differs from the default layout in app
     * display mode and several translated flags.
     */
    @NotNull
    private static SigAnnotation createQrAnnotation(Long orgId, Integer sigAnnotTypeId, AppContext context, Connection connection){
        final SigAnnotation sigAnnotation = new SigAnnotation();
        sigAnnotation.setOrgId(orgId);

        sigAnnotation.setShowIssuer(false);
        sigAnnotation.setShowSignerName(false);
        sigAnnotation.setShowSerialNumber(false);
        sigAnnotation.setShowCertificate(false);
        sigAnnotation.setTextAlignment(1);
        sigAnnotation.setRotation(0);

        sigAnnotation.setShowTitle(false);
        sigAnnotation.setShowOrganization(false);
        sigAnnotation.setShowEmail(false);
        sigAnnotation.setFontId(1);

        sigAnnotation.setShowSignerLabel(false);
        sigAnnotation.setShowOrganizationLabel(false);
        sigAnnotation.setShowEmailLabel(false);
        sigAnnotation.setShowDate(false);
        sigAnnotation.setShowDateLabel(false);
        sigAnnotation.setShowTime(false);
        sigAnnotation.setShowCountry(false);
        sigAnnotation.setShowLocality(false);
        sigAnnotation.setShowPolicy(false);

        sigAnnotation.setRectColor(SettingsUtil.toSettingValue(DocumentInfo.LIGHT_BLUE_COLOR));

        sigAnnotation.setShowBorder(false);
        sigAnnotation.setRectDisplayMode(1);
        sigAnnotation.setBackgroundColor(SettingsUtil.toSettingValue(SettingsUtil.toColorValue(DocumentInfo.LIGHT_BLUE_COLOR)));

        // Cleared here and replaced by the downloaded preview near the end of the method.
        sigAnnotation.setSignImage(null);
        sigAnnotation.setImageAlignment(1);
        // Get signers logo image: first from the configured logo file,
        // then from the organization's theme
        ServerOptions options = context.getOptions();
        byte[] image = null;
        String fileName = options.getFileSignaturePdfLogo(-1);
        if ( fileName != null ) {
            try {
                image = FileUtil.readBytes(fileName);
            } catch (Exception e) {
                Logger.logException(e, "Cannot read read pdf signature signers logo from file '"+fileName+"' to be used as signers icon in a pdf signature.");
            }
        }
        if ( image == null ) {
            OrgTheme orgTheme = AppContext.getInstance().getOrgTheme(orgId);
            try {
                image = orgTheme.getServiceLogoBytes(connection);
            } catch ( Exception e ) {
                Logger.logException(e, "Cannot load servers service nor app logo to be used as signers icon in a pdf signature.");
            }
        }
        sigAnnotation.setSignersLogo(image);

        sigAnnotation.setShowAppName(false);
        sigAnnotation.setAppDisplayMode(3);

        sigAnnotation.setDateFormat(1);

        sigAnnotation.setShowSubject(false);
        sigAnnotation.setSubjectTranslated(true);

        sigAnnotation.setReasonTranslated(true);
        sigAnnotation.setShowReason(false);
        sigAnnotation.setShowReasonLabel(false);

        sigAnnotation.setLocationTranslated(false);

        sigAnnotation.setContactTranslated(false);
        sigAnnotation.setShowHashValue(false);
        sigAnnotation.setShowHashType(false);
        sigAnnotation.setShowSignDate(false);

        sigAnnotation.setFontSize(10);
        sigAnnotation.setLineSpacing(20);

        sigAnnotation.setFillBorder(false);
        sigAnnotation.setTextColor(SettingsUtil.toSettingValue(DocumentInfo.BLACK_COLOR));

        sigAnnotation.setWidth(100);
        sigAnnotation.setHeight(100);

        sigAnnotation.setMarginTop(0);
        sigAnnotation.setMarginRight(0);
        sigAnnotation.setMarginBottom(0);
        sigAnnotation.setMarginLeft(0);
        sigAnnotation.setPadding(0);

        sigAnnotation.setTextAlignment(1);

        sigAnnotation.setSigAnnotTypeId(sigAnnotTypeId);

        // The preview URL is built for the organization from a fixed REST path, and a download
        // happens on every call.
        String imgUrl = UrlBuilder.buildUrl(orgId, "/rest/signatureportal/v1/QR/PREVIEW");
        try {
            sigAnnotation.setSignImage(ImageDownloader.download(imgUrl));
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked RuntimeException, so a failed download
            // aborts the whole build rather than returning an annotation without a sign image.
            throw new RuntimeException(e);
        }

        return sigAnnotation;

    }
}
