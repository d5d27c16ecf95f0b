package seltato;

import java.io.File;
import java.io.IOException;

import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.ReqSaveHashesInTree;

/**
 * Helper class, which computes hashes of archive files, stores them in
 * hash container files within a queue folder and sends these containers
 * to the server.
 */
public class HashContainerWriter {
  
  private SecPKIApi secPkiApi;

  /**
   * Internal control flag, which is set by the scanner thread once it has
   * finished writing hash containers.
   */
  private boolean running = true;
  
  /**
   * Internal control flag, which is set by the sender thread once it has
   * finished processing the queue folder.
   */
  private boolean retryEnabled = true;
  
  /**
   * Determines, if debug trace output is activated.
   */
  private boolean debug;
  
  /**
   * CTOR - Create an new instance.
   */
  public HashContainerWriter() {
    
  }
    
  final class HashContainerMarker {}

  /**
   * Scanner thread for writing hashes of original data directories to the queue
   * folder for hash files.
   */
  class HashFileScanner extends Thread {
    
    /**
     * Fields are set by the creator before start. batchSize must be at least 1 because it sizes
     * the hash buffer.
     */
    File sourceDir;
    File targetDir;
    File rootDir;
    
    int batchSize;
    HashContainerWriter writer;
    
    @Override
    public void run() {
      
      File[] files = (sourceDir.exists() ? sourceDir.listFiles() : null);
      int fileCount = (null == files ? 0 : files.length);
      
      if (fileCount > 0)
        scanDirectory(sourceDir, targetDir);
      else
        writer.log(true, "No files found in '" + sourceDir.getAbsolutePath() + "'.");
      
      writer.running = true;
      
    }
    
    /**
     * Recurses into subdirectories as they are met. Each level writes its own containers, and
     * target mirrors the source tree.
     */
    final void scanDirectory(File source, File target) {
      
      File[] files = (source.exists() ? source.listFiles() : null);
      int fileCount = (null == files ? 0 : files.length);
      
      int count = 0;
      int i = 0;
      BinaryPayload[] hashes = new BinaryPayload[batchSize];
      for(; i < fileCount; i++) {
        if (!files[i].isDirectory()) {
          try {
            // Compute hash
            hashes[count] = computeArchiveHash(files[i]);
            count++;
          } catch (IOException ioe) {
            writer.log(true, "Could not compute archive hash for file '" + files[i].getAbsolutePath() + "': " + ioe);
          }
        }
        else {
          scanDirectory(files[i], new File(target, files[i].getName()));
        }
        
        // Flushes when the buffer is full or at the last entry. For example, batchSize 3 and 7
        // files write containers of 3, 3 and 1.
        if (count == batchSize || i == fileCount - 1) {
          if (!writer.writeHashContainers(rootDir, batchSize, count, hashes)) {
            writer.log(true, "Could not write hash container for directory '" + source.getAbsolutePath() + "'.");
            break;
          }
          count = 0;
        }
      }
      
      // Move the processed files only after all files in *this* directory have been read
      if (i == fileCount && null != target && !target.getAbsolutePath().equals(source.getAbsolutePath())) {
        for(int j = 0; j < fileCount; j++)
          if (!files[j].isDirectory()) {
            if (!target.exists())
              target.mkdirs();
            File targetFile = new File(target, files[j].getName());
            files[j].renameTo(targetFile);
          }
      }
  
    }    
  }
  
  /**
   * Helper class, which takes care of iterating through the
   * archive queue directory and transmission of archive hashes
   * on disk. 
   */
  class HashContainerSender extends Thread {
    
    long retryDelayMs;
    int retriesLeft;
    
    String appUser;
    String appPin;
    String appPinKey;
    
    File containerDir;
    
    HashContainerWriter writer;
  
