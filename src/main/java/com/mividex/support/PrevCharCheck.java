/*
 * Relates a and b when b is the char right before a, for example '3' and '2'.
 */
package com.mividex.support;

class PrevCharCheck implements PasswordChecker.CharRelation {
	@Override
	public boolean isRelated(char a, char b) {
		return ((char) (b + 1)) == a;
	}
}
