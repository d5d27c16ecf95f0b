package welroren.secauthenticator;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;

import seltato.AuthenticationSession;
import seltato.FileUtil;
import seltato.Logger;
import seltato.MessageCatalog;
import seltato.MessageDialog;
import seltato.RandomSource;
import seltato.SecureFileUtil;
import seltato.SignUnitDialog;
import seltato.StatusException;
import seltato.UserDirectory;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * The SecAuthenticator shows an authentication dialog for a user
 * and provides login, encryption and decryption routines
 * for stand alone applications.
 */
public class SecAuthenticator {
	
	// Fields
	
	private AuthenticationSession authCore;
	/**
	 * Stays null when created by the web-run constructor. In that case close() skips the listener
	 * removal, and initSignUnits() creates its dialog without an owner window.
	 */
	private Window parentWindow;
	private ParentWindowListener parentWindowListener;
	/**
	 * Decides in close() whether the parent window is disposed or left to the application that
	 * passed it in.
	 */
	private boolean ownsParentWindow;
	
	/**
	 * cancel() sets this to a cancelled result. initSignUnits() resets it to null before showing
	 * the dialog and checks it afterwards.
	 */
	private SecAuthenticatorInitSignUnitResult initResult;
	
	// Constructors ( Configuration Basis : Window, Init Params )
	
