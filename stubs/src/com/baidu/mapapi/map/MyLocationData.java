/*
 * Stand-in for the closed Baidu map SDK (a map renderer): the user's location dot, which nothing
 * draws.
 */
package com.baidu.mapapi.map;

public class MyLocationData {
    MyLocationData() {
    }

    public static class Builder {
        public Builder accuracy(float accuracy) {
            return this;
        }

        public Builder direction(float direction) {
            return this;
        }

        public Builder latitude(double latitude) {
            return this;
        }

        public Builder longitude(double longitude) {
            return this;
        }

        /**
         * Every value set on the builder is dropped; build gives an empty object.
         */
        public MyLocationData build() {
            return new MyLocationData();
        }
    }
}
