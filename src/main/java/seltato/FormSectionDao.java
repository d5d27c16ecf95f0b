/*
 * Persists form sections, creating their translated title and help text first.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.forms.bo.FormSection;

public class FormSectionDao extends BusinessLogic<FormSection> {

  public FormSectionDao(AppContext context, SecAppServerThread session) {
    super(context, session);
  }

  @Override
  protected FormSection newBo() {
    return new FormSection();
  }

  /**
   * Both texts are created before the section is upserted because the section stores only their
   * ids. values must supply string maps under the keys title and helptext, read through
   * JsonParams.
   */
  public FormSection createSection(Map<String, Object> values, Connection conn) throws StatusException, SQLException, LookupException, BoException {
    final TextService textService = new TextService(this.context, this.session);
    final FormSection section = new FormSection();

    section.setTrlTitle(textService.createTextWithTranslations(JsonParams.getStringMap(values, "title"), conn).getId());
    section.setTrlHelptext(textService.createTextWithTranslations(JsonParams.getStringMap(values, "helptext"), conn).getId());

    upsertBo(section, conn);
    return section;
  }
}
