/*
 * Passes when i2a converts 345 with a decimal fill width of 20 without throwing.
 */
package com.gartero.dUtil.utils;

import org.junit.Test;

public class FormatterTest {
	@Test
	public void decimalFillWiderThanTheNumberConverts() {
		new Formatter().i2a(FillMode.DecimalFill, 20, 345);
	}
}
