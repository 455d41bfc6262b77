// Stand-in for the IM SDK (see V2TIMManager): init options (the log level changes nothing here).
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    public static final int V2TIM_LOG_INFO = 4;

    public void setLogLevel(int level) {}
}
