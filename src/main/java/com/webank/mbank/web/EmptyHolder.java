/*
 * Public class declaring no fields, methods or constructors.
 */
package com.webank.mbank.web;

public class EmptyHolder {
}
