/*
 * Shows and saves the acting user's personal settings. A GET lists each setting by name with a
 * translated display name, and adds delegate options grouped by contact request group and the
 * organisation's absence settings. A POST turns form fields named like constants of the boolean,
 * numeric and date setting enums into typed entries and saves them in one call. A PUT is rejected.
 * The HTML page fills its template only with paging information.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.user.bo.UserConfig;

public class UserSettingsHandler extends RestRequestHandler {

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

  @Override
  protected void executeGet(AppContext appContext, Connection con) throws ErrorCodeException,
      SQLException, StatusException {
    UserSettingService userSettingService = SecPkiSessionRegistry.getInstance()
        .getUserSettingService();
    List<SettingItem> list = userSettingService.getAllSettings(getActingUserId());
    // LinkedHashMap keeps the order in which the service lists the settings.
    Map<String, Object> usersettings = new LinkedHashMap<>();
    for (SettingItem item : list) {
      Map<String, Object> setting = toSettingEntry(item);
      usersettings.put(item.getName(), setting);
    }
    this.resultMap = usersettings;
    // These three keys are put after the settings, so a setting with the same name would be
    // replaced.
    this.resultMap.put("delegateoptions", getDelegateOptions());
    UserConfig conf = SecPkiSessionRegistry.getInstance().getUserConfigService().getUserConfig(getOrgId());
    this.resultMap.put("alwabsencedate", conf.getAlwAbsenceDate());
    this.resultMap.put("alwabsencedelegate", conf.getAlwAbsenceDelegate());
  }

  private final Map<String, Object> toSettingEntry (SettingItem item) {
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("type", item.getType());
    data.put("name", item.getName());
    data.put("displayname",
        this.translateTemplate(new StringBuilder(item.getDisplayName())).toString());
    data.put("value", item.getValue());

    Object value = item.getValue();
    if (value instanceof Boolean) {
      // Only Boolean values get checkboxvalue, "checked" for true and an empty string for false;
      // other types carry just value.
      data.put("checkboxvalue", ((Boolean) value) ? "checked" : "");
    }

    return data;
  }

  private final Map<String, Object> getDelegateOptions () throws ErrorCodeException,
      StatusException {
    Map<String, Object> options = new HashMap();

    for (NamedListTO list : SecPkiSessionRegistry.getInstance().getUserSettingService()
        .getContactRequestGroups(getOrgId(), getActingUserId(), this.getLanguage())) {
      Map<String, Object> entries = new HashMap<String, Object>();
      for (KeyLabelTO entry : list.getItems()) {
        // IDs become string keys pointing at labels. Each group goes under its title, so a later
        // group with the same title replaces an earlier one.
        entries.put(String.valueOf(entry.getId()), entry.getLabel());
      }
      options.put(list.getTitle(), entries);
    }

    return options;
  }

  @Override
  protected void executePost(AppContext appContext, Connection con) throws SQLException,
      StatusException, ErrorCodeException {
    Map<String, Object> formData = getFormData();
    List<NameCodeValueTO> codevalues = new ArrayList<NameCodeValueTO>();
    // Each form key is matched exactly, case included, against the constant names of all three
    // enums. Unmatched keys are ignored, and a name found in several enums yields one entry per
    // match.
    for (String paramKey : formData.keySet()) {
      for (UserSettingService.BooleanUserSetting booleanSetting : UserSettingService.BooleanUserSetting.values()) {
        if (Objects.equals(booleanSetting.name(), paramKey)) {
          // Boolean settings keep the raw form value, while numeric ones are converted through
          // MapValues.getLong.
          Object formValue = formData.get(paramKey);
          NameCodeValueTO codeValue = new NameCodeValueTO();
          codeValue.setCode(paramKey);
          codeValue.setName("boolean");
          codeValue.setValue(formValue);
          codevalues.add(codeValue);
        }
      }

      for (UserSettingService.NumericUserSetting numericSetting : UserSettingService.NumericUserSetting.values()) {
        if (Objects.equals(numericSetting.name(), paramKey)) {
          Long formValue = MapValues.getLong(formData, paramKey);
          NameCodeValueTO codeValue = new NameCodeValueTO();
          codeValue.setCode(paramKey);
          codeValue.setName("numeric");
          codeValue.setValue(formValue);
          codevalues.add(codeValue);
        }
      }

      for (UserSettingService.DateUserSetting dateSetting : UserSettingService.DateUserSetting.values()) {
        if (Objects.equals(dateSetting.name(), paramKey)) {
          Date formValue = null;
          try {
            formValue = MapValues.getDate(formData, paramKey);
          } catch (ParseException e) {
            // A date that does not parse aborts the whole POST with an internal error, so no
            // setting is saved.
            throw createInternalError("Could not parse date " + getParameter(paramKey), e);
          }
          NameCodeValueTO codeValue = new NameCodeValueTO();
          codeValue.setCode(dateSetting.name());
          codeValue.setName("date");
          codeValue.setValue(formValue);
          codevalues.add(codeValue);
        }
      }
    }
    // All collected entries go to the service in one update for the organisation and the acting
    // user.
    SecPkiSessionRegistry.getInstance().getUserSettingService()
        .updateUserSettings(getOrgId(), codevalues, getActingUserId());
  }

  @Override
  protected void executePut(AppContext appContext, Connection con) throws ErrorCodeException {
    throw methodNotAllowedError();
  }

  @Override
  public StringBuilder getTemplateBuilder () {
    return buildSettingsPage();
  }

  private final StringBuilder buildSettingsPage () {
    StringBuilder htmlPage = this.loadTemplate("pattern/pattern_usersetting_config.html");
    HashMap<String, String> tplData = new HashMap<String, String>();
    // Only the paging information taken from resultMap fills the template placeholders.
    this.addPagingInfo(tplData, this.resultMap);
    StringUtils.replacePlaceholders(htmlPage, tplData);

    return htmlPage;
  }

}
