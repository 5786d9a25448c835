/*
 * Reports a feature-usage record carrying WTITEOFF_SERVICE_FEATURE_CODE and a description to a
 * collector that is reached only through reflection. Because of this, the code compiles without
 * that collector and still runs when it is absent from the classpath.
 */
package kd.scmc.ism.business.helper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FeatureOpDataHelper {
	
	private static final Log logger = LogFactory.getLog(FeatureOpDataHelper.class);
	
	public final static  String WTITEOFF_SERVICE_FEATURE_CODE = "FB-20250806-0010";
	
	/**
	 * 通过反射上报特性操作数据，失败时仅记录日志
	 * @param description 日志内容
	 */
	public static void addReserveServiceDataCollector(String description) {
        try {
			// A new collector instance is created on each call. Any failure, such as a missing
			// class or method, is logged and swallowed, so callers never see an exception.
			Class<?> kafkaCollectorClass = Class.forName("kd.bos.government.featureopration.KafkaCollectorImpl");
			// 获取 FeatureOperationData 类对象
			Class<?> featureOperationDataClass = Class.forName("kd.bos.government.featureopration.FeatureOperationData");
			// 获取 KafkaCollectorImpl 构造函数
			Constructor<?> kafkaCollectorConstructor = kafkaCollectorClass.getConstructor();
			// 创建 KafkaCollectorImpl 对象
			Object reporter = kafkaCollectorConstructor.newInstance();
			// 获取 FeatureOperationData 构造函数
			Constructor<?> featureOperationDataConstructor = featureOperationDataClass.getConstructor(String.class, String.class);
			// 创建 FeatureOperationData 对象
			Object data = featureOperationDataConstructor.newInstance(WTITEOFF_SERVICE_FEATURE_CODE, description);
			// 获取 record 方法
			Method recordMethod = kafkaCollectorClass.getMethod("record", featureOperationDataClass);
			// 调用 record 方法
			recordMethod.invoke(reporter, data);
		} catch (Exception e) {
			logger.error("FeatureOperationDataCollector error", e);
		}
	}
	
}
