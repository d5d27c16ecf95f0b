/*
 * Abstract base for document views that carry an entity, an id, a details map, a view type and a
 * view version. Subclasses fill the details through buildDetails and buildExtraDetails, create the
 * document and report whether it is still available. The typed getters read values back from the
 * details map and throw PortfolioException when a value is absent. Two views are equal when they
 * have the same runtime class and equal details maps.
 */
package seltato;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Base class for signature views.
 */
public abstract class DocumentView  {

    protected DocumentEntity entity;

    protected Long id;

    /**
     * Details of the view.
     */
    protected Map<String, Object> details;

    protected DocumentViewType viewType;
    protected ViewVersion viewKind;

    public DocumentViewType getViewType() {
        return viewType;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the value only when it is a String; a value of another type under the key is
     * reported as missing, just like an absent key. The details map must be set before any call.
     */
    public String getStringDetail(String key) throws PortfolioException {
        return Optional.ofNullable(details.get(key))
                .filter(v -> v instanceof String)
                .map(String.class::cast)
                .orElseThrow(() -> new PortfolioException("Details for key " +  key + " is missing."));
    }

    /**
     * Matches Long only, with no widening: an Integer 5 stored under the key fails the filter and
     * throws.
     */
    public Long getLongDetail(String key) throws PortfolioException {
        return Optional.ofNullable(details.get(key))
                .filter(v -> v instanceof Long)
                .map(Long.class::cast)
                .orElseThrow(() -> new PortfolioException("Details for key " +  key + " is missing."));
    }

    public DocumentEntity getEntity() {
        return entity;
    }

    public DocumentViewType getCurrentViewType() {
        return this.viewType;
    }

    /**
     * The entity must be non-null, because its toString supplies the final URL segment after the
     * default version name.
     */
    public String getQrUrl() {
        return UrlBuilder.create(id)
                .append("/rest/signatureportal/v1/QR/")
                .append(ViewVersion.defaultVersion().name())
                .append(entity.toString()).build();
    }

    public ViewVersion getViewKind() {
        return this.viewKind;
    }

    public abstract Map<String, Object> buildDetails(OrgTheme theme, Locale lang, Long userId, AppContext context, SecAppServerThread server, Connection connection);


    public abstract Map<String, Object> buildExtraDetails(OrgTheme theme, Locale lang, Long userId, AppContext context, SecAppServerThread server, Connection connection);

    /**
     * @return true if same type and details are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocumentView that = (DocumentView) o;
        return getDetails().equals(that.getDetails());
    }

    public abstract ViewAvailability createDocument(boolean sso, Connection connection);

    public Map<String, Object> getSupplementalDetails(boolean sso, Connection connection, AppContext context) throws StatusException, ErrorCodeException {
        return new HashMap<>();
    }

    /**
     * Is this view still available?
     *
     * @param connection Database connection.
     * @return {@code true} if the view is available, {@code false} otherwise.
     */
    public abstract boolean isAvailable(Connection connection);
}
