/*
 * Subclasses supply observerValues(); the notifier runnables call it inside run(), so the
 * observers are read at delivery, not when the event is posted.
 */
package com.belletor.pttlib.service;

/**
 * Base of the service's callback. Event runnables reach the observers through an ObserverSource.
 */
abstract class BaseServiceCallback {

    abstract static class ObserverSource {

        /**
         * The observers an event is delivered to.
         */
        protected abstract Iterable<BaseServiceObserver> observerValues();
    }
}
