package seltato;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * DocumentStorageService manages the storage of document files.
 */
public class DocumentStorageService
{
  //--- A reference to the instance to this object:
  private static DocumentStorageService instance = null;

  //--- The configuration of the BLL:
  protected AppContext config = null;

  //--- The directory, relative to which all document content is referenced
  protected String contentDirectory = null;

  //--- The possible location where the binary content of documents are stored encrypted 
  // It indicates if files-underlying-objects should be encrypted with a file key.
  private boolean encrypted = false;

  //--- The type of the location where the binary content of documents are stored 
  private int storageType;

  //---- The MimePartStore which handles the storage of the underlying objects of the documents.
  private DocumentStorage store = null;

  private boolean threadsStarted = false;

  /**
   * Get the one and only instance of this class.
   *
   * @return DocumentStorageService
   */
  public static DocumentStorageService getInstance()
  {
    // Created lazily on first use. If the constructor fails, instance stays null, so the next call
    // tries again and throws again.
    if (instance == null)
    {
      try
      {
        instance = new DocumentStorageService();
      }
      catch (StatusException ex)
      {
        throw new IllegalArgumentException("Cannot create instance of DocumentStorageService: " + ex.getMessage(), ex);
      }
    }

    return instance;
  }
  
  /**
   * Creates the instance if needed. Returns true only when an external store was built; database
   * storage (type 1) leaves the store null.
   */
  public static boolean isAvailable()
  {
    DocumentStorageService service = getInstance();
    return service.getStore() != null;
  }
  
  private DocumentStorageService() throws StatusException
  {
    this.config = AppContext.getInstance();
    contentDirectory = config.getProperties().getDocumentContentDirectory();

    // Set the external storage according to the presence of a BLOB content file directory:
    if (config.getFeatures().isExternalDocumentStorageEnabled())
    {
      // These settings are read only when the external storage feature is enabled. Otherwise the
      // type is forced to 1 and encryption is off.
      storageType = config.getProperties().getDocumentStorageType();
      encrypted = config.getProperties().isDocumentEncryptionEnabled();
    }
    else {
      // 1: stored in the database
      storageType = 1;
      encrypted = false;
    }
    // Any type other than 1 needs a content directory, so a missing one aborts construction.
    if ((contentDirectory == null) && (1 != storageType))
    {
      throw new StatusException(
        "Cannot start DocumentStorageService with storage location in filesystem or S3. No document content directory provided.");
    }
    else if ((contentDirectory != null) && (1 != storageType))
    {
      Logger.logInfo(
        "DocumentStorageService will store document in an external filestore in the content file directory '" +
        contentDirectory + "'");
      
      // 3: stored in Amazon S3
      if ((3 == storageType) && encrypted)
      {
        Logger.logInfo("Create PortalLargeMimePartS3Store to store the document encrypted in Amazon AWS S3 objects.");
        store = new AmazonS3Storage(config, contentDirectory);
      }
      else if (encrypted)
      {
        Logger.logInfo("Create PortalLargeMimePartFileSystemStore to store the document encrypted in content file directory.");
        // Any other encrypted non-database type ends up here, so getStorageType reports 2 whatever
        // value was configured.
        store = new EncryptedDocumentStorage(config, contentDirectory);
        // 2: stored encrypted in the file system
        storageType = 2;
      }
      else
      {
        Logger.logInfo("Create LargeMimePartFileSystemStore to store the document unencrypted in content file directory.");
        store = new DiskDocumentStore(contentDirectory);
        // 4: stored unencrypted in the file system
        storageType = 4;
      }
    }
    else
    {
      // Reached whenever the type is 1. The store stays null, so opening a non-empty document or
      // storing one throws.
      Logger.logInfo(
        "DocumentStorageService will not store document in an external filestore since no content file directory was specifified in the properties.");
    }
  }

  public DocumentStorage getStore()
  {
    return this.store;
  }
  
  public int getStorageType()
  {
    return storageType;
  }
  
  final String getContentDirectory()
  {
    return contentDirectory;
  }
  
  public int poolEncryptionKey(String holderAlias, byte[] holderValue) throws CryptoException
  {
    // Only the encrypted file-system store accepts key shares. The S3 store is a different class,
    // so this throws even when S3 encryption is on.
    if (!(store instanceof EncryptedDocumentStorage))
      throw new CryptoException("Cannot pool file encryption key. The external store cannot handle encryption.");
    return ((EncryptedDocumentStorage)store).poolShare(holderAlias, holderValue);
  }
  
