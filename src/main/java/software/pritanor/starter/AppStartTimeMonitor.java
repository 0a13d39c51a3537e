package software.pritanor.starter;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Implement startup time of Spring Application measurement. <br>
 * Logs the time at the completion of the start of application.
 */
public interface AppStartTimeMonitor {

    SimpleDateFormat FORMAT = new SimpleDateFormat("s.SSS");
    Logger LOGGER = LoggerFactory.getLogger(AppStartTimeMonitor.class);
    /**
     * This value is fixed when the interface is first initialized, and elapsed time is measured
     * from then.
     */
    Long APP_START_TIME = Instant.now().toEpochMilli();

    @EventListener(ApplicationReadyEvent.class)
    default void onReady() {
        AppStartTimeMonitor.logStartTime();
    }

    static void logStartTime() {
        // The elapsed milliseconds are formatted as a date using the "s.SSS" pattern. For example,
        // 4,250 ms elapsed logs "4.250".
        LOGGER.info(String.format("Application started in: %s seconds", FORMAT.format(Date.from(Instant.now().minusMillis(APP_START_TIME)))));
    }

}
