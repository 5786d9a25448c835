// Stand-in for the host platform: starts a business flow for a bill. The flow engine is not rebuilt: a started
// flow is recorded as a running execution (wf_execution) keyed by the bill id, which is where the project reads it.
// A bill that is not stored cannot start a flow.
package kd.bos.servicehelper.workflow;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Schema;
import kd.bos.stub.Store;

public class WorkflowServiceHelper {

	public static void triggerBizFlow(String entityNumber, String businessKey, String bizFlowKey,
			Map<String, Object> params) {
		if (Store.load(entityNumber, businessKey) == null) {
			throw new KDBizException("单据不存在：" + entityNumber + " " + businessKey);
		}
		DynamicObject execution = new DynamicObject(Schema.type("wf_execution"));
		execution.set("businesskey", businessKey);
		execution.set("entitynumber", entityNumber);
		execution.set("bizflowkey", bizFlowKey);
		execution.set("biztraceno", String.valueOf(Store.newId()));
		Store.save(execution);
	}
}
