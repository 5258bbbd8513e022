/*
 * Stand-in for the scanner library: the settings that a scanner device takes.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerDevice {

	void setShowUserInterface(boolean show) throws ScannerIOException;

	void setShowProgressBar(boolean show) throws ScannerIOException;

	void setResolution(double dpi) throws ScannerIOException;

	void setCancel(boolean cancel);
}
