// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form;

public enum MessageBoxResult {
	None, Yes, No, Cancel
}
