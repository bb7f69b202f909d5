/*
 * Declares no members of its own, so it behaves exactly like ScheduledSegment.
 */
package unnamed;

public class DefaultSegment extends ScheduledSegment {
}
