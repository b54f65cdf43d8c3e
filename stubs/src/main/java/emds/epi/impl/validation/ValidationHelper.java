// Stand-in for the platform's emds.epi.impl.validation.ValidationHelper: common checks of a
// validator; each failed check adds an error.
package emds.epi.impl.validation;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;

public final class ValidationHelper {

	private ValidationHelper() {
	}

	public static void checkNullString(Channel channel, String value, String message, ValidationResult result) {
		if (value == null || value.trim().isEmpty())
			error(channel, message, result);
	}

	public static void checkNullObject(Channel channel, Object value, String message, ValidationResult result) {
		if (value == null)
			error(channel, message, result);
	}

	public static void checkBooleanVal(Channel channel, boolean ok, String message, ValidationResult result) {
		if (!ok)
			error(channel, message, result);
	}

	@SuppressWarnings("unchecked")
	private static void error(Channel channel, String message, ValidationResult result) {
		result.addResult(ValidationType.ERROR, channel.getReference(), null, channel.getName(), message);
	}
}
