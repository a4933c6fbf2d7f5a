package io.gitee.redismq.example;

import io.gitee.redismq.api.StreamTemplate;
import io.gitee.redismq.core.annotation.StreamListener;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The short application that starts the starter: sends each non-option argument to
 * "example-stream" and prints what its listener receives, until it is stopped.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The listener sits on the application class, which is itself a bean.
     */
    @StreamListener(streamKey = "example-stream", groupName = "example-group")
    public void onMessage(String message) {
        System.out.println("received: " + message);
    }

    @Bean
    ApplicationRunner sender(StreamTemplate streamTemplate) {
        // Each non-option argument becomes its own entry. Arguments such as "--name=value" are not
        // sent.
        return args -> args.getNonOptionArgs().forEach(arg -> streamTemplate.sendMessage("example-stream", arg));
    }
}
