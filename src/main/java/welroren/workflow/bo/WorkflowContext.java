/*
 * Holds a workflow context as an entity. It carries a note and an index, four allow flags, menu
 * settings and labels, an e-mail group, and a support block with contact details and a time
 * window. The short name and description come from the Entity base, read through
 * getEntityShortName and getDescription. validate requires a short name and checks each text field
 * against a length limit; it does not check the day and hour fields of the support window.
 */
package welroren.workflow.bo;

import seltato.Entity;
import seltato.LookupException;

import welroren.bo.BoErrorType;

public class WorkflowContext extends Entity {

   private static final long serialVersionUID = 2022_02_23_001L;

   private Long orgId;
   private String note;
   private Long wrkflContextIndex;
   private String createdBy;

   /**
    * Nullable flags, returned as stored. Nothing here turns null into false, unlike isShowInMenu,
    * which does so for addMenuItem.
    */
   private Boolean allowUser;
   private Boolean allowExternalUser;
   private Boolean allowUserGroups;
   private Boolean allowPlaceHolder;

   private Boolean addMenuItem;
   private String menuItemLabel;
   private String selectItemLabel;

   private Long eMailGroupId;

   private String supportMsg;
   private String supportPhoneNumber;
   private String supportEmailAddres;
   private String supportWebsite;
   private String supportManual;
   /**
    * Start and end of the support window. validate checks neither their range nor that the start
    * comes before the end.
    */
   private Long supportStartDay;
   private Long supportStartHour;
   private Long supportEndDay;
   private Long supportEndHour;

   /**
    * Several columns, such as shortName and description, have no field in this class; they are
    * read through inherited accessors such as getEntityShortName.
    */
   private static final String[] attributeNames = {
         "orgId",
         "shortName",
         "description",
         "note",
         "dateCreated",
         "createdBy",
         "dateChanged",
         "modifiedBy",
         "wrkflContextIndex",
         "allowedWrkflAction",
         "visibleWrkflAction",
         "allowUser",
         "allowExternalUser",
         "allowUserGroups",
         "allowPlaceHolder",
         "addMenuItem",
         "menuItemLabel",
         "selectItemLabel",
         "eMailGroupId",
         "supportMsg",
         "supportManual",
         "supportPhoneNumber",
         "supportEmailAddres",
         "supportWebsite",
         "supportStartDay",
         "supportStartHour",
         "supportEndDay",
         "supportEndHour"
   };

   @Override
   public String[] defAttributes() {
      return attributeNames;
   }

   /**
    * The checks run in the order below, and the first failure is thrown. For example, a context
    * with a 300-character description and a null short name reports only the description, with the
    * limit 255. Every length error carries its limit.
    */
   @Override
   public void validate() throws LookupException {

      // 1. description
      String s = getDescription();
      // The description may be null; only its length is limited.
      if (s != null && s.length() > 255) {
         throw new LookupException(this, "Description", BoErrorType.ai, 255);
      }

      // 2. shortName
      s = getEntityShortName();
      // The short name is the only required field; every other text may be null.
      if (s == null) {
         throw new LookupException(this, "ShortName", BoErrorType.ah);
      }
      if (s.length() > 255) {
         throw new LookupException(this, "ShortName", BoErrorType.ai, 255);
      }

      // 3.1 note
      s = getNote();
      // The note and supportMsg allow 4000 characters, the two labels, the phone number and the
      // e-mail address 255, and the website and manual 512.
      if (s != null && s.length() > 4000) {
         throw new LookupException(this, "Note", BoErrorType.ai, 4000);
      }

      // 3.2 menuItemLabel
      s = getMenuItemLabel();
      if (s != null && s.length() > 255) {
         throw new LookupException(this, "menuItemLabel", BoErrorType.ai, 255);
      }

      // 3.3 selectItemLabel
      s = getSelectItemLabel();
      if (s != null && s.length() > 255) {
         throw new LookupException(this, "selectItemLabel", BoErrorType.ai, 255);
      }

      // 4. supportMsg
      s = getSupportMsg();
      if (s != null && s.length() > 4000) {
         throw new LookupException(this, "supportMsg", BoErrorType.ai, 4000);
      }

      // 5. supportPhoneNumber
      s = getSupportPhoneNumber();
      if (s != null && s.length() > 255) {
         throw new LookupException(this, "supportPhoneNumber", BoErrorType.ai, 255);
      }

      // 6. supportEmailAddres
      s = getSupportEmailAddres();
      if (s != null && s.length() > 255) {
         throw new LookupException(this, "supportEmailAddres", BoErrorType.ai, 255);
      }

      // 7. supportWebsite
      s = getSupportWebsite();
      // The website and manual get a larger limit, 512, than the other single-line fields.
      if (s != null && s.length() > 512) {
         throw new LookupException(this, "supportWebsite", BoErrorType.ai, 512);
      }

      // 8. supportManual
      s = getSupportManual();
      if (s != null && s.length() > 512) {
         throw new LookupException(this, "supportManual", BoErrorType.ai, 512);
      }


   }

