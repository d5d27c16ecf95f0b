package seltato;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.ParseException;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * PDF signature position determination dialog. The user can here specify on
 * which page the signature shall appear and exactly where on the page.
 */
public class PdfPositionDialog extends JDialog implements ActionListener {

    private ImageButton firstButton = new ImageButton();
    private ImageButton prevButton = new ImageButton();
    private ImageButton nextButton = new ImageButton();
    private ImageButton lastButton = new ImageButton();
    private ImageButton okButton = new ImageButton();
    private JLabel pageLabel = new JLabel();
    private PageView pageView;
    private int currentPage;
    private int result;
    private SecSignerApp callback;

    
    /**
     * Frame-owned variant. The dialog is modal, so showing it blocks the caller until it is
     * hidden; the caller then reads getResult.
     */
    public PdfPositionDialog(Frame frame,byte[] pdf,
	int targetWidth,
	int targetHeight,
	ButtonFactory factory,
	Color bg,
	int signatureWidth,
	int signatureHeight,
	int margin,
	int startPosition,
	SecSignerApp callback)
    throws ParseException
    {
	super(frame,"Viewer",true);
	initialize(pdf,targetWidth,targetHeight,factory,bg,
	    signatureWidth,signatureHeight,margin,startPosition,callback);
    }
    
    
    /**
     * Dialog-owned variant with the same parameters and behaviour as the frame-owned one.
     */
    public PdfPositionDialog(Dialog dialog,byte[] pdf,
	int targetWidth,
	int targetHeight,
	ButtonFactory factory,
	Color bg,
	int signatureWidth,
	int signatureHeight,
	int margin,
	int startPosition,
	SecSignerApp callback)
    throws ParseException
    {
	super(dialog,"Viewer",true);
	initialize(pdf,targetWidth,targetHeight,factory,bg,
	    signatureWidth,signatureHeight,margin,startPosition,callback);
    }

    
    /**
     * Calculate the desired dimensions of the dialog, set up the user interface
     * components and add them to the dialog. 
     * 
     * @param pdf The PDF data.
     * 
     * @param targetWidth The desired width in pixels. Zero indicates that a
     * default value for the width shall be determined.
     * 
     * @param targetHeight The desired heigth in pixels. Zero indicates that 
     * a default value shall be determined for the height.
     * 
     * @param factory The buttonfactory for the buttons.
     * @param startPosition The initial position, encoded as
     * page*10000+x*100+y.
     * @param callback Callback interface.
     */
    private final void initialize(byte[] pdf,int targetWidth,int targetHeight,
	ButtonFactory factory,Color bg,int signatureWidth,int signatureHeight,
	int margin,int startPosition,SecSignerApp callback) 
    throws ParseException 
    {
	this.callback=callback;
	factory.setupButton(firstButton,"|<",60);
	factory.setupButton(prevButton,"<<",60);
	factory.setupButton(nextButton,">>",60);
	factory.setupButton(lastButton,">|",60);
	factory.setupButton(okButton,"OK",60);
	int width=0;
	PositionerDialogSettings userSettings=callback.getUserSettings();
	int storedWidth=userSettings.getWidth();
	// Width precedence: the size saved by the user last time, then targetWidth, then 510. A value
	// of zero or below counts as unset.
	if (storedWidth>0) {
	    width=storedWidth;
	    Logger.logInfo("Setting the width of the PDF annotation positioning "+
		"dialog to "+width+" as chosen by the user during the previous "+
		"call.");
	}
	else if (targetWidth>0) {
	    width=targetWidth;
	    Logger.logInfo("Setting the width of the PDF annotation positioning "+
		"dialog to "+width+" according to the properties.");
	}
	else {
	    width=510;
	    Logger.logInfo("Setting the width of the PDF annotation positioning "+
		"dialog to the default of "+width+".");
	}
	// With the default width of 510 the page is shown 492 wide and (int)(1.414*492)=695 high.
	int displayedPageWidth=width-18;
	// the displayed pageheight corresponds to the DIN A ratio
	int displayedPageHeight=(int)(1.414f*(float)displayedPageWidth);
	// Read after setupButton so it reflects the button size set by the factory. The extra 10
	// leaves 5 pixels above the buttons, which sit at y=5, and 5 below.
	int buttonHeight=prevButton.getHeight()+10;
	int height=0;
	int storedHeight=userSettings.getHeight();
	if (storedHeight>0) {
	    height=storedHeight;
	    Logger.logInfo("Setting the height of the PDF annotation positioning "+
		"dialog to "+height+" as chosen by the user during the previous "+
		"call.");
	}
	else if (targetHeight>0) {
	    height=targetHeight;
	    Logger.logInfo("Setting the height of the PDF annotation positioning "+
		"dialog to "+height+" according to the properties.");
	}
	else {
	    // Example: with a 695 page height and 25-pixel buttons the default height is
	    // 695+35+38=768.
	    int padding=38;
	    height=displayedPageHeight+buttonHeight+padding;
	    Logger.logInfo("Setting the height of the PDF annotation positioning "+
		"dialog to the calculated value of "+height+".");
	}
	setBounds(100,0,width,height);
	setVisible(false);
	getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS)); 
	getContentPane().setBackground(Color.GRAY);
	JPanel buttonPanel=new JPanel();
	/* the components must be placed exactly => handle layout manually */
	buttonPanel.setLayout(null);
	buttonPanel.setPreferredSize(new Dimension(displayedPageWidth,buttonHeight));
	buttonPanel.setMinimumSize(new Dimension(displayedPageWidth,buttonHeight));
	firstButton.setLocation(10,5);
	buttonPanel.add(firstButton);
	prevButton.setLocation(80,5);
	buttonPanel.add(prevButton);
	pageLabel.setBounds(150,5,80,prevButton.getHeight());
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" 1");
	pageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	Font labelFont=new Font("Dialog",Font.BOLD,12);
	pageLabel.setFont(factory.adjustFont(labelFont));
	pageLabel.setBackground(bg);
	buttonPanel.add(pageLabel);
	nextButton.setLocation(240,5);
	buttonPanel.add(nextButton);
	lastButton.setLocation(310,5);
	buttonPanel.add(lastButton);
	// The OK button is placed 80 pixels from the right edge of the page width, so it moves with
	// the dialog width. The other buttons stay at fixed positions.
	okButton.setLocation(displayedPageWidth-80,5);
	buttonPanel.setBackground(bg);
	buttonPanel.add(okButton);
	JPanel separator=new JPanel();
	separator.setBackground(Color.BLACK);
	// One-pixel line along the bottom row of the button panel.
	separator.setBounds(0,buttonHeight-1,displayedPageWidth,1);
	separator.setLayout(null);
	buttonPanel.add(separator);
	getContentPane().add(buttonPanel);
	/* Decode the page number and the position from the start value. */
	int initPage=startPosition/10000;
	// Example: 30512 decodes to page 3, x 5, y 12. This means x and y can only range from 0 to 99.
	int initX=(startPosition-initPage*10000)/100;
	int initY=startPosition-initPage*10000-initX*100;
	/* Use the initialized values for the start position of the pageview. */
	try {
	    pageView=new PageView(pdf,displayedPageWidth,displayedPageHeight,
		signatureWidth,signatureHeight,margin);
	}
	catch (PdfException ex) {
	    // Callers only have to handle the ParseException declared here. The message and error
	    // offset of the PdfException are kept.
	    throw new ParseException(ex.getMessage(),ex.getErrorOffset());
	}
	pageView.setStartPosition(initX,initY);
	// Page numbers in startPosition are 1-based, while the page view counts from 0. currentPage
	// takes the page view's return value, not the requested number.
	gotoPage(initPage-1);
	JScrollPane displayedPage=new JScrollPane();
	displayedPage.getViewport().setView(pageView);
	displayedPage.setPreferredSize
	    (new Dimension(displayedPageWidth,displayedPageHeight));
	getContentPane().add(displayedPage);
	/* register the buttons afterwards */
	firstButton.addActionListener(this);
	prevButton.addActionListener(this);
	nextButton.addActionListener(this);
	lastButton.addActionListener(this);
	okButton.addActionListener(this);
	/* close the dialog properly when the window is closed */
	addWindowListener(new WindowAdapter() { 
	    @Override
	    public void windowClosing(WindowEvent evt) { closeDialog(); } 
	});
	getContentPane().repaint();
    }


    /**
     * Dispatches the clicks on the navigation and OK buttons.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	Object source=e.getSource();
	if (source==firstButton) 
	    firstPage();
	else if (source==prevButton)
	    previousPage();
	else if (source==nextButton)
	    nextPage();
	else if (source==lastButton)
	    lastPage();
	else if (source==okButton)
	    closeDialog();
    }

    
    /**
     * All navigation methods store the page the view actually reports. The label shows it 1-based.
     */
    private final void firstPage() {
	currentPage=pageView.firstPage();
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" "+(1+currentPage));
    }

    
    private final void previousPage() {
	currentPage=pageView.previousPage();
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" "+(1+currentPage));
    }

    
    private final void nextPage() {
	currentPage=pageView.nextPage();
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" "+(1+currentPage));
    }

    
    private final void lastPage() {
	currentPage=pageView.lastPage();
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" "+(1+currentPage));
    }

    
    private final void gotoPage(int pageNumber) {
	currentPage=pageView.gotoPage(pageNumber);
	pageLabel.setText("  "+MessageCatalog.getMessage(10400008)+" "+(1+currentPage));
    }

    
    /**
     * Closes the dialog. Saves the current size of the dialog to the user
     * settings and determines the selected signature position.
     */
    private final void closeDialog() {
	PositionerDialogSettings userSettings=callback.getUserSettings();
	// The size is saved so the next dialog opens at the same size, because a stored width or
	// height takes precedence.
	userSettings.setHeight(getHeight());
	userSettings.setWidth(getWidth());
	callback.saveUserSettings();
	// The page is passed 1-based. The result is whatever the page view computes for the final
	// position.
	result=pageView.selectPage(currentPage+1);
	pageView.dispose();
	setVisible(false);
    }
    
    
    /**
     * Get the result of the user interaction. 
     * 
     * @return The signature position as determined by the page view.
     */ 
    public int getResult() {
	// Stays 0 until closeDialog has run.
	return result;
    }

}
