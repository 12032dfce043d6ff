package com.linecorp.pion.promotion.network.model;

import lombok.Builder;
import lombok.Data;

/**
 * Who an error report comes from; each report sent to the log server carries it.
 */
@Data
@Builder
public class NeloLog {
    private String appId;
    private String appVersion;
    private String projectName;
    private String projectVersion;
    private String logType;
    private String platformVersion;
    private String model;
    private String userKey;

    public enum Level {
        ERROR, INFO
    }
}
