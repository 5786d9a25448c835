// Stand-in for the host platform: finds a class by its name.
package kd.bos.dataentity;

public final class TypesContainer {

	private TypesContainer() {
	}

	public static Class<?> getOrRegister(String className) {
		try {
			return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : TypesContainer.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("class not found: " + className, e);
		}
	}
}
