// Stand-in for the host platform: rows in memory with their columns, read once like a cursor.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

	DataSet union(DataSet other);

	@Override
	void close();
}
