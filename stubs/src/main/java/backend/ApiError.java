package backend;

/**
 * An answer in the app's error form: {"success": 0, "error": {"message": ..., "code": ...}}, read
 * by JSonParser.isValid, getError and isError. Codes: 1 bad or missing parameter, 2 sign-in
 * needed, 3 unknown user or event token (the app then clears the user and restarts at
 * StartActivity), 4 not found, 5 refused (wrong password, taken e-mail, used PIN, busy slot...).
 */
final class ApiError extends RuntimeException {

	final int code;

	ApiError(int code, String message) {
		super(message);
		this.code = code;
	}
}
