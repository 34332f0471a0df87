package fr.syrelia.machineengine.libs.messageflow.configuration;

import org.jetbrains.annotations.NotNull;

/**
 * Library-wide settings, shared by every message manager of the server.
 */
public final class ConfigurationManager {

    private ConfigurationManager() {
    }

    /**
     * One setting with its current value; {@link #getValue()} holds a value of the
     * default's type.
     */
    public enum Setting {
        /** Keep the values set in code, without reading a settings file. */
        BYPASS_EXTERNAL_CONFIG(false),
        /** Log a line when a placeholder hook is loaded. */
        HOOK_PLACEHOLDER_API_LOG_ON_LOAD(true),
        /** The line logged for a loaded hook; placeholder: %hook%. */
        HOOK_LOAD_MESSAGE("Hooked into %hook%"),
        /** How many parsed messages the formatters keep. */
        MESSAGE_CACHE_MAX_SIZE(1000L),
        /** Log through the plugin's component logger when the server has one. */
        LOGGER_COMPONENT_LOGGER(true);

        private volatile Object value;

        Setting(@NotNull Object value) {
            this.value = value;
        }

        @NotNull
        public Object getValue() {
            return this.value;
        }

        public void setValue(@NotNull Object value) {
            this.value = value;
        }
    }
}
