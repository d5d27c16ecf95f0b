package seltato;

import java.io.File;

/**
 * Saves a signature to a given file
 */
public class SignatureExporter
{

  /**
   * Asks for a target file, preset to fileName, and writes signatureBytes there; cancelling the
   * dialog writes nothing.
   */
  class SignatureSaveTask implements Runnable
  {

    /**
     * Holds the bytes of the signature
     */
    private byte[] signatureBytes;

    /**
     * Holds the name of the file
     */
    private String fileName;

    /**
     * @param signatureBytes the bytes of the signature to save
     * @param fileName the name of the file that the dialog proposes
     */
    SignatureSaveTask(byte[] signatureBytes, String fileName)
    {
      this.signatureBytes = signatureBytes;
      this.fileName = fileName;
    }

    @Override
    public void run()
    {
      // Every failure, including a failed write, is only logged, so run never throws out of the
      // task.
      try
      {
        FileChooser fileChooser = new FileChooser(null,
            MessageCatalog.getMessage(10350002),
            1, 0, null);
        fileChooser.setSelectedFileName(fileName);
        fileChooser.showDialog();
        File f = fileChooser.getSelectedFile();
        if (null != f)
        {
          SecureFileUtil.writeFileTo(f, signatureBytes);
        }
      }
      catch (Exception e)
      {
        Logger.logException(e, "Could not save the signature to file");
      }
    }

  }

}
