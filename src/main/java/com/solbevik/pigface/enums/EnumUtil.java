package com.solbevik.pigface.enums;

import java.lang.reflect.Method;

/**
 * 枚举工具
 */
public class EnumUtil {

    /**
     * Returns the constant of enumClass whose getDesc() equals desc, or null when none matches.
     */
    public static <T extends Enum<T>> T descOf(String desc, Class<T> enumClass) {
        if (desc == null) {
            return null;
        }
        try {
            Method getDesc = enumClass.getMethod("getDesc");
            for (T constant : enumClass.getEnumConstants()) {
                if (desc.equals(getDesc.invoke(constant))) {
                    return constant;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(enumClass.getName() + " has no getDesc()", e);
        }
        return null;
    }
}
