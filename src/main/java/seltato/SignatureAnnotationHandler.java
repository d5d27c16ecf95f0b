/*
 * Reads, writes and deletes an organisation's PDF signature annotation settings, optionally scoped
 * to the request's workflow context, which every method loads first. GET returns either one
 * annotation type as a map or all types keyed by the type id string, depending on whether the path
 * has a number after SignatureAnnotation/. POST, allowed only when isRedirectEnabled is true,
 * stores one type or every type, each with a companion type offset by 1000 that also receives the
 * externaluser_ parameters. PUT deletes the matching annotations. buildAnnotation turns request
 * parameters into a SigAnnotation for either an insert or a partial update.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.SigAnnotType;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.WorkflowContext;

public class SignatureAnnotationHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection dbConn)
      throws SQLException, StatusException, ErrorCodeException {
    WorkflowContext workflowContext = loadWorkflowContext(appContext, dbConn);

    boolean isOk = false;

    // The pattern allows anything around the segment, so any path with digits right after
    // SignatureAnnotation/ selects the single-type branch; any other path returns the full list.
    if (getFullPath().matches(".*SignatureAnnotation/[0-9]+.*")) {
      /*
       * we found an URI like ...SignatureAnnotation/2 which means
       * return the annotation for the signature annotation type with id
       * (in this example = 2)
       */
      resultMap = loadAnnotationByType(getParamInt(0), workflowContext, appContext, dbConn);
      isOk = true;
    } else {
      /*
       * lets check by default getting a list of all annotations
       */
      resultMap = listAnnotations(workflowContext, appContext, dbConn);
      isOk = true;
    }

    if (!isOk) {
      throw wrongParameterCountError();
    }

  }

  @Override
  protected void executePost(AppContext appContext, Connection dbConn)
      throws SQLException, StatusException, ErrorCodeException {
    WorkflowContext workflowContext = loadWorkflowContext(appContext, dbConn);
    if (isRedirectEnabled()) {
      if (hasAnyParam("AllSigAnnotTypes") || hasAnyParam("ValueForAll")) {
        /*
         * update every signature annotation type when AllSigAnnotTypes
         * or ValueForAll is given
         */
        for (int typeId : SigAnnotType.typeIds) {
          // Each iteration repeats the permission check and writes its own id to resultMap under
          // sigannotationid, so after the loop that key holds the id of the last type in typeIds.
          updateAnnotationByType(typeId, workflowContext, appContext, dbConn);
        }
      } else {
        // Without either flag, the single type id is the first path parameter; a null id is
        // rejected with 400 inside updateAnnotationByType.
        updateAnnotationByType(getParamInt(0), workflowContext, appContext, dbConn);
      }
    } else {
      throw wrongParameterCountError();
    }
  }

  @Override
  protected void executePut(AppContext appContext, Connection dbConn)
      throws SQLException, StatusException, ErrorCodeException {
    // PUT performs the deletion here, so it is guarded by the delete permission rather than an
    // update permission.
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to delete signature pdf annotation configuration.", 403);
    }
    SigAnnotation annotation = new SigAnnotation();
    // The fields set on this bean act as the delete criteria: the organisation always, the type
    // only when the path has a number, and the workflow context. Without a numeric path segment,
    // no type is set on the bean.
    annotation.setOrgId(getOrgId());

    if (getFullPath().matches(".*SignatureAnnotation/[0-9]+.*")) {
      /*
       * an URI like ...SignatureAnnotation/2 restricts the deletion to
       * the signature annotation type with that id (in this example = 2)
       */
      annotation.setAnnotationType(getParamInt(0));
    }

    WorkflowContext workflowContext = loadWorkflowContext(appContext, dbConn);
    if (workflowContext != null) {
      annotation.setWorkflowContextId(workflowContext.getId());
    } else {
      // With no workflow context, workflowcontextid is passed as a null criteria field instead of
      // being left unset.
      annotation.setNullCriteriaFields(new String[] {"workflowcontextid"});
    }
    SecPkiSessionRegistry.getInstance().getSigAnnotationService().deleteAnnotation(annotation, getOrgId());
  }

  /**
   * Checks the list permission, then converts each annotation that the service returns for the
   * organisation and context into a map. The result is keyed by the type id's string form; for
   * example, type 2 is stored under "2".
   */
  private final Map<String, Object> listAnnotations(WorkflowContext workflowContext,
      AppContext appContext, Connection dbConn) throws ErrorCodeException, SQLException, StatusException {
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to get signature pdf annotation configuration list.", 403);
    }

    Map<String, Object> result = new HashMap<>();

    SecPkiSessionRegistry.getInstance().getSigAnnotationService()
        .getAnnotationsByType(getOrgId(), workflowContext).forEach(
            (typeId, annotation) -> result.put(typeId.toString(),
                SigAnnotationService.annotationToMap(annotation)));
    return result;
  }

  private final Map<String, Object> loadAnnotationByType(Integer annotationType,
      WorkflowContext workflowContext, AppContext appContext, Connection dbConn)
      throws ErrorCodeException, SQLException, StatusException {
    // The single-type read uses the same list permission as listAnnotations, with its own error
    // text.
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to get signature pdf annotation configuration for a certain type.",
          403);
    }
    return SigAnnotationService.annotationToMap(SecPkiSessionRegistry.getInstance().getSigAnnotationService()
        .getAnnotationForType(annotationType.intValue(), workflowContext, getOrgId()));
  }

  /**
   * Stores one annotation type and its companion type. Each is updated when the service already
   * returns a stored id for it and saved as new otherwise. Only the base type's id is written to
   * resultMap.
   */
  private final void updateAnnotationByType(Integer annotationType, WorkflowContext workflowContext,
      AppContext appContext, Connection dbConn) throws ErrorCodeException, SQLException, StatusException {
    if (!AccessChecker.isAllowed(
        "welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
        (ProviderSupplier) appContext, dbConn)) {
      throw new ErrorCodeException("User '" + AccessChecker.getUserName()
          + "' is not allowed to update signature pdf annotation configuration.", 403);
    }
    // This check runs after the permission test, so an unauthorised caller gets 403 before a null
    // type id can yield 400.
    if (annotationType == null) {
      throw new ErrorCodeException(
          "Cannot update signature pdf annotation configuration. Signature annotation type id is null.",
          400);
    }

    // A null id on the object returned by getAnnotationForType is taken to mean that no record
    // exists yet for this type, organisation and context.
    Long annotId = SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType(annotationType.intValue(), workflowContext, getOrgId())
        .getId();
    if (annotId == null) {
      // An insert starts from the builder's defaults (updateMode false); an update sends only the
      // supplied fields to updateAnnotation together with the existing id.
      SigAnnotation annotation = buildAnnotation(false, workflowContext, annotationType, appContext, dbConn);
      SecPkiSessionRegistry.getInstance().getSigAnnotationService().saveAnnotation(annotation, getOrgId());

      // The id is read back from the saved object, so resultMap gets whatever id saveAnnotation
      // left on it.
      annotId = annotation.getId();
    } else {
      SigAnnotation sigAnnotation = buildAnnotation(true, workflowContext, annotationType, appContext, dbConn);
      SecPkiSessionRegistry.getInstance().getSigAnnotationService().updateAnnotation(annotId, sigAnnotation, getOrgId());
    }
    /*
     * the companion annotation type at id + 1000 additionally takes the
     * externaluser_ parameters
     */
    Integer authAnnotType = BooleanUtils.addToInteger(annotationType, 1000);
    // The companion gets the same save-or-update choice; for base type 2, this handles type 1002.
    SigAnnotation annotAuthAuth = SecPkiSessionRegistry.getInstance().getSigAnnotationService().getAnnotationForType(authAnnotType.intValue(),
        workflowContext, getOrgId());
    if (annotAuthAuth.getId() == null) {
      SigAnnotation sigAnnotation = buildAnnotation(false, workflowContext, authAnnotType, appContext, dbConn);
      // The externaluser_ values are applied after buildAnnotation, so for the companion they
      // override shared parameters of the same name.
      applyExternalUserFields(sigAnnotation, getParameters());
      SecPkiSessionRegistry.getInstance().getSigAnnotationService().saveAnnotation(sigAnnotation, getOrgId());
    } else {
      SigAnnotation sigAnnotation = buildAnnotation(true, workflowContext, authAnnotType, appContext, dbConn);
      applyExternalUserFields(sigAnnotation, getParameters());
      SecPkiSessionRegistry.getInstance().getSigAnnotationService().updateAnnotation(annotAuthAuth.getId(),
          sigAnnotation, getOrgId());
    }

    resultMap.put("sigannotationid", annotId);
  }

  /**
   * Sets loadSigFromProfile to false first, then copies every externaluser_ parameter onto the
   * annotation under the name left after the prefix is removed. For example,
   * externaluser_fontcolor sets fontcolor through EntityMapper. Because the flag is set before the
   * loop, an externaluser_loadsigfromprofile parameter still overrides it.
   */
  private final void applyExternalUserFields(SigAnnotation sigAnnotation,
      Map<String, Object> parameters) {
    sigAnnotation.setLoadSigFromProfile(Boolean.FALSE);
    for (String paramKey : parameters.keySet()) {
      if (paramKey.startsWith("externaluser_")) {
        String fieldName = paramKey.substring("externaluser_".length());
        // Record key fields are skipped, so the id, organisation, workflow context and type are
        // never taken from externaluser_ parameters.
        if (isRecordKeyField(fieldName)) {
          continue;
        }
        try {
          EntityMapper.setAttribute(sigAnnotation, fieldName, parameters.get(paramKey));
        } catch (BoException e) {
          // A field the mapper rejects is logged and skipped, and the remaining parameters are
          // still applied.
          Logger.logException(e);
        }
      }
    }
  }

  /**
   * Underscores are removed and case is ignored, so org_Id, ORGID and work_flow_context_id are all
   * treated as key fields.
   */
  private static boolean isRecordKeyField(String fieldName) {
    String normalized = fieldName.replace("_", "");
    return "id".equalsIgnoreCase(normalized)
        || "orgid".equalsIgnoreCase(normalized)
        || "workflowcontextid".equalsIgnoreCase(normalized)
        || "annotationtype".equalsIgnoreCase(normalized);
  }

  /**
   * Fills a SigAnnotation from the request, touching only parameters that are present. In update
   * mode it starts from an empty bean, so absent parameters stay null, and blank texts, colours
   * and images are listed in missingFields. In insert mode it starts from the builder's defaults,
   * and the missing list is dropped. In both modes, blank sizes and paddings fall back to the
   * default bean's values, which is why that bean is built even for updates.
   */
  private final SigAnnotation buildAnnotation(boolean updateMode, WorkflowContext workflowContext,
      Integer sigAnnotType, AppContext appContext, Connection dbConn) throws ErrorCodeException {

    List<String> missingFields = new ArrayList<String>();

    SigAnnotation defaultSigAnnotation =
        SigAnnotationBuilder.createAnnotation(getOrgId(), sigAnnotType, appContext, dbConn);
    SigAnnotation annotation;
    if (updateMode) {
      annotation = new SigAnnotation();
    } else {
      annotation = defaultSigAnnotation;
    }

    if (hasParameter("fontcolor")) {
      String value = getParameter("fontcolor");
      // Blank colour values are recorded as missing rather than stored, so they are never set to
      // empty text; in insert mode the default colour stays.
      if (StringUtils.isBlank(value)) {
        missingFields.add("fontcolor");
      } else {
        annotation.setFontColor(value);
      }
    }

    if (hasParameter("backgroundcolor")) {
      String value = getParameter("backgroundcolor");
      if (StringUtils.isBlank(value)) {
        missingFields.add("backgroundcolor");
      } else {
        annotation.setBackgroundColor(value);
      }
    }

    if (hasParameter("framecolor")) {
      String value = getParameter("framecolor");
      if (StringUtils.isBlank(value)) {
        missingFields.add("framecolor");
      } else {
        annotation.setFrameColor(value);
      }
    }

    if (hasParameter("framethickness")) {
      String value = getParameter("framethickness");
      if (StringUtils.isBlank(value)) {
        missingFields.add("framethickness");
      } else {
        // Non-numeric text makes Integer.valueOf throw NumberFormatException.
        annotation.setFrameThickness(Integer.valueOf(value));
      }
    }

    if (hasParameter("usebigsignericon")) {
      annotation.setUseBigSignerIcon(Boolean.valueOf(getParameter("usebigsignericon")));
    }

    if (hasParameter("signericonlayout")) {
      String value = getParameter("signericonlayout");
      // Only values that StringUtils.isNumeric accepts are applied; any other text leaves the
      // layout unchanged instead of failing.
      if (StringUtils.isNumeric(value)) {
        annotation.setSignerIconLayout(Integer.valueOf(value));
      }
    }

    if (hasParameter("signericonidx")) {
      annotation.setSignerIconIdx(Integer.valueOf(getParameter("signericonidx")));
    }

    if (hasParameter("showsignericon")) {
      annotation.setShowSignerIcon(Boolean.valueOf(getParameter("showsignericon")));
    }

    if (hasParameter("invisiblesig")) {
      annotation.setInvisibleSig(Boolean.valueOf(getParameter("invisiblesig")));
    }

    if (hasParameter("sigannotcntctinfo")) {
      /*
       * a blank value falls back to contact info 1
       */
      String value = getParameter("sigannotcntctinfo");
      if (StringUtils.isBlank(value)) {
        annotation.setSigAnnotContactInfo(Integer.valueOf(1));
      } else {
        annotation.setSigAnnotContactInfo(Integer.valueOf(value));
      }
    }

    if (hasParameter("signaturedescr")) {
      String value = getParameter("signaturedescr");
      if (StringUtils.isBlank(value)) {
        missingFields.add("signatureDescr");
      } else {
        annotation.setSignatureDescr(value);
      }
    }

    if (hasParameter("location")) {
      String value = getParameter("location");
      if (StringUtils.isBlank(value)) {
        missingFields.add("location");
      } else {
        annotation.setLocation(value);
      }
    }

    if (hasParameter("reason")) {
      String value = getParameter("reason");
      if (StringUtils.isBlank(value)) {
        missingFields.add("reason");
      } else {
        annotation.setReason(value);
      }
    }

    if (hasParameter("showlabels")) {
      annotation.setShowLabels(Boolean.valueOf(getParameter("showlabels")));
    }

    if (hasParameter("showlocation")) {
      annotation.setShowLocation(Boolean.valueOf(getParameter("showlocation")));
    }

    if (hasParameter("showreason")) {
      annotation.setShowReason(Boolean.valueOf(getParameter("showreason")));
    }

    if (hasParameter("showname")) {
      annotation.setShowName(Boolean.valueOf(getParameter("showname")));
    }

    if (hasParameter("showdate")) {
      annotation.setShowDate(Boolean.valueOf(getParameter("showdate")));
    }

    if (hasParameter("showtime")) {
      annotation.setShowTime(Boolean.valueOf(getParameter("showtime")));
    }

    if (hasParameter("showsignedphrase")) {
      annotation.setShowSignedPhrase(Boolean.valueOf(getParameter("showsignedphrase")));
    }

    if (hasParameter("showdescription")) {
      annotation.setShowDescription(Boolean.valueOf(getParameter("showdescription")));
    }

    if (hasParameter("userchangetextinfo")) {
      annotation.setUserChangeTextInfo(Boolean.valueOf(getParameter("userchangetextinfo")));
    }

    if (hasParameter("userchangeallinfo")) {
      annotation.setUserChangeAllInfo(Boolean.valueOf(getParameter("userchangeallinfo")));
    }

    if (hasParameter("allowwfoptions")) {
      annotation.setAllowWfOptions(Boolean.valueOf(getParameter("allowwfoptions")));
    }

    if (hasParameter("usebigusersigimg")) {
      annotation.setUseBigUserSigImg(Boolean.valueOf(getParameter("usebigusersigimg")));
    }

    if (hasParameter("usersigimglayout")) {
      annotation.setUserSigImgLayout(Integer.valueOf(getParameter("usersigimglayout")));
    }

    if (hasParameter("usersigimgidx")) {
      annotation.setUserSigImgIdx(Integer.valueOf(getParameter("usersigimgidx")));
    }

    if (hasParameter("usersigimgasbackgr")) {
      annotation.setUserSigImgAsBackground(Boolean.valueOf(getParameter("usersigimgasbackgr")));
    }

    if (hasParameter("showusersigimg")) {
      annotation.setShowUserSigImg(Boolean.valueOf(getParameter("showusersigimg")));
    }

    if (hasParameter("transparentbg")) {
      annotation.setTransparentBg(Boolean.valueOf(getParameter("transparentbg")));
    }

    if (hasParameter("showtextoverlay")) {
      annotation.setShowTextOverlay(Boolean.valueOf(getParameter("showtextoverlay")));
    }

    if (hasParameter("userchangedim")) {
      annotation.setUserChangeDim(Boolean.valueOf(getParameter("userchangedim")));
    }

    if (hasParameter("scaleannotelems")) {
      annotation.setScaleAnnotElems(Boolean.valueOf(getParameter("scaleannotelems")));
    }

    if (hasParameter("adjustwidth")) {
      annotation.setAdjustWidth(Boolean.valueOf(getParameter("adjustwidth")));
    }

    if (hasParameter("adjustheight")) {
      annotation.setAdjustHeight(Boolean.valueOf(getParameter("adjustheight")));
    }

    if (hasParameter("allowusersigimg")) {
      annotation.setAllowUserSigImg(Boolean.valueOf(getParameter("allowusersigimg")));
    }

    if (hasParameter("allowsigupload")) {
      annotation.setAllowSigUpload(Boolean.valueOf(getParameter("allowsigupload")));
    }

    if (hasParameter("allowsigdraw")) {
      annotation.setAllowSigDraw(Boolean.valueOf(getParameter("allowsigdraw")));
    }

    if (hasParameter("allowsigtext")) {
      annotation.setAllowSigText(Boolean.valueOf(getParameter("allowsigtext")));
    }

    if (hasParameter("loadsigfromprofile")) {
      annotation.setLoadSigFromProfile(Boolean.valueOf(getParameter("loadsigfromprofile")));
    }

    // Without a workflow context, the id is listed as missing, which only takes effect in update
    // mode.
    if (workflowContext != null) {
      annotation.setWorkflowContextId(workflowContext.getId());
    } else {
      missingFields.add("workflowcontextid");
    }

    if (hasParameter("width")) {
      String value = getParameter("width");
      if (StringUtils.isBlank(value)) {
        // A blank size takes the value from the default bean; for example, an empty width sends
        // the builder's default width rather than null.
        annotation.setWidth(defaultSigAnnotation.getWidth());
      } else {
        annotation.setWidth(Integer.valueOf(value));
      }
    }

    if (hasParameter("height")) {
      String value = getParameter("height");
      if (StringUtils.isBlank(value)) {
        annotation.setHeight(defaultSigAnnotation.getHeight());
      } else {
        annotation.setHeight(Integer.valueOf(value));
      }
    }

    if (hasParameter("padding")) {
      String value = getParameter("padding");
      if (StringUtils.isBlank(value)) {
        annotation.setPadding(defaultSigAnnotation.getPadding());
      } else {
        annotation.setPadding(Integer.valueOf(value));
      }
    }

    if (hasParameter("paddingleft")) {
      String value = getParameter("paddingleft");
      if (StringUtils.isBlank(value)) {
        annotation.setPaddingLeft(defaultSigAnnotation.getPaddingLeft());
      } else {
        annotation.setPaddingLeft(Integer.valueOf(value));
      }
    }

    if (hasParameter("paddingtop")) {
      String value = getParameter("paddingtop");
      if (StringUtils.isBlank(value)) {
        annotation.setPaddingTop(defaultSigAnnotation.getPaddingTop());
      } else {
        annotation.setPaddingTop(Integer.valueOf(value));
      }
    }

    if (hasParameter("paddingright")) {
      String value = getParameter("paddingright");
      if (StringUtils.isBlank(value)) {
        annotation.setPaddingRight(defaultSigAnnotation.getPaddingRight());
      } else {
        annotation.setPaddingRight(Integer.valueOf(value));
      }
    }

    if (hasParameter("paddingbottom")) {
      String value = getParameter("paddingbottom");
      if (StringUtils.isBlank(value)) {
        annotation.setPaddingBottom(defaultSigAnnotation.getPaddingBottom());
      } else {
        annotation.setPaddingBottom(Integer.valueOf(value));
      }
    }

    if (hasParameter("fontsize")) {
      String value = getParameter("fontsize");
      if (StringUtils.isBlank(value)) {
        annotation.setFontSize(defaultSigAnnotation.getFontSize());
      } else {
        annotation.setFontSize(Integer.valueOf(value));
      }
    }

    if (hasParameter("initialfontsize")) {
      String value = getParameter("initialfontsize");
      if (StringUtils.isBlank(value)) {
        annotation.setInitialFontSize(defaultSigAnnotation.getInitialFontSize());
      } else {
        annotation.setInitialFontSize(Integer.valueOf(value));
      }
    }

    if (hasParameter("initialfontstyle")) {
      annotation.setInitialFontStyle(Boolean.valueOf(getParameter("initialfontstyle")));
    }

    // The value is Base64 text; after decoding, it must pass the image type check in
    // setSignerIcon, or the request fails with 400.
    if (hasParameter("signericonimg")) {
      String imgEncoded = getParameter("signericonimg");
      if (StringUtils.isBlank(imgEncoded)) {
        missingFields.add("signericonimg");
      } else {
        byte[] imgBytes = Base64Encoder.decode(imgEncoded);
        setSignerIcon(imgBytes, annotation);
      }
    }

    if (hasParameter("backgroundimg")) {
      String imgEncoded = getParameter("backgroundimg");
      if (StringUtils.isBlank(imgEncoded)) {
        missingFields.add("backgroundimg");
      } else {
        byte[] imgBytes = Base64Encoder.decode(imgEncoded);
        setBackgroundImage(imgBytes, annotation);
      }
    }

    if (hasParameter("bgimglayout")) {
      annotation.setBgImgLayout(Integer.valueOf(getParameter("bgimglayout")));
    }

    // This block comes after signericonidx and usersigimgidx, so when present it overrides both. A
    // blank value or 1 puts the user signature image at index 0 and the signer icon at 1; any
    // other number, for example 2, swaps them. Non-numeric text makes parseInt throw
    // NumberFormatException.
    if (hasParameter("usersigimgsignericonorder")) {
      String value = getParameter("usersigimgsignericonorder");
      if (StringUtils.isBlank(value)) {
        annotation.setUserSigImgIdx(Integer.valueOf(0));
        annotation.setSignerIconIdx(Integer.valueOf(1));
      } else {
        int order = Integer.parseInt(value);
        if (order == 1) {
          annotation.setUserSigImgIdx(Integer.valueOf(0));
          annotation.setSignerIconIdx(Integer.valueOf(1));
        } else {
          annotation.setUserSigImgIdx(Integer.valueOf(1));
          annotation.setSignerIconIdx(Integer.valueOf(0));
        }
      }
    }

    if (updateMode && !missingFields.isEmpty()) {
      annotation.setMissingFields(missingFields.toArray(new String[0]));
    }

    return annotation;
  }

  /**
   * Accepts the bytes if either Base64Encoder.isSupportedImageType or
   * StringUtils.hasImageSignature recognises them; otherwise it throws 400 and no background image
   * is set.
   */
  private final void setBackgroundImage(byte[] imageData, SigAnnotation sigAnnotation)
      throws ErrorCodeException {
    if (Base64Encoder.isSupportedImageType(imageData, 1, 3)
        || StringUtils.hasImageSignature(imageData, null)) {
      sigAnnotation.setBackgroundImage(imageData);
    } else {
      throw new ErrorCodeException("Uploaded background image is of an unsupported type.", 400);
    }
  }

  /**
   * Applies the same two-way image check as setBackgroundImage, this time to the signer icon.
   */
  private final void setSignerIcon(byte[] imageData, SigAnnotation sigAnnotation)
      throws ErrorCodeException {
    if (Base64Encoder.isSupportedImageType(imageData, 1, 3)
        || StringUtils.hasImageSignature(imageData, null)) {
      sigAnnotation.setSignerIcon(imageData);
    } else {
      throw new ErrorCodeException("Uploaded signer icon is of an unsupported type.", 400);
    }
  }
}