	/**
	 * Creates a SecAuthenticator object.
	 * The SecAuthenticator.initSignUnits() method must be called
	 * to show the login window.
	 * 
	 * @param	parentWindow is the parent Window for dialogs of this authenticator.
	 * It must not be null.
	 * @param	propertyMap provides parameters for initialization. The propertyMap may be null.
	 * @throws SecAuthenticatorException if the authentication core could not be created.
	 */
	public SecAuthenticator( Window parentWindow, Properties propertyMap )
		throws SecAuthenticatorException {
		Logger.logInfo( "SecAuthenticator.<init> pw=" + parentWindow + ", pr=" + propertyMap );
		this.parentWindow = parentWindow;
		Objects.requireNonNull(parentWindow, MessageCatalog.localize( 93070029, "Window"));
		try {
			authCore = new AuthenticationSession( this, propertyMap, null, null, new RandomSource());
		} catch ( StatusException e ) {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
		}
		// The listener is added only after the core was created, so a failed construction leaves
		// nothing registered on the caller's window.
		parentWindowListener = new ParentWindowListener();
		parentWindow.addWindowListener(parentWindowListener);
	}
	
	
	/**
	 * Creates a SecAuthenticator object.
	 * The SecAuthenticator.initSignUnits() method must be called
	 * to show the login window.
	 * 
	 * @param	parentWindow is the parent Window for dialogs of this authenticator.
	 * It must not be null.
	 * @param	propertyMap provides parameters for initialization.
	 * @param	serverHost is the address or host name of the server.
	 * @param folder is the directory in the file system where the SecAuthenticator.jar
	 * file is found
	 * @throws SecAuthenticatorException if the authentication core could not be created.
	 */
	public SecAuthenticator( Window parentWindow, Properties propertyMap, String serverHost, String folder )
		throws SecAuthenticatorException {
		Logger.logInfo( "SecAuthenticator.<init> pw=" + parentWindow + ", pr=" + propertyMap + ", ip=" + serverHost + ", jar=" + folder );
		this.parentWindow = parentWindow;
		Objects.requireNonNull(parentWindow, MessageCatalog.localize( 93070029, "Window"));
		try {
			authCore = new AuthenticationSession( this, propertyMap, serverHost, folder, new RandomSource());
		} catch ( StatusException e ) {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
		}
		parentWindowListener = new ParentWindowListener();
		parentWindow.addWindowListener(parentWindowListener);
	}
	
	
	/**
	 * Creates a SecAuthenticator object without initialization properties.
	 * The SecAuthenticator.initSignUnits() method must be called
	 * to show the login window.
	 * 
	 * @param	parentWindow is the parent Window for dialogs of this authenticator.
	 * It must not be null.
	 * @throws SecAuthenticatorException if the authentication core could not be created.
	 */
	public SecAuthenticator( Window parentWindow )
		throws SecAuthenticatorException {
		Logger.logInfo( "SecAuthenticator.<init> pw=" + parentWindow );
		this.parentWindow = parentWindow;
		Objects.requireNonNull(parentWindow, MessageCatalog.localize( 93070029, "Window"));
		try {
			authCore = new AuthenticationSession( this, null, null, null, new RandomSource());
		} catch ( StatusException e ) {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
		}
		parentWindowListener = new ParentWindowListener();
		parentWindow.addWindowListener(parentWindowListener);
	}
	
	
	/**
	 * Creates a SecAuthenticator object for a session started from a web browser.
	 * The SecAuthenticator.initSignUnits() method must be called
	 * to show the login window.
	 * 
	 * @param 	sessionId is the session ID given in the -seltato.sessionid parameter.
	 * @param 	targetPathId is the target path given in the -seltato.targetpath parameter.
	 * @param 	propertyMap contains the further command line parameters that were used
	 *        to start the stand-alone application.
	 * @param	webRunCodeBase is the URL provided to the application in the -WebRunCodeBase parameter
	 * @throws SecAuthenticatorException if the authentication core could not be created.
	 */
	public SecAuthenticator( String sessionId, String targetPathId, Properties propertyMap, String webRunCodeBase )
		throws SecAuthenticatorException {
		Logger.logInfo( "SecAuthenticator.<init> sid=" + sessionId + ", pp=" + propertyMap );
		// Stays null when no -WebRunCodeBase was given, and the session is then created without a
		// code base.
		URL codeBase = null;
		if ( null != webRunCodeBase) {
			try {
				codeBase = new URL(webRunCodeBase);
			} catch (Exception e) {
				String msg = "The SecAuthenticator web run codebase URL " + webRunCodeBase + " could not be parsed: " + e.getMessage();
				Logger.logException(e, msg);
				// There is no parent window in this mode, so a throwaway frame owns the message
				// dialog and is disposed afterwards.
				JFrame fr = new JFrame();
				new MessageDialog( fr, MessageCatalog.localize(24020024), msg).setVisible(true);
				fr.dispose();
				// Exit codes at startup: 1 webrun file unreadable, 2 installation directory not
				// found, 3 code base URL unparsable, 4 canonical path failed.
				System.exit(3);
				return;
			}
		}
		String jarFileDirectory;
		try {
			SecureFileUtil fileUtil = new SecureFileUtil();
			File lib = fileUtil.findClassPathDirectory("SecAuthenticator.jar", null);
			jarFileDirectory = lib.getAbsolutePath();
		} catch (IOException e) {
			String msg = "Could not find the installation path of SecAuthenticator: " + e.getMessage();
			Logger.logException(e, msg);
			JFrame fr = new JFrame();
			new MessageDialog( fr, MessageCatalog.localize(24020024), msg).setVisible(true);
			fr.dispose();
			System.exit(2);
			// The return keeps jarFileDirectory definitely assigned for the compiler, which does
			// not treat System.exit as ending the method.
			return;
		}
		try {
			// No window listener is registered in this mode, because there is no parent window to
			// watch.
			authCore = new AuthenticationSession( this, null, propertyMap, jarFileDirectory, null, codeBase, new RandomSource(), sessionId, targetPathId);
		} catch ( StatusException e ) {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
		}
	}

	
// Main program for execution with a .secauthwr file

