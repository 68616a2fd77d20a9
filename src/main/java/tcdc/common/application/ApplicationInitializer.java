/*
 * Declares a lifecycle: initialize, shutdown, and a check for initialized state.
 */
package tcdc.common.application;

public interface ApplicationInitializer {
    void initialize() throws Exception;

    void shutdown() throws Exception;

    boolean isInitialized();
}
