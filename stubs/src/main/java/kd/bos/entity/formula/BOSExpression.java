// Stand-in for the host platform: plain in-memory version of the types the project calls.
package kd.bos.entity.formula;

import java.io.Serializable;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

/**
 * An expression text and the variables (field names) it reads.
 */
public class BOSExpression implements Serializable {

	private static final long serialVersionUID = 1L;

	private String expr;

	public BOSExpression(String expr) {
		this.expr = expr;
	}

	public String getExpr() {
		return expr;
	}

	public Set<String> getVars() {
		return FormulaEngine.extractVariables(expr);
	}

	@Override
	public String toString() {
		return expr;
	}
}
