package seltato;

import java.io.File;

/**
 * Saves a signature to a given file
 */
public class SignatureExporterWithLog
{

    /**
     * Asks for a target file, preset to fileName, and writes signatureBytes only when a file was
     * chosen.
     */
    class LoggingSignatureSaveTask implements Runnable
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
        LoggingSignatureSaveTask(byte[] signatureBytes, String fileName)
        {
            this.signatureBytes = signatureBytes;
            this.fileName = fileName;
        }

        @Override
        public void run()
        {
            // Failures are not rethrown; each is logged twice, once with the exception itself and
            // once as an info line that names it.
            try
            {
                FileChooser fileChooser = new FileChooser(null, MessageCatalog
                        .getMessage(10350002), 1,
                        0, null);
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
                Logger.logException(e);
                Logger.logInfo("Could not save the signature to file: " + e);
            }
        }

    }

}
