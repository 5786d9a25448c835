// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(String msg, Throwable e);

	void error(Throwable e);

	void error(String format, Object... args);

	void debug(String msg);

	boolean isDebugEnabled();
}
