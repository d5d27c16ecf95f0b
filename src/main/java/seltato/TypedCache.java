/*
 * Cache with its parent's key and value types and no added members.
 */
package seltato;

public class TypedCache<K, V>
    extends Cache<K, V> {

}
