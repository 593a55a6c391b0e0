/*
 * Starts the Spring Boot application and scans every component under com.garralin, not only this
 * class's own package.
 */
package com.garralin.screenshot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.garralin")
public class ScreenshotApplication {

    public static void main(String[] args) {
        SpringApplication.run(ScreenshotApplication.class, args);
    }
}
