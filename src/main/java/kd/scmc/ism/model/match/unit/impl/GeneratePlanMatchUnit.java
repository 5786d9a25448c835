/*
 * Matches a bill against a record that generates target bills from a source bill type, then runs
 * that generation. build reads the source type number before parsing the stored condition, since
 * the filter is built against that type's metadata. isMatch checks the source type, then the
 * condition expression, then an optional named function. doGenerate calls a lazily built generator
 * and passes its result through handleResult, which stamps bill type, flow, id and number and
 * applies an optional field reset rule.
 */
package kd.scmc.ism.model.match.unit.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.scmc.ism.business.func.ConditionFunctionManager;
import kd.scmc.ism.common.model.ISMServiceContext;
import kd.scmc.ism.common.model.args.GenerateBillArgs;
import kd.scmc.ism.common.model.args.GenerateResult;
import kd.scmc.ism.common.model.billgenerator.BillGenerator;
import kd.scmc.ism.common.model.billgenerator.GeneratorFactory;
import kd.scmc.ism.common.model.handler.BillFieldResetRuleHandler;
import kd.scmc.ism.common.model.mapper.DynamicObjectCacheMapper;
import kd.scmc.ism.common.utils.DynamicObjectUtil;
import kd.scmc.ism.common.utils.IsmStringUtils;
import kd.scmc.ism.model.bill.ISettleBillModel;
import kd.scmc.ism.model.bill.impl.SettleBillModel;
import kd.scmc.ism.model.match.entity.MatchArgs;

/**
 * 目的单据生成方案匹配单元
 *
 */
public class GeneratePlanMatchUnit extends AbstractExpressionUnit {
	
    public final static Log log = LogFactory.getLog(GeneratePlanMatchUnit.class);
    
    /**
     * Number of the source bill type, set in build and compared against the bill model's entity
     * type in isMatch.
     */
    private String sourceEntityType = null;
    
    /**
     * Must be set through setFuncManager before isMatch runs on a unit whose function field is
     * non-empty, since doFunctionExeucte calls it directly.
     */
    private ConditionFunctionManager funcManager;
    
    private BillGenerator generator;

    private BillFieldResetRuleHandler brhandler;
	
    protected GeneratePlanMatchUnit(DynamicObject resultObject) {
        super(resultObject);
    }
    
    public static GeneratePlanMatchUnit build(DynamicObject resultObject) {
        GeneratePlanMatchUnit unit = new GeneratePlanMatchUnit(resultObject);
        DynamicObject sourceEntityObj = resultObject.getDynamicObject("sourcebilltype");
        unit.sourceEntityType = sourceEntityObj.getString("number");
        unit.initCondition();
        return unit;
    }
    
    private void initCondition() {
        String conditionStrs = getResultObject().getString("condtionstr_tag");
        if (StringUtils.isEmpty(conditionStrs)) {
            return;
        }
        // The stored JSON becomes a condition whose filter is turned into script text against the
        // source entity, and only the first script element becomes the expression. With no stored
        // condition, no expression is set.
        CRCondition condition = SerializationUtils.fromJsonString(conditionStrs, CRCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(this.sourceEntityType), condition.getFilterCondition());
        String[] script = fb.buildFilterScript();
        BOSExpression expression = new BOSExpression(script[0]);
        super.setExpr(expression);
    }

    public boolean isMatch(MatchArgs args) {
    	// The && chain stops at the first false, so the expression and function are evaluated only
    	// for bills of the matching source type.
    	return checkSrcBill(args) && super.isMatch(args) && doFunctionExeucte(args);
    }
    
    private boolean checkSrcBill(MatchArgs args) {
    	ISettleBillModel billModel = args.getBillModel();
    	// A missing bill model never matches.
    	if (billModel == null) {
    		return false;
    	}
    	return billModel.getBillEntityType().equals(this.sourceEntityType);
    }
    
    private boolean doFunctionExeucte(MatchArgs args) {
    	String function = this.getResultObject().getString("function");
    	// An empty function field adds no extra check.
    	if (StringUtils.isEmpty(function)) {
    		return true;
    	}
    	return funcManager.doExeucte(args, function);
    }
    
