import org.junit.Test;

public class DiagVisitTest {
    static void dump(String tag) throws Exception {
        byte[] l = (byte[]) GameDriver.get("levelData");
        System.out.println(tag + " screen=" + GameDriver.getInt("screen") + " vs=" + GameDriver.getInt("visitState")
            + " ret=" + GameDriver.getInt("returnState") + " hov=" + GameDriver.getInt("hoveredObject")
            + " q=" + GameDriver.messageShown() + " sel=" + GameDriver.getInt("selectedMenuItem")
            + " spec=" + GameDriver.getInt("specialEventState") + " cur=" + GameDriver.get("cursorEnabled")
            + " cd=" + GameDriver.getInt("visitCooldown") + " ev33=" + GameDriver.call("isEventDone", new Class<?>[]{int.class}, 33)
            + " pos=" + GameDriver.getInt("currentPos") + " fade=" + GameDriver.getInt("fadeTimer") + " t=" + GameDriver.getInt("gameTime")
            + " items=" + l[39] + "," + l[40] + "," + l[41] + "," + l[42] + "," + l[43]);
    }
    @Test
    public void diag() throws Exception {
        GameDriver.startCase();
        GameDriver.travelToFirstCity();
        dump("arrived");
        GameDriver.frames(20);
        dump("later");
        Animation spot = ((Animation[]) GameDriver.get("sprites"))[0];
        System.out.println("spot " + spot.x + "," + spot.y);
        GameDriver.pointAndFire(0);
        for (int i = 0; i < 30; i++) { dump("f" + i); GameDriver.frames(2); }
    }
}
