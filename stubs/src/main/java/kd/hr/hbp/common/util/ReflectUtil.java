/* Stand-in for the HR base layer: creates an object from its class name. */
package kd.hr.hbp.common.util;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /** A new instance made with the public no-argument constructor of the named class. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className, true, contextLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot create an instance of " + className, e);
        }
    }

    private static ClassLoader contextLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ReflectUtil.class.getClassLoader();
    }
}
