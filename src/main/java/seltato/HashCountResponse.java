package seltato;

import java.util.Date;

/**
 * Answer to a count of the hashes in the hash archive: how many signatures were counted, the total
 * of hashes, the date counted up to, and a status (0 for success).
 */
public class HashCountResponse extends TransferObject {

    private static final long serialVersionUID = 1L;

    /**
     * Count and total are boxed and stay null until set; a status code never set reads as 0, which
     * is success.
     */
    private Integer count;
    private Long total;
    private Date date;
    private int statusCode;
    private String statusMsg;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }
}
