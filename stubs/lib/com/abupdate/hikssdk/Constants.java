// Stand-in for the vendor hikssdk SDK's Constants (the SDK is not served by any registry).
// Only the upload type the app passes to NfsBackupActivity as the "upload_type" extra.
package com.abupdate.hikssdk;

public final class Constants {
    public static final int BACKUP_TYPE_PHOTO = 1;

    private Constants() {
    }
}
