package ch.hin.hinac2.system;

import ch.hin.hinac2.utils.Pair;
import ch.hin.hinac2.utils.SynchronousExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimePropertiesImpl implements RuntimeProperties {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimePropertiesImpl.class);

    private static final String KEY_LAST_UPDATE_CHECK_DATE = "lastUpdateCheckDate";
    private static final String KEY_UNSUCCESSFUL_LOGIN_HISTORY = "loginHistory";
    private static final String KEY_LOCKED_UNTIL = "lockedUntil";
    private static final String KEY_PROTOCOL_HANDLER_LOCKED_UNTIL = "protocolHandlerLockedUntil";
    private static final String KEY_PROTOCOL_HANDLER_INVOCATION_HISTORY = "protocolHandlerInvocationHistory";
    private static final String KEY_LAST_AUTOSTART_PROMPT_DATE = "lastAutostartPromptDate";
    private static final String KEY_LAST_PRIVILEGED_EXECUTION_PROMPT_DATE = "lastPrivilegedExecutionPromptDate";
    private static final String KEY_POSTPONED_PASSWORD_CHANGES = "postponedPasswordChanges";

    private final File propertiesFile;
    private Properties backingProperties;
    private Executor asyncWriteExecutor;

    public RuntimePropertiesImpl(File configurationDirectory) {
        this(configurationDirectory, true);
    }

    public RuntimePropertiesImpl(File configurationDirectory, boolean asyncWrites) {
        asyncWriteExecutor = asyncWrites ? Executors.newSingleThreadExecutor() : new SynchronousExecutor();
        propertiesFile = new File(configurationDirectory, "runtime.properties");
        backingProperties = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(propertiesFile)) {
            backingProperties.load(fileInputStream);
            LOGGER.debug("Successfully loaded runtime properties from file {}", propertiesFile);
        } catch (IOException e) {
            LOGGER.error("Failed to load runtime properties, falling back to defaults", e);
            writeProperties();
        }
    }

    private void writeProperties() {
        try (FileOutputStream outputStream = new FileOutputStream(propertiesFile)) {
            backingProperties.store(outputStream, "HIN Client runtime properties, do not edit");
            LOGGER.debug("Successfully wrote runtime properties to file {}", propertiesFile);
        } catch (IOException e) {
            LOGGER.error("Failed to write runtime properties", e);
            // Swallow exception
        }
    }

    private Long getLongValue(String key) {
        String stringValue = backingProperties.getProperty(key);
        if (stringValue == null) {
            return null;
        }
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String getStringValue(String key) {
        return backingProperties.getProperty(key);
    }

    private Boolean getBoolValue(String key) {
        String stringValue = backingProperties.getProperty(key);
        if (stringValue == null) {
            return null;
        }
        try {
            return Boolean.parseBoolean(stringValue);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<Long> getLongListValue(String key) {
        String stringValue = getStringValue(key);
        if (stringValue == null || stringValue.isBlank()) {
            return new ArrayList<>();
        }
        try {
            return Arrays.stream(stringValue.split("," )).mapToLong(Long::parseLong).boxed().collect(Collectors.toList());
        } catch (NumberFormatException e) {
            LOGGER.warn("Ignoring malformed list of long values", e);
            setStringValue(key, null);
            writePropertiesAsync();
            return new ArrayList<>();
        }
    }

    private void setLongValue(String key, Long value) {
        if (value == null) {
            backingProperties.remove(key);
        } else {
            backingProperties.setProperty(key, value.toString());
        }
    }

    private void setStringValue(String key, String value) {
        if (value == null) {
            backingProperties.remove(key);
        } else {
            backingProperties.setProperty(key, value);
        }
    }

    private void setBoolValue(String key, Boolean value) {
        if (value == null) {
            backingProperties.remove(key);
        } else {
            backingProperties.setProperty(key, value.toString());
        }
    }

    private void setLongListValue(String key, List<Long> value) {
        if (value == null) {
            backingProperties.remove(key);
        } else {
            setStringValue(key, value.stream().map(Object::toString).collect(Collectors.joining(",")));
        }
    }

    @Override
    public long getLastUpdateCheckDate() {
        Long value = getLongValue(KEY_LAST_UPDATE_CHECK_DATE);
        return value == null ? 0 : value;
    }

    @Override
    public void setLastUpdateCheckDate(long lastUpdateCheckDate) {
        backingProperties.setProperty(KEY_LAST_UPDATE_CHECK_DATE, Long.toString(lastUpdateCheckDate));
        writePropertiesAsync();
    }

    @Override
    public void setBruteForceCheckerState(Pair<List<Long>, Long> data) {
        setLongValue(KEY_LOCKED_UNTIL, data.getRight());
        setLongListValue(KEY_UNSUCCESSFUL_LOGIN_HISTORY, data.getLeft());
        writePropertiesAsync();
    }

    @Override
    public Pair<List<Long>, Long> getBruteForceCheckerState() {
        Long lockedUntil = getLongValue(KEY_LOCKED_UNTIL);
        List<Long> history = getLongListValue(KEY_UNSUCCESSFUL_LOGIN_HISTORY);
        return new Pair<>(history, lockedUntil);
    }

    @Override
    public void setProtocolHandlerRateLimiterState(Pair<List<Long>, Long> data) {
        setLongValue(KEY_PROTOCOL_HANDLER_LOCKED_UNTIL, data.getRight());
        setLongListValue(KEY_PROTOCOL_HANDLER_INVOCATION_HISTORY, data.getLeft());
        writePropertiesAsync();
    }

    @Override
    public Pair<List<Long>, Long> getProtocolHandlerRateLimiterState() {
        Long lockedUntil = getLongValue(KEY_PROTOCOL_HANDLER_LOCKED_UNTIL);
        List<Long> invocationHistory = getLongListValue(KEY_PROTOCOL_HANDLER_INVOCATION_HISTORY);
        return new Pair<>(invocationHistory, lockedUntil);
    }

    @Override
    public long getLastAutostartPromptDate() {
        Long value = getLongValue(KEY_LAST_AUTOSTART_PROMPT_DATE);
        return value == null ? 0 : value;
    }

    @Override
    public void setLastAutostartPromptDate(long date) {
        setLongValue(KEY_LAST_AUTOSTART_PROMPT_DATE, date);
        writePropertiesAsync();
    }

    @Override
    public long getLastPrivilegedExecutionPromptDate() {
        Long value = getLongValue(KEY_LAST_PRIVILEGED_EXECUTION_PROMPT_DATE);
        return value == null ? 0 : value;
    }

    @Override
    public void setLastPrivilegedExecutionPromptDate(long date) {
        setLongValue(KEY_LAST_PRIVILEGED_EXECUTION_PROMPT_DATE, date);
        writePropertiesAsync();
    }

    @Override
    public long getNumberOfPostponedPasswordChanges(String hinId) {
        Long value = getLongValue(KEY_POSTPONED_PASSWORD_CHANGES + "." + hinId);
        return value == null ? 0 : value;
    }

    @Override
    public void incrementNumberOfPostponedPasswordChanges(String hinId) {
        String propertyKey = KEY_POSTPONED_PASSWORD_CHANGES + "." + hinId;
        Long value = getLongValue(propertyKey);
        if (value == null) {
            setLongValue(propertyKey, 1L);
        } else {
            setLongValue(propertyKey, value + 1);
        }
        writePropertiesAsync();
    }

    @Override
    public void resetPostponedPasswordChanges(String hinId) {
        backingProperties.remove(KEY_POSTPONED_PASSWORD_CHANGES + "." + hinId);
        writePropertiesAsync();
    }

    private void writePropertiesAsync() {
        asyncWriteExecutor.execute(this::writeProperties);
    }
}
