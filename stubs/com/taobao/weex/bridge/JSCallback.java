// Stand-in for the Weex host's JSCallback: the channel through which a module answers the script.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
