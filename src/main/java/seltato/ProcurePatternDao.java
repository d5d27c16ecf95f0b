/*
 * Loads procuration patterns (WflProcurePttrn) by id or by short name, each scoped to an org. Both
 * finders fill an example with the org id and one key, run the inherited findByExample, and insist
 * on exactly one hit, throwing StatusException on zero or several matches.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflProcurePttrn;

public class ProcurePatternDao extends BusinessLogic<WflProcurePttrn> {
    public ProcurePatternDao(final AppContext context, final SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WflProcurePttrn newBo() {
        return new WflProcurePttrn();
    }

    /**
     * Org and id are both set, so a pattern stored under another org counts as not found. For
     * example, id 5 stored under org 2 but queried with org 3 throws the "Did not find" exception.
     */
    public WflProcurePttrn findByIdAndOrg(Long id, Long orgId, Connection conn) throws SQLException, StatusException {
        final WflProcurePttrn qbe = new WflProcurePttrn();
        qbe.setOrgId(orgId);
        qbe.setId(id);

        List<WflProcurePttrn> instances = findByExample(qbe, conn);

        if (instances.isEmpty()) {
            throw new StatusException("Did not find an entry in " + "WflProcurePttrn" + " for ID '" + id
                    + "' and org with ID '" + orgId + "'");
        }

        if (instances.size() > 1) {
            throw new StatusException("Found " + instances.size() + "instances in table " + "WflProcurePttrn"
                    + " with ID '" + id + "' and org with ID '" + orgId + "'. Must be exactly 1!");
        }

        return instances.get(0);
    }

    /**
     * Same exactly-one rule, keyed on short name within an org. Two patterns sharing a short name
     * in one org make this throw rather than pick one.
     */
    public WflProcurePttrn findByShortnameAndOrg(String shortname, Long orgId, Connection conn) throws SQLException, StatusException {
        final WflProcurePttrn qbe = new WflProcurePttrn();
        qbe.setOrgId(orgId);
        qbe.setShortName(shortname);

        List<WflProcurePttrn> instances = findByExample(qbe, conn);

        if (instances.isEmpty()) {
            throw new StatusException("Did not find a procuration with shortname '" + shortname + "' and org with ID '" + orgId + "'");
        }

        if (instances.size() > 1) {
            throw new StatusException("Found " + instances.size() + " instances in table " + "WflProcurePttrn"
                    + " with shortname '" + shortname + "' and org with ID '" + orgId + "'. Must be exactly 1!");
        }

        return instances.get(0);
    }

    /**
     * Delegates to findByIdAndOrg, so a missing pattern surfaces as the StatusException from that
     * method.
     */
    public boolean exists(Long id, Long orgId, Connection conn) throws SQLException, StatusException {
        return findByIdAndOrg(id, orgId, conn) != null;
    }
}
