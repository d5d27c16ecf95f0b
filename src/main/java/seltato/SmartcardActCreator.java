package seltato;

import welroren.ca.certmanage.bo.SmartcardActType;

/**
* Business Logic Object responsible for creating new {@link SmartcardActType} Helping Objects.
*
*/
public class SmartcardActCreator extends BusinessLogic<SmartcardActType>
{    
    /**
     * Constructor
     * 
     * @param   appContext
     *          The app context.
     * @param   serverThread
     *          The server thread.
     */
    public SmartcardActCreator(AppContext appContext, SecAppServerThread serverThread)
    {
        // Both arguments are passed to BusinessLogic unchanged.
        super( appContext, serverThread);
    }
    
    /**
     * Creates and returns a new SmartcardActType object.
     * 
     * @return  The new SmartcardActType object.
     */
    @Override
    protected SmartcardActType newBo()
    {
    	// Each call builds a fresh instance with only its no-argument constructor defaults;
    	// nothing is cached or reused between calls.
    	return new SmartcardActType();
    }
}
