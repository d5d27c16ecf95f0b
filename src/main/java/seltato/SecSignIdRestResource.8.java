package seltato;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.bo.ContactType;
import welroren.mobile.bo.ActionType;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

public class SecSignIdRestResource extends UserRestResource {
  private boolean adminPwdChange;
  private boolean blockMobDevice;
  private boolean canUnblockDevices;
  private IdProfileConf idProfileConf;
  private UserConfig userConfig;

  @Override
  protected StringBuilder renderListView() {
    StringBuilder sb = new StringBuilder();

    sb.append(getPatternText("pattern/pattern_secsignid_create_admin_secsignid.html"));
    sb.append(getPatternText("pattern/pattern_secsignid_create_secsignid.html"));
    sb.append(getPatternText("pattern/pattern_secsignid_list_dialogs.html"));


    sb.append(getPatternText("pattern/pattern_secsignid_list.html"));
    Map<String,String> listDataMap = toTagMap(null);

    Object overallResultCount = resultMap.get("overallResultCount");
    if (overallResultCount == null) {
      // When no count is available, the list shows 0.
      listDataMap.put("%meta%", "0");
    } else {
      listDataMap.put("%meta%", String.valueOf(overallResultCount));
    }
    putDelegationSettings(listDataMap, userConfig);

    // These tags are written only at the very end, after every row and the end pattern are in sb.
    // That way a tag placed anywhere in the list, including inside row patterns, still gets its
    // value.
    Map<String, String> paramMap = toTagMap(null);
    paramMap.put("%listpattern%", getSimpleClassName().toLowerCase());
    paramMap.put("%statusvalue%", "0");
    paramMap.put("%datefrom%", "");
    paramMap.put("%dateuntil%", "");
    paramMap.put("%name-pattern%", "");
    if (hasParameter("status")) {
      paramMap.put("%statusvalue%", escapeHtml(getParameter(new String[]{"status"})));
    }
    if (hasParameter("datefrom")) {
      paramMap.put("%datefrom%", escapeHtml(getParameter(new String[]{"datefrom"})));
    }
    if (hasParameter("dateuntil")) {
      paramMap.put("%dateuntil%", escapeHtml(getParameter(new String[]{"dateuntil"})));
    }
    if (hasParameter("name")) {
      // The name filter is not HTML-escaped like the other parameters. Instead the characters < >
      // / ' and " are removed, so "a<b>" becomes "ab".
      paramMap.put("%name-pattern%", getParameter(new String[]{"name"}).replaceAll("[<>/'\"]", ""));
    }
    putResultStatus(paramMap, resultMap);

    // A missing flag key is rendered as the text "null", not as false.
    paramMap.put("%block-secsignid-value%", String.valueOf(resultMap.get("blockSecSignID")));
    paramMap.put("%unblock-secsignid-value%", String.valueOf(resultMap.get("unblockSecSignID")));

    sb.append(getPatternText("pattern/pattern_listview_start.html"));

    StringBuilder listHeadRow = getPatternText("pattern/pattern_secsignid_listhead.html");
    sb.append(listHeadRow);

    if (resultMap.isEmpty()) {
      sb.append(getPatternText("pattern/pattern_listview_empty.html"));
      // listDataMap is applied before any row is appended, so its values reach only the head and
      // empty patterns. Rows get their own itemDataMap.
      PatternUtil.fillTags(sb, listDataMap);
    } else {  // List of data exists.
      PatternUtil.fillTags(sb, listDataMap);
      List<String> idStringList = new ArrayList<String>(resultMap.keySet());
      StringBuilder listItem = getPatternText("pattern/pattern_secsignid_listitem.html");
      String name;
      Map<String, Object> dataMap;
      Map<String, String> itemDataMap;
      for (String id: idStringList) {
        Object idMap = resultMap.get(id);
        // resultMap also carries scalar entries such as overallResultCount and the block and
        // unblock flags. Only HashMap values are treated as rows, so those entries and any other
        // Map type are skipped here.
        if (idMap instanceof HashMap<?, ?>) {
          dataMap = (HashMap<String, Object>)idMap;
          name = (String)dataMap.get("name");
          itemDataMap = toTagMap((Map<String, ?>)dataMap.get("idprofile"));
          itemDataMap.put("%details_url%", getBasePath() + '/' + PatternUtil.encodePath(name));
          itemDataMap.put("%itemresturl%", getBasePath() + '/' + PatternUtil.encodePath(name));
          Map<String, ?> statusMapner = (Map<String, ?>)dataMap.get("status");
          addTags(itemDataMap, statusMapner);
          // Each row must carry a "status" map, because its shadow entry is read without a null
          // check. The row counts as shadowed when either the status map or the row itself has a
          // "shadow" entry.
          itemDataMap.put("%shadowuserstatus%", Boolean.toString( statusMapner.get("shadow") != null || dataMap.get("shadow") != null));

          StringBuilder oneListItem = new StringBuilder(listItem);
          PatternUtil.fillTags(oneListItem, itemDataMap);
          // replace the SecSignID in the whole list item
          Map<String, String> secSignIDMap = Collections.singletonMap("%secsignid%", name);
          // %secsignid% is filled only after fillTags has run on the item, so the name reaches
          // every place in the item, including the block parts.
          PatternUtil.fillBlockTags(oneListItem, secSignIDMap, null, null, true, false);
          sb.append(oneListItem);
        }
      }
    }
    sb.append(getPatternText("pattern/pattern_listview_end.html"));

    // finally replace the tags we delegated for a late replacement
    PatternUtil.replaceTags(sb, paramMap, false);

    return sb;
  }


