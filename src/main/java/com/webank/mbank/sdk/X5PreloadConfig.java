/*
 * Starts the X5 web environment through reflection, so that library is needed only at run time.
 * apply looks up QbSdk and calls its two-argument initX5Environment, and falls back to the
 * three-argument form with the FIRSTUSE_AND_PRELOAD init type only when the two-argument method is
 * absent. Each failure met here is logged and swallowed instead of being thrown to the code that
 * registered the config.
 */
package com.webank.mbank.sdk;

import android.content.Context;

import java.lang.reflect.Method;

public class X5PreloadConfig extends BaseSdk.SdkConfig {

    @Override
    public void apply(BaseSdk sdk) {
        Class preInitCallbackClass = null;
        Logger.debug("BaseSdk", "start pre loading x5");
        Class qbSdkClass;
        try {
            qbSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk");
        } catch (ClassNotFoundException e) {
            // A missing library ends the preload with only a warning.
            Logger.warn("BaseSdk", "QbSdk is not exist,return;");
            return;
        }
        if (qbSdkClass == null) {
            Logger.warn("BaseSdk", "QbSdk is null,return;");
            return;
        }
        try {
            // Assigned before the method lookup so the fallback branch can reuse it; if this class
            // is missing, the catch-all below handles it and the fallback is not tried.
            preInitCallbackClass = Class.forName("com.tencent.smtt.sdk.QbSdk$PreInitCallback");
            Method initMethod = qbSdkClass.getMethod("initX5Environment", Context.class, preInitCallbackClass);
            if (initMethod != null) {
                // The receiver is null because initX5Environment is static; the init callback is
                // also passed as null.
                initMethod.invoke(null, sdk.getContext(), null);
                Logger.info("BaseSdk", "initX5Environment use two parameter method version.");
            }
        } catch (NoSuchMethodException e) {
            try {
                final Class webviewInitTypeClass = Class.forName("com.tencent.smtt.sdk.QbSdk$WebviewInitType");
                // Reached only when the two-argument method is missing, not for other lookup or
                // call errors.
                Method initMethod = qbSdkClass.getMethod("initX5Environment", Context.class, webviewInitTypeClass, preInitCallbackClass);
                if (initMethod != null) {
                    // If the constant is not found, findEnumConstant returns null and that null is
                    // passed as the init type.
                    initMethod.invoke(null, sdk.getContext(), findEnumConstant(webviewInitTypeClass, "FIRSTUSE_AND_PRELOAD"), null);
                    Logger.info("BaseSdk", "initX5Environment use three parameter method version.");
                }
            } catch (NoSuchMethodException e1) {
                Logger.error("BaseSdk", "There is no initX5Environment method:" + e1.getMessage());
                e1.printStackTrace();
            } catch (Exception e1) {
                Logger.error("BaseSdk", "There is no initX5Environment method:" + e1.getMessage());
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("BaseSdk", "There is no initX5Environment method:" + e.getMessage());
        }
    }

    /**
     * Loads the class by name and delegates to findEnumConstant; gives null if the class cannot be
     * loaded.
     */
    private static Enum loadEnumConstant(final String className, final String enumName) {
        Enum result = null;
        try {
            final Class targetClass = Class.forName(className);
            result = findEnumConstant(targetClass, enumName);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    private static Enum findEnumConstant(
            final Class targetClass, final String enumName) {
        Enum result = null;
        try {
            // For a class that is not an enum this is null, and the exception that follows is
            // caught, so the method returns null.
            final Object[] constants = targetClass.getEnumConstants();
            final int length = constants.length;
            // Linear scan by name(); the first match ends the loop, and no match leaves result
            // null.
            for (int index = 0; index < length; index++) {
                final Enum constant = (Enum) constants[index];
                if (constant.name().equals(enumName)) {
                    result = constant;
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }
}
