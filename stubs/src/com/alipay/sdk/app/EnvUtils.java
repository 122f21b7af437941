/*
 * Stand-in for the Alipay SDK's environment switch (closed SDK): keeps the chosen environment;
 * the stand-in PayTask pays in neither.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE, SANDBOX
    }

    private static EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum e) {
        env = e;
    }
}
