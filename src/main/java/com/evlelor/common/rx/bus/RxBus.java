/*
 * Routes every posted event through one serialized PublishSubject. Each register call adds a tag
 * filter and a subscription to the group kept under the caller's key, and unregister disposes that
 * group. A listener exception is caught and passed to the optional static error handler, so while
 * that handler does not throw, the subscription keeps receiving events.
 */
package com.evlelor.common.rx.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * One app-wide event bus. Events are posted with a tag and delivered, on the posting thread, to
 * every listener registered for that tag. Listeners are kept per key, so unregister(key) removes
 * all of them at once.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();
    private static Consumer<Throwable> errorHandler;

    /**
     * toSerialized lets several threads call post at once. A PublishSubject gives each listener
     * only the events posted after it registered; nothing is replayed.
     */
    private final Subject<Event> bus = PublishSubject.<Event>create().toSerialized();
    private final Map<Object, CompositeDisposable> subscriptions = new ConcurrentHashMap<>();

    public interface RxBusListener<T> {
        void onEvent(T event);
    }

    private static class Event {
        final Object event;
        final String tag;

        Event(Object event, String tag) {
            this.event = event;
            this.tag = tag;
        }
    }

    public static RxBus getInstance() {
        return INSTANCE;
    }

    public static void setErrorHandler(Consumer<Throwable> handler) {
        errorHandler = handler;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(Object key, String tag, RxBusListener<T> listener) {
        // The first register for a key creates its group. Later calls with an equal key add to
        // that same group.
        CompositeDisposable disposables = subscriptions.get(key);
        if (disposables == null) {
            disposables = new CompositeDisposable();
            subscriptions.put(key, disposables);
        }
        // A listener sees only events whose tag equals its own. The cast to T is unchecked, so a
        // payload of another type shows up as a ClassCastException inside the try and goes to
        // handleError.
        disposables.add(bus.filter(e -> tag.equals(e.tag)).subscribe(e -> {
            try {
                listener.onEvent((T) e.event);
            } catch (Throwable t) {
                handleError(t);
            }
        }));
    }

    /**
     * Disposing the removed group ends every subscription registered under the key. An unknown key
     * does nothing.
     */
    public void unregister(Object key) {
        CompositeDisposable disposables = subscriptions.remove(key);
        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * With no schedulers involved, each matching listener runs on this thread before post returns.
     */
    public void post(Object event, String tag) {
        bus.onNext(new Event(event, tag));
    }

    /**
     * With no handler set, the listener's error is dropped.
     */
    private static void handleError(Throwable throwable) throws Exception {
        if (errorHandler != null) {
            errorHandler.accept(throwable);
        }
    }
}
