package com.solsavio.choreslistfrgoog.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.solsavio.choreslistfrgoog.R;

import java.security.MessageDigest;
import java.util.UUID;

public class GeneralUtility {
	
	/** Stored for a quantity or measurement amount that has no value. */
	private static final float NO_VALUE = -1999999f;
	/** Characters a list or file name may not hold, as names become file names. */
	private static final String INVALID_NAME_CHARACTERS = "\\/:*?\"<>|";
	/** The same for a folder path, where "/" separates the folders. */
	private static final String INVALID_PATH_CHARACTERS = "\\:*?\"<>|";
	
	public static boolean isValid(String value) {
		// White space alone counts as not valid, like null.
		return value != null && value.trim().length() > 0;
	}
	
	public static boolean isValid(float value) {
		return value != NO_VALUE;
	}
	
	public static boolean isValidEmail(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}
	
	/** At least 6 characters and no spaces. */
	public static boolean isValidPassword(String password) {
		// Any white space anywhere fails the check, not only spaces.
		return password != null && password.length() >= 6 && !password.matches(".*\\s.*");
	}
	
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}
	
	/** The number typed, or the no-value marker when the text is blank or not a number. */
	public static float getFloatValue(String value) {
		if (isValid(value)) {
			try {
				return Float.parseFloat(value.trim());
			} catch (NumberFormatException e) {
			}
		}
		return NO_VALUE;
	}
	
	public static String getUUID() {
		return UUID.randomUUID().toString();
	}
	
	/** The MD5 of the UTF-8 bytes, as lowercase hex. */
	public static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns the signed byte into 0..255, so -1 gives "ff". Each byte gives
				// two digits, so the 16-byte digest is always 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8. A failure here is therefore
			// unexpected, and it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	/** Trims and turns every run of white space into one space. */
	public static String removeExtraSpaces(String value) {
		return value.trim().replaceAll("\\s+", " ");
	}
	
	/** "kg (kilograms)" gives "kg". */
	public static String getTextOutsideBrackets(String value) {
		// Removes from "(" to the next ")" or, if unclosed, to the end of the text. "kg (kilo"
		// gives "kg". "a (x) b" first leaves "a  b", which becomes "a b".
		return removeExtraSpaces(value.replaceAll("\\([^)]*\\)?", ""));
	}
	
	/** Shortens a name for a menu title. */
	public static String getTruncatedString(String value) {
		return truncate(value, 20);
	}
	
	/** Shortens a name for an alert message. */
	public static String getTruncatedStringForAlert(String value) {
		return truncate(value, 40);
	}
	
	private static String truncate(String value, int maxLength) {
		if (value != null && value.length() > maxLength) {
			// The result is maxLength + 3 characters: a 25-character name gives 20 characters plus
			// "...".
			return value.substring(0, maxLength) + "...";
		}
		return value;
	}
	
	/**
	 * Appends the share still to complete, e.g. " (40%)", to the text already shown: green when
	 * nothing is left, red otherwise. An empty list or category gets nothing.
	 */
	public static void applyPercentageStyle(int unchecked, int total, Activity activity, TextView textView) {
		// Also keeps the division below away from zero.
		if (total <= 0) {
			return;
		}
		// Integer division truncates: 2 unchecked of 3 gives " (66%)".
		SpannableString percentage = new SpannableString(" (" + (unchecked * 100 / total) + "%)");
		// Opaque ARGB colours: green when every item is checked, red otherwise.
		int color = unchecked == 0 ? 0xFF33AA33 : 0xFFDD3333;
		percentage.setSpan(new ForegroundColorSpan(color), 0, percentage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.append(percentage);
	}
	
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null. That counts as no network, as does no active network.
		NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/** The list name with single spaces, or null after an alert when it is empty or not allowed. */
	public static String validateListName(String name, Activity activity) {
		return validateName(name, activity);
	}
	
	/** The file name (without ".csv") with single spaces, or null after an alert. */
	public static String validateFileName(String name, Activity activity) {
		return validateName(name, activity);
	}
	
	private static String validateName(String name, Activity activity) {
		// Checked before trimming, so a name of spaces only gets the empty-name alert, not the
		// invalid one.
		if (!isValid(name)) {
			alert(activity, R.string.alertemptynametitle, R.string.alertemptynamemessage);
			return null;
		}
		// The characters are checked on the untrimmed text. Only spaces are changed afterwards, so
		// the returned name keeps the same rule.
		if (containsAny(name, INVALID_NAME_CHARACTERS)) {
			alert(activity, R.string.alertinvalidnametitle, R.string.alertinvalidnamemessage);
			return null;
		}
		return removeExtraSpaces(name);
	}
	
	/** The folder path ending with "/", so a file name can be appended, or null after an alert. */
	public static String validateExportPath(String path, Activity activity) {
		// Unlike names, "/" is allowed here because it separates folders. A blank path gets the
		// same alert as a bad character.
		if (!isValid(path) || containsAny(path, INVALID_PATH_CHARACTERS)) {
			alert(activity, R.string.alertinvalidpathtitle, R.string.alertinvalidpathmessage);
			return null;
		}
		path = path.trim();
		// " Download " gives "Download/". "Download/" is returned as it is.
		return path.endsWith("/") ? path : path + "/";
	}
	
	private static boolean containsAny(String value, String characters) {
		for (int i = 0; i < characters.length(); i++) {
			if (value.indexOf(characters.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}
	
	private static void alert(Activity activity, int titleId, int messageId) {
		// show() does not wait for the user. Callers return null straight after, and the dialog
		// stays up on its own.
		new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setMessage(messageId)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
	
	public static void alertAppRequiresUpgrade(Activity activity) {
		alert(activity, R.string.alertappupgradetitle, R.string.alertappupgrademessage);
	}
	
	public static void alertEmailDoesNotExist(Activity activity) {
		alert(activity, R.string.alertemaildoesnotexisttitle, R.string.alertemaildoesnotexistmessage);
	}
	
	public static void alertEmailExists(Activity activity) {
		alert(activity, R.string.alertemailexiststitle, R.string.alertemailexistsmessage);
	}
	
	public static void alertEmailPasswordSizeIncorrect(Activity activity) {
		alert(activity, R.string.alertemailpasswordsizetitle, R.string.alertemailpasswordsizemessage);
	}
	
	public static void alertEnableNetwork(Activity activity) {
		alert(activity, R.string.alertenablenetworktitle, R.string.alertenablenetworkmessage);
	}
	
	public static void alertInvalidCurrentPassword(Activity activity) {
		alert(activity, R.string.changePasswordActivityCurrPasswordIncorrectAlertTitle, R.string.changePasswordActivityCurrPasswordIncorrectAlertMessage);
	}
	
	public static void alertInvalidEmail(Activity activity) {
		alert(activity, R.string.invalidemailtitle, R.string.adduserinvalidemail);
	}
	
	public static void alertInvalidLogin(Activity activity) {
		alert(activity, R.string.alertinvalidlogintitle, R.string.alertinvalidloginmessage);
	}
	
	public static void alertInvalidPassword(Activity activity) {
		alert(activity, R.string.alertinvalidpasswordtitle, R.string.alertinvalidpasswordmessage);
	}
	
	public static void alertInvalidServerAccess(Activity activity) {
		alert(activity, R.string.alertinvalidserveraccesstitle, R.string.alertinvalidserveraccessmessage);
	}
	
	public static void alertNetworkProblem(Activity activity) {
		alert(activity, R.string.alertnetworkproblemtitle, R.string.alertnetworkproblemmessage);
	}
	
	public static void alertRetypePasswordMismatch(Activity activity) {
		alert(activity, R.string.newPasswordActivityPasswordNotEqualAlertTitle, R.string.newPasswordActivityPasswordNotEqualAlertMessage);
	}
	
	public static void alertServerError(Activity activity) {
		alert(activity, R.string.alertservererrortitle, R.string.alertservererrormessage);
	}
	
	public static void alertServerMaintenance(Activity activity) {
		alert(activity, R.string.alertservermaintenancetitle, R.string.alertservermaintenancemessage);
	}
	
	public static void alertSyncFailure(Activity activity) {
		alert(activity, R.string.alertsyncfailuretitle, R.string.alertsyncfailuremessage);
	}
	
	public static void alertSyncLocked(Activity activity) {
		alert(activity, R.string.alertsynclockedtitle, R.string.alertsynclockedmessage);
	}
	
	public static void alertSyncServerVersionLowerThanClient(Activity activity) {
		alert(activity, R.string.alertsyncserverversiontitle, R.string.alertsyncserverversionmessage);
	}
	
	public static void alertUnableToSendEmail(Activity activity) {
		alert(activity, R.string.alertunabletosendemailtitle, R.string.alertunabletosendemailmessage);
	}
}