    /**
     * 获取目标单据类型
     * @return 目标单据类型编码
     */
    public String getTargetBillType() {
    	DynamicObject targetType = this.getResultObject().getDynamicObject("targetbilltype");
    	return targetType.getString("number");
    }
    
    /**
     * 生成单据
     * @param genArgs
     * @param serviceContext
     * @return 生成结果
     */
    public GenerateResult doGenerate(GenerateBillArgs genArgs, ISMServiceContext serviceContext) {
    	BillGenerator generator = this.getGenerator(serviceContext);
    	GenerateResult result = null;
        // Any exception from generation becomes a fail result carrying a localized prefix and the
        // full stack trace text, so callers get a result instead of an exception.
        try {
			result = generator.generateBill(serviceContext, genArgs);
		} catch (Exception e) {
			result = GenerateResult.createFailResult(IsmStringUtils.
					append(ResManager.loadKDString("生成失败：", "GenerateFail", "scmc-ism-form"), 
							ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
        return handleResult(result, serviceContext);
    }
    
    public GenerateResult handleResult(GenerateResult result, ISMServiceContext serviceContext) {
    	// Failed results come back untouched, and the steps below run only on success.
    	if (!result.isSuccess()) {
    		return result;
    	}
    	
    	result.setBillType(this.getTargetBillType());
    	SettleBillModel billModel = result.getBill();
    	result.setBizFlow(this.getResultObject().getDynamicObject("bizflow"));
    	DynamicObject bill = billModel.getObj();
    	  // 设置生成单据id
        DynamicObjectUtil.setBillId(bill,billModel.getEntryKeyField());
    	// 设置编码
        String billno = bill.getString("billno");
        // An empty bill number is filled with an asterisk plus the code number; for example, a
        // code number of 001 gives *001.
        if (StringUtils.isEmpty(billno)) {
        	bill.set("billno", "*" + DynamicObjectUtil.getCodeNumber(bill));
        }
        // 应用重置规则
        BillFieldResetRuleHandler rstHandler = getRstHandler(serviceContext);
        if (rstHandler != null) {
        	// A reset failure records a localized reason and the stack trace on the result and
        	// returns it at once.
        	try {
				rstHandler.resetBillField(bill);
			} catch (Exception e) {
				result.setFailReason(IsmStringUtils.
						append(ResManager.loadKDString("重置失败：", "ResetRuleFail", "scmc-ism-form"), 
								ExceptionUtils.getExceptionStackTraceMessage(e)));
	        	return result;
			}
        }
        return result;
    }
    
    public BillGenerator getGenerator(ISMServiceContext serviceContext) {
    	 // The generator is built on the first call, and later calls reuse it and ignore their
    	 // serviceContext.
    	 if (generator == null) {
    		 generator = GeneratorFactory.build(serviceContext, this.getResultObject());
    	 }
    	 return generator;
    }
    
    public BillFieldResetRuleHandler getRstHandler(ISMServiceContext serviceContext) {
    	// When no reset rule is configured, the handler stays null, so this check repeats on each
    	// call and null is returned.
    	if (brhandler == null) {
    		initRstHandler(serviceContext);
    	}
    	return brhandler;
    }
    
    private void initRstHandler(ISMServiceContext serviceContext) {
    	DynamicObject resetRule = getResultObject().getDynamicObject("billfieldresetrule");
        if (resetRule != null) {
        	DynamicObjectCacheMapper doservice = serviceContext.getService(DynamicObjectCacheMapper.class);
        	long resetRuleId = resetRule.getLong("id");
        	// The full reset rule record is fetched by id from the context's cache mapper before
        	// the handler is built from it.
        	resetRule = doservice.get("ism_billfieldresetrule", resetRuleId);
            brhandler = BillFieldResetRuleHandler.build(resetRule);
        }
    }
    
    public void setFuncManager(ConditionFunctionManager funcManager) {
        this.funcManager = funcManager;
    }
    
    public String getSourceEntityType() {
        return this.sourceEntityType;
    }
    
    public DynamicObject getGenrule() {
        return getResultObject().getDynamicObject("settlegenrule");
    }
}
