/*
 * Receives a dialog's result: three byte arrays on OK, or a cancel.
 */
package seltato;

public interface SignerCallback {
  void onOk(byte[] data1, byte[] data2, byte[] data3);

  void onCancel();
}
