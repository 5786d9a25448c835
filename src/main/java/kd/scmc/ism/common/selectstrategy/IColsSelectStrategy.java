package kd.scmc.ism.common.selectstrategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @业务描述 选择字段策略
 */
@SdkDeprecated
public interface IColsSelectStrategy {
    /**
     * @业务描述 1 实体字段有mappingname的过滤出来（排除多选基础资料）。
     * @功能描述 默认策略
     */
    default boolean fixedFilter(IDataEntityProperty pro) {
        // Keeps only properties with a non-blank alias. Multi-select basedata is excluded even
        // when it has an alias.
        return StringUtils.isNotBlank(pro.getAlias()) && !(pro instanceof MulBasedataProp);
    }

    /**
     * @业务描述 2 非pro和apro的可选属性在此自定义过滤
     * @功能描述 默认策略
     */
    default boolean filterBaseDataPro(BasedataProp pro) {
        // Default accepts every basedata property.
        return true;
    }

    /**
     * @业务描述 3 非pro和apro的可选属性在此自定义过滤
     * @功能描述 默认策略
     */
    default boolean filterEntryPro(EntryType pro) {
        // Default accepts every entry.
        return true;
    }

    /**
     * @业务描述 4 末端属性过滤
     * @功能描述 默认策略
     */
    default boolean filterPro(IDataEntityProperty pro) {
        // Default accepts every leaf property.
        return true;
    }

    /**
     * @业务描述 5 指定基础资料下需要哪些字段.
     * @功能描述 默认策略
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo) {
        // Default returns null rather than an empty set.
        return null;
    }

    /**
     * @业务描述 6 指定基础资料下需要哪些字段
     * @功能描述 默认策略返回name和number
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        // Default ignores both arguments and builds a new mutable set holding "name" and "number"
        // on each call.
        Set<String> cols = new HashSet<>();
        cols.add("name");
        cols.add("number");
        return cols;
    }

    /**
     * @业务描述 7 节点创建构造
     * @功能描述 默认策略
     */
    default TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }

    /**
     * @业务描述 8 1.单据头node构建 无分录实体(单据，null)
     * @功能描述 默认策略
     */
    void buildNode4Head(TreeNode headNode, IDataEntityProperty pro);

    /**
     * @业务描述 9 2.单据分录的非基础资料属性及基础资料的子属性节点构建 有分录实体(单据,分录)
     * @功能描述 默认策略
     */
    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * @业务描述 10 2-1.单据分录的非基础资料属性及基础资料的子属性节点构建 更复杂的.
     * @功能描述 默认策略
     */
    default void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
        // Default ignores parentEntryNode and delegates to the two-argument overload.
        buildNode4Entry(entryNode, pro);
    }

    /**
     * @业务描述 11 3.基础资料节点构建 基础资料(单据，基础资料，返回基础资料的node，用于挂主子模式时的下级)
     * @功能描述 默认策略
     */
    TreeNode buildNode4BaseData(TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr);

    /**
     * @业务描述 12 3-1.基础资料节点构建
     * @功能描述 默认策略
     */
    default TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro,
                                        boolean needBaseDataSubAttr) {
        // Default ignores parentNode and delegates to the three-argument overload.
        return buildNode4BaseData(entryNode, pro, needBaseDataSubAttr);
    }

}
