/*
 * Base data for a matchable context: id, name, native and web identifiers, weight, tagged events,
 * checkpoint flag, trigger and an optional order. getContextType and getInstruction branch on the
 * subclasses LeapFlowDiscovery, Assist and Stage, and compareTo orders contexts by order. The copy
 * constructor shares the identifier lists, tagged events and trigger with its source.
 */
package is.leap.android.core.data.model;

import java.util.List;

public class LeapContext implements Comparable<LeapContext> {
  public final int id;
  public final List<String> nativeIdentifiers;
  public final int weight;
  public final boolean hasWebIdentifiers;
  public final List<String> webIdentifiers;
  public final String[] key = {"id", "name"};
  public final String name;
  private String label;
  public TaggedEvents taggedEvents;
  public final static String TAGGED_EVENTS = "tagged_events";
  public boolean checkPoint;
  public Trigger trigger;
  public final String uniqueID;
  /**
   * Nullable; compareTo treats a null order as 0.
   */
  private Integer order;

  public LeapContext(int id, String name,
                     List<String> nativeIdentifier,
                     List<String> webIdentifier, int weight,
                     TaggedEvents taggedEvents, boolean checkPoint,
                     Trigger trigger, String uniqueID, Integer order) {
    this.id = id;
    this.name = name;
    this.nativeIdentifiers = nativeIdentifier;
    this.webIdentifiers = webIdentifier;
    this.weight = weight;
    // Computed once here, so later changes to the web identifier list do not update it.
    hasWebIdentifiers = webIdentifiers != null && webIdentifiers.size() > 0;
    this.taggedEvents = taggedEvents;
    this.checkPoint = checkPoint;
    this.trigger = trigger;
    this.uniqueID = uniqueID;
    this.order = order;
  }

  public String getContextType() {
    if (this instanceof LeapFlowDiscovery) {
      return "discovery";
    } else if (this instanceof Assist) {
      return "assist";
    } else if (this instanceof Stage) {
      return "flow";
    } else return null;
  }

  /**
   * Each subclass check runs in turn, and a later match overwrites an earlier one. A context of
   * none of these types gives null.
   */
  public static Instruction getInstruction(LeapContext leapContext) {
    Instruction instruction = (leapContext instanceof LeapFlowDiscovery) ? ((LeapFlowDiscovery) leapContext).instruction : null;
    instruction = (leapContext instanceof Assist) ? ((Assist) leapContext).instruction : instruction;
    instruction = (leapContext instanceof Stage) ? ((Stage) leapContext).instruction : instruction;
    return instruction;
  }

  public Integer getOrder() {
    return order;
  }

  public void setOrder(int o) {
    this.order = o;
  }

  /**
   * Only a trigger reporting isShowAui makes this true; no trigger gives false.
   */
  public boolean hasActiveTrigger() {
    return trigger != null && trigger.isShowAui();
  }

  /**
   * Having no trigger counts as satisfied.
   */
  public boolean isTriggerSatisfied() {
    return trigger == null || trigger.isDelayOrInstant();
  }

  public boolean hasNativeIdentifiers() {
    return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
  }

  /**
   * -1 when there is no trigger or the trigger is not a delay.
   */
  public long getTriggerDelay() {
    return trigger != null && trigger.isDelay() ? trigger.getDelayMillis() : -1;
  }

  @Override
  public int compareTo(LeapContext o) {
    // A null argument or a null order counts as 0. For example, null against 5 gives -5, 3 against
    // null gives 3, and 3 against 5 gives -2.
    final boolean presentOrder1NullMissing = o == null || o.order == null;
    if (this.order == null) {
      if (presentOrder1NullMissing) return 0;
      else return -o.order;
    } else {
      if (presentOrder1NullMissing) return this.order;
      else return this.order - o.order;
    }
  }

  /**
   * Copies every field, including the private label and order; the key array is created anew by
   * its initializer.
   */
  public LeapContext(final LeapContext leapContext) {
    this.id = leapContext.id;
    this.nativeIdentifiers = leapContext.nativeIdentifiers;
    this.weight = leapContext.weight;
    this.hasWebIdentifiers = leapContext.hasWebIdentifiers;
    this.webIdentifiers = leapContext.webIdentifiers;
    this.name = leapContext.name;
    this.label = leapContext.label;
    this.taggedEvents = leapContext.taggedEvents;
    this.checkPoint = leapContext.checkPoint;
    this.trigger = leapContext.trigger;
    this.uniqueID = leapContext.uniqueID;
    this.order = leapContext.order;
  }
}
