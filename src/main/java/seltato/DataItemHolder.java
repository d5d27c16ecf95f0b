/*
 * Serializable holder pairing a DataItem with a Boolean enabled flag; both start null and are set
 * independently through plain accessors.
 */
package seltato;

import java.io.Serializable;

import welroren.workflow.bo.DataItem;

public class DataItemHolder implements Serializable{

	private static final long serialVersionUID = 100007L;

	private DataItem dataItem;

	private Boolean enabled;

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setDataItem(DataItem dataItem) {
		this.dataItem = dataItem;
	}

	public DataItem getDataItem() {
		return dataItem;
	}	


}
