/*
 * Closed set of five stateless action kinds, each a singleton reached through its INSTANCE field,
 * so identity comparison or instanceof is enough. The private no-argument constructor keeps
 * subclasses inside this class; they reach it through the public marker constructor, passing null.
 */
package is.leap.android.creator.model.network;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Action {
    private Action() {
    }

    public static final class Home extends Action {
        public static final Home INSTANCE = new Home();

        private Home() {
            super(null);
        }
    }

    public static final class IconMode extends Action {
        public static final IconMode INSTANCE = new IconMode();

        private IconMode() {
            super(null);
        }
    }

    public static final class ScreenCapture extends Action {
        public static final ScreenCapture INSTANCE = new ScreenCapture();

        private ScreenCapture() {
            super(null);
        }
    }

    public static final class Preview extends Action {
        public static final Preview INSTANCE = new Preview();

        private Preview() {
            super(null);
        }
    }

    public static final class ProjectPreview extends Action {
        public static final ProjectPreview INSTANCE = new ProjectPreview();

        private ProjectPreview() {
            super(null);
        }
    }

    /**
     * The marker is ignored; it only gives the nested subclasses a non-private route to the
     * private constructor.
     */
    public Action(DefaultConstructorMarker marker) {
        this();
    }
}
