/*
 * Finds the uploaded document data rows that belong to the upload documents of one step in one
 * portfolio. It nests an upload document pattern inside the data pattern and runs a single
 * query-by-example.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfUpDocDat;
import welroren.workflow.bo.WorkflPfUpldDoc;

public class WorkflPfUpDocDatDao extends BusinessLogic<WorkflPfUpDocDat> {


    public WorkflPfUpDocDatDao(AppContext appContext, SecAppServerThread secAppServerThread) {
        super(appContext, secAppServerThread);
    }

    @Override
    protected WorkflPfUpDocDat newBo() { return new WorkflPfUpDocDat(); }

    public List<WorkflPfUpDocDat> findUploadedDocData(Long workflPfStepId, Long workflPortfId, Connection con)
            throws SQLException, StatusException {
        // legacyId 0 is attached as an or-condition, and the table name is set on the nested
        // pattern. Neither ID argument is checked for null.
        WorkflPfUpldDoc patternUploadDoc = new WorkflPfUpldDoc();
        patternUploadDoc.setLegacyId(0L);

        WorkflPfUpldDoc upload = new WorkflPfUpldDoc();
        upload.setOrCondition(patternUploadDoc);
        upload.setWorkflPfStepId(workflPfStepId);
        upload.setWorkflPortfolioId(workflPortfId);

        upload.setTableName("WorkflPfUpldDoc");

        WorkflPfUpDocDat patternUploadData = new WorkflPfUpDocDat();
        // workflPfUpldDocId of the data rows is tied to the nested upload pattern, and a
        // BoException becomes StatusException.
        try {
            patternUploadData.setAttribute(
                    "workflPfUpldDocId", 12, upload);
        } catch (BoException ex) {
            throw new StatusException("Cannot set QBEPattern IN for WorkflPfUpDocDat: "+ ex.getMessage(), ex);
        }

        return this.findByExample(patternUploadData, con);
    }
}
