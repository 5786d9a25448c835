/*
 * Supplies a shared, stateless executor whose sort step leaves entity numbers in the order the
 * caller's collection iterates them.
 */
package kd.scmc.ism.model.flow.sequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 不限顺序的批量执行器：各单据类型按给出的顺序执行
 */
public class RandomSequenceBatchExecutor extends AbstractSequenceExecutor {

	private static final RandomSequenceBatchExecutor INSTANCE = new RandomSequenceBatchExecutor();

	public static RandomSequenceBatchExecutor getInstance() {
		return INSTANCE;
	}

	private RandomSequenceBatchExecutor() {
	}

	@Override
	protected List<String> sortEntities(Collection<String> entityNumbers) {
		// Copying into a new list means the returned order can be changed without touching the
		// caller's collection.
		return new ArrayList<>(entityNumbers);
	}
}
