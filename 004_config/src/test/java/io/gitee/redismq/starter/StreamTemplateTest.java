/*
 * Exercises the auto-configured StreamTemplate against a Redis server and reads the result back
 * through RedisTemplate. The first two tests share the context built from the empty App. The last
 * builds DefaultRedisMQTemplate by hand around Mockito mocks, so it reaches no Redis server.
 */
package io.gitee.redismq.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.gitee.redismq.api.StreamTemplate;
import io.gitee.redismq.comm.exception.RedisMQException;
import io.gitee.redismq.core.service.DefaultRedisMQTemplate;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StreamOperations;

/**
 * Sending through the starter's StreamTemplate, and the banner printed by default.
 */
@SpringBootTest(classes = StreamTemplateTest.App.class)
@ExtendWith(OutputCaptureExtension.class)
class StreamTemplateTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    private StreamTemplate streamTemplate;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Test
    void sendAddsOneEntryWithHeadersAndData() {
        // Clears earlier runs so the range below holds only this call's entry.
        redisTemplate.delete("test-send");
        streamTemplate.sendMessage("test-send", "hello", Map.of("origin", "test"));

        List<MapRecord<String, Object, Object>> records = redisTemplate.opsForStream().range("test-send", Range.unbounded());
        assertThat(records).hasSize(1);
        // Header entries and the payload under "data" share one flat field map, so exactly these
        // two fields are expected.
        assertThat(records.get(0).getValue()).containsOnly(Map.entry("origin", "test"), Map.entry("data", "hello"));
    }

    @Test
    void bannerIsPrintedByDefault(CapturedOutput output) {
        // App sets no properties, so is-print keeps its default of true.
        assertThat(output).contains("V 1.0.0");
    }

    @Test
    @SuppressWarnings("unchecked")
    void addWithoutRecordIdThrows() {
        RedisTemplate<String, Object> template = mock(RedisTemplate.class);
        // The mocked StreamOperations returns null from add by Mockito's default, so sending gets
        // no RecordId back.
        when(template.opsForStream()).thenReturn(mock(StreamOperations.class));
        StreamTemplate failing = new DefaultRedisMQTemplate(Runnable::run, template) {
        };

        // A send whose add yields no RecordId is expected to raise RedisMQException.
        assertThatThrownBy(() -> failing.sendMessage("test-send", "hello")).isInstanceOf(RedisMQException.class);
    }
}
