package software.pritanor.example;

import software.pritanor.starter.AbstractCommonWarServletSupportInitializer;
import software.pritanor.starter.AppStartTimeMonitor;

/**
 * Called by the servlet container; implementing AppStartTimeMonitor fixes the start time when the
 * container creates this initializer
 */
public class ExampleServletInitializer extends AbstractCommonWarServletSupportInitializer implements AppStartTimeMonitor {

    @Override
    protected Class<?>[] getParentSourceClasses() {
        return new Class<?>[] {ExampleApplication.class};
    }
}
