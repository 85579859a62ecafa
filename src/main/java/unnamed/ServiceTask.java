/*
 * Runs one of several FzVpnService actions chosen by kind, so a single class can be posted for
 * each. Kind 0 checks status and retries, kinds 1 and 2 both refresh stale DNS, and any other kind
 * reports the network lost.
 */
package unnamed;

import ir.dorbedex.app.FzVpnService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final FzVpnService service;

    public ServiceTask(FzVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                service.checkStatusAndRetry(0);
                return;
            }
            case 1: {
                service.refreshDnsIfStale();
                return;
            }
            case 2: {
                service.refreshDnsIfStale();
                return;
            }
            default: {
                // Does nothing if a network is active again or the service has stopped; otherwise
                // it clears networkUp, emits a net event with up false and refreshes the
                // notification.
                if (service.activeNetwork != null || !service.running) {
                    return;
                }
                VpnState.networkUp = false;
                VpnState.emitEvent(MapUtil.mapOf(new ValuePair("type", "net"), new ValuePair("up", Boolean.FALSE)));
                service.updateNotification();
                return;
            }
        }
    }
}
