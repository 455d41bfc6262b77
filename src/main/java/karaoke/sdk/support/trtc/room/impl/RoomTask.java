package karaoke.sdk.support.trtc.room.impl;

/** A room action the module hands to KaraokeRoomImpl.execute or post; each task names its action. */
public abstract class RoomTask implements Runnable {
    private final Runnable action;

    RoomTask(Runnable action) {
        this.action = action;
    }

    @Override
    public void run() {
        // Runs on whichever thread calls run; the task adds no locking.
        action.run();
    }
}
