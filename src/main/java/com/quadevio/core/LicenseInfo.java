/*
 * Immutable holder for the licence a key grants, returned by LicenseKeys.decode and read through
 * QuadevioCorePlugin.getLicenseInfo.
 */
package com.quadevio.core;

/**
 * The licence that a registration key grants.
 *
 */
public class LicenseInfo {

	private final String registeredTo;
	private final int licenseType;
	private final int computerCount;

	/**
	 * Arguments are stored unchecked, so a null name or any count is kept as given.
	 */
	public LicenseInfo(String registeredTo, int licenseType, int computerCount) {
		this.registeredTo = registeredTo;
		this.licenseType = licenseType;
		this.computerCount = computerCount;
	}

	public String getRegisteredTo() {
		return registeredTo;
	}

	public int getLicenseType() {
		return licenseType;
	}

	public int getComputerCount() {
		return computerCount;
	}
}
