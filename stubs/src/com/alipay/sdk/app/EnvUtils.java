/*
 * Stand-in for the Alipay SDK's environment switch (closed SDK): the stand-in PayTask pays in no
 * environment, so the choice is not kept.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        SANDBOX
    }

    /**
     * Ignored here; Alipay's setEnv switches the SDK to its sandbox servers.
     */
    public static void setEnv(EnvEnum e) {
    }
}
