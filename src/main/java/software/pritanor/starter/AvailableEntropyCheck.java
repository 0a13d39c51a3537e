/*
 * Warns during Spring Boot startup, once the application context is prepared, when the Linux
 * kernel reports low available entropy. The check reads the kernel's entropy count file. Any read,
 * format or parse problem is only logged, so startup always continues.
 */
package software.pritanor.starter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;

public class AvailableEntropyCheck implements ApplicationListener<ApplicationPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AvailableEntropyCheck.class);

    public AvailableEntropyCheck() {
        log.debug("Adding application entropy check listener into context.");
    }

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        // Both the "jar" and "unix" profiles must be accepted; with only one active, the file is
        // never read.
        if(event.getApplicationContext().getEnvironment().acceptsProfiles("jar") && event.getApplicationContext().getEnvironment().acceptsProfiles("unix")) check();
    }

    private void check() {
        // The check is on a Linux system, check for enough available entropy to generate key seeds.
        log.debug("Checking system entropy");
        List<String> strings;
        try {
            strings = Files.readAllLines(Paths.get("/proc/sys/kernel/random/entropy_avail"));
        } catch (IOException e) {
            log.warn("Failed to load entropy file, cause: {}", e.getMessage());
            return;
        }
        // The file must hold exactly one line, for example "256"; empty or multi-line content
        // counts as malformed.
        if(strings.size() != 1) {
            log.warn("Malformed entropy file format");
            return;
        }
        String entropyString = strings.get(0);
        int entropyValue;
        try {
            // parseInt rejects surrounding spaces, so " 256" falls into the warning below.
            entropyValue = Integer.parseInt(entropyString);
        } catch (NumberFormatException e) {
            log.warn("Failed to convert entropy string to integer, found: {}", entropyString);
            return;
        }
        // A value of 100 passes silently, while 99 logs both warnings; nothing here stops or
        // delays startup.
        if(entropyValue < 100) {
            log.warn("Not enough entropy in the system to generate security seeds");
            log.warn("Dravevan startup can take a long time due to low entropy");
        }
    }
}
