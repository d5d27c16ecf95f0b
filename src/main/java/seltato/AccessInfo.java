package seltato;

import java.io.Serializable;

import welroren.mobile.portal.bo.SharedAccess;

/**
 * What a session may do with a portal folder (identified by the folder and accessor key): all,
 * nothing, or what a share grants.
 */
public final class AccessInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LongPair key;

    private final boolean fullAccess;

    private final boolean read;

    private final boolean write;

    private final boolean delete;

    private final boolean share;

    private final boolean upload;

    private final boolean download;

    private final boolean manage;

    private AccessInfo(LongPair key, boolean fullAccess, boolean read, boolean write, boolean delete, boolean share,
            boolean upload, boolean download, boolean manage) {
        this.key = key;
        this.fullAccess = fullAccess;
        this.read = read;
        this.write = write;
        this.delete = delete;
        this.share = share;
        this.upload = upload;
        this.download = download;
        this.manage = manage;
    }

    /** Every right, as the owner of a folder has. */
    public static AccessInfo fullAccess(LongPair key) {
        return new AccessInfo(key, true, true, true, true, true, true, true, true);
    }

    /** No right. */
    public static AccessInfo noAccess(LongPair key) {
        return new AccessInfo(key, false, false, false, false, false, false, false, false);
    }

    /**
     * The rights a share grants; a flag the share leaves unset counts as not granted. Inviting
     * others is what allows sharing and managing the share.
     */
    public static AccessInfo ofSharedAccess(LongPair key, SharedAccess access) {
        // A missing share grants nothing, the same as noAccess for the key.
        if (access == null) {
            return noAccess(key);
        }
        // One share flag, canInvite, yields both share and manage, so a share grants the two
        // together or neither. A share never sets fullAccess.
        final boolean invite = isSet(access.getCanInvite());
        return new AccessInfo(key, false, isSet(access.getCanRead()), isSet(access.getCanWrite()),
                isSet(access.getCanDelete()), invite, isSet(access.getCanUpload()), isSet(access.getCanDownload()), invite);
    }

    private static boolean isSet(Boolean flag) {
        // Null and FALSE both mean not granted. Boolean.TRUE.equals tests without unboxing, which
        // would throw on null.
        return Boolean.TRUE.equals(flag);
    }

    public LongPair getKey() {
        return key;
    }

    public boolean isFullAccess() {
        return fullAccess;
    }

    public boolean canRead() {
        return read;
    }

    public boolean canWrite() {
        return write;
    }

    public boolean canDelete() {
        return delete;
    }

    public boolean canShare() {
        return share;
    }

    public boolean canUpload() {
        return upload;
    }

    public boolean canDownload() {
        return download;
    }

    public boolean canManage() {
        return manage;
    }

    /**
     * False for noAccess and for a share that sets no flag; fullAccess alone is enough for true.
     */
    public boolean hasAnyAccess() {
        return fullAccess || read || write || delete || share || upload || download || manage;
    }

    @Override
    public String toString() {
        // Names only the granted rights after the key: a read-only share prints the key followed
        // by " read".
        return "AccessInfo[" + key + (fullAccess ? " full" : "") + (read ? " read" : "") + (write ? " write" : "")
                + (delete ? " delete" : "") + (share ? " share" : "") + (upload ? " upload" : "")
                + (download ? " download" : "") + (manage ? " manage" : "") + "]";
    }
}
