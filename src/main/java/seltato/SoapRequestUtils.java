package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.api.SecPKIRequest;

/**
 * Static helpers for reflection-based SOAP encoding and decoding of request objects, Java
 * serialization, and null-tolerant conversion and comparison. On the SOAP side, encoding reads
 * getX/isX methods and decoding calls setX methods with the same X.
 */
public class SoapRequestUtils {


    /**
     * Getters skipped when a class provides no defAttributes() whitelist. Names must match
     * exactly, including case.
     */
    private static final Set<String> excludedGetters = new HashSet<>(Arrays.asList("getClass", "getChildCount",
            "getParent", "isLeaf", "isSelectable", "getPrimaryKeyValues", "getParentId", "getChildNr", "getIdName",
            "getSortOrder", "getMaxBoNr", "getMaxLobDataSize", "getOrPatterns", "getChildren", "getQbePattern",
            "getUpdateNullAttributes", "getChildAt", "getContact", "getMergableDocumentCount", "isMergeable",
            "isObjectEqual", "getDocumentHashForAlg", "getDocumentStream", "getDataToBeSigned", "getSignedData",
            "getDeepCopy", "getDataUrl", "getIncludeDocument"));

    /**
     * Serializes an object into a gzip compressed byte array. If the object is null, null
     * is returned.
     * 
     * @param o
     *            can be null
     * @return always a valid byte array or null
     * @exception IOException
     */
    public static byte[] gzipSerialize(Serializable o) throws IOException
    {
        // Null maps to null here, and gunzipDeserialize maps null back to null, so a round trip
        // keeps null.
        if (null == o)
        {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(bos));
        oos.writeObject(o);
        oos.flush();
        // Closing finishes the GZIP stream and writes its trailer. Reading bos before this would
        // give truncated data that gunzipDeserialize cannot read. Closing a ByteArrayOutputStream
        // has no effect, so bos stays readable.
        oos.close();
        return bos.toByteArray();
    }

    /**
     * Convert the given request object into a SOAP request and return the SOAP request as a byte array.
     * 
     * @param securityRequest
     *            the request object that becomes the SOAP body.
     * @param a_url
     *            the SOAP server URL.
     * @return the SOAP request as a byte array.
     * @throws StatusException
     */
    public static byte[] buildSecPkiRequest(SecPKIRequest securityRequest, String a_url) throws StatusException
    {
        // The credentials are read before they are cleared below. Reversing the order would send
        // no authentication. Clearing modifies the caller's request object, so it no longer
        // carries them after this call.
        String userName = securityRequest.getAccount();
        String pinStr = securityRequest.getPIN();
        String orgName = securityRequest.getOrgShortName();

        // the credentials are sent as HTTP headers, not inside the encoded request object
        securityRequest.setApplicationPINAuthentication(null, null, null);

        // The request name serves as both the wrapper tag and the SOAPAction. needType true keeps
        // the request object's own element inside the wrapper.
        return SoapRequestUtils.buildSoapHttpRequest(securityRequest, true, "secpki", securityRequest.getRequestName(),
                securityRequest.getRequestName(), a_url, new String[] { "secpki" },
                new String[] { "http://vendor.example/ws/SecPKI/" }, orgName, userName, pinStr);
    }

