package software.pritanor.starter;

import ch.qos.logback.classic.Level;

import java.util.Set;
import java.util.stream.Collectors;

import net.dravevan.logging.CommonLoggingApplicationListener;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.util.ClassUtils;
import org.springframework.web.WebApplicationInitializer;

import software.pritanor.starter.jdbc.driver.DriverLoader;

/**
 * Common bootstrap for WAR file based applications
 */
public abstract class AbstractCommonWarServletSupportInitializer extends SpringBootServletInitializer implements WebApplicationInitializer {

    private static final Logger log = LoggerFactory.getLogger(AbstractCommonWarServletSupportInitializer.class);

    /**
     * Mark the class that should be considered application startup class
     */
    public @interface NetCoreWarServletMainClass {
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        // The "war" profile makes DriverLoader also initialize each driver with the default class
        // loader. AvailableEntropyCheck runs only under "jar", so it skips a WAR start that lacks
        // that profile.
        builder = builder.profiles("war");

        // A null result adds no extra sources.
        if (this.getParentSourceClasses() != null) {
            builder = builder.sources(this.getParentSourceClasses());
        }

        ClassLoader classLoader = this.obtainClassLoader();
        Class<?> servletStarterClass = this.getServletStarterClass();

        try {
            // The starter class is loaded by name through the chosen class loader. A failed lookup
            // becomes the generic bootstrap error.
            builder = builder.main(classLoader.loadClass(servletStarterClass.getName()));
        } catch (ClassNotFoundException e) {
            throw new NetCoreServletBootstrapError();
        }

        // All four listeners are registered before the application runs, so they receive the
        // prepared and ready events.
        return builder.listeners(new DriverLoader(),
                                 new CommonLoggingApplicationListener(),
                                 new AvailableEntropyCheck(),
                                 (ApplicationReadyEvent event) -> AppStartTimeMonitor.logStartTime());
    }

    protected abstract Class<?>[] getParentSourceClasses();

    /**
     * Spring's default class loader can be null. In that case this class's own loader is used.
     */
    private ClassLoader obtainClassLoader() {
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();

        if (classLoader == null) {
            classLoader = this.getClass().getClassLoader();
        }

        return classLoader;
    }

    /**
     * Exactly one non-annotation type under "software.pritanor" must carry
     * NetCoreWarServletMainClass. Finding none or several aborts startup.
     */
    private Class<?> getServletStarterClass() {
        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) Reflections.log;

        //limit Reflections logging to INFO level
        if (logger != null) {
            logger.setLevel(Level.INFO);
        }

        Reflections reflections = new Reflections("software.pritanor");
        Set<Class<?>> servletStarterClasses = reflections.getTypesAnnotatedWith(NetCoreWarServletMainClass.class);

        //remove any annotations, these are not servlet initializers that we seek for
        servletStarterClasses = servletStarterClasses.stream().filter(clazz -> !clazz.isAnnotation()).collect(Collectors.toSet());

        if (servletStarterClasses.isEmpty()) {
            //no servlet application initiator found, this is an error
            throw new NetCoreServletBootstrapError("Unable to find startup application. Contact support.");
        } else if (servletStarterClasses.size() > 1) {
            //multiple servlet application initiators found. normally there should be only one such initiator
            throw new NetCoreServletBootstrapError("Unable to determine startup application. Contact support.");
        }

        //return the found servlet initializer
        return (Class<?>) servletStarterClasses.toArray()[0];
    }

    /**
     * This exception is unchecked, so it propagates out of configure and stops deployment.
     */
    public static class NetCoreServletBootstrapError extends RuntimeException {

        private static final long serialVersionUID = 1917108451114184192L;

        public NetCoreServletBootstrapError() {
            super("Unable to start Servlet application. Some important dependencies are missing!");
        }

        public NetCoreServletBootstrapError(String message) {
            super(message);
        }
    }
}
