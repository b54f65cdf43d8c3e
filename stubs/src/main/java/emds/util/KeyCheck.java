// Stand-in for the platform's emds.util.KeyCheck, the check of a feature key. No key exists here:
// every feature is answered as not enabled.
package emds.util;

public final class KeyCheck {

	private KeyCheck() {
	}

	public static boolean isEnabled(String feature) {
		return false;
	}
}
