/*
 * Maintains the rows linking soft sign units to user groups, each with a main flag, using the
 * findByExample, upsertBo, deleteBo and deleteBoCount operations inherited from BusinessLogic.
 * saveSeals walks a map keyed by unit ID and compares each request with the current row from
 * findByUnitAndGroup to insert, update or delete it. getLinkedSeals reads a group's rows through
 * findByGroupId and adds unit details to each. getLinkedSealsForGroups merges those results over
 * several groups.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.SoftSignUserGrp;

public class SoftSignUserGrpDao extends BusinessLogic<SoftSignUserGrp> {

    public SoftSignUserGrpDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected SoftSignUserGrp newBo() {
        return new SoftSignUserGrp();
    }

    /**
     * Uses a pattern with only the group ID set. A SQLException is logged and becomes an empty
     * list, so a failed read looks the same as a group without links.
     */
    public List<SoftSignUserGrp> findByGroupId(Long groupId, Connection con){

        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setUserGroupId(groupId);
        try {
            return findByExample(softSignUserGrp, con);
        } catch (SQLException e) {
            Logger.logError("Error while retrieving SoftSignUnits linked to given "
                    + "groupID" + groupId + " from DB: " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * With unit and group ID both set, no match gives null and one match gives that row. Two or
     * more raise StatusException with code 115 instead of picking one, and saveSeals relies on
     * this to choose between insert, update and delete.
     */
    public SoftSignUserGrp findByUnitAndGroup(Long softSignUnitId,
                                              Long groupId,
                                              Connection con)
            throws StatusException, SQLException {

        SoftSignUserGrp softSignUserGrp = new SoftSignUserGrp();
        softSignUserGrp.setSoftSignUnitId(softSignUnitId);
        softSignUserGrp.setUserGroupId(groupId);

        List<SoftSignUserGrp> matchingUserGroups = findByExample(softSignUserGrp, con);
        if (matchingUserGroups.isEmpty()) {
            return null;
        }
        if (matchingUserGroups.size() == 1) {
            return matchingUserGroups.get(0);
        }
        throw new StatusException(115, "Found "
                + matchingUserGroups.size() + " SoftSignUserGrp objects for "
                + "softSignUnitID '" + softSignUnitId + "' and groupID '"
                + groupId + "'. Only one expected.");
    }


    /**
     * Deletes every row matching the fields set on the pattern and returns the count from
     * deleteBoCount.
     */
    public long deleteGroup(@NotNull SoftSignUserGrp deleteData,
                                          Connection con)
            throws SQLException, StatusException {
        Objects.requireNonNull(deleteData, "Given delete pattern must not be null.");

        return deleteBoCount(deleteData, con);
    }

    /**
     * Saves data of type soft sign mapping.<br>
     * <br>
     * Submap for each soft sign unit is expected:
     *
     *  <ul><li> Key is: softSignUnitID </li>
     *      <li> Map with submap: </li>
     *          <ul><li> Key is: linked </li>
     *              <li> Value is Boolean </li></ul>
     *          <ul><li> Key is: main </li>
     *              <li> Value is Boolean </li></ul></ul>
     *
     * @param data Data to insert into DB.
     * @param userGroupID Group the info is needed for.
     * @param con Connection to DB.
     * @throws SQLException Will be thrown if reading or writing the SoftSignUserGrp
     * objects goes wrong.
     * @throws StatusException Will be thrown if the seal data lacks the 'linked'
     * or 'main' key or more than one entry exists for a soft sign unit.
     */
    public void saveSeals(@NotNull Map<String, Object> data,
                                             @NotNull Long userGroupID,
                                             Connection con)
            throws StatusException, SQLException, BoException {

        Objects.requireNonNull(data, "Given seals map must not be null.");
        Objects.requireNonNull(userGroupID, "Given user group ID must not be null.");

        // Each key must be a unit ID in decimal form; a key such as "abc" throws
        // NumberFormatException. The current link is fetched before the value is checked. Any
        // exception stops the loop, and keys handled earlier stay written.
        for (String softSignUnitID : data.keySet()) {

            Long longSoftSignUnitID = Long.parseLong(softSignUnitID);
            SoftSignUserGrp existingEntry = findByUnitAndGroup(longSoftSignUnitID, userGroupID, con);

            Object dataObject = data.get(softSignUnitID);

            if (dataObject instanceof Map) {

                // Every key must be a String and every value a Boolean. An empty map passes as
                // well, because allMatch on an empty stream is true.
                boolean isSealInfo = ((Map<?, ?>) dataObject).keySet().stream().allMatch(key -> key instanceof String) &&
                        ((Map<?, ?>) dataObject).values().stream().allMatch(value -> value instanceof Boolean);

                if (isSealInfo) {
                    Map<String, Object> sealMap = (Map<String, Object>) dataObject;

                    // With no row yet, a link is created only when linked is exactly Boolean.TRUE.
                    // For example, {"42": {"linked": true}} for group 5 inserts unit 42 and group
                    // 5 with main false, since a missing main key defaults to FALSE. If linked is
                    // false or absent, nothing is written.
                    if (existingEntry == null
                            && sealMap.containsKey("linked")
                            && Boolean.TRUE.equals(sealMap.get("linked"))) {

                        SoftSignUserGrp signUserGrpToSave = new SoftSignUserGrp();
                        signUserGrpToSave.setUserGroupId(userGroupID);
                        signUserGrpToSave.setSoftSignUnitId(longSoftSignUnitID);
                        signUserGrpToSave.setMain((Boolean) sealMap.getOrDefault("main", Boolean.FALSE));

                        upsertBo(signUserGrpToSave, con);

                    } else if (existingEntry != null) {

                        // If there is already data in the database, then...
                        if (sealMap.containsKey("linked") && sealMap.containsKey("main")) {

                            // When a row exists, linked false deletes it, and linked true writes
                            // only when main differs from the stored flag. For example, a stored
                            // main false with {"linked": true, "main": true} sets main to true and
                            // upserts. An equal flag leaves the row untouched.
                            if (Boolean.FALSE.equals(sealMap.get("linked"))) {
                                // ...if "linked" is false, delete entry.
                                deleteBo(existingEntry, con);
                            } else if (!existingEntry.getMain().equals(sealMap.get("main"))
                                    || !Boolean.TRUE.equals(sealMap.get("linked"))) {
                                // ...if "linked" is true and "main" is different, compared to data in database, update database
                                existingEntry.setMain((Boolean) sealMap.get("main"));
                                upsertBo(existingEntry, con);
                            }
                        } else {
                            // Reached only when a row exists; without one, missing keys just mean
                            // nothing is written.
                            throw new StatusException("Seal data must contain 'linked' and 'main' keys.");
                        }
                    }
                } else {
                    // A map with a non-String key or a non-Boolean value is reported on standard
                    // output and skipped, and the loop goes on.
                    System.out.println("Invalid map structure for seal ID: " + softSignUnitID);
                }
            } else {
                // Any value that is not a map, including null, stops the loop here.
                throw new IllegalArgumentException("Given seal data must be of type Map.");
            }
        }
    }
    /**
     * Returns, per linked unit ID, a map with the keys subject, valid, active, description and
     * main. The first four describe the unit, and main comes from the link row.
     */
    public Map<Long, Map<String, Object>> getLinkedSeals(@NotNull Long groupID,
                                                         AppContext context,
                                                         Connection con){
        Objects.requireNonNull(groupID, "Given user group ID must not be null.");

        // A StatusException, ErrorCodeException or SQLException for any unit discards the group's
        // whole result: it is logged and an empty map is returned.
        try {
            List<SoftSignUserGrp> softSignUserGrps = findByGroupId(groupID, con);

            //create result map (for speaking return value names)
            Map<Long, Map<String, Object>> result = new HashMap<>();

            for (SoftSignUserGrp softSignUserGrp : softSignUserGrps) {
                Long unitID = softSignUserGrp.getSoftSignUnitId();
                SoftSignUnitManager softSignUnitManager = new SoftSignUnitManager(context, null);
                SoftSignUnit softSignUnit = softSignUnitManager.findSoftSignUnitById(unitID, con);

                Map<String, Object> softSignUnitInfos = new HashMap<>();
                String subjectDn = SecPkiSessionRegistry.getInstance().getSoftSignUnitInfo()
                        .getSubjectName(softSignUnit);
                softSignUnitInfos.put("subject", subjectDn);
                boolean valid = SecPkiSessionRegistry.getInstance().getSoftSignUnitInfo()
                        .isValid(softSignUnit);
                softSignUnitInfos.put("valid", valid);
                boolean active = softSignUnit.isActive();
                softSignUnitInfos.put("active", active);
                String description = softSignUnit.getDescription();
                softSignUnitInfos.put("description", description);
                Boolean isMain = softSignUserGrp.getMain();
                softSignUnitInfos.put("main", isMain);


                // The map is keyed by unit ID, so if two rows name the same unit, the later one
                // overwrites the earlier.
                result.put(unitID, softSignUnitInfos);
            }
            return result;
        } catch (StatusException | ErrorCodeException | SQLException e) {
            Logger.logError("Error while retrieving linked seals for "
                            + "user group ID " + groupID + " from DB: "
                            + e.getMessage());
            return Collections.emptyMap();
        }
    }
    /**
     * Merges getLinkedSeals over the groups in list order. Because the result is keyed only by
     * unit ID, a unit linked to several groups appears once, with the last group's data. For
     * example, unit 7 marked main in group 1 but not in group 2 yields main false for the list [1,
     * 2]. A group whose lookup fails adds nothing.
     */
    public Map<Long, Map<String, Object>> getLinkedSealsForGroups(@NotNull List<Long> groupList,
                                                         AppContext context,
                                                         Connection con){
        Objects.requireNonNull(groupList, "Given user group list must not be null.");

        Map<Long, Map<String, Object>> allLinkedSealsForAllGroups = new HashMap<>();

        if(groupList.isEmpty()) {
            return allLinkedSealsForAllGroups;
        }

        groupList.forEach(groupID ->{
            Map<Long, Map<String, Object>> linkedSealsAgroup = getLinkedSeals(groupID, context, con);
            allLinkedSealsForAllGroups.putAll(linkedSealsAgroup);
        });

        return allLinkedSealsForAllGroups;
    }
}
