/*
 * Turns each public method that carries the stream listener annotation, on every bean Spring
 * initializes, into a Redis Stream consumer-group reader. For each such method it first makes sure
 * the group exists, then derives the class the single parameter must match, then starts a
 * dedicated thread. That thread blocks on group reads, takes each entry's data field, calls the
 * method and acknowledges the entry. The executors it starts go into a shared list, which
 * destroy() shuts down when the context closes.
 */
package io.gitee.redismq.core.config;

import io.gitee.redismq.comm.constant.Constant;
import io.gitee.redismq.core.annotation.StreamListener;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.data.redis.RedisSystemException;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.lang.Nullable;

public class RedisMqInitializer implements BeanPostProcessor, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(RedisMqInitializer.class);

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Filled during post-processing with one executor per annotated method; only destroy() reads
     * it.
     */
    private final List<ExecutorService> executors = new ArrayList<>();

    @Override
    public Object postProcessAfterInitialization(Object bean, @Nullable String beanName) {
        // getMethods() returns public methods only, inherited ones included, so an annotated
        // non-public method is never registered.
        for (Method method : bean.getClass().getMethods()) {
            StreamListener annotation = method.getAnnotation(StreamListener.class);
            if (annotation != null) {
                String streamKey = annotation.streamKey();
                String groupName = annotation.groupName();
                String consumerName = annotation.consumerName();

                // The group is created before the parameter check, so a method with the wrong
                // parameter count still leaves the group in Redis when the exception below is
                // thrown.
                createConsumerGroupIfAbsent(streamKey, groupName);

                // 解析参数类型
                Class<?> payloadType = resolvePayloadType(method);
                startListener(streamKey, groupName, consumerName, bean, method, payloadType);
            }
        }
        return bean;
    }

    private Class<?> resolvePayloadType(Method method) {
        Class<?>[] paramTypes = method.getParameterTypes();
        // Exactly one parameter is required; the exception propagates out of post-processing for
        // this bean.
        if (paramTypes.length != 1) {
            throw new IllegalArgumentException("The listening method must have one and only one parameter");
        }
        Type genericType = method.getGenericParameterTypes()[0];
        return resolveGenericType(genericType);
    }

    /**
     * Resolves a parameterized type to its raw type, so List<Foo> resolves to List; type variables
     * and wildcards fall back to Object.
     */
    private Class<?> resolveGenericType(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            return resolveGenericType(parameterizedType.getRawType());
        } else if (type instanceof Class) {
            return (Class<?>) type;
        }
        return Object.class; // 默认返回Object
    }

    private void createConsumerGroupIfAbsent(String streamKey, String groupName) {
        try {
            redisTemplate.opsForStream().createGroup(streamKey, groupName);
        } catch (RedisSystemException e) {
            // BUSYGROUP is the Redis error for a group that already exists, so a second listener
            // on the same stream and group, or a restart, goes through; other failures propagate.
            if (!e.getCause().getMessage().contains("BUSYGROUP")) {
                throw e;
            }
        }
    }

    private void startListener(String streamKey, String groupName, String consumerName,
                               Object bean, Method method, Class<?> payloadType) {
        // One new single-thread executor per listener method; its thread loops until interrupted,
        // and the executor is kept so that destroy() shuts it down.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executors.add(executor);
        executor.submit(() -> {
            // The 5-second block limits how long the thread waits before it checks again for the
            // interrupt that shutdownNow() sets.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // ReadOffset.lastConsumed() with a consumer reads with '>', which returns only
                    // entries never delivered to this group, so entries already pending are not
                    // read again by this loop.
                    List<MapRecord<String, Object, Object>> records = redisTemplate.opsForStream()
                            .read(Consumer.from(groupName, consumerName),
                                    StreamReadOptions.empty().block(Duration.ofSeconds(5)),
                                    StreamOffset.create(streamKey, ReadOffset.lastConsumed()));

                    if (records != null && !records.isEmpty()) {
                        for (MapRecord<String, Object, Object> record : records) {
                            Object data = record.getValue().get(Constant.DATA);
                            // An entry without the data field is skipped and not acknowledged, so
                            // it stays pending.
                            if (data == null) continue;

                            // 手动反序列化数据
                            Object payload;
                            // A String value goes through the string serializer; anything else was
                            // already decoded by the hash value serializer and is the payload.
                            if (data instanceof String) {
                                payload = redisTemplate.getStringSerializer()
                                        .deserialize(data.toString().getBytes(StandardCharsets.UTF_8));
                            } else {
                                payload = data;
                            }

                            // 类型校验
                            if (payloadType.isInstance(payload)) {
                                try {
                                    method.invoke(bean, payload);
                                } catch (Exception e) {
                                    // The entry the listener failed on stays pending; the rest of
                                    // the read goes on.
                                    log.error("Error processing stream message", e);
                                    continue;
                                }
                                // Acknowledgement follows only a normal return from the listener.
                                redisTemplate.opsForStream().acknowledge(streamKey, groupName, record.getId());
                            } else {
                                handleTypeMismatch(streamKey, groupName, record);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Read or acknowledge failures are logged, and the loop goes on to the next
                    // read.
                    log.error("Error processing stream message", e);
                }
            }
        });
    }

    @Override
    public void destroy() {
        // shutdownNow() interrupts each listener thread but does not wait for it to finish.
        executors.forEach(ExecutorService::shutdownNow);
    }

    /**
     * The entry is acknowledged, so it leaves the pending list without reaching the listener; it
     * is dropped without being logged.
     */
    private void handleTypeMismatch(String streamKey, String groupName, MapRecord<String, Object, Object> record) {
        redisTemplate.opsForStream().acknowledge(streamKey, groupName, record.getId());
    }
}
