/*
 * Callback contract for a processor of type P, covering start, progress, success with a result,
 * failure, cancellation and end, plus a filter tag and the processor class.
 */
package solletia.hunky.core;

@SuppressWarnings("unused")
public interface ProcessListener<P> {


    void onStart(P processor);

    void onProgress(P processor, int progress);

    void onSuccess(P processor, Object result);

    void onFailure(P processor, ProcessError error);

    void onEnd(P processor);

    void onCanceled(P processor);

    String getFilterTag();

    Class<P> getProcessorClass();


}
