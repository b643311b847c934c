package com.prisaro.api.peoplecounter;

/**
 * Abstract class used by PeopleCounter, for output.
 *
 *
 */
public abstract class CounterDataSaver{

	
    /**
     * Initializes the CounterDataSaver, happens every time PeopleCounter is initialized.
     */
    abstract void init();
    
    /**
     * Disposes the CounterDataSaver, happens every time PeopleCounter is disposed.
     */
    abstract void dispose();
    
    /**
     * Logs a named user event.
     * @param e UserEvent instance
     */
    abstract void logUserEvent(UserEvent e);
    
    /**
     * Logs an enter, exit or position event.
     * @param e UserDefaultEvent instance
     */
    abstract void logDefaultEvent(UserDefaultEvent e);
}
