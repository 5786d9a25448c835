// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new StderrLog(cls.getName());
	}

	private static final class StderrLog implements Log {

		private final String name;

		StderrLog(String name) {
			this.name = name;
		}

		private void out(String level, String msg, Throwable e) {
			System.err.println(level + " " + name + " - " + msg);
			if (e != null) {
				e.printStackTrace(System.err);
			}
		}

		private static String fmt(String format, Object[] args) {
			if (format == null || args == null) {
				return format;
			}
			StringBuilder sb = new StringBuilder();
			int from = 0;
			int i = 0;
			int at;
			while (i < args.length && (at = format.indexOf("{}", from)) >= 0) {
				sb.append(format, from, at).append(args[i++]);
				from = at + 2;
			}
			sb.append(format.substring(from));
			return sb.toString();
		}

		private static Throwable last(Object[] args) {
			return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
					? (Throwable) args[args.length - 1] : null;
		}

		public void info(String msg) {
			out("INFO", msg, null);
		}

		public void info(String format, Object... args) {
			out("INFO", fmt(format, args), last(args));
		}

		public void error(String msg) {
			out("ERROR", msg, null);
		}

		public void error(String msg, Throwable e) {
			out("ERROR", msg, e);
		}

		public void error(Throwable e) {
			out("ERROR", String.valueOf(e), e);
		}

		public void error(String format, Object... args) {
			out("ERROR", fmt(format, args), last(args));
		}

		/**
		 * Debug messages are always dropped in this stub and isDebugEnabled is fixed at false,
		 * while the platform logger writes debug output when its debug level is enabled.
		 */
		public void debug(String msg) {
		}

		public boolean isDebugEnabled() {
			return false;
		}
	}
}
