/*
 * Bundles a PC/SC handle, a card handle and the reader names into one value; every field is set
 * only in the constructor.
 */
package seltato;

import welroren.smartcard.pcsc.Pcsc;

class PcscReaderState
{
    private Pcsc pcsc;
    private long cardHandle;
    private String[] readerNames;


    public PcscReaderState (Pcsc pcsc, long cardHandle, String[] readerNames)
    {
        this.pcsc = pcsc;
        this.cardHandle = cardHandle;
        this.readerNames = readerNames;
    }


    public boolean hasReaders ()
    {
        return readerNames != null && readerNames.length > 0;
    }


    /**
     * Unlike hasReaders, this does not check for a null array, so call hasReaders first when the
     * names may be absent.
     */
    public int getReaderCount ()
    {
        return readerNames.length;
    }


    public String[] getReaderNames ()
    {
        return readerNames;
    }


    public long getCardHandle ()
    {
        return cardHandle;
    }


    public Pcsc getPcsc ()
    {
        return pcsc;
    }

} // PcscReaderState

/* PcscReaderState.java */
