/*
 * Holds six nullable Boolean flags, filled from explicit values, an AccessInfo or a SharedAccess,
 * and changeable afterwards through setters.
 */
package seltato;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * Set of permissions on an object.
 *
 */
public class PermissionSet extends TransferObject {
	private static final long serialVersionUID = 4660312003350972836L;

	private Boolean read;
	private Boolean write;
	private Boolean delete;
	private Boolean share;
	private Boolean download;
	private Boolean manage;

	/**
	 * Leaves every flag null until a setter runs.
	 */
	public PermissionSet() {
	}

	/**
	 * All six parameters are Boolean, so swapping two arguments still compiles; callers must keep
	 * the order read, write, delete, share, download, manage.
	 */
	public PermissionSet(
		Boolean read,
		Boolean write,
		Boolean delete,
		Boolean share,
		Boolean download,
		Boolean manage) {
		this.read = read;
		this.write = write;
		this.delete = delete;
		this.share = share;
		this.download = download;
		this.manage = manage;
	}

	public PermissionSet(AccessInfo ai) {
		this(
			ai.canRead(),
			ai.canWrite(),
			ai.canDelete(),
			ai.canShare(),
			ai.canDownload(),
			ai.canManage());
	}

	/**
	 * getCanUpload fills share and getCanInvite fills manage, the same positions that
	 * ShareRecord.fromAccess and FolderAccessRecord.fromAccess use in their inline construction.
	 */
	public PermissionSet(SharedAccess access) {
		this(
			access.getCanRead(),
			access.getCanWrite(),
			access.getCanDelete(),
			access.getCanUpload(),
			access.getCanDownload(),
			access.getCanInvite());
	}

	/**
	 * Returns the boxed flag, which can be null. Unboxing it in a condition then throws
	 * NullPointerException, while Boolean.TRUE.equals(canRead()) treats null as false.
	 */
	public Boolean canRead() {
		return read;
	}

	public Boolean canWrite() {
		return write;
	}

	public Boolean canDelete() {
		return delete;
	}

	public Boolean canShare() {
		return share;
	}

	public Boolean canDownload() {
		return download;
	}

	public Boolean canManage() {
		return manage;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public void setWrite(Boolean write) {
		this.write = write;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public void setShare(Boolean share) {
		this.share = share;
	}

	public void setDownload(Boolean download) {
		this.download = download;
	}

	public void setManage(Boolean manage) {
		this.manage = manage;
	}
}
