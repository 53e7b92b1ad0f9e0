package solletia.hunky.core;

public interface ServiceCallbackListener {
    /**
     * Return true if the callback was handled.
     */
    boolean onServiceCallback(BaseProcessor processor, Report result);


}
