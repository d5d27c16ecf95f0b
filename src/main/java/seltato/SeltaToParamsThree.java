/*
 * A BaseAuthSession with no additions; the constructor only forwards code and version.
 */
package seltato;

public class SeltaToParamsThree extends BaseAuthSession
{
    public SeltaToParamsThree(int messageCode, int version)
    {
        super(messageCode, version);
    }
}
