package com.lanmero.yhzx.observer;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's observer registry: a change notified under a filter reaches every observer
 * registered with an equal filter.
 */
public class MessageObserver implements IObserver {

	private static final MessageObserver INSTANCE = new MessageObserver();

	private final List<Observer> observers = new ArrayList<Observer>();
	private final List<ObserverFilter> filters = new ArrayList<ObserverFilter>();

	public static MessageObserver getInstance() {
		return INSTANCE;
	}

	@Override
	public synchronized void registerObserver(Observer observer, ObserverFilter filter) {
		unregisterObserver(observer);
		observers.add(observer);
		filters.add(filter);
	}

	/** Registers the observer as the only one for its filter. */
	@Override
	public synchronized void registerSingleObserver(Observer observer, ObserverFilter filter) {
		for (int i = filters.size() - 1; i >= 0; i--) {
			if (filters.get(i).equals(filter)) {
				observers.remove(i);
				filters.remove(i);
			}
		}
		registerObserver(observer, filter);
	}

	@Override
	public synchronized void unregisterObserver(Observer observer) {
		int i = observers.indexOf(observer);
		if (i >= 0) {
			observers.remove(i);
			filters.remove(i);
		}
	}

	@Override
	public synchronized void unregisterAllObserver() {
		observers.clear();
		filters.clear();
	}

	@Override
	public void notifyDataChanged(Object object, ObserverFilter filter) {
		List<Observer> targets = new ArrayList<Observer>();
		synchronized (this) {
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i).equals(filter)) {
					targets.add(observers.get(i));
				}
			}
		}
		for (Observer observer : targets) {
			observer.notifyChanged(object);
		}
	}
}
