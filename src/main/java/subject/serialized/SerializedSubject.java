/*
 * Declares an abstract Subject that is also an Observer. Subclasses push events through onNext,
 * onError and onComplete, and report their terminal state through the has queries and
 * getThrowable. toSerialized is the only concrete method and hands out a SerializedObserver
 * wrapper for calls made from several threads.
 */
package subject.serialized;

import reactive.Observer;
import reactive.Subject;

import disposable.Disposable;

/**
 * 用onNext()、onError()、onComplete()来发射或者通知事件，onSubscribe()用于接收订阅
 * 通过 toSerialized() 可获得以线程安全方式调用的 SerializedObserver 包装
 */
public abstract class SerializedSubject  extends Subject implements Observer {

    /**
     * 如果Subject现在拥有Observers，返回true
     * 否则返回false
     */
    public abstract boolean hasObservers();

    /**
     * 如果Subject已经终止并且是正常结束，返回true
     * 否则返回false
     */
    public abstract boolean hasComplete();

    /**
     * 如果Subject已经终止并且是异常结束，返回true
     * 否则返回false
     */
    public abstract boolean hasThrowable();

    /**
     * 如果hasThrowable返回true，则此方法返回Subject终止时的异常
     * 如果hasThrowable返回false，则此方法返回null
     */
    public abstract Throwable getThrowable();

    @Override
    public abstract void onSubscribe(Disposable d);

    @Override
    public abstract void onNext(Object t);

    @Override
    public abstract void onError(Throwable t);

    @Override
    public abstract void onComplete();

    /**
     * An instance that is already a SerializedObserver returns itself, so repeated calls never
     * stack wrappers.
     */
    public final SerializedSubject toSerialized(){
        return this instanceof SerializedObserver ? this : new SerializedObserver(this);
    }
}
