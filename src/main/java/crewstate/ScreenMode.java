package crewstate;

/** What the crew screen shows over the order: the chat. */
public enum ScreenMode {
    CHAT
}
