/*
 * Handles PATCH requests that change one workflow step signer, whose id is the single path
 * parameter; fetch, update and delete are refused. The stored signer is copied, and request
 * parameters are applied to the copy after person fields get a signer prefix and signer_type names
 * become numbers. The result goes to updateSigners as a one-entry signer list carrying both the
 * new state and the original. Portfolio and step are loaded from the stored signer, and the list
 * that updateSigners receives is then passed to saveResult. Mapping and SQL failures surface as
 * StatusException.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class WorkflowStepSignerResource extends PortfolioActionHandler
{
    @Override
    protected Set<Integer> getSupportedIds()
    {
        return allowedTypes;
    }

    @Override
    protected void fetch(AppContext session, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void update(AppContext session, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void delete(AppContext session, Connection conn) throws ErrorCodeException
    {
        throw methodNotAllowedError();
    }

    @Override
    protected void patch(AppContext session, Connection conn) throws StatusException, ErrorCodeException
    {
        // Exactly one path parameter that reads as a long is required; anything else is a wrong
        // parameter count.
        if (!hasValidStepParam())
        {
            throw wrongParameterCountError();
        }

        resortDocuments(getParamLong(0),
                getParameters(),
                session, conn);
    }

    private final void resortDocuments(Long workflPfStepSignerId, Map<String,Object> params, AppContext session, Connection conn) throws ErrorCodeException, StatusException
    {
        // The portfolio update permission is checked before the signer is loaded, so a refused
        // caller triggers no database read.
        if (!AccessChecker.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio", (ProviderSupplier) session, conn))
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to update "
                                            + "workflow portfolio, changing step signer attributes with ID " + workflPfStepSignerId + ".", 403);
        }

        try
        {
            WflPfStepSigner wflPfStepSignerNew = new WflPfStepSigner();
            WflPfStepSigner wflPfStepSigner = new WflPfStepSignerDao2(session, getAuthContext()).findById(workflPfStepSignerId, conn);
            // The new object starts as a copy of the stored signer, and mapToBo then applies the
            // mapped request parameters onto that copy.
            BusinessLogic.copyBoOptional(wflPfStepSigner, wflPfStepSignerNew, true);
            wflPfStepSignerNew = BusinessLogic.mapToBo(mapDelegateUser(params), wflPfStepSignerNew);
            // Portfolio and step come from the stored signer, not from the request, so parameters
            // cannot move the lookup to another portfolio or step.
            WorkflPortfolio workflPortfolio = loadPortfolio(wflPfStepSigner.getPortfolioId(), session, conn);
            WorkflPfStep workflPfStep = loadStep(wflPfStepSigner.getWorkflPfStepId(), session, conn);
            List<PortfolioHolder> modSignerNames = new ArrayList<PortfolioHolder>();

            Map<String,Object> updPrms = new HashMap<String,Object>();
            List<Map<String,Object>> signersModList = new ArrayList<Map<String,Object>>();
            // updateSigners receives a signer-list update. Its signers entry holds one map, with
            // modified set to the string true and originalState holding the stored signer in the
            // same key format.
            updPrms.put("signers", signersModList);
            Map<String,Object> signerMap = toSignerMap(wflPfStepSignerNew);

            signersModList.add(signerMap);
            signerMap.put("modified", "true");
            signerMap.put("originalState", toSignerMap(wflPfStepSigner));
            updateSigners(workflPfStep, updPrms, modSignerNames, workflPortfolio, session, conn);
            // modSignerNames is passed to updateSigners first and only then to saveResult, so the
            // two calls must stay in this order.
            saveResult(modSignerNames, session, conn);
        }
        catch(AnnotationFieldException aExc)
        {
            throw new StatusException("Error while trying to dynamically set attributes " + params + " for WflPfStepSigner instance. Reason: " + aExc.getLocalizedMessage(),aExc);
        }
        catch(SQLException sqlEx)
        {
            throw new StatusException("Error while updating WflPfStepSigner with wflStepSignerId " + workflPfStepSignerId + " Reason: " + sqlEx.getLocalizedMessage(),sqlEx);
        }
    }

    private static void mapSignerKeys(Map<String,Object> params,boolean prepareForSigner)
    {
        // With prepareForSigner, each person field f present in the map is copied to signerf and
        // the original key stays. Without it, f is set from signerf and becomes null when signerf
        // is absent.
        for (final String pdfn: StepSignerDao.personDataFieldNames)
        {
            if (prepareForSigner)
            {
                if (params.containsKey(pdfn))
                {
                    params.put("signer" + pdfn,params.get(pdfn));
                }
            }
            else
            {
                params.put(pdfn,params.get("signer" + pdfn));
            }
        }

        // Runs after the loop, so a signeraddress1 written there is also copied to signerstreet;
        // the reverse direction sets street from address1.
        if (prepareForSigner)
        {
            if (params.containsKey("signeraddress1"))
            {
                params.put("signerstreet",params.get("signeraddress1"));
            }
        }
        else
        {
            params.put("street",params.get("address1"));
        }
    }

    private static Map<String,Object> mapDelegateUser(Map<String,Object> wflStepSignerParamsParam)
    {
        // Works on a copy so the request's parameter map stays unchanged.
        Map<String,Object> wflStepSignerParams = new HashMap<String,Object>(wflStepSignerParamsParam);
        mapSignerKeys(wflStepSignerParams,true);

        // Names become Longs: user 1, group 2, external 3, placeholder 4, and any other value is
        // left as given. Because of String.valueOf, a value that is already numeric, such as 3L,
        // matches no name and stays as it is.
        if (wflStepSignerParams.containsKey("signer_type"))
        {
            String signerTypeStr = String.valueOf(wflStepSignerParams.get("signer_type"));

            if (signerTypeStr.equals("external"))
            {
                wflStepSignerParams.put("signer_type", 3l);
            }

            if (signerTypeStr.equals("group"))
            {
                wflStepSignerParams.put("signer_type", 2l);
            }

            if (signerTypeStr.equals("placeholder"))
            {
                wflStepSignerParams.put("signer_type", 4l);
            }

            if (signerTypeStr.equals("user"))
            {
                wflStepSignerParams.put("signer_type", 1l);
            }
        }

        return wflStepSignerParams;
    }

    private static Map<String,Object> toSignerMap(WflPfStepSigner wflPfStepSigner)
    {
        Map<String,Object> signerObjectMap = BusinessLogic.boToMap(wflPfStepSigner);
        mapSignerKeys(signerObjectMap,false);

        // A non-null signer type is required. The switch reverses the numbering of
        // mapDelegateUser, and any other number keeps the value that boToMap produced.
        final int signerTypeL = wflPfStepSigner.getSignerType().intValue();

        switch(signerTypeL)
        {
            case 1: // single user signer
            {
                signerObjectMap.put("signer_type", "user");
                break;
            }
            case 2: // group signer
            {
                signerObjectMap.put("signer_type", "group");
                break;
            }
            case 3: // external signer
            {
                signerObjectMap.put("signer_type", "external");
                break;
            }
            case 4: // placeholder signer
            {
                signerObjectMap.put("signer_type", "placeholder");
                break;
            }
        }

        return signerObjectMap;
    }

    /** Whether the path holds the one parameter of a PATCH: the id of the step signer. */
    private boolean hasValidStepParam()
    {
        return getParamCount() == 1 && getParamLong(0) != null;
    }
}
