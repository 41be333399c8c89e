/*
 * Stand-in for the outside component's platform query: pattern() answers -1 (no pattern to show),
 * so the script op that asks it goes on without opening the popup screen.
 */
final class Platform {
    static int pattern() {
        return -1;
    }
}
