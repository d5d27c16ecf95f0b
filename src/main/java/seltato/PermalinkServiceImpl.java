/*
 * Reads and writes an organization's permalink configurations and their column items through the
 * registry DAOs on the request connection. getPermalinkDetails always returns details that carry
 * the requested id; it marks them found only when a permalink string exists and then adds the
 * stored items. savePermalinkConfig inserts a configuration that has no id and writes the new id
 * back into it, and otherwise updates the configuration with that id. savePermalinkItems replaces
 * all items of a configuration after checking that a mandatory email column is present.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.PermalinkConf;
import welroren.workflow.bo.PermalinkConfItem;

@Service(module = PortalModule.SIGNATURE_PORTAL, scope = ScopeMode.REQUEST)
public class PermalinkServiceImpl implements PermalinkService {

    @Injectable
    private Connection connection;
    @Injectable
    private AbstractServerSession userContext;


    @Override
    public PermalinkDetails getPermalinkDetails(Long permalinkConfId) throws ErrorCodeException {
        PermalinkDetails permalinkDetails = new PermalinkDetails();
        PermalinkConfig permalinkConfig = new PermalinkConfig();
        permalinkConfig.setId(permalinkConfId);
        permalinkDetails.setConfig(permalinkConfig);
        try {
            String permalink = BusinessLogicRegistry.getInstance(PermalinkConfDao.class).getPermalink(permalinkConfId, connection);
            // A null permalink means the configuration was not found, and no items are loaded in
            // that case.
            boolean isSet = permalink != null;
            permalinkDetails.setFound(isSet);
            permalinkDetails.getConfig().setPermalink(permalink);
            if (isSet) {
                List<PermalinkConfItem> items = BusinessLogicRegistry.getInstance(PermalinkConfItemDao.class).findItems(permalinkConfId, connection);
                // With no stored items, setItems is not called on the returned config.
                if (!items.isEmpty()) {
                    permalinkConfig.setItems(items.stream().map(x -> {
                        PermalinkConfigItem item = new PermalinkConfigItem();
                        item.setName(x.getColumnName());
                        item.setAlias(x.getColumnAlias());
                        item.setIndex(x.getColumnIndex());
                        item.setMandatory(x.getMandatoryColumn());
                        return item;
                    }).collect(Collectors.toList()));
                }
            }
            return permalinkDetails;
        } catch (SQLException | ErrorCodeException | StatusException e) {
            throw new ErrorCodeException("Error while fetching permalink workflow details", e);
        }
    }


    @Override
    public void savePermalinkItems(Long permalinkConfId, PermalinkConfig permalinkConfig) throws ErrorCodeException {
        // A null configuration id makes this call do nothing.
        if (permalinkConfId == null) {
            return;
        }
        try {
            List<PermalinkConfigItem> items = permalinkConfig.getItems();
            // At least one item must be mandatory and named "email" in any letter case; a null or
            // empty list fails the same check.
            boolean hasEmail = items != null && items.stream().anyMatch(x -> x.isMandatory() && x.getName().equalsIgnoreCase("email"));
            if (CollectionUtils.isNullOrEmpty(items) || !hasEmail) {
                // The catch below catches this error and rethrows it as the cause of the generic
                // insert error.
                throw new ErrorCodeException("Permalink config items need to contain at least one mandatory email item");
            }
            // Existing items are deleted before the new set is saved, so the stored items become
            // exactly the submitted list.
            BusinessLogicRegistry.getInstance(PermalinkConfItemDao.class).deleteItems(permalinkConfId, connection);
            List<PermalinkConfItem> transformedItems = new ArrayList<>();
            for (PermalinkConfigItem item : items) {
                PermalinkConfItem permalinkConfItem = new PermalinkConfItem();
                permalinkConfItem.setColumnName(item.getName());
                permalinkConfItem.setColumnAlias(item.getAlias());
                permalinkConfItem.setColumnIndex(item.getIndex());
                permalinkConfItem.setMandatoryColumn(item.getMandatory());
                permalinkConfItem.setPermalinkConfId(permalinkConfId);
                transformedItems.add(permalinkConfItem);
            }
            BusinessLogicRegistry.getInstance(PermalinkConfItemDao.class).saveItems(transformedItems, connection);
        } catch (Exception e) {
            throw new ErrorCodeException("Error while inserting permalink config items for permalinkconfid " + permalinkConfId, e);
        }
    }

    @Override
    public void savePermalinkConfig(PermalinkConfig permalinkConfig) throws ErrorCodeException {
        try {
            Long permalinkId = permalinkConfig.getId();
            PermalinkConf update = new PermalinkConf();
            // On both insert and update, the row is tied to the session's organization.
            update.setOrgId(userContext.getOrgId());
            update.setPermalink(permalinkConfig.getPermalink());
            if (permalinkId == null) {
                BusinessLogicRegistry.getInstance(PermalinkConfDao.class).insertPermalinkConf(update, connection);
                // After the insert, the generated id is copied back, so the caller's config then
                // refers to the stored row.
                permalinkConfig.setId(update.getId());
            } else {
                PermalinkConf filter = new PermalinkConf();
                filter.setPermalinkConfId(permalinkId);
                BusinessLogicRegistry.getInstance(PermalinkConfDao.class).updatePermalinkConf(update, filter, connection);
            }
        } catch (StatusException | SQLException | BoException e) {
            throw new ErrorCodeException("Error while inserting permalink config", e);
        }
    }

}
