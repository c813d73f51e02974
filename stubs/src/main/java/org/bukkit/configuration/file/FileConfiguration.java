// Stand-in for the Bukkit server API (org.bukkit.configuration.file.FileConfiguration): not the real server, see README.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration that is saved to and loaded from text files (UTF-8). */
public abstract class FileConfiguration extends MemoryConfiguration {

    /** An empty configuration without defaults. */
    public FileConfiguration() {
    }

    /** Writes the configuration to the file, creating its parent folders. */
    public void save(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** @return the configuration as text */
    public abstract String saveToString();

    /** Replaces the contents with those of the file. */
    public void load(File file) throws FileNotFoundException, IOException,
            InvalidConfigurationException {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces the contents with the text read from the reader (which is not closed). */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        // Bukkit reads line by line, rejoins the lines with \n and closes the reader; this stub
        // copies the text unchanged and leaves the reader open.
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, n);
        }
        loadFromString(builder.toString());
    }

    /** Replaces the contents with those parsed from the text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
