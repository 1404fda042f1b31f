import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Job 1: the splash loads every image, asks about sound, then shows the logo, the title and the main menu. */
    @Test
    public void startReachesTheMainMenu() {
        phone = Phone.newInstall();
        assertEquals(7, phone.get("canvas.loadStep"));
        assertNotNull(phone.get("canvas.menuScreen.splashImage"));
        assertNotNull(phone.get("RaceScreen.distantCarImages[4]"));
        phone.keys(Phone.DOWN, Phone.SELECT);
        assertEquals(false, phone.get("canvas.gameState.soundOn"));
        phone.waitFor("canvas.state", 1);
        phone.keys(Phone.SELECT);
        phone.waitFor("canvas.state", 2);
        assertEquals("Main menu", phone.get("ScreenRenderer.strings[2]"));
    }
}
