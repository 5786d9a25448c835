package kd.scmc.ism.model.batexec.handle;

import java.util.List;

/**
 * 批量业务执行器：一次处理一批元素并返回该批的结果
 *
 * @param <E> 元素类型
 * @param <R> 结果类型
 */
public interface IBizExecutor<E, R> {

	/**
	 * 执行一批元素
	 * 
	 * @param elements
	 *            本批元素
	 * @return 本批结果
	 */
	public R execute(List<E> elements);
}
