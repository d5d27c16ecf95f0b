/*
 * Adds nothing to BaseAuthSession beyond passing message code and version along.
 */
package seltato;

public class SeltaToParamsOne extends BaseAuthSession
{
    public SeltaToParamsOne(int messageCode, int version)
    {
        super(messageCode, version);
    }
}
