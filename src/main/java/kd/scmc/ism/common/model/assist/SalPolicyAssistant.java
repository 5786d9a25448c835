package kd.scmc.ism.common.model.assist;

/**
 * 销售价格政策取价辅助，作为服务注册在服务上下文中
 */
public class SalPolicyAssistant {
}
