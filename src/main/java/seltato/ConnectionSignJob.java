package seltato;

import java.sql.Connection;

/**
 * A {@link SignJob} built from a SHA-256 digest and a database connection.
 */
public class ConnectionSignJob extends SignJob {
    
    /**
     * Construct a SignJob from the digest of the data to be signed.
     * @param  sha256 the SHA-256 digest to sign
     * @param  connection the database connection of the job
     * @throws StatusException is thrown if <code>sha256</code> is non-null and not 32 bytes long
     */
    public ConnectionSignJob(byte[] sha256, Connection connection) throws StatusException {
    	// Only the SHA-256 slot is filled. The superclass rejects a non-null digest that is not 32
    	// bytes long and keeps the connection.
    	super(sha256,
    		  null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              null,
              connection);
    }    

}
