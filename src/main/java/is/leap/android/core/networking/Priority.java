/*
 * Declaration order matters: PriorityThreadPoolExecutor runs higher ordinals first, so IMMEDIATE
 * before LOW.
 */
package is.leap.android.core.networking;

public enum Priority {
    LOW,
    MEDIUM,
    IMMEDIATE
}
