/*
 * Marks a method as a Redis Stream listener, naming the stream key, the consumer group and the
 * consumer that reads it.
 */
package io.gitee.redismq.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface StreamListener {
    String streamKey();

    String groupName();

    String consumerName() default "default-consumer";
}