    /**
     * Converts the specified object into a SOAP HTTP request.
     * 
     * @param bo
     *            a valid object.
     * @param needType
     *            <code>true</code> to add the element of the encoded object itself,
     *            <code>false</code> to add only its content.
     * @param prefix
     *            a SOAP prefix.
     * @param tagName
     *            a SOAP tag name.
     * @param soapAction
     *            the SOAP action http field.
     * @param a_url
     *            the SOAP server URL.
     * @param namespacePrefixes
     *            the namespaces prefixes to be added (if not null)
     * @param namespaceURIs
     *            the namespaces URIs to be added (if not null)
     * @param orgShortName
     *            (optional) sent in the X-AuthorizeOrg header.
     * @param userName
     *            used for Basic authentication if both userName and pinStr are set.
     * @param pinStr
     *            used for Basic authentication if both userName and pinStr are set.
     * @return the SOAP request as a byte array.
     * @throws StatusException
     */
    private static byte[] buildSoapHttpRequest(Object bo, boolean needType, String prefix,
                                               String tagName, String soapAction, String a_url,
                                               String[] namespacePrefixes, String[] namespaceURIs,
                                               String orgShortName, String userName, String pinStr)
            throws StatusException
    {
        XmlElement xmlEnvelope;
        XmlElement xmlRequest;

        //
        // SOAP envelope
        //
        xmlEnvelope = new XmlElement("soapenv", "Envelope");
        xmlEnvelope.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        xmlEnvelope.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        xmlEnvelope.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

        // Body
        XmlElement xmlBody = new XmlElement("soapenv", "Body");
        xmlEnvelope.addChild(xmlBody);

        // Request XML type
        xmlRequest = new XmlElement(prefix, tagName);
        xmlBody.addChild(xmlRequest);

        // The namespace arrays are either both given or both null. They are paired by index, so
        // their lengths must match.
        if (namespacePrefixes != null && namespaceURIs != null)
        {
            if (namespacePrefixes.length != namespaceURIs.length)
            {
                throw new StatusException(
                        "Cannot add namespace declarations to soap request: the given arrays does not have the same length.");
            }

            for (int i = 0; i < namespacePrefixes.length; i++)
            {
                xmlRequest.setAttribute("xmlns:" + namespacePrefixes[i], namespaceURIs[i]);
            }
        }
        else if (namespacePrefixes != null || namespaceURIs != null)
        {
            throw new StatusException(
                    "Cannot add namespace declarations to soap request: one of the given arrays is null.");
        }

        // bo must not be null, since its class drives the whole encoding.
        Class<?> clazz = bo.getClass();

        // The fully qualified class name becomes the element name. It appears in the output only
        // when needType is true; otherwise only its children are moved under the request element.
        XmlElement xml = toSoapElement(clazz, bo, clazz.getName());

        if (needType)
        {
            xmlRequest.addChild(xml);
        }
        else
        {
            xmlRequest.addChildren(xml.getChildren());
        }

        StringBuilder xmlSoapStr = new StringBuilder();
        // The prolog declares UTF-8, matching the Content-Type charset and the byte conversion at
        // the end.
        xmlSoapStr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        try
        {
            xmlSoapStr.append(xmlEnvelope.toXml());
        }
        catch (Exception e)
        {
            throw new StatusException("Could not encode SOAP envelope: " + e.getMessage(), e);
        }

        // build the HTTP request
        CrlUrl url;
        try
        {
            url = new CrlUrl(a_url);
        }
        catch (MalformedURLException e)
        {
            throw new StatusException("Malformed SOAP server URL: " + e.getMessage(), e);
        }

        StringBuilder result = new StringBuilder();
        // HTTP/1.0 with CRLF line endings. The empty line appended after Content-Length ends the
        // header block.
        result.append("POST ").append(url.getPath()).append(" HTTP/1.0\r\n");
        result.append("Content-Type: text/xml; charset=utf-8\r\n");
        result.append("Accept: application/soap+xml, text/*\r\n");
        // The port is always written, even when it is the scheme's default.
        result.append("Host: ").append(url.getHost()).append(":").append(url.getPort()).append("\r\n");
        result.append("Pragma: no-cache\r\n");
        result.append("SOAPAction: \"").append(soapAction).append("\"\r\n");

        // Basic authentication is added only when both name and PIN are non-null. The header value
        // is base64 of "name:pin" in UTF-8, so "a:b" becomes "YTpi".
        if ((userName != null) && (pinStr != null))
        {
            Logger.logVerbose("Adding PIN auth to SOAP request.");
            String s = userName + ':' + pinStr;

            result.append("Authorization: Basic ").append(
                    new String(Base64Codec.encode(s.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8))
                    .append("\r\n");
        }

        // The org short name is base64-encoded from UTF-8 as well, so non-ASCII names survive in
        // the header.
        if (null != orgShortName)
        {
            result.append("X-AuthorizeOrg: ").append(
                    new String(Base64Codec.encode(orgShortName.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8))
                    .append("\r\n");
        }

        // Content-Length counts the UTF-8 bytes of the XML part only, not characters: "ä" is one
        // character but two bytes. The headers are not counted.
        int soapLen = xmlSoapStr.toString().getBytes(StandardCharsets.UTF_8).length;
        result.append("Content-Length: ").append(soapLen).append("\r\n");
        result.append("\r\n");
        result.append(xmlSoapStr);
        return result.toString().getBytes(StandardCharsets.UTF_8);

    }

    private static boolean extendsBusinessObject(Class<?> cls) {
        Class<?> clsRun = cls;
        Class<?> clsSuper;
        for (;;) {
          clsSuper = clsRun.getSuperclass();
          if (null == clsSuper) {
            break;
          }
          // The match is by class name rather than by type and starts at the superclass. The class
          // named welroren.bo.BO itself therefore returns false, and interfaces are never
          // considered.
          if (clsSuper.getName().equals("welroren.bo.BO")) {
            return true;
          }
          clsRun = clsSuper;
        }
        return false;
      }
    

	/**
         * Gets the properties that are specified by defAttributes() in the business object or null if
         * defAttributes() is not defined
         * @param cls
         *            the class to inspect
         * @return the attribute names or null
         */
	 
        public static String[] getDefAttributeNames(Class<?> cls)
     
        {
    
            String[] defAttributes = null;
            String cn = cls.getName();
    
            if (extendsBusinessObject(cls)) {
                try {
                    // The class is instantiated through its public no-argument constructor just to
                    // read defAttributes(). A failure before defAttributes() returns is logged and
                    // yields null, which sends the caller to the excludedGetters blacklist. That
                    // includes a missing constructor, a class that is not an Entity, or a null
                    // array. A later failure returns the bare defAttributes() list, without "id"
                    // or the provider names.
                    Entity bo = (Entity) cls.getConstructor().newInstance();
                    defAttributes = bo.defAttributes();
                    List<String> additional = new LinkedList<String>(Arrays.asList(defAttributes));
                    // "id" is always whitelisted, so getId is encoded even when defAttributes()
                    // does not list it. StringListProvider names are appended after it. Duplicates
                    // are harmless, since the list is only searched.
                    additional.add("id");
    
                    if (bo instanceof StringListProvider)
                    {
                        StringListProvider sp = (StringListProvider) bo;
                        additional.addAll(Arrays.asList(sp.getNames()));
                    }
    
                    return additional.toArray(new String[] {});
    
                } catch (Exception e) {
                    Logger.logException(e, "Could not get defAttributes of " + cn);
                }
            }
    
            return defAttributes;
        }
    

        /**
         * Encodes the properties of the specified object
         * for a SOAP request.
         * 
         * @param cls
         *            the class that is extended.
         * @param obj
         *            a valid object or null.
         * @param name
         *            the name of the request/response item.
         * @return a valid XML element.
         * @exception StatusException
         */
        public static XmlElement toSoapElement(Class<?> cls, Object obj, String name) throws StatusException
        {
            return toSoapElementWithCase(cls, obj, name, true);
        }

    

    /**
         * Encodes the properties of the specified object
         * for a SOAP request.
         * 
         * @param cls
         *            the class that is extended
         * @param obj
         *            a valid object or null.
         * @param name
	 *            the name of the request/response item.
	 * @param first_upper
	 *            upper case the first letter of a property
         * @return a valid XML element.
         * @exception StatusException
         */
         
        public static XmlElement toSoapElementWithCase(Class<?> cls, Object obj, String name, boolean first_upper)
                throws StatusException
        {
    
            String cn = cls.getName();
            XmlElement xml;
            XmlElement xmlNew;
            Method[] methods;
            Object objProp;
            Method method;
            int pos;
    
            xml = new XmlElement(null, name);
    
            if (null != obj)
            {
                // The branch is chosen by cls, not by obj.getClass(). For getter results, cls is
                // the declared return type, so a primitive int property arrives with cn "int" and
                // a boxed value. A property declared as Object also lands here and is written as
                // its toString().
                if (cn.startsWith("java.lang.") || cn.startsWith("java.math.") || cn.equals("int") || cn.equals("boolean")
                        || cn.equals("byte") || cn.equals("char") || cn.equals("double") || cn.equals("float")
                        || cn.equals("long") || cn.equals("short"))
                {
                    // just add the String-representation of the object.
                    xml.addText(new XmlText(obj.toString(), true));
                }
                else if (cn.equals("java.util.Date"))
                {
                    String javaVersionStr = null;
                    SimpleDateFormat dateFormat;
                    String dateStr;
                    int javaVersion;
                    String dateComplete;
    
                    javaVersionStr = System.getProperty("java.version");
                    javaVersion = 4;
                    // only old "1.x" version strings carry the minor version at this position
                    if (null != javaVersionStr && javaVersionStr.startsWith("1."))
                    {
                        try
                        {
                            // For a version string like "1.8.0", the character at index 2 is "8".
                            // Strings without the "1." prefix, such as "11" or "17", skip this and
                            // keep the default of 4. A non-digit at index 2, or a string too short
                            // to have one, also keeps 4.
                            javaVersion = Integer.parseInt(javaVersionStr.substring(2, 3));
                        }
                        catch (Exception e)
                        {
                            // keep the default version
                        }
                    }
    
                    // Any version above 3, parsed or default, uses the pattern with an offset. The
                    // date is formatted in the JVM default time zone.
                    if (javaVersion > 3)
                    {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                    }
                    else
                    {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    }
    
                    dateStr = dateFormat.format(obj);
                    if (javaVersion < 4)
                    {
                        // Below version 4 the pattern has no zone, so a fixed +02:00 suffix is
                        // appended whatever the default time zone is.
                        dateComplete = dateStr + "+02:00";
                    }
                    else
                    {
                        // SimpleDateFormat's Z pattern writes the offset without a colon, such as
                        // +0200. The last two characters are split off and a colon is inserted,
                        // giving +02:00 as xsd:dateTime expects. This relies on the offset being
                        // the final four digits of dateStr.
                        dateComplete = dateStr.substring(0, dateStr.length() - 2) + ":"
                                + dateStr.substring(dateStr.length() - 2);
                    }
                    xml.addText(new XmlText(dateComplete, true));
                }
                else if (cn.startsWith("["))
                {
                    // byte[] is written as a single base64 text node rather than one child per
                    // byte.
                    if (cn.equals("[B"))
                    {
                        byte[] byteArray = (byte[]) obj;
                        String base64String = new String(Base64Codec.encode(byteArray, false), StandardCharsets.ISO_8859_1);
                        xml.addText(new XmlText(base64String, true));
                    }
                    else
                    {
                        Class<?> elemCls;
                        Object[] arr;
                        // Primitive arrays cannot be cast to Object[]. Each case therefore boxes
                        // the values into a wrapper array and picks the wrapper element class used
                        // for the recursive encoding.
                        switch (cn)
                        {
                        case "[Z":
                            elemCls = Boolean.class;
                            boolean[] booleanArray = (boolean[]) obj;
                            arr = new Boolean[booleanArray.length];
                            for (int i = 0; i < booleanArray.length; i++)
                            {
                                arr[i] = booleanArray[i];
                            }
                            break;
                        case "[I":
                            elemCls = Integer.class;
                            int[] intArray = (int[]) obj;
                            arr = new Integer[intArray.length];
                            for (int i = 0; i < intArray.length; i++)
                            {
                                arr[i] = intArray[i];
                            }
                            break;
                        case "[J":
                            elemCls = Long.class;
                            long[] longArray = (long[]) obj;
                            arr = new Long[longArray.length];
                            for (int i = 0; i < longArray.length; i++)
                            {
                                arr[i] = longArray[i];
                            }
                            break;
                        case "[S":
                            elemCls = Short.class;
                            short[] shortArray = (short[]) obj;
                            arr = new Short[shortArray.length];
                            for (int i = 0; i < shortArray.length; i++)
                            {
                                arr[i] = shortArray[i];
                            }
                            break;
                        case "[F":
                            elemCls = Float.class;
                            float[] floatArray = (float[]) obj;
                            arr = new Float[floatArray.length];
                            for (int i = 0; i < floatArray.length; i++)
                            {
                                arr[i] = floatArray[i];
                            }
                            break;
                        case "[D":
                            elemCls = Double.class;
                            double[] doubleArray = (double[]) obj;
                            arr = new Double[doubleArray.length];
                            for (int i = 0; i < doubleArray.length; i++)
                            {
                                arr[i] = doubleArray[i];
                            }
                            break;
                        case "[C":
                            elemCls = Character.class;
                            char[] charArray = (char[]) obj;
                            arr = new Character[charArray.length];
                            for (int i = 0; i < charArray.length; i++)
                            {
                                arr[i] = charArray[i];
                            }
                            break;
                        default:
                            String elemClsName;
                            // Object array class names have the form "[Lpkg.Type;", and stripping
                            // "[L" and the trailing ";" leaves "pkg.Type". For "[[I" only the
                            // leading "[" is removed, leaving "[I", which Class.forName accepts as
                            // the inner array class. This lets nested arrays encode recursively.
                            if (cn.startsWith("[["))
                            {
                                elemClsName = cn.substring(1);
                            }
                            else
                            {
                                elemClsName = cn.substring(2, cn.length() - 1);
                            }
    
                            try
                            {
                                elemCls = Class.forName(elemClsName);
                            }
                            catch (Exception e)
                            {
                                throw new StatusException("Array class " + elemClsName + " not found for SOAP: " + e);
                            }
                            arr = (Object[]) obj;
                            break;
                        }
                        for (Object o : arr)
                        {
                            // Every element is named after the array's own element with "Elem"
                            // appended, so a property "Items" yields children "ItemsElem". A null
                            // element still produces a child, because toSoapElement emits the bare
                            // tag for null.
                            String elemName = name + "Elem";
                            xmlNew = toSoapElement(elemCls, o, elemName);
                            xml.addChild(xmlNew);
                        }
                    }
                }
                else if (cn.equals("java.util.Vector"))
                {
                    throw new StatusException(
                            "Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
                }
                else if (cn.equals("java.util.Hashtable"))
                {
                    throw new StatusException(
                            "Hashtable not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
                }
                else if (cls.isEnum()) {
                    // Enums are written by constant name, and fromSoapElement reads them back with
                    // Enum.valueOf, so the text must match a constant name exactly.
                    xml.addText(new XmlText(((Enum<?>) obj).name()));
                }
                else
                {
                    // None of the above. Now we get all the properties
                    // specified as defAttributes in the super class bo
                    String[] defAttribs = getDefAttributeNames(cls);
                    // getMethods returns public methods, including inherited ones, in no
                    // particular order, so the order of child elements is not fixed. A null
                    // defAttribs means there is no whitelist and excludedGetters applies instead.
                    methods = cls.getMethods();
                    for (int i = 0; i < methods.length; i++)
                    {
                        method = methods[i];
                        String fieldName = null;
    
                        String methodName = method.getName();
                        if (methodName.startsWith("get"))
                        {
                            pos = 3;
                        }
                        else if (methodName.startsWith("is"))
                        {
                            pos = 2;
                        }
                        else
                        {
                            pos = 0;
                        }
                        if (pos > 0 &&
                                isPropertyIncluded(methodName, defAttribs)
                                && 0 == method.getParameterCount())
                        {
                            // the method is a getter without a parameter that
                            // is in a publiced property
                            try
                            {
                                objProp = method.invoke(obj);
                            }
                            catch (Exception e)
                            {
                                throw new StatusException(
                                        "Could not encode value of " + cls + "." + methodName + " for SOAP: " + e, e);
                            }
    
                            // A null property value produces no child element at all, so the
                            // decoder never calls that setter.
                            if (null != objProp)
                            {
                                try
                                {
                                    fieldName = methodName.substring(pos);
                                    // The casing must agree with fromSoapElement, which looks up
                                    // the child named by the setter minus "set". With first_upper
                                    // true, getFoo and setFoo both map to "Foo". For example,
                                    // "isactive" becomes "Active" when first_upper is true, and
                                    // "getName" becomes "name" when it is false.
                                    if (first_upper)
                                    {
                                        if (Character.getType(fieldName.charAt(0)) != Character.UPPERCASE_LETTER)
                                        {
                                            fieldName = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                                        }
                                    }
                                    else
                                    {
                                        if (Character.getType(fieldName.charAt(0)) != Character.LOWERCASE_LETTER)
                                        {
                                            fieldName = fieldName.substring(0, 1).toLowerCase() + fieldName.substring(1);
                                        }
                                    }
                                    // The declared return type is passed, not the value's runtime
                                    // class, so a subclass value is encoded only with the
                                    // properties of the declared type.
                                    xmlNew = toSoapElement(method.getReturnType(), objProp, fieldName);
                                    xml.addChild(xmlNew);
    
                                }
                                catch (StatusException e)
                                {
                                    // Each level of recursion prefixes the failing class and
                                    // method, so a nested failure reads as a chain from the
                                    // outermost property inward.
                                    throw new StatusException("Could not encode value of " + cls + "." + methodName + " for SOAP: " + e.getMessage(), e);
                                }

                            }
                        }
                    }
                }
    
            }
            return xml;
        }
    

        public static boolean isPropertyIncluded(String methodName, String[] defAttribs)
        {
            return isPropertyIncludedWithPrefixes(methodName, defAttribs, "get", "is");
        }

        public static boolean isPropertyIncludedWithPrefixes(String methodName, String[] defAttribs, String getPrefix,
                String isPrefix)
        {
            boolean exclude = false;
    
            if (null != defAttribs)
            {
                // check if the given method name is listed in the def attribs
                exclude = true;
                for (int i = 0; i < defAttribs.length; i++)
                {
                    // Matching is case-insensitive on prefix plus attribute name, so the attribute
                    // "name" admits both getName and isName. A null prefix disables that form.
                    // While a whitelist is present the blacklist is not consulted, so a getter
                    // like getClass is left out only because it is not listed.
                    if ((getPrefix != null && methodName.equalsIgnoreCase(getPrefix + defAttribs[i]))
                            || (isPrefix != null && methodName.equalsIgnoreCase(isPrefix + defAttribs[i])))
                    {
                        exclude = false;
                        break;
                    }
                }
            }
            else
        {
            // Without a whitelist, every getter is included except those named exactly in
            // excludedGetters. The set lookup is case-sensitive.
            exclude = excludedGetters.contains(methodName);
        }
        return !exclude;
    }

    /**
	 * Decodes the properties of the specified class
     * form a SOAP request.
     * 
	 * @param cls
	 *            a class that implements the java.io.Serializable primitive or SOAP class.
	 * @param xml
	 *            a valid XML element with a valid text value.
     * @return an instance of the class.
     * @exception StatusException
     */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    public static Serializable fromSoapElement(Class cls, XmlElement xml) throws StatusException
    {
        String cn = cls.getName();
        Serializable obj;
        String propName;
        String initStr;
        Class<?> paraClass;
        XmlText xmlTextData;
        Class<?> elemCls = null;
        XmlElement[] items;
        Object[] objItems;
        int count;
        Object o;
        Method[] methods;
        Method method;
        String methodName;
        XmlElement xmlHelp;
        Class<?> propCls;
        Class<?> callCls;

		if (cn.startsWith("java.lang.") || cn.startsWith("java.math."))
        {
            try
            {
                // Character has no String constructor, so it is built from the first character of
                // the text: "ab" decodes as 'a', and empty text fails with a StatusException from
                // the catch below. Other java.lang and java.math types need a public String
                // constructor, or the lookup throws and is wrapped.
                Constructor<?> constructor = cls == Character.class ? null : cls.getConstructor(String.class);
                initStr = xml.getText();
                // Missing text decodes to null before any constructor is called, rather than
                // failing.
                if (null == initStr)
                {
                    return null;
                }
                if (null == constructor)
                {
                    obj = Character.valueOf(initStr.charAt(0));
                }
                else
                {
                    obj = (Serializable)constructor.newInstance(initStr);
                }
            }
            catch (Exception e)
            {
                throw new StatusException("Constructor of primitive " + cn + " failed: " + e, e);
            }
            if (null == obj)
            {
                throw new StatusException("Null instance created of request object of " + cn);
            }
        }
        else if (cn.charAt(0) == '[')
        {
            if (cn.equals("[B"))
            {
                xmlTextData = xml.getTextNode();
                if (xmlTextData != null)
                {
                    return Base64Codec.decode(xmlTextData.getValue());
                }
                else
                {
                    return null;
                }
            }
            else
            {
                Class<?> primCls = null;
                switch (cn)
                {
                case "[Z":
                    elemCls = Boolean.class;
                    primCls = boolean.class;
                    break;
                case "[I":
                    elemCls = Integer.class;
                    primCls = int.class;
                    break;
                case "[J":
                    elemCls = Long.class;
                    primCls = long.class;
                    break;
                case "[S":
                    elemCls = Short.class;
                    primCls = short.class;
                    break;
                case "[F":
                    elemCls = Float.class;
                    primCls = float.class;
                    break;
                case "[D":
                    elemCls = Double.class;
                    primCls = double.class;
                    break;
                case "[C":
                    elemCls = Character.class;
                    primCls = char.class;
                    break;
                default:
                    String elemClsName;
                    if (cn.startsWith("[["))
                    {
                        elemClsName = cn.substring(1);
                    }
                    else
                    {
                        elemClsName = cn.substring(2, cn.length() - 1);
                    }

                    try
                    {
                        elemCls = Class.forName(elemClsName);
                    }
                    catch (Exception e)
                    {
                        throw new StatusException("Array class " + elemClsName + " not found for SOAP: " + e);
                    }
                }

                // A missing child list yields a zero-length array. The array is first built with
                // wrapper elements, because each item decodes recursively to an object. Primitive
                // targets are then unboxed into a fresh primitive array.
                items = xml.getChildElements(null);
                count = null == items ? 0 : items.length;
                objItems = (Object[]) Array.newInstance(elemCls, count);
                for (int i = 0; i < count; i++)
                {
                    o = fromSoapElement(elemCls, items[i]);
                    objItems[i] = o;
                }
                obj = objItems;
                if (primCls != null)
                {
                    if (primCls == int.class)
                    {
                        int[] objIntArray = new int[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objIntArray[i] = (Integer) objItems[i];
                        }
                        return objIntArray;
                    }
                    else if (primCls == boolean.class)
                    {
                        boolean[] objBooleanArray = new boolean[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objBooleanArray[i] = (Boolean) objItems[i];
                        }
                        return objBooleanArray;
                    }
                    else if (primCls == short.class)
                    {
                        short[] objShortArray = new short[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objShortArray[i] = (Short) objItems[i];
                        }
                        return objShortArray;
                    }
                    else if (primCls == long.class)
                    {
                        long[] objIntArray = new long[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objIntArray[i] = (Long) objItems[i];
                        }
                        return objIntArray;
                    }
                    else if (primCls == float.class)
                    {
                        float[] objFloatArray = new float[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objFloatArray[i] = (Float) objItems[i];
                        }
                        return objFloatArray;
                    }
                    else if (primCls == double.class)
                    {
                        double[] objDoubleArray = new double[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objDoubleArray[i] = (Double) objItems[i];
                        }
                        return objDoubleArray;
                    }
                    else if (primCls == char.class)
                    {
                        char[] objCharArray = new char[objItems.length];
                        for (int i = 0; i < objItems.length; i++)
                        {
                            objCharArray[i] = (Character) objItems[i];
                        }
                        return objCharArray;
                    }
                }
            }
        }
        else if (cn.equals("java.util.Vector"))
        {
            throw new StatusException(
                    "Vector not supported in SOAP request, because the type of the elements is unknown. Use an array instead.");
        }
        else if (cn.equals("java.util.Date"))
        {
            initStr = xml.getText();
            try
            {
                return DateUtils.parseXmlDateTime(initStr);
            }
            catch (ParseException e)
            {
                throw new StatusException(e.getMessage(), e);
            }
        }
        else if (cls.isEnum()) {
            // The text must equal a constant name exactly. An unknown name throws
            // IllegalArgumentException, which is not wrapped in StatusException.
            return Enum.valueOf(cls, xml.getText());
        }
        else
        {
            try
            {
                Constructor<?> constructor = cls.getConstructor();
                // Every decoded class needs a public no-argument constructor and must implement
                // Serializable. Otherwise the failure is wrapped in a StatusException.
                obj = (Serializable) constructor.newInstance();
            }
            catch (Exception e)
            {
                throw new StatusException("Constructor of " + cn + " failed for SOAP: " + e, e);
            }

            // As in the encoder, getMethods order is unspecified, so setters run in no fixed
            // order. Setters that read each other's values must not rely on a sequence.
            methods = cls.getMethods();
            for (int i = 0; i < methods.length; i++)
            {
                method = methods[i];
                methodName = method.getName();
                if (methodName.startsWith("set"))
                {
                    // "setFoo" looks for the child "Foo". This pairs with encoded output only when
                    // toSoapElement ran with first_upper true.
                    propName = methodName.substring(3);
                    try
                    {
                        xmlHelp = xml.getChild(propName);
                    }
                    catch (Exception e)
                    {
                        throw new StatusException("Could not get XML child of " + cn, e);
                    }

                    if (null == xmlHelp)
                    {
                        // When a property's own element is absent, two alternate element names are
                        // accepted: ErrorMessageStatus for StatusCode and ErrorMessage for
                        // StatusMsg. The setter name is compared case-insensitively.
                        if (methodName.equalsIgnoreCase("setStatusCode")) {
                            try {
                                xmlHelp = xml.getChild("ErrorMessageStatus");
                                if (null != xmlHelp) {
                                    Logger.logVerbose("Convert ErrorMessageStatus from old request object to StatusCode.");
                                }
                            }
                            catch (Exception e) {
                                Logger.logInfo("No XML children 'StatusCode' or 'ErrorMessageStatus' could be found for " + cn);
                            }
                        }
                        else if (methodName.equalsIgnoreCase("setStatusMsg")) {
                            try {
                                xmlHelp = xml.getChild("ErrorMessage");
                                if (null != xmlHelp) {
                                    Logger.logVerbose("Convert ErrorMessage from old request object to StatusMsg.");
                                }
                            }
                            catch (Exception e) {
                                Logger.logInfo("No XML children 'StatusMsg' or 'ErrorMessage' could be found for " + cn);
                            }
                        }
                    }

                    if (null != xmlHelp)
                    {
                        Method mSet = method;
                        Class[] paraClasses = mSet.getParameterTypes();
                        // Any public set* method whose element is present must take exactly one
                        // parameter. Otherwise the whole decode fails, not just that property.
                        if (paraClasses.length != 1)
                        {
                            throw new StatusException("Set-method " + methodName + " of " + cn + " has " + paraClasses.length
                                    + " parameters.");
                        }
                        paraClass = paraClasses[0];
                        propCls = paraClass;
                        
                        // map primitive parameter types to their wrapper classes,
                        // as the decoded value is always an object
                        switch (paraClass.getName())
                        {
                        // A primitive class such as int.class has the name "int", which matches no
                        // branch of fromSoapElement except the constructor path, and that would
                        // fail. Hence the wrapper class is passed.
                        case "boolean":
                            callCls = Boolean.class;
                            break;
                        case "int":
                            callCls = Integer.class;
                            break;
                        case "long":
                            callCls = Long.class;
                            break;
                        case "short":
                            callCls = Short.class;
                            break;
                        case "float":
                            callCls = Float.class;
                            break;
                        case "double":
                            callCls = Double.class;
                            break;
                        case "char":
                            callCls = Character.class;
                            break;
                        default:
                            callCls = propCls;
                            break;
                        }

                        // A failure while decoding the value propagates as a StatusException. A
                        // failing setter call below is only logged, and the property keeps its
                        // constructed value.
                        o = fromSoapElement(callCls, xmlHelp);
                        try
                        {
                            mSet.invoke(obj, new Object[] { o });
                        }
                        catch (Exception e)
                        {
                            Logger.logWarning("Could not decode value of " + cls + "." + methodName + " for SOAP: " + e + ", " + o);
                            Logger.logException(e);
                        }
                    }
                }
            }
        }
        return obj;
    }

    public static Object gunzipDeserialize(byte[] a_value) throws IOException
    {
        return gunzipDeserializeStream(a_value != null ? new ByteArrayInputStream(a_value) : null);
    }

    public static Object gunzipDeserializeStream(InputStream a_stream) throws IOException
    {
        if (null == a_stream)
        {
            return null;
        }

        // The caller's stream is not closed here. ClassNotFoundException is rethrown as
        // IOException so callers handle a single exception type.
        ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(a_stream));
        Object obj;
        try
        {
            obj = ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        return obj;
    }

	/**
     * Performs a deep copy of an object by serializing and deserializing it.
     *
     * @param aObj
     *            a serializable object
     *
     * @return the new instance derived form the specified object
     *
     * @exception IOException
     */
    public static Object deepCopy(Serializable aObj) throws IOException
    {
        // Every object reachable from aObj must be Serializable, or NotSerializableException is
        // thrown. Transient fields come back with their default values.
        byte[] bytes = serializeToBytes(aObj);
		return deserializeBytes(bytes);
    }

    /**
     * Writes the object into a byte array.
     * 
     * @param aObj
     *            a valid object.
     * @return a byte array that contains the object and its currents states.
     * @exception IOException
     */
    public static byte[] serializeToBytes(Serializable aObj) throws IOException
    {
        // 512 is only the initial capacity; the buffer grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        writeSerialized(aObj, baos);
        return baos.toByteArray();
    }

    /**
     * Writes the object into the given stream and closes it.
     * 
     * @param aObj
     *            a valid object.
     * @param aStream
     *            the stream to write the object to.
     * @exception IOException
     */
    public static void writeSerialized(Serializable aObj, OutputStream aStream) throws IOException
    {
        // Closing the ObjectOutputStream also closes aStream, so callers cannot write to it
        // afterwards.
        try (ObjectOutputStream oos = new ObjectOutputStream(aStream))
        {
            oos.writeObject(aObj);
        }
    }

    /**
     * Deserializes an object form a byte array.
     * 
     * @param aSerialized
     *            a valid byte array containing the serialized object.
     * @return a valid object or null.
     * @exception IOException
     */
    public static Object deserializeBytes(byte[] aSerialized) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(aSerialized);
        return readSerialized(bais);
    }

    /**
     * Reads a object from a stream
     * 
     * @param aStream
     *            a valid stream.
     * @return a valid object or null.
     * @exception IOException
     */
    public static Object readSerialized(InputStream aStream) throws IOException
    {
        // aStream is closed as well, on return and on failure.
        try (ObjectInputStream ois = new ObjectInputStream(aStream))
        {
            return ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static Object invokeGetterByName(Object bean, String name)
            throws IllegalAccessException, InvocationTargetException
    {
        if (bean == null) {
            return null;
        }

        // The lookup key is the lower-cased name. A missing entry returns null, just like a null
        // bean, so callers cannot tell a missing getter from a null value.
        final Method method = BeanGetters.getters(bean).get(name.toLowerCase());
        if (method == null) {
            return null;
        }

        return method.invoke(bean);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeGetterByNameTyped(Object bean, String name, Class<T> cls)
            throws IllegalAccessException, InvocationTargetException {
        // The cast is unchecked, so a type mismatch shows up as ClassCastException at the caller's
        // assignment.
        return (T) invokeGetterByName(bean, name);
    }

    /**
     * Performs a simple Java type conversion to match the target type.
     *
     * @param o
     *            the source object
     * @param aClass
     *            the desired target type, however we must acknowledge here that
     *            there's no actual type safety currently, so please be sure
     *            what you're expecting here
     * @return the casted object if successful, null for an empty string,
     *         otherwise the source object
     */
    public static Object convertValue(Object o, Class<?> aClass) {
        // Null, and values already of the target type, are returned unchanged.
        if (o == null || o.getClass() == aClass || aClass.isAssignableFrom(o.getClass())) {
            return o;
        }

        Logger.logVerbose("Converting value of type " + o.getClass() + " to " + aClass);

        // do not convert empty strings
        if (o.getClass() == String.class && StringUtils.isEmpty((String) o)) {
            return null;
        }

        final Object converted;

        // add more conversions here if needed
        if (aClass == String.class) {
            converted = String.valueOf(o);
        } else if(aClass == Boolean.class) {
            // Boolean.valueOf never throws. Anything other than "true" in any case becomes false,
            // so "yes" gives false.
            converted = Boolean.valueOf(String.valueOf(o));
        } else if(aClass == Integer.class) {
            // Parse failures are not caught here: "abc" or "1.5" converted to Integer throws
            // NumberFormatException to the caller.
            converted = Integer.valueOf(String.valueOf(o));
        } else if(aClass == Long.class) {
            converted = Long.valueOf(String.valueOf(o));
        } else if(aClass == Float.class) {
            converted = Float.valueOf(String.valueOf(o));
        } else if(aClass == Double.class) {
            converted = Double.valueOf(String.valueOf(o));
        } else if(aClass == Short.class) {
            converted = Short.valueOf(String.valueOf(o));
        } else if(aClass == Byte.class) {
            converted = Byte.valueOf(String.valueOf(o));
        } else if (aClass == BinaryData.class || aClass == BinaryData.class) {
            // TODO: which encoding to use?
            converted = new BinaryData(String.valueOf(o).getBytes(StandardCharsets.UTF_8));
        } else if (aClass == byte[].class) {
            // TODO: which encoding to use?
            converted = String.valueOf(o).getBytes(StandardCharsets.UTF_8);
        } else if(aClass == Date.class) {
            if (o instanceof Number) {
                // A Number is taken as milliseconds since the epoch.
                converted = new Date(((Number) o).longValue());
            } else if (o.getClass() == String.class) {
                try {
                    // This returns directly, so a null from DateUtils.parseDate is passed on
                    // rather than replaced by the original value.
                    return DateUtils.parseDate((String) o);
                } catch(ParseException pe) {
                    converted = null;
                    Logger.logException(pe);
                }
            } else {
                converted = null;
            }
        } else {
            converted = null;
        }

        // When no conversion applies, the original object comes back, so the result need not be an
        // instance of aClass.
        if (converted == null) {
            Logger.logVerbose("Cannot convert value of type " + o.getClass() + " to " + aClass + ". Will return the original object.");
            return o;
        }

        return converted;
    }

    /**
     * Gets the string value of an object if there's any. Be careful, there's no strict type safety
     * but we're doing best effort to not throw exceptions or run into class cast exceptions.
     */
    public static String toStringOrNull(Object o) {
        if (o == null || o.getClass() == String.class) {
            return (String) o;
        }

        return o.toString();
    }

    /**
     * Gets the Date value of an object. Be careful, there's no strict type safety
     * but we're doing best effort to not throw exceptions or run into class cast exceptions.
     */
    public static Date toDate(Object o) throws ParseException {
        // A Number is taken as milliseconds since the epoch. Any type not handled here ends in a
        // ParseException with offset 0.
        if (o == null || o instanceof Date) {
            return (Date) o;
        } else if (o instanceof Calendar) {
            return ((Calendar) o).getTime();
        } else if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        } else if(o instanceof String) {
            return DateUtils.parseDate((String) o);
        }

        throw new ParseException("Object value cannot be converted into Date. Value is of type " + o
                .getClass().getName(), 0);
    }

    /**
     * The value, or the default when it is null.
     */
    public static int parseIntOr(Integer value, int defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    /**
     * Gets the Integer value of an object. Be careful, there's no strict type safety
     * but we're doing best effort to not throw exceptions or run into class cast exceptions.
     */
    public static Integer toInteger(Object o)
    {
        if (o == null || o.getClass() == Integer.class) {
            return (Integer) o;
        } else if (o instanceof Number) {
            // intValue narrows: Long 4294967297 becomes 1, and Double 3.9 becomes 3.
            return ((Number) o).intValue();
        } else if(o instanceof String) {
            // Blank strings become null after trimming. Non-numeric text throws
            // NumberFormatException.
            String s = StringUtils.trimToNull((String) o);
            return s != null ? Integer.valueOf(s) : null;
        }

        throw new NumberFormatException("Object value cannot be converted into Integer. Value is of type " + o.getClass().getName());
    }

    /**
     * Gets the Long value of an object. Be careful, there's no strict type safety
     * but we're doing best effort to not throw exceptions or run into class cast exceptions.
     */
    public static Long toLong(Object o)
    {
        if (o == null || o.getClass() == Long.class) {
            return (Long) o;
        } else if (o instanceof Number) {
            // longValue truncates fractions, so Double 2.9 becomes 2.
            return ((Number) o).longValue();
        } else if(o instanceof String) {
            String s = StringUtils.trimToNull((String) o);
            return s != null ? Long.valueOf(s) : null;
        }

        throw new NumberFormatException("Object value cannot be converted into Long. Value is of type " + o.getClass().getName());
    }

    /**
     * Gets the Float value of an object. Be careful, there's no strict type safety
     * but we're doing best effort to not throw exceptions or run into class cast exceptions.
     */
    public static Float toFloat(Object o)
    {
        if (o == null || o.getClass() == Float.class) {
            return (Float) o;
        } else if (o instanceof Number) {
            // floatValue can lose precision: Long 16777217 becomes 16777216.0.
            return ((Number) o).floatValue();
        } else if(o instanceof String) {
            String s = StringUtils.trimToNull((String) o);
            return s != null ? Float.valueOf(s) : null;
        }

        throw new NumberFormatException("Object value cannot be converted into Float. Value is of type " + o.getClass().getName());
    }

    /**
     * Gets the Boolean value of an object.
     */
    public static Boolean toBoolean(Object o) {
    	// o must not be null, since getClass is called on it. Types other than Boolean and String,
    	// such as Integer 1, yield FALSE.
    	if (o.getClass() == Boolean.class) {
    		return (Boolean) o;
    	} else if (o.getClass() == String.class) {
    		String s = (String) o;
    		return Boolean.valueOf(s);
    	}
    	return Boolean.FALSE;
    }

    /**
     * Uses reflection to build a property map from the given object.
     * The keys are the method names (supposed to be only getters)
     * without the get and is prefix.
     * The values are simply the return values of the corresponding get and is methods
     * without transforming them.
     *
     * @param o an object
     * @param ignoreNulls do not add entry into map for null values
     * @return a map
     */
    @NotNull
    public static Map<String, Object>  toPropertyMap(final Object o, final boolean ignoreNulls) {
        return toPropertyMapExcluding(o, ignoreNulls, null);
    }

    /**
     * Uses reflection to build a property map from the given object.
     * The keys are the method names (supposed to be only getters)
     * without the get and is prefix.
     * The values are simply the return values of the corresponding get and is methods
     * without transforming them.
     *
     * @param o an object
     * @param ignoreNulls do not add entry into map for null values (the methods with null
     *                    return values will be silently ignored)
     * @param excludeMethods skip these methods from output
     * @return a map
     */
    @NotNull
    public static Map<String, Object>  toPropertyMapExcluding(final Object o, final boolean ignoreNulls, final String[] excludeMethods) {
        return toPropertyMapWithExtension(o, ignoreNulls, excludeMethods, null);
    }


    /**
     * Uses reflection to build a property map from the given object.
     * The keys are the method names (supposed to be only getters)
     * without the get and is prefix.
     * The values are simply the return values of the corresponding get and is methods
     * without transforming them.
     *
     * @param o an object
     * @param ignoreNulls do not add entry into map for null values (the methods with null
     *                    return values will be silently ignored)
     * @param excludeMethods skip these methods from output
     * @param objectMapper add additional fields
     * @return a map
     */
    @NotNull
    public static <T> Map<String, Object> toPropertyMapWithExtension(final Object o, final boolean ignoreNulls, final String[] excludeMethods, final ObjectFieldMapper<T> objectMapper) {
        // A fresh mutable HashMap, empty for null input, so the @NotNull contract holds.
        final Map<String, Object> propertyMap = new HashMap<>();
        if (o == null) {
            return propertyMap;
        }

        final Class<?> objectClass = o.getClass();

        // Keys come from BeanGetters. The iteration order of the map is not relied on, except that
        // the first value seen for a key wins.
        final Map<String, Method> getters = BeanGetters.getters(o);
        final Iterator<Map.Entry<String, Method>> it = getters.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Method> item = it.next();

            if (excludeMethods != null) {
                boolean includedInExcluded = false;

                // check if method was included in excludes before adding to map
                for (String excludedMethod : excludeMethods) {
                    // Exclusions are compared case-insensitively against the keys.
                    if (item.getKey().equalsIgnoreCase(excludedMethod)) {
                        includedInExcluded = true;
                        break;
                    }
                }

                if (includedInExcluded) {
                    continue;
                }
            }

            Object objProp;
            try
            {
                // A throwing getter is logged and left out of the map instead of failing the call.
                objProp = item.getValue().invoke(o);
            }
            catch (Exception e)
            {
                Logger.logException(e, "Could not encode value of " + o.getClass().getName() + "." + item.getValue().getName() + " for map");
                continue;
            }
            // do not add entries with null values
            if (ignoreNulls && objProp == null)
            {
                // With ignoreNulls set, this also skips the mapper for this key.
                continue;
            }

            // The first value for a key is kept. A second getter for the same key only logs a
            // warning, and only when the values differ or are null.
            if(propertyMap.containsKey(item.getKey())) {
                if(!(objProp != null && objProp.equals(propertyMap.get(item.getKey())))) {
                    Logger.logWarning("Map already contains an entry for method '" + item.getKey() + "'. " +
                            "Probably there exist a get-method and an is-method in object " + o.getClass().getName() + " with the same name?");
                }
            } else {
                propertyMap.put(item.getKey(), objProp);
            }

            // add the fields provided by the mapper, after the field itself has been added
            if (objectMapper != null && objectMapper.hasField(item.getKey()) && objectMapper.getObjectClass().isAssignableFrom(objectClass)) {
                Map<String, Object> fieldMap = objectMapper.mapObject(item.getKey(), (T) o);
                if (fieldMap != null) {
                    if (objectMapper.isRequired(item.getKey())) {
                        propertyMap.putAll(fieldMap);
                    } else {
                        propertyMap.put(item.getKey(), fieldMap);
                    }
                }
            }
        }

        return propertyMap;
    }


    /**
     * Uses reflection to build a property map from the given object.
     * The keys are the method names (supposed to be only getters)
     * without the get and is prefix.
     * The values are simply the return values of the corresponding get and is methods.
     * Lists and transfer objects among the values are expanded as well.
     * The properties "hcode" and "class" are skipped.
     *
     * @param o an object
     * @param ignoreNulls do not add entry into map for null values (the methods with null
     *                    return values will be silently ignored)
     * @return a map
     */
    public static Map<String, Object> toNestedPropertyMap(final Object o, final boolean ignoreNulls) {
        final Map<String, Object> propertyMap = new HashMap<>();
        if (o == null)
        {
            return propertyMap;
        }

        final Map<String, Method> getters = BeanGetters.getters(o);
        final List<String> natives = Arrays.asList(new String[]
                {
                        "hcode", "class"
                });

        final Iterator<Map.Entry<String, Method>> it = getters.entrySet().iterator();
        while (it.hasNext())
        {
            final Map.Entry<String, Method> item = it.next();

            // Names are compared exactly, so only lower-case "hcode" and "class" are skipped.
            if(natives.contains(item.getKey())) {
                continue;
            }

            Object objProp;
            try {
                objProp = item.getValue().invoke(o);
            } catch (Exception e) {
                Logger.logException(e, "Could not encode value of " + o.getClass().getName() + "." + item.getValue().getName() + " for map: " + e.getMessage());
                continue;
            }
            // do not add entries with null values
            if (ignoreNulls && objProp == null) {
                continue;
            }

            if (objProp instanceof List) {
                // Only TransferObject elements of a List are expanded, into a new list. Other
                // elements, lists nested in lists, and non-List collections are kept as they are.
                objProp = ((List<?>) objProp).stream().map(i -> i instanceof TransferObject ? toNestedPropertyMap(i, ignoreNulls) : i).collect(Collectors.toList());
            }
            if (objProp instanceof TransferObject) {
                // Expansion recurses through TransferObject properties, so the object graph must
                // not contain cycles.
                objProp = toNestedPropertyMap(objProp, ignoreNulls);
            }

            if(propertyMap.containsKey(item.getKey())) {
                if(!(objProp != null && objProp.equals(propertyMap.get(item.getKey())))) {
                    Logger.logWarning("Map already contains an entry for method '" + item.getKey() + "'. " +
                            "Probably there exist a get-method and an is-method in object " + o.getClass().getName() + " with the same name?");
                }
            } else {
                propertyMap.put(item.getKey(), objProp);
            }
        }

        return propertyMap;
    }

    /**
     * Returns a predicate that accepts only the first element for each key
     * extracted by {@code keyExtractor}.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The predicate holds state, so one instance must serve one stream only. The concurrent
        // set lets parallel streams use it, though which duplicate is kept then is not fixed. A
        // null key throws NullPointerException, since ConcurrentHashMap rejects nulls.
        ConcurrentHashMap.KeySetView<Object, Boolean> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Unboxes a {@code Boolean} to {@code boolean}, translating {@code null}
     * to {@code false} silently. If there's any need of {@code null} check
     * otherwise, do it prior to calling this method.
     *
     * @param aValue
     *            (optional) value.
     * @return {@code true} if {@code aValue} is {@code Boolean.TRUE}, otherwise
     *         {@code false}.
     *
     */
    public static boolean unboxOrFalse(Boolean aValue) {
        if (aValue == null) {
            return false;
        } else {
            return aValue;
        }
    }

    public static Boolean orBoolean(Boolean lhs, Boolean rhs)
    {
        // Null counts as false on either side, so the result is never null.
        return unboxOrFalse(lhs) || unboxOrFalse(rhs);
    }

    /**
     * Resolves ambiguous {@code Boolean} values to have a strict
     * {@code boolean} statement. This is specifically useful in
     * cases like {@code if (b != null && b) { ... }} where b
     * would be an ambiguous state. This method is only useful if
     * we want to check for {@code b} being true. Note, that the
     * value of b is not negated in this case, even if this
     * similar to {@code if (!b) {}}. Instead, we separate the
     * "not exists" part in this case.
     *
     * @param aValue (optional) the value to check for
     * @return {@code true} iff (aValue == true)
     */
    public static boolean isExactlyTrue(Boolean aValue) {
        return Boolean.TRUE.equals(aValue);
    }

    /** Same as {@link #isExactlyTrue(Boolean)}. */
    public static boolean isTrue(Boolean aValue) {
        return Boolean.TRUE.equals(aValue);
    }

    /** Same as {@link #isNullOrFalse(Boolean)}. */
    public static boolean isNotTrue(Boolean aValue) {
        // Null counts as not true.
        return !Boolean.TRUE.equals(aValue);
    }

    /** Null-safe object comparison; two nulls are equal. */
    public static boolean isEqual(Object aLHS, Object aRHS) {
        return java.util.Objects.equals(aLHS, aRHS);
    }

    /**
     * Resolves ambiguous {@code Boolean} values.
     *
     * @param aValue (optional) the value to check for
     * @return {@code true} iff (aValue == null) || (aValue == false)
     */
    public static boolean isNullOrFalse(Boolean aValue) {
        return aValue == null || !aValue.booleanValue();
    }

    /**
     * Resolves ambiguous {@code Boolean} values.
     *
     * @param aValue (optional) the value to check for
     * @return {@code true} iff (aValue == null) || (aValue == true)
     */
    public static boolean isNullOrTrue(Boolean aValue) {
        return aValue == null || aValue;
    }

    /**
     * Resolves ambiguous {@code Boolean} values.
     *
     * @param aValue (optional) the value to check for
     * @return {@code true} iff (aValue == false)
     */
    public static boolean isExactlyFalse(Boolean aValue) {
        return Boolean.FALSE.equals(aValue);
    }


    /**
     * Null-safe object comparison.
     */
    public static boolean equalsNullSafe(Object aLHS, Object aRHS) {
        if (aLHS == aRHS) {
            return true;
        }

        // When aLHS is null and aRHS is not, aRHS.equals(null) decides the result.
        return aLHS != null ? aLHS.equals(aRHS) : aRHS.equals(aLHS);
    }

    /**
     * Null-safe object comparison for {@code non-null} values. Both
     * objects need to be {@code non-null} to be equal.
     */
    public static boolean bothNonNullEqual(Object aLHS, Object aRHS) {
        if (aLHS == null || aRHS == null) {
            return false;
        }
        return aLHS.equals(aRHS);
    }

    /**
     * Compare two numbers. The check has to address cross-cast types to apply at least
     * some fuzzy floating point comparison.
     */
    public static boolean numericEquals(Number aLHS, Number aRHS)
    {
        if (aLHS == null || aRHS == null)
        {
            return false;
        }

        if (aLHS.getClass().equals(aRHS.getClass()))
        {
            // Same-class values compare with equals, so for Double, NaN equals NaN and 0.0 differs
            // from -0.0.
            return aLHS.equals(aRHS);
        }

        if (aLHS instanceof Double || aLHS instanceof Float || aRHS instanceof Double || aRHS instanceof Float)
        {
            // After widening to double the comparison is exact: Float 0.1f and Double 0.1 are not
            // equal, since 0.1f widens to 0.10000000149011612.
            return (Double.valueOf(aLHS.doubleValue()).equals(aRHS.doubleValue()));
        }
        else
        {
            // Other mixed types compare by longValue, which truncates: BigDecimal 1.5 and Integer
            // 1 compare equal.
            return (aLHS.longValue() == aRHS.longValue());
        }
    }

    /**
     * Null-safe value comparison.
     */
    public static boolean equalsLong(Long aLHS, long aRHS) {
        // Null counts as 0, so equalsLong(null, 0) is true.
        return orDefault(aLHS, 0L).longValue() == aRHS;
    }

    /**
     * Null safe greater-than check, a {@code null} value refers to {@code false}.
     */
    public static boolean isGreaterThan(Number aLHS, long aRHS)
    {
        if (aLHS == null)
        {
            return false;
        }

        // longValue truncates, so 2.7 is not greater than 2.
        return aLHS.longValue() > aRHS;
    }

    /**
     * Null safe lower-than check, a {@code null} value refers to {@code false}.
     */
    public static boolean isLessThan(Number aLHS, long aRHS)
    {
        if (aLHS == null)
        {
            return false;
        }

        // longValue truncates toward zero, so -0.5 is not less than 0.
        return aLHS.longValue() < aRHS;
    }



    /**
     * Null-safe unwrap an object.
     *
     * @param aObject (optional) The object to be unwrapped, ommitted is substited by {@code aSupplier}
     * @param aSupplier a value supplier to be used if {@code aObject} is {@code null}
     * @return {@code aObject} if not {@code null}, {@code aSupplier.get()} otherwise
     */
    @NotNull
    public static <V> V orElseGetSupplied(V aObject, @NotNull Supplier<V> aSupplier)
    {
        // The supplier is required even when aObject is set, and is called only when aObject is
        // null. A null result from it throws NullPointerException.
        Objects.requireNonNull(aSupplier);

        if (aObject == null) {
            return Objects.requireNonNull(aSupplier.get(), "Supplier returned null in toNonNull.");
        } else {
            return aObject;
        }
    }

    /**
     * Null-safe unwrap an object.
     *
     * @param aObject (optional) The object to be unwrapped, ommitted is substited by {@code aDefault}
     * @param aDefault a default value to be used if {@code aObject} is {@code null}
     * @return {@code aObject} if not {@code null}, {@code aDefault} otherwise
     */
    @NotNull
    public static <V> V orDefault(V aObject, @NotNull V aDefault) {
        if (aObject == null) {
            // aDefault is checked for null only when it is actually used.
            return Objects.requireNonNull(aDefault, "Default value is null in toNonNull.");
        } else {
            return aObject;
        }
    }

    /**
     * Shortcut for {@link SoapRequestUtils#requireAnyNotNullOrThrow}.
     */
    public static void requireAnyNotNull(Object ... aObjects) {
        requireAnyNotNullOrThrow(() -> new NullPointerException("All given objects are null."), aObjects);
    }

    /**
     * Check if at least one of {@code aObjects} is not {@code null}.
     * Otherwise, the function throws the exception provided by {@code aExceptionSupplier}.
     *
     * @param aExceptionSupplier The exception supplier invoked on failure
     * @throws E if the check fails
     */
    public static <E extends Exception> void requireAnyNotNullOrThrow(Supplier<E> aExceptionSupplier, Object ... aObjects) throws E {
        // An empty argument list finds nothing and throws.
        for (Object item : aObjects) {
            if (item != null) {
                return;
            }
        }

        throw aExceptionSupplier.get();
    }

    /**
     * Exactly one object of many must be set (not {@code null}).
     */
    public static <E extends Exception> void requireExactlyOneNotNull(Supplier<E> aExceptionSupplier, Object ... aObjects) throws E {
        int matches = 0;
        for (Object item : aObjects) {
            if (item != null) {
                ++matches;
            }
        }

        // Zero non-null values, or two or more, both throw.
        if (matches != 1) {
            throw aExceptionSupplier.get();
        }
    }

    public static boolean anyNotNull(Object ... aObjects) {
        for (Object item : aObjects) {
            if (item != null) {
                return true;
            }
        }

        // An empty argument list yields false.
        return false;
    }

    public static boolean allNull(Object ... aObjects) {
        // An empty argument list yields true.
        return Stream.of(aObjects).allMatch(Objects::isNull);
    }

    /**
     * Takes a {@link Long} which might be {@code null} and unwrap it and return the value plus one.
     *
     * @param aLong (optional) Long to be added plus one
     * @return value + 1 (on {@code null} -> 1)
     */
    public static Long incrementLong(Long aLong) {
        return addToLong(aLong, 1L);
    }

    /**
     * Takes a {@link Long} which might be {@code null} and unwrap it and return the value plus {@code aIncrement}.
     *
     * @param aLong (optional) Long to be added by {@code aIncrement}
     * @param aIncrement the number to add
     * @return value + aIncrement (on {@code null} -> aIncrement)
     */
    public static Long addToLong(Long aLong, long aIncrement) {
        // Null counts as 0. Overflow wraps silently: addToLong(Long.MAX_VALUE, 1) gives
        // Long.MIN_VALUE.
        return orDefault(aLong, 0L) + aIncrement;
    }

    public static Integer addToInteger(Integer aInt, int aIncrement) {
        // Null counts as 0. Overflow wraps as int arithmetic does.
        return orDefault(aInt, 0) + aIncrement;
    }

    public static int unboxIntOr(Integer aValue, int aDefault) {
        return aValue == null ? aDefault : aValue.intValue();
    }
}
