package com.minedor.print;

import java.util.Locale;

/**
 * A sum in words for the totals line of the printed forms ("sum in words"), in the language of the
 * app's strings (English): the whole part in words and the cents as a fraction of a hundred,
 * as on a cheque, e.g. 1000001.5 -> "One million one and 50/100".
 */
public class NumberToWords {

	private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
			"nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen",
			"nineteen"};

	private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty",
			"ninety"};

	private static final String[] GROUPS = {"", "thousand", "million", "billion", "trillion"};

	public static String convert(float sum) {
		// the cents of the sum as the money formats show them (two places, rounded)
		long cents = Math.round(Math.abs((double) sum) * 100);
		long whole = cents / 100;

		StringBuilder result = new StringBuilder();
		if (sum < 0 && cents != 0)
			result.append("minus ");
		result.append(whole == 0 ? UNITS[0] : wholeToWords(whole));
		result.append(" and ").append(String.format(Locale.US, "%02d", cents % 100)).append("/100");

		return Character.toUpperCase(result.charAt(0)) + result.substring(1);
	}

	private static String wholeToWords(long number) {
		StringBuilder words = new StringBuilder();
		for (int group = GROUPS.length - 1; group >= 0; group--) {
			long divider = (long) Math.pow(1000, group);
			int part = (int) (number / divider % 1000);
			if (part == 0)
				continue;
			if (words.length() > 0)
				words.append(' ');
			words.append(hundredsToWords(part));
			if (group > 0)
				words.append(' ').append(GROUPS[group]);
		}
		return words.toString();
	}

	private static String hundredsToWords(int number) {
		StringBuilder words = new StringBuilder();
		if (number >= 100) {
			words.append(UNITS[number / 100]).append(" hundred");
			number %= 100;
			if (number > 0)
				words.append(' ');
		}
		if (number >= 20) {
			words.append(TENS[number / 10]);
			if (number % 10 > 0)
				words.append('-').append(UNITS[number % 10]);
		} else if (number > 0) {
			words.append(UNITS[number]);
		}
		return words.toString();
	}
}
