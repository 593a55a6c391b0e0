/*
 * Starts the real application in a context of its own and checks its startup work. The TestAop
 * bean exists, the ImageIO disk cache is off and this is logged, a line naming ImageSynthesis is
 * printed, and MainService has loaded its watermark. The try-with-resources closes this second
 * context so it does not outlive the test.
 */
package com.garralin.screenshot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garralin.screenshot.aop.TestAop;
import com.garralin.screenshot.service.MainService;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The application boots its context with MainService initialised.
 */
@ExtendWith(OutputCaptureExtension.class)
class ScreenshotApplicationTest {

    @Test
    void contextBootsWithMainServiceInitialised(CapturedOutput output) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ScreenshotApplication.class)) {
            MainService mainService = context.getBean(MainService.class);
            assertNotNull(context.getBean(TestAop.class));
            // Turning the ImageIO cache off keeps image streams in memory instead of temporary
            // files.
            assertFalse(ImageIO.getUseCache());
            assertTrue(output.getOut().contains("ImageIO.useCache : false"));
            assertTrue(output.getOut().contains("ImageSynthesis"));
            assertNotNull(ReflectionTestUtils.getField(mainService, "waterMark"));
        }
    }
}