	/**
	 * This main program can be executed on command line with pairs of options such as:
	 *     -seltato.sessionid <sid>
	 *     -seltato.targetpath <tpath>
	 *     -WebRunCodeBase <base>
	 * The last argument may be the name of a .secauthwr file.
	 * If it is, the contents of that file replace the command line arguments.
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// Without arguments only a message is shown. No logger is set up and System.exit is not
		// called.
		if (args.length == 0) {
			JFrame fr = new JFrame();
			new MessageDialog( fr, MessageCatalog.localize(24020024), "SecAuthenticator can only be run by opening a .secsignerwr file downloaded in a web browser")
					.setVisible(true);
			fr.dispose();
			return;
		}
		// File logging is configured before the first logInfo below, so the argument handling
		// below is recorded in the log file.
		PropertyUtil util = new PropertyUtil();
		util.setProperty("log.fileactive", "on");
		util.setProperty("log.filename", "secauthenticator.log");
		util.setProperty("log.filenamealter", "on");
		util.setProperty("log.maxlogtype", "60");
		File directory = new File(UserDirectory.getHomeDirectory() + File.separator + ".welroren" + File.separator + "temp");
		// The result of mkdirs is not checked, so an existing or uncreatable directory does not
		// stop startup here.
		directory.mkdirs();
		new Logger(new GeneralOptions(util), directory, 50);
		
		// Only the last argument can name a webrun file. If it does, all other arguments are
		// discarded.
		String wrfName = args[args.length - 1];
		Logger.logInfo("SecAuthenticator.main() last argument: " + wrfName);
		// Each quote is stripped separately, e.g. "a.secauthwr" with quotes becomes a.secauthwr,
		// and a single stray quote on one side is removed too.
		if ( wrfName.startsWith("\"") ) {
			wrfName = wrfName.substring(1);
		}
		if ( wrfName.endsWith("\"") ) {
			wrfName = wrfName.substring(0, wrfName.length() - 1);
		}
		try {
			// The canonical path resolves relative names before the suffix test and the file read.
			wrfName = new File(wrfName).getCanonicalPath();
		} catch (IOException e) {
			String msg = "SecAuthenticator could not get the canonical path of the file given as command line parameter '"
			+ wrfName + "': " + e.getMessage();
			Logger.logException(e, msg);
			JFrame fr = new JFrame();
			new MessageDialog( fr, MessageCatalog.localize(24020024), msg).setVisible(true);
			fr.dispose();
			System.exit(4);
			return;
		}
		Logger.logInfo("SecAuthenticator.main() last argument converted to canonical path " + wrfName);
		// Any other last argument leaves the command line itself as the option list.
		if ( wrfName.endsWith(".secauthwr") ) {
			String wrfFileContent;
			try {
				wrfFileContent = new String(FileUtil.readBytes(wrfName), StandardCharsets.UTF_8);
			} catch (Exception e) {
				String msg = "SecAuthenticator could not load the downloaded webrun file '"
				+ wrfName + "': " + e.getMessage();
				Logger.logException(e, msg);
				JFrame fr = new JFrame();
				new MessageDialog( fr, MessageCatalog.localize(24020024), msg).setVisible(true);
				fr.dispose();
				System.exit(1);
				// As in the constructor, the return keeps wrfFileContent definitely assigned.
				return;
			}
			// remove comment and empty lines
			String wrContent = wrfFileContent.replaceAll("(?m)^//.*$", "").replaceAll("(?m)^[ \t]*\r?\n", "");
			// split by any whitespace, so that names and values become separate entries
			String[] wrContentLines = wrContent.split("[\\s]");
			ArrayList<String> wrContentList = new ArrayList<>(wrContentLines.length);
			// Splitting on single whitespace characters leaves empty entries inside runs of
			// whitespace, e.g. "a  b" gives a, empty, b. The empty entries are dropped here.
			for ( String line : wrContentLines ) {
				line = line.trim();
				if ( ! line.isEmpty() ) {
					wrContentList.add(line);
				}
			}
			args = wrContentList.toArray(new String[0]);
		}
		
		String sessionId = null;
		String targetPathId = null;
		String webRunCodeBase = null;
		Properties propertyMap = new Properties();
		// Arguments are read as name/value pairs, so with an odd count the last one is ignored;
		// e.g. 5 arguments give 2 pairs. Names without a leading '-' are skipped, and a repeated
		// name keeps its last value.
		for ( int i = 0; i < args.length / 2; i++ ) {
			String name = args[2*i];
			String value = args[2*i+1];
			if ( name.equals( "-seltato.sessionid" ) ) {
				sessionId = value;
			} else if ( name.equals( "-seltato.targetpath" ) ) {
				targetPathId = value;
			} else if ( name.equals( "-WebRunCodeBase" ) ) {
				webRunCodeBase = value;
			} else if ( name.startsWith( "-" )) { // for other options starting with -, the - is removed
				propertyMap.setProperty( name.substring(1), value);
			}
		}
		for ( String arg : args ) {
			Logger.logInfo("Command line parameter: " + arg);
		}

		try {
			// sessionId and targetPathId stay null if their option was not given.
			SecAuthenticator auth = new SecAuthenticator( sessionId, targetPathId, propertyMap, webRunCodeBase );
			auth.initSignUnits();
		} catch (SecAuthenticatorException e) {
			String msg = "SecAuthenticator login failed: " + e.getMessage();
			Logger.logException(e, msg);
			JFrame fr = new JFrame();
			new MessageDialog( fr, MessageCatalog.localize(24020024), msg).setVisible(true);
			fr.dispose();
		}
		// Reached both after success and after a reported login failure, so the exit code is 0 in
		// both cases.
		System.exit(0);
	}


// Access Methods


	/**
	 * Return the authentication core.
	 */
	protected AuthenticationSession getAuthCore() {
		return authCore;
	}
	

