/*
 * Replaces an organisation's email encryption conditions as a whole set. replaceConditions drops
 * entries without an email address, numbers the rest, archives the current conditions through the
 * condition store, deletes them and then saves the new ones. findConditionsSorted supplies that
 * archive snapshot, while deleteByOrgId removes conditions without archiving them.
 */
package seltato;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;

@Service(module = PortalModule.IDSERVER, scope = ScopeMode.REQUEST)
public class EmailEncrConServiceImpl implements EmailEncrConService {

    @Injectable
    private EmailEncrConDao2 emailEncrConDao;

    @Injectable
    private EmailEncrConditionStore emailEncrConHistService;

    @Override
    public List<EmailEncrCon> replaceConditions(@NotNull List<EmailEncrTO> newConditions, @NotNull Long orgId, @NotNull Long userId)
            throws DataAccessException, DatabaseException2, StatusException {
        Objects.requireNonNull(newConditions, "Can not update condition list: list is null");
        Objects.requireNonNull(orgId, "Can not update condition list: orgId is null");
        Objects.requireNonNull(userId, "Can not update condition list: userIdId is null");
        // Entries with a blank email address are dropped before numbering, so the condition
        // indexes have no gaps.
        final List<EmailEncrTO> replacementList =
                newConditions.stream()
                        .filter(condition -> !StringUtils.isBlank(condition.getEmailAddress()))
                        .collect(Collectors.toList());
        final List<EmailEncrCon> dbList =
                IntStream.range(0, replacementList.size())
                        .mapToObj(
                                i -> {
                                    final EmailEncrCon datorObj = replacementList.get(i).toEmailEncrCon();
                                    datorObj.setConditionIndex(i);
                                    datorObj.setOrgId(orgId);
                                    datorObj.setUserId(userId);
                                    return datorObj;
                                })
                        .collect(Collectors.toList());
        // The current rows must be read and archived before the delete below runs, because
        // afterwards they are gone. Only then are the new rows saved.
        final EmailEncrCon emailEncrCon4delete = new EmailEncrCon();
        emailEncrCon4delete.setOrgId(orgId);
        // save history before deletion
        emailEncrConHistService.saveAll(findConditionsSorted(orgId));
        // delete all conditions for the given orgId
        emailEncrConDao.delete(emailEncrCon4delete);
        // write all new conditions
        emailEncrConDao.saveAll(dbList);
        // The list built here is returned; it is not read back from the database.
        return dbList;
    }

    @Override
    public List<EmailEncrCon> findConditionsSorted(@NotNull Long orgId) throws DataAccessException {
        Objects.requireNonNull(orgId, "Can not get sorted list: orgId is null");
        final EmailEncrCon emailEncrCon4Get = new EmailEncrCon();
        emailEncrCon4Get.setOrgId(orgId);
        // Ordering by conditionIndex ascending returns the entries in the order that
        // replaceConditions numbered them.
        emailEncrCon4Get.setOrderBy("conditionIndex ASC");
        return emailEncrConDao.findMatching(emailEncrCon4Get);
    }

    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws StatusException {
        Objects.requireNonNull(orgId, "Can not delete all EmailEncrCon objects for null orgId");
        final EmailEncrCon emailEncrCon = new EmailEncrCon();
        // Only the live conditions of the organisation are deleted; history rows are left
        // untouched.
        emailEncrCon.setOrgId(orgId);
        try {
            return emailEncrConDao.delete(emailEncrCon);
        } catch (final DataAccessException e) {
            throw new StatusException("Could not delete EmailEncrCon objects for orgId " + orgId, e);
        }
    }
}
