/*
 * Copies one folder status-history entry into a serializable record, field by field, with no
 * checks or conversion.
 */
package seltato;

import java.util.Date;

import welroren.mobile.portal.bo.FolderStatusHstry;

/**
 * Change history of a portal folder.
 */
public class FolderStatusHistory extends TransferObject {
	private static final long serialVersionUID = 6266853113382227432L;

	private Long id;
	private Long folderId;

	private Long userId;
	private Date changed;
	private Long statusId;
	private String statusName;

	/**
	 * Nulls returned by the getters pass through unchanged; only a null h makes this fail.
	 */
	public static FolderStatusHistory fromHistory(FolderStatusHstry h) {
		FolderStatusHistory dto = new FolderStatusHistory();
		dto.id = h.getPortalFolderId();
		dto.folderId = h.getParentFolderId();
		dto.userId = h.getChangedElemId();
		dto.changed = h.getStatusChangeDate();
		dto.statusId = h.getChangeTypeId();
		dto.statusName = h.getChangeDetail();
		return dto;
	}
}
