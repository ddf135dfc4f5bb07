/*
 * A process-wide event bus built on one serialized PublishSubject. post pushes an event into the
 * subject, and toObservable gives each subscriber a view filtered by type. Subscribers see only
 * the events posted after they subscribe. mainThread supplies a scheduler for observeOn to deliver
 * events on the UI thread.
 */
package com.melsavio.browser_lite.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * An event bus: post hands an event to every current subscriber of its type.
 */
public class RxBus {
    private static final RxBus instance = new RxBus();
    /**
     * Wraps a Handler on the main Looper as an Executor, so each scheduled action is posted to the
     * main thread's message queue.
     */
    private static final Scheduler mainThread = Schedulers.from(new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    });

    /**
     * SerializedSubject allows onNext to be called from several threads at once without breaking
     * the Rx call order.
     */
    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    public static RxBus getInstance() {
        return instance;
    }

    /** A scheduler that runs its work on the main thread. */
    public static Scheduler mainThread() {
        return mainThread;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> type) {
        // ofType passes events that are instances of type, subclasses included.
        return bus.ofType(type);
    }
}
