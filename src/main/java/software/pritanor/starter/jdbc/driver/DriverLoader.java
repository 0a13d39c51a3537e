/*
 * Loads a fixed list of JDBC driver classes once the Spring context is prepared, but only when the
 * enabling property is "true". Each driver is loaded through the context's class loader; under the
 * "war" profile it is also loaded and initialized through the default class loader. The first
 * driver that cannot be found stops startup with an exception.
 */
package software.pritanor.starter.jdbc.driver;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Profiles;
import org.springframework.util.ClassUtils;

/**
 * Load driver classes, so they are available to Spring
 */
public class DriverLoader implements ApplicationListener<ApplicationPreparedEvent> {

    private static final Logger log = LoggerFactory.getLogger(DriverLoader.class);

    private static final String DRIVER_LOADER_ENABLED_PROPERTY = "software.pritanor.driver.loader.enabled";

    /**
     * Drivers are tried in this order, and when the loader is enabled every one of them must be on
     * the classpath.
     */
    private static final List<String> driverClasses = Lists.newArrayList(
            "com.mysql.cj.jdbc.Driver",
            "org.postgresql.Driver",
            "org.hsqldb.jdbcDriver"
    );

    @Override
    public void onApplicationEvent(ApplicationPreparedEvent event) {
        ConfigurableEnvironment environment = event.getApplicationContext().getEnvironment();

        String isEnabled = environment.getProperty(DRIVER_LOADER_ENABLED_PROPERTY);
        // A missing or blank property disables loading, and so does any value other than "true" in
        // any letter case, such as "yes" or "1".
        if (StringUtils.isBlank(isEnabled) || !Boolean.parseBoolean(isEnabled)) {
            log.debug("DriverLoader - Disabled");
            return;
        } else {
            log.debug("DriverLoader - Initializing...");
        }

        ClassLoader classLoader = event.getApplicationContext().getClassLoader();

        if (classLoader == null) {
            throw new DriverLoaderClassLoaderMissingException();
        }

        boolean isWARDeployment = environment.acceptsProfiles(Profiles.of("war"));

        // Holds the driver currently being tried so the catch block can name it in the log and the
        // exception.
        String loadingClass = "";
        try {
            for (String driverClass : driverClasses) {
                loadingClass = driverClass;
                log.debug("DriverLoader - loading class '{}'", loadingClass);

                // ClassLoader.loadClass does not run the class's static initializer.
                classLoader.loadClass(driverClass);

                if (isWARDeployment) {
                    //Servlet container deployment WAR - also load and initialize with default ClassLoader
                    log.debug("DriverLoader (WAR deployment) - loading class '{}'", loadingClass);
                    // Passing true makes Class.forName run the driver's static initializer in the
                    // default class loader as well.
                    Class.forName(driverClass, true, ClassUtils.getDefaultClassLoader());
                }
            }
        } catch (ClassNotFoundException e) {
            log.error(String.format("DriverLoader - missing driver class '%s'", loadingClass), e);
            // Because the catch is outside the loop, drivers after the missing one are never
            // tried.
            throw new DriverLoaderMissingDriverException(loadingClass);
        }

    }

    /**
     * Class loader object has not been provided
     */
    public static final class DriverLoaderClassLoaderMissingException extends IllegalStateException {

        private static final long serialVersionUID = 857775228601499704L;

        public DriverLoaderClassLoaderMissingException() {
            super("Missing class loader!");
        }
    }

    /**
     * Missing driver class provided to DriverLoader
     */
    public static final class DriverLoaderMissingDriverException extends IllegalStateException {

        private static final long serialVersionUID = -2411159283994103537L;

        public DriverLoaderMissingDriverException(@NonNull String driverClassName) {
            super(String.format("Missing Driver class! '%s'", driverClassName));
        }

    }
}
