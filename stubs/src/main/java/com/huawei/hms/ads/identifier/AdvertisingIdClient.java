// Stand-in for the Huawei/Honor ads identifier client, which is not on the registries. The real
// client asks the vendor's services on the device; this one asks the identifier provider of the
// vendor's package: available when that package is installed, and the id and the limit-tracking
// flag are read from its content provider (columns "oaid" and "limit_tracking").
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;

public class AdvertisingIdClient {
    public static final String VENDOR_PACKAGE = "com.huawei.hwid";
    public static final Uri ID_URI = Uri.parse("content://" + VENDOR_PACKAGE + ".ads.identifier/oaid");

    public static boolean isAdvertisingIdAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(VENDOR_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Cursor cursor = context.getContentResolver().query(ID_URI, null, null, null, null);
        if (cursor == null) {
            throw new IOException("ads identifier service unavailable");
        }
        try {
            if (!cursor.moveToFirst()) {
                throw new IOException("ads identifier service answered nothing");
            }
            String id = cursor.getString(cursor.getColumnIndexOrThrow("oaid"));
            boolean limited = cursor.getInt(cursor.getColumnIndexOrThrow("limit_tracking")) != 0;
            return new Info(id, limited);
        } finally {
            cursor.close();
        }
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
