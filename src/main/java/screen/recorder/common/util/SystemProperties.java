package screen.recorder.common.util;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties.get.
 */
public final class SystemProperties {

    private static final SystemProperties INSTANCE = new SystemProperties();

    private SystemProperties() {
    }

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    /** The property's value, or def when it is empty or cannot be read. */
    public String getString(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, def);
            return value == null || value.isEmpty() ? def : value;
        } catch (Throwable t) {
            return def;
        }
    }
}
