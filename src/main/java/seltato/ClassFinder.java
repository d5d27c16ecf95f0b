package seltato;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

/**
 * Finds class names of a package by walking class directories from the context class loader and by
 * opening each jar named in java.class.path.
 */
public class ClassFinder {

  /**
   * Lists the names of all classes in the given package, found in class directories and in jars of the class path.
   * 
   * @param packageName the package name to search, use no '.' at end.
   * @param recursive whether to search subpackages of class directories.
   * @return maybe empty list of class names
   * @throws ErrorCodeException if the class path cannot be read.
   */
  public static List<String> listClasses(String packageName, boolean recursive) throws ErrorCodeException {
    try {
      List<String> result = new ArrayList<String>();
      // Directory and jar results are appended one after the other into one list.
      result.addAll(directoryClassNames(packageName, recursive));
      result.addAll(jarClassNames(packageName));
      return result;
    } catch (ErrorCodeException e) {
      throw new ErrorCodeException(
          "Error while listing classes in package " + packageName + " " + "Reason: " + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Turns a jar entry path into a class name if it is a .class file under the filter. For example,
   * "a/b/x/C.class" with filter "a.b" gives "a.b.x.C". The prefix test is plain string matching,
   * so jars always yield subpackages.
   */
  private static String toClassNameInPackage(String filePath, String packageFilter) {
    if (!filePath.endsWith(".class"))
      return null;

    String clazz = filePath.replace('/', '.').replace('\\', '.');
    if (!clazz.startsWith(packageFilter))
      return null;
    else
      return clazz.substring(0, clazz.length() - ".class".length());
  }

  /**
   * Cuts basePath and the separator after it (the 1+), then prefixes basePackage. For example,
   * base "/cp/a/b", file "/cp/a/b/x/C.class" and package "a.b" give "a.b.x.C".
   */
  private static String toClassNameAtBase(String filePath, String basePath, String basePackage) {
    if (!filePath.endsWith(".class"))
      return null;

    String className = filePath.substring(1+basePath.length());
    className = className.replace('/', '.').replace('\\', '.');      
    className = className.substring(0, className.length() - ".class".length());
    return basePackage + '.' + className;
  }
  
  private static Collection<String> jarClassNames(final String packageFilter) throws ErrorCodeException  {
    try {
      String javaClassPath = System.getProperty("java.class.path");
      // Entries are split on the platform path separator. Only entries ending in ".jar" are
      // opened, and try-with-resources closes each one.
      final String[] classPathEntries = javaClassPath.split(File.pathSeparator);
      Set<String> result = new HashSet<String>();
      for (String classPathEntry : classPathEntries) {
        if (classPathEntry.endsWith(".jar")) {
          try(JarFile jar = new JarFile(classPathEntry)) {
            result.addAll(jar.stream().map(entry -> toClassNameInPackage(entry.getName(), packageFilter)).filter(Objects::nonNull).collect(Collectors.toCollection(HashSet::new)));
          }
        }
      }
      return result;
    } catch(IOException e) {
      throw new ErrorCodeException("Error while trying to find classes in system classpath", e);
    }
  }
  
  private static Collection<String> directoryClassNames(String buildRootPackage, boolean recursive) {
    try {
      Set<String> result = new HashSet<>();
      String rootAsPath = buildRootPackage.replace(".", "/");
      Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(rootAsPath);
      while(urls.hasMoreElements()) {
        URL eachURL = urls.nextElement();
        // Jar URLs are skipped here because jarClassNames covers jars from the class path.
        if (!eachURL.getProtocol().equals("jar")) { // jar are handled differently.
          // Depth 1 visits only the package directory's own files. MAX_VALUE descends into all
          // subdirectories.
          int depth = 1;
          if (recursive)
            depth = Integer.MAX_VALUE;
          // Paths.get needs a URI backed by the file system, so only file URLs work here.
          Path walkBasePath = Paths.get(eachURL.toURI());
          String walkBase = walkBasePath.toString();
          Set<String> classes = Files.walk(walkBasePath, depth).filter(isClassFile -> Files.isRegularFile(isClassFile)).map(path -> toClassNameAtBase(path.toString(), walkBase, buildRootPackage)).filter(Objects::nonNull).collect(Collectors.toSet());
          result.addAll(classes);
        }
      }
      return result;
    } catch(IOException | URISyntaxException e) {
      // This is unchecked, not ErrorCodeException, so the catch in listClasses does not wrap it.
      throw new RuntimeException("Error while trying to find classes via context classloader", e);
    }
  }
  
  /**
   * 
   * Find all classes of given annotation type in given packageName.
   * 
   * 
   * @param packageName  the packagename to search in
   * @param annotationType the annotation to search.
   * @param recursive whether to search subpackages.
   * 
   * @return maybe empty list of found classes
   *     
   * @throws ErrorCodeException if the class path cannot be read or a found class cannot be loaded.       
   */
  public static <A extends Annotation, T> List<Class<T>> listAnnotatedClasses(String packageName, Class<A> annotationType, boolean recursive) throws ErrorCodeException {
    try {
      Logger.logVerbose("List classes in package " + packageName + " for with annotation " + annotationType);
      List<Class<T>> result = new ArrayList<Class<T>>();
      // Classes are loaded without being initialized, so no static initializer runs for the scan.
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      for (String className : ClassFinder.listClasses(packageName, recursive)) {
        // The cast is not checked against T at runtime.
        @SuppressWarnings("unchecked")
        Class<T> clazz;
        try {
          clazz = (Class<T>) Class.forName(className, false, loader);
        } catch (LinkageError e) {
          // A class that cannot be linked cannot be a service either.
          Logger.logVerbose("Skipping class " + className + " while listing annotated classes: " + e);
          continue;
        }
        if (clazz.isAnnotationPresent(annotationType))
          result.add(clazz);
      }
      return result;
    } catch (ClassNotFoundException e) {
      throw new ErrorCodeException("Error while listing classes with annotation " + annotationType + " in package " + packageName + " "
          + "Reason: " + e.getLocalizedMessage(), e);
    }
  }  
}
