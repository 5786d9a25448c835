// Stand-in for the host platform: creates DataSets from ORM inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.input.OrmInput;
import kd.bos.stub.MemDataSet;

public final class Algo {

	private Algo() {
	}

	public static Algo create(String algoKey) {
		return new Algo();
	}

	/** One DataSet holding the rows of all inputs, in the columns of the first input's row meta. */
	public DataSet createDataSet(OrmInput[] inputs) {
		RowMeta meta = inputs[0].getRowMeta();
		List<Object[]> rows = new ArrayList<>();
		for (OrmInput input : inputs) {
			rows.addAll(MemDataSet.query(input.getEntityName(), input.getSelectFields(), input.getFilters(), null, meta).rows());
		}
		return new MemDataSet(meta, rows);
	}
}
