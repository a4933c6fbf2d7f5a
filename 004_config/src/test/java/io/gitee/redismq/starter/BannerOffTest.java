/*
 * Starts the same empty App as StreamTemplateTest, but with redis.stream.is-print set to false,
 * and checks that the captured console output lacks the banner text that StreamTemplateTest
 * expects by default.
 */
package io.gitee.redismq.starter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest(classes = StreamTemplateTest.App.class, properties = "redis.stream.is-print=false")
@ExtendWith(OutputCaptureExtension.class)
class BannerOffTest {

    @Test
    void bannerIsNotPrintedWhenTurnedOff(CapturedOutput output) {
        assertThat(output).doesNotContain("V 1.0.0");
    }
}
