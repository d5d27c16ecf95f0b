/*
 * Reads and deletes signature positions (WflSigPos) with two access levels, chosen by an
 * isInternal flag. Internal callers get the unrestricted lookup, and when their connection is a
 * TrackedConnection it is reset first. Other callers get an example whose select pattern comes
 * from buildDefaultPosition, which limits the columns read. Lookups by id, by template and by name
 * search all go through the inherited findByExample. Deletion first clears the dependent
 * WflSigPosObj rows through SignaturePositionObjDao, then removes the position itself.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WflSigPos;

public class SignaturePositionDao extends BusinessLogic<WflSigPos> {
    public SignaturePositionDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflSigPos newBo() {
        return new WflSigPos();
    }

    /**
     * The non-internal path allows at most one row for the id: none gives null, one is returned,
     * and two or more raise a StatusException with code 115.
     */
    public WflSigPos findById(Long id, boolean isInternal, Connection conn) throws StatusException, SQLException {
        if (isInternal) {
            if (conn instanceof TrackedConnection) {
                ((TrackedConnection) conn).reset();
            }
            return findById(id, conn);
        }

        final WflSigPos intr = new WflSigPos();
        intr.setWflSigPosId(id);
        intr.setSelectPattern(buildDefaultPosition());

        List<WflSigPos> instances = findByExample(intr, conn);

        if (instances.isEmpty()) {
            return null;
        }

        if (instances.size() > 1) {
            throw new StatusException(115,
                    "Found " + instances.size() + " instances of " + "WflSigPos" + " in database for ID '" + id + "'. Must be exactly 1.");
        }

        return instances.get(0);
    }

    /**
     * Lists every position of a workflow template, filtered only by the template id. The
     * isInternal flag decides between resetting a tracked connection and applying the restricted
     * column pattern.
     */
    public List<WflSigPos> findByTemplateId(Long templateId, boolean isInternal, Connection conn) throws SQLException {
        final WflSigPos intr = new WflSigPos();
        intr.setWorkflowTemplateId(templateId);

        if (isInternal) {
            if (conn instanceof TrackedConnection) {
                ((TrackedConnection) conn).reset();
            }
        } else {
            intr.setSelectPattern(buildDefaultPosition());
        }

        return findByExample(intr, conn);
    }

    public List<WflSigPos> searchByName(Long templateId, String query,
                                        boolean isInternal, Connection conn) throws SQLException {
        final WflSigPos intr = new WflSigPos();
        intr.setWorkflowTemplateId(templateId);

        if (isInternal) {
            if (conn instanceof TrackedConnection) {
                ((TrackedConnection) conn).reset();
            }
        } else {
            intr.setSelectPattern(buildDefaultPosition());
        }

        // The search text is lower-cased and wrapped in % wildcards, so "Sig" becomes "%sig%". A
        // null query throws NullPointerException here. If the pattern cannot be set, the search
        // returns an empty list instead of an error.
        try {
            intr.setQbeToken("Name", 23);
            intr.setQbePattern("Name", 5, '%' + query.toLowerCase() + '%');
        } catch (BoException e) {
            return Collections.emptyList();
        }

        return findByExample(intr, conn);
    }

    /** Pattern marking the columns to be selected for non-internal access. */
    private static WflSigPos buildDefaultPosition() {
        // Builds a new instance on every call, so no two examples share one select pattern object.
        // What matters is which fields are filled, as the comment above says.
        final WflSigPos intr = new WflSigPos();
        intr.setWflSigPosId(Long.valueOf(1L));
        intr.setWorkflowTemplateId(Long.valueOf(1L));
        intr.setOrgId(Long.valueOf(1L));
        intr.setCreatedBy(Long.valueOf(1L));
        intr.setModifiedBy(Long.valueOf(1L));
        intr.setCreationDate(new Date(1L));
        intr.setName("");

        intr.setDescription("");

        return intr;
    }

    public void deleteByTemplateId(Long templateId, Connection conn) throws StatusException, SQLException {
        if (templateId == null) {
            throw new StatusException("Cannot delete workflow signature position template. SigPosTemplateId is null.");
        }

        // Dependent objects are deleted first and their count is logged; only then is the position
        // row deleted by id.
        long countSigPosObjDeleted = new SignaturePositionObjDao(context, session).deleteByPosId(templateId, conn);
        Logger.logVerbose("Deleted " + countSigPosObjDeleted + " " + "entries in " + "WflSigPosObj"
                + " for workflow signature position template with ID '" + templateId + "'.");

        final WflSigPos example = new WflSigPos();
        example.setWflSigPosId(templateId);

        deleteBo(example, conn);
    }
}
