import java.util.TimerTask;

/**
 * 定时任务: 置位第二个标志并重置第6项
 */
final class SecondResetTask extends TimerTask {
    private Billing owner;

    SecondResetTask(Billing owner) {
        this.owner = owner;
    }

    public final void run() {
        Billing.setSecondReset(owner, true);
        Billing.reset((byte) 6);
        Billing.states(owner)[6] = 0;
    }
}
