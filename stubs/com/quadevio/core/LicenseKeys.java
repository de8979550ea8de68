package com.quadevio.core;

/**
 * Stand-in for the vendor's key check. The vendor's key format and its check are not in these
 * files and can't be had, so this stand-in refuses every key.
 *
 */
final class LicenseKeys {

	private LicenseKeys() {
	}

	/**
	 * Returns the licence that the given key grants, or null if the key is not valid.
	 */
	static LicenseInfo decode(String key) {
		return null;
	}
}
