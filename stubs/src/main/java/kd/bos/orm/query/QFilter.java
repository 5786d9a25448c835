// Stand-in for the host platform: a filter "property compare value", joined with and/or. Evaluated on
// stored objects by the in-memory store (kd.bos.stub.Query), following dotted paths.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? null : cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter(String property, String cp) {
		this(property, cp, null);
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The includeChildNests flag is ignored in this stub. Only the direct and/or nests come back,
	 * as the live list, while the platform also gathers the nests of nested filters when the flag
	 * is true.
	 */
	public List<QFilterNest> getNests(boolean includeChildNests) {
		return nests;
	}

	public QFilter and(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("and", filter));
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		if (filter != null) {
			nests.add(new QFilterNest("or", filter));
		}
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(property).append(' ').append(cp).append(' ').append(value);
		for (QFilterNest nest : nests) {
			sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
		}
		return sb.toString();
	}

	public static class QFilterNest implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
