package app.session;

/**
 * Holds the runtime report that SecurityRuntime raises when it sees a known injected agent, until
 * a SessionClient is attached to send it (a report older than a minute is dropped).
 */
public final class ReportGuard {
    public static final ReportGuard INSTANCE = new ReportGuard();
    private static volatile RuntimeReportEvent pending;

    private ReportGuard() {
    }

    public static void report() {
        pending = RuntimeReportEvent.FACTORY.create();
    }

    /**
     * Sends the held report, if still recent, through a reporter of client; it is taken off first,
     * so it goes out once. A failed report leaves the client's own call untouched.
     */
    public void attach(SessionClient client) {
        RuntimeReportEvent event = pending;
        if (event == null) {
            return;
        }
        pending = null;
        if (!event.isRecent(android.os.SystemClock.elapsedRealtime())) {
            return;
        }
        try {
            SessionClient.CredentialReporter reporter = client.createReporter();
            reporter.initializeReporter(AlwaysTrue.INSTANCE);
            reporter.reportRuntime(event, AlwaysTrue.INSTANCE);
        } catch (RuntimeException e) {
            // Dropped: the report is best effort.
        }
    }
}
