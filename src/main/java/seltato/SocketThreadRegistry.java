/*
 * Keeps a static map from server sockets to details about who registered them: the thread name,
 * the calling class and a short server name. register finds the caller by walking the current
 * stack trace past its own frames and the TLS server socket wrapper. The getters read back single
 * entries, returning null for sockets never registered. Because the map has weak keys, entries
 * vanish once a socket is no longer referenced elsewhere, so count and iterateSockets reflect only
 * sockets still alive.
 */
package seltato;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class SocketThreadRegistry
{

   /**
    * WeakHashMap keys are held weakly, so registering a socket does not keep it alive. Registering
    * the same socket again replaces its previous details.
    */
   private static WeakHashMap<ServerSocket, HashMap<String, String>> threadInfoBySocket = new WeakHashMap<ServerSocket, HashMap<String, String>>();

   public static void register(ServerSocket socket)
   {
      register(socket, null);
   }

   public static void register(ServerSocket socket, String servername)
   {
      Thread currThread = Thread.currentThread();
      HashMap<String, String> infoExtended = new HashMap<String, String>();
      infoExtended.put("threadname", currThread.getName());

      // the caller is the first stack frame outside this registry, the socket wrapper and java.lang.Thread
      String callername = currThread.getName();
      // The first frame not belonging to this registry, TlsServerSocket or a java.lang.Thread
      // class names the caller. The Thread frames include getStackTrace itself. When no frame
      // qualifies, the thread name stays as the caller name.
      StackTraceElement[] stackTrace = currThread.getStackTrace();
      if (stackTrace != null)
      {
         String mywrapperClassName = SocketThreadRegistry.class.getName();
         String socketWrapperClassName = TlsServerSocket.class.getName();
         for (StackTraceElement elem : stackTrace)
         {
            String currentClassName = elem.getClassName();
            if (currentClassName.equals(mywrapperClassName))
            {
               continue;
            }
            if (currentClassName.equals(socketWrapperClassName))
            {
               continue;
            }
            if (currentClassName.startsWith("java.lang.Thread"))
            {
               continue;
            }
            callername = currentClassName;
            break;
         }
      }

      infoExtended.put("callername", callername);

      // reducing callername (which is a full classname) to a less wordy servername
      if (servername == null)
      {
         // A missing server name becomes the text after the last dot, so a.b.EchoServer gives
         // EchoServer. Without a dot, or with a dot only at index 0, the whole caller name is
         // kept.
         int lastIndexOfPoint = callername.lastIndexOf('.');
         if (lastIndexOfPoint > 0)
         {
            servername = callername.substring(lastIndexOfPoint + 1);
         }
         else
         {
            servername = callername;
         }
      }
      infoExtended.put("servername", servername);

      threadInfoBySocket.put(socket, infoExtended);
   }

   public static Iterator<ServerSocket> iterateSockets()
   {
      // The iterator runs over the live key set of the map rather than a snapshot.
      return threadInfoBySocket.keySet().iterator();
   }

   public static int count()
   {
      return threadInfoBySocket.size();
   }

   private static String getInfo(ServerSocket serverSocket, String key)
   {
      HashMap<String, String> extendedThreadInfo = threadInfoBySocket.get(serverSocket);
      if (extendedThreadInfo != null)
      {
         return extendedThreadInfo.get(key);
      }
      return null;
   }

   public static String getThreadName(ServerSocket serverSocket)
   {
      return getInfo(serverSocket, "threadname");
   }

   public static String getServerName(ServerSocket serverSocket)
   {
      return getInfo(serverSocket, "servername");
   }

}
