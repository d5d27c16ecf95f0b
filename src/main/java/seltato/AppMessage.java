/*
 * Concrete BaseAuthSession message that adds no fields to its superclass.
 */
package seltato;

public class AppMessage extends BaseAuthSession {

	public AppMessage(int messageCode, int appVersion)
	{
		super(messageCode, appVersion);
	}

}
