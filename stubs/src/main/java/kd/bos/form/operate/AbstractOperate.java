// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.form.operate;

/**
 * A form operation, the source of BeforeDoOperationEventArgs.
 */
public abstract class AbstractOperate {

	private final String operateKey;

	protected AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
