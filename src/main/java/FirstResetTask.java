import java.util.TimerTask;

/**
 * 定时任务: 置位第一个标志并重置第6项
 */
final class FirstResetTask extends TimerTask {
    private Billing owner;

    FirstResetTask(Billing owner) {
        this.owner = owner;
    }

    public final void run() {
        Billing.setFirstReset(owner, true);
        Billing.reset((byte) 6);
        Billing.states(owner)[6] = 0;
    }
}