  @Override
  protected StringBuilder renderDetailsView() {
    StringBuilder sb = getPatternText("pattern/pattern_secsignid_details_functions.html")
        .append(getPatternText("pattern/pattern_secsignid_details.html"));
    Map<String, String> staticSettings = new HashMap<>();
    putDelegationSettings(staticSettings, userConfig);

    //Validate resultMap.
    ArrayList<String> ids = new ArrayList<>(resultMap.keySet());
    if(ids.isEmpty()) {
      return sb;
    }
    List<Object> values = new ArrayList<>(resultMap.values());
    Object valueObj = values.get(0);
    if(!(valueObj instanceof Map)) {
      return sb;
    }

    //Parse collected data.
    String id = ids.get(0);
    Map<String, Object> item = (Map)valueObj;
    Map<String, Object> secsignidPart = (Map<String, Object>) item.get("secsignid");
    Map<String, ?>  shadowSecsignid = (Map<String, Object>) (secsignidPart == null ? null : secsignidPart.get("shadow"));
    Map<String, ?> statusPart = (Map<String, Object>) item.get("status");
    Map<String, Object> profilePart = (Map<String, Object>) item.get("idprofile");
    Map<String, ?>  shadowProfile = (Map<String, Object>) (profilePart == null ? null : profilePart.get("shadow"));
    Map<String, ?>  extData = (Map<String, ?>)item.get("extdata");
    Map<String, ?> extpersongui =(Map<String, ?>)item.get("extguidmap");
    // All three shadow flags are false when their shadow map is absent.
    boolean resetPasswordEnabled = shadowSecsignid != null && Boolean.TRUE.equals(shadowSecsignid.get("resetpassword"));
    boolean testAccount = shadowSecsignid != null && Boolean.TRUE.equals(shadowSecsignid.get("istestaccount"));
    boolean shadowBBSexport = shadowProfile != null && ActionType.BBS_EXPORT.equals(shadowProfile.get("shadowactiontype"));

    //Render statusMap
    Map<String, String> varmap = toTagMap(statusPart);
    boolean shadowuserstatus = statusPart != null && statusPart.get("shadow") != null;
    varmap.put("%shadowuserstatus%", Boolean.toString(shadowuserstatus));

    if (shadowuserstatus){
      // The cast is guarded by shadowuserstatus, which is only true when statusPart is non-null
      // and has a "shadow" entry. That entry must itself be a Map.
      varmap.put("%shadowuserstatustypeid%", String.valueOf(((Map)statusPart.get("shadow")).get("statustypeid")));
    } else {
      varmap.put("%shadowuserstatustypeid%", "");
    }
    varmap.put("%shadowsecsignid%", Boolean.toString(testAccount));

    //Render names and emails in profilePart.
    addTags(varmap, profilePart);
    // Delegation settings are added after the profile tags, so they win over profile tags with the
    // same name.
    varmap.putAll(staticSettings);

    // load the id profile configuration once
    if (idProfileConf == null) {
      // The configuration is cached in this field. Later calls on the same instance reuse it and
      // do not look up the session org again.
      idProfileConf = currentSession().findIdProfileConf(getSessionOrgId());
    }

    //check what to show and what not in secsignid's details page
    //Render IdProfile's data.
    StringBuilder idProfileData = null;
    if(!idProfileConf.getShowProfileData()) {
      idProfileData = new StringBuilder();
    } else if (profilePart == null) {
      idProfileData = new StringBuilder();
    } else {
      Map<String, String> profilePartMap = toTagMap(profilePart);
      Boolean isEmailVerified = (Boolean) profilePart.get("emailverified");
      profilePartMap.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(isEmailVerified)));
      profilePartMap.put("%shadowprofile%", Boolean.toString(profilePart.get("shadow") != null));

