// Stand-in for the host platform: calls a micro-service by cloud, app, service and method name.
// This project's services ("scmc"/"ism") come from its own kd.scmc.ism.mservice.ServiceFactory; other apps'
// services are the replacements in stubs/ named kd.<cloud>.<app>.mservice.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

	private static final String ISM_SERVICE_FACTORY = "kd.scmc.ism.mservice.ServiceFactory";

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
			Object... paras) {
		Object service = findService(cloudId, appId, serviceName);
		if (service == null) {
			throw new KDBizException(String.format("service %s/%s/%s not found", cloudId, appId, serviceName));
		}
		Object[] args = paras == null ? new Object[0] : paras;
		Method method = findMethod(service.getClass(), methodName, args);
		if (method == null) {
			throw new KDBizException(String.format("method %s of service %s not found for %d arguments", methodName,
					serviceName, args.length));
		}
		try {
			method.setAccessible(true);
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new KDBizException(String.valueOf(cause));
		} catch (IllegalAccessException e) {
			throw new KDBizException(e.getMessage());
		}
	}

	private static Object findService(String cloudId, String appId, String serviceName) {
		try {
			if ("scmc".equals(cloudId) && "ism".equals(appId)) {
				Method getService = Class.forName(ISM_SERVICE_FACTORY).getMethod("getService", String.class);
				return getService.invoke(null, serviceName);
			}
			Class<?> cls = Class.forName("kd." + cloudId + "." + appId + ".mservice." + serviceName);
			return cls.getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			return null;
		} catch (ReflectiveOperationException e) {
			throw new KDBizException(String.valueOf(e.getCause() != null ? e.getCause() : e));
		}
	}

	private static Method findMethod(Class<?> cls, String name, Object[] args) {
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
				continue;
			}
			Class<?>[] types = m.getParameterTypes();
			boolean fits = true;
			for (int i = 0; i < types.length && fits; i++) {
				fits = accepts(types[i], args[i]);
			}
			if (fits) {
				return m;
			}
		}
		return null;
	}

	private static boolean accepts(Class<?> type, Object arg) {
		if (arg == null) {
			return !type.isPrimitive();
		}
		if (!type.isPrimitive()) {
			return type.isInstance(arg);
		}
		// the wrapper class of the primitive type, read from the default value of a one-element array
		return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0).getClass()
				.isInstance(arg);
	}
}
