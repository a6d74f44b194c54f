/*
 * Observable status of a tile source, kept as state values registered with this container: wait,
 * error and complete counters, the last failed URL and message, and the provider name. initState
 * takes a snapshot of all six values. initChanges compares two snapshots and yields counter deltas
 * and change flags, which hasChanged combines. Changer is a thin StateChanger subclass made by
 * createChanger.
 */
package com.dradara.sdk.osm;

import org.cydebex.core.state.IntegerValue;
import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChanger;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringValue;

/**
 * Статус репозитория OpenStreetMap
 */
public class OSMTileSourceStatus extends StateContainer {

    // количество тайлов, ожидающих загрузки
    private final IntegerValue counterWait = new IntegerValue(this, 0, 0);

    // количество тайлов загруженных с ошибкой
    private final IntegerValue counterError = new IntegerValue(this, 0, 0);

    // количество тайлов завершенных
    private final IntegerValue counterComplete = new IntegerValue(this, 0, 0);

    // последняя ошибка загрузки тайла
    private final StringValue lastErrorUrl = new StringValue(this, null, null);
    /**
     * setLastError sets this together with lastErrorUrl, and clearLastError clears both together,
     * so the two normally describe the same failure.
     */
    private final StringValue lastErrorMessage = new StringValue(this, null, null);

    // имя провайдера картинок
    private final StringValue providerName = new StringValue(this, null, null);

    public int getCounterWait() {
        return counterWait.get();
    }

    /**
     * Reads the value, adds one, stores it, then returns the value read back, e.g. 4 becomes 5 and
     * 5 is returned.
     */
    public int incCounterWait() {
        counterWait.set(counterWait.get() + 1);
        return getCounterWait();
    }

    public int decCounterWait() {
        counterWait.set(counterWait.get() - 1);
        return getCounterWait();
    }

    public int getCounterError() {
        return counterError.get();
    }

    public int incCounterError() {
        counterError.set(counterError.get() + 1);
        return getCounterError();
    }

    public int getCounterComplete() {
        return counterComplete.get();
    }

    public int incCounterComplete() {
        counterComplete.set(counterComplete.get() + 1);
        return getCounterComplete();
    }

    public String getLastErrorUrl() {
        return lastErrorUrl.get();
    }

    public String getLastErrorMessage() {
        return lastErrorMessage.get();
    }

    /**
     * Зафиксировать последнюю ошибку загрузки тайла
     *
     * @param url     адрес тайла
     * @param message текст ошибки
     */
    public void setLastError(String url, String message) {
        lastErrorUrl.set(url);
        lastErrorMessage.set(message);
    }

    /**
     * Resets both fields to null, the same initial values they were given at construction.
     */
    public void clearLastError() {
        lastErrorUrl.set(null);
        lastErrorMessage.set(null);
    }

    /**
     * Имя активного провайдера
     */
    public String getProviderName() {
        return providerName.get();
    }

    public void setProviderName(String providerName) {
        this.providerName.set(providerName);
    }

    /**
     * Snapshot taken at construction. As an inner class it reads the enclosing status through its
     * getters, and it copies each value, so later updates do not change an existing snapshot.
     */
    public class OSMTileSourceStatusState extends StateContainer.ContainerState {
        public final int counterWait;
        public final int counterError;
        public final int counterComplete;
        public final String lastErrorUrl;
        public final String lastErrorMessage;
        public final String providerName;

        protected OSMTileSourceStatusState() {
            super();
            this.counterWait = getCounterWait();
            this.counterError = getCounterError();
            this.counterComplete = getCounterComplete();
            this.lastErrorUrl = getLastErrorUrl();
            this.lastErrorMessage = getLastErrorMessage();
            this.providerName = getProviderName();
        }
    }

    public class OSMTileSourceStatusChanges extends StateContainer.ContainerChanges {
        public final int diffCounterWait;
        public final int diffCounterError;
        public final int diffCounterComplete;
        public final boolean lastErrorChanged;
        public final boolean providerNameChanged;

        /**
         * Counter fields become new minus old, e.g. a wait count going from 3 to 5 gives
         * diffCounterWait 2. The error URL and message share one flag, raised if either one
         * differs.
         */
        protected OSMTileSourceStatusChanges(OSMTileSourceStatusState nw, OSMTileSourceStatusState old) {
            super(nw, old);
            this.diffCounterWait = nw.counterWait - old.counterWait;
            this.diffCounterError = nw.counterError - old.counterError;
            this.diffCounterComplete = nw.counterComplete - old.counterComplete;
            this.lastErrorChanged = !sameString(nw.lastErrorUrl, old.lastErrorUrl)
                    || !sameString(nw.lastErrorMessage, old.lastErrorMessage);
            this.providerNameChanged = !sameString(nw.providerName, old.providerName);
        }

        @Override
        public boolean hasChanged() {
            // True when the base comparison reports a change, any delta is non-zero, or either
            // flag is set. A counter that rose and fell back between snapshots shows a delta of
            // zero.
            return super.hasChanged()
                    || diffCounterWait != 0
                    || diffCounterError != 0
                    || diffCounterComplete != 0
                    || lastErrorChanged
                    || providerNameChanged;
        }

        private boolean sameString(String a, String b) {
            // Null-aware equality: two nulls match, but null and a string do not.
            return a == null ? b == null : a.equals(b);
        }
    }


    @Override
    protected State.ItemState initState() {
        return new OSMTileSourceStatusState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState newState, State.ItemState oldState) {
        // Both arguments are cast without a check, so a state of another type throws
        // ClassCastException.
        return new OSMTileSourceStatusChanges((OSMTileSourceStatusState) newState,
                (OSMTileSourceStatusState) oldState);
    }

    public static class Changer extends StateChanger<OSMTileSourceStatus> {
        public Changer(OSMTileSourceStatus state) {
            super(state);
        }
    }

    /**
     * Each call returns a new Changer bound to this status.
     */
    public Changer createChanger() {
        return new Changer(this);
    }
}
