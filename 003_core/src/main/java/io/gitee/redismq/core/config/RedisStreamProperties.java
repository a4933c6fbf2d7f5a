package io.gitee.redismq.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties under "redis.stream"; redis.stream.is-print turns the banner on or off.
 */
@ConfigurationProperties(prefix = "redis.stream")
public class RedisStreamProperties {

    /**
     * Boxed and defaulting to true, so the banner prints unless redis.stream.is-print=false is
     * set.
     */
    private Boolean isPrint = true;

    public Boolean getIsPrint() {
        return this.isPrint;
    }

    public void setIsPrint(Boolean isPrint) {
        this.isPrint = isPrint;
    }
}