	/**
	 * Close the authenticator.
	 * While the authenticator is closed, it can not be used any further.
	 */
	public void close() {
		Logger.logInfo( "SecAuthenticator.close" );
		try {
			// A shutdown failure is only logged, so the listener removal and logger closing below
			// still run.
			if ( null != authCore ) authCore.shutdown();
		} catch (Exception e) {
			Logger.logException(e);
		}
		// After this, every operation throws, because getAuthCore() returns null.
		authCore = null;
		if (null != parentWindow) {
			parentWindow.removeWindowListener(parentWindowListener);
			if (ownsParentWindow) {
				Logger.logInfo("Disposing self-created SecAuthenticator parent window. " + parentWindow);
				parentWindow.dispose();
			} else {
				Logger.logInfo("Not disposing SecAuthenticator parent frame of external app.");
			}
		}
		// The logger is closed last, so the messages above still reach it.
		Logger.closeInstance();
	}
	
	
// Login Methods


	/**
	 * Shows the dialog of the SecAuthenticator and initializes signature units.
	 * 
	 * @throws SecAuthenticatorException if
	 * - authCore equals null
	 * - the login dialog was canceled by the user
	 * - a sign unit initialization failure has occurred 
	 */
	public final synchronized void initSignUnits() throws SecAuthenticatorException {
		AuthenticationSession sas = getAuthCore();
		if ( null != sas ) {
			// Cleared so that a cancel from an earlier run does not count for this one.
			initResult = null;
			SignUnitDialog signUnitDialog;
			boolean modal = true;
			if ( modal ) {
				JDialog owner;
				// Any non-Frame parent is cast to Dialog, including the null parent of the web-run
				// mode, which yields a dialog without an owner.
				if ( parentWindow instanceof Frame ) {
					Frame parentFrame = ( (Frame) parentWindow );
					owner = new JDialog( parentFrame, modal );
				} else {
					Dialog parentDialog = ( (Dialog) parentWindow );
					owner = new JDialog( parentDialog, modal );
				}
				// The close button neither hides nor disposes the dialog on its own.
				owner.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
				sas.setWindow( owner );
				signUnitDialog = new SignUnitDialog( owner );
			} else {
				JFrame owner = new JFrame( "SecAuthenticator" );
				owner.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				sas.setWindow( owner );
				signUnitDialog = new SignUnitDialog( owner );
			}
			try {
				signUnitDialog.initialize( sas );
			} catch ( StatusException e ) {
				throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
			}
			// Throws only if cancel() ran during the dialog, e.g. because the parent window
			// closed. A null result counts as not cancelled.
			if ( ! ( null == initResult || false == initResult.isCancelled() )) {
				throw new SecAuthenticatorException(SecAuthenticatorException.ERR_CANCELLED_BY_USER, MessageCatalog.localize(94000100));
			}
		} else {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SELTATO_INIT_FAILED, MessageCatalog.localize(93070028));
		}
	}
	

	/**
	 * log into the SecRouter.
	 * 
	 * @param forceLogin is passed on to the login at the SecRouter
	 * @return the result of the login at the SecRouter
	 * @throws SecAuthenticatorException if
	 * - the authentication core is null
	 * - the login at the SecRouter failed
	 */
	public String logInToSecRouter(boolean forceLogin) throws SecAuthenticatorException {
		AuthenticationSession sas = getAuthCore();
		if ( null != sas ) {
			try {
				return sas.loginAtSecRouter(null, forceLogin);
			} catch ( StatusException e ) {
				Logger.logError("Login to SecRouter failed");
				throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SECROUTER_LOGIN, e.getMessage(), e);
			}
		} else {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SELTATO_NOT_INITIALIZED, MessageCatalog.localize(93070028));
		}
	}
	

	/**
	 * Core failures are reported as ERR_COULD_NOT_BE_CREATED, as in decrypt().
	 */
	public byte[] encryptForInsertedSmartCard(byte[] plainData) throws SecAuthenticatorException {
		AuthenticationSession sas = getAuthCore();
		if ( null != sas ) {
			try {
				return sas.encryptForCard(plainData);
			} catch ( StatusException e ) {
				throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
			}
		} else {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SELTATO_NOT_INITIALIZED, MessageCatalog.localize(93070028));
		}
	}
	
	
	/**
	 * returns decrypted data
	 * @param dataToDecrypt the data that shall be decrypted
	 * @param useCard true if the key on the SmartCard shall be used
	 * @return the decrypted data
	 * @throws SecAuthenticatorException
	 */
	public byte[] decrypt(byte[] dataToDecrypt, boolean useCard) throws SecAuthenticatorException {
		AuthenticationSession sas = getAuthCore();
		if ( null != sas ) {
			try {
				return sas.decryptResponse(dataToDecrypt, useCard);
			} catch ( StatusException e ) {
				throw new SecAuthenticatorException(SecAuthenticatorException.ERR_COULD_NOT_BE_CREATED, e.getMessage(), e);
			}
		} else {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SELTATO_NOT_INITIALIZED, MessageCatalog.localize(93070028));
		}
	}
	
	
	/**
	 * tell whether a smart card is available
	 * @return true if a smart card is available
	 * @throws SecAuthenticatorException if the authentication core is null
	 */
	public boolean isSmartCardAvailable() throws SecAuthenticatorException {
		AuthenticationSession sas = getAuthCore();
		if ( null != sas ) {
			return sas.isCardInserted();
		} else {
			throw new SecAuthenticatorException(SecAuthenticatorException.ERR_SELTATO_NOT_INITIALIZED, MessageCatalog.localize(93070028));
		}
	}
	
	
	/**
	 * Marks the sign unit initialization as canceled by the user.
	 */
	public final void cancel() {
		// Not synchronized, so it can run while initSignUnits() holds the lock.
		initResult = new SecAuthenticatorInitSignUnitResult(true); 
	}
	
	
// Nested Classes
	
	/**
	 * Listener on the parent window to cancel the SecAuthenticator when
	 * the parent window is closing or closed.
	 */
	class ParentWindowListener extends WindowAdapter {
		/**
		 * Both closing and closed cancel the session. A second call just stores another cancelled
		 * result.
		 */
		@Override
		public void windowClosing(WindowEvent e) {
			cancelOnParentClose();
		}
		@Override
		public void windowClosed(WindowEvent e) {
			cancelOnParentClose();
		}

		private final void cancelOnParentClose() {
			Logger.logInfo("SecAuthenticator canceled, because the parent window is closing.");
			SecAuthenticator.this.cancel();
		}
	}
	
}
