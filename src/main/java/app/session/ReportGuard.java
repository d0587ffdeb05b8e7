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
}
