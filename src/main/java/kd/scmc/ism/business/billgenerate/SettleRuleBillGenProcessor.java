/*
 * Runs a fixed, ordered chain of IGenProcess steps over one shared SettleGenContext built from a
 * list of SettleBillConvertArgs, then logs the total time and each step's elapsed milliseconds.
 * getInstance is the way to get a working processor, since only it calls init to fill the step
 * list; one made with new directly runs no steps. process calls doExecute on every step in
 * insertion order with the same context, so each step sees whatever earlier steps left there.
 */
package kd.scmc.ism.business.billgenerate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.ism.business.billgenerate.args.SettleBillConvertArgs;
import kd.scmc.ism.business.billgenerate.oper.IGenProcess;
import kd.scmc.ism.business.billgenerate.oper.SettleGenContext;
import kd.scmc.ism.business.billgenerate.oper.impl.CustomPluginProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.FieldMappingProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.InitGenRuleProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.LinkInfoFillProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.LoadSourceBillInfoProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.LoadTargetBaseDataProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.MainOrgHandleProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.MarkSuccessProcess;
import kd.scmc.ism.business.billgenerate.oper.impl.ValueConvertRuleProcess;

public class SettleRuleBillGenProcessor {
	/**
	 * Filled once per instance by init; the same step objects are reused on every call to process.
	 */
	private List<IGenProcess> processes = new ArrayList<>();
	public static final Log log = LogFactory.getLog(SettleRuleBillGenProcessor.class);

	/**
	 * 获取一个生成器
	 */
	public static SettleRuleBillGenProcessor getInstance() {
		SettleRuleBillGenProcessor genProcessor = new SettleRuleBillGenProcessor();
		genProcessor.init();
		return genProcessor;
	}

	/**
	 * 初始化生成流程
	 * 根据生成流程逐个加入
	 */
	private void init() {
		// Steps run in exactly the order added here, so MarkSuccessProcess, added last, runs after
		// all others; reordering changes what the context holds when each step starts.
		processes.add(new InitGenRuleProcess());
		processes.add(new LoadSourceBillInfoProcess());
		processes.add(new ValueConvertRuleProcess());
		processes.add(new FieldMappingProcess());
		processes.add(new LinkInfoFillProcess());
		processes.add(new MainOrgHandleProcess());
		processes.add(new LoadTargetBaseDataProcess());
		processes.add(new CustomPluginProcess());
		processes.add(new MarkSuccessProcess());
	}

	public void process(List<SettleBillConvertArgs> args) {
		// A fresh context per call, so nothing from one process call carries into the next.
		SettleGenContext context = new SettleGenContext();
		context.addArgs(args);
		long startTime = System.currentTimeMillis();
		// Insertion order keeps log lines in step order; keys are simple class names, so two steps
		// of the same class would leave one entry holding the later duration.
		Map<String, Long> processDurations = new LinkedHashMap<>(processes.size());
		for (IGenProcess process : processes) {
			long processStart = System.currentTimeMillis();
			// No exception handling: if a step throws, later steps are skipped and nothing is
			// logged.
			process.doExecute(context);
			processDurations.put(process.getClass().getSimpleName(), (System.currentTimeMillis() - processStart));
		}
		long duration = (System.currentTimeMillis() - startTime);
		// Only for the log; a null list counts as 0.
		int count = args == null ? 0 : args.size();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Long> entry : processDurations.entrySet()) {
			// Each step gives one line such as " InitGenRuleProcess【12】ms。" followed by a newline.
			sb.append(String.format(" %s【%s】ms。\n", entry.getKey(), entry.getValue()));
		}
		// 打印下时间
		log.info(String.format("结算单生成完成，处理【%s】条数据，总耗时【%s】ms。明细内容：%s", count, duration, sb.toString()));
	}
}
