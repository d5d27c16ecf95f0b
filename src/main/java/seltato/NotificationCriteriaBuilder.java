/*
 * Collects the filter options for notification criteria and passes itself to AuthSettings, which
 * reads them through the getters. The flags default to false, and the permitted types default to
 * an immutable empty list until setTypes replaces it.
 */
package seltato;

import java.util.Collections;
import java.util.List;

public class NotificationCriteriaBuilder {
  private boolean includeDisabled;
  private List<Permission> types = Collections.emptyList();
  private boolean mailOnly;

  public NotificationCriteriaBuilder setIncludeDisabled(boolean includeDisabled) {
    this.includeDisabled = includeDisabled;
    return this;
  }

  public NotificationCriteriaBuilder setMailOnly(boolean mailOnly) {
    this.mailOnly = mailOnly;
    return this;
  }

  public NotificationCriteriaBuilder setTypes(List<Permission> types) {
    this.types = types;
    return this;
  }

  public AuthSettings build() {
    return new AuthSettings(this);
  }

  public boolean isIncludeDisabled() {
    return includeDisabled;
  }

  public List<Permission> getTypes() {
    return types;
  }

  public boolean isMailOnly() {
    return mailOnly;
  }
}
