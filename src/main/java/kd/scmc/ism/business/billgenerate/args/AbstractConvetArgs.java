package kd.scmc.ism.business.billgenerate.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * <div>
 * 单据转换基础参数
 * </div>
 * <div>
 * 用于描述生成过程中单据/单据分录/单据分录扩展信息之间的身份识别
 * </div>
 * <div>
 * 提供转换所需基础参数，包括原单据、目标单据、原对象id、目标单据中添加时新产生的id。
 * </div>
 * <div>
 * 提供通用的获取源单据主组织id、目标单据主组织id以及记录失败原因的方法
 * </div>
 */
public abstract class AbstractConvetArgs {
	// 原单据
	private DynamicObject srcObj;
	// 目标单据
	private DynamicObject destObj;
	// 原对象id
	private long srcObjId;
	// 目标单据中添加时新产生的id
	private long id;

	/**
	 * All four values are set only here and have no setters, so a different source, target or id
	 * needs a new instance.
	 */
	public AbstractConvetArgs(DynamicObject srcObj, DynamicObject destObj, long srcObjId, long id) {
		super();
		this.srcObj = srcObj;
		this.destObj = destObj;
		this.srcObjId = srcObjId;
		this.id = id;
	}

	// 获取原单据
	public DynamicObject getSrcObj() {
		return srcObj;
	}

	// 获取目标单据
	public DynamicObject getDestObj() {
		return destObj;
	}

	// 获取原对象id
	public long getSrcObjId() {
		return srcObjId;
	}

	// 获取目标单据中添加时新产生的id
	public long getId() {
		return id;
	}

	// 获取源单据主组织id
	public abstract long getSrcObjOrgId();

	// 获取目标单据主组织id
	public abstract long getDestObjOrgId();

	// 添加失败原因
	public abstract void addFailReason(String reason);
}
