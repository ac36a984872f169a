package org.almelin.dicom.explorer.index;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Runs sidecar operations off the interface thread, at most one pending at a time, and delivers the result
 * back on the interface thread.
 */
final class MergeWorker {

    /** One unit of sidecar work; only a refusal may escape. */
    interface Action {
        void run() throws MergeLog.RefusedException;
    }

    private final Executor io; // where the work runs
    private final Consumer<Runnable> toInterface; // where the completion runs
    private final AtomicBoolean pending = new AtomicBoolean();

    MergeWorker(Executor io, Consumer<Runnable> toInterface) {
        this.io = io;
        this.toInterface = toInterface;
    }

    boolean pending() { return pending.get(); }

    /**
     * Submits an operation; returns false while another is pending. Any runtime failure, including a
     * rejection by the executor, is reported to `done` as an I/O refusal.
     */
    boolean run(Action action, Consumer<MergeLog.RefusedException> done) {
        // Only one caller can flip false to true, so a second submission is refused until the
        // completion has run.
        if (!pending.compareAndSet(false, true)) {
            return false;
        }
        try {
            io.execute(() -> {
                MergeLog.RefusedException refusal = null;
                try {
                    action.run();
                } catch (MergeLog.RefusedException refused) {
                    refusal = refused;
                } catch (RuntimeException failure) {
                    refusal = new MergeLog.RefusedException(MergeLog.Refusal.IO, failure);
                }
                var outcome = refusal;
                toInterface.accept(() -> {
                    // Cleared on the interface thread just before `done`. pending() stays true
                    // there until the result is delivered, and `done` may submit the next
                    // operation.
                    pending.set(false);
                    done.accept(outcome);
                });
            });
        } catch (RejectedExecutionException e) {
            // On rejection, the reset and the report happen at once on the caller's thread. run
            // still returns true, because the operation was accepted.
            pending.set(false);
            done.accept(new MergeLog.RefusedException(MergeLog.Refusal.IO, e));
        }
        return true;
    }
}
