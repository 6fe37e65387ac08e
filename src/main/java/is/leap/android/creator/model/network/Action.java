package is.leap.android.creator.model.network;

import runtime.ConstructorMarker;

/**
 * Closed set of stateless action singletons. Since none override equals, identity comparison
 * against INSTANCE is the only correct check.
 */
public abstract class Action {
    private Action() {
    }

    public static final class Retry extends Action {
        public static final Retry INSTANCE = new Retry();

        private Retry() {
            super(null);
        }
    }

    public static final class Connect extends Action {
        public static final Connect INSTANCE = new Connect();

        private Connect() {
            super(null);
        }
    }

    public static final class Cancel extends Action {
        public static final Cancel INSTANCE = new Cancel();

        private Cancel() {
            super(null);
        }
    }

    public static final class Disconnect extends Action {
        public static final Disconnect INSTANCE = new Disconnect();

        private Disconnect() {
            super(null);
        }
    }

    public static final class Refresh extends Action {
        public static final Refresh INSTANCE = new Refresh();

        private Refresh() {
            super(null);
        }
    }

    /**
     * Lets the nested subclasses reach the private constructor. No other subclass can be created
     * outside this file.
     */
    public Action(ConstructorMarker marker) {
        this();
    }
}
