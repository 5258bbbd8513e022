/*
 * Stand-in for the scanner library: the error of a scanner or of the scanner library.
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public ScannerIOException(String message) {
		super(message);
	}
}
