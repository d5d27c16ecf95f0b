package seltato;

/**
 * Permanent link service
 **/
public interface PermalinkService {

    /**
     * Reads a configuration's permalink and its column items.
     */
    PermalinkDetails getPermalinkDetails(Long permalinkConfId) throws ErrorCodeException;

    /**
     * Replaces all column items of the given configuration.
     */
    void savePermalinkItems(Long permalinkConfId, PermalinkConfig link) throws ErrorCodeException;

    void savePermalinkConfig(PermalinkConfig link) throws ErrorCodeException;

    /**
     * Saves the permalink configuration of a workflow template; a configuration without a name
     * takes the template's permalink.
     */
    default void setPermalink(String permalink, PermalinkConfig link) throws ErrorCodeException {
        if (link.getName() == null || link.getName().isEmpty()) {
            link.setName(permalink);
        }
        savePermalinkConfig(link);
    }

}
