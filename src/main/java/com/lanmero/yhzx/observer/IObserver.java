/*
 * Contract for registering observers with a filter, removing one or all, and notifying them of a
 * changed object.
 */
package com.lanmero.yhzx.observer;

public interface IObserver {

	void registerObserver(Observer observer, ObserverFilter filter);
	
	void registerSingleObserver(Observer observer, ObserverFilter filter);
	
	void unregisterObserver(Observer observer);
	
	void unregisterAllObserver();
	
	void notifyDataChanged(Object object, ObserverFilter filter);
}
