/*
 * Pairs a byte array with a boolean flag, set in the constructor and read back through getters.
 */
package seltato;

class ByteFlagPair
{
    byte[] bs;
    boolean flag;

    ByteFlagPair(byte[] bs, boolean flag)
    {
        this.bs = bs;
        this.flag = flag;
    }

    public byte[] getBs()
    {
        return this.bs;
    }

    public boolean isFlag()
    {
        return this.flag;
    }
}
