package seltato;

/**
 * Business logic placeholder without a business object.
 */
public class UnusedSeltaToDao extends BusinessLogic {

    class UnusedDaoStub {}

    /**
     * There is no business object, so newBo always returns null.
     */
    @Override
    protected Entity newBo() {
        return null;
    }
}
