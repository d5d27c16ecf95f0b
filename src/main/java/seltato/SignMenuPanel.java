/*
 * Builds the signing menu as a vertical column of step buttons and a connector configuration label
 * inside the inherited menuPanel, adding each height to a running y offset. Steps 3 and 6 appear
 * only when ButtonSizes enables them, and a step counter keeps the visible numbers consecutive
 * when step 3 is left out. Every button except step 1 is then registered in cursor groups 0 to 5
 * before refreshButtons runs. A click on the configuration label opens the DlgConnectorConfig
 * dialog.
 */
package seltato;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Das Dialog-Panel, das alle moeglichen Signierfunktionen enthaelt
 * und dem Anwender Navigation und Auswahl der Buttons ermoeglicht.
 */
public class SignMenuPanel extends BasePanel2 {

    /** Buttons der Signierschritte */
    private ImageLabel signStep1Button;
    private ImageLabel signStep2Button;
    private ImageLabel signStep3Button;
    private ImageLabel signStep4Button;
    private ImageLabel signStep5Button;
    private ImageLabel signStep6Button;

    /** Button fuer Konfigurations-Einstellungen */
    private ImageLabel configButton;
    

    /**
     * Passes its three arguments unchanged to the superclass.
     */
    protected SignMenuPanel(int x,boolean y,boolean z) {
	super(x,y,z);
    }
    
    
    /** 
     * Erzeugt alle moeglichen Signierfunktionen als Button. */
    @Override
    public void initialize() {
    	super.initialize();
	    int y;
	    int height;
			  
	    /* Layout initialisieren */
	    setLayout(null);
	    
	    /* Groesse setzen */
	    setSize(206,Math.max(getMainFrame().getDisplaySize(),450));
	    
	    /* Variable fuer Positionsbestimmung initialisieren */
	    y=0;

	    /* Sign-Button-Vars */
	    int step=1;
	    // ButtonSizes supplies each step's height and whether steps 3 and 6 are shown.
	    ButtonSizes buttonSizes=getMainFrame().getApplication().getButtonSizes();
	    ButtonFactory buttonFactory=getMainFrame().getApplication().getButtonFactory();
    		
	    /**
	     * Step 1
	     */
	    height=buttonSizes.getStep1Height();
	    // Step 1 starts at y 0, carries no number prefix and joins no cursor group.
	    signStep1Button=buttonFactory.createStepButton("gfx/n_sign_1_off.gif",
		null,null,0,getMessage(91000045),166,height);
        signStep1Button.setBounds(0,y,166,height);
	    menuPanel.add(signStep1Button);
	    
	    /**
	     * Config Button einfuegen
	     */
	    y+=height;
		configButton=buttonFactory.createLabel(1,
		    "Konnektor Konfig.",166,20);
	    configButton.setBounds(0,y,166,20);
	    y+=20;
	    // This increment accounts for step 1, so the next button is labelled 2.
	    step++;
	    menuPanel.add(configButton);
	    
	    /**
	     * Schritt 2 Button
	     */
	    height=buttonSizes.getStep2Height();
	    signStep2Button=buttonFactory.createStepButton("gfx/n_sign_2_off.gif",
		"gfx/n_sign_2_on.gif",null,
		1,step+"."+getMessage(91000046),166,
		height);	    
	    signStep2Button.setBounds(0,y,166,height);
	    menuPanel.add(signStep2Button);
	    y+=height;
	    step++;
	    /**
	     * Schritt 3 Button
	     */
	    if (buttonSizes.isStep3Enabled()) {
		// When step 3 is disabled, a blank ImageLabel takes its place. It is never added to the
		// panel but still fills cursor group 2, and the counter is not advanced, so step 4 is
		// labelled 3.
		height=buttonSizes.getStep3Height();
		signStep3Button=buttonFactory.createStepButton(
		    "gfx/n_sign_3_off.gif","gfx/n_sign_3_on.gif",null,
		    1,step+"."+getMessage(91000047),166,
		    height);
		signStep3Button.setBounds(0,y,166,height);
		menuPanel.add(signStep3Button);
		y+=height;
		step++;
	    }
	    else signStep3Button=new ImageLabel();
	    
	    /**
	     * Schritt 4 Button
	     */
	    height=buttonSizes.getStep4Height();
	    signStep4Button=buttonFactory.createStepButton("gfx/n_sign_4_off.gif",
		"gfx/n_sign_4_on.gif",null,
		1,step+"."+getMessage(91000048),166,
		height);
	    signStep4Button.setBounds(0,y,166,height);
	    menuPanel.add(signStep4Button);
	    y+=height;
	    step++;
	
	    /**
	     * Schritt 5 Button
	     */
	    height=buttonSizes.getStep5Height();
	    signStep5Button=buttonFactory.createStepButton("gfx/n_sign_5_off.gif",
		"gfx/n_sign_5_on.gif",null,
		1,step+"."+getMessage(91000049),166,
		height);
	    signStep5Button.setBounds(0,y,166,height); 
	    menuPanel.add(signStep5Button);
	    y+=height;
	    step++;
	
	    /**
	     * Schritt 6 Button
	     */
	    if (buttonSizes.isStep6Enabled()) {
		height=buttonSizes.getStep6Height();
		signStep6Button=buttonFactory.createStepButton("gfx/n_sign_6_off.gif",
		    "gfx/n_sign_6_on.gif",null,
		    2,step+"."+getMessage(91000050),166,
		    height);
		signStep6Button.setBounds(0,y,166,height); 
		menuPanel.add(signStep6Button);
		y+=height;
	    }
	    else
		signStep6Button=new ImageLabel();
	    
	    /* Position des Panels berechnen */
	    int x=getMainFrame().getDisplaySize()-196;
	    // menuHeight is the summed height of all added buttons plus the 20 pixels of the
	    // configuration label. The panel is placed at x = display size - 186.
	    menuHeight=y;
	    /* Panel positionieren */
	    placePanel(x+10,y,true);
	    
	    /* Buttons in ihren Cursorgruppen registrieren */
	    registerButton(0,configButton);	   
	    // Group numbers follow the fixed button order whether or not steps 3 and 6 are visible.
	    registerButton(1,signStep2Button);
	    registerButton(2,signStep3Button);
	    registerButton(3,signStep4Button);
	    registerButton(4,signStep5Button);
	    registerButton(5,signStep6Button); 
	    
	    ConfigClickListener configListener=new ConfigClickListener();
	    configButton.addMouseListener(configListener);
	    
	    refreshButtons();
    }
    
    
    class ConfigClickListener extends MouseAdapter {
	@Override
	public void mouseClicked(MouseEvent e) {	
	    // Only a click on the configuration label opens the dialog.
	    if (e.getSource()==configButton)  {
		openDialog("DlgConnectorConfig");

	    }	    
	}
    }

}
