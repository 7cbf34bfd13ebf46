package status;

/** What the crew screen last learned of the assigned crew's status; held by the screen only. */
public class CrewStatusInfo {
}
