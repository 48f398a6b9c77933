// Stand-in for Play services' AdvertisingIdClient, an ad service that is not rebuilt here. Like the
// real one it refuses on the main thread; elsewhere it answers with one random id for the process.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Context is ignored here, unlike the real client.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        return new Info();
    }

    public static final class Info {
        public String getId() {
            return ID;
        }
    }
}
