import org.junit.Test;
public class Hub2ScratchTest {
    static String st() throws Exception {
        short[] ids = (short[]) GameDriver.get("bonusTable");
        return "screen=" + GameDriver.getInt("screen") + " lvl0=" + ((byte[]) GameDriver.get("levelData"))[0]
            + " msg=" + (GameDriver.messageShown() ? ids[GameDriver.getInt("queueHead")] : 999)
            + " alarm=" + GameDriver.getInt("alarmTime") + " time=" + GameDriver.getInt("gameTime")
            + " flags=" + GameDriver.getInt("alarmFlags") + " story=" + GameDriver.getBool("storyMode")
            + " sev=" + GameDriver.getInt("specialEventState");
    }
    @Test
    public void scratch() throws Exception {
        GameDriver.reachHub();
        System.out.println("HUB2 at hub " + st());
        GameDriver.closeMessage();
        System.out.println("HUB2 closed " + st());
        GameDriver.openTravel();
        GameDriver.frames(10);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 200 && GameDriver.getInt("screen") == 1; i++) {
            GameDriver.frames(2);
            if (GameDriver.getInt("stateCounter") >= 21 && GameDriver.getBool("confirmed2")) {
                GameDriver.press(GameDriver.FIRE);
            }
        }
        System.out.println("HUB2 left G1 " + st());
        for (int i = 0; i < 300 && (GameDriver.getInt("screen") != 0 || GameDriver.getInt("fadeTimer") >= 0); i++) {
            GameDriver.frames(2);
        }
        System.out.println("HUB2 city " + st());
        for (int k = 0; k < 6; k++) {
            GameDriver.frames(4);
            System.out.println("HUB2 city " + k + " " + st());
            if (GameDriver.messageShown()) { GameDriver.press(GameDriver.FIRE); GameDriver.frames(6);}
        }
    }
}
