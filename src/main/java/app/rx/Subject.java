/*
 * Abstract base extending m_2 and implementing a_2 and r_2, leaving the state queries and the four
 * observer callbacks for subclasses to define.
 */
package app.rx;

import app.rx.b_2;
import e8.m_2;
import e8.r_2;

import w9.a_2;
import w9.d_2;

public abstract class Subject extends m_2 implements a_2, r_2 {
    public abstract Throwable getThrowable();

    public abstract boolean hasComplete();

    public abstract boolean hasSubscribers();

    public abstract boolean hasThrowable();

    @Override
    public abstract void onComplete();

    @Override
    public abstract void onError(Throwable th);

    @Override
    public abstract void onNext(Object obj);

    @Override
    public abstract void onSubscribe(d_2 subscription);

    /**
     * Returns this unchanged when it is already a b_2, so repeated calls never nest wrappers;
     * otherwise this is wrapped in a new b_2.
     */
    public final Subject toSerialized() {
        return this instanceof b_2 ? this : new b_2(this);
    }
}
