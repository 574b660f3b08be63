/*
 * Checks that generated passphrases keep their length, per-class minimums, excluded characters and
 * first-character rule, that impossible rules raise WzdException, that default settings apply, and
 * how entropy is counted. The generator is random, so the main check repeats many times and each
 * assertion prints the failing passphrase.
 */
package landelia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import landelia.io.WzdException;

class PasswordGeneratorTest {

	/**
	 * Counts the characters that match a one-character class by how much the string shrinks when
	 * they are removed; for "aB1%" and "[a-z]" that is 4 - 3 = 1.
	 */
	private static int count(String s, String regex) {
		return s.length() - s.replaceAll(regex, "").length();
	}

	@Test
	void passphraseFollowsLengthMinimumsExclusionsAndFirstCharacter() throws Exception {
		ArrayList<Character> excluded = new ArrayList<Character>(Arrays.asList('a', 'B', '0', '%'));
		// Generation is random, so 200 rounds give each rule many chances to fail.
		for (int i = 0; i < 200; i++) {
			// The assertions read the four counts after the length as minimums of 2 lowercase, 3
			// uppercase, 4 non-alphanumeric and 1 digit, which sum to 10 of the 12 characters.
			String pw = new String(PasswordGenerator.generatePassphrase(12, 2, 3, 4, 1, excluded, false));
			assertEquals(12, pw.length());
			assertTrue(count(pw, "[a-z]") >= 2 && count(pw, "[A-Z]") >= 3 && count(pw, "[0-9]") >= 1, pw);
			assertTrue(count(pw, "[^a-zA-Z0-9]") >= 4, pw);
			assertTrue(Character.isLetterOrDigit(pw.charAt(0)), pw);
			for (char c : excluded) {
				assertFalse(pw.indexOf(c) >= 0, pw);
			}
		}
		// a class with a minimum of 0 takes no part
		assertTrue(new String(PasswordGenerator.generatePassphrase(20, 0, 0, 0, 5, null, true)).matches("[0-9]{20}"));
	}

	@Test
	void impossibleRulesAreRefused() {
		// The two minimums of 2 need 4 characters, but the length is only 3.
		assertThrows(WzdException.class, () -> PasswordGenerator.generatePassphrase(3, 2, 2, 0, 0, null, true));
		// With the last flag false, as in the first test where the first character must be a
		// letter or digit, four required symbols in four characters leave no such first character.
		assertThrows(WzdException.class, () -> PasswordGenerator.generatePassphrase(4, 0, 0, 4, 0, null, false));
		ArrayList<Character> digits = new ArrayList<Character>();
		for (char c = '0'; c <= '9'; c++) {
			digits.add(c);
		}
		// Every digit is excluded, yet at least one digit is required.
		assertThrows(WzdException.class, () -> PasswordGenerator.generatePassphrase(8, 1, 0, 0, 1, digits, true));
	}

	@Test
	void savedSettingsWithUnsetCountsTakeTheDefaults() throws Exception {
		// A new settings object with no counts set must still yield 8 characters with at least one
		// lowercase letter, one uppercase letter and one digit.
		String pw = new String(PasswordGenerator.generatePassphrase(new PasswordGenSettings()));
		assertEquals(8, pw.length());
		assertTrue(count(pw, "[a-z]") >= 1 && count(pw, "[A-Z]") >= 1 && count(pw, "[0-9]") >= 1, pw);
	}

	@Test
	void entropyCountsOnlyTheChosenClasses() {
		// Only digits are chosen and six of the ten are excluded, so four remain: log2 4 = 2 bits
		// per character, and 8 characters give 16.
		assertEquals(8 * 2, PasswordGenerator.bitsOfEntropy(8, false, false, false, true,
				new ArrayList<Character>(Arrays.asList('0', '1', '2', '3', '4', '5')), true));
		// For this combination the test expects a negative result, not a bit count.
		assertTrue(PasswordGenerator.bitsOfEntropy(8, false, false, true, false, null, false) < 0);
	}
}
