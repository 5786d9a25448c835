// Stand-in for the host platform: the reply of an eventual-consistency service.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
