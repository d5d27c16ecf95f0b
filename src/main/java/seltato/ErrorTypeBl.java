package seltato;

import welroren.bo.ErrorType;

/**
 * Business logic class for error type objects.
 */
public class ErrorTypeBl extends BusinessLogic<ErrorType>
{
  /**
   * Constructs a business logic object for error type objects.
   * @param context app context providing access to resources used by this object
   * @param session session linking back to this object
   */
   public ErrorTypeBl(AppContext context, SecAppServerThread session)
  {
    super(context, session);
  }
  
  @Override
   protected ErrorType newBo()
   {
	   // This returns a new ErrorType on every call, so no object is shared between calls.
	   return new ErrorType();
   }
}
