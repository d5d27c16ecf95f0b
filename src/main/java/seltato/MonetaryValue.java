/*
 * Parses a monetary limit as a currency, a base amount and a power-of-ten exponent, and stores
 * them as one BigInteger amount. The value may be a decoded SEQUENCE or any object whose string
 * form lists the three parts.
 */
package seltato;

import java.math.BigInteger;
import java.util.StringTokenizer;

public class MonetaryValue extends CertificateExtension {
  private String currency;
  private BigInteger amount;

  public MonetaryValue(Asn1ObjectId extensionId,
                       boolean critical,
                       AsnObject extensionValue) {
    this.extensionId = extensionId;
    this.critical = critical;
    this.extensionValue = extensionValue;
    BigInteger baseValue;
    BigInteger exponent;
    if(extensionValue instanceof Asn1Sequence) {
      Asn1Sequence seq = (Asn1Sequence) extensionValue;
      currency = seq.getElement(0).toString();
      AsnInteger base = (AsnInteger) seq.getElement(1);
      AsnInteger exp = (AsnInteger) seq.getElement(2);
      baseValue = base.getBigInteger();
      exponent = exp.getBigInteger();
    } else {
      // Commas, double quotes and spaces all split tokens, so text like "EUR", 100, 2 yields EUR,
      // 100 and 2; fewer than three tokens throws NoSuchElementException.
      StringTokenizer tokenizer = new StringTokenizer(extensionValue.toString(), ",\" ");
      currency = tokenizer.nextToken();
      baseValue = new BigInteger(tokenizer.nextToken());
      exponent = new BigInteger(tokenizer.nextToken());
    }
    // The amount is base times 10 to the exponent; for example, base 100 with exponent 2 gives
    // 10000. A negative exponent makes pow throw ArithmeticException.
    byte[] tenMin = new byte[1];
    tenMin[0] = 10;
    BigInteger ten = new BigInteger(tenMin);
    amount = baseValue.multiply(ten.pow(exponent.intValue()));
  }

  /** Returns the monetary value in the form <i>amount</i> <i>currency</i>. */
  @Override
  public String toIndentedString(String indent, boolean newLine) {
    StringBuilder result = new StringBuilder();
    if(newLine) {
      result.append(indent);
    }
    result.append(amount);
    result.append(" ");
    // The currency is looked up under the key "cur" plus the code, with the code itself passed as
    // the second argument.
    result.append(MessageCatalog.get("cur" + currency, currency));
    return result.toString();
  }
}
