/*
 * Handler whose only state is a weak reference to the object passed to its constructor.
 */
package app.scan;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 只持有外部对象的弱引用，不会阻止外部对象被GC回收
 */
public class WeakHandler extends Handler {

    private WeakReference target;
    public  WeakHandler(Object target) {
        this.target = new WeakReference(target);
    }

}
