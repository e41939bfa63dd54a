package org.melnolin.apps.desktop.idm.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.ProtocolStackSettings;

class ConnectionDialogTest {

    @Test
    void savedPresetIsListedWithItsSettingsAndTakesANewPort(@TempDir File dir) throws Exception {
        ConfigHandler config = ConfigHandler.getInstance(new File(dir, "idm.conf").getAbsolutePath(), false);
        SerialDriverSettings settings = new SerialDriverSettings("/dev/ttyUSB0", "bench");
        settings.baudRate = SerialDriverSettings.BaudRate.BAUD_115200;
        ProtocolStackSettings stack = new ProtocolStackSettings("bench");
        stack.crcCheck = false;

        ConnectionDialog.savePreset(config, settings, stack);
        settings.port = "/dev/ttyUSB1";
        ConnectionDialog.savePreset(config, settings, stack);
        ConnectionDialog.savePreset(config, new SerialDriverSettings("/dev/ttyUSB2"), stack);

        assertArrayEquals(new String[] {"bench"}, config.getPresets());
        SerialDriverSettings stored = config.getCommunicationPreset("bench");
        assertEquals("/dev/ttyUSB1", stored.port);
        assertEquals(SerialDriverSettings.BaudRate.BAUD_115200, stored.baudRate);
        assertFalse(config.getCRCMode("bench"));
    }
}
