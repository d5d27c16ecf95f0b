/*
 * Copies one document status history record into a transfer object, field by field, in a single
 * static factory. The fields have no accessors in this class.
 */
package seltato;

import java.util.Date;

import welroren.mobile.portal.bo.DocStatusHstry;

public class DocStatusHistoryInfo extends TransferObject {

    private static final long serialVersionUID = -4706994037578144784L;

    private Long historyId;

    private String historyName;

    private Long docStatusId;

    private Long userId;

    private Date changedDate;

    private Long newStatusId;

    private String comment;


    /**
     * dsh must be non-null; a null argument fails with a NullPointerException on the first getter.
     * getName feeds historyName and getStatusChangeDate feeds changedDate.
     */
    public static DocStatusHistoryInfo fromDocStatusHistory(DocStatusHstry dsh) {
        var info = new DocStatusHistoryInfo();
        info.historyId = dsh.getHistoryId();
        info.historyName = dsh.getName();
        info.docStatusId = dsh.getDocStatusId();
        info.userId = dsh.getUserId();
        info.changedDate = dsh.getStatusChangeDate();
        info.newStatusId = dsh.getNewStatusId();
        info.comment = dsh.getComment();

        return info;
    }
}
