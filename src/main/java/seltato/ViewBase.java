/*
 * Base for views that own an optional window and a SecSignerApp handler; subclasses supply
 * display. The result code stays 0 until set. saveFile and showFile both pass their bytes to a new
 * HelpViewer together with getHandler(), which is null until attach.
 */
package seltato;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

public abstract class ViewBase
{
	private int resultCode = 0;
	private SecSignerApp handler;
	private boolean enabled = true;
	private Window window;
	
    protected ViewBase(final Window window) {
    	this.window = window;
    }

	/** Registriert den Handler und uebernimmt dessen Einstellung.
	 * 
	 */
	public void attach(SecSignerApp handler)
	{
		this.handler = handler;
		// The setting is read once, so later changes to the handler's settings do not reach this
		// view; a null handler fails here.
		this.enabled = handler.getSettings().isEnabled();
	}
	
	/**
	 * Returns the handler.
	 * @return SecSignerApp
	 */
	public SecSignerApp getHandler()
	{
		return handler;
	}
	/**
	 * Laedt eine Nachricht.
	 * @param msgkey
	 * @return
	 */
	public String getMessage(final int msgkey)
	{
		return MessageCatalog.getText(msgkey);
	}

	/**
	 * Gets the window.
	 * @return Window
	 */
	public Window getWindow()
	{
		return window;
	}
	
	private final void clearWindow() {
		window = null;
	}
	
	protected void closeWindow() {
		final Window window = getWindow();
		if (window != null) {
			window.dispose();
		}
		// Clearing after dispose makes a second closeWindow do nothing and makes getWindow return
		// null.
		clearWindow();
	}
	
	protected boolean isEnabled() {
		return enabled;
	}
	
	public abstract void display();

    public int getResultCode() {
        return resultCode;
    }
	
    /**
     * 
     * @param value
     */
    public void setResultCode(int value) {
        this.resultCode = value;
    }

	/**
	 * @param inFilename
	 * @param mimeType
	 * @param _data
	 * @throws IOException
	 */
	public void saveFile(final String inFilename, final String mimeType, final byte[] _data)
		throws IOException {
		if (inFilename == null) {
			throw new IOException("Cannot show file, because it has no name and extension.");
		}
		String filename = new File(inFilename).getName();
		// getName has already dropped the directory, and this drops a trailing .p7m:
		// "dir/report.pdf.p7m" becomes "report.pdf".
		if (filename.endsWith(".p7m"))
			filename = filename.substring(0, filename.lastIndexOf('.'));

		new HelpViewer(_data, filename ,null, mimeType, getHandler());
	}
	
	/**
	 * @param cmd
	 * @throws IOException
	 */
	public void showFile(String cmd, byte[] _data) throws IOException {
		// The viewer is built with the command and data but no file name or MIME type.
		@SuppressWarnings("unused")
		final HelpViewer dlg = new HelpViewer(_data, null, cmd, null, getHandler());
	}
}
