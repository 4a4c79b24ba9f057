/*
 * Fills three fixed word sets once in a static initializer: search keywords, category names and
 * category keys. hasInvalidKeyword checks a search string against the keyword set, but only on the
 * Amazon build; other builds always get false. CategoryRegistry uses FILTERED_KEYS to drop
 * category subtrees while building its tree.
 */
package com.draravel.deviantart.core;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ContentFilter {
	/**
	 * This set is private, so matching goes only through hasInvalidKeyword. Entries are lowercase
	 * to match the lowercased parts.
	 */
	private static final Set<String> FILTERED_KEYWORDS = new HashSet<String>();
	public static final Set<String> FILTERED_CATEGORIES = new HashSet<String>();
	public static final Set<String> FILTERED_KEYS = new HashSet<String>();

	static {
		// keywords
		FILTERED_KEYWORDS.add("adult");
		FILTERED_KEYWORDS.add("anal");
		FILTERED_KEYWORDS.add("ass");
		FILTERED_KEYWORDS.add("av");
		FILTERED_KEYWORDS.add("blowjob");
		FILTERED_KEYWORDS.add("boobs");
		FILTERED_KEYWORDS.add("breast");
		FILTERED_KEYWORDS.add("breasts");
		FILTERED_KEYWORDS.add("butt");
		FILTERED_KEYWORDS.add("clit");
		FILTERED_KEYWORDS.add("creampie");
		FILTERED_KEYWORDS.add("cumshot");
		FILTERED_KEYWORDS.add("cunt");
		FILTERED_KEYWORDS.add("fetish");
		FILTERED_KEYWORDS.add("fucked");
		FILTERED_KEYWORDS.add("hooker");
		FILTERED_KEYWORDS.add("kinky");
		FILTERED_KEYWORDS.add("lesbians");
		FILTERED_KEYWORDS.add("masturbating");
		FILTERED_KEYWORDS.add("masturbation");
		FILTERED_KEYWORDS.add("naked");
		FILTERED_KEYWORDS.add("nipples");
		FILTERED_KEYWORDS.add("nude");
		FILTERED_KEYWORDS.add("nudes");
		FILTERED_KEYWORDS.add("nudist");
		FILTERED_KEYWORDS.add("nudity");
		FILTERED_KEYWORDS.add("orgasm");
		FILTERED_KEYWORDS.add("peeing");
		FILTERED_KEYWORDS.add("penis");
		FILTERED_KEYWORDS.add("piss");
		FILTERED_KEYWORDS.add("porn");
		FILTERED_KEYWORDS.add("porno");
		FILTERED_KEYWORDS.add("sex");
		FILTERED_KEYWORDS.add("sm");
		FILTERED_KEYWORDS.add("tits");
		FILTERED_KEYWORDS.add("udder");
		FILTERED_KEYWORDS.add("uncovered");
		FILTERED_KEYWORDS.add("undressed");
		FILTERED_KEYWORDS.add("urethra");
		FILTERED_KEYWORDS.add("urethral");
		FILTERED_KEYWORDS.add("vagina");
		FILTERED_KEYWORDS.add("vaginal");
		FILTERED_KEYWORDS.add("wank");

		// for categories
		FILTERED_CATEGORIES.add("literature");
		FILTERED_CATEGORIES.add("film");
		FILTERED_CATEGORIES.add("motionbooks");
		FILTERED_CATEGORIES.add("flash");
		FILTERED_CATEGORIES.add("journals");

		FILTERED_KEYS.add("femalenude");
		FILTERED_KEYS.add("malenude");
		FILTERED_KEYS.add("artnude");
		FILTERED_KEYS.add("nudenaked");
		FILTERED_KEYS.add("fetish");
		FILTERED_KEYS.add("nude");
		FILTERED_KEYS.add("bodyart");
	}

	/**
	 * Check if the keyword has invalid content for Amazon version
	 */
	public static boolean hasInvalidKeyword(String keyword) {
		if (keyword != null && Utils.isAmazonVersion()) {
			// Splits on commas, underscores, question marks, dots, hyphens and whitespace. For
			// example, "Adult.photo-set" gives "Adult", "photo" and "set", and "Adult" lowercases
			// to a listed word, so the method returns true. Matching is by whole piece, so a
			// longer word matches only if it is listed itself.
			String[] parts = keyword.split("[,_\\?\\.\\-\\s]");
			for (String part : parts) {
				// Locale.ENGLISH keeps "I" lowercasing to "i" even under a Turkish device locale.
				part = part.toLowerCase(Locale.ENGLISH);
				if (FILTERED_KEYWORDS.contains(part))
					return true;
			}
		}

		return false;
	}

}
