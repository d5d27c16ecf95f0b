/*
 * Adds nothing to BaseAuthSession; only passes message code and version through.
 */
package seltato;

public class SeltaToParamsFour extends BaseAuthSession
{
    public SeltaToParamsFour(int messageCode, int version)
    {
        super(messageCode, version);
    }
}