      // visibility pattern
      Map<String, String> visibilityMap = new HashMap<>();
      visibilityMap.put("%visibilitypattern%", getPatternText("pattern/pattern_visibility_select.html").toString());
      profilePartMap.putAll(extractTags(extData, new String[]{"extpersonid", "extcustomerid"}));
      idProfileData = getPatternText("pattern/pattern_details_idprofile_dialog.html");
      idProfileData.append(getPatternText("pattern/pattern_details_idprofile_item.html"));
      PatternUtil.fillBlockTags(idProfileData, profilePartMap, null, null, true, false);
      // The visibility pattern is inserted after the profile tags are filled, so tags inside that
      // pattern are not filled from profilePartMap.
      PatternUtil.replaceTags(idProfileData, visibilityMap, false);
    }

    //Render Person's data.
    StringBuilder personData = null;
    if(!idProfileConf.getShowPersonData()) {
      personData = new StringBuilder();
    } else {
      Map<String, Object> personPart = (Map<String, Object>)item.get("person");
      if (personPart == null) {
        personData = new StringBuilder();
      } else {
        personData = renderPersonData(personPart, true, ContactType.PERSON);
      }
    }

    //Render Devices.
    StringBuilder devicesData =  null;
    if(!idProfileConf.getShowDevices()) {
      devicesData = new StringBuilder();
    } else {
      Map<String, Object> devicesPart = (Map<String, Object>)item.get("devices");
      if (devicesPart == null) {
        devicesData = new StringBuilder();
      } else {
        devicesData = buildDevicesList(devicesPart);
        Map<String, String> devicesMap = new HashMap();
        devicesMap.put("%block-mob-device-value%",String.valueOf(blockMobDevice));
        devicesMap.put("%unblock-mob-device-value%",String.valueOf(canUnblockDevices));
        PatternUtil.fillTags(devicesData, devicesMap);
      }
    }

    //Render UserContingent.
    StringBuilder usercontingent = null;
    if(!userConfig.getEnableUserContngnt()) {
      usercontingent = new StringBuilder();
    } else {
      Map<String, Object> usercontingentPart = (Map<String, Object>) item.get("usercontingent");
      if (usercontingentPart == null) {
        usercontingent = new StringBuilder();
      } else {
        usercontingent = buildUserContingentItem(usercontingentPart);
      }
    }

    //Render paymentinf
    Map<String, Object> paymentinfPart = (Map<String, Object>) item.get("paymentinf");
    StringBuilder paymentinf = null;

    // Payment info has no flag of its own in idProfileConf. It is shown only when user contingents
    // are enabled and payment data is present.
    if(userConfig.getEnableUserContngnt() && paymentinfPart!=null) {

      paymentinf = getPatternText("pattern/pattern_details_paymentuserinfo.html");
      Map<String, String> map = new HashMap<>();
      map.put("%stripecustomerid%", (String) paymentinfPart.get("stripecustomerid"));
      Long peyRef = (Long) paymentinfPart.get("cntngntusertypeid");
      boolean isChecked = false;
      String reason = "";
      if(peyRef == null) {
        isChecked = true;
      }
      // The empty option is preselected when no type id is stored.
      reason += "<option value=\"\" "+(isChecked ? "selected" : "")+"></option>";

      Map<Long,String> reasonmap =  (Map<Long,String>) paymentinfPart.get("usertypeidtotitlemap");

      // usertypeidtotitlemap must be present. An option is marked selected when its key equals
      // peyRef, and both are compared as Long. For example, peyRef 2 with the map {1:"A", 2:"B"}
      // gives an empty option, option 1, and option 2 selected. Options follow the map's iteration
      // order.
      for(Long it : reasonmap.keySet()) {
        reason += "<option value=\"" + it + "\" " + (it.equals(peyRef) ? "selected" : "") + ">" + reasonmap.get(it) + "</option>";
      }
      map.put("%cntngntusertypeid%", reason);

      PatternUtil.replaceTags(paymentinf, map, false);
    } else {
      paymentinf = new StringBuilder();
    }


    //Render Statistics's data.
    StringBuilder statistics = null;
    if(!idProfileConf.getShowHistory()) {
      statistics = new StringBuilder();
    } else {
      Map<String, Object> statisticsPart = (Map<String, Object>) item.get("statistics");
      if (statisticsPart == null) {
        statistics = new StringBuilder();
      } else {
        statistics = getPatternText("pattern/pattern_details_statistics_history.html");
        statistics.append(getPatternText("pattern/pattern_details_statistics_item.html"));
        PatternUtil.fillBlockTags(statistics, toTagMap(secsignidPart), null, null, true, false);
        Map<String, String> statisticsMap = toTagMap(statisticsPart);
        addTags(statisticsMap, statusPart);
        PatternUtil.fillTags(statistics, statisticsMap);
      }
    }

    //Render Restoration's data.
    StringBuilder restoration = null;
    if(!idProfileConf.getShowRestoration()) {
      restoration = new StringBuilder();
    } else {
      Map<String, Object> restorationPart = (Map<String, Object>) item.get("restoration");
      if (restorationPart == null) {
        restoration = new StringBuilder();
      } else {
        restoration = getPatternText("pattern/pattern_details_restoration_item.html");
        Map<String, String> restorationMap = toTagMap(restorationPart);
        addTags(restorationMap, secsignidPart);
        addTags(restorationMap, profilePart);
        PatternUtil.fillBlockTags(restoration, restorationMap, null, null, true, false);
        // replace "&amp;" with "%26"
        String replacedText = restoration.toString().replace("&amp;", "%26");
        // clear all and append once again
        restoration.setLength(0);
        restoration.append(replacedText);
      }
    }

    //Render Password's data.
    boolean isDelRoleExists = AccessChecker.getDelegationRole()!=null || AccessChecker.hasDelegationRole();
    StringBuilder password = null;
    // && binds tighter than ||. The password block is therefore hidden when the config hides it,
    // when the "password" access is missing, or when a delegation role exists and adminPwdChange
    // is false.
    if(!idProfileConf.getShowPassword() || !hasAccess("password") || isDelRoleExists && !adminPwdChange) {
      password = new StringBuilder();
    } else {
      password = getPatternText("pattern/pattern_details_password_item.html");
      Map<String, String> passwordMap = new HashMap<>();
      passwordMap.put("%shadowpassword%", Boolean.toString(resetPasswordEnabled));
      passwordMap.put("%shadowbbsexport%",Boolean.toString(shadowBBSexport));
      Map<String, Object> infmap = (Map<String, Object>)item.get("bbs");
      addTags(passwordMap, infmap);
      Map<String, String> id1 = (Map<String, String>)item.get("password");
      addTags(passwordMap, id1);
      if (secsignidPart != null) {
        Long ownUserIdId = (Long) secsignidPart.get("useridid");
        Long userIdId = AccessChecker.getCurrentUser().getUserIdId();
        Map<String, Object> adminPwdChangeMap = new HashMap<>();
        // The notice is shown only when admin password change is on and the account being viewed
        // is not the current user's own. The current user must have a user id.
        boolean adminPwdWarn = adminPwdChange && !userIdId.equals(ownUserIdId);
        adminPwdChangeMap.put("admin-notice-for-pwdchange", adminPwdWarn);
        addTags(passwordMap, adminPwdChangeMap);
      }

      Map<String, String> secsignMap = toTagMap(secsignidPart);
      addTags(secsignMap, profilePart);
      PatternUtil.fillBlockTags(password, secsignMap, null, null, true, false);
      PatternUtil.fillTags(password, passwordMap);
    }

    //Render TOTP's data.
    StringBuilder totpInfo = null;
    if(!idProfileConf.getShowTOTPInDetails()) {
      totpInfo = new StringBuilder();
    } else {
      Map<String, Object> totpPart = (Map<String, Object>) item.get("totp");
      if(totpPart == null) {
        totpInfo = new StringBuilder();
      } else {
        totpInfo = getPatternText("pattern/pattern_details_totp_item.html");
        Map<String, String> totpPartMap = toTagMap(totpPart);
        PatternUtil.fillTags(totpInfo, totpPartMap);
        // The block pass runs on the totp tags extended with the secsignid tags, so block tags can
        // use both.
        Map<String, String> totpIDMap = addTags(totpPartMap,secsignidPart);
        PatternUtil.fillBlockTags(totpInfo,totpIDMap, null, null, true, false);
      }
    }

    //Render Fido's data
    StringBuilder fidoInfo = null;
    if(!idProfileConf.getShowFidoInDetails()) {
      fidoInfo = new StringBuilder();
    } else if(!hasAccess("fido")){
      fidoInfo = new StringBuilder();
    } else{
      fidoInfo = getPatternText("pattern/pattern_details_fido_item.html");
      // Fido, smartcard and timestamp quota use the resultMap key as %secsignid%, not a value from
      // secsignidPart.
      Map<String, String> fidoPartMap = Collections.singletonMap("%secsignid%", id);
      PatternUtil.fillBlockTags(fidoInfo, fidoPartMap, null, null, true, false);
    }
    //Render Smartcard's data
    StringBuilder smartcardPairedInfo = null;
    if(!idProfileConf.getShowSmartcard()){
      smartcardPairedInfo = new StringBuilder();
    } else if(!hasAccess("smartcard")) {
      smartcardPairedInfo = new StringBuilder();
    } else {
      smartcardPairedInfo = getPatternText("pattern/pattern_details_smartcard_item.html");
      Map<String,String> smartcardMap = Collections.singletonMap("%secsignid%", id);
      PatternUtil.fillBlockTags(smartcardPairedInfo, smartcardMap, null, null, true, false);
    }

    //Render Signature Annotation Images
    StringBuilder sigAnnotImagesInfo = null;
    if(!idProfileConf.getShowSigImages()) {
      sigAnnotImagesInfo = new StringBuilder();
    } else if( !hasAccess("sigimages")) {
      sigAnnotImagesInfo = new StringBuilder();
    } else{
      sigAnnotImagesInfo = getPatternText("pattern/pattern_details_sig_annot_images_item.html");
    }
    //Render TimestampQuota
    StringBuilder timestampQuotaInfo = null;
    if(!idProfileConf.getShowTSPQuota()) {
      timestampQuotaInfo = new StringBuilder();
    } else if (!hasAccess("timestampquota")){
      timestampQuotaInfo = new StringBuilder();
    } else {
      timestampQuotaInfo = getPatternText("pattern/pattern_details_timestampquota_item.html");
      Map<String, String> timestampMap = Collections.singletonMap("%secsignid%", id);
      PatternUtil.fillBlockTags(timestampQuotaInfo, timestampMap, null, null, true, false);
    }

    //Render of External Person
    StringBuilder externalPersonInfo = null;
    if(!idProfileConf.getShowExtPersonData()) {
      externalPersonInfo = new StringBuilder();
    } else if(extData == null){
      externalPersonInfo = new StringBuilder();
    } else {
      externalPersonInfo = getPatternText("pattern/pattern_details_externguid_item.html");
      // Which external tags are filled depends only on the keys of extPersonTypes.
      Map<String, String> extTypeMap = extractTags(extData, extPersonTypes.keySet().toArray(new String[0]));
      PatternUtil.fillTags(externalPersonInfo, extTypeMap);
      Map<String, String> extGuidsMap = extractTags(extpersongui, new String[]{"extguids"});
      PatternUtil.replaceTags(externalPersonInfo, extGuidsMap, false);
    }

    //Render External Data
    StringBuilder extDataInfo = null;

    if(!idProfileConf.getShowExtendedData()) {
      extDataInfo = new StringBuilder();
    } else if(extData == null){
      extDataInfo = new StringBuilder();
    } else {
      extDataInfo = buildExtDataList((Map<String, Object>)extData.get("extpersondata"));
    }

    //Render remote signature accounts
    StringBuilder remsigaccountsInfo = null;
    if(!idProfileConf.getShowRemSigAccnts()) {
      remsigaccountsInfo = new StringBuilder();
    } else {
      Map <String, Object> remsigaccountsPart = (Map<String, Object>)item.get("remsigaccounts");
      if (remsigaccountsPart == null) {
        remsigaccountsInfo = new StringBuilder();
      } else {
        remsigaccountsInfo = buildRemsigaccountsList(remsigaccountsPart);
        // replace the SecSignID data in the whole block
        Map<String, String> remsigaccountMap = toTagMap(secsignidPart);
        PatternUtil.fillBlockTags(remsigaccountsInfo, remsigaccountMap, null, null, true, false);
      }
    }

    //Render UserGroups
    StringBuilder usergroups = null;
    if(!idProfileConf.getShowUserGroups()) {
      usergroups = new StringBuilder();
    } else {
      Map<String, Object> userGroupsPart = (Map<String, Object>) item.get("groups");
      if (userGroupsPart == null) {
        usergroups = new StringBuilder();
      } else {
        usergroups = DataTableRenderer.renderUserGroups(this, userGroupsPart);
      }
    }

    //Render Status Menu
    StringBuilder userstatusbar = null;
    if (!idProfileConf.getShowUserStatusBar()) {
      userstatusbar = new StringBuilder();
    } else {
      userstatusbar = getPatternText("pattern/pattern_details_userstatusbar_item.html");
    }

    //Render UserStatus
    StringBuilder userstatusInfo = null;
    if(!idProfileConf.getShowUserStatus()) {
      userstatusInfo = new StringBuilder();
    } else if (statusPart == null){
      userstatusInfo = new StringBuilder();
    } else {
      userstatusInfo = renderStatusItem(statusPart);
      PatternUtil.fillBlockTags(userstatusInfo, toTagMap(secsignidPart), null, null, true, false);
    }

    //Render Certificates
    StringBuilder certificates = null;
    if(!idProfileConf.getShowCertificates()) {
      certificates = new StringBuilder();
    } else {
      Map<String, Object> softKeyCertPart = (Map<String, Object>) item.get("softkeycertificates");
      Map<String, Object> smartCardCertPart = (Map<String, Object>) item.get("smartcardcertificates");
      // Certificates are rendered even when both certificate parts are null. The renderer receives
      // the nulls.
      certificates = DataTableRenderer.renderCertificates(this, softKeyCertPart, smartCardCertPart);
    }

    //Render DLT Grace Period
    StringBuilder dltgraceperiod = null;
    if(!idProfileConf.getShowDltGracePerio()) {
      dltgraceperiod = new StringBuilder();
    } else {
      Map<String, Object> dltgraceperiodPart = (Map<String, Object>) item.get("dltgraceperiod");
      if(dltgraceperiodPart == null) {
        dltgraceperiod = new StringBuilder();
      } else {
        dltgraceperiod = getPatternText("pattern/pattern_details_dltgraceperiod_item.html");
        Map<String, String> dltgraceperiodMap = toTagMap(dltgraceperiodPart);
        dltgraceperiodMap.put("%shadowdltgraceperiod%", Boolean.toString(dltgraceperiodPart.get("shadow") != null));
        PatternUtil.fillTags(dltgraceperiod, dltgraceperiodMap);
        PatternUtil.fillBlockTags(dltgraceperiod, toTagMap(secsignidPart), null, null, true, false);
      }
    }

    // Every section variable is non-null by here, because a hidden or missing section becomes an
    // empty builder. The log below therefore fires only for index names that have no key in this
    // map.
    Map<String, StringBuilder> templateMap = new HashMap<>();
    templateMap.put("profiledata", idProfileData);
    templateMap.put("persondata", personData);
    templateMap.put("devices", devicesData);
    templateMap.put("usercontingent", usercontingent);
    templateMap.put("paymentinf", paymentinf);
    templateMap.put("restoration", restoration);
    templateMap.put("password", password);
    templateMap.put("totpindetails", totpInfo);
    templateMap.put("fidoindetails", fidoInfo);
    templateMap.put("smartcard",smartcardPairedInfo);
    templateMap.put("tspquota",timestampQuotaInfo);
    templateMap.put("extpersondata", externalPersonInfo);
    templateMap.put("extendeddata", extDataInfo);
    templateMap.put("remsigaccnts", remsigaccountsInfo);
    templateMap.put("history", statistics);
    templateMap.put("userstatus", userstatusInfo);
    templateMap.put("userstatusbar", userstatusbar);
    templateMap.put("usergroups", usergroups);
    templateMap.put("certificates", certificates);
    templateMap.put("sigimages", sigAnnotImagesInfo);
    templateMap.put("dltgraceperio", dltgraceperiod);


    // render pattern blocks sorted by their index
    idProfileConf.getIndexMap()
            .entrySet()
            .stream()
            .sorted(Map.Entry.comparingByValue())
            .map(Map.Entry::getKey)
            .forEach(it -> {
              if (templateMap.get(it) != null) {
                sb.append(templateMap.get(it));
              } else {
                Logger.logVerbose("Did not find a rendered item for '" + it +"'.");
              }
            });

    // Status and profile tags are filled after all sections are appended, so they reach every
    // section.
    PatternUtil.fillBlockTags(sb, varmap, null, null, true, false);

    AppContext appContext = AppContext.getInstance();
    //Show all specified parameters.
    Map<String, String> serverMap = toTagMap(null);
    ServerOptions sysconf = appContext.getServerOptions();
    if (sysconf.getPmpExportUrl() != null) {
      serverMap.put("%pmpurl%", sysconf.getPmpExportUrl());
    } else {
      // This fallback URL is used when no export URL is configured.
      serverMap.put("%pmpurl%", "http://pmp.example/");
    }
    serverMap.put("%extcassystem%", appContext.getServerOptions().getCasImportUrl());

    // A user counts as internal when the external data holds an employee number.
    boolean internuser = extData != null && (extData.get("extemployeeno") != null);
    serverMap.put("%internuser%", Boolean.toString(internuser));

    // Server tags are replaced last, so they also reach text that earlier fills inserted.
    PatternUtil.replaceTags(sb, serverMap, false);

    return sb;
  }

  /**
   * Returns null for null input. Otherwise it escapes the five characters & < > " and ', so "a<b"
   * becomes "a&lt;b". Other characters are copied unchanged.
   */
  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Wraps the rendered "extdata" rows between the list start and end patterns.
   */
  private final StringBuilder buildExtDataList(Map<String, Object> extDataInfoData) {
    StringBuilder extDataInfo;//Render ExtData
    extDataInfo = getPatternText("pattern/pattern_details_extdata_list.html");
    StringBuilder extPersonDataList = renderList(extDataInfoData, "extdata", false);
    extDataInfo.append(extPersonDataList);
    extDataInfo.append(getPatternText("pattern/pattern_details_extdata_list_end.html"));
    return extDataInfo;
  }

  /**
   * Wraps the rendered remote signature account rows between their start and end patterns.
   */
  private final StringBuilder buildRemsigaccountsList(Map<String, Object> remsigaccountsPart) {
    StringBuilder remsigaccountsData = getPatternText("pattern/pattern_details_remsigaccounts_list.html");
    StringBuilder remSigAccountsList = renderList(remsigaccountsPart, "remsigaccounts_profile", false);
    remsigaccountsData.append(remSigAccountsList);
    remsigaccountsData.append(getPatternText("pattern/pattern_details_remsigaccounts_list_end.html"));
    return remsigaccountsData;
  }

  /**
   * Wraps the rendered device rows between their start and end patterns.
   */
  private final StringBuilder buildDevicesList(Map<String, Object> devicesPart) {
    StringBuilder userDevicesData = getPatternText("pattern/pattern_details_devices_list.html");
    StringBuilder userDevicesList = renderList(devicesPart, "devices", false);
    userDevicesData.append(userDevicesList);
    userDevicesData.append(getPatternText("pattern/pattern_details_devices_list_end.html"));
    return userDevicesData;
  }

  /**
   * Builds the admin part and the user part of the contingent block independently. Either part is
   * left empty when its data is absent.
   */
  private final StringBuilder buildUserContingentItem(Map<String, Object> usercontingentPart) {
    StringBuilder usercontingentData = getPatternText("pattern/pattern_details_usercontingent_item.html");
    Map<String, String> usercontingentDataMap = new HashMap<>();
    if(usercontingentPart.containsKey("owncontingent")) {
      StringBuilder userContingentOfAdmin = getPatternText("pattern/pattern_details_usercontingent_admin.html");
      Map<String,Object> owncontingent = (Map<String, Object>) usercontingentPart.get("owncontingent");
      StringBuilder contingentPackages = buildContingentPackages((List<Map<String, Object>>) owncontingent.get("packages"));
      Map<String,String> owncontingentMap = new HashMap<>();
      // Only the own contingent path gets the "/rest/v2/UserContingent" prefix. The other paths
      // are used as given.
      owncontingentMap.put("%usercontingentpath%", "/rest/v2/UserContingent" + owncontingent.get("path"));
      owncontingentMap.put("%usercontingentmanager%", (String) owncontingent.get("usercontingentmanager"));
      owncontingentMap.put("%user-contingent-packages%", contingentPackages.toString());
      PatternUtil.replaceTags(userContingentOfAdmin, owncontingentMap, false);
      usercontingentDataMap.put("%adminofcontingent%", userContingentOfAdmin.toString());
    } else {
      usercontingentDataMap.put("%adminofcontingent%", "");
    }
    if(usercontingentPart.containsKey("othercontingent")) {
      StringBuilder userContingentOfUser = getPatternText("pattern/pattern_details_usercontingent_invited.html");
      Map<String,Object> othercontingent = (Map<String, Object>) usercontingentPart.get("othercontingent");
      StringBuilder contingentPackages = buildContingentPackages((List<Map<String, Object>>) othercontingent.get("packages"));
      Map<String,String> othercontingentMap = new HashMap<>();
      othercontingentMap.put("%usercontingentpath%", (String) othercontingent.get("path"));
      othercontingentMap.put("%usercontingentmanager%", (String) othercontingent.get("usercontingentmanager"));
      othercontingentMap.put("%user-contingent-packages%", contingentPackages.toString());
      PatternUtil.replaceTags(userContingentOfUser, othercontingentMap, false);
      usercontingentDataMap.put("%userofcontingent%", userContingentOfUser.toString());
    } else if (usercontingentPart.containsKey("invitationpending")) {
      StringBuilder userContingentsPendingInvitation = getPatternText("pattern/pattern_details_usercontingent_notconfirmed_item.html");
      Map<String,Object> invitationpending = (Map<String, Object>) usercontingentPart.get("invitationpending");
      Map<String,String> pendingContingentMap = new HashMap<>();
      pendingContingentMap.put("%usercontingentpath%", (String) invitationpending.get("path"));
      // The manager name is inserted into the translated message through String.format, so that
      // text must hold a matching format specifier.
      String contingentManagerMessage = String.format(getTranslatedText("71000431"), (String) invitationpending.get("usercontingentmanager"));
      pendingContingentMap.put("%usercontingentmanager%", contingentManagerMessage);
      PatternUtil.replaceTags(userContingentsPendingInvitation, pendingContingentMap, true);
      usercontingentDataMap.put("%userofcontingent%", userContingentsPendingInvitation.toString());
    } else if (usercontingentPart.containsKey("nocontingentassigned")){
      StringBuilder userContingentsNotAssigned = getPatternText("pattern/pattern_details_usercontingent_notassigned_item.html");
      Map<String,Object> nocontingentassigned = (Map<String,Object>) usercontingentPart.get("nocontingentassigned");
      Map<String,String> notAssignedContingentMap = new HashMap<>();
      notAssignedContingentMap.put("%usercontingentpath%", (String) nocontingentassigned.get("path"));
      String contingentManagerMessage = String.format(getTranslatedText("71000432"), (String)nocontingentassigned.get("usercontingentmanager"));
      notAssignedContingentMap.put("%usercontingentmanager%", contingentManagerMessage);
      notAssignedContingentMap.put("%visibility%", (String) nocontingentassigned.get("visibility"));
      PatternUtil.replaceTags(userContingentsNotAssigned, notAssignedContingentMap, true);
      usercontingentDataMap.put("%userofcontingent%", userContingentsNotAssigned.toString());
    } else {
      usercontingentDataMap.put("%userofcontingent%", "");
    }
    PatternUtil.replaceTags(usercontingentData, usercontingentDataMap, false);
    return usercontingentData;
  }


  @NotNull
  private final StringBuilder buildContingentPackages(@NotNull List<Map<String, Object>> contingentPackagesList) {
    StringBuilder packagesList = new StringBuilder();
    for(Map<String, Object> contingentPackage: contingentPackagesList) {
      StringBuilder packages = getPatternText("pattern/pattern_user_contingent_package_details.html");
      Map<String, String> contingentPackageMap = new HashMap<>();
      contingentPackageMap.put("%simpleSig%", (String) contingentPackage.get("simpleSig"));
      contingentPackageMap.put("%advancedSig%", (String) contingentPackage.get("advancedSig"));
      contingentPackageMap.put("%advancedSeal%", (String) contingentPackage.get("advancedSeal"));
      contingentPackageMap.put("%qualifiedSealId%", (String) contingentPackage.get("qualifiedSealId"));
      contingentPackageMap.put("%qualifiedSig%", (String) contingentPackage.get("qualifiedSig"));
      contingentPackageMap.put("%qualifiedSeal%", (String) contingentPackage.get("qualifiedSeal"));
      contingentPackageMap.put("%simpleRmtSig%", (String) contingentPackage.get("simpleRmtSig"));
      contingentPackageMap.put("%advancedRmtSig%", (String) contingentPackage.get("advancedRmtSig"));
      contingentPackageMap.put("%qualifiedRmtSig%", (String) contingentPackage.get("qualifiedRmtSig"));
      contingentPackageMap.put("%qualifiedRmtSeal%", (String) contingentPackage.get("qualifiedRmtSeal"));
      contingentPackageMap.put("%identification%", (String) contingentPackage.get("identification"));
      contingentPackageMap.put("%sms%", (String) contingentPackage.get("sms"));
      contingentPackageMap.put("%name%", (String) contingentPackage.get("name"));
      contingentPackageMap.put("%notValidAfter%", (String) contingentPackage.get("notValidAfter"));
      contingentPackageMap.put("%notValidBefore%", (String) contingentPackage.get("notValidBefore"));
      contingentPackageMap.put("%type%", (String) contingentPackage.get("type"));
      contingentPackageMap.put("%deactivated%", (String) contingentPackage.get("deactivated"));
      PatternUtil.replaceTags(packages, contingentPackageMap, true);
      packagesList.append(packages);
    }
    return packagesList;
  }


}
