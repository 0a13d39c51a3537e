package software.pritanor.example;

import org.springframework.boot.autoconfigure.SpringBootApplication;

import software.pritanor.starter.AbstractCommonWarServletSupportInitializer.NetCoreWarServletMainClass;

/**
 * The example's application, found by the starter through its marker
 */
@SpringBootApplication
@NetCoreWarServletMainClass
public class ExampleApplication {
}
