/*
 * Exception for a QBEPattern condition that is not allowed. It takes either a ready message or an
 * attribute id with an optional table name, and builds a fixed message from them.
 */
package seltato;

/**
 * Exception indicating the configured QBEPattern condition
 * is not allowed for the attribute.
 */
@SuppressWarnings("javadoc")
public class QbePatternConditionException extends DeprecatedBase
{
	public QbePatternConditionException(String s)
	{
		super(s);
	}
	
	public QbePatternConditionException(int attrId)
	{
		super(buildMessage(attrId, null));
	}
	
	public QbePatternConditionException(int attrId, String tableName)
	{
		super(buildMessage(attrId, tableName));
	}
	
	/**
	 * For attrId 6 and tableName "T" the result is: Attribute QBEPattern Condition "6" is not
	 * allowed. T. A null table name drops the trailing part.
	 */
	private static String buildMessage(int attrId, String tableName)
	{
		StringBuilder sb = new StringBuilder("Attribute ");
		sb.append("QBEPattern Condition").append(" \"").append(attrId).append("\"").append(" is not allowed.");
		if(tableName != null)
		{
			sb.append(" ").append(tableName);
		}
		return sb.toString();
	}
	
	
	private static final long serialVersionUID = 20201116003L; 
}
