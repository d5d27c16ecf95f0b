/*
 * Gives typed access to configuration settings on top of GeneralOptions. Each getter reads one
 * property key and falls back to a built-in default, converting the value to an int, a Color or a
 * boolean. Keys under seltato cover the secure router connection, smart card search, software key
 * and ID service settings. Keys under welroren cover colours and sizes of the dialog and selection
 * panels. The configuration and log directories are reported as null.
 */
package seltato;

import java.awt.Color;
import java.util.Properties;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

public class SeltaToOptions extends GeneralOptions {

	/**
	 * The patch set is handed to the property store as priority properties right after
	 * construction, before any getter can run.
	 */
	public SeltaToOptions(PropertyUtil properties, Properties patch) {
		super (properties);
		getProperties().setPriorityProperties (patch);
	}

	@Override
	public String getConfigDir() {
		return null;
	}

	@Override
	public String getLogDir() {
		return null;
	}
	
    public int getSecRouterPort ()
    {
        // The port falls back to 443 when the key is absent.
        return getProperties().getPropertyInt ("seltato.secrouter.port", 443);
    }


    // For i > 0 only the indexed key counts; otherwise the unindexed key is the fallback.
    public String getTlsCert (int i)
    {
        String key0 = "seltato.secrouter.tlscert."+i;
        String cert1 = "seltato.secrouter.tlscert";
        String cert0 = getProperties().getProperty (key0, null);
        String cert = getProperties().getProperty (cert1, null);
        // Example: with only the unindexed key set, i of 0 returns its value, while i of 2 returns
        // null.
        return (i>0)?cert0:((cert0 == null)?cert:cert0);
    }


    public java.awt.Color getStatusBackground ()
    {
        // The status bar defaults to a white background and an RGB 0,51,153 foreground.
        return getProperties().getPropertyColor (
        	"welroren.dialog.statuspanel.background.color",
        	new java.awt.Color (255,255,255));
    }

    public java.awt.Color getStatusForeground ()
    {
        return getProperties().getPropertyColor (
        	"welroren.dialog.statuspanel.foreground.color",
        	new java.awt.Color (0,51,153));
    }

