/*
 * Unchecked exception whose no-argument form carries the message "Crash Test".
 */
package it.claudio.chimera.volume;

public class CrashTestException extends RuntimeException {

	public CrashTestException() {
		super("Crash Test");
	}

	public CrashTestException(String string) {
		super(string);
	}
}
