package solletia.hunky.core;

import android.content.Context;

@SuppressWarnings("unused")
public abstract class BaseProcessor {

    private String tag;

    public boolean isSticky(){
        return false;
    }

    /**
     * Override this method if need to execute different instances.
     * The sub tag is appended to the class name to build the tag.
     */
    public String getSubTag() {
        return "";
    }

    /**
     * Tag built from the class name and the sub tag, cached after the first call.
     */
    public final String getTag(){
        if(tag==null)
            tag = getClass().getName()+getSubTag();
        return tag;
    }
    public abstract Report execute(Context context, ProgressListener progressListener);

    public interface ProgressListener{
        void onProgress(int progress);
    }

}
