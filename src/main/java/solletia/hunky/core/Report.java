/*
 * Holds the immutable outcome that HunkyManager sends to listeners: a RUNNING report carries
 * nothing, SUCCESS carries a result object and FAILURE carries a ProcessError. newRunningReport is
 * package-private, so only code in this package can build running reports.
 */
package solletia.hunky.core;

public class Report {

    public enum Status {
        RUNNING,
        SUCCESS,
        FAILURE,
        CANCELED
    }

    private final Status mStatus;
    private final Object mResult;
    private final ProcessError mError;

    private Report(Status status, Object result, ProcessError error) {
        mStatus = status;
        mResult = result;
        mError = error;
    }

    static Report newRunningReport() {
        return new Report(Status.RUNNING, null, null);
    }

    public static Report newSuccessReport(Object result) {
        return new Report(Status.SUCCESS, result, null);
    }

    public static Report newErrorReport(ProcessError error) {
        return new Report(Status.FAILURE, null, error);
    }

    public Status getStatus() {
        return mStatus;
    }

    public Object getResult() {
        return mResult;
    }

    public ProcessError getError() {
        return mError;
    }

    public boolean isRunning() {
        return mStatus == Status.RUNNING;
    }

    /**
     * CANCELED does not count as finished, so callers have to check isCanceled separately.
     */
    public boolean isFinished() {
        return mStatus == Status.SUCCESS || mStatus == Status.FAILURE;
    }

    public boolean isCanceled() {
        return mStatus == Status.CANCELED;
    }
}
