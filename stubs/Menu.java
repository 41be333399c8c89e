/*
 * Stand-in for the outside extras component's menu (see Extras): it takes the game's menu actions
 * and shows a plain message line. The back action (26, key 19) closes it: handleInput then answers
 * true, which the game reads as "handled, leave the screen".
 */
final class Menu {
    static String message;
    static int messageStyle;

    static boolean handleInput(int action) {
        if (action == 26) {
            Extras.setActive(false);
            return true;
        }
        return false;
    }

    static void showMessage(String text, int style) {
        message = text;
        messageStyle = style;
    }
}
