package org.slf4j.impl;

import org.slf4j.ILoggerFactory;

/**
 * The binding of {@link LoggerFactory} class with an actual instance of
 * {@link ILoggerFactory} is performed using information returned by this class.
 * 
 */
public class StaticLoggerBinder {

	
	/**
	 * The unique instance of this class.
	 */
	public static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	/**
	 * Only the class name is stored; the factory itself is built once, in the private constructor.
	 */
	private static final String loggerFactoryClassStr = JDK14LoggerFactory.class.getName();

	private final ILoggerFactory loggerFactory;

	private StaticLoggerBinder() {
		loggerFactory = new JDK14LoggerFactory();
	}

	/**
	 * Always returns the same JDK14LoggerFactory instance that was created with SINGLETON.
	 */
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	public String getLoggerFactoryClassStr() {
		return loggerFactoryClassStr;
	}

}
