/*
 * An unchecked exception for service failures, with constructors taking nothing, a message, or a
 * message and a cause.
 */
package seltato;

public class ServiceRuntimeException extends RuntimeException{

    private static final long serialVersionUID = -3377508542364380437L;
    
    public ServiceRuntimeException(){
        super();
    }
    
    public ServiceRuntimeException(String message){
        super(message);
    }
    
    public ServiceRuntimeException(String message, Throwable cause){
        super(message, cause);
    }
    
}
