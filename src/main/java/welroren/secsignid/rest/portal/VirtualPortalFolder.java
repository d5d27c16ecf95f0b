/*
 * Wraps a single portal document as a folder: the constructor copies the document's name,
 * organisation, creation and change metadata and label type into the inherited folder fields.
 */
package welroren.secsignid.rest.portal;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

public class VirtualPortalFolder extends PortalFolder {

  private static final long serialVersionUID = 1814164439478059607L;

  public VirtualPortalFolder(@NotNull PortalDocument portalDocument) {
    Objects.requireNonNull(portalDocument, "Cannot create virtual portal folder. Document is null.");

    name = portalDocument.getName();
    orgId = portalDocument.getOrgId();
    dateCreated = portalDocument.getDateCreated();
    createdBy = portalDocument.getCreatedBy();
    dateChanged = portalDocument.getDateChanged();
    modifiedBy = portalDocument.getModifiedBy();
    labelTypeId = portalDocument.getLabelTypeId();

    // The folder holds exactly this one document, and singletonList gives a fixed list of size one
    // that throws on add or remove.
    documents = Collections.singletonList(portalDocument);
  }
}
