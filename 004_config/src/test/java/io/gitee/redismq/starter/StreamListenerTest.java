/*
 * Runs listeners declared with @StreamListener against a Redis server on localhost:6379 and checks
 * what they receive and what stays pending in each group. The Listeners bean adds every payload it
 * gets to one shared list. Tests write entries through StreamTemplate or straight through Lettuce,
 * then poll that list with Awaitility and read pending counts through RedisTemplate. The static
 * setup runs before Spring builds the context. TwoParameterApp is started by hand and only in one
 * test, so its broken listener never joins the shared context.
 */
package io.gitee.redismq.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import io.gitee.redismq.api.StreamTemplate;
import io.gitee.redismq.core.annotation.StreamListener;

import io.lettuce.core.RedisClient;
import io.lettuce.core.XGroupCreateArgs;
import io.lettuce.core.XReadArgs;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Listening through @StreamListener: payload types, acknowledgement and the listener's rules.
 */
@SpringBootTest(classes = StreamListenerTest.App.class)
class StreamListenerTest {

    /**
     * Records compare by their components, so an Order decoded from the stream equals a freshly
     * built one in received.contains.
     */
    record Order(String id, int quantity) {
    }

    public static class Listeners {
        /**
         * Listener callbacks add to this list while Awaitility polls it from another thread, hence
         * a thread-safe list.
         */
        final List<Object> received = new CopyOnWriteArrayList<>();

        @StreamListener(streamKey = "test-listen-string", groupName = "test-group")
        public void onString(String message) {
            received.add(message);
        }

        @StreamListener(streamKey = "test-listen-order", groupName = "test-group")
        public void onOrder(Order order) {
            received.add(order);
        }

        @StreamListener(streamKey = "test-listen-list", groupName = "test-group")
        public void onOrders(List<Order> orders) {
            received.add(orders);
        }

        /**
         * The test sends a String here as well as 42 and expects the String to be acknowledged
         * without ever reaching this method.
         */
        @StreamListener(streamKey = "test-rules-number", groupName = "test-group")
        public void onNumber(Integer number) {
            received.add(number);
        }

        /**
         * The test writes a raw entry with no "data" field to this stream and expects it to stay
         * pending.
         */
        @StreamListener(streamKey = "test-rules-nodata", groupName = "test-group")
        public void onNoData(String message) {
            received.add(message);
        }

        /**
         * test-existing-group is created in prepareStreams before the context starts, so this
         * listener meets a group that already exists.
         */
        @StreamListener(streamKey = "test-rules-existing", groupName = "test-existing-group")
        public void onExisting(String message) {
            received.add(message);
        }

