/*
 * Collects ConnectionCallback listeners in a static list that is created on the first add; newBo
 * returns null.
 */
package seltato;

import java.util.LinkedList;

public class ConnectionCallbackRegistry extends BusinessLogic {

    private static LinkedList<ConnectionCallback> listeners;

    @Override
    protected Entity newBo() {
        return null;
    }

    /**
     * Static and synchronized, so concurrent adds share the class lock; the same listener can be
     * added more than once.
     */
    public static synchronized void addListener(ConnectionCallback listener) {
        if (null == listeners) {
            listeners = new LinkedList<ConnectionCallback>();
        }
        listeners.add(listener);
    }
}
