/*
 * Keeps each registered observer with one filter in a map guarded by this instance's lock. Each
 * notified object goes to the observers whose filter equals the given one, and one shared instance
 * serves the whole app.
 */
package com.lanmero.yhzx.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's observer registry: a change notified under a filter reaches every observer
 * registered with an equal filter.
 */
public class MessageObserver implements IObserver {

	private static final MessageObserver INSTANCE = new MessageObserver();

	/**
	 * Keyed by observer, so registering an observer again replaces its filter; first-registration
	 * order sets the notification order.
	 */
	private final Map<Observer, ObserverFilter> observers = new LinkedHashMap<Observer, ObserverFilter>();

	public static MessageObserver getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void registerObserver(Observer observer, ObserverFilter filter) {
		observers.put(observer, filter);
	}

	/** Registers the observer as the only one for its filter. */
	@Override
	public synchronized void registerSingleObserver(Observer observer, ObserverFilter filter) {
		// Every entry with an equal filter is removed, whichever observer holds it, before the new
		// one is added.
		Iterator<ObserverFilter> it = observers.values().iterator();
		while (it.hasNext()) {
			if (it.next().equals(filter)) {
				it.remove();
			}
		}
		observers.put(observer, filter);
	}

	@Override
	public synchronized void unregisterObserver(Observer observer) {
		observers.remove(observer);
	}

	@Override
	public synchronized void unregisterAllObserver() {
		observers.clear();
	}

	@Override
	public void notifyDataChanged(Object object, ObserverFilter filter) {
		List<Observer> targets = new ArrayList<Observer>();
		// Matches are copied under the lock and called after it, so an observer may register or
		// unregister from its callback without breaking the iteration.
		synchronized (this) {
			for (Map.Entry<Observer, ObserverFilter> entry : observers.entrySet()) {
				if (entry.getValue().equals(filter)) {
					targets.add(entry.getKey());
				}
			}
		}
		for (Observer observer : targets) {
			observer.notifyChanged(object);
		}
	}
}
