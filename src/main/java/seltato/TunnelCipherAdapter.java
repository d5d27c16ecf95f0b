/*
 * Adapts a PC/SC card to the byte transformer interface: each data block and its class byte go to
 * the card's direct transmit, and the reply comes back unchanged.
 */
package seltato;

class TunnelCipherAdapter
    implements ByteTransformer
{
    private PcscSmartCard pace;


    protected TunnelCipherAdapter (PcscSmartCard pace)
    {
        this.pace = pace;
    }


    @Override
    public byte[] apply (byte[] data, byte cla)
            throws StatusException
    {
        return pace.transmitMctDirect (data, cla);
    }

} // TunnelCipherAdapter

/* TunnelCipherAdapter.java */
