/*
 * Empty package-private class declaring no fields, methods or constructors.
 */
package com.webank.mbank.web;

class BrowserStub {

}
