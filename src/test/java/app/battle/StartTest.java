package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartWritesDefaultConfigAndReachesMainMenu() throws Exception {
        GameHarness.toMainMenu();
        RecordStore rs = RecordStore.openRecordStore("config.dat", false);
        assertEquals(16, rs.getRecordSize(1));
        rs.closeRecordStore();
        assertEquals(1, GameDatabase.userConfig.volume);
        assertTrue(KeyEventHandler.currentState == 3);
    }
}
