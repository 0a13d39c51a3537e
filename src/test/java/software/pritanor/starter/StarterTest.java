/*
 * Exercises the starter's servlet initializer and the listeners it registers, using Spring Boot's
 * own types without any servlet container. Each test either builds a SpringApplication through
 * configure on a small Initializer subclass, or hands a hand-built ApplicationPreparedEvent
 * straight to DriverLoader or AvailableEntropyCheck. It then checks the built application, the
 * class names requested, or the captured log output. A recording class loader notes every name
 * asked of it, so driver loading can be asserted in order, and logging under software.pritanor is
 * raised to DEBUG once for the whole class.
 */
package software.pritanor.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import javax.tools.ToolProvider;

import net.dravevan.logging.CommonLoggingApplicationListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

import software.pritanor.starter.AbstractCommonWarServletSupportInitializer.NetCoreServletBootstrapError;
import software.pritanor.starter.AbstractCommonWarServletSupportInitializer.NetCoreWarServletMainClass;
import software.pritanor.starter.jdbc.driver.DriverLoader;
import software.pritanor.starter.jdbc.driver.DriverLoader.DriverLoaderClassLoaderMissingException;
import software.pritanor.starter.jdbc.driver.DriverLoader.DriverLoaderMissingDriverException;

/**
 * OutputCaptureExtension supplies the CapturedOutput parameters, which hold what was written to
 * standard out and err during the test.
 */
@ExtendWith(OutputCaptureExtension.class)
class StarterTest {

    /**
     * Carries the marker that configure searches for; the first test expects it to become the main
     * application class, and a second marked type makes the start fail.
     */
    @NetCoreWarServletMainClass
    static class MarkedMain {
    }

    static class Initializer extends AbstractCommonWarServletSupportInitializer {

        @Override
        protected Class<?>[] getParentSourceClasses() {
            // Returned as the parent sources; the first test checks that this class ends up among
            // the application's sources.
            return new Class<?>[] {StarterTest.class};
        }
    }

    /**
     * JUnit creates a new test instance per method by default, so each test starts with an empty
     * list.
     */
    private final List<String> loaded = new ArrayList<>();

