/*
 * An AuthSession variant that reports type code 18; its constructor passes all five arguments
 * unchanged to AuthSession.
 */
package seltato;

import java.net.InetAddress;

public class ConnectorResponse extends AuthSession {

  public ConnectorResponse(
      String loginName,
      String dataObject,
      InetAddress address,
      String contentType,
      Long signatureUnit
      ) {
    super(loginName, dataObject, address, contentType, signatureUnit);
  }

  @Override
  public int getType() {
    return 18;
  }
}
