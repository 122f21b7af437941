/*
 * Stand-in for the closed AR SDK's data class ISARAppInitInfo (its fields are the SDK's; nothing here reads them).
 */
package com.albeno.sdk.model;

public class ISARAppInitInfo {
}
