/*
 * Checks ConnectionDialog.savePreset against the shared ConfigHandler: saving settings under the
 * same preset name twice keeps one preset holding the later port, and settings with no preset name
 * add no preset. The stack settings are stored under the same name, as the CRC check shows.
 */
package org.melnolin.apps.desktop.idm.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.ProtocolStackSettings;

class ConnectionDialogTest {

    @Test
    void savedPresetIsListedWithItsSettingsAndTakesANewPort(@TempDir File dir) throws Exception {
        // the configuration is one per JVM: the other tests may have added their presets to it
        ConfigHandler config = ConfigHandler.getInstance(new File(dir, "idm.conf").getAbsolutePath(), false);
        // Recorded so the comparison below sees only the presets this test adds.
        List<String> before = Arrays.asList(config.getPresets());
        SerialDriverSettings settings = new SerialDriverSettings("/dev/ttyUSB0", "bench");
        settings.baudRate = SerialDriverSettings.BaudRate.BAUD_115200;
        ProtocolStackSettings stack = new ProtocolStackSettings("bench");
        stack.crcCheck = false;

        ConnectionDialog.savePreset(config, settings, stack);
        // Same name, new port: the second save updates "bench" rather than adding a preset.
        settings.port = "/dev/ttyUSB1";
        ConnectionDialog.savePreset(config, settings, stack);
        // Settings built from a port alone add no preset, so "bench" stays the only new one.
        ConnectionDialog.savePreset(config, new SerialDriverSettings("/dev/ttyUSB2"), stack);

        List<String> presets = new ArrayList<>(Arrays.asList(config.getPresets()));
        presets.removeAll(before);
        assertEquals(List.of("bench"), presets);
        SerialDriverSettings stored = config.getCommunicationPreset("bench");
        assertEquals("/dev/ttyUSB1", stored.port);
        // The baud rate survives both saves.
        assertEquals(SerialDriverSettings.BaudRate.BAUD_115200, stored.baudRate);
        // The stack's CRC setting is read back under the preset name.
        assertFalse(config.getCRCMode("bench"));
    }
}
