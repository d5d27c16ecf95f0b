/*
 * Describes one SAML application and turns it into a map of display values. The constructor
 * derives the button, variable and setup names from the display name, and toMap adds a logo key
 * chosen from that same display name.
 */
package seltato;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SamlAppDescriptor {

    protected int id;
    protected String path;
    protected String nameId;
    protected String displayName;
    protected String buttonName;
    protected String setupName;
    protected String varName;
    protected String name;
    protected int[] samlAttributes;

    public SamlAppDescriptor(int id, String displayName, String path, String nameId, int[] samlAttributes,String name) {
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.nameId = nameId;
        this.samlAttributes = samlAttributes;
        // The display name must not be null. For "My App-X", buttonName is "my-app-x", varName is
        // "myappx" and setupName is "my-app-x-setup".
        String displayNameLower = this.displayName.toLowerCase();
        this.buttonName = displayNameLower.replace(" ", "-");
        this.varName = displayNameLower.replace(" ", "").replace("-", "");
        this.setupName = displayNameLower.replace(" ", "-").concat("-setup");
        this.name=name;
    }

     /**
      * The checks run in order and the first match wins: "AWS on Azure" gives "amazon", because
      * aws is tested before azure. Any name that matches nothing gives "secsign".
      */
     protected static String resolveLogo(String name){
         String nameLower = name.toLowerCase();
         String logo;
         if(nameLower.contains("aws")||nameLower.contains("amazon")) logo= "amazon";
         else if(nameLower.contains("microsoft")||nameLower.contains("azure")||nameLower.contains("office")) logo="microsoft";
         else if(nameLower.contains("confluence")) logo="confluence";
         else if(nameLower.contains("jira")||nameLower.contains("atlassian")) logo="jira";
         else if(nameLower.contains("nextcloud")) logo="nextcloud";
         else if(nameLower.contains("github")) logo="github";
         else if(nameLower.contains("salesforce")) logo="salesforce";
         else logo="secsign";
         return logo;
     }

      /**
       * Converts this instance into a map
       * @return Returns a map build from the Application fields
       */
      public Map<String, Object> toMap(){
          Map<String, Object> map = new HashMap<>();
          map.put("id",getId());
          map.put("name",getName());
          map.put("path",getPath());
          map.put("nameID",getNameId());
          map.put("button-name",getButtonName());
          map.put("var-name",getVarName());
          map.put("setup-name",getSetupName());
          // The attribute IDs are stored as text, so {1, 2} becomes "[1, 2]" and a null array
          // becomes "null".
          map.put("SAML-resp-attr",Arrays.toString(getSamlAttributes()));
          // The logo comes from the display name, not from the name field.
          map.put("logo",resolveLogo(this.displayName));
          return map;
      }

    protected int getId() {
        return id;
    }

    protected String getSetupName() {
        return setupName;
    }

    protected String getName() {
        return name;
    }

    protected int[] getSamlAttributes() {
        return samlAttributes;
    }

    protected String getNameId() {
        return nameId;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    protected String getButtonName() {
        return buttonName;
    }

    protected String getVarName() {
        return varName;
    }
}
