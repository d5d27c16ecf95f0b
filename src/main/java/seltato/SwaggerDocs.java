package seltato;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds Swagger 2.0 descriptions as nested LinkedHashMaps, which keep the keys in insertion
 * order.
 */
public final class SwaggerDocs
{
  /**
   * Type names used as array item refs without the "#/definitions/" prefix.
   */
  private static List<String> primitiveTypes=new ArrayList<>();
  static
  {
    primitiveTypes.add("boolean");
    primitiveTypes.add("integer");
    primitiveTypes.add("number");
    primitiveTypes.add("string");
    primitiveTypes.add("object");
  }
  
  /**
   * Builds the swagger 2.0 description of the given REST request classes.
   * 
   * @param rr used to create an instance of every REST request class and to resolve the host of the description
   */
  public static Map<String,Object> buildSwagger(RestRequestHandler rr, AppContext ac, String title, String description, String version, String basePath, final String... classNames)
  {
    Map<String,Object> pathsMap=new LinkedHashMap<>();
    
    Map<String,Object> definitionsMap=new LinkedHashMap<>();
    
    // Each class is instantiated with the handler's connection, request, path, org and session. A
    // class whose base path lies outside basePath, or that fails in any way, adds an error entry
    // to paths instead of stopping the loop.
    for (String requestName:classNames)
    {
      try
      {
        RestRequestHandler requestInstance=RestRequestFactory.createByName(requestName, rr.getServerConnection(), rr.getHttpRequest(), rr.getPath(), rr.getOrgId(), rr.getServerSession());
        if (!requestInstance.getBasePath().startsWith(basePath))
          throw new ErrorCodeException("Request URL '" + requestInstance.getBasePath() + "' does not start with specified base path '" + basePath + "'.");
        
        // Both description methods are optional and found by reflection; a missing one is skipped.
        // Later classes overwrite earlier entries with the same path or type name.
        Method method=null;
        try
        {
          method=requestInstance.getClass().getMethod("getSwaggerDescription");
        }
        catch (NoSuchMethodException|SecurityException ignored) {}
        if (method!=null)
        {
          @SuppressWarnings("unchecked")
          Map<String,Object> paths=(Map<String,Object>) method.invoke(requestInstance);
          pathsMap.putAll(paths);
        }
        
        Method typeDefinitionsMethod=null;
        try
        {
          typeDefinitionsMethod=requestInstance.getClass().getMethod("getSwaggerTypeDefinitions");
        }
        catch (NoSuchMethodException|SecurityException ignored) {}
        if (typeDefinitionsMethod!=null)
        {
          @SuppressWarnings("unchecked")
          Map<String,Object> defs=(Map<String,Object>) typeDefinitionsMethod.invoke(requestInstance);
          definitionsMap.putAll(defs);
        }
      }
      catch (ClassNotFoundException e)
      {
        Logger.logError("Cannot get instance of REST request '" + requestName + "': " + e.getMessage());
        pathsMap.putAll(buildErrorResponse(requestName, "Cannot get instance of REST request '" + requestName + "'", e));
      }
      catch (InvocationTargetException e)
      {
        // The cause holds the real failure; the wrapper is used only when there is none.
        Logger.logException(e.getCause(), "Cannot get instance of REST request '" + requestName + "': " + e.getMessage());
        pathsMap.putAll(buildErrorResponse(requestName, "Cannot invoke method for swagger description  of REST request '" + requestName + "'", e.getCause()==null?e:e.getCause()));
      }
      catch (Exception e)
      {
        Logger.logException(e,"Cannot get instance of REST request '" + requestName + "'");
        pathsMap.putAll(buildErrorResponse(requestName, "Exception when generating swagger description of REST request '" + requestName + "'", e));
      }
    }
    
    Map<String,Object> result=new LinkedHashMap<>();
    
    result.put("swagger", "2.0");
    result.put("basePath", basePath);
    // Only https is advertised.
    result.put("schemes", new String[]{ "https"});
    
    // Null when the organisation has no base URL.
    result.put("host", resolveHost(rr.getOrgId()));
    
    Map<String,Object> infoMap=new LinkedHashMap<>();
    infoMap.put("title", title);
    infoMap.put("version", version);
    // A null or empty description is replaced by a generated one naming the server and the base
    // path.
    if (description==null || description.isEmpty())
      description="Swagger description of Nimbus Auth Server REST Api (Server: "+AppContext.getInstance().getServerName()+") for REST URLs " + basePath;
    infoMap.put("description",description);
    result.put("info", infoMap);
    
    result.put("paths",pathsMap);
    
    result.put("definitions",definitionsMap);
    
    return result;
  }
  
  
  private static String resolveHost(Long orgId)
  {
    String url=OrgConfigDao.getBaseUrl(orgId);
    
    if (url==null || url.isEmpty())
    {
      Logger.logWarning("Did not find a value of property 'secsignidserver.baseurl' for Nimbus Auth Server Base URL.");
      return null;
    }
    String host=null;
    try
    {
      host=new URI(url).getHost();
    }
    catch (Exception e)
    {
      Logger.logWarning("Could not get host from '" + url + "': " + e.getMessage());
    }
    if (host==null)
    {
      host=url;
      // get rid of scheme
      int i=host.indexOf("://");
      if (i>-1)
        host=host.substring(i+3);
    }
    if (host.startsWith("www."))
      host=host.substring(4);
    if (host.lastIndexOf(':')>0)
      return host.substring(0,host.lastIndexOf(':'));
    return host;
  }
  
  
  /**
   * Builds a parameter or response object, e.g. when building the definitions section.
   * 
   * @param description
   *          A short description of the parameter or response.
   * @param schemaRef
   *          The reference of the schema, written as {@code "schema": { "$ref": schemaRef }}. If null, no schema is added.
   * 
   * @return the parameter or response {@link Map}
   */
  public static Map<String,Object> buildSchema(String description, String schemaRef)
  {
    return buildTypedSchema(description, schemaRef, (String)null);
  }
  
  
  /**
   * Builds a parameter or response object, e.g. when building the definitions section.<br>
   * <br>
   * For the schemaType {@code "array"} it creates {@code "schema": { "type": "array", "items": { "$ref": schemaRef } }}, where a null schemaRef
   * becomes {@code "string"} and a schemaRef that is neither a primitive type nor starts with {@code "#/"} gets the prefix {@code "#/definitions/"}.<br>
   * For any other schemaType and a schemaRef that is not null it creates {@code "schema": { "$ref": schemaRef }}.
   * 
   * @param description
   *          A short description of the parameter or response.
   * @param schemaRef
   *          The reference of the schema or of the array items.
   * @param schemaType
   *          The type of the parameter or response object, only {@code "array"} is handled.
   * 
   * @return the parameter or response {@link Map}
   */
  public static Map<String,Object> buildTypedSchema(String description, String schemaRef, String schemaType)
  {
    Map<String,Object> result=new LinkedHashMap<>();
    
    if ("array".equals(schemaType))
    {
      Map<String,Object> arraySchema=new LinkedHashMap<>();
      arraySchema.put("type",schemaType);
      
      Map<String,Object> itemsSchema=new LinkedHashMap<>();
      arraySchema.put("items",itemsSchema);
      
      if (schemaRef==null)
        schemaRef="string";
      else if (!primitiveTypes.contains(schemaRef) && !schemaRef.startsWith("#/"))
        schemaRef="#/definitions/"+schemaRef;
      itemsSchema.put("$ref",schemaRef);
      
      result.put("schema",arraySchema);
    }
    else
    {
      // Without a ref the result holds only the description.
      if (schemaRef!=null)
      {
        Map<String,Object> tempMap=new LinkedHashMap<>();
        tempMap.put("$ref",schemaRef);
        
        result.put("schema",tempMap);
      }
    }
    
    result.put("description",description);
    
    return result;
  }
  
  
  /**
   * Builds an operation object.
   * 
   * @param tags
   *          Tags are used by the swagger-ui to group the requests.
   * @param operationId
   *          The id of the operation.
   * @param produces
   *          The content types the operation produces.
   * @param summary
   *          A short summary of the operation.
   * @param description
   *          A description of the operation. If null {@code summary} is set.
   * 
   * @return the operation {@link Map}
   */
  public static Map<String,Object> buildOperation(String[] tags, String operationId, String[] produces, String summary, String description)
  {
    // tags and produces are stored as the given arrays, even when null.
    Map<String,Object> getOp=new LinkedHashMap<>();
    getOp.put("tags",tags);
    if (summary!=null)
      getOp.put("summary", summary);
    if (description==null)
      description=summary;
    if (description!=null)
      getOp.put("description", description);
    getOp.put("operationId",operationId);
    getOp.put("produces",produces);
    
    return getOp;
  }
  
  
  /**
   * Builds a path entry keyed by the exception class name. Its GET operation shows the message and
   * stack trace, so the failure appears in the Swagger UI.
   */
  private static Map<String,Object> buildErrorResponse(String apiPath, String swaggerFallbackMessage, Throwable e)
  {
    Map<String,Object> pathMap=new LinkedHashMap<>();
    
    Map<String,Object> typeMap=new LinkedHashMap<>();
    pathMap.put(e.getClass().getName(),typeMap);
    
    // Shows "NullPointerException" for an NPE, the cause's message when there is no message but a
    // cause, else the class name.
    String errorName=e instanceof NullPointerException||(e.getMessage()==null&&e.getCause()!=null)?e instanceof NullPointerException?"NullPointerException":e.getCause().getMessage():e.getClass().getName();
    StringWriter sw=new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    
    Map<String,Object> requestObj=buildOperation(new String[]{ apiPath }, "error", new String[]{ "text/plain; charset=utf-8" }, swaggerFallbackMessage, swaggerFallbackMessage + ": " + errorName + "\n<p>&nbsp;</p><pre>" + sw + "</pre>");
    typeMap.put("get",requestObj);
    
    Map<String,Object> responses=new LinkedHashMap<>();
    requestObj.put("responses",responses);
    // The 500 response carries the full stack trace as its description.
    responses.put("500",buildSchema(sw.toString(),null));
    
    return pathMap;
  }
}
