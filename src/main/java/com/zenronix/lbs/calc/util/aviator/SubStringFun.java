/*
 * Exposes Aviator's built-in substring function under the script name substring.
 */
package com.zenronix.lbs.calc.util.aviator;

import com.googlecode.aviator.runtime.function.string.StringSubStringFunction;

public class SubStringFun extends StringSubStringFunction{
	@Override
	public String getName() {
		return "substring";
	}
}
