// Stand-in for the host platform: a condition set up in the condition editor (as its JSON is stored):
// the filter rows, the expression they translate to, and a readable description.
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;

public class CRCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private FilterCondition filterCondition = new FilterCondition();
	private String exprTran;
	private LocaleString description;

	public FilterCondition getFilterCondition() {
		return filterCondition;
	}

	public void setFilterCondition(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public String getExprTran() {
		return exprTran;
	}

	public void setExprTran(String exprTran) {
		this.exprTran = exprTran;
	}

	public LocaleString getDescription() {
		return description == null ? new LocaleString(exprTran) : description;
	}

	public void setDescription(LocaleString description) {
		this.description = description;
	}
}
