/*
 * Read-only holder for a protocol object identifier, a parameter identifier and key bytes; the
 * getters return the stored key array itself, not a copy.
 */
package seltato;

public class PaceAuthRef
{
    private String protocolOid;
    private String parameterId;
    private byte[] keyData;


    public String getParameterId ()
    {
        return parameterId;
    }


    public String getProtocolOid ()
    {
        return protocolOid;
    }


    public byte[] getKeyData ()
    {
        return keyData;
    }

} // PaceAuthRef

/* PaceAuthRef.java */
