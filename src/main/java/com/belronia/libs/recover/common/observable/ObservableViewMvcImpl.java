package com.belronia.libs.recover.common.observable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ObservableViewMvcImpl<ListenerType> extends ViewMvcImpl implements ObservableViewMvc<ListenerType> {
    private final Set<ListenerType> mListeners = new HashSet<>();

    /**
     * Read-only view over the live set, not a copy; later changes show through and changing it
     * during iteration can throw.
     */
    public Set<ListenerType> getListeners() { // not synchronized
        return Collections.unmodifiableSet(mListeners);
    }

    /**
     * Equal listeners are stored once; no locking here.
     */
    @Override
    public void registerListener(ListenerType listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(ListenerType listener) {
        mListeners.remove(listener);
    }

    @Override
    public void unregisterListeners() {
        mListeners.clear();
    }
}
