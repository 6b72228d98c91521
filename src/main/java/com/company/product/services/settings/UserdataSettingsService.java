package com.company.product.services.settings;

import com.company.product.PlatformConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

import org.springframework.stereotype.Service;

/**
 * The settings kept in the userdata folder, in settings.properties; every change is written to
 * the file at once, so the values last across runs.
 */
@Service
public class UserdataSettingsService {
    private static final String SETTINGS_FILE = "settings.properties";

    private final File file;
    private final Properties properties = new Properties();

    public UserdataSettingsService() {
        this(new File(PlatformConstants.PATH_USERDATA));
    }

    public UserdataSettingsService(File userdataFolder) {
        this.file = new File(userdataFolder, SETTINGS_FILE);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Null when the key is not set.
     */
    public synchronized String getValue(String key) {
        return properties.getProperty(key);
    }

    public synchronized void addSetting(String key, String value) throws IOException {
        properties.setProperty(key, value);
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, null);
        }
    }
}
