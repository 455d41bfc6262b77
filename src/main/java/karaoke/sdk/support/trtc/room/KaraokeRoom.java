package karaoke.sdk.support.trtc.room;

import android.content.Context;

import karaoke.sdk.support.trtc.room.impl.KaraokeRoomImpl;

/** A karaoke room: an IM group with seats and an audio room of the same id. */
public abstract class KaraokeRoom {
    /** The one room of the process, made on first use. */
    public static KaraokeRoom get(Context context) {
        // Hands back KaraokeRoomImpl's single instance, kept on the application context.
        return KaraokeRoomImpl.get(context);
    }
}
