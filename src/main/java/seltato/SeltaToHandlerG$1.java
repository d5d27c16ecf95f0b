/*
 * Declares a package-private class implementing RequestCallback with no members.
 */
package seltato;

class SeltaToHandlerG$1 implements RequestCallback
{

}
