/*
 * Builds a fixed-size white side panel with a coloured navigation area and two image buttons, help
 * and exit, stacked near the bottom at a height taken from the configuration. Both buttons respond
 * to mouse clicks through one shared listener, and to Escape and F1 bound for the whole window.
 * Exit ends the current status page with code -12. Help opens the configured help file, or shows a
 * message dialog if none is set or it cannot be opened. init replaces the inherited button
 * instances, so references taken before it still point to the old buttons.
 */
package seltato;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class ButtonBarPage extends BasePanel 
{
    @Override
    public void init ()
    {
        super.init();
        AuthDialog dlg = getDialog();
        AuthConfig conf = dlg.getEnvironment ().getConfig();
        ButtonFactory bf = dlg.getEnvironment ().getButtonFactory();

        setLayout (null);
        setBackground (Color.white);
        setSize (186, 768);

        Color skyline = conf.getNavigationColor();
        navigationPanel.setBounds (15, 77, 151, 525);
        navigationPanel.setBackground (skyline);

        int hGap = conf.getNavButtonHeight();
        boolean useAbbruch = conf.isCancelMode();

        // The inherited button is removed before a new one is created, so the panel does not keep
        // the old component next to its replacement.
        remove (exitButton);
        // Cancel mode picks both the image and the message text of the exit button.
        exitButton = bf.createImageButton (
                                useAbbruch?"gfx/n_abbruch.gif":"gfx/n_beenden.gif", 
                                null, null,
                                4, 
                                MessageCatalog.getMessageText (useAbbruch?91000000:91000111), 
                                166, hGap);
        // Exit sits directly below help: help is at y 602 and exit at 602 plus hGap, so a height
        // of 34 puts exit at 636.
        exitButton.setBounds (0, 602+hGap, 166, hGap);
        add (exitButton);

        remove (helpButton);
        helpButton = bf.createImageButton ("gfx/n_hilfe.gif", 
                                null, null,
                                4, 
                                MessageCatalog.getMessageText (91000010), 
                                166, hGap);
        helpButton.setBounds (0, 602, 166, hGap);
        add (helpButton);

        // The footer moves down by twice the amount the button height exceeds 34: at 34 it stays
        // at 670, and at 40 it moves to 682.
        footerLabel.setBounds (0, 670 + 2 * (hGap - 34), 166, 17);

        // Binding with WHEN_IN_FOCUSED_WINDOW makes Escape work wherever the focus is in the
        // window; the action passes a null event, which onCancel and onHelp never read.
        exitButton.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (
                                KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0), "cancel");
        exitButton.getActionMap().put ("cancel", new AbstractAction() {
            @Override
            public void actionPerformed (ActionEvent e) {
            	ButtonBarPage.this.onCancel ((MouseEvent)null);
            }});
        helpButton.getInputMap (JComponent.WHEN_IN_FOCUSED_WINDOW).put (
                                KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0), "help");
        helpButton.getActionMap().put ("help", new AbstractAction() {
            @Override
            public void actionPerformed (ActionEvent e) {
            	ButtonBarPage.this.onHelp ((MouseEvent)null);
            }});

        // One listener serves both buttons and tells them apart by the event source.
        ButtonClickListener  clickListener = new ButtonClickListener();
        helpButton.addMouseListener (clickListener);
        exitButton.addMouseListener (clickListener);
    }

    /**
     * The current page is cast to StatusPage, so any other page type here throws a
     * ClassCastException.
     */
    @Override
    protected void onCancel (MouseEvent e)
    {
        ((StatusPage)getDialog().getPageManager().getCurrentPage()).finish (
    			-12, 
    			MessageCatalog.getText (13000000));
    }


    @Override
    protected void onHelp (MouseEvent e)
    {
        AuthConfig conf = getDialog().getEnvironment().getConfig();
        String helpFileName = conf.getHelp();
        // A null help setting shows a dialog instead of trying to open a file.
        if      (null == helpFileName)
        {
            new MessageDialog ((Dialog)getParentWindow(), "Keine Hilfedatei konfiguriert")
                    .setVisible (true);
        }
        else
        {
            try
            {
                File hmfFile = new File (helpFileName);
                // An IOException while opening the file is logged and reported in a dialog that
                // names the file.
                HelpViewer hv = new HelpViewer (hmfFile, null, null);
            }
            catch (IOException x)
            {
                Logger.logException (x);
                new MessageDialog (
                                        (Dialog)getParentWindow(),
                                        "Die Hilfedatei \"" + helpFileName + 
                                        "\" kann nicht angezeigt werden.")
                        .setVisible (true);
            }
        }
    }

    public void setButtonsEnabled (boolean e)
    {
        helpButton.setEnabled (e);
        exitButton.setEnabled (e);
    }



    class ButtonClickListener extends MouseAdapter
    {
        @Override
        public void mouseClicked (MouseEvent e)
        {
            Object o = e.getSource();
            // Clicks on a disabled button are ignored here, so setButtonsEnabled(false) also
            // blocks the mouse actions.
            if      (o == exitButton && exitButton.isEnabled())
            {
            	onCancel (e);
            }
            else if (o == helpButton && helpButton.isEnabled())
            {
            	onHelp (e);
            }
        }
    }
}
