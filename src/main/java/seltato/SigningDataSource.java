package seltato;

import java.sql.SQLException;
import java.util.Map;

/**
 * Interface for the provider of signing related data
 */
public interface SigningDataSource {
    /**
     * Get procure patterns
     */
    Map<String, Object> getProcurePatterns(Long userIdId) throws StatusException, ErrorCodeException, SQLException;

    /** Gets the ID profile and the signature image of the user's SecSignID */
    Map<String, Object> getSigningDetails(Long userIdId) throws StatusException, ErrorCodeException, SQLException;
    
    /**
     * Get signature images for userIdId's secsignid BO id
     */
    Map<String, Object> getSignatureImages(Long secSignIdId) throws StatusException, SQLException;
}
