// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.bill;

public enum OperationStatus {
	ADDNEW, EDIT, VIEW
}
