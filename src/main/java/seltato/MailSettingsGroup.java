/*
 * Pairs a list of MailSettings with a Label caption. setSettings stores the given list reference
 * rather than a copy, so later changes to that list are visible here.
 */
package seltato;

import java.util.ArrayList;
import java.util.List;

/**
 * Transfer object for a group of mail settings.
 *
 */
public class MailSettingsGroup extends AbstractTransferObject {

    private List<MailSettings> settings = new ArrayList<>();

    private Label label;

    public void setSettings(final List<MailSettings> signerSettings) {
        this.settings = signerSettings;
    }

    public void setLabel(final Label label) {
        this.label = label;
    }

}
