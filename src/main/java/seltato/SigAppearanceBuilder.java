/*
 * Builds the DocumentInfo for a visible signature by layering settings in a fixed order, where
 * each later source overrides the earlier ones. The order is the chosen SigAnnotation, then the
 * signer image or typed name from the login input or the user's newest stored image, a procuration
 * name addition, the IdProfile names, the portfolio's workflow annotation options, the login text
 * settings, the current appearance, and last the organization's workflow configuration.
 * findWorkflowOptions narrows the portfolio's options to the annotation in use. Moving a step
 * changes which value wins.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WfPfAnnotOptions;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflowConf;

public class SigAppearanceBuilder {

   public static DocumentInfo buildAppearance(
      DocumentInfo currentAppearance,
      SigAnnotation annotationDocument,
      SigAnnotation endorsementAnnotation,
      IdProfile idProfile,
      boolean update,
      Map<String, Object> loginInputData,
      Long portfolioID,
      AppContext appContext,
      Connection connection,
      Long organizationID,
      String title,
      boolean skipLookup)
      throws ErrorCodeException {

      // Margin starts from the new DocumentInfo's default and is replaced by the annotation's
      // margin below; the local value is also handed to SignerNameFormatter, so both stay in step.
      DocumentInfo docInfo = new DocumentInfo();
      int margin = docInfo.getMargin();
      // An appearance marked as initials takes its layout from endorsementAnnotation; any other
      // case, including a null currentAppearance, uses annotationDocument.
      SigAnnotation annotation = (currentAppearance != null && currentAppearance.isInitials()) ?
         endorsementAnnotation :
         annotationDocument;
      // isEndorsement selects the endorsement text settings and the login keys initialsusername,
      // initialsimg and noinitialsimg instead of username, signatureimg and nosignatureimg. It is
      // true for initials or when SigAnnotTypeDao classes the annotation type as a signature
      // annotation.
      boolean isEndorsement =
         (currentAppearance != null && currentAppearance.isInitials())
            || SigAnnotTypeDao.isSignatureAnnotation(annotation.getAnnotationType());
      // Text appearances, meaning a QR code or a text annotation type, are exempt from the rule
      // below that throws when no signature image is found.
      boolean isText =
         (currentAppearance != null && currentAppearance.isQrCode())
            || SigAnnotTypeDao.isTextAnnotation(annotation.getAnnotationType());
      Map textSettings = MapValues.getValue(loginInputData, new String[] {"textSettings"});
      Map signatureTextSettings = null;
      Map endorsementSettings = null;

      if (CollectionUtils.isMapNotEmpty(textSettings)) {
         // Each key is parsed as an int, so a non-numeric key throws NumberFormatException. Key 24
         // fills endorsementSettings; every other key overwrites signatureTextSettings, so among
         // several such keys the last in iteration order wins. Non-map values are skipped.
         // Example: {"24": A, "1": B} gives endorsement A and signature B.
         for (Object entry : textSettings.entrySet()) {
            Map.Entry textSetting = (Map.Entry)entry;
            // form field type 24 carries the endorsement text settings
            boolean endorsement = (Integer.parseInt((String)textSetting.getKey()) == 24);
            Object textSetting4FormField = textSetting.getValue();

            if (textSetting4FormField instanceof Map) {
               if (endorsement) {
                  endorsementSettings = (Map)textSetting4FormField;
               } else {
                  signatureTextSettings = (Map)textSetting4FormField;
               }
            }
         }
      }

      // Only the settings for this appearance kind are applied later, and only when the
      // annotation's useTextSettings flag is exactly true.
      Map textSetting = isEndorsement ? endorsementSettings : signatureTextSettings;

      // Values guarded by a null check keep the DocumentInfo default when absent; the others are
      // unboxed directly, so they must be non-null or a NullPointerException is thrown.
      if (annotation != null) {
         docInfo.setDisplay(!annotation.getHidden().booleanValue());
         docInfo.setDescription(annotation.getDescription());
         docInfo.setLocation(annotation.getLocation());
         docInfo.setReason(annotation.getReason());
         // A missing annotation margin becomes 1; for example, null gives 1 and 5 stays 5.
         margin = (annotation.getMargin() != null) ? annotation.getMargin().intValue() : 1;
         docInfo.setMargin(margin);
         docInfo.setWidth(annotation.getWidth().intValue());
         docInfo.setHeight(annotation.getHeight().intValue());
         docInfo.setPadding(annotation.getPadding().intValue());
         docInfo.setPaddingLeft(annotation.getPaddingLeft().intValue());
         docInfo.setPaddingTop(annotation.getPaddingTop().intValue());
         docInfo.setPaddingRight(annotation.getPaddingRight().intValue());
         docInfo.setPaddingBottom(annotation.getPaddingBottom().intValue());
         docInfo.setShowDate(annotation.getShowDate().booleanValue());
         docInfo.setShowTime(annotation.getShowTime().booleanValue());
         docInfo.setShowContactInfo(annotation.getShowContactInfo().booleanValue());
         docInfo.setShowReason(annotation.getShowReason().booleanValue());
         docInfo.setShowLocationLabel(annotation.getShowLocationLabel().booleanValue());
         docInfo.setShowLocation(annotation.getShowLocation().booleanValue());
         docInfo.setDefaultEnabled(annotation.getDefaultEnabled().booleanValue());
         docInfo.setAutoFit(annotation.getAutoFit().booleanValue());
         docInfo.setShowLabel(annotation.getShowLabel().booleanValue());
         docInfo.setShowDescription(annotation.getShowDescription().booleanValue());
         docInfo.setShowDescriptionLabel(annotation.getShowDescriptionLabel().booleanValue());

         if (annotation.getFontSize() != null) {
            docInfo.setFontSize(annotation.getFontSize().intValue());
         }

         if (annotation.getLineHeight() != null) {
            docInfo.setLineHeight(annotation.getLineHeight().intValue());
         }

         docInfo.setOverlayEnabled(annotation.getOverlayEnabled().booleanValue());

         if (annotation.getFontColor() != null) {
            docInfo.setFontColor(SettingsUtil.toColor(annotation.getFontColor()));
         }

         if (annotation.getBgColor() != null) {
            docInfo.setBgColor(SettingsUtil.toColor(annotation.getBgColor()));
         }

         docInfo.setTransparency(annotation.getTransparency().booleanValue());

         if (annotation.getPageRotation() != null) {
            docInfo.setPageRotation(annotation.getPageRotation().intValue());
         }

         docInfo.setContactInfo(annotation.getContactInfo());

         if (annotation.getBorderColor() != null) {
            docInfo.setBorderColor(SettingsUtil.toColor(annotation.getBorderColor()));
         }

         if (annotation.getBorderWidth() != null) {
            docInfo.setBorderWidth(annotation.getBorderWidth().intValue());
         }

         byte[] file = annotation.getSignerIcon();

         docInfo.setShowSignerIcon(annotation.getShowSignerIcon().booleanValue());
         docInfo.setSignerIcon(file);
         docInfo.setShowSignerIconHeight(annotation.getShowSignerIconHeight().booleanValue());

         if (annotation.getDisplayMode() != null) {
            docInfo.setDisplayMode(annotation.getDisplayMode().intValue());
         }

         if (annotation.getAlignment() != null) {
            docInfo.setAlignment(annotation.getAlignment().intValue());
         }

         docInfo.setSelectable(annotation.getSelectable().booleanValue());

         if (annotation.getBorderStyle() != null) {
            docInfo.setBorderStyle(annotation.getBorderStyle().intValue());
         }

         if (annotation.getBorderDash() != null) {
            docInfo.setBorderDash(annotation.getBorderDash().intValue());
         }

         docInfo.setSignerImageAsBg(annotation.getSignerImageAsBg().booleanValue());
         docInfo.setBgImageTextOverlay(annotation.getBgImageTextOverlay().booleanValue());
      }

      // True only when the annotation is displayed and a current appearance exists and is
      // displayed. It is computed before the current appearance overrides display, so it reflects
      // the annotation's hidden flag.
      boolean nonRepudiation =
         docInfo.isDisplay() && (currentAppearance != null) && currentAppearance.isDisplay();
      byte[] latestImgBytes = null;

      // The newest stored image is fetched unless skipLookup is set or there is no user ID. A
      // lookup failure is only logged and leaves latestImgBytes null, so the fallbacks that use it
      // do nothing.
      if (!skipLookup && idProfile != null && idProfile.getUserIdId() != null) {
         SignatureImageService sigImgService =
            BusinessLogicRegistry.getInstance(SignatureImageService.class);

         try {
            SigImg latestImg =
               sigImgService.findNewestByUser(idProfile.getUserIdId(), connection);
            if (latestImg != null) {
               latestImgBytes = latestImg.getImageData();
            }
         } catch (StatusException | SQLException e) {
            Logger.logException(e,
               "Cannot get signature images of user wth ID '" + idProfile.getUserIdId() + "'");
         }
      }

      // These flags choose among the image branches below: addSignatureImage is checked first,
      // then the generic no-image flag, then the optional-image flags.
      boolean addSignatureImage = annotation.isAddSignatureImage();
      boolean imgOptional = annotation.isImageOptional();
      boolean addUserImage = annotation.isAddUserImage();
      boolean useSignatureImg = annotation.isUseSignatureImage();
      boolean signatureImgExists = false;
      boolean userInitialsExists = false;

      // A typed name replaces any image: the image is cleared and signatureImgExists is set, so no
      // later fallback, including the current appearance's image, adds one back. If the key is
      // present but empty, nothing is set and the image branches are skipped too.
      if (MapValues.hasKey(loginInputData, isEndorsement ? "initialsusername" : "username")) {
         String userInitials = MapValues.getValue(loginInputData,
            new String[] {isEndorsement ? "initialsusername" : "username"});

         if (!StringUtils.isEmpty(userInitials)) {
            docInfo.setUserInitial(userInitials);
            userInitialsExists = true;
            docInfo.setSignerImage((byte[])null);
            signatureImgExists = true;
         }
      } else {
         String signatureImgParam =
            MapValues.getValue(loginInputData,
               new String[] {isEndorsement ? "initialsimg" : "signatureimg"});
         boolean genericSignatureImg =
            MapValues.isTrue(loginInputData, isEndorsement ? "noinitialsimg" : "nosignatureimg");

         // Required image: an uploaded base64 image wins, then the stored image when
         // useSignatureImg is set. If neither exists, a non-text appearance with nonRepudiation
         // throws ErrorCodeException.
         if (addSignatureImage) {
            if (signatureImgParam != null) {
               byte[] imgBytes = Base64Encoder.decode(signatureImgParam);

               // The decoded bytes are accepted when either Base64Encoder.isImageOfType or
               // StringUtils.isSupportedContent accepts them; otherwise ErrorCodeException is
               // thrown before anything is stored.
               if (!Base64Encoder.isImageOfType(imgBytes, 1, 3)
                  && !StringUtils.isSupportedContent(imgBytes, null)) {
                  throw new ErrorCodeException(
                     "Uploaded base64 user signature image is of an unsupported type.");
               }

               docInfo.setSignerImage(imgBytes);
               signatureImgExists = true;
            } else {
               if (useSignatureImg && latestImgBytes != null) {
                  docInfo.setSignerImage(latestImgBytes);
                  signatureImgExists = true;
               }

               if (!signatureImgExists && !isText && nonRepudiation) {
                  throw new ErrorCodeException("Settings forbid having no signature image");
               }
            }
         } else if (genericSignatureImg) {
            // Deliberately no image; marking it as existing blocks the stored-image and
            // current-appearance fallbacks.
            docInfo.setSignerImage((byte[])null);
            signatureImgExists = true;
         } else if (imgOptional || addUserImage || useSignatureImg) {
            // Same upload check and stored-image fallback as the required case, but a missing
            // image raises no error.
            if (signatureImgParam != null) {
               byte[] imgBytes = Base64Encoder.decode(signatureImgParam);

               if (!Base64Encoder.isImageOfType(imgBytes, 1, 3)
                  && !StringUtils.isSupportedContent(imgBytes, null)) {
                  throw new ErrorCodeException(
                     "Uploaded base64 user signature image is of an unsupported type.");
               }

               docInfo.setSignerImage(imgBytes);
               signatureImgExists = true;
            } else if (useSignatureImg && latestImgBytes != null) {
               docInfo.setSignerImage(latestImgBytes);
               signatureImgExists = true;
            }
         }
      }

      // A positive procurationid is looked up within organizationID and its name addition is set.
      // A non-numeric value throws NumberFormatException, zero or a negative value is ignored, and
      // a lookup failure is only logged.
      String procuranceUID = MapValues.getValue(loginInputData, new String[] {"procurationid"});

      if (StringUtils.isNotEmpty(procuranceUID)) {
         int procurationID = Integer.parseInt(procuranceUID);

         if (procurationID > 0) {
            ProcurePatternDao procurePatternDao =
               BusinessLogicRegistry.getInstance(ProcurePatternDao.class);
            WflProcurePttrn procurePttrn = null;

            try {
               procurePttrn =
                  procurePatternDao.findByIdAndOrg(Long.valueOf(procurationID), organizationID,
                     connection);
            } catch (SQLException | StatusException e) {
               Logger.logException(e);
            }

            if (procurePttrn != null) {
               docInfo.setProcuraNameAddition(procurePttrn.getNameAddition());
            }
         }
      }

      if (idProfile != null) {
         SignerNameFormatter.applyNames(docInfo, margin, null, idProfile.getCommonName(),
            idProfile.getTitle(), idProfile.getFirstName(),
            idProfile.getLastName(), idProfile.getPosition(),
            idProfile.getDepartment(), idProfile.getCompanyName());
         // The title gets the profile's language; a non-null value here keeps the later title
         // fallbacks from applying.
         docInfo.setTitle(idProfile.getLanguage());

         // Last chance for the stored image when useSignatureImg is set and no branch above
         // produced one.
         if (useSignatureImg && !signatureImgExists && latestImgBytes != null) {
            docInfo.setSignerImage(latestImgBytes);
            signatureImgExists = true;
         }
      }

      // Applies only when the flag is exactly true and a portfolio ID is given. Only the first
      // option is used, its date flag drives both date and time, and null values keep the
      // annotation's settings. Errors are logged as warnings.
      if (SoapRequestUtils.isExactlyTrue(annotation.getUseWorkflowOptions()) && portfolioID != null) {
         try {
            List<WfPfAnnotOptions> workflowAnnotationOptions =
               findWorkflowOptions(annotation.getAnnotationId(), portfolioID, appContext, connection);

            if (!workflowAnnotationOptions.isEmpty()) {
               WfPfAnnotOptions annotOption = workflowAnnotationOptions.get(0);

               if (annotOption.getShowName() != null) {
                  docInfo.setShowContactInfo(annotOption.getShowName().booleanValue());
               }

               if (annotOption.getShowDate() != null) {
                  docInfo.setShowDate(annotOption.getShowDate().booleanValue());
                  docInfo.setShowTime(annotOption.getShowDate().booleanValue());
               }

               if (annotOption.getShowReason() != null) {
                  docInfo.setShowReason(annotOption.getShowReason().booleanValue());
               }

               if (annotOption.getReason() != null) {
                  docInfo.setReason(annotOption.getReason());
               }
            }
         } catch (SQLException | StatusException e) {
            Logger.logWarning(
               "Could not get workflow specific annotation options for portfolio ID "
                  + portfolioID + ": " + e.getMessage());
         }
      }

      // Applied after the workflow options, so these override them; each key changes docInfo only
      // when present. showsignedphrase sets autoFit, showlocation the location label flag, and
      // description the description text.
      if (SoapRequestUtils.isExactlyTrue(annotation.getUseTextSettings())
         && CollectionUtils.isMapNotEmpty(textSetting)) {
         if (textSetting.containsKey("showname")) {
            docInfo.setShowContactInfo(MapValues.getBoolean(textSetting, "showname").booleanValue());
         }

         if (textSetting.containsKey("showsignedphrase")) {
            docInfo.setAutoFit(MapValues.getBoolean(textSetting, "showsignedphrase").booleanValue());
         }

         if (textSetting.containsKey("showdate")) {
            docInfo.setShowDate(MapValues.getBoolean(textSetting, "showdate").booleanValue());
         }

         if (textSetting.containsKey("showtime")) {
            docInfo.setShowTime(MapValues.getBoolean(textSetting, "showtime").booleanValue());
         }

         if (textSetting.containsKey("showreason")) {
            docInfo.setShowReason(MapValues.getBoolean(textSetting, "showreason").booleanValue());
         }

         if (textSetting.containsKey("reason")) {
            docInfo.setReason((String)textSetting.get("reason"));
         }

         if (textSetting.containsKey("showlocation")) {
            docInfo.setShowLocationLabel(
               MapValues.getBoolean(textSetting, "showlocation").booleanValue());
         }

         if (textSetting.containsKey("location")) {
            docInfo.setLocation((String)textSetting.get("location"));
         }

         if (textSetting.containsKey("showdescription")) {
            docInfo.setShowDescription(
               MapValues.getBoolean(textSetting, "showdescription").booleanValue());
         }

         if (textSetting.containsKey("description")) {
            docInfo.setDescriptionText((String)textSetting.get("description"));
         }

         if (textSetting.containsKey("showsignericon")) {
            docInfo.setShowSignerIcon(
               MapValues.getBoolean(textSetting, "showsignericon").booleanValue());
         }
      }

      // The current appearance decides placement, page, form field and mode flags, overriding the
      // annotation's display. Size comes from it only when the annotation asks for the current
      // size; its signer image, initials and title only fill gaps left above.
      if (currentAppearance != null) {
         docInfo.setFormField(currentAppearance.getFormField());
         docInfo.setOverlayEnabled(currentAppearance.isOverlayEnabled());
         docInfo.setDisplay(currentAppearance.isDisplay());
         docInfo.setEmbedded(currentAppearance.isEmbedded());
         docInfo.setEndorsement(currentAppearance.isEndorsement());
         docInfo.setInitials(currentAppearance.isInitials());
         docInfo.setShowQrCode(currentAppearance.isShowQrCode());
         docInfo.setAnnotationOnly(currentAppearance.isAnnotationOnly());
         docInfo.setPosition(currentAppearance.getPosition());
         docInfo.setPositionArray(currentAppearance.getPositionArray());

         if (annotation.isUseCurrentSize()) {
            docInfo.setWidth(currentAppearance.getWidth());
            docInfo.setHeight(currentAppearance.getHeight());
         }

         if (currentAppearance.getBgImage() != null) {
            docInfo.setBgImage(currentAppearance.getBgImage());
         }

         if (currentAppearance.getSignerImage() != null && !signatureImgExists) {
            docInfo.setSignerImage(currentAppearance.getSignerImage());
         }

         if (!StringUtils.isEmpty(currentAppearance.getUserInitial()) && !userInitialsExists) {
            docInfo.setUserInitial(currentAppearance.getUserInitial());
         }

         if (docInfo.getTitle() == null) {
            docInfo.setTitle(currentAppearance.getTitle());
         }

         docInfo.setPageIndex(currentAppearance.getPageIndex());
      }

      if (update) {
         docInfo.setSignerIcon((byte[])null);
         docInfo.setShowSignerIcon(false);
      }

      if (docInfo.getTitle() == null) {
         // The title parameter is the last fallback, used when neither the profile nor the current
         // appearance gave one.
         docInfo.setTitle(title);
      }

      try {
         // If the organization's workflow configuration cannot be read, the error is logged and
         // these three fields keep their defaults.
         WorkflowConf workflowCfg =
            SecPkiSessionRegistry.getInstance().getConfigService()
               .getWorkflowConf(organizationID);

         docInfo.setHighlight(workflowCfg.getBooleanValue("signature_pdf_jpg_conversion"));
         docInfo.setVisibleFlag(workflowCfg.getBooleanValue("signature_pdf_png_transparency"));
         docInfo.setSpacing(workflowCfg.getNumberValue("signature_pdf_max_dim_signer_icon"));
      } catch (ErrorCodeException e) {
         Logger.logVerbose(
            "Cannot get workflow settings for JPG and PNG image handling in PDF signature annotations: "
               + e.getMessage());
         Logger.logException(e);
      }

      return docInfo;
   }

   /**
    * Loads all options of the portfolio, and a null portfolioID throws NullPointerException. With
    * a null annotation ID the full list is returned and the caller takes its first entry;
    * otherwise the list holds at most the first option whose sigAnnotationId equals the ID.
    * Example: options for 7 and 9 with ID 9 give [option 9], while ID 5 gives an empty list.
    */
   @NotNull
   private static List<WfPfAnnotOptions> findWorkflowOptions(Long annotationDocument,
      @NotNull Long portfolioID, AppContext appContext, Connection connection)
      throws StatusException, SQLException {

      Objects.requireNonNull(portfolioID, "Given portfolioID must not be null.");

      WfPfAnnotOptionsDao annotationOptionsDao =
         BusinessLogicRegistry.getInstance(WfPfAnnotOptionsDao.class);
      List<WfPfAnnotOptions> options =
         annotationOptionsDao.findByPortfolioId(portfolioID, connection);

      if (annotationDocument == null) {
         return options;
      }

      WfPfAnnotOptions matches =
         options.stream().filter(o -> o.getSigAnnotationId().equals(annotationDocument)).findFirst()
            .orElse(null);
      List<WfPfAnnotOptions> result = new ArrayList<>();

      if (matches != null) {
         result.add(matches);
      }

      return result;
   }
}
