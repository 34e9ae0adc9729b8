/*
 * Gson fills the private fields by reflection after the implicit no-argument constructor runs.
 * Keys absent from the answer keep their starting values: 0, false, null, and an empty data list.
 */
package com.vallelia.news.splashlibrary.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The splash server's answer, read by Gson. */
public class BeanResponse {
    private int statusCode;
    private String errorMsg;
    private List<DataBean> data = new ArrayList<>();

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<DataBean> getData() {
        return data;
    }

    /** One splash entry: a self ad (oldSelfDataMap) or an SDK type with its extras. */
    public static class DataBean {
        /**
         * DataBean is static, so Gson can build it without an outer BeanResponse.
         */
        private boolean adIsOpen;
        private String adSupportType;
        private String adVid;
        /**
         * null when the answer has no such key.
         */
        private Map<String, String> oldSelfDataMap;
        /**
         * Gson's default reading turns JSON numbers here into Double, so 5 comes back as 5.0.
         */
        private Map<String, Object> extendDataMap;

        public boolean isAdIsOpen() {
            return adIsOpen;
        }

        public String getAdSupportType() {
            return adSupportType;
        }

        public String getAdVid() {
            return adVid;
        }

        public Map<String, String> getOldSelfDataMap() {
            return oldSelfDataMap;
        }

        public Map<String, Object> getExtendDataMap() {
            return extendDataMap;
        }
    }
}
