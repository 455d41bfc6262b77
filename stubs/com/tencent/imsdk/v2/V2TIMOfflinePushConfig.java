// Stand-in for the IM SDK (see V2TIMManager): the device's push token (with the vendor business id, unused here).
package com.tencent.imsdk.v2;

public class V2TIMOfflinePushConfig {
    final String token;

    public V2TIMOfflinePushConfig(long businessID, String token) {
        this.token = token;
    }
}