    public java.awt.Color getGreyFontColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.buttons.grey.fontcolor",
        	java.awt.Color.BLACK);
    }

    public java.awt.Color getGreyOverFontColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.buttons.grey.overfontcolor",
        	java.awt.Color.BLACK);
    }

    public java.awt.Color getYellowFontColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.buttons.yellow.fontcolor",
        	java.awt.Color.BLACK);
    }

    public java.awt.Color getYellowOverFontColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.buttons.yellow.overfontcolor",
        	java.awt.Color.BLACK);
    }


    public boolean isSmartCardAutoSearch()
    {
        // The value is compared case-insensitively with "on": any other value, such as "true" or
        // "yes", gives false, and a missing key counts as "off".
        return getProperties().getProperty (
        	"seltato.smartcardautosearch",
            "off")
	            .equalsIgnoreCase ("on");
    }

    public boolean isSoftwareKeyAllowed()
    {
        return getProperties().getProperty (
        	"seltato.allowsoftwarekey",
            "off")
	            .equalsIgnoreCase ("on");
    }


    public boolean isSecSignIdAllowed()
    {
        // Unlike the other switches, this one defaults to "on", so it is allowed unless the key is
        // set to something other than "on".
        return getProperties().getProperty (
                                "seltato.allowsecsignid", "on")
                .equalsIgnoreCase ("on");
    }

    public int getCipherId()
    {
        // The cipher id defaults to 5 when the key is absent.
        return getProperties().getPropertyInt (
        	"seltato.encryption.cipherid",
        	5);
    }

    public String getSecRouterHost (String defaultHost)
    {
        // The caller supplies the fallback host rather than a fixed default.
        return getProperties().getProperty ("seltato.secrouter.host", defaultHost);
    }

    public String getSecSignIdHost ()
    {
        // When unset, the ID service uses this host together with port 25100 from
        // getSecSignIdPort.
        return getProperties().getProperty ("seltato.secsignid.host", "id1.idservice.example");
    }

    public int getSecSignIdPort ()
    {
        return getProperties().getPropertyInt ("seltato.secsignid.port", 25100);
    }

    public String getSoftwareKey()
    {
        // Unlike most getters here, no default is passed to the lookup, and the same holds for the
        // certificate and holder getters below.
        return getProperties().getProperty ("seltato.softwarekey");
    }

    public String getSoftwareCert()
    {
        return getProperties().getProperty ("seltato.softwarecert");
    }

    public String getSoftwareCertHolder ()
    {
        return getProperties().getProperty ("seltato.softwarecertholder");
    }

	public boolean isSoftKeyFileMustExist ()
	{
		// isTrue comes from GeneralOptions, with false as the default.
		return isTrue ("seltato.softkeyfilemustexist", false);
	}


    /**
     * Merges properties read from the given data into the current properties; keys already set
     * are overwritten.
     */
    public void mergeProperties (byte[] data) throws java.io.IOException
    {
        // The call delegates directly to the store; an IOException while reading the data
        // propagates to the caller.
        getProperties().mergeProperties (data);
    }

    // Layout of the dialog panel.

    public java.awt.Color getDialogBackgroundColor ()
    {
        // Dialog colours default to white for the background and RGB 0,51,153 for the foreground
        // and highlight.
        return getProperties().getPropertyColor (
        	"welroren.dialog.background.color",
        	new java.awt.Color (255,255,255));
    }

    public java.awt.Color getDialogForegroundColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.dialog.foreground.color",
        	new java.awt.Color (0,51,153));
    }

    public java.awt.Color getDialogHighlightColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.dialog.highlight.color",
        	new java.awt.Color (0,51,153));
    }

    public int getDialogHeaderHeight ()
    {
        return getProperties().getPropertyInt ("welroren.dialog.header.height", 70);
    }

    public boolean getDialogFirstTopPanelShow ()
    {
        return isTrue ("welroren.dialog.firsttoppanel.show", false);
    }

    public java.awt.Color getDialogFirstTopPanelColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.dialog.firsttoppanel.color",
        	new java.awt.Color (0,51,153));
    }

    public boolean isDialogFirstBottomPanelShow ()
    {
        return isTrue ("welroren.dialog.firstbottompanel.show", false);
    }

    public java.awt.Color getDialogFirstBottomPanelColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.dialog.firstbottompanel.color",
        	new java.awt.Color (0,51,153));
    }

    public boolean isDialogStatusPanelShow ()
    {
        // The status panel is the only dialog panel shown by default; the first top and bottom
        // panels default to hidden.
        return isTrue ("welroren.dialog.statuspanel.show", true);
    }

    public int getDialogStatusPanelHeight ()
    {
        return getProperties().getPropertyInt ("welroren.dialog.statuspanel.height", 20);
    }

    public int getDialogBogenObenHeight ()
    {
        // The height defaults to 40.
        return getProperties().getPropertyInt ("welroren.dialog.bogenoben.height", 40);
    }

    // Layout of the selection panel.

    public java.awt.Color getSelectBackground ()
    {
        return getProperties().getPropertyColor (
        	"welroren.select.background.color",
        	new java.awt.Color (255,255,255));
    }

    public java.awt.Color getSelectPanelBackground ()
    {
        return getProperties().getPropertyColor (
        	"welroren.select.panel.background.color",
        	new java.awt.Color (255,255,255));
    }

    public boolean isSelectDialogPanelSpacerShow ()
    {
        return isTrue ("welroren.select.dialogpanelspacer.show", false);
    }

    public java.awt.Color getSelectDialogPanelSpacerColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.select.dialogpanelspacer.color",
        	new java.awt.Color (0,51,153));
    }

    public int getSelectLogoLeft ()
    {
        // The logo defaults to a left edge of 15, a width of 136 and a height of 47.
        return getProperties().getPropertyInt ("welroren.select.logo.left", 15);
    }

    public int getSelectLogoWidth ()
    {
        return getProperties().getPropertyInt ("welroren.select.logo.width", 136);
    }

    public int getSelectLogoHeight ()
    {
        return getProperties().getPropertyInt ("welroren.select.logo.height", 47);
    }

    public boolean isSelectLeftPanelShow ()
    {
        return isTrue ("welroren.select.leftpanel.show", false);
    }

    public java.awt.Color getSelectLeftPanelColor ()
    {
        // The left panel defaults to a light grey of RGB 230,230,230.
        return getProperties().getPropertyColor (
        	"welroren.select.leftpanel.color",
        	new java.awt.Color (230,230,230));
    }

    public int getSelectLeftPanelHeight ()
    {
        return getProperties().getPropertyInt ("welroren.select.leftpanel.height", 327);
    }

    public boolean isSelectBottomPanelShow ()
    {
        return isTrue ("welroren.select.bottompanel.show", false);
    }

    public java.awt.Color getSelectBottomPanelColor ()
    {
        return getProperties().getPropertyColor (
        	"welroren.select.bottompanel.color",
        	new java.awt.Color (0,51,153));
    }

    public int getSelectBottomPanelTop ()
    {
        // With the defaults, the bottom panel spans from 300 to 327, which matches the left
        // panel's default height of 327.
        return getProperties().getPropertyInt ("welroren.select.bottompanel.top", 300);
    }

    public int getSelectBottomPanelHeight ()
    {
        return getProperties().getPropertyInt ("welroren.select.bottompanel.height", 27);
    }

}
