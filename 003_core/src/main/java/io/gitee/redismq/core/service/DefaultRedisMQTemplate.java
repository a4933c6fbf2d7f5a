/*
 * Publishes a payload to a Redis Stream as one entry whose data field holds the payload, next to
 * any header fields.
 */
package io.gitee.redismq.core.service;

import io.gitee.redismq.api.StreamTemplate;
import io.gitee.redismq.comm.constant.Constant;
import io.gitee.redismq.comm.exception.RedisMQException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.core.RedisTemplate;

public class DefaultRedisMQTemplate implements StreamTemplate {
    protected final Executor pool;
    protected final RedisTemplate<String, Object> redisTemplate;

    protected DefaultRedisMQTemplate(Executor pool,
                                     RedisTemplate<String, Object> redisTemplate) {
        this.pool = pool;
        this.redisTemplate = redisTemplate;
    }

    @Override
    public <T> void sendMessage(String streamKey, T payload) {
        // Without headers, the entry holds only the data field.
        sendMessage(streamKey, payload, new HashMap<>());
    }

    @Override
    public <T> void sendMessage(String streamKey, T payload, Map<String, Object> headers) {
        // The headers are copied, so the caller's map is not changed; the data key is put after
        // them, so a header under that same key is overwritten by the payload.
        Map<String, Object> message = new HashMap<>(headers);
        message.put(Constant.DATA, payload);
        RecordId recordId = redisTemplate.opsForStream().add(streamKey, message);
        // A null record id is reported as a failure instead of returning silently.
        if(recordId == null) {
            throw new RedisMQException("Failed to send message to Redis Stream");
        }
    }


}
