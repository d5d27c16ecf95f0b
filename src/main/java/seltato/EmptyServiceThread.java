package seltato;

public class EmptyServiceThread extends SeltaToRequestHandler
{
}
