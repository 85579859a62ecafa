/*
 * Runs one status check of a retry chain on the service's scheduler.
 */
package unnamed;

import ir.dorbedex.app.FzVpnService;

public final class RetryTask implements Runnable {
    public final FzVpnService service;
    public final int attempt;
    /** The task's kind, as ServiceTask has; a status check is the only one. */
    public final int kind;

    public RetryTask(FzVpnService service, int attempt, int kind) {
        this.service = service;
        this.attempt = attempt;
        this.kind = kind;
    }

    @Override
    public void run() {
        service.checkStatusAndRetry(attempt);
    }
}
