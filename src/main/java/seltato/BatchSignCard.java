package seltato;

/**
 * A card that signs a whole batch of jobs in one go, with its own PIN handling.
 */
public interface BatchSignCard {

    /**
     * All jobs go in one call. A failure is reported only as one of the declared exceptions, not
     * per job.
     */
    void signBatch(SignJob[] jobs) throws CardStatusException, StatusException;
}
