/*
 * Stand-in for outside code: the real net.dravevan.logging listener is served by no registry.
 * It only logs, at DEBUG, each Spring Boot application event that it receives.
 */
package net.dravevan.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.SpringApplicationEvent;
import org.springframework.context.ApplicationListener;

public class CommonLoggingApplicationListener implements ApplicationListener<SpringApplicationEvent> {

    private static final Logger log = LoggerFactory.getLogger(CommonLoggingApplicationListener.class);

    @Override
    public void onApplicationEvent(SpringApplicationEvent event) {
        log.debug("CommonLoggingApplicationListener - received {}", event.getClass().getSimpleName());
    }
}
