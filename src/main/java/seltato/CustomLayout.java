/*
 * Serves the files of a custom layout from one of two sources: a folder under the server root,
 * when the configuration allows folder layouts, or a zip archive at the given path. Every lookup
 * checks layoutDir first and falls back to zipArchive, so a resolved folder hides the archive even
 * when both are set. The constructor resolves both sources, derives the theme name from the path
 * and then loads translation bundles through getFile. Later reads reload those bundles whenever
 * LocalizationUtil reports that a reload is due. Logo and admin icon bytes are found by reading
 * custom.css and template_metatags_admin.html from the same sources.
 */
package seltato;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CustomLayout
{  
  /**
   * Set only when the path names an existing file that opens as an archive, otherwise null.
   * layoutDir holds the normalized folder path and is null unless folder layouts are allowed, a
   * server root is set and the folder exists.
   */
  private JarArchive           zipArchive;
  private String               layoutDir;
  private String               themeName;
  private Map<String,Map<String,String>> translations;
  
  
  /**
   * With no link children this returns null, and with exactly one it returns that link's href.
   * With several it returns the href of the first link whose rel is "icon", else the href of the
   * first link, so a link without rel never matches. XML parse errors are rethrown as IOException.
   */
  public static String parseIconHref(byte[] templateCustomBytes) throws IOException
  {
    XmlElement root;
    try
    {
      root = XmlParser.parse(templateCustomBytes);
    }
    catch(ParseException pexc)
    {
      throw new IOException(pexc.getMessage(),pexc);
    }
    XmlElement[] linkTags = root.getChildren("link");
    if(linkTags == null || linkTags.length == 0)
      return null;
    
    if(linkTags.length == 1)
      return java.util.Objects.toString(linkTags[0].getAttribute("href"), null);
    
    XmlElement linkTag = Stream.of(linkTags).filter(l -> String.valueOf(l.getAttribute("rel")).equals("icon")).findFirst().orElse(linkTags[0]);
    return java.util.Objects.toString(linkTag.getAttribute("href"), null);
  }
  
  
  private static String extractThemeName( String zipPath )
  {
    String themeName;
    
    Logger.logInfo("Extract theme name from custom layout '"+zipPath+"'");
    
    String onlyFileName = StringUtils.strip(zipPath, "/");
    
    if(StringUtils.isNotEmpty(onlyFileName))
    {
      onlyFileName = PathUtils.getFileName(onlyFileName);
      themeName = PathUtils.stripFileName(onlyFileName);
      
      // The suffix is 12 characters long, so 'blue-cust-layout' becomes 'blue'. Names without the
      // suffix are kept unchanged.
      if(themeName.endsWith("-cust-layout"))
        themeName = themeName.substring(0, themeName.length() - 12);
      
      Logger.logInfo("Extracted theme name '"+themeName+"'");
    }
    else
      themeName = null;
    
    return themeName;
  }
  
  public CustomLayout(String zipPath )
  {
    Logger.logInfo("Load custom layout from '"+zipPath+"'");
    
    // Stays false if reading the setting throws, so the layout then comes only from the archive.
    boolean allowDirectoryLayout = false;
    try
    {
      allowDirectoryLayout = AppContext.getInstance().getConfig().isDirectoryLayoutAllowed();
    }
    catch(Exception ignore) {}
    
    if( allowDirectoryLayout )
    {
      String serverRoot = AppContext.getInstance().getConfig().getPriorityServerRoot();
      
      if( serverRoot != null )
      {
        String relativePath = PathUtils.stripFileName( zipPath );

        if( relativePath != null )
        {
          // An absolute folder is used as it is when it exists, with only a warning, and is not
          // checked against the server root.
          if( new File(relativePath).isAbsolute() )
          {
            File rootDir = new File( relativePath );
            
            Logger.logWarning( "Custom layout file/path is an absolute path: '"+relativePath+"'. "
                             + "Use a path which is a subfolder of server root." );
            if( rootDir.exists() )
              layoutDir = Paths.get(rootDir.getAbsoluteFile().toURI()).normalize().toString();
          }
          else
          {
            // Prevent path traversal attack and Path Manipulation by
            // rebuilding the directory path using the predefined server directory.
            File rootDir = new File( serverRoot+'/'+relativePath+'/' );
            Path parent = Paths.get(rootDir.getAbsoluteFile().toURI()).normalize();
            // Normalizing folds '..' segments before the prefix test. For example, root /srv with
            // the relative path a/../../etc normalizes to /etc, which fails startsWith, so
            // layoutDir stays null.
            if( parent.startsWith( Paths.get(new File(serverRoot).getAbsoluteFile().toURI()).normalize()) )
            {
              if( rootDir.exists() )
                layoutDir = parent.toString();
            }
          }
        }
      }
    }
    
    // The archive is opened whatever the folder result was. A failure to open it is logged and
    // leaves zipArchive null.
    if( (zipPath != null) && new File( zipPath ).isFile() )
    {
      try
      {
        this.zipArchive = new JarArchive( zipPath );
      }
      catch( Exception exc )
      {
        Logger.logException( exc, "Could not load custom layout zip " + zipPath );
      }
    }
    
    this.themeName = extractThemeName(zipPath);
    
    // Must run last, because the bundles are read through getFile, which needs layoutDir and
    // zipArchive already set.
    loadTranslations();
  }
  
  private final void loadTranslations()
  {
    translations = LocalizationUtil.loadBundles(this::getFile);
  }
  
  /**
   * In folder mode, names whose files are missing are left out, so the array can be shorter than
   * names and positions no longer match. With neither source the result is null.
   */
  public HttpResponse[] getFiles(String... names)
  {
    if( layoutDir != null )
    {
      List<HttpResponse> responses = new ArrayList<>();
      for( String name : names )
      {
        HttpResponse file = readFile( name, new File( layoutDir + "/" + name ) );
        if( file != null )
          responses.add( file );
      }
      return responses.toArray( new HttpResponse[0] );
    }
    else if( zipArchive == null )
      return null;
    else
    {
      return zipArchive.getFiles(names);
    }
  }
  
  public HttpResponse getFile(String name)
  {
    if( StringUtils.isEmpty(name) )
      return null;
    if( layoutDir != null )
      return readFile( name, new File( layoutDir + "/" + name ) );

    if( zipArchive == null )
      return null;
    else
      return zipArchive.getFile(name);
  }

  /**
   * Returns null both for a missing file and, after logging, for a read failure. The response
   * carries the file's last-modified time and the requested name.
   */
  private static HttpResponse readFile( String name, File file )
  {
    if( !file.exists() )
      return null;

    try
    {
      return new HttpResponse( FileUtil.readFileBytes(file),
                               file.lastModified(),
                               null,
                               name,
                               null,
                               null);
    }
    catch( IOException exc )
    {
      Logger.logException( exc );
      return null;
    }
  }
  
  public String getThemeName()
  {
    return themeName;
  }
  
  /**
   * Looks up the requested language, then 'en', then returns an empty map. If the first load gave
   * null, no reload is ever tried.
   */
  public Map<String,String> getTranslations(String langCode)
  {
    if( translations == null )
      return Collections.emptyMap();
    
    if(LocalizationUtil.isReloadDue())
      translations = LocalizationUtil.loadBundles(this::getFile);
    
    Map<String, String> result = translations.get(langCode);
    if(result == null)
      result = translations.get("en");
    
    if( result == null )
      return Collections.emptyMap();
    
    return result;
  }
  
  
  public Map<String, String> getTranslationsSubset( String subsetType )
  {
    if( translations == null )
      return Collections.emptyMap();
    
    if(LocalizationUtil.isReloadDue())
      translations = LocalizationUtil.loadBundles(this::getFile);
    
    return LocalizationUtil.collectByKey(subsetType, translations);
  }
  
  
  public boolean hasFile( String name )
  {
    if( layoutDir != null )
    {
      return new File( layoutDir + "/" + name ).exists();
    }

    if( zipArchive == null )
      return false;
    else
      return zipArchive.hasFile(name);
  }


  public boolean isDefaultLayout()
  {
    if( layoutDir != null )
      return false;
    else if( zipArchive == null )
      return true;
    else
      return zipArchive.isDefault();
  }
  
  /**
   * Read logo out of the css and load it
   */
  public byte[] getLogoBytes() throws IOException
  {
    byte[] logoBytes = null;

    // get logo filename from css
    HttpResponse customCssFile = getFile("custom.css");
    if(customCssFile == null)
      return null;
    
    String oneLineOfCss = null;
    try(BufferedReader br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( customCssFile.getContent() ) ) ))
    {
      boolean logoStarted = false;
      while( ( oneLineOfCss = br.readLine() ) != null )
      {
        oneLineOfCss = oneLineOfCss.trim();
        
        // Once a line with '#navigationwrapper .logo' has been seen, the first background-image
        // line ends the scan, whether or not a logo is found.
        if( oneLineOfCss.contains("#navigationwrapper .logo") )
          logoStarted = true;
        else if( logoStarted && oneLineOfCss.contains("background-image") )
        {
          // Takes the shortest text in the first parentheses. For example, url('img/logo.png')
          // gives 'img/logo.png', which the quote stripping turns into img/logo.png before it is
          // fetched through getFile.
          Pattern p = Pattern.compile("\\((.*?)\\)");
          Matcher m = p.matcher(oneLineOfCss);
          if(m.find())
          {
            // Quotes are stripped. A value containing "data:" goes to the Base64 decoder without the
            // part up to the first comma; anything else is looked up as a layout file.
            String logoStr = StringUtils.stripChars( m.group(1), new char[] { '\'', '\"' } );
            if( logoStr.contains("data:") )
              return Base64Encoder.decode(logoStr.substring(logoStr.indexOf(',') + 1));
            else
            {
              customCssFile = getFile(logoStr);
              if(customCssFile != null)
                return customCssFile.getContent();
            }
          }
          break;
        }
      }
    }
    
    // Reached when there is no logo rule, no value in parentheses, or no such file, and the result
    // is then null.
    return logoBytes;
  }
  
  public boolean hasRootStyles()
  {
    // look for :root in the custom css
    HttpResponse customCssFile = getFile("custom.css");
    if(customCssFile == null)
      return false;
    
    String oneLineOfCss = null;
    try(BufferedReader br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( customCssFile.getContent() ) ) ))
    {
      while( ( oneLineOfCss = br.readLine() ) != null )
      {
        if( oneLineOfCss.contains(":root") )
          return true;
      }
    }
    catch(IOException e)
    {
      Logger.logException(e);
      return false;
    }
    
    return false;
  }
  
  /**
   * Feeds template_metatags_admin.html to parseIconHref and fetches the href through getFile. It
   * returns null when the template, the href or the icon file is missing.
   */
  public byte[] getAdminIconBytes() throws IOException
  {
    // get template_metatags_admin.html
    HttpResponse adminMetaTagsFile = getFile("template_metatags_admin.html");
    if(adminMetaTagsFile == null)
      return null;

    String iconFilename = parseIconHref(adminMetaTagsFile.getContent());
    if(iconFilename == null)
      return null;

    adminMetaTagsFile = getFile(iconFilename);
    if(adminMetaTagsFile != null)
      return adminMetaTagsFile.getContent();
    
    return null;
  }
  
  @Override public String toString()
  {
    return this.themeName;
  }
}
