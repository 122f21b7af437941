/*
 * Static checks on password strings: whole-string format matches, regex searches, runs of related
 * characters, a count of distinct chars, and tests for digits or symbols. The run checks share
 * hasRelatedRun and longestRelatedRun, each given a CharRelation from the small checker classes
 * (next char, previous char, same char). All checks except containsDigits and containsSymbols
 * treat a null password as no match or 0; those two dereference it directly.
 */
package com.mividex.support;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordChecker {
	/**
	 * Decides whether char b may follow char a inside a run.
	 */
	interface CharRelation {
		boolean isRelated(char a, char b);
	}

	/**
	 * String.matches needs the whole password to fit the pattern, unlike matchesRegex, which uses
	 * find and accepts a match anywhere.
	 */
	public static boolean matchesFirstFormat(String passwd) {
		return (passwd != null && passwd.matches(""));
	}

	/**
	 * True when len consecutive chars each rise by one, for example "x123" with len 3.
	 */
	public static boolean hasSequentialRun(String passwd, int len) {
		return hasRelatedRun(passwd, len, new SuccessorCheck());
	}

	// true if the len chars starting at start are all the same
	private static boolean hasRepeatRun(String str, int start, int len) {
		char c = str.charAt(start);
		int repeat = 1;
		for (int i = start + 1; i < start + len; ++i) {
			if (str.charAt(i) == c) {
				++repeat;
			} else {
				break;
			}
		}
		return repeat >= len;
	}

	// true if some len consecutive chars are pairwise related
	private static boolean hasRelatedRun(String passwd, int len,
			CharRelation relation) {

		// A null password, a len longer than the password, or a password under two chars gives
		// false.
		if (passwd == null || len > passwd.length() || passwd.length() < 2) {
			return false;
		}

		// Counts the windows of len chars; for example, "x123" with len 3 gives windows starting
		// at 0 and 1. Window 0 breaks at 'x','1', while window 1 links 1-2 and 2-3 and returns
		// true.
		int loop = passwd.length() - len + 1;

		for (int i = 0; i < loop; ++i) {
			int related = 0;
			for (int j = 0; j < len - 1; ++j) {
				if (relation.isRelated(passwd.charAt(i + j),
						passwd.charAt(i + j + 1))) {
					++related;
				} else {
					break;
				}

				// The check sits inside the inner loop, so with len 1 or less no pair is checked
				// and the result is false.
				if (related >= len - 1) {
					return true;
				}
			}
		}

		return false;
	}

	private static boolean matchesRegex(String passwd, String pattern) {
		if (passwd == null) {
			return false;
		}

		Pattern mp = Pattern.compile(pattern);
		Matcher matcher = mp.matcher(passwd);
		return matcher.find();
	}

	// longest chain of blocks of len equal chars, neighbouring blocks being related
	private static int longestRelatedRun(String passwd, int len,
			CharRelation relation) {

		// A null or empty password, or a len longer than the password, gives 0.
		if (passwd == null || len > passwd.length() || passwd.length() <= 0) {
			return 0;
		}

		int loop = passwd.length() - len + 1;

		int maxRun = 0;

		for (int i = 0; i < loop; ++i) {
			if (hasRepeatRun(passwd, i, len)) {
				int run = 0;
				// Steps a whole block at a time from the block at i. Each next block must be len
				// copies of one char whose first char relates to the previous block's. Keeping j
				// below loop keeps every block inside the string; for example, "112233" with len 2
				// gives blocks at 0, 2 and 4.
				for (int j = i + len; j < loop; j += len) {
					if (hasRepeatRun(passwd, j, len)
							&& relation.isRelated(passwd.charAt(j - len),
									passwd.charAt(j))) {
						++run;
					} else {
						break;
					}
				}
				maxRun = (run > maxRun) ? run : maxRun;
			}

		}
		// Turns links into blocks: "112233" has 2 links, giving 3. A block with no related
		// neighbour stays 0, not 1.
		if (maxRun > 0) {
			maxRun += 1;
		}

		return maxRun;
	}

	public static boolean matchesSecondFormat(String passwd) {
		return (passwd != null && passwd.matches(""));
	}

	/**
	 * True when len consecutive chars each fall by one, for example "321".
	 */
	public static boolean hasDescendingRun(String passwd, int len) {
		return hasRelatedRun(passwd, len, new PredecessorCheck());
	}

	public static boolean matchesThirdFormat(String passwd) {
		return (passwd != null && passwd.matches(""));
	}

	/**
	 * True when len consecutive chars are all equal, for example "aaa".
	 */
	public static boolean hasRepeatedChars(String passwd, int len) {
		return hasRelatedRun(passwd, len, new SameCharCheck());
	}

	public static boolean matchesFourthFormat(String passwd) {
		return (passwd != null && passwd.matches(""));
	}

	/**
	 * Longest chain of equal-char blocks of size len that rise by one per block; for example,
	 * "aabbcc" with len 2 gives 3.
	 */
	public static int longestAscendingRun(String passwd, int len) {
		return longestRelatedRun(passwd, len, new NextCharCheck());
	}

	public static boolean containsFirstPattern(String passwd) {
		return matchesRegex(passwd, "");
	}

	public static int longestDescendingRun(String passwd, int len) {
		return longestRelatedRun(passwd, len, new PrevCharCheck());
	}

	public static boolean containsSecondPattern(String passwd) {
		return matchesRegex(passwd, "");
	}

	public static boolean matchesFifthFormat(String passwd) {
		return (passwd != null && passwd.matches(""));
	}

	public static boolean containsThirdPattern(String passwd) {
		return matchesRegex(passwd, "");
	}

	public static boolean containsFourthPattern(String passwd) {
		return matchesRegex(passwd, "");
	}

	public static boolean containsFifthPattern(String passwd) {
		return matchesRegex(passwd, "");
	}



	/**
	 * Character.isDigit also counts non-ASCII digits.
	 */
	public static boolean containsDigits(String passwd) {
		for (int i = 0; i < passwd.length(); ++i) {
			if (Character.isDigit(passwd.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	// a symbol is any char that is neither a letter nor a digit
	public static boolean containsSymbols(String passwd) {
		for (int i = 0; i < passwd.length(); ++i) {
			if (!Character.isLetterOrDigit(passwd.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts distinct chars through a set, for example "aab1" gives 3.
	 */
	public static int countDistinctChars(String passwd) {
		if (passwd != null) {
			Set<Character> chars = new HashSet<Character>(passwd.length());

			for (int i = 0; i < passwd.length(); ++i) {
				chars.add(passwd.charAt(i));
			}

			return chars.size();
		}

		return 0;
	}
}
