/*
 * Relates two chars only when they are equal, for example 'x' and 'x'.
 */
package com.mividex.support;

class SameCharCheck implements PasswordChecker.CharRelation {
	@Override
	public boolean isRelated(char a, char b) {
		return a == b;
	}

}
