/*
 * Stores a list of key/value metadata rows for one entry and lists the metadata types an
 * organisation defines. storeRecords resolves each row's metadata type by ID or short name within
 * the session's org. It then enforces the required flag that fits the session kind and validates
 * the value against the type's data type before storing the row. loadValues fetches the types for
 * each location in a delimited string, or for the whole org, and returns them mapped by ID. Both
 * methods take the org ID from the injected session and use the injected connection.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExternalUser;
import welroren.workflow.bo.WflMetaDataType;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PortfolioMetadataService implements StepDataStore {

    @Injectable
    private Connection connection;
    @Injectable
    private AbstractServerSession context;
    @Injectable
    private IdProfileLookup lookupCache;

    @Override
    public void storeRecords(List<Map<String, Object>> records, Long entryId) throws SQLException, StatusException, ErrorCodeException {
        // A null or empty list stores nothing. The user ID and external-user ID are read once and
        // passed with every stored row.
        if (CollectionUtils.isNotEmpty(records)) {
            Long userId = this.context.getUserIdNumber();
            Long externalUserId = null;
            // externalUserId stays null unless the session is external and carries an external
            // user. The cast assumes an external session is a PortalExternalSession2.
            if (AbstractServerSession.isExternalSession(this.context)) {
                ExternalUser externalUser = ((PortalExternalSession2) this.context).getExternalUser();
                if (externalUser != null) {
                    externalUserId = externalUser.getId();
                }
            }
            PortfolioMetaDataDao metaDataDao = BusinessLogicRegistry.getInstance(PortfolioMetaDataDao.class);
            WflMetaDataTypeDao metaDataTypeDao = BusinessLogicRegistry.getInstance(WflMetaDataTypeDao.class);
            DataTypeDao dataTypeDao = BusinessLogicRegistry.getInstance(DataTypeDao.class);
            for (Map<String, Object> row : records) {
                String key = MapValues.getString(row, new String[]{"key"});
                String value = MapValues.getString(row, new String[]{"value"});
                // Rows without a key are skipped silently, before any type lookup or validation.
                if (StringUtils.isEmpty(key)) {
                    continue;
                }
                WflMetaDataType metaDataType = null;
                Long metaDataTypeId = null;
                Long metaDataTypeIdValue = MapValues.getLong(row, new String[]{"metadatatypeid"});
                // An explicit metadatatypeid wins over the short name. If that ID finds no type,
                // the row is still stored without validation, with the given ID and a null type
                // ID.
                if (metaDataTypeIdValue != null) {
                    metaDataType = metaDataTypeDao.findByIdForOrg(metaDataTypeIdValue, this.context.getOrgId(), this.connection);
                } else {
                    String metaDataTypeName = MapValues.getString(row, new String[]{"metadatatypeshortname"});
                    if (StringUtils.isNotEmpty(metaDataTypeName)) {
                        metaDataType = metaDataTypeDao.findByName(metaDataTypeName, this.context.getOrgId(), this.connection);
                    }
                }
                if (metaDataType != null) {
                    // HTTP-auth sessions check only the API-required flag; other sessions check
                    // only the general required flag. Example: a row with value "" whose type is
                    // required throws 400 here, and rows earlier in the list have already been
                    // passed to storeValue.
                    if (this.context.isHttpAuthSession()) {
                        if (metaDataType.isRequiredForApi() && StringUtils.isEmpty(value)) {
                            throw new ErrorCodeException("Cannot store portfolio metadata. The metadata value of metadata type '" + metaDataType.getName() + "' is required for the API but not set.", 400);
                        }
                    } else if (metaDataType.isRequired() && StringUtils.isEmpty(value)) {
                        throw new ErrorCodeException("Cannot store portfolio metadata. The metadata value of metadata type '" + metaDataType.getName() + "' is required but not set.", 400);
                    }
                    // Types without a data type skip value validation. Otherwise lookupCache's
                    // findIdProfile is passed to validateValue as a lookup function.
                    if (metaDataType.getDataTypeId() != null) {
                        dataTypeDao.validateValue(value, metaDataType.getDataTypeId().intValue(), this.context.getOrgId(), this.lookupCache::findIdProfile, this.connection);
                    }
                    metaDataTypeId = metaDataType.getTypeId();
                }
                metaDataDao.storeValue(entryId, key, value, metaDataTypeIdValue, metaDataTypeId, userId, externalUserId, this.context.getOrgId(), this.connection);
            }
        }
    }

    @Override
    public Map<String, Object> loadValues(String locale) throws StatusException, SQLException {
        WflMetaDataTypeDao metaDataTypeDao = BusinessLogicRegistry.getInstance(WflMetaDataTypeDao.class);
        List sortedMetaDataTypes;
        // The string is split on RequestPath.plusSpaceChars, and each part's results are appended
        // in part order, so a type found for two parts appears twice in the list. A null or empty
        // string falls back to every type of the org.
        if (StringUtils.isNotEmpty(locale)) {
            String[] locations = StringUtils.split(locale, RequestPath.plusSpaceChars);
            List metaDataTypes = new ArrayList();
            for (String location : locations) {
                List statusList = metaDataTypeDao.findByLocation(location, this.context.getOrgId(), this.connection);
                metaDataTypes.addAll(statusList);
            }
            sortedMetaDataTypes = metaDataTypes;
        } else {
            sortedMetaDataTypes = metaDataTypeDao.findByOrg(this.context.getOrgId(), this.connection);
        }
        return BusinessLogic.mapById(sortedMetaDataTypes, WflMetaDataTypeDao::toMap);
    }
}