  public synchronized void startThreads()
  {
    // May run only once. The flag is set before any work, so if reading the key throws, a later
    // call still fails here.
    if (threadsStarted)
      throw new IllegalStateException("Cannot call DocumentStorageService.startThreads again.");
    
    this.threadsStarted = true;
    if ((store != null) && store.isStreamed())
    {
      if (store instanceof EncryptedDocumentStorage)
        ((EncryptedDocumentStorage)store).readEncryptedKey();
      
      if (store instanceof AmazonS3Storage)
        ((AmazonS3Storage)store).startCleanup();
    }
  }
  
  @NotNull public HttpResponse loadDocumentContent(@NotNull PortalDocument doc) throws
      ErrorCodeException, IOException
  {
    HttpResponse result = openDocumentContent(doc);
    if (result instanceof StreamFileContent)
    {
      // Reads the whole stream into memory. Responses that are not streams are returned unchanged.
      byte[] bytes = StreamUtils.readBytes(((StreamFileContent)result).getStream());
      return new HttpResponse(bytes, result.getContentType());
    }
    else
      return result;
  }
  
  @NotNull public HttpResponse openDocumentContent(@NotNull PortalDocument doc) throws FileNotFoundException,
      ErrorCodeException
  {
    Objects.requireNonNull(doc, "Cannot load document portal content. Portal document is null.");
    DocumentRecord docTO = DocumentRecord.fromDocument(doc);
    // The stream is opened at once, inside wrapInFileContent. The returned response owns it, and
    // the caller must close it.
    return wrapInFileContent(docTO, this::openDocumentStream);
  }
  
  /**
   * Creates an input stream for the given portal document. The stream maybe decrypted. The caller is
   * responsible for closing the stream.
   *
   * @param doc The document whose underlying object shall be streamed.
   * @return A stream to the document's underlying object. May be decrypted.
   */
  private final InputStream openDocumentStream(@NotNull DocumentRecord doc) throws FileNotFoundException,
      ErrorCodeException
  {
    Objects.requireNonNull(doc, "Cannot get document portal stream. Portal document TO is null.");
    // Empty documents never touch the store, so they can be read even when there is no external
    // storage.
    if (doc.getSize() == 0L)
      return new ByteArrayInputStream(new byte[0]);
    
    // Normally the case if the document is stored in a file structure
    if (store == null)
    {
      throw new ErrorCodeException("Database storage not implemented yet for portal documents.");
    }
    else
      return store.openDocumentStream(doc);
  }
  
  /**
   * Writes the content of the portal document to the given stream and closes the stream if requested.
   *
   * @param doc The document whose underlying object shall be written.
   * @param outStream The stream to write to.
   * @param do_close Whether the stream is closed afterwards.
   */
  public void writeDocumentTo(@NotNull PortalDocument doc, OutputStream outStream, Boolean do_close) throws FileNotFoundException,
      IOException, ErrorCodeException
  {
    Objects.requireNonNull(doc, "Cannot write document portal to stream. Portal document is null.");
    DocumentRecord docTO = DocumentRecord.fromDocument(doc);
    
    // The input stream is always closed. The output stream is flushed in every case but closed
    // only when do_close passes isExactlyTrue.
    try (InputStream is = this.openDocumentStream(docTO))
    {
      StreamUtils.copy(is, outStream);
      outStream.flush();
      if (SoapRequestUtils.isExactlyTrue(do_close))
        outStream.close();
    }
  }

  @NotNull private final HttpResponse wrapInFileContent(@NotNull DocumentRecord doc, @NotNull StreamCreator streamCreator) throws
      FileNotFoundException, ErrorCodeException
  {
    Objects.requireNonNull(doc, "Cannot wrap portal document stream in file content. Portal document TO is null.");
    Objects.requireNonNull(streamCreator, "Cannot wrap portal document stream in file content. StreamCreator is null.");
    
    return new StreamFileContent(streamCreator.createStream(doc), doc.getSize(), doc.getName11());
  }

  /**
   * Lets openDocumentStream be passed as a method reference while keeping its checked exceptions.
   */
  @FunctionalInterface private static interface StreamCreator
  {
    @NotNull public InputStream createStream(DocumentRecord doc) throws FileNotFoundException, ErrorCodeException;
  }

  public void storeDocumentContent(HttpResponse fileContent, PortalDocument doc) throws StatusException,
      ErrorCodeException
  {
    // Checked before building the record, so nothing is converted when there is no external store.
    if (store == null)
    {
      throw new ErrorCodeException("Database storage not implemented yet for portal documents.");
    }
    
    DocumentRecord docTO = DocumentRecord.fromDocument(doc);
    store.storeDocument(fileContent, docTO, true);
  }
}