        @StreamListener(streamKey = "test-rules-throws", groupName = "test-group")
        public void onThrowing(String message) {
            // A thrown exception leaves the "fail" entry unacknowledged, which
            // throwingListenerLeavesItsEntryPendingAndTheRestOfTheReadGoesOn counts on.
            if (message.equals("fail")) {
                throw new IllegalStateException(message);
            }
            received.add(message);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Listeners listeners() {
            return new Listeners();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class TwoParameterApp {
        @Bean
        Object twoParameterListener() {
            return new Object() {
                @StreamListener(streamKey = "test-rules-two", groupName = "test-group")
                public void on(String first, String second) {
                }
            };
        }
    }

    @Autowired
    private StreamTemplate streamTemplate;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private Listeners listeners;

    /**
     * Runs before this class starts its listeners: clears the streams of an earlier run and creates
     * the group that must exist before the start.
     */
    @BeforeAll
    static void prepareStreams() {
        // Lettuce is used directly because this static method runs before any Spring bean exists.
        RedisClient client = RedisClient.create("redis://localhost:6379");
        RedisCommands<String, String> commands = client.connect().sync();
        // Deleting the streams also drops their groups and pending lists from earlier runs, so
        // pending counts start at zero.
        commands.del("test-listen-string", "test-listen-order", "test-listen-list", "test-rules-number",
                "test-rules-nodata", "test-rules-existing", "test-rules-throws");
        // mkstream creates the stream that was just deleted; the latest offset means the group
        // sees only entries added after this point.
        commands.xgroupCreate(XReadArgs.StreamOffset.latest("test-rules-existing"), "test-existing-group",
                XGroupCreateArgs.Builder.mkstream());
        client.shutdown();
    }

    private void awaitReceived(Object payload) {
        // Uses Awaitility's default timeout, and matches by equals, not identity.
        await().until(() -> listeners.received.contains(payload));
    }

    private long pendingCount(String stream) {
        // Counts only for "test-group"; zero means every delivered entry was acknowledged.
        return redisTemplate.opsForStream().pending(stream, "test-group").getTotalPendingMessages();
    }

    @Test
    void listenersReceiveDecodedPayloadsAndAcknowledge() {
        List<Order> orders = new ArrayList<>(List.of(new Order("a", 1), new Order("b", 2)));
        streamTemplate.sendMessage("test-listen-string", "hello");
        streamTemplate.sendMessage("test-listen-order", new Order("c", 3));
        streamTemplate.sendMessage("test-listen-list", orders);

        awaitReceived("hello");
        awaitReceived(new Order("c", 3));
        awaitReceived(orders);
        // The sum is zero only when all three streams have acknowledged their entries.
        await().until(() -> pendingCount("test-listen-string") + pendingCount("test-listen-order")
                + pendingCount("test-listen-list") == 0);
    }

    @Test
    void payloadOfAnotherTypeIsAcknowledgedAndDropped() {
        // The mismatched String goes first; once 42 arrives and nothing is pending, the String
        // must have been acknowledged rather than left behind.
        streamTemplate.sendMessage("test-rules-number", "not a number");
        streamTemplate.sendMessage("test-rules-number", 42);

        awaitReceived(42);
        await().until(() -> pendingCount("test-rules-number") == 0);
        assertThat(listeners.received).doesNotContain("not a number");
    }

    @Test
    void entryWithoutDataStaysPending() {
        // The entry holds only an "other" field. The later "after" entry shows the listener moved
        // past it.
        RecordId id = redisTemplate.opsForStream().add("test-rules-nodata", Map.of("other", "value"));
        streamTemplate.sendMessage("test-rules-nodata", "after");

        awaitReceived("after");
        // Reads up to 1000 pending entries and expects the data-less entry's id among them.
        assertThat(redisTemplate.opsForStream().pending("test-rules-nodata", "test-group", Range.unbounded(), 1000))
                .anyMatch(message -> message.getId().equals(id));
    }

    @Test
    void existingGroupStartsAndReceives() {
        streamTemplate.sendMessage("test-rules-existing", "existing");

        awaitReceived("existing");
    }

    @Test
    void throwingListenerLeavesItsEntryPendingAndTheRestOfTheReadGoesOn() {
        RedisClient client = RedisClient.create("redis://localhost:6379");
        RedisCommands<String, String> commands = client.connect().sync();
        // Both entries are added in one transaction, so the listener reads them together.
        commands.multi();
        // The quotes make each value JSON string text, the form that decodes to a String. The
        // data-less and the failing entries are the only raw writes.
        commands.xadd("test-rules-throws", Map.of("data", "\"fail\""));
        commands.xadd("test-rules-throws", Map.of("data", "\"after failure\""));
        commands.exec();
        client.shutdown();

        awaitReceived("after failure");
        // Exactly one pending entry, the "fail" one; "after failure" was handled and acknowledged
        // in the same read.
        await().until(() -> pendingCount("test-rules-throws") == 1);
    }

    @Test
    void listenerWithTwoParametersStopsTheStart() {
        // Builds a separate application outside the test context. Its startup is expected to fail
        // with an IllegalArgumentException at the root of the cause chain.
        assertThatThrownBy(() -> new SpringApplicationBuilder(TwoParameterApp.class).web(WebApplicationType.NONE).run())
                .hasRootCauseInstanceOf(IllegalArgumentException.class);
    }
}
