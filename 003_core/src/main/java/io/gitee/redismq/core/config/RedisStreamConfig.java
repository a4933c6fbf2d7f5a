package io.gitee.redismq.core.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Gives the RedisTemplate that the listener post-processor and the sending template use: string
 * keys and hash keys, JSON values and hash values.
 */
@Configuration
public class RedisStreamConfig {

    @Bean
    public RedisTemplate<String, Object> redisStreamTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        // Stream names and field names are stored as the plain text that callers pass in.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        // Values go through JSON, so a String payload is stored quoted; raw entries in the tests
        // are written as "\"fail\"" to match.
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        return template;
    }
}
