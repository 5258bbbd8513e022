/*
 * Stand-in for the scanner library: what hears a scanner's events.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

	void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
