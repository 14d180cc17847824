package com.belronia.libs.recover.common.observable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseObservableImpl<ListenerType> implements BaseObservable<ListenerType> {
    private final Set<ListenerType> _listeners = new HashSet<>();

    /**
     * Returns a read-only copy, so callers can iterate while listeners change.
     */
    public synchronized Set<ListenerType> getListeners() {
        return Collections.unmodifiableSet(new HashSet<>(_listeners));
    }

    @Override
    public synchronized void registerListener(ListenerType listener) {
        // Removing first makes the given instance the stored one even if an equal one exists.
        _listeners.remove(listener);
        _listeners.add(listener);
    }

    @Override
    public synchronized void unregisterListener(ListenerType listener) {
        _listeners.remove(listener);
    }
}
