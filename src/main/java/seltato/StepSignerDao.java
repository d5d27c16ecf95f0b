package seltato;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowStep;

/**
 * The Object Wrapper for the WorkflStepSigner-Business Objects and their
 * repository transactions. Can be used to add and retrieve data from the
 * database using standard CRUD (create, read, update, delete) operations.
 * 
 */
public class StepSignerDao extends BusinessLogic<WorkflStepSigner>
{
    /**
     * Names of the person data fields of a signer data set.
     */
    public static final String[] personDataFieldNames = {
        "name",
        "title",
        "firstname",
        "middlename",
        "lastname",
        "company",
        "birthdate",
        "birthplace",
        "nationality",
        "address1",
        "address2",
        "city",
        "zipcode",
        "state",
        "country"
    };
    
    /**
     * Constructor.
     * @param aAppContext
     * @param aSession 
     */
    public StepSignerDao(AppContext aAppContext, SecAppServerThread aSession)
    {
        super(aAppContext, aSession);
    }

    
    @Override
    protected WorkflStepSigner newBo()
    {
        return new WorkflStepSigner();
    }
    
    
    /**
     * Returns all rows of the step signers table belonging to the given step.
     * 
     * @param aWorkflowStep
     * @param aTransaction Established JDBC connection.
     * @return The matching {@link WorkflStepSigner} instances.
     * @throws StatusException If the given step is null.
     * @throws SQLException
     */
    @NotNull
    public List<WorkflStepSigner> findBySigningStep(WorkflowStep aWorkflowStep, Connection aTransaction) throws StatusException, SQLException
    {
        if (aWorkflowStep == null) 
        {
            // Unlike the other finders, a null step raises StatusException, not
            // NullPointerException. A null ID on a non-null step is not checked.
            throw new StatusException("Cannot get workflow step signer for workflow step id. Workflow step id is null.");
        }
        
        WorkflStepSigner lSigner = new WorkflStepSigner();
        lSigner.setWorkflowStepId(aWorkflowStep.getId());
        
        return findByExample(lSigner, aTransaction);
    }

    
    /**
     * This searches for step signers in a given workflow template with a given signer type.
     * 
     * @param aWorkflowTemplate the ID of the workflow template whose steps are searched.
     * @param aSignerType       the signer type to search for.
     * @param aTransaction      JDBC connection to read.
     * @return The matching step signers.
     * @throws SQLException
     * @throws StatusException 
     */
    public List<WorkflStepSigner> findByStepAndType(Long aWorkflowTemplate, Long aSignerType, Connection aTransaction) throws SQLException, StatusException
    {
      WorkflStepSigner lQueryExample = new WorkflStepSigner();
      lQueryExample.setSignerType(aSignerType);
      
      // Matches signers of every step of the given workflow template that have the given signer
      // type.
      return queryBySignerPattern(aWorkflowTemplate, lQueryExample, aTransaction);
    }
    
    
    private final List<WorkflStepSigner> queryBySignerPattern(Long aWorkflowTemplate, WorkflStepSigner aQueryExample, Connection aConn) throws StatusException, SQLException
    {
        WorkflowStep lStepTemplate = new WorkflowStep();
        lStepTemplate.setId(Long.valueOf(1));
        
        // Sub-query for the steps of the given workflow template
        WorkflowStep lSearchStep = new WorkflowStep();
        lSearchStep.setWorkflowTemplateId(aWorkflowTemplate);
        lSearchStep.setSelectListPattern(lStepTemplate);
        lSearchStep.setTableName("WorkflowStep");
        lSearchStep.setOrderBy("workflowIndex ASC");

        // A null example matches signers by workflow template alone.
        if (aQueryExample == null)
        {
            aQueryExample = new WorkflStepSigner();
        }
        try
        {
            // Pattern 12 takes the step sub-query here. findByStepIds passes an ID collection
            // instead.
            aQueryExample.setQbePattern("workflowStepId", 12, lSearchStep);
        }
        catch (BoException ex)
        {
            throw new StatusException("Cannot set QBE pattern for workflowStepId for table WorkflStepSigner", ex);
        }
        
        return this.findByExample(aQueryExample, aConn);
    }

    
    /**
     * Searches all step signers belonging to the given workflow steps.
     * <p>
     * If the list of step IDs is null or empty, an empty list is returned.
     * 
     * @param aStepIds        Zero and more workflow step IDs.
     * @param aTransaction The established JDBC connection.
     * @return The matching step signers.
     * @throws SQLException
     * @throws StatusException 
     */
    public List<WorkflStepSigner> findByStepIds(Collection<Long> aStepIds, Connection aTransaction) throws SQLException, StatusException
    {
        WorkflowStep lStepTemplate = new WorkflowStep();
        lStepTemplate.setId(Long.valueOf(1));
        
        WorkflowStep lSearchStep = new WorkflowStep();
        lSearchStep.setSelectListPattern(lStepTemplate);
        lSearchStep.setTableName("WorkflowStep");
        lSearchStep.setOrderBy("workflowIndex ASC");

        // Returns an immutable empty list without querying, so callers must not add to it.
        if (CollectionUtils.isNullOrEmpty(aStepIds)) 
        {
            return Collections.emptyList();
        }
        
        WorkflStepSigner lQueryExample = new WorkflStepSigner();
        
        try
        {
            lQueryExample.setQbePattern("workflowStepId", 12, aStepIds);
            
        }
        catch (BoException ex)
        {
            throw new StatusException("Cannot set QBE pattern for workflowStepId for table WorkflStepSigner", ex);
        }
        
        return this.findByExample(lQueryExample, aTransaction);
    }
    
    
    /**
     * Copies the person data fields from the given data map into the given step signer object.
     * 
     * @param aData A map containing the person-specific values, keyed either by
     *              the field name or by the field name prefixed with "signer".
     * @param aSigner A new or existing signer data set where the values should go into.
     * @return The step signer, now enriched with data from the map.
     */
    public static WorkflStepSigner populateSigner(Map<String, Object> aData, WorkflStepSigner aSigner)
    {
        // A new signer is created when none is given, so callers must use the returned object.
        if(aSigner == null) {aSigner = new WorkflStepSigner();}
        Map<String, Method> lColumnNames = BusinessLogic.getSetters(aSigner);

        for (String fName : StepSignerDao.personDataFieldNames)
        {
            
            // Entries are keyed "signer" plus the field name, for example "signerlastname". Fields
            // without such an entry are skipped.
            Method lMethod = lColumnNames.get("signer" + fName);
            
            if (lMethod != null) 
            {
                // Both "city" and "signercity" style keys are accepted. A missing value leaves the
                // signer's existing value untouched.
                String stringValue = MapValues.getString(aData, new String[]{fName, "signer" + fName});
                if (stringValue != null) 
                {
                    try 
                    {
                       Class<?> lParameterType = lMethod.getParameterTypes()[0];
                       // The string is converted to the method's first parameter type before the
                       // call.
                       lMethod.invoke(aSigner, SoapRequestUtils.convertValue(stringValue, lParameterType));
                    } 
                    catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) 
                    {
                        // Only reflection failures are caught. One failed field is logged and the
                        // remaining fields are still set.
                        Logger.logException(e, "Cannot set person data field value '" + fName + "': " + e.getMessage());
                    }
                }
            }
        }
        
        String lStreet = MapValues.getString(aData, new String[]{"street"});
        // Applied after the loop, so "street" overrides any address1 value taken from the map.
        if(lStreet != null) aSigner.setSignerAddress1(lStreet);
        
        return aSigner;
    }

    /**
     * The signers that name the deleted (generic) user group become placeholders: the group is taken
     * out and isPlaceholder set, so that a signer is chosen for them again.
     */
    public void turnGroupIntoPlaceholder(Long groupId, Boolean isGenericUserGroup, Connection connection)
            throws StatusException, SQLException, BoException {
        WorkflStepSigner filter = new WorkflStepSigner();
        WorkflStepSigner placeholder = new WorkflStepSigner();
        if (Boolean.TRUE.equals(isGenericUserGroup)) {
            filter.setGenericUserGroupId(groupId);
            placeholder.setUpdateNullAttributes("genericUserGroupId");
        } else {
            filter.setUserGroupId(groupId);
            placeholder.setUpdateNullAttributes("userGroupId");
        }
        placeholder.setIsPlaceholder(Boolean.TRUE);
        replaceBo(placeholder, filter, connection);
    }
}
