// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Evaluates the simple expressions filters and judgements use: literals (numbers, 'text', true,
 * false, null), variables (field names, dotted paths allowed), + - * /, comparisons (= == != <> < <=
 * > >=), in / not in (a, b), like, is [not] null, and / or / not (also && || !) and brackets.
 */
public class FormulaEngine {

	private static final Set<String> KEYWORDS = new LinkedHashSet<>(java.util.Arrays.asList(
			"and", "or", "not", "in", "like", "is", "null", "true", "false"));

	/**
	 * The functions argument is ignored in this stub, so a formula that calls a function fails to
	 * parse, while the platform engine evaluates the functions an Excel formula calls.
	 */
	public static Object execExcelFormula(String formula, Map<String, Object> values, Map<String, Object> functions) {
		Parser p = new Parser(tokenize(formula), values);
		Object result = p.or();
		if (p.pos < p.tokens.size()) {
			throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in " + formula);
		}
		return result;
	}

	/** The variable names an expression reads. */
	public static Set<String> extractVariables(String formula) {
		Set<String> vars = new LinkedHashSet<>();
		if (formula == null) {
			return vars;
		}
		List<String> tokens = tokenize(formula);
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			boolean call = i + 1 < tokens.size() && "(".equals(tokens.get(i + 1));
			if (isIdentifier(t) && !KEYWORDS.contains(t.toLowerCase()) && !call) {
				vars.add(t);
			}
		}
		return vars;
	}

	private static boolean isIdentifier(String t) {
		char c = t.charAt(0);
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	private static List<String> tokenize(String s) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				StringBuilder sb = new StringBuilder();
				int j = i + 1;
				while (j < s.length()) {
					if (s.charAt(j) == c) {
						if (j + 1 < s.length() && s.charAt(j + 1) == c) {
							sb.append(c);
							j += 2;
							continue;
						}
						break;
					}
					sb.append(s.charAt(j++));
				}
				tokens.add("'" + sb);
				i = j + 1;
			} else if (Character.isDigit(c)) {
				int j = i;
				while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				tokens.add(s.substring(i, j));
				i = j;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int j = i;
				while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'
						|| s.charAt(j) == '$')) {
					j++;
				}
				tokens.add(s.substring(i, j));
				i = j;
			} else {
				String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
				if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)
						|| "&&".equals(two) || "||".equals(two)) {
					tokens.add(two);
					i += 2;
				} else {
					tokens.add(String.valueOf(c));
					i++;
				}
			}
		}
		return tokens;
	}

	private static final class Parser {

		private final List<String> tokens;
		private final Map<String, Object> values;
		private int pos;

		Parser(List<String> tokens, Map<String, Object> values) {
			this.tokens = tokens;
			this.values = values;
		}

		private String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		private boolean accept(String... options) {
			String t = peek();
			if (t == null || t.startsWith("'")) {
				return false;
			}
			for (String o : options) {
				if (o.equalsIgnoreCase(t)) {
					pos++;
					return true;
				}
			}
			return false;
		}

		private void expect(String t) {
			if (!accept(t)) {
				throw new IllegalArgumentException("expected '" + t + "' at " + peek());
			}
		}

		Object or() {
			Object left = and();
			while (accept("or", "||")) {
				Object right = and();
				left = truth(left) || truth(right);
			}
			return left;
		}

		private Object and() {
			Object left = not();
			while (accept("and", "&&")) {
				Object right = not();
				left = truth(left) && truth(right);
			}
			return left;
		}

		private Object not() {
			if (accept("not", "!")) {
				return !truth(not());
			}
			return compare();
		}

		private Object compare() {
			Object left = add();
			if (accept("=", "==")) {
				return equal(left, add());
			}
			if (accept("!=", "<>")) {
				return !equal(left, add());
			}
			if (accept("<")) {
				return order(left, add()) < 0;
			}
			if (accept("<=")) {
				return order(left, add()) <= 0;
			}
			if (accept(">")) {
				return order(left, add()) > 0;
			}
			if (accept(">=")) {
				return order(left, add()) >= 0;
			}
			if (accept("is")) {
				boolean negate = accept("not");
				expect("null");
				return negate != (left == null || "".equals(left));
			}
			int mark = pos;
			boolean negate = accept("not");
			if (accept("in")) {
				boolean found = false;
				for (Object v : list()) {
					found |= equal(left, v);
				}
				return negate != found;
			}
			if (accept("like")) {
				Object pattern = add();
				String regex = String.valueOf(pattern).replace("%", ".*").replace("_", ".");
				return negate != (left != null && String.valueOf(left).matches(regex));
			}
			pos = mark;
			return left;
		}

		private List<Object> list() {
			String close = accept("[") ? "]" : null;
			if (close == null) {
				expect("(");
				close = ")";
			}
			List<Object> items = new ArrayList<>();
			if (!accept(close)) {
				do {
					Object v = add();
					if (v instanceof Collection) {
						items.addAll((Collection<?>) v);
					} else {
						items.add(v);
					}
				} while (accept(","));
				expect(close);
			}
			return items;
		}

		private Object add() {
			Object left = mul();
			while (true) {
				if (accept("+")) {
					Object right = mul();
					left = left instanceof String || right instanceof String ? String.valueOf(left) + right
							: num(left).add(num(right));
				} else if (accept("-")) {
					left = num(left).subtract(num(mul()));
				} else {
					return left;
				}
			}
		}

		private Object mul() {
			Object left = unary();
			while (true) {
				if (accept("*")) {
					left = num(left).multiply(num(unary()));
				} else if (accept("/")) {
					left = num(left).divide(num(unary()), MathContext.DECIMAL64);
				} else {
					return left;
				}
			}
		}

		private Object unary() {
			if (accept("-")) {
				return num(unary()).negate();
			}
			return primary();
		}

		private Object primary() {
			String t = peek();
			if (t == null) {
				throw new IllegalArgumentException("unexpected end of expression");
			}
			if (t.startsWith("'")) {
				pos++;
				return t.substring(1);
			}
			if ("(".equals(t)) {
				pos++;
				Object v = or();
				expect(")");
				return v;
			}
			if ("[".equals(t)) {
				return list();
			}
			pos++;
			if (Character.isDigit(t.charAt(0))) {
				return new BigDecimal(t);
			}
			if ("true".equalsIgnoreCase(t)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(t)) {
				return Boolean.FALSE;
			}
			if ("null".equalsIgnoreCase(t)) {
				return null;
			}
			if (isIdentifier(t)) {
				Object v = values == null ? null : values.get(t);
				return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
			}
			throw new IllegalArgumentException("unexpected '" + t + "'");
		}
	}

	private static boolean truth(Object v) {
		return DynamicObject.toBoolean(v);
	}

	private static BigDecimal num(Object v) {
		return DynamicObject.toBigDecimal(v);
	}

	private static boolean isNumeric(Object v) {
		if (v instanceof Number) {
			return true;
		}
		if (v instanceof String) {
			try {
				new BigDecimal(((String) v).trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return false;
	}

	private static boolean equal(Object a, Object b) {
		if (a instanceof DynamicObject) {
			a = ((DynamicObject) a).getPkValue();
		}
		if (b instanceof DynamicObject) {
			b = ((DynamicObject) b).getPkValue();
		}
		if (a == null || b == null) {
			return (a == null || "".equals(a)) && (b == null || "".equals(b));
		}
		if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
			return num(a).compareTo(num(b)) == 0;
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return truth(a) == truth(b);
		}
		return a.toString().equals(b.toString());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int order(Object a, Object b) {
		if (isNumeric(a) && isNumeric(b)) {
			return num(a).compareTo(num(b));
		}
		if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}
}