   public Long getOrgId() {
      return orgId;
   }

   public void setOrgId(Long orgId) {
      this.orgId = orgId;
   }

   public String getNote() {
      return note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public Long getWrkflContextIndex() {
      return wrkflContextIndex;
   }

   public void setWrkflContextIndex(Long wrkflContextIndex) {
      this.wrkflContextIndex = wrkflContextIndex;
   }

   public String getCreatedBy() {
      return createdBy;
   }

   public void setAllowUser(Boolean value) {
      allowUser = value;
   }

   public Boolean getAllowUser() {
      return allowUser;
   }

   public void setAllowExternalUser(Boolean value) { allowExternalUser = value; }

   public Boolean getAllowExternalUser() {
   	return allowExternalUser;
   }

   public void setAllowUserGroups(Boolean value) {
      allowUserGroups = value;
   }

   public Boolean getAllowUserGroups() {
      return allowUserGroups;
   }

   public void setAllowPlaceHolder(Boolean value) { allowPlaceHolder = value; }

   public Boolean getAllowPlaceHolder() {
   	return allowPlaceHolder;
   }

   public Boolean getAddMenuItem() {
      return addMenuItem;
   }

   public void setAddMenuItem(Boolean addMenuItem) {
      this.addMenuItem = addMenuItem;
   }

   public String getMenuItemLabel() {
      return menuItemLabel;
   }

   public void setMenuItemLabel(String menuItemLabel) {
      this.menuItemLabel = menuItemLabel;
   }

   /** Whether the context is shown as an item of the menu (its addMenuItem flag is set). */
   public boolean isShowInMenu() {
      // An unset flag reads as false here, while getAddMenuItem returns the raw null.
      return Boolean.TRUE.equals(addMenuItem);
   }

   /** The index of the context, by which its menu item selects it. */
   public Long getMenuIndex() {
      return wrkflContextIndex;
   }

   /** The label of the context's menu item. */
   public String getMenuLabel() {
      return menuItemLabel;
   }

   /** The short name of the context as its menu item shows it. */
   public String getMenuShortName() {
      // Goes through getShortName to the entity's short name, the one field that validate
      // requires.
      return getShortName();
   }

   public String getSelectItemLabel() {
      return selectItemLabel;
   }

   public void setSelectItemLabel(String selectItemLabel) {
      this.selectItemLabel = selectItemLabel;
   }

   public Long getEMailGroupId() {
      return eMailGroupId;
   }

   public void setEMailGroupId(Long eMailGroupId) {
      this.eMailGroupId = eMailGroupId;
   }

   public String getSupportMsg() {
      return supportMsg;
   }

   public void setSupportMsg(String supportMsg) {
      this.supportMsg = supportMsg;
   }

   public String getSupportPhoneNumber() {
      return supportPhoneNumber;
   }

   public void setSupportPhoneNumber(String supportPhoneNumber) {
      this.supportPhoneNumber = supportPhoneNumber;
   }

   public String getSupportEmailAddres() {
      return supportEmailAddres;
   }

   public void setSupportEmailAddres(String supportEmailAddres) {
      this.supportEmailAddres = supportEmailAddres;
   }

   public String getSupportWebsite() {
      return supportWebsite;
   }

   public void setSupportWebsite(String supportWebsite) {
      this.supportWebsite = supportWebsite;
   }

   public String getSupportManual() {
      return supportManual;
   }

   public void setSupportManual(String supportManual) {
      this.supportManual = supportManual;
   }

   public Long getSupportStartDay() {
      return supportStartDay;
   }

   public void setSupportStartDay(Long supportStartDay) {
      this.supportStartDay = supportStartDay;
   }

   public Long getSupportStartHour() {
      return supportStartHour;
   }

   public void setSupportStartHour(Long supportStartHour) {
      this.supportStartHour = supportStartHour;
   }

   public Long getSupportEndDay() {
      return supportEndDay;
   }

   public void setSupportEndDay(Long supportEndDay) {
      this.supportEndDay = supportEndDay;
   }

   public Long getSupportEndHour() {
      return supportEndHour;
   }

   public void setSupportEndHour(Long supportEndHour) {
      this.supportEndHour = supportEndHour;
   }

   /**
    * Returns shortname from entity record.
    *
    * @return the shortname
    */
   public String getShortName() {
      return getEntityShortName();
   }


}
