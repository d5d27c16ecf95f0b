/*
 * Adds no fields or behaviour; message code and version go straight to BaseAuthSession.
 */
package seltato;

public class SeltaToParamsSix extends BaseAuthSession
{
    public SeltaToParamsSix(int messageCode, int version)
    {
        super(messageCode, version);
    }
}
