package seltato;

/**
 * Error response with message type 5007 and version 1, whatever is passed in.
 */
public class ErrorResponse5007 extends VersionedMessage {


    /**
     * Constructs the error response with message type 5007 and version 1.
     */
    public ErrorResponse5007(int ver){
        super(5007,1);
    }
}