    /**
     * Delegates to the test's own loader as parent so classes still resolve, while noting every
     * requested name, repeats included.
     */
    private final ClassLoader recording = new ClassLoader(getClass().getClassLoader()) {
        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Recorded before delegating, so a name is kept even when loading it throws
            // ClassNotFoundException.
            loaded.add(name);
            return super.loadClass(name);
        }
    };

    @BeforeAll
    static void logAtDebug() {
        ((Logger) LoggerFactory.getLogger("software.pritanor")).setLevel(Level.DEBUG);
    }

    /**
     * Runs configure on a fresh builder whose main is Initializer, then builds without running, so
     * profiles, sources, listeners and main class can be inspected.
     */
    private static SpringApplication configured() {
        return new Initializer().configure(new SpringApplicationBuilder().main(Initializer.class)).build();
    }

    /**
     * A null enabled leaves software.pritanor.driver.loader.enabled unset; any other value goes in
     * a first-ranked property source, and the given profiles become the active ones.
     */
    private static ApplicationPreparedEvent prepared(GenericApplicationContext context, String enabled, String... profiles) {
        if (enabled != null) {
            context.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("test", Map.of("software.pritanor.driver.loader.enabled", enabled)));
        }
        context.getEnvironment().setActiveProfiles(profiles);
        return new ApplicationPreparedEvent(new SpringApplication(), new String[0], context);
    }

    @Test
    void configureJoinsWarProfileMarkedMainSourcesAndListeners() {
        SpringApplication application = configured();

        // containsExactly means configure adds the war profile and no other.
        assertThat(application.getAdditionalProfiles()).containsExactly("war");
        assertThat(application.getMainApplicationClass()).isEqualTo(MarkedMain.class);
        assertThat(application.getAllSources()).contains(StarterTest.class);
        assertThat(application.getListeners()).hasAtLeastOneElementOfType(DriverLoader.class)
                .hasAtLeastOneElementOfType(CommonLoggingApplicationListener.class)
                .hasAtLeastOneElementOfType(AvailableEntropyCheck.class);
    }

    @Test
    void severalMarkedTypesStopTheStart(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("Second.java"), "package software.pritanor.second; @"
                + NetCoreWarServletMainClass.class.getCanonicalName() + " class Second {}");
        // Compiles Second against target/classes, where the annotation lives, writing its class
        // file into dir.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", dir.toString(), source.toString());
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // The test relies on the marker search seeing classes through the thread context class
        // loader, so this makes Second visible alongside MarkedMain.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toUri().toURL()}, previous));
        try {
            assertThatThrownBy(StarterTest::configured).isInstanceOf(NetCoreServletBootstrapError.class)
                    .hasMessageContaining("Unable to determine startup application");
        } finally {
            // Restored in finally so a failed assertion does not leave Second visible to later
            // tests.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    void readyEventLogsStartTime(CapturedOutput output) {
        SpringApplication application = configured();
        SimpleApplicationEventMulticaster multicaster = new SimpleApplicationEventMulticaster();
        // Hands the ready event to every registered listener, as a running application would.
        application.getListeners().forEach(multicaster::addApplicationListener);

        multicaster.multicastEvent(new ApplicationReadyEvent(application, new String[0], new GenericApplicationContext(), null));

        assertThat(output).containsPattern("Application started in: \\d+\\.\\d{3} seconds");

        // 61,250 ms after APP_START_TIME is 61.250 seconds, matching the three decimals the
        // pattern above demands.
        Instant later = Instant.ofEpochMilli(AppStartTimeMonitor.APP_START_TIME + 61_250);
        // CALLS_REAL_METHODS keeps Instant's other methods real, so only now is fixed; the static
        // mock is undone when the try block closes.
        try (MockedStatic<Instant> clock = mockStatic(Instant.class, CALLS_REAL_METHODS)) {
            clock.when(Instant::now).thenReturn(later);
            AppStartTimeMonitor.logStartTime();
        }
        assertThat(output).contains("Application started in: 61.250 seconds");
    }

    @Test
    void driverLoaderLoadsTheDriversAndUnderWarInitializesThem() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.setClassLoader(recording);
        ApplicationPreparedEvent event = prepared(context, "true", "war");
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        // Both the context's and the thread's loader are the recording one, so a lookup by name is
        // seen whichever loader is used.
        Thread.currentThread().setContextClassLoader(recording);
        try {
            new DriverLoader().onApplicationEvent(event);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }

        // Each driver name appears twice in a row; the test name ties the second request to
        // initializing the drivers under war.
        assertThat(loaded).containsExactly("com.mysql.cj.jdbc.Driver", "com.mysql.cj.jdbc.Driver",
                "org.postgresql.Driver", "org.postgresql.Driver", "org.hsqldb.jdbcDriver", "org.hsqldb.jdbcDriver");
    }

    @Test
    void driverLoaderLoadsNothingUnlessEnabled() {
        // Null leaves the property unset, while blank and "yes" set it; all three must load
        // nothing.
        for (String enabled : new String[] {null, " ", "yes"}) {
            GenericApplicationContext context = new GenericApplicationContext();
            context.setClassLoader(recording);
            new DriverLoader().onApplicationEvent(prepared(context, enabled, "war"));
        }
        // The list is shared across the loop, so emptiness shows that none of the three runs
        // requested a class.
        assertThat(loaded).isEmpty();
    }

    @Test
    void driverLoaderStopsTheStartWithoutDriversOrClassLoader() {
        GenericApplicationContext blind = new GenericApplicationContext();
        // The platform loader cannot see classes on the application class path, so the MySQL
        // driver, first in the loading order, is expected in the failure message.
        blind.setClassLoader(ClassLoader.getPlatformClassLoader());
        assertThatThrownBy(() -> new DriverLoader().onApplicationEvent(prepared(blind, "true")))
                .isInstanceOf(DriverLoaderMissingDriverException.class).hasMessageContaining("com.mysql.cj.jdbc.Driver");

        // Returning null here checks that a missing loader raises its own exception rather than a
        // missing-driver one.
        GenericApplicationContext noLoader = new GenericApplicationContext() {
            @Override
            public ClassLoader getClassLoader() {
                return null;
            }
        };
        assertThatThrownBy(() -> new DriverLoader().onApplicationEvent(prepared(noLoader, "true")))
                .isInstanceOf(DriverLoaderClassLoaderMissingException.class);
    }

    @Test
    void entropyIsCheckedOnlyUnderJarAndUnix(CapturedOutput output) {
        // Each profile alone must produce no check; only jar and unix together trigger it.
        new AvailableEntropyCheck().onApplicationEvent(prepared(new GenericApplicationContext(), null, "jar"));
        new AvailableEntropyCheck().onApplicationEvent(prepared(new GenericApplicationContext(), null, "unix"));
        assertThat(output).doesNotContain("Checking system entropy");

        new AvailableEntropyCheck().onApplicationEvent(prepared(new GenericApplicationContext(), null, "jar", "unix"));
        assertThat(output).contains("Checking system entropy");
    }
}
