/*
 * Prints the RedisMQ banner with the library version whenever the Spring context refreshes and the
 * stream properties enable printing. The rest is accessors, plus equality and hashing based only
 * on the injected properties.
 */
package io.gitee.redismq.starter.config;

import io.gitee.redismq.comm.constant.Constant;
import io.gitee.redismq.core.config.RedisMQBanner;
import io.gitee.redismq.core.config.RedisStreamProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;

public class RedisMQMainConfig {

    @Autowired
    private RedisStreamProperties redisStreamProperties;

    /**
     * Runs on every ContextRefreshedEvent, so a context refreshed more than once prints the banner
     * again. It relies on field injection having finished before the event arrives.
     */
    @EventListener
    void init(ContextRefreshedEvent event) {
        if (redisStreamProperties.getIsPrint()) {
            RedisMQBanner.PrintBanner(Constant.VERSION);
        }
    }

    public RedisStreamProperties getRedisStreamProperties() {
        return this.redisStreamProperties;
    }

    public void setRedisStreamProperties(final RedisStreamProperties redisStreamProperties) {
        this.redisStreamProperties = redisStreamProperties;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RedisMQMainConfig)) return false;
        final RedisMQMainConfig other = (RedisMQMainConfig) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain instance, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object thisProperties = this.getRedisStreamProperties();
        final Object otherProperties = other.getRedisStreamProperties();
        if (thisProperties == null ? otherProperties != null : !thisProperties.equals(otherProperties))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof RedisMQMainConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object properties = this.getRedisStreamProperties();
        // A null properties field contributes 43, so such an instance hashes to 1*59+43 = 102.
        result = result * PRIME + (properties == null ? 43 : properties.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "RedisMQMainConfig(redisStreamProperties=" + this.getRedisStreamProperties() + ")";
    }
}
