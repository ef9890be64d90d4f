package com.solsavio.choreslistfrgoog.constants;

/**
 * Fields that are not final are mutable static state. They return to these defaults whenever the
 * process restarts.
 */
public class Constants {
	/**
	 * Upgrade purchase state: 1 bought, 2 billing ready, 3 billing unavailable, 4 database error;
	 * 0 until the purchase record or the billing service has answered.
	 */
	public static int GOOGLE_IAP_STATUS = 0;
	/** 1 no speech recognizer on the device, 2 one is installed; LoginActivity sets it. */
	public static int DEVICE_SPEECH_RECOGNITION_SUPPORT = 1;
	/** Billing public key; left unset so SolsavioPurchasingHelper applies its own fallback. */
	public static String DOODLY_APP = null;
	/** The free app holds at most this many lists; a new install starts with two. */
	public static final int TOTAL_LISTS_SUPPORTED_FOR_FREE_APP = 3;
}
