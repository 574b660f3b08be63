package landelia.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import landelia.io.WzdException;

/**
 * Generates random passphrases from lower case letters, upper case letters, numerals and the
 * special characters that the Specials dialog offers. A character class takes part only when its
 * minimum is above zero, and excluded characters are never used.
 */
public class PasswordGenerator {

	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String NUMERALS = "0123456789";
	/**
	 * Ends with a space, so a passphrase with specials may contain spaces.
	 */
	private static final String SPECIALS = "%-_=+[]:.~!@#$^&*();'\",<>?/\\{}| ";

	/**
	 * Generates a passphrase from saved settings; an unset count (-1) takes the Generate
	 * Passphrase dialog's default (8 characters, at least 1 of each class).
	 */
	public static char[] generatePassphrase(PasswordGenSettings settings) throws WzdException
	{
		// Only a negative count takes the default; zero keeps that class out.
		return generatePassphrase(orDefault(settings.getNumChars(), 8), orDefault(settings.getMinLower(), 1),
				orDefault(settings.getMinUpper(), 1), orDefault(settings.getMinSpecial(), 1),
				orDefault(settings.getMinNum(), 1), settings.getExclusionList(), settings.isStartWithSpecial());
	}

	/**
	 * Generates a passphrase of numChars characters with at least the given count of each class.
	 *
	 * @throws WzdException if the rules leave no passphrase possible
	 */
	public static char[] generatePassphrase(int numChars, int minLower, int minUpper, int minSpecial,
			int minNum, ArrayList<Character> excluded, boolean startWithSpecial) throws WzdException
	{
		final SecureRandom random = new SecureRandom();
		final int[] minimums = {minLower, minUpper, minSpecial, minNum};
		final String[] classes = {LOWER, UPPER, SPECIALS, NUMERALS};
		final List<Character> chars = new ArrayList<Character>();
		final StringBuilder pool = new StringBuilder();
		for(int i = 0; i < classes.length; i++)
		{
			// A class with minimum zero adds nothing to the pool either, so none of it appears.
			if(minimums[i] > 0)
			{
				final String available = available(classes[i], excluded);
				if(available.isEmpty())
				{
					throw new WzdException("Every character of a required set is excluded.");
				}
				for(int j = 0; j < minimums[i]; j++)
				{
					chars.add(available.charAt(random.nextInt(available.length())));
				}
				pool.append(available);
			}
		}
		// Example: 6 characters with minimums 2, 2, 2, 2 needs 8 and fails here; an empty pool
		// means every minimum is zero.
		if(pool.length() == 0 || chars.size() > numChars)
		{
			throw new WzdException("The passphrase length is insufficient for the minimum characters.");
		}
		while(chars.size() < numChars)
		{
			chars.add(pool.charAt(random.nextInt(pool.length())));
		}
		// The required characters were added class by class; shuffling scatters them.
		Collections.shuffle(chars, random);
		// A swap rather than a redraw keeps each class count, and so every minimum.
		if(!startWithSpecial && SPECIALS.indexOf(chars.get(0)) >= 0)
		{
			final List<Integer> others = new ArrayList<Integer>();
			for(int i = 1; i < chars.size(); i++)
			{
				if(SPECIALS.indexOf(chars.get(i)) < 0)
				{
					others.add(i);
				}
			}
			if(others.isEmpty())
			{
				throw new WzdException("There are no characters possible for the first character.");
			}
			Collections.swap(chars, 0, others.get(random.nextInt(others.size())));
		}
		final char[] passphrase = new char[chars.size()];
		for(int i = 0; i < passphrase.length; i++)
		{
			passphrase[i] = chars.get(i);
		}
		return passphrase;
	}

	/**
	 * Returns the bits of entropy of a passphrase drawn from the chosen classes, or a negative
	 * number when no character is possible.
	 */
	public static int bitsOfEntropy(int numChars, boolean lower, boolean upper, boolean special,
			boolean numerals, ArrayList<Character> excluded, boolean startWithSpecial)
	{
		final int specials = special ? available(SPECIALS, excluded).length() : 0;
		final int all = specials + (lower ? available(LOWER, excluded).length() : 0)
				+ (upper ? available(UPPER, excluded).length() : 0)
				+ (numerals ? available(NUMERALS, excluded).length() : 0);
		// Without startWithSpecial the first position cannot be special, so the specials drop out
		// of its choices.
		final int first = startWithSpecial ? all : all - specials;
		if(all == 0 || first == 0 || numChars < 1)
		{
			return -1;
		}
		// Example: 8 characters from the 62 letters and numerals gives round(8 × log2 62) =
		// round(47.6) = 48 bits.
		return (int)Math.round((Math.log(first) + (numChars - 1) * Math.log(all)) / Math.log(2));
	}

	private static int orDefault(int count, int defaultCount)
	{
		return count < 0 ? defaultCount : count;
	}

	private static String available(String characters, ArrayList<Character> excluded)
	{
		final StringBuilder builder = new StringBuilder();
		for(char c : characters.toCharArray())
		{
			// A null exclusion list excludes nothing.
			if(excluded == null || !excluded.contains(c))
			{
				builder.append(c);
			}
		}
		return builder.toString();
	}
}
