package com.google.ads;

/**
 * Stand-in for the ad network's banner sizes, which no registry serves.
 */
public class AdSize {

	/**
	 * Carries no dimensions, unlike the real banner size.
	 */
	public static final AdSize BANNER = new AdSize();

}
