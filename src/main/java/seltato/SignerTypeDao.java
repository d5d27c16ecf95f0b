package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflSignerType;

/**
 * The Object Wrapper for the WorkflSignerType-Business Objects and their
 * repository transactions. Can be used to add and retrieve data from the
 * database using standard CRUD (create, read, update, delete) operations.
 * 
 */
public class SignerTypeDao extends BusinessLogic<WorkflSignerType>
{
    // Known signer type IDs
    public static Integer[] signerTypeIds = {
        Integer.valueOf(1),
        Integer.valueOf(2)
    };
    
    /**
     * Constructor.
     * @param aContext
     * @param aSession 
     */
    public SignerTypeDao(AppContext aContext, SecAppServerThread aSession)
    {
        super(aContext, aSession);
    }
 
    
    @Override
    protected WorkflSignerType newBo()
    {
        return new WorkflSignerType();
    }
    
    
    /**
     * Returns all signer types currently available within the system.
     * 
     * @param aTransaction The JDBC connection to use.
     * @return All memebers of type WorkflSignerType.
     * @throws SQLException
     */
    @NotNull
    public List<WorkflSignerType> findAllSignerTypes(Connection aTransaction) throws SQLException
    {
        // Returns every row in the table. The result is not restricted to signerTypeIds.
        return loadAll(aTransaction);
    }
}
