/*
 * Reads signing data from the database for the current organisation and returns each result as a
 * map keyed by an ID string. Procure patterns are found in two stages. First the user's group IDs
 * are gathered from several directory types. Then the query selects patterns linked through
 * WflProcureGrps rows whose genericUserGroupId is among those groups. Signing details combine the
 * ID profile of the user's SecSignID with the newest signature image. All queries share the
 * injected request connection and session.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

/**
 * Implementation of SigningDataSource using DB access
 */
@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class SigningDataSourceImpl implements SigningDataSource {

    @Injectable
    private Connection connection;
    @Injectable
    private AbstractServerSession context;
    @Injectable
    private SecSignIdService2 signIdService;
    @Injectable
    private IdProfileLookup profileService;
    
    @Override
    public Map<String, Object> getProcurePatterns(Long userIdId) throws StatusException, ErrorCodeException, SQLException {
        Map<String, Object> map = new HashMap<>();

        // A null user yields an empty, mutable map rather than an error.
        if (userIdId == null) {
            return map;
        }
        // Get the user's groups from the directory services
        WflProcureGrps procureIdElement = new WflProcureGrps();
        // The parent example gets the fixed ID 1L before it is attached to the rule-group example
        // below.
        procureIdElement.setWflProcureGrpsId(1L);

        // Three directory types are chained onto the resolver, which is built for the current org,
        // before the user's group IDs are listed.
        List<Long> groupIds = UserGroupResolver.fromCache(context, context.getCurrentOrgId()).selectByType(UserDirectoryType.LDAP, 14)
                .selectByType(UserDirectoryType.AZUREAD)
                .selectByType(UserDirectoryType.SECSIGNIDSERVER)
                .listUserGroupIds(userIdId, connection, false);
        // Without groups no pattern can match, so the query is skipped and an empty map is
        // returned.
        if (groupIds.isEmpty()) {
            return map;
        }
        // Get rules matching rule groups
        WflProcureGrps ruleGroups = new WflProcureGrps();
        ruleGroups.setTableName("WflProcureGrps");
        // Failures building the IN clause are rethrown as ErrorCodeException, so BoException does
        // not leave this method.
        try {
            ruleGroups.setAttributeIn("genericUserGroupId", 12, groupIds);
        } catch (BoException e) {
            throw new ErrorCodeException("Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", e);
        }
        ruleGroups.setParent(procureIdElement);

        // order matters
        WflProcurePttrn qbe = new WflProcurePttrn();
        qbe.setOrgId(context.getCurrentOrgId());
        qbe.setOrderBy("procurePttrnIndex ASC");
        qbe.setTableName("WflProcurePttrn");
        try {
            // The rule-group example, not a list of IDs, is the IN operand, so the matching IDs
            // come from the WflProcureGrps query built above.
            qbe.setAttributeIn("wflProcurePttrnId", 12, ruleGroups);
        } catch (BoException e) {
            throw new ErrorCodeException("Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", e);
        }

        for (WflProcurePttrn wflProcurePttrn : ServiceLocator.getInstance(ProcurePatternDao.class).findByExample(qbe, connection)) {
            // Each pattern is keyed by its ID as a string and stored as the map form of the
            // business object.
            map.put(wflProcurePttrn.getId().toString(), BusinessLogic.boToMap(wflProcurePttrn));
        }
        
        return map;
    }

    @Override
    public Map<String, Object> getSigningDetails(Long userIdId) throws StatusException, ErrorCodeException, SQLException {
        // The SecSignID is looked up for this user within the current org, and the ID profile is
        // then resolved from it.
        SecSignID secSignID = signIdService.getSecSignIdForUser(userIdId, context.getCurrentOrgId());
        IdProfile idProfile = profileService.getIdProfileBySecSignId(secSignID);
        
        Map<String, Object> signatureDetails = new HashMap<>();
        signatureDetails.put("idprofile", IdProfileDao.toMap(idProfile));
        // The sigimglist entry holds the newest image as one ID-to-map entry, or an empty map when
        // there is none.
        signatureDetails.put("sigimglist", getSignatureImage(userIdId));
        
        return signatureDetails;
    }

    @Override
    public Map<String, Object> getSignatureImages(Long secSignIdId) throws StatusException, SQLException {
        List<SigImg> signatureImages = ServiceLocator.getInstance(SignatureImageService.class).listByUser(secSignIdId, connection);
        // Each image becomes one entry keyed by its ID, with SignatureImageService.toMap building
        // the value.
        return BusinessLogic.mapById(signatureImages, SignatureImageService::toMap);
    }

    public Map<String, Object> getSignatureImage(Long secSignIdId) throws StatusException, SQLException {
        SigImg sigImg = ServiceLocator.getInstance(SignatureImageService.class).findNewestByUser(secSignIdId, connection);
        // Returns an immutable map in both cases: empty when no image is found, else a single
        // entry keyed by the image ID.
        return (sigImg == null) ? Collections.emptyMap() : Collections.singletonMap(sigImg.getId().toString(), SignatureImageService.toMap(sigImg));
    }
}
