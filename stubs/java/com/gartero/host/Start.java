/*
 * The start command of this project (not app code): runs the app from its launcher in Robolectric,
 * its host here, with the engine and web-service stand-ins, and prints each screen as it shows.
 */
package com.gartero.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		new AppHost(System.out);
	}
}
