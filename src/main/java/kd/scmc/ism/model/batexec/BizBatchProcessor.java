/*
 * Collects elements and runs them through an IBizExecutor in fixed-size batches. addAndExec fires
 * a batch as soon as it fills. doProcess flushes whatever remains and returns one result per
 * batch, in the order the batches ran.
 */
package kd.scmc.ism.model.batexec;

import java.util.ArrayList;
import java.util.List;

import kd.scmc.ism.model.batexec.handle.IBizExecutor;

/**
 * 分批处理器：元素攒满一批即交给执行器执行，doProcess 执行剩余元素并返回各批结果
 *
 * @param <E> 元素类型
 * @param <R> 每批结果类型
 */
public class BizBatchProcessor<E, R> {

	private final IBizExecutor<E, R> executor;

	private final int batchSize;

	private List<E> elements;

	private final List<R> results = new ArrayList<>(16);

	public BizBatchProcessor(IBizExecutor<E, R> executor, int batchSize) {
		this.executor = executor;
		// A size below 1 makes every element its own batch.
		this.batchSize = Math.max(batchSize, 1);
		this.elements = new ArrayList<>(this.batchSize);
	}

	/**
	 * 加入一个元素，达到批量时执行当前批次
	 */
	public void addAndExec(E element) {
		elements.add(element);
		if (elements.size() >= batchSize) {
			execCurBatch();
		}
	}

	/**
	 * 执行剩余元素，返回所有批次的结果（按执行顺序）
	 */
	public List<R> doProcess() {
		if (!elements.isEmpty()) {
			execCurBatch();
		}
		// The live results list is returned; calling doProcess again with no new elements returns
		// the same results without running the executor.
		return results;
	}

	private void execCurBatch() {
		List<E> batch = elements;
		// A fresh list is swapped in before execution, so the executor gets a batch list that no
		// later add can change.
		elements = new ArrayList<>(batchSize);
		results.add(executor.execute(batch));
	}
}
