/*
 * Reads, inserts and deletes WorkflApprovData rows through inherited BusinessLogic calls. It also
 * maps delegation type ids to scenario names and back through the DelegationScenario enum.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.workflow.bo.WorkflApprovData;

public class WorkflowApprovDataDao extends BusinessLogic<WorkflApprovData> {

    public WorkflowApprovDataDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WorkflApprovData newBo() {
        return new WorkflApprovData();
    }

    /** The approval data rows that match the set attributes of the pattern. */
    public java.util.List<WorkflApprovData> findApprovalData(WorkflApprovData pattern, Connection conn) throws SQLException {
        return findByPattern(pattern, conn);
    }

    public void insertApprovalData(WorkflApprovData approvalData, Connection conn) throws StatusException, SQLException, BoException {
        insertBo(approvalData, conn);
    }

    /**
     * Removes every row that has the given portfolio id and returns how many rows were deleted.
     */
    public long deleteByPortfolio(Long portfolioId, Connection connExt) throws StatusException, SQLException {
        WorkflApprovData pattern = new WorkflApprovData();
        pattern.setPortfolioId(portfolioId);
        return deleteBoCount(pattern, connExt);
    }

    /**
     * Each constant ties a Long type id to a name. Both must stay unique, because the lookups
     * below return the first match in declaration order.
     */
    public enum DelegationScenario {
        DELEGATE_TO_OTHER_SIGNER(1L, "delegateToOtherSigner"),
        DELEGATE_FIRST_TO_CHECKER(2L, "delegateFirstToChecker"),
        DELEGATE_ALSO_TO_SECOND_SIGNER(3L, "delegateAlsoToSecondSigner");
        private final Long typeId;
        private final String scenarioName;

        DelegationScenario(Long typeId, String scenarioName) {
            this.typeId = typeId;
            this.scenarioName = scenarioName;
        }

        public Long getTypeId() {
            return typeId;
        }

        public String getScenarioName() {
            return scenarioName;
        }

        /**
         * Compares with Objects.equals, so a Long matches by value rather than by identity. A null
         * or unknown id, such as 4L, ends in a RuntimeException rather than a null result.
         */
        public static DelegationScenario fromTypeId(Long delegationType) {
            for (DelegationScenario scenario : DelegationScenario.values()) {
                if (Objects.equals(scenario.getTypeId(), delegationType)) {
                    return scenario;
                }
            }
            throw new RuntimeException("Invalid delegationType " + delegationType);
        }

        /**
         * Needs an exact, case-sensitive match, so "DelegateToOtherSigner" throws.
         */
        public static DelegationScenario fromScenarioName(String scenarioName) {
            for (DelegationScenario scenario : DelegationScenario.values()) {
                if (Objects.equals(scenario.getScenarioName(), scenarioName)) {
                    return scenario;
                }
            }
            throw new RuntimeException("Invalid delegationScenario " + scenarioName);
        }
    }

    /**
     * For example, 2L gives "delegateFirstToChecker", while an unknown id passes on the
     * RuntimeException from fromTypeId.
     */
    public static String getScenarioName(Long typeId) {
        return DelegationScenario.fromTypeId(typeId).getScenarioName();
    }
}
