/*
 * Holds five optional termination settings, where null or -1 marks a setting as unset. isNever
 * reports that none of the per-app, all-flows, session and dismissal settings is set. getSummary,
 * getValueFor, getValueType and getValueString each test those four in one fixed priority, per app
 * first, then all flows completed, then sessions, then dismissal, and describe the first one that
 * is set. perSession takes no part in these checks; it is only stored, compared, hashed and
 * parcelled. All five fields travel through writeValue and readValue in one fixed order.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TerminationFrequency implements Parcelable {
    public static final TerminationFrequencyCreator CREATOR = new TerminationFrequencyCreator(null);
    private final Integer nDismissedByUser;
    private final Integer nSession;
    private final Integer perApp;
    private final Integer perSession;
    private final Boolean untilAllFlowsAreCompleted;

    public TerminationFrequency(Integer perSession, Integer perApp, Boolean untilAllFlowsAreCompleted, Integer nSession, Integer nDismissedByUser) {
        this.perSession = perSession;
        this.perApp = perApp;
        this.untilAllFlowsAreCompleted = untilAllFlowsAreCompleted;
        this.nSession = nSession;
        this.nDismissedByUser = nDismissedByUser;
    }

    public final String getSummary() {
        // Returns a fixed phrase for the first set setting; for example with perApp 3 and nSession
        // 2 both set, perApp wins and the 'nTH' completion phrase is returned.
        if (isNever()) {
            return "Never";
        }
        Integer perApp = this.perApp;
        if (perApp != null && perApp.intValue() > -1) {
            return "After 'nTH' time flow completion";
        }
        Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
        if (allFlowsCompleted != null && allFlowsCompleted.booleanValue()) {
            return "After all flows are completed";
        }
        Integer sessions = this.nSession;
        if (sessions != null && sessions.intValue() > -1) {
            return "After 'n' sessions";
        }
        Integer dismissed = this.nDismissedByUser;
        if (dismissed != null && dismissed.intValue() > -1) {
            return "At assist dismissed by user";
        }
        return "NA";
    }

    // Picks the value that belongs to whichever termination rule is set
    public final String getValueFor(int sessionValue, int dismissedValue, Integer perAppValue, Boolean allFlowsCompletedValue) {
        // The result is the caller's argument for the chosen setting, not this object's own value:
        // perAppValue for per app, allFlowsCompletedValue for all flows, sessionValue for
        // sessions, and for dismissal "true" unless dismissedValue is -1.
        if (isNever()) {
            return "NA";
        }
        Integer perApp = this.perApp;
        if (perApp != null && perApp.intValue() > -1) {
            // A null perAppValue passes this test and yields the text "null"; only -1 drops to
            // "0".
            if (perAppValue == null || perAppValue.intValue() != -1) {
                return String.valueOf(perAppValue);
            }
        } else {
            Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
            if (allFlowsCompleted != null && allFlowsCompleted.booleanValue()) {
                return String.valueOf(allFlowsCompletedValue);
            }
            Integer sessions = this.nSession;
            if (sessions != null && sessions.intValue() > -1) {
                // For example with nSession set, sessionValue 4 gives "4", while sessionValue -1
                // falls through to "0".
                if (sessionValue != -1) {
                    return String.valueOf(sessionValue);
                }
            } else {
                Integer dismissed = this.nDismissedByUser;
                if (dismissed != null && dismissed.intValue() > -1) {
                    // Dismissal is reported as a flag in text form, not as a count.
                    return dismissedValue == -1 ? "false" : "true";
                }
            }
        }
        // Reached when the chosen setting's argument is -1, or when isNever is false but no
        // setting passes the greater-than--1 or true tests, such as perApp -2 with the rest unset.
        return "0";
    }

    public final String getValueType() {
        // Integer for the count settings, per app and sessions, Boolean for the flag settings, all
        // flows and dismissal, and NA when none is set; for example only nDismissedByUser 0 gives
        // "Boolean".
        if (isNever()) {
            return "NA";
        }
        Integer perApp = this.perApp;
        if (perApp == null || perApp.intValue() <= -1) {
            Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
            if (allFlowsCompleted != null && allFlowsCompleted.booleanValue()) {
                return "Boolean";
            }
            Integer sessions = this.nSession;
            if (sessions == null || sessions.intValue() <= -1) {
                Integer dismissed = this.nDismissedByUser;
                if (dismissed == null || dismissed.intValue() <= -1) {
                    return "NA";
                }
                return "Boolean";
            }
        }
        return "Integer";
    }

    public final String getValueString() {
        // Like getValueFor but reports this object's own value: the count for per app or sessions,
        // "true" for all flows or dismissal, and NA otherwise.
        if (isNever()) {
            return "NA";
        }
        Integer perApp = this.perApp;
        if (perApp != null && perApp.intValue() > -1) {
            return String.valueOf(this.perApp);
        }
        Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
        if (allFlowsCompleted != null && allFlowsCompleted.booleanValue()) {
            return String.valueOf(this.untilAllFlowsAreCompleted);
        }
        Integer sessions = this.nSession;
        if (sessions != null && sessions.intValue() > -1) {
            return String.valueOf(this.nSession);
        }
        Integer dismissed = this.nDismissedByUser;
        if (dismissed == null || dismissed.intValue() <= -1) {
            return "NA";
        }
        return "true";
    }

    public final boolean isNever() {
        // True only when per app, sessions and dismissal are each null or exactly -1 and the
        // all-flows flag is null or false; perSession is not consulted. Because the test is == -1
        // and not <= -1, perApp -2 makes this false while the other methods still treat perApp as
        // unset, so getSummary then returns "NA".
        Integer perApp = this.perApp;
        if (perApp == null || perApp.intValue() == -1) {
            Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
            if (allFlowsCompleted == null || Intrinsics.areEqual((Object) allFlowsCompleted, (Object) Boolean.FALSE)) {
                Integer sessions = this.nSession;
                if (sessions == null || sessions.intValue() == -1) {
                    Integer dismissed = this.nDismissedByUser;
                    if (dismissed == null || dismissed.intValue() == -1) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Integer perSession = this.perSession;
        // Every field is written with writeValue, so null fields keep the parcel layout fixed.
        parcel.writeValue(perSession);
        Integer perApp = this.perApp;
        parcel.writeValue(perApp);
        Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
        parcel.writeValue(allFlowsCompleted);
        Integer sessions = this.nSession;
        parcel.writeValue(sessions);
        Integer dismissed = this.nDismissedByUser;
        parcel.writeValue(dismissed);
    }

    public static final class TerminationFrequencyCreator implements Creator<TerminationFrequency> {
        private TerminationFrequencyCreator() {
        }

        public TerminationFrequencyCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public TerminationFrequency createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new TerminationFrequency(parcel);
        }

        @Override
        public TerminationFrequency[] newArray(int i) {
            return new TerminationFrequency[i];
        }
    }

    public TerminationFrequency(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Reads five values in the same order they were written, each through readValue.
        this.perSession = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // A null written by writeValue reads back as null, which the Integer cast accepts.
        this.perApp = (Integer) parcel.readValue(Integer.class.getClassLoader());
        // Only the flag gets the instanceof guard, so a non-Boolean value becomes null; the four
        // Integer fields are cast directly.
        Object readValue = parcel.readValue(Boolean.TYPE.getClassLoader());
        if (!(readValue instanceof Boolean)) {
            readValue = null;
        }
        this.untilAllFlowsAreCompleted = (Boolean) readValue;
        this.nSession = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.nDismissedByUser = (Integer) parcel.readValue(Integer.class.getClassLoader());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TerminationFrequency)) {
            return false;
        }
        TerminationFrequency terminationFrequency = (TerminationFrequency) other;
        // Equality also compares perSession, so two objects that both report isNever can still be
        // unequal.
        if (!Intrinsics.areEqual((Object) this.perSession, (Object) terminationFrequency.perSession)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.perApp, (Object) terminationFrequency.perApp)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.untilAllFlowsAreCompleted, (Object) terminationFrequency.untilAllFlowsAreCompleted)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.nSession, (Object) terminationFrequency.nSession)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.nDismissedByUser, (Object) terminationFrequency.nDismissedByUser)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Integer perSession = this.perSession;
        int dismissedHash = 0;
        // Folds all five fields in constructor order with the multiplier 31, using 0 for each null
        // field.
        int perSessionHash = (perSession != null ? perSession.hashCode() : 0) * 31;
        Integer perApp = this.perApp;
        int perAppHash = (perSessionHash + (perApp != null ? perApp.hashCode() : 0)) * 31;
        Boolean allFlowsCompleted = this.untilAllFlowsAreCompleted;
        int allFlowsHash = (perAppHash + (allFlowsCompleted != null ? allFlowsCompleted.hashCode() : 0)) * 31;
        Integer sessions = this.nSession;
        int sessionsHash = (allFlowsHash + (sessions != null ? sessions.hashCode() : 0)) * 31;
        Integer dismissed = this.nDismissedByUser;
        if (dismissed != null) {
            dismissedHash = dismissed.hashCode();
        }
        return sessionsHash + dismissedHash;
    }

    @Override
    public String toString() {
        return "TerminationFrequency(perSession=" + this.perSession + ", perApp=" + this.perApp + ", untilAllFlowsAreCompleted=" + this.untilAllFlowsAreCompleted + ", nSession=" + this.nSession + ", nDismissedByUser=" + this.nDismissedByUser + ")";
    }
}
