/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.zalreria.ksrcb.lbs;

class PlaceholderHolder {}
