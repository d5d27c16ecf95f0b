/*
 * Records one identity verification: the identification id and type, a remote signature provider
 * type id, and the organization and user. It also records the browser address and user agent, the
 * person's name, mail address and department, and a validity date. It carries only data. validate
 * is not overridden here, and every field has a getter and a setter. dateCreated comes from
 * inherited entity state rather than a field of this class.
 */
package welroren.secpki.bo;

import java.util.Date;

import seltato.Entity;

public class IdentVerifyHstry extends Entity {

	    private static final long serialVersionUID = 20210525001L;
	    /**
	     * dateCreated and dateValid are the only date attributes; dateCreated has no field in this
	     * class.
	     */
	    private static final String[] attributeNames={
	    	"identificationId",
	    	"identificationType",
	    	"remSigProvTypeId",
	    	"orgID",
	    	"userIdId",
	    	"userName",
	    	"dateCreated",
	    	"dateValid",
	    	"browserIpAddr",
	    	"browserUserAgent",
	    	"firstName",
	    	"lastName",
	    	"emailAddress",
	    	"department"
	    };

	    /**
	     * A text identifier, unlike the numeric ids that follow.
	     */
	    private String identificationId;
	    private String identificationType;
	    private Long remSigProvTypeId;
	    private Long orgId;
	    private Long userIdId;
	    private String userName;
	    /**
	     * The browser address and user agent are kept as plain strings, with no length check in
	     * this class.
	     */
	    private String browserIpAddr;
	    private String browserUserAgent;
	    private String firstName;
	    private String lastName;
	    /**
	     * java.util.Date is mutable and setDateValid stores the reference passed in, so changing
	     * that Date object later also changes this entity.
	     */
	    private Date dateValid;
	    private String emailAddress;
	    private String department;
	    
		public String[] defAttributes() { return attributeNames ; }

		public String getIdentificationId() {
			return identificationId;
		}

		public void setIdentificationId(String identificationId) {
			this.identificationId = identificationId;
		}

		public String getIdentificationType() {
			return identificationType;
		}

		public void setIdentificationType(String identificationType) {
			this.identificationType = identificationType;
		}

		public void setRemSigProvTypeId(Long remSigProvTypeId) {
			this.remSigProvTypeId = remSigProvTypeId;
		}

		public Long getRemSigProvTypeId() {
			return remSigProvTypeId;
		}

		public void setOrgId(Long orgId) {
			this.orgId = orgId;
		}

		public Long getOrgId() {
			return orgId;
		}

		public void setUserIdId(Long userIdId) {
			this.userIdId = userIdId;
		}

		public Long getUserIdId() {
			return userIdId;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getUserName() {
			return userName;
		}


		public void setDateValid(Date dateValid) {
			this.dateValid = dateValid;
		}

		public Date getDateValid() {
			return dateValid;
		}

		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public void setDepartment(String department) {
			this.department = department;
		}

		public String getDepartment() {
			return department;
		}

		public void setBrowserIpAddr(String browserIpAddr) {
			this.browserIpAddr = browserIpAddr;
		}

		public String getBrowserIpAddr() {
			return browserIpAddr;
		}

		public void setBrowserUserAgent(String browserUserAgent) {
			this.browserUserAgent = browserUserAgent;
		}

		public String getBrowserUserAgent() {
			return browserUserAgent;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getFirstName() {
			return firstName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getLastName() {
			return lastName;
		}

	
	

}
