package seltato;

/**
 * Permanent link service
 **/
public interface PermalinkService {

    PermalinkDetails getPermalinkDetails(Long permalinkConfId) throws ErrorCodeException;

    void savePermalinkItems(Long permalinkConfId, PermalinkConfig link) throws ErrorCodeException;

    void savePermalinkConfig(PermalinkConfig link) throws ErrorCodeException;

}
