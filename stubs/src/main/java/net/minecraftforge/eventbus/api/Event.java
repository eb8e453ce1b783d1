// Stand-in for Forge's net.minecraftforge.eventbus.api.Event (Forge can't be had here).
package net.minecraftforge.eventbus.api;

/** Base of all events: carries the cancelled flag and a result. */
public class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {
    }

    /** True when the class (or a superclass) is marked @Cancelable. */
    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable()) {
            throw new UnsupportedOperationException("Attempted to cancel an event that cannot be cancelled: "
                    + getClass().getName());
        }
        this.canceled = cancel;
    }

    public boolean hasResult() {
        return true;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result value) {
        this.result = value == null ? Result.DEFAULT : value;
    }
}
