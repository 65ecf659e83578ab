/*
 * Timer callback: calls `markSecondFirstSent` on its owner, switches `PurchaseScreen` to state 6
 * and zeroes the owner's scroll offset at index 6.
 */
import java.util.TimerTask;

/**
 * 定时任务: 置位secondFirstSmsDone标志并重置第6项
 */
final class FirstResetTask extends TimerTask {
    private PurchaseScreen owner;

    FirstResetTask(PurchaseScreen owner) {
        this.owner = owner;
    }

    public final void run() {
        PurchaseScreen.markSecondFirstSent(owner, true);
        PurchaseScreen.setState((byte) 6);
        PurchaseScreen.getScrollOffsets(owner)[6] = 0;
    }
}
