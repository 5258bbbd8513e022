/*
 * Stand-in for the scanner library: one event of a scanner's acquisition and what it carries.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

public class ScannerIOMetadata {

	public static final class Type {
		private final String name;

		private Type(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final Type ACQUIRED = new Type("ACQUIRED");
	public static final Type NEGOTIATE = new Type("NEGOTIATE");
	public static final Type STATECHANGE = new Type("STATECHANGE");
	public static final Type EXCEPTION = new Type("EXCEPTION");

	private final ScannerDevice device;
	BufferedImage image;
	Exception exception;
	int lastState;
	int state;
	boolean cancel;

	protected ScannerIOMetadata(ScannerDevice device) {
		this.device = device;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getLastState() {
		return lastState;
	}

	public int getState() {
		return state;
	}

	/** The acquisition is over once the source is closed again (TWAIN state 3). */
	public boolean isFinished() {
		return lastState > 3 && state <= 3;
	}

	public ScannerDevice getDevice() {
		return device;
	}

	public Exception getException() {
		return exception;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
