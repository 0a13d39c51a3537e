package software.pritanor.starter;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Locale;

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
        // The elapsed milliseconds are logged as seconds with three decimals. For example,
        // 64,250 ms elapsed logs "64.250".
        LOGGER.info(String.format(Locale.ROOT, "Application started in: %.3f seconds", (Instant.now().toEpochMilli() - APP_START_TIME) / 1000d));
    }

}
