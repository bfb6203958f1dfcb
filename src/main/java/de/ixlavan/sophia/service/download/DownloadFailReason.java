/*
 * Why a download failed; in Download.fail only INTERRUPTED is retried after a delay.
 */
package de.ixlavan.sophia.service.download;

public enum  DownloadFailReason {

    INTERRUPTED(false), INVALID_SERVER_RESPONSE(true), DISK_IO(true), TOO_MANY_RETIRES(true);

    public final boolean isPermanentFail;

    private DownloadFailReason(boolean isPermanentFail) {
        this.isPermanentFail = isPermanentFail;
    }
}
