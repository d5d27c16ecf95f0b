/*
 * Concrete signer import with every behaviour inherited unchanged from SignerImportBase.
 */
package seltato;

public class DefaultSignerImport
  extends SignerImportBase
{
}
