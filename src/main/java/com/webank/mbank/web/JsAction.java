/*
 * Pairs an action name with a JSON parameter object and serializes both in toString as an object
 * with "action" and "param" keys, the form BridgeActionHandler passes to the page. The nested
 * Builder gathers typed key/value pairs into one JSONObject, rejects an empty action name, and
 * hands that same object to each JsAction it builds.
 */
package com.webank.mbank.web;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsAction {
    private String action;

    private JSONObject param;

    public JsAction(String action, JSONObject param) {
        this.action = action;
        this.param = param;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("param", param);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static class Builder {
        private String action;

        /**
         * build() passes this object itself, so puts made after build() also change the param of
         * actions already built.
         */
        private JSONObject param = new JSONObject();

        public Builder setAction(String action) {
            // Null and "" both throw; never calling setAction instead leaves the action null.
            if (TextUtils.isEmpty(action)) {
                throw new IllegalArgumentException("action cannot be empty.");
            }
            this.action = action;
            return this;
        }

        public Builder put(String key, double value) {
            try {
                // A repeated key replaces its earlier value; JSONObject rejects NaN and infinite
                // doubles, which is printed and the entry skipped so the chain continues.
                param.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder put(String key, int value) {
            try {
                param.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder put(String key, long value) {
            try {
                param.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder put(String key, String value) {
            try {
                param.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder put(String key, boolean value) {
            try {
                param.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public JsAction build() {
            return new JsAction(this.action, this.param);
        }
    }
}
