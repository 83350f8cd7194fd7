/*
 * Keeps observers in the order they were added and notifies each of them on fireChangeEvent.
 */
package com.obladex.uwk;

import java.util.LinkedList;

/** 
 * An abstract class implementing basic Observer patter methods ...
 */ 
public abstract class Observable implements Cloneable
{
	private LinkedList<Observer> m_Observers = new LinkedList<Observer>();

	/**
	 * Notified at once so it sees the current state; an observer added twice is notified twice.
	 */
	public void addObserver(Observer observer)
  {
		m_Observers.add(observer);
    observer.valueChanged(this);
  }
  
  public void removeObserver(Observer observer)
  {
		m_Observers.remove(observer);
  }
  
  public void fireChangeEvent()
  {
		for(Observer observer : m_Observers)
      observer.valueChanged(this);
  }

	/**
	 * The clone starts with an empty observer list and no observers of its own.
	 */
	public Object clone()
	{
		try
		{
			final Observable observable = (Observable)super.clone();
			observable.m_Observers = new LinkedList<Observer>();
			return observable;
		}
		catch(CloneNotSupportedException ignore)
		{
			return null;
		}
	}
}
