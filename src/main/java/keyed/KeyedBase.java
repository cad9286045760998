/*
 * A BaseItem that carries a key fixed at construction; null is not rejected.
 */
package keyed;

import base.BaseItem;

public abstract class KeyedBase extends BaseItem {

    final Object key;

    protected KeyedBase(Object key) {
        this.key = key;
    }

    public Object getKey() {
        return key;
    }
}