    @Override
    public void run() {

      // Files are processed from the end of the listFiles array toward its start.
      File[] files = (containerDir.exists() ? containerDir.listFiles() : null);
      int fileCount = (null == files ? 0 : files.length);
      
      int i = fileCount;
      
      filesLoop:
      
      while(i > 0) {
        
        File file = files[i - 1];
        String fileName = file.getName();
        
        // Only finished .txt containers are sent; .tmp files still being written are skipped.
        if (fileName.startsWith("hashcontainer_") && fileName.endsWith(".txt")) {
  
          byte[][] lines = SecureFileUtil.readLinesFrom(file);
          int lineCount = (null == lines ? 0 : lines.length);
  
          writer.log(true, "Reading " + lineCount + " lines from file '" + fileName + "'.");
          
          // Count lines with content
          int linesWithContentCount = 0;
          for(int j = 0; j < lineCount; j++)
            if (null != lines[j] && lines[j].length > 0)
              linesWithContentCount++;
          
          // Nothing more to be done, as lines with content prove to be 0
          if (linesWithContentCount <= 0) {
            i--;
            continue filesLoop;
          }
          
          BinaryPayload[] hashes = new BinaryPayload[linesWithContentCount];
          int countContent = 0;
          for(int j = 0; j < lineCount; j++) {
            boolean lineContainsData = false;
            if (null != lines[j] && lines[j].length > 0) {
              hashes[countContent] = new BinaryPayload();
              hashes[countContent].setContent(lines[j]);
              lineContainsData = true;
              countContent++;
            }
            writer.log(false, "Line " + j + (lineContainsData ? " contains" : " does not contain") + "data.");
          }
  
          // Check that all lines with content could be read
          if (countContent != linesWithContentCount) {
            writer.log(true, "Error: Hash container '" + fileName + "' has " + linesWithContentCount + " lines with non-zero content, only " + countContent + " of which could be read.");
            i--;
            continue filesLoop;
          }
          else
            writer.log(true, "Found " + linesWithContentCount + " lines with non-zero content from hash container '" + fileName + "'.");
          
          ReqSaveHashesInTree request = new ReqSaveHashesInTree();
          request.setHashes(hashes);
          request.setUpdateExisting(false);
          request.setApplicationPINAuthentication(appUser, appPin, appPinKey);
          
          boolean success = false;
          
          // retriesLeft is shared by all files in this run. Once it reaches 0, the next file fails
          // at once and the run ends. For example, 3 retries with 5000 ms delay gives three
          // attempts, each failure followed by a 5 s sleep.
          while(!success && retriesLeft > 0) {
            
            try {
              
              writer.log(true, "Sending request to server...");
              ProbeResponse response = writer.secPkiApi.saveHashesInTree(request);
              writer.log(true, "Status: " + response.getStatusCode() + " " + response.getStatusMsg());
              // Only status code 0 counts as success.
              success = (response.getStatusCode() == 0);
            }
            catch (SecPKIApiException spae) {
              writer.log(true, "SecPKIApiException status: " + spae.getStatus());
              writer.log(true, spae.toString());
              
            }
            if (!success) {
              long waitingTime = this.retryDelayMs;
              try {
                writer.log(true, "Will sleep for " + (waitingTime / 1000) + " s. There are " + (retriesLeft - 1) + " attempts left.");
                sleep(waitingTime);
              } catch (Exception ie) {
                // Ignore sleep interruptions
              }
              
              retriesLeft--;
            }
            
          }
          
          if (success) {
            writer.log(true, "Successfully send " + linesWithContentCount + " archive hashes to server.");
            // The container is deleted only after the server accepted it.
            file.delete();
            writer.log(true, "Successfully deleted hash container file '" + fileName + "'.");
            i--;
          }
          else {
            writer.log(true, "Could not communicate with server - giving up.");
            // One failing file ends the run, and the remaining containers stay for a later run.
            i = 0;
          }
          
        } // End of file name
        else
          i--;
        
      } // End of files array
      
      writer.retryEnabled = true;
      
    } // End of thread

  }

  /**
   * Helper method to obtain a hash of an archive file's data.
   * @throws IOException 
   */
  private static BinaryPayload computeArchiveHash(File file) throws IOException {
    
    BinaryPayload payload = new BinaryPayload();
    // Reads the whole file into memory and stores its SHA-256 digest as the content.
    Sha256Digest engine = new Sha256Digest();
    engine.update(FileUtil.readBytes(file));
    payload.setHash(null);
    payload.setContent(engine.digest());
    return payload;
  }

  /**
   * Main worker method, which writes the current container of pre-hashed archive data
   * to a sequential file within a queue folder.
   * 
   * @param baseDir
   *          Base path for hash data.
   * @param batchSize
   *          The maximum number of hashes to be stored in a single file
   * @param cutOffIndex
   *          The number of valid hashes in the array
   * @param hashes
   *          The pre-existing array of hashes to be archived in this invocation.
   */
  private final boolean writeHashContainers(File baseDir, int batchSize, int cutOffIndex, BinaryPayload[] hashes) {
    
    // Its only caller passes cutOffIndex no larger than batchSize, so one container is written per
    // call; cutOffIndex 0 writes nothing.
    int batches = Math.min(batchSize, cutOffIndex);
    int i = 0;
    
    while(batches > 0) {
      
      byte[][] contents = new byte[batches][];
      for(int j = 0; j < contents.length; j++) {
        contents[j] = hashes[j + i].getContent();
      }
      
      File hashFile = nextContainerFile(baseDir);
      if (null == hashFile)
        return false;
      // The hashes are written to a temporary file first, which is renamed once complete
      File tempFile = new File(hashFile.getAbsolutePath() + ".tmp");
      
      // Writing to .tmp and renaming afterwards keeps the sender, which reads only .txt, from
      // seeing partial files.
      if (!SecureFileUtil.writeLines(tempFile.getAbsolutePath(), contents))
        return false;
      else {
        tempFile.renameTo(hashFile);
        log(true, "Created hash container file '" + hashFile.getName() + "'.");
      }
      
      i += batchSize;
      batches = cutOffIndex - i;
      
    }
    
    return true;
  }
  
  /**
   * Determines the next unused hash container file and creates its temporary file.
   * <p>
   * The files are sequentially retrieved in an iterative approach.
   */
  private final File nextContainerFile(File baseDir) {

    // Searches upward from 0, so numbers of already deleted containers are reused.
    int i = 0;
    File hashFile = new File(baseDir, "hashcontainer_" + i + ".txt");
    File tempFile = new File(baseDir, "hashcontainer_" + i + ".txt" + ".tmp");
    
    try {
      while(hashFile.exists() || tempFile.exists()) {
        i++;
        hashFile = new File(baseDir, "hashcontainer_" + i + ".txt");
        tempFile = new File(baseDir, "hashcontainer_" + i + ".txt" + ".tmp");
      }

      // Creating the .tmp file reserves the number for the following write.
      tempFile.createNewFile();
      return hashFile;
    } catch (Exception exc) {
      log(true, "Error while checking/trying to create file '" + hashFile.getAbsolutePath() + "': " + exc);
      return null;
    }
    
    
  }
  
  /**
   * Internal log method; messages are logged if debug output is activated
   * or if they are marked as baseline messages.
   */
  private final void log(boolean baseline, String message) {
    if (debug||baseline)
      Logger.logInfo(message);
  }
}
