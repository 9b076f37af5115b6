package app.mail.ui;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startShowsTheSignInScreen() throws Exception {
        Displayable d = Emulator.waitFor(StartScreen.class);
        assertTrue(d instanceof StartScreen);
        assertTrue(CYahooMailClient.instance.currentScreen == d);
    }
}
