/*
 * Turns an XPath axis name into a token holding a numeric axis code and the length of the name.
 * The thirteen axis names map to 1 through 13 in alphabetical order, so "child" yields code 4 and
 * length 5.
 */
package seltato;

import java.text.ParseException;

public class XPathAxisName extends  XPathToken
{
    private int axisCode;
    private int length;

    public XPathAxisName(String name) throws ParseException {
        // Because the length is read first, a null name fails with NullPointerException before the
        // switch.
        length=name.length();
        switch (name) {
            case "ancestor":
                axisCode = 1;
                break;

            case "ancestor-or-self":
                axisCode = 2;
                break;

            case "attribute":
                axisCode = 3;
                break;

            case "child":
                axisCode = 4;
                break;

            case "descendant":
                axisCode = 5;
                break;

            case "descendant-or-self":
                axisCode = 6;
                break;

            case "following":
                axisCode = 7;
                break;

            case "following-sibling":
                axisCode = 8;
                break;

            case "namespace":
                axisCode = 9;
                break;

            case "parent":
                axisCode = 10;
                break;

            case "preceding":
                axisCode = 11;
                break;

            case "preceding-sibling":
                axisCode = 12;
                break;

            case "self":
                axisCode = 13;
                break;

            // Matching is exact and case-sensitive, so "Child" or " child" is rejected, with error
            // offset 0.
            default:
                throw new ParseException("Unknown axis name " + name, 0);
        }
    }

    public int getAxisCode()
    {
        return axisCode;
    }

    @Override
    public int getLength()
    {
        return length;
    }
}
