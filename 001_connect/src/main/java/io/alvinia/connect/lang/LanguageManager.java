/*
 * Loads chat messages from a per-language YAML file in the plugin data folder and formats them
 * with placeholder substitution and '&' color codes. The constructor first copies the bundled
 * files out of the jar, then reload() picks the language from the plugin config and attaches the
 * jar's copy as defaults, so keys missing on disk still resolve. getMessage and getStringList both
 * read through the langConfig that reload() last built.
 */
package io.alvinia.connect.lang;

import io.alvinia.connect.AlviNiaConnect;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class LanguageManager {

    private final AlviNiaConnect plugin;
    private FileConfiguration langConfig;
    private String currentLang;

    public LanguageManager(AlviNiaConnect plugin) {
        this.plugin = plugin;
        saveDefaults();
        reload();
    }

    /**
     * Each bundled file is copied only when absent, so edits made to the on-disk copies survive
     * restarts.
     */
    public void saveDefaults() {
        File trFile = new File(plugin.getDataFolder(), "messages_tr.yml");
        if (!trFile.exists()) {
            plugin.saveResource("messages_tr.yml", false);
        }

        File enFile = new File(plugin.getDataFolder(), "messages_en.yml");
        if (!enFile.exists()) {
            plugin.saveResource("messages_en.yml", false);
        }
    }

    public void reload() {
        // toLowerCase lets "EN" select English; any value other than en or tr, e.g. "de", falls
        // back to "tr".
        currentLang = plugin.getConfig().getString("language", "tr").toLowerCase();

        if (!currentLang.equals("en") && !currentLang.equals("tr")) {
            currentLang = "tr";
        }

        File langFile = new File(plugin.getDataFolder(), "messages_" + currentLang + ".yml");

        // Ensure file exists
        if (!langFile.exists()) {
            // Restores a language file removed while the server runs, before it is read.
            saveDefaults();
        }

        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // Load default from resources to handle missing keys
        InputStream defaultStream = plugin.getResource("messages_" + currentLang + ".yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // A key absent from the on-disk file then resolves from the bundled copy, so an older
            // file that lacks newer keys still returns text.
            langConfig.setDefaults(defaultConfig);
        }
    }

    public String getRaw(String path) {
        // When neither the file nor the defaults has the key, a red marker naming the path is
        // returned, so gaps show in chat instead of as null.
        return langConfig.getString(path, "&c[Missing translation: " + path + "]");
    }

    /**
     * replacements are placeholder/value pairs: ("{current}", "7") turns every "{current}" into
     * "7"; pairs with a null side are skipped. Colors are translated after substitution, so '&'
     * codes inside values are colored too.
     */
    public String getMessage(String path, String... replacements) {
        String msg = getRaw(path);

        if (replacements != null && replacements.length >= 2) {
            for (int i = 0; i < replacements.length; i += 2) {
                String placeholder = replacements[i];
                String value = replacements[i + 1];
                if (placeholder != null && value != null) {
                    msg = msg.replace(placeholder, value);
                }
            }
        }

        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    public List<String> getStringList(String path, String... replacements) {
        List<String> list = langConfig.getStringList(path);
        // Accepts a YAML list or a single string; a single string becomes a one-line list, and an
        // absent key yields an empty list rather than getRaw's missing-translation marker.
        if (list == null || list.isEmpty()) {
            String single = langConfig.getString(path);
            if (single == null) return Collections.emptyList();
            list = Collections.singletonList(single);
        }

        List<String> result = new ArrayList<>();
        for (String line : list) {
            if (replacements != null && replacements.length >= 2) {
                for (int i = 0; i < replacements.length; i += 2) {
                    String placeholder = replacements[i];
                    String value = replacements[i + 1];
                    if (placeholder != null && value != null) {
                        line = line.replace(placeholder, value);
                    }
                }
            }
            result.add(ChatColor.translateAlternateColorCodes('&', line));
        }
        return result;
    }

    public String getCurrentLang() {
        return currentLang;
    }
}
