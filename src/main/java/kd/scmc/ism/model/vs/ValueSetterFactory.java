/*
 * Maps a destination property's type to a value setter. Type code "c" produces a condition-based
 * setter that reads from the given entity, and "e" produces a constant setter parsed from the
 * string. Lookup is by instanceof on the property, so an unmatched property kind, any other type
 * code or a null property yields null, which callers must handle.
 */
package kd.scmc.ism.model.vs;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.scmc.ism.model.vs.impl.BooleanConstsValueSetter;
import kd.scmc.ism.model.vs.impl.DateTimeConstsValueSetter;
import kd.scmc.ism.model.vs.impl.DecimalConstsValueSetter;
import kd.scmc.ism.model.vs.impl.DynaObjDummyConditionValueSetter;
import kd.scmc.ism.model.vs.impl.DynaObjDummyConstsValueSetter;
import kd.scmc.ism.model.vs.impl.TextConditionValueSetter;
import kd.scmc.ism.model.vs.impl.TextConstsValueSetter;

public class ValueSetterFactory {

	/**
	 * 创建值设置对象
	 * 
	 * @param conditionEntity 外部单据对应的动态实体类型
	 * @param prop 外部单据对应的属性
	 * @param type 值类型
	 * @param valueStr 值字符串
	 * @return 值设置对象
	 */
	public static IValueSetter create(MainEntityType conditionEntity, IDataEntityProperty prop, String type, String valueStr) {
		// Starts as null so that a type code other than "c" or "e" falls through and returns null.
		IValueSetter valueSetter = null;
		if ("c".equals(type)) {// 单据或者字段取值
			valueSetter = createCondition(conditionEntity, prop, valueStr);
		} else if ("e".equals(type)) {
			valueSetter = createConsts(prop, valueStr);
		}
		return valueSetter;
	}

	public static IValueSetter createConsts(IDataEntityProperty prop, String valueStr) {
		IValueSetter valueSetter = null;
		// Basedata properties pass the referenced base entity id, so the constant string can be
		// resolved against that entity; text and combo properties share the text setter.
		if (prop instanceof BasedataProp) {
			valueSetter = new DynaObjDummyConstsValueSetter(((BasedataProp) prop).getBaseEntityId(), valueStr);
		} else if (prop instanceof DecimalProp) {
			valueSetter = new DecimalConstsValueSetter(valueStr);
		} else if (prop instanceof DateTimeProp) {
			valueSetter = new DateTimeConstsValueSetter(valueStr);
		} else if (prop instanceof BooleanProp) {
			valueSetter = new BooleanConstsValueSetter(valueStr);
		} else if (prop instanceof TextProp || prop instanceof ComboProp) {
			valueSetter = new TextConstsValueSetter(valueStr);
		}
		return valueSetter;
	}

	public static IValueSetter createCondition(MainEntityType conditionEntity, IDataEntityProperty prop, String valueStr) {
		IValueSetter valueSetter = null;
		// Only basedata, text and combo properties get condition setters; decimal, date-time and
		// boolean properties return null here even though createConsts supports them.
		if (prop instanceof BasedataProp) {
			BasedataProp bdProp = (BasedataProp) prop;
			valueSetter = new DynaObjDummyConditionValueSetter(conditionEntity, bdProp.getBaseEntityId(), valueStr);
		} else if (prop instanceof TextProp || prop instanceof ComboProp) {
			valueSetter = new TextConditionValueSetter(conditionEntity, valueStr);
		}
		return valueSetter;
	}

	/**
	 * 创建常量值设置
	 * 
	 * @param prop     目的属性
	 * @param valueStr 值字符串
	 * @return 值设置对象
	 */
	public static IValueSetter createNormalConsts(IDataEntityProperty prop, String valueStr) {
		IValueSetter valueSetter = null;
		// Chooses among the same setter classes, in the same order, as createConsts, so both give
		// the same kind of setter for a given property.
		if (prop instanceof BasedataProp) {
			valueSetter = new DynaObjDummyConstsValueSetter(((BasedataProp)prop).getBaseEntityId(), valueStr);
		} else if (prop instanceof DecimalProp) {
			valueSetter = new DecimalConstsValueSetter(valueStr);
		} else if (prop instanceof DateTimeProp) {
			valueSetter = new DateTimeConstsValueSetter(valueStr);
		} else if (prop instanceof BooleanProp) {
			valueSetter = new BooleanConstsValueSetter(valueStr);
		} else if (prop instanceof TextProp || prop instanceof ComboProp) {
			valueSetter = new TextConstsValueSetter(valueStr);
		}
		return valueSetter;
	}

}
