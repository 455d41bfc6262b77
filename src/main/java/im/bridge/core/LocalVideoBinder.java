package im.bridge.core;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Receives the TXCloudVideoView of a component once it exists (see TRTCModule.bindVideoView).
 */
public abstract class LocalVideoBinder {
    /**
     * This is the single entry point; it hands the view straight to onViewReady.
     */
    public void bind(TXCloudVideoView view) {
        onViewReady(view);
    }

    public abstract void onViewReady(TXCloudVideoView view);
}
