/*
 * Header-level input for value conversion rules, grouping ConvertBillArgs for one
 * source-to-destination entity pair with fields set once; the list reference is kept as given, not
 * copied.
 */
package kd.scmc.ism.business.billgenerate.args;

import java.util.List;

/**
 * <div>
 * 赋值规则实现参数，单据头级赋值。
 * </div>
 */
public class ValueConvertHeadsArgs {
	private final String srcEntity;
	private final String destEntity;
	private final List<ConvertBillArgs> billArgsList;

	public ValueConvertHeadsArgs(String srcEntity, String destEntity, List<ConvertBillArgs> billArgsList) {
		super();
		this.srcEntity = srcEntity;
		this.destEntity = destEntity;
		this.billArgsList = billArgsList;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	public String getDestEntity() {
		return destEntity;
	}

	public List<ConvertBillArgs> getBillArgsList() {
		return billArgsList;
	}
}
