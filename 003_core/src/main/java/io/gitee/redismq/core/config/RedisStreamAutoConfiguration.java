/*
 * Imports the stream configuration, the listener registrar and the default template, and binds the
 * stream properties, so one import brings in the whole setup.
 */
package io.gitee.redismq.core.config;

import io.gitee.redismq.core.service.DefaultRedisMQTemplate;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties({RedisStreamProperties.class})
@Import({RedisStreamConfig.class, RedisMqInitializer.class, DefaultRedisMQTemplate.class})
public class RedisStreamAutoConfiguration {


}
