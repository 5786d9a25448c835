// Stand-in for the host platform: how an eventual-consistency session joins the current one.
package kd.bos.kdtx.sdk.constant;

public enum Propagation {
	REQUIRES_NEW
}
