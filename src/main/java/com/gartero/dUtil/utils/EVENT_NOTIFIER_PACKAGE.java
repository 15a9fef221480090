/*
 * Pairs an EventNotifier with a string key in public fields.
 */
package com.gartero.dUtil.utils;

class EVENT_NOTIFIER_PACKAGE
{
	public EventNotifier Notifier;
	public String Key; 
}
