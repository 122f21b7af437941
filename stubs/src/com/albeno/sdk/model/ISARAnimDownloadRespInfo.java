/*
 * Stand-in for the closed AR SDK's data class ISARAnimDownloadRespInfo (its fields are the SDK's; nothing here reads them).
 */
package com.albeno.sdk.model;

public class ISARAnimDownloadRespInfo {
}
