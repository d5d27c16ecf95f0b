/*
 * Gives data access to the link rows tying group templates to generic user groups, and deletes all
 * links of one template in one call.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.GrpTmpltGenGrp;

public class GrpTmpltGenGrpDao extends AbstractDatabaseCheck<GrpTmpltGenGrp>
{
    public GrpTmpltGenGrpDao(AppContext ctx, SecAppServerThread pt)
    {
        super(ctx, pt);
    }

    @Override
    protected GrpTmpltGenGrp newBo()
    {
        return new GrpTmpltGenGrp();
    }

    public long deleteByGroupTemplateId(Long groupTemplateId, Connection conn) throws StatusException, SQLException
    {
        if (groupTemplateId == null)
        {
            throw new StatusException("No valid groupTemplateId provided for deletion of " +
                    "groupTemplateGenericUserGroupEntries!");
        }

        GrpTmpltGenGrp container = new GrpTmpltGenGrp();
        // Only the template id is set on the example, so every link row of that template matches,
        // and the deleted count is returned.
        container.setGroupTemplateId(groupTemplateId);
        return deleteBoCount(container, conn);
    }
}
