package seltato;

/**
 * A token of a parsed XPath expression, such as an axis name.
 */
public abstract class XPathToken {

    /**
     * @return The number of characters the token takes in the expression.
     */
    public abstract int getLength();
}
